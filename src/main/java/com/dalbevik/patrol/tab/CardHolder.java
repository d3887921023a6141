/*
 * Popup-window subclass that passes the item view and view type straight to its base class.
 */
package com.dalbevik.patrol.tab;

import android.view.View;

import com.dalbevik.libs.base.BasePopupWindow;

class CardHolder extends BasePopupWindow {

    CardHolder(StatisticsHomeFragment fragment, View itemView, int viewType) {
        super(itemView, viewType);
    }

}
