/*
 * Turns a RecyclerView into a wheel picker with 2 * padding + 1 equal slots along its scroll axis.
 * onMeasure sizes the slots, a LinearSnapHelper snaps rows into them and a decoration draws lines
 * around the middle slot. The scroll callbacks keep selected, the adapter position in the middle
 * slot, up to date; they rebind nearby rows so TextHolder restyles them, and give the listener the
 * data index as position modulo data size. WheelAdapter reads padding, infinite, itemSize and
 * selected from this view while attached.
 */
package com.dalbevik.libs.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.dalbevik.libs.base.RVHolder;

public class WheelRecyclerView extends RecyclerView {
	public LinearLayoutManager layoutManager;
	/**
	 * Row length along the scroll axis in px: the height or width divided by 2 * padding + 1, set
	 * in onMeasure.
	 */
	public int itemSize; // 将高度分成 n 等分
	public int padding = 2; // 上下空余的item
	public int sizeDp = 1; // 分割线大小 dp 尽量1dp
	int lineColor = Color.BLACK; // 分割线颜色
	/**
	 * When true, the adapter reports Integer.MAX_VALUE rows, and setSelect jumps to the middle of
	 * that range.
	 */
	public boolean infinite = false; // 是否可以无限滚动
	/**
	 * Adapter position of the row in the middle slot, kept equal to the top row's position plus
	 * padding.
	 */
	public int selected = 2; // 默认选中

	/**
	 * Set only when the adapter is a WheelAdapter; scroll handling does nothing while it is null.
	 */
	WheelAdapter adapter;

	public float normalTextSize = 15;
	public int normalTextColor = Color.BLACK;
	public float selectedTextSize = 15;
	public int selectedTextColor = Color.BLUE;

	private float density; // px = density * dp
	private OnItemSelectListener selectListener;

	public WheelRecyclerView(Context context) {
		super(context);
		init();
	}

	public WheelRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		density = getResources().getDisplayMetrics().density;
		// Converts the field from dp to px, e.g. 1 dp at density 3.0 gives a 3 px line; from here
		// on sizeDp holds pixels.
		sizeDp = (int) (density * sizeDp);
		layoutManager = new LinearLayoutManager(getContext());
		setLayoutManager(layoutManager);

		setDrawDivider(true);

