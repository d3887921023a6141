/*
 * Shows the modules of orderable functions as an expandable list: each group is an OrderModuleInfo
 * and its children are that module's functions. onCreate wires the views, builds the adapter over
 * the shared moduleList and adds a footer whose phone links open the dialer. It then starts the
 * first load through refreshView. Both refreshView and the swipe layout call back into onRefresh.
 * onRefresh fetches the modules, hands them to the adapter, and switches refreshView between its
 * empty, hidden and failed states.
 */
package com.dalbevik.patrol.ui.order;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.link.QMUILinkTextView;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.OrderFunctionInfo;
import com.dalbevik.patrol.model.entity.OrderModuleInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import java.util.ArrayList;

/**
 * 开通自定义功能
 */
public class OrderFunctionListActivity extends SwipeBackActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    protected ExpandableListView expandableListView;
    protected RefreshView refreshView;
    protected SwipeRefreshLayout refreshLayout;

    /**
     * The adapter is given moduleList at construction, and onRefresh reads the same list
     * afterwards to choose between the empty state and hiding refreshView.
     */
    private OrderFunctionAdapter adapter;
    private ArrayList<OrderModuleInfo> moduleList = new ArrayList<>();


    @Override
    public void onClick(View v) {
        // Rapid repeat taps on the same view are dropped, so a double tap on back cannot call
        // finish twice.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        // Only the back button is handled here; any other view id falls through with no effect.
        switch (v.getId()) {
            case R.id.iv_top_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elv_commit);
        initViews();
        // The adapter must be created after initViews, because expandableListView is only assigned
        // there.
        adapter = new OrderFunctionAdapter(context, moduleList);
        expandableListView.setAdapter(adapter);

        // The footer is inflated with no parent and added as a list footer, so it scrolls in after
        // the last group.
        View footerView = View.inflate(context, R.layout.elv_footer_order_function, null);
        expandableListView.addFooterView(footerView);
        QMUILinkTextView tvTips = (QMUILinkTextView) footerView.findViewById(R.id.tv_tips);
        tvTips.setOnLinkClickListener(new QMUILinkTextView.OnLinkClickListener() {
            // Web and mail links are consumed with no action; only phone links do anything.
            @Override
            public void onWebUrlLinkClick(String link) {

            }

            @Override
            public void onMailLinkClick(String link) {

            }

            // phone number link: open the dialer
            @Override
            public void onTelLinkClick(String link) {
                try {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + link));
                    // resolveActivity returns null when no installed app handles dialing, and
                    // startActivity is skipped rather than thrown from.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    // Any other failure while building or starting the intent is only logged, so a
                    // bad link never crashes the screen.
                    e.printStackTrace();
                }
            }
        });

        // Triggers the first load through refreshView, whose listener is this activity (set in
        // initViews).
        refreshView.onRefresh();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh and refreshView both end up here; bindToLifecycle ties the request to
        // this activity's lifecycle.
        PatrolApiClient.getInstance().getOrderModules().compose(bindToLifecycle())
                .subscribe(new BaseSubscriber<HttpResult<ArrayList<OrderModuleInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<OrderModuleInfo>> httpResult) {
                        // The swipe spinner is stopped on both the success and the error path.
                        refreshLayout.setRefreshing(false);
                        adapter.setItems(httpResult.data);
                        // Emptiness is judged from moduleList, the list the adapter was built
                        // with, rather than from httpResult.data directly.
                        if (moduleList.isEmpty()) {
                            refreshView.showEmpty();
                        } else {
                            refreshView.hide();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The base subscriber's handling runs first, then the UI is reset, and
                        // refreshView shows the text from ApiException.getErrorMessage.
                        super.onError(e);
                        refreshLayout.setRefreshing(false);
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                    }
                });
    }

    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(this);
        ((TextView)findView(R.id.tv_top_title)).setText(context.getString(R.string.open_custom_features));
        // This screen has no commit action, so the shared header's commit button is hidden.
        findView(R.id.tv_top_commit).setVisibility(View.GONE);
        expandableListView = (ExpandableListView) findView(R.id.elv);
        refreshView = (RefreshView) findView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        refreshLayout = (SwipeRefreshLayout) findView(R.id.refreshLayout);
        // Both refresh widgets share this activity as listener, so a swipe and a retry tap run the
        // same request.
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Groups are OrderModuleInfo items and children are each module's function list; ELVAdapter
     * supplies positions, expanded state and data to the holders.
     */
    private class OrderFunctionAdapter extends ELVAdapter<OrderModuleInfo, OrderFunctionInfo> {

        public OrderFunctionAdapter(Context context, ArrayList<OrderModuleInfo> dataList) {
            super(context, dataList);
        }

        @Override
        protected ArrayList<OrderFunctionInfo> getChildItems(OrderModuleInfo groupItem) {
            // The module's own functions list is returned, so the child count and child positions
            // for a group come straight from it.
            return groupItem.functions;
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int viewType) {
            // Group and child rows are inflated with no parent, and each holder looks up its
            // subviews once in its constructor.
            return new ModuleViewHolder(View.inflate(context, R.layout.elv_group_order_function, null));
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int viewType) {
            return new FunctionViewHolder(View.inflate(context, R.layout.elv_child_order_function, null));
        }

        private class ModuleViewHolder extends ELVGroupHolder<OrderModuleInfo> {
            View cardLayout;
            ImageView iconView;
            TextView nameView;
            TextView expandText;
            ImageView expandIcon;

            public ModuleViewHolder(View convertView) {
                super(convertView);
                cardLayout = getView(R.id.layout_card_item);
                iconView = (ImageView) getView(R.id.iv_icon);
                nameView = (TextView) getView(R.id.tv_name);
                expandText = (TextView) getView(R.id.tv_expand);
                expandIcon = (ImageView) getView(R.id.iv_expand);
            }

            @Override
            public void bind() {
                ViewGroup.MarginLayoutParams headLayoutParams = (ViewGroup.MarginLayoutParams) cardLayout.getLayoutParams();
                // The first group gets a 15dp top margin to clear the top of the list, and every
                // later group 4dp, so cards sit close together.
                headLayoutParams.topMargin = ImageUtils.dpToPx(groupPosition == 0 ? 15 : 4);
                cardLayout.setLayoutParams(headLayoutParams);
                int padding = ImageUtils.dpToPx(5);
                // An expanded group that has children uses the top-piece background with no bottom
                // padding, so its first child row continues the same card. A collapsed group, or
                // an expanded one with no children, is drawn as a whole card with 7dp bottom
                // padding.
                if (expanded) {
                    expandText.setText(OrderFunctionAdapter.this.context.getString(R.string.collapse));
                    // The arrow is at 0 degrees when expanded and turned -90 degrees when
                    // collapsed.
                    expandIcon.setRotation(0);
                    if (getChildrenCount(groupPosition) == 0) {
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                        cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                    } else {
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg_top);
                        cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                    }

                } else {
                    expandText.setText(OrderFunctionAdapter.this.context.getString(R.string.expand));
                    expandIcon.setRotation(-90.0F);
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                    cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                }
                nameView.setText(data.name);
                // Module ids 1 to 5 each have their own drawable; any other id falls back to the
                // launcher icon.
                if (data.id == 1) {
                    iconView.setImageResource(R.drawable.order_module_1);
                } else if (data.id == 2) {
                    iconView.setImageResource(R.drawable.order_module_2);
                } else if (data.id == 3) {
                    iconView.setImageResource(R.drawable.order_module_3);
                } else if (data.id == 4) {
                    iconView.setImageResource(R.drawable.order_module_4);
                } else if (data.id == 5) {
                    iconView.setImageResource(R.drawable.order_module_5);
                } else {
                    iconView.setImageResource(R.mipmap.ic_launcher);
                }
            }
        }

        private class FunctionViewHolder extends ELVChildHolder<OrderFunctionInfo> {
            View cardView;
            ImageView dividerView;
            TextView nameView;


            public FunctionViewHolder(View convertView) {
                super(convertView);
                cardView = getView(R.id.layout_card_item);
                dividerView = (ImageView) getView(R.id.iv_divider);
                nameView = (TextView) getView(R.id.tv_name);
            }

            @Override
            public void bind() {
                ViewGroup.MarginLayoutParams dividerLayoutParams = (ViewGroup.MarginLayoutParams) dividerView.getLayoutParams();
                // The divider is inset 10dp on the first child and 43dp on every later one, e.g.
                // child 0 gets 10dp and child 2 gets 43dp.
                dividerLayoutParams.leftMargin = ImageUtils.dpToPx(childPosition == 0 ? 10 : 43);
                dividerView.setLayoutParams(dividerLayoutParams);

                int padding = ImageUtils.dpToPx(5);
                // The last child closes the card with the bottom piece and 7dp bottom padding,
                // matching a closed group card. Earlier children use the center piece with no
                // vertical padding, so rows stack without gaps.
                if (isLastChild) {
                    cardView.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    cardView.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                } else {
                    cardView.setBackgroundResource(R.drawable.card_item_bg_center);
                    cardView.setPadding(padding, 0, padding, 0);
                }
                nameView.setText(data.name);
            }
        }
    }
}
