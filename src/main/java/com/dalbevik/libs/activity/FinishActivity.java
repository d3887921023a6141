/*
 * Finishes as soon as it is created, so starting it shows no screen of its own.
 */
package com.dalbevik.libs.activity;

import android.os.Bundle;

import com.dalbevik.libs.base.BaseActivity;

public class FinishActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
