/*
 * Lists patrol paths page by page, filtered by a keyword typed into a search field that belongs to
 * the host activity. Typing reloads page 1 after a debounce. Tapping a row opens PathEditActivity
 * to edit or delete it, and the add button opens it empty. Results come back through
 * onActivityResult: request code 1 means a new path, and 2 means a change to the row stored in
 * selectedPosition. Only audit-role users see the add button and can delete a path by
 * long-pressing its row.
 */
package com.dalbevik.patrol.ui.path;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.tab.PageListFragment;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.PathInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class PathManageFragment extends PageListFragment<PathInfo> implements BaseQuickAdapter.OnItemClickListener,
    BaseQuickAdapter.OnItemLongClickListener, View.OnClickListener {
    private BaseQuickAdapter adapter4;
    private EditText keywordEdit;
    private TextInputHelper textWatcher;

    /**
     * Row index of the path last opened for editing. It is set only by onItemClick and read when
     * request code 2 returns; it is -1 until then.
     */
    private int selectedPosition = -1;

    @Override
    protected void initView() {
        super.initView();
        // The keyword field lives in the activity layout, not in this fragment's, so its watcher
        // is attached only while this page is visible; setUserVisibleHint adds and removes it
        // later.
        keywordEdit = (EditText) getActivity().findViewById(R.id.et_keyword);
        textWatcher = new TextInputHelper(keywordEdit, (cs, a, b, c, d) -> loadPage(1));
        textWatcher.setDebounce();
        if (getUserVisibleHint()) {
            keywordEdit.addTextChangedListener(textWatcher);
        }
        TextView tvAdd = (TextView) findCachedView(R.id.tv_path_add);
        tvAdd.setOnClickListener(this);
        if (!PatrolUtils.isAuditRole()) {   //非审核人员隐藏路线增加按钮
            tvAdd.setVisibility(View.GONE);
        }
        int padding = ImageUtils.dpToPx(10);
        listView.setPadding(padding, 0, padding, 0);
    }

    @Override
    protected BaseQuickAdapter<PathInfo, BaseViewHolder> createAdapter() {
        (adapter4 = new BaseQuickAdapter<PathInfo, BaseViewHolder>(R.layout.rv_item_path, items) {
            // Draws the rows as one rounded card. The first row gets the top background, or the
            // full card when it is the only row; the last gets the bottom one; the rest get the
            // middle one. With 3 paths, rows 0, 1 and 2 get top, center and bottom, and row 0
            // hides its divider.
            @Override
            protected void convert(BaseViewHolder helper, PathInfo item) {
                View parentView = helper.itemView;
                View divider = helper.getView(R.id.iv_divider);
                int position = helper.getAdapterPosition();
                int padding = ImageUtils.dpToPx(5);
                if (position == 0) {
                    divider.setVisibility(View.GONE);
                    if (items.size() == 1) {
                        parentView.setBackgroundResource(R.drawable.card_item_bg);
                        parentView.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                    } else {
                        parentView.setBackgroundResource(R.drawable.card_item_bg_top);
                        parentView.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                    }
                } else if (position == (items.size() - 1)) {
                    divider.setVisibility(View.VISIBLE);
                    parentView.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    parentView.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                } else {
                    divider.setVisibility(View.VISIBLE);
                    parentView.setBackgroundResource(R.drawable.card_item_bg_center);
                    parentView.setPadding(padding, 0, padding, 0);
                }
                helper.setText(R.id.tv_name, item.name);
            }
        }).setOnItemClickListener(this);
        adapter4.setOnItemLongClickListener(this);
        return adapter4;
    }

    /**
     * No decoration is added; rows are separated by their own iv_divider view, which convert shows
     * on every row but the first.
     */
    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an Intent changes nothing; otherwise the request code tells which
        // action opened the editor.
        if (data == null) return;
        if (requestCode == 1) {
            PathInfo info = (PathInfo) data.getSerializableExtra("info");
            if (info != null) {
                // A new path goes to the top of the list and the refresh view is hidden, without a
                // reload.
                items.add(0, info);
                adapter4.notifyDataSetChanged();
                refreshView.hide();
            }
        } else if (requestCode == 2) {  //删除或修改路线信息
            if (data.getBooleanExtra("isDelete", false)) {
                adapter4.remove(selectedPosition);  // BaseQuickAdapter.remove会自动调整items的内容
            } else {
                PathInfo info = (PathInfo) data.getSerializableExtra("info");
                // selectedPosition still points at the row opened in onItemClick, so the edited
                // copy replaces it in place.
                items.set(selectedPosition, info);
                adapter4.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated taps reported by RepeatCallFilter are ignored, so one tap opens a single
        // editor.
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        if (v.getId() == R.id.tv_path_add) {
            // Records the analytics event "path", then opens the editor without an "info" extra
            // under request code 1, which onActivityResult treats as an add.
            MobclickAgent.onEvent(context, "path");
            Intent intent = new Intent(context, PathEditActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (RepeatCallFilter.isRepeatedCall(view)) return;
        selectedPosition = position;
        Intent intent = new Intent(context, PathEditActivity.class);
        intent.putExtra("info", items.get(position));
        startActivityForResult(intent, 2);
    }

    @Override
    public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        // Returning false leaves the long press unconsumed for non-audit users, and no dialog
        // appears.
        if (!PatrolUtils.isAuditRole()) return false;   //只有审核人可以删除路线
        //删除路线
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(context.getString(R.string.delete_path));
        dialog.setContent(context.getString(R.string.confirm_delete_path));
        dialog.setRightButton(context.getString(R.string.delete), () -> {
            loadingDialog.showWithTitle(context.getString(R.string.deleting));
            // The request is composed with bindLifecycleAll(). On success PathDeleteSubscriber2
            // shows a toast and removes the row at position.
            PatrolApiClient.getInstance().deletePath(items.get(position).id)
                .compose(bindLifecycleAll())
                .subscribe(new PathDeleteSubscriber2(this, loadingDialog, adapter, position));
            return true;    // 立刻关闭对话框
        });
        dialog.show();
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (keywordEdit != null) {
            // The field is cleared before the watcher is added or removed. So when the page
            // becomes visible, the clearing itself does not reach the watcher, and each visit
            // starts with an empty keyword.
            if (keywordEdit.length() > 0) keywordEdit.setText("");
            if (isVisibleToUser) {
                keywordEdit.addTextChangedListener(textWatcher);
            } else {
                keywordEdit.removeTextChangedListener(textWatcher);
            }
        }
    }

    @Override
    protected io.reactivex.Observable<HttpResult<ArrayList<PathInfo>>> createRequest(int page) {
        String keyword = "";
        // A hidden page ignores the shared field and requests with an empty keyword, so text typed
        // for another page never filters this list.
        if (getUserVisibleHint() && keywordEdit != null) {
            keyword = keywordEdit.getText().toString().trim();
        }
        return PatrolApiClient.getInstance().getPathList(keyword, page);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_path_mgr;
    }

}
