/*
 * Shows a paged list of orders filtered by status codes read from the fragment arguments, and
 * opens an order's detail screen when a row is tapped. initView must fill statuses before
 * super.initView, because createRequest sends them as a JSON array along with each page number.
 * When the detail screen returns a new status, the tapped row either takes that status or, if a
 * filter is set and excludes it, is removed.
 */
package com.dalbevik.patrol.ui.order;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.OrderInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.tab.PageListFragment;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;

public class OrderListFragment extends PageListFragment<OrderInfo>{
    private BaseQuickAdapter<OrderInfo,BaseViewHolder> adapter;
    /**
     * Groups thousands and keeps two decimals, so 1234.5 shows as 1,234.50 and 0 as 0.00.
     */
    private DecimalFormat priceFormat = new DecimalFormat("#,##0.00");
    /**
     * An empty list means no filter; the request then sends an empty array and onActivityResult
     * never removes a row.
     */
    private ArrayList<Integer> statuses = new ArrayList<>();
    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        // The side padding goes on the list itself, so each row is inset by 10dp on the left and
        // right.
        int dp10 = ImageUtils.dpToPx(10);
        listView.setPadding(dp10,0,dp10,0);
        return new RVDivider(context, R.color.gray_light_bg, 4.0F);
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        adapter = new BaseQuickAdapter<OrderInfo, BaseViewHolder>(R.layout.rv_item_order,items){
            @Override
            protected void convert(BaseViewHolder helper, OrderInfo item) {
                TextView tvType = helper.getView(R.id.tv_type);
                TextView tvStatus = helper.getView(R.id.tv_status);
                TextView tvMoney = helper.getView(R.id.tv_money);
                TextView tvTime=helper.getView(R.id.tv_time);
                tvType.setText(item.title);

                // Status codes: 0 closed, 1 unpaid, 2 paid; any other value clears the recycled
                // view's old text.
                switch (item.status){
                    case 0:
                        tvStatus.setText(context.getString(R.string.closed));
                        tvStatus.setTextColor(ContextCompat.getColor(context,R.color.text_enable));
                        break;
                    case 1:
                        tvStatus.setText(context.getString(R.string.unpaid));
                        tvStatus.setTextColor(Color.parseColor("#FF6F18"));
                        break;
                    case 2:
                        tvStatus.setText(context.getString(R.string.paid));
                        tvStatus.setTextColor(ContextCompat.getColor(context,R.color.top_bar_bg));
                        break;
                    default:
                        tvStatus.setText("");
                        break;
                }
                // For example, a total of 99.9 is shown as ¥99.90.
                tvMoney.setText("¥"+ priceFormat.format(item.total));
                tvTime.setText(DateUtils2.formatTime2(item.create_time,"yyyy-MM-dd"));
            }
        };
        adapter.setOnItemClickListener((adapter, view, position) -> {
            // Taps that RepeatCallFilter counts as repeats are dropped before any event is logged
            // or a screen opens.
            if (RepeatCallFilter.isRepeatedCall(view)) return;
            MobclickAgent.onEvent(context,"order_detail");
            // Remembered so onActivityResult knows which row the returned status belongs to; the
            // row must still be at this index when the result arrives.
            selectedPosition = position;
            OrderInfo item =  items.get(position);
                Intent intent = new Intent(context, OrderDetailActivity.class);
                intent.putExtra("order_serial_number", item.order_serial_number);
                // Request code 1 is the only one onActivityResult handles.
                startActivityForResult(intent, 1);
        });
        return adapter;
    }

    private int selectedPosition;

    public void refresh(){
        // Does nothing if the refresh view has not been set up yet.
        if (refreshView != null) {
            refreshView.onRefresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A detail screen that returns no data has no status change to apply.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 1:
                // -1 means the extra is missing and is treated as no change.
                int status = data.getIntExtra("status", -1);
                OrderInfo orderInfo = items.get(selectedPosition);
                // Example: with statuses [1], a row returning status 0 has left the filter and is
                // removed; with an empty filter, the row just takes status 0.
                if (status != -1 && orderInfo.status != status) {
                    if (!statuses.isEmpty() && !statuses.contains(status)) {
                        items.remove(selectedPosition);
                    } else {
                        orderInfo.status = status;
                    }
                    // The whole list is redrawn, which covers both a status change and a removal.
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    protected io.reactivex.Observable<HttpResult<ArrayList<OrderInfo>>> createRequest(int pageNum) {
        // Each status code becomes one array element, e.g. [0, 2]; an empty filter sends [].
        JSONArray array = new JSONArray();
        for (Integer type : statuses) {
            array.put(type);
        }
        return PatrolApiClient.getInstance().getOrderList(array, pageNum);
    }


    @Override
    protected void initView() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The arguments key is spelled "statuss", and callers must use that exact key.
            statuses = bundle.getIntegerArrayList("statuss");
            // A bundle without the key yields null, so the list falls back to empty and later code
            // never sees null.
            if (statuses == null) {
                statuses = new ArrayList<>();
            }
        }
        // Called last so the filter is ready before the base setup runs.
        super.initView();
    }
}
