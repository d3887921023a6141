/*
 * Popup window that explains the patrol completion rate. When the base class builds its content,
 * it fills the title and body text views with fixed string resources.
 */
package com.dalbevik.patrol.tab;

import android.view.View;
import android.widget.TextView;

import com.dalbevik.libs.base.BasePopupWindow;

import com.dalbevik.patrol.test.R;

class CompletionRateHolder extends BasePopupWindow {

    CompletionRateHolder(StatisticsHomeFragment fragment, View itemView, int viewType) {
        super(itemView, viewType);
    }

    @Override
    protected void initContentView(View itemView) {
        TextView tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) itemView.findViewById(R.id.tv_content);

        tvTitle.setText(R.string.patrol_completion_rate);
        tvContent.setText(R.string.patrol_completion_rate_tips);
    }

}
