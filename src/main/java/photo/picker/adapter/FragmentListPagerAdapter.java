/*
 * Pages through a caller-supplied list of fragments; the count and each page come straight from
 * that list, which is kept by reference, so later changes to it show up on the next query.
 */
package photo.picker.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

public class FragmentListPagerAdapter<T extends Fragment> extends BaseFragmentPagerAdapter {

    private List<T> fragments;

    public FragmentListPagerAdapter(FragmentManager fragmentManager, List<T> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    public List<T> getFragments() {
        return fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public T getItem(int position) {
        // The position must lie in 0..size-1, otherwise List.get throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }
}
