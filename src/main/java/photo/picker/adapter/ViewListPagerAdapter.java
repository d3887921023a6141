/*
 * Pages through a list of prebuilt views. Each view is attached to the pager's container when its
 * page is created and detached when the page is destroyed, and the view itself serves as the page
 * key.
 */
package photo.picker.adapter;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter {

    private List<View> views = new ArrayList<>();

    public ViewListPagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public View instantiateItem(@NonNull ViewGroup container, int position) {
        // Removing the view first keeps addView from throwing IllegalStateException when the view
        // is still attached to this container.
        container.removeView(views.get(position));
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Returning POSITION_NONE makes the pager drop and rebuild every page on
        // notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
