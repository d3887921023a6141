package com.dalbevik.patrol.tab;

import android.view.View;

import c.a.a.b_2;

/**
 * Holder with no binding of its own; the fragment argument is not kept.
 */
class CardHolder extends b_2 {

    CardHolder(StatisticsHomeFragment fragment, View itemView, int viewType) {
        super(itemView, viewType);
    }

}
