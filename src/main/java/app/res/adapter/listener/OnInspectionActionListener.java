package app.res.adapter.listener;

/**
 * Called when an inspection item of a patrol list is tapped: the item's group and child
 * positions, and the action (0 = open the item).
 */
public interface OnInspectionActionListener {
    void onInspectionAction(int groupPosition, int childPosition, int action);
}