		// 居中对齐
		LinearSnapHelper snapHelper = new LinearSnapHelper();
		// The snap helper centers the nearest row; with an odd slot count that is the middle slot,
		// which leaves the first visible row in the top slot.
		snapHelper.attachToRecyclerView(this);
	}

	public int getSelect() {
		if (adapter == null || adapter.infos.isEmpty()) {
			return 0;
		}
		// Turns the middle row's adapter position back into a data index: selected 7, padding 2
		// and 5 items give (7 - 2) % 5 = 0.
		int select = (selected - padding) % adapter.infos.size();
		return select;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(w, h);

		if (layoutManager.getOrientation() == OrientationHelper.VERTICAL) {
			// E.g. a 500 px tall wheel with padding 2 has 5 slots of 100 px; rows created in
			// onCreateViewHolder take this size.
			itemSize = getMeasuredHeight() / ((padding * 2) + 1);
		} else {
			itemSize = getMeasuredWidth() / ((padding * 2) + 1);
		}
	}

	@Override
	public void onScrollStateChanged(int state) {
		if (state == SCROLL_STATE_IDLE) { // 停止
			if (layoutManager == null || adapter == null) {
				return;
			}
			// 第一个可见的 item
			int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
			if (firstVisiblePos == RecyclerView.NO_POSITION) {
				return;
			}

			// After snapping, the middle row is padding positions past the top row. The listener
			// gets the data index: with 5 items, a top row at position 7 reports 7 % 5 = 2, the
			// item at middle position 9.
			selected = firstVisiblePos + padding;
			if (selectListener != null) {
				selectListener.onItemSelected(firstVisiblePos % adapter.infos.size());
			}
		}
	}

	// 第一个可见 item 滚出超过一半时，选中位置 +1
	@Override
	public void onScrolled(int dx, int dy) {
		if (layoutManager == null || adapter == null) {
			return;
		}
		// 第一个可见的 item
		int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
		if (firstVisiblePos == RecyclerView.NO_POSITION) {
			return;
		}

		// 需要判断滚动的尖端是哪个item position
		Rect rect = new Rect();
		View view = layoutManager.findViewByPosition(firstVisiblePos);
		view.getHitRect(rect);
		boolean flag;

		if (layoutManager.getOrientation() == OrientationHelper.VERTICAL) {
			// The first row counts as passed once more than half of it is off screen: with
			// itemSize 100, a top of -60 moves the selection on by one row.
			flag = Math.abs(rect.top) > itemSize / 2;
		} else {
			flag = Math.abs(rect.left) > itemSize / 2;
		}
		int position = firstVisiblePos + (flag ? 1 : 0);
		int newSelected = padding + position;

		// 选中变化
		if (newSelected != selected) {
			int oldSelected = selected;
			selected = newSelected;// 当前选中的

			if (selectListener != null) {
				selectListener.onItemSelected(position % adapter.infos.size());
			}

			int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
			// Rebinds rows from one before to one after the old and new middle rows, limited to
			// the visible range, so the old row returns to normal style and the new one gets the
			// selected style.
			for (int pos = Math.min(oldSelected, selected) - 1; pos <= Math.max(oldSelected, selected) + 1; pos++) {
				if (pos >= firstVisiblePos && pos <= lastVisiblePos) {
					RVHolder holder = (RVHolder) findViewHolderForAdapterPosition(pos);
					if (holder != null) {
						holder.bind();
					}
				}
			}
		}
	}

	@Override
	public void setAdapter(@Nullable Adapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof WheelAdapter) {
			this.adapter = (WheelAdapter) adapter;
		} else {
			this.adapter = null;
		}
	}

	/**
	 * Chosen at compile time for WheelAdapter arguments; it stores the adapter without the
	 * instanceof check.
	 */
	public void setAdapter(WheelAdapter<?, ?> adapter) {
		super.setAdapter(adapter);
		this.adapter = adapter;
	}

	// 分割线
	private ItemDecoration dividerDecoration = new ItemDecoration() {

		@Override
		public void onDrawOver(Canvas canvas, RecyclerView parent, State state) {
			if (layoutManager.getOrientation() == OrientationHelper.VERTICAL) {
				int width = parent.getWidth();
				// With padding 2 and itemSize 100, the lines fall at 200 and 300 and border the
				// middle slot; onDrawOver draws them above the rows.
				float y1 = padding * itemSize; // padding * itemSize = (height - itemSize) / 2
				float y2 = y1 + itemSize;

				Paint paint = new Paint();
				paint.setColor(lineColor); // 颜色
				paint.setStrokeWidth(sizeDp); // 设置粗细
				canvas.drawLine(0, y1, width, y1, paint);
				canvas.drawLine(0, y2, width, y2, paint);
			} else {
				int height = parent.getHeight();
				float x1 = padding * itemSize; // padding * itemSize = (width - itemSize) / 2
				float x2 = x1 + itemSize;

				Paint paint = new Paint();
				paint.setColor(lineColor); // 颜色
				paint.setStrokeWidth(sizeDp); // 设置粗细
				canvas.drawLine(x1, 0, x1, height, paint);
				canvas.drawLine(x2, 0, x2, height, paint);
			}

		}
	};

	public void setDrawDivider(boolean draw) {
		// Removing first means repeated calls with true never add the decoration twice.
		removeItemDecoration(dividerDecoration);
		if (draw) {
			addItemDecoration(dividerDecoration);
		}
	}

	public void setOnItemSelectListener(OnItemSelectListener listener) {
		selectListener = listener;
	}

	public void setOrientation(int orientation) {
		layoutManager.setOrientation(orientation);
	}

	// 跳转到指定的列表项 下标
	public void setSelect(int select) {
		// In infinite mode, adds the multiple of the data size nearest below Integer.MAX_VALUE /
		// 2, so rows can scroll both ways and the index is kept: 1073741823 % 5 = 3, so select 2
		// becomes 1073741822, which is still 2 modulo 5.
		if (infinite && adapter != null && adapter.getItemCount() > 0) {
			// 无限滚动时跳到中间附近、与下标对齐的位置
			select += Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % adapter.infos.size();
		}
		selected = padding + select;
		// Putting the target position at the top leaves it padding rows above the middle slot; the
		// middle row then shows getItem(select + padding), which is data item select.
		layoutManager.scrollToPositionWithOffset(select, 0);
	}

	/**
	 * Receives the data index, already reduced modulo the data size, each time the middle row
	 * changes during a scroll and again whenever scrolling stops.
	 */
	public interface OnItemSelectListener {
		void onItemSelected(int position); // 数据下标 = RV 下标 % infos.size()
	}
}
