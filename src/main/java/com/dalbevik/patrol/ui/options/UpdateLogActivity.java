/*
 * Shows the version history as a single, non-paged list read from the bundled asset
 * update_log.json instead of from the network. createRequest parses that file on an IO thread into
 * an HttpResult with code 0, so it fits the base class's request signature, and delivers the
 * result on the main thread. createAdapter styles the RecyclerView, turns both refresh controls
 * off, and binds each entry's date, version name and numbered log lines.
 */
package com.dalbevik.patrol.ui.options;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.UpdateLogInfo;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.RecyclerListActivity;

import io.reactivex.Observable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新信息列表
 */
public class UpdateLogActivity extends RecyclerListActivity<UpdateLogInfo> implements View.OnClickListener {

    @Override
    protected String getPageTitle() {
        return context.getString(R.string.version_history);
    }

    /**
     * pageNo is ignored and every call re-reads the whole file, which matches load-more being
     * switched off below.
     */
    @Override
    protected Observable<HttpResult<ArrayList<UpdateLogInfo>>> createRequest(int pageNo) {
        // 从 assets 中读取本地的更新日志
        return Observable.just("update_log.json").subscribeOn(io.reactivex.schedulers.Schedulers.io()).unsubscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io())
                .map($ -> {
                    // Code 0 is set before parsing, so it stays 0 whatever happens while reading.
                    HttpResult<ArrayList<UpdateLogInfo>> result = new HttpResult<>();
                    result.code = 0;
                    ArrayList<UpdateLogInfo> dataList = new ArrayList<>();

                    // try-with-resources closes the asset stream even when parsing throws.
                    try (BufferedReader reader = new BufferedReader(
                                new InputStreamReader(getAssets().open("update_log.json")))) {
                        StringBuilder resultBuilder = new StringBuilder();
                        String line;

                        // Lines are joined without separators; for JSON that only removes
                        // whitespace between tokens.
                        while ((line = reader.readLine()) != null) {
                            resultBuilder.append(line);
                        }

                        // Expected shape is an array of objects with version, date and a logs
                        // string array. Missing version or date become empty strings through
                        // optString, but a missing logs array throws JSONException.
                        JSONArray jsonArray = new JSONArray(resultBuilder.toString());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject subObj = jsonArray.getJSONObject(i);
                            UpdateLogInfo updateLogInfo = new UpdateLogInfo();
                            updateLogInfo.verName = subObj.optString("version");
                            updateLogInfo.time = subObj.optString("date");
                            updateLogInfo.logs = new ArrayList<>();
                            JSONArray logArray = subObj.getJSONArray("logs");
                            for (int j = 0; j < logArray.length(); j++) {
                                updateLogInfo.logs.add(logArray.getString(j));
                            }

                            dataList.add(updateLogInfo);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    result.data = dataList;

                    return result;
                }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        // Gives the list a light grey background, 10dp side padding, and a divider in the same
        // colour with size 4.0F that is also drawn at the edges.
        recyclerView.setBackgroundResource(R.color.gray_light_bg);
        int padding = ImageUtils.dpToPx(10);
        recyclerView.setPadding(padding, 0, padding, 0);
        RVDivider divider = new RVDivider(context, R.color.gray_light_bg, 4.0F);
        divider.setDrawEdge(true);
        recyclerView.addItemDecoration(divider);

        // Both refresh controls are turned off because the list comes from a fixed asset.
        refreshView.setEnabled(false);
        swipeRefreshLayout.setEnabled(false);

        return new BaseQuickAdapter<UpdateLogInfo, BaseViewHolder>(R.layout.rv_item_update_log, items) {
            @Override
            protected void convert(BaseViewHolder helper, UpdateLogInfo item) {
                TextView tvDate = helper.getView(R.id.tv_date);
                TextView tvName = helper.getView(R.id.tv_name);
                TextView tvLogs = helper.getView(R.id.tv_logs);

                tvDate.setText(item.time);
                tvName.setText(item.verName);
                // Logs are numbered from 1; for example ["a","b"] renders as "1、a", a newline,
                // then "2、b".
                if (item.logs.isEmpty()) {
                    tvLogs.setText("");
                } else {
                    tvLogs.setText("1、" + item.logs.get(0));
                    int limit = item.logs.size();
                    for (int i = 1; i < limit; i++) {
                        tvLogs.append("\n" + (i + 1) + "、" + item.logs.get(i));
                    }
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Calls that RepeatCallFilter judges repeated for this view are dropped before the id is
        // checked.
        if (RepeatCallFilter.isRepeatedCall(v)) return;

        if (v.getId() == R.id.iv_top_back) {
            finish();
        }
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        return false;
    }

    /**
     * No decoration comes from this hook; createAdapter adds its own divider instead.
     */
    @Override
    protected RecyclerView.ItemDecoration createDivider(int divider, float space) {
        return null;
    }
}
