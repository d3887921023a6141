package photo.picker.listener;

/**
 * Called by the photo grids when a cell is tapped: action tells what was tapped (add, show,
 * delete, ...), position which cell.
 */
public interface PhotoActionListener {
    void onPhotoAction(int action, int position);
}
