/*
 * Lists countries in a choice dialog. Each row shows the country name and its dialing code with a
 * leading plus sign. The holder built by createHolder reads the bound CountryInfo and fills two
 * text views in the row layout.
 */
package com.dalbevik.patrol.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.patrol.model.entity.CountryInfo;
import com.dalbevik.patrol.test.R;

class CountryCodeDialog extends MultiChoiceDialog<CountryInfo> {

    final PhoneCodeActivity registerActivity;

    CountryCodeDialog(PhoneCodeActivity activity, Context context) {

        super(context);
        registerActivity = activity;
    }

    @Override
    protected RVHolder<CountryInfo> createHolder(LayoutInflater inflater,
                                                 int position,
                                                 ViewGroup parent) {

        // Inflates with attachToRoot false, so the recycler view adds the row to the parent rather
        // than the inflater.
        return new RVHolder<CountryInfo>(inflater.inflate(R.layout.rv_item_country_code,
                parent,
                false)) {
            @Override
            public void bind() {

                TextView tvName = (TextView) getView(R.id.tv_name);
                TextView tvCode = (TextView) getView(R.id.tv_code);
                tvName.setText(((CountryInfo) info).name);
                // For example, a code of 44 appears as +44.
                tvCode.setText("+" + ((CountryInfo) info).code);
            }

        };
    }
}
