/*
 * Wheel adapter whose rows are centered TextViews, each one slot long, labelled with getWheelText
 * of their item. Padding rows at both ends are bound but hidden. TextHolder gives the row at the
 * wheel's selected position the selected color and size, and all other rows the normal ones.
 */
package com.dalbevik.libs.wheel;

import android.support.annotation.NonNull;
import android.support.v7.widget.OrientationHelper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbevik.libs.base.RVHolder;

import java.util.ArrayList;
import java.util.List;

public class TextWheelAdapter<T> extends WheelAdapter<T, RVHolder<T>> {

	public String getWheelText(T info) {
		return info.toString();
	}

	public TextWheelAdapter(ArrayList<T> infos) {
		// Keeps the caller's list as storage, so later changes to it appear after a notify; the
		// List constructor copies instead.
		this.infos = infos;
	}

	public TextWheelAdapter(List<T> infos) {
		this.infos = new ArrayList<>(infos);
	}

	@Override
	public void onBindViewHolder(@NonNull RVHolder<T> holder, int position) {
		// Hiding rows within padding of either end lets the first and last real items reach the
		// middle slot: 5 items with padding 2 give 9 rows, and rows 0, 1, 7 and 8 are hidden.
		if (position < wheelView.padding || position >= getItemCount() - wheelView.padding) {
			holder.itemView.setVisibility(View.INVISIBLE);
		} else {
			holder.itemView.setVisibility(View.VISIBLE);
		}
		holder.info = getItem(position);
		holder.bind();
	}

	@NonNull
	@Override
	public TextHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		TextView textView = new TextView(parent.getContext());
		// Each row is one slot long along the scroll axis and fills the other axis; itemSize comes
		// from WheelRecyclerView.onMeasure.
		if (wheelView.layoutManager.getOrientation() == OrientationHelper.VERTICAL) {
			textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, wheelView.itemSize));
		} else {
			textView.setLayoutParams(new ViewGroup.LayoutParams(wheelView.itemSize, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		textView.setGravity(Gravity.CENTER);
		return new TextHolder(textView);
	}

	public TextWheelAdapter() {
	}

	class TextHolder extends RVHolder<T> {
		TextView textView;

		public TextHolder(TextView textView) {
			super(textView);
			this.textView = textView;
		}

		@Override
		public void bind() {
			textView.setText(getWheelText(info));
			// Compares adapter positions, not data indexes; WheelRecyclerView.onScrolled rebinds
			// rows around the old and new selection, so this runs again when the middle row
			// changes.
			if (wheelView.selected == getAdapterPosition()) {
				textView.setTextColor(wheelView.selectedTextColor);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, wheelView.selectedTextSize);
			} else {
				textView.setTextColor(wheelView.normalTextColor);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, wheelView.normalTextSize);
			}
		}
	}

}
