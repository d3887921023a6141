/*
 * Implements an A to Z plus "#" index strip. onDraw paints the letters in equal vertical slots
 * inside the padding. dispatchTouchEvent maps each touch's y to those same slots, reports a newly
 * touched letter to the listener, and shows it in an optional overlay TextView that is hidden
 * again when the finger lifts or the gesture is cancelled.
 */
package com.dalbevik.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.TextView;

public class SlideBar extends TextView {
	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	public static String[] LETTERS = { 
			"A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener listener;

	private TextView letterTextView;

	private int selectedIndex = -1;

	public SlideBar(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final OnTouchingLetterChangedListener listener = this.listener;
		// Scales y within the padded height to a slot index, truncating toward zero. With 540px of
		// content, y 45px below the top padding gives 45/540*27 = 2.25, so slot 2 ("C"). Points
		// slightly above the top also truncate to 0, and results of 27 or more are ignored below.
		final int c = (int) ((y - getPaddingTop()) / (getHeight()
				- getPaddingTop() - getPaddingBottom()) * LETTERS.length);
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			selectedIndex = -1;
			invalidate();
			if (letterTextView != null) {
				letterTextView.setVisibility(INVISIBLE);
			}
			break;

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Only a change of slot fires the listener, so moving within one letter's band reports
			// that letter once.
			if (selectedIndex != c) {
				if (c >= 0 && c < LETTERS.length) {
					if (listener != null) {
						listener.onTouchingLetterChanged(LETTERS[c]);
					}
					if (letterTextView != null) {
						letterTextView.setText(LETTERS[c]);
						letterTextView.setVisibility(VISIBLE);
					}

					selectedIndex = c;
					invalidate();
				}
			}
			break;
		}
		// Consuming every event keeps the following MOVE and UP events coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int width = getWidth();
		int singleHeight = height / LETTERS.length;
		Paint paint = getPaint();
		for (int i = 0; i < LETTERS.length; i++) {
			float x = width / 2 - paint.measureText(LETTERS[i]) / 2;
			// The baseline sits at the bottom of slot i; integer division leaves any remainder
			// pixels unused below the last letter.
			float y = getPaddingTop() + singleHeight + i * singleHeight;
			canvas.drawText(LETTERS[i], x, y, paint);
		}

	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	public void setTextView(TextView letterTextView) {
		this.letterTextView = letterTextView;
	}

}
