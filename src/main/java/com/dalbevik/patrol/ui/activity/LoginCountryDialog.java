/*
 * Shows countries in a choice dialog, with an optional name filter applied at the moment the item
 * list is set. setItems passes each country name through the filter and hands only the accepted
 * entries to the base dialog. Each row shows the name and a plus-prefixed dialing code.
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

import java.util.ArrayList;
import java.util.List;

class LoginCountryDialog extends MultiChoiceDialog<CountryInfo> {

    final LoginActivity loginActivity;

    LoginCountryDialog(LoginActivity activity, Context context) {

        super(context);
        loginActivity = activity;
    }

    /**
     * Decides from a country's name whether it is listed; set before setItems.
     */
    interface ItemFilter {
        boolean accept(String text);
    }

    /**
     * Null means every country is shown.
     */
    private ItemFilter itemFilter;

    /**
     * Returns the dialog so this call can be chained before setItems.
     */
    LoginCountryDialog setItemFilter(ItemFilter filter) {
        itemFilter = filter;
        return this;
    }

    @Override
    public MultiChoiceDialog<CountryInfo> setItems(List<CountryInfo> items) {
        // With no filter, or with a null list, the list goes to the base class unchanged.
        if (itemFilter == null || items == null) {
            return super.setItems(items);
        }
        // Accepted countries are copied into a new list in their original order, and the caller's
        // list is not modified. With a filter that accepts names starting with "A", only those
        // countries are shown.
        ArrayList<CountryInfo> shown = new ArrayList<>();
        for (CountryInfo info : items) {
            if (itemFilter.accept(info.name)) {
                shown.add(info);
            }
        }
        return super.setItems(shown);
    }

    @Override
    protected RVHolder<CountryInfo> createHolder(LayoutInflater inflater,
                                                 int position,
                                                 ViewGroup parent) {

        return new RVHolder<CountryInfo>(inflater.inflate(R.layout.rv_item_country_code,
                parent,
                false)) {
            @Override
            public void bind() {

                TextView tvName = (TextView) getView(R.id.tv_name);
                TextView tvCode = (TextView) getView(R.id.tv_code);
                tvName.setText(((CountryInfo) info).name);
                tvCode.setText("+" + ((CountryInfo) info).code);
            }

        };
    }
}
