/*
 * Base for wheel adapters: it holds the data list and maps each RecyclerView position to a data
 * item, with padding rows at both ends and optional endless scrolling. It takes padding and
 * infinite from the WheelRecyclerView it is attached to, and reports no rows while detached or
 * empty.
 */
package com.dalbevik.libs.wheel;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.dalbevik.libs.base.RVHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class WheelAdapter<T, VH extends RVHolder<T>> extends RecyclerView.Adapter<VH> {
	protected ArrayList<T> infos = new ArrayList<>();
	protected WheelRecyclerView wheelView;

	public T getItem(int position) {
		int size = infos.size();
		// Positions before padding take items from the end of the list: with 5 items and padding
		// 2, positions 0 and 1 show items 3 and 4. With fewer items than padding the index wraps,
		// so a single item fills both.
		if (position < wheelView.padding) {
			return size >= wheelView.padding ?
					infos.get(size + position - wheelView.padding) :
					infos.get(size - 1 - (wheelView.padding - 1 - position) % size); // 少于 padding 的数据 两头循环使用数据
		}
		// After the leading padding, position minus padding wraps by size; in infinite mode this
		// makes the rows repeat the data.
		return infos.get((position - wheelView.padding) % size);
	}

	@Override
	public final int getItemCount() {
		if (wheelView == null || infos.isEmpty()) {
			return 0;
		}
		// Infinite mode reports Integer.MAX_VALUE rows; otherwise the count is size plus padding
		// on each side, e.g. 5 + 2 * 2 = 9.
		return wheelView.infinite ? Integer.MAX_VALUE : infos.size() + wheelView.padding * 2;
	}

	public T getSelectItem() {
		int select = wheelView.getSelect();
		// A selection outside the data range gives null rather than throwing.
		return select >= 0 && select < infos.size() ? infos.get(select) : null;
	}

	public void notifyDataSetChanged(List<T> data) {
		if (infos != data) {   // 同一引用时 clear 会把数据一并清空
			infos.clear();
			infos.addAll(data);
		}
		notifyDataSetChanged();
	}

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		if (recyclerView instanceof WheelRecyclerView) {
			wheelView = (WheelRecyclerView) recyclerView;
		} else {
			wheelView = null;
		}
	}

	@Override
	public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		wheelView = null;
	}
}
