/*
 * Collects a problem report and submits it: a location given either as a picked site or as typed
 * text, a required remark, optional traced members and optional photos. The site and member
 * choices come back from two picker screens through onActivityResult with request codes 1 and 2,
 * and photos come from a photo picker with code 3. All three are held in fields that onClick reads
 * when the commit button is pressed. On commit the params are built, then passed through an
 * Observable whose flatMap uploads the photos and calls addProblem. A successful result shows a
 * toast and closes the screen.
 */
package com.dalbevik.patrol.ui.problem;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.entity.PhotoInfo;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ParamsBuilder;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.user.MemberPickActivity;
import com.dalbevik.patrol.ui.task.TaskPhotoAdapter;

import photo.picker.http.ErrorToastSubscriber;
import photo.picker.listener.PhotoActionListener;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

import org.json.JSONArray;

public class ProblemAddActivity extends BaseActivity implements View.OnClickListener, PhotoActionListener {

    private TextView tvName;
    private EditText etRemark;
    private RecyclerView rvPhoto;
    private TextView tvUserName;

    /**
     * Null when the location is a free-text name; when set, its id is sent as site_id instead of
     * an address.
     */
    private SiteInfo siteInfo;
    private TaskPhotoAdapter adapter;
    /**
     * Replaced as a whole by each member picker result, and sent as a JSON array of user_id
     * values.
     */
    private ArrayList<MemberInfo> members = new ArrayList<>();
    /**
     * Handed to the adapter at construction; onActivityResult appends to this list and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<SiteFile> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_add);
        initView();
    }

    private void initView() {
        ((TextView) findView(R.id.tv_top_title)).setText(R.string.location);
        findView(R.id.iv_top_back).setOnClickListener(v -> onBackClick(v));
        findViewById(R.id.tv_top_commit).setOnClickListener(this);

        tvName = (TextView) findView(R.id.tv_name);
        tvName.setOnClickListener(this);
        etRemark = (EditText) findView(R.id.et_remark);

        rvPhoto = (RecyclerView) findView(R.id.rv_photo);
        // Four photos per row.
        rvPhoto.setLayoutManager(new GridLayoutManager(activity, 4));
        rvPhoto.addItemDecoration(new RVDivider(activity, R.color.transparent, 10.0F));
        rvPhoto.setNestedScrollingEnabled(false);
        adapter = new TaskPhotoAdapter(activity, files, true);
        adapter.setOnPhotoActionListener(this);
        rvPhoto.setAdapter(adapter);

        tvUserName = (TextView) findView(R.id.tv_user_name);
        tvUserName.setOnClickListener(this);
    }

    private void onBackClick(View v) { finish(); }

    @Override
    public void onClick(View v) {
        // When RepeatCallFilter reports a fast click, the handler returns before opening a picker
        // or submitting.
        if (RepeatCallFilter.isFastClick(v)) return;
        int id = v.getId();
        if (id == R.id.tv_name) {
            Intent intent = new Intent(activity, ProblemSitePickActivity.class);
            // The picker gets either the current site or the typed name, never both, which matches
            // its rule that only one of the two may be returned.
            if (siteInfo != null) {
                intent.putExtra("info", siteInfo);
            } else {
                intent.putExtra("name", tvName.getText().toString());
            }
            startActivityForResult(intent, 1);
        } else if (id == R.id.tv_user_name) {
            Intent intent = new Intent(activity, MemberPickActivity.class);
            intent.putExtra("infos", members);
            startActivityForResult(intent, 2);
        } else if (id == R.id.tv_top_commit) {
            String name = tvName.getText().toString();
            // A location is required, either a picked site or non-empty text; the remark check
            // only runs after this passes.
            if (siteInfo == null && TextUtils.isEmpty(name)) {
                ToastUtils.show(getString(R.string.toast_input_word_or_pick_site));
                return;
            }
            String remark = etRemark.getText().toString();
            if (TextUtils.isEmpty(remark)) {
                ToastUtils.show(getString(R.string.hint_remark));
                return;
            }
            ParamsBuilder builder = ParamsBuilder.create();
            // Free-text locations are sent as location with a nested address field, while picked
            // sites are sent as site_id with inspection_id 0.
            if (siteInfo == null) {
                ParamsBuilder temp = ParamsBuilder.create();
                temp.put("address", name);
                builder.put("location", temp);
            } else {
                builder.put("site_id", siteInfo.id);
                builder.put("inspection_id", 0);
            }
            builder.put("remark", remark);
            // For example, two members with user_id 5 and 8 become [5,8]; with no members an empty
            // array is still sent.
            JSONArray array = new JSONArray();
            for (MemberInfo info: members) {
                array.put(info.user_id);
            }
            builder.put("trace_user_ids", array);

            // The single builder flows through flatMap to submitWithFiles, so the photo upload and
            // the addProblem call happen inside the stream rather than directly in the click.
            // Errors from either reach ErrorToastSubscriber instead of onNext, so the screen stays
            // open.
            Observable.just(builder).compose(PatrolRepository.ioSchedulers())
                    .compose(bindLifecycle())
                    .flatMap(params -> submitWithFiles(params))
                    .compose(bindLifecycle())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new ErrorToastSubscriber<HttpResult<String>>(context) {
                @Override
                public void onNext(HttpResult<String> result) {
                    ToastUtils.show(ProblemAddActivity.this.getString(R.string.toast_submit_success));
                    ProblemAddActivity.this.finish();
                }
            });
        }
    }

    // 添加图片列表
    @Override
    public void onPhotoAction(int position, int type) {
        // Example: with a limit of 9 and 6 photos held, the picker is told it may return 3 more;
        // with 9 held, only the toast is shown.
        int max = PatrolUtils.getMaxPhotoCount();
        if (files.size() >= max) {
            ToastUtils.show(String.format(activity.getString(R.string.added_picture_at_most), max));
            return;
        }
        Intent intent = new Intent(activity, PhotoPickActivity.class);
        intent.putExtra("key_max_count", max - files.size());
        startActivityForResult(intent, 3);
    }

    // 先上传图片，再提交问题
    private ObservableSource<HttpResult<String>> submitWithFiles(ParamsBuilder builder) throws Exception {
        // Runs before the url list is built; only files whose url is non-empty after this call are
        // listed under files.
        PatrolUtils.uploadFiles("problem", files, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), "", context);
        JSONArray array = new JSONArray();
        builder.put("files", array);
        for (SiteFile sf: files) {
            if (!TextUtils.isEmpty(sf.url)) {
                array.put(sf.url);
            }
        }
        return PatrolApiClient.getInstance().addProblem(builder).compose(bindLifecycle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker that returns no data leaves the state unchanged; results that carry data are
        // applied without checking resultCode.
        if (data == null) return;
        if (requestCode == 1) {
            // The site picker always returns both extras, so a null info means a typed name was
            // chosen, and clearing siteInfo switches commit to the address form.
            siteInfo = (SiteInfo) data.getSerializableExtra("info");
            if (siteInfo == null) {
                tvName.setText(data.getStringExtra("name"));
            } else {
                tvName.setText(siteInfo.name);
            }
        } else if (requestCode == 2) {
            members = (ArrayList<MemberInfo>) data.getSerializableExtra("infos");
            if (members.isEmpty()) {
                tvUserName.setText("");
            } else {
                MemberInfo info = members.get(0);
                // For example, a first member named A with three picked shows A( followed by 3,
                // the R.string.people text and ).
                tvUserName.setText(info.name + "(" + members.size() + getString(R.string.people) + ")");
            }
        } else if (requestCode == 3) {
            ArrayList<PhotoInfo> infos = (ArrayList<PhotoInfo>) data.getSerializableExtra("key_selected");
            if (infos != null) {
                for (PhotoInfo info : infos) {
                    SiteFile sf = new SiteFile();
                    // New entries carry only a local path and status 1; their url stays unset
                    // until submit.
                    sf.status = 1;
                    sf.path = info.path;
                    // The duplicate check relies on SiteFile's equality, so whether picking the
                    // same photo again is skipped depends on how SiteFile compares entries.
                    if (!files.contains(sf)) {
                        files.add(sf);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }
}
