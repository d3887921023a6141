/*
 * Lets the user assign a problem, passed in as the "info" extra, to one repairman and to any
 * number of assisting members, then submits the assignment. Both pickers open MemberPickActivity
 * for a result: request 1 picks the single repairman and request 2 picks the assist list.
 * onActivityResult stores each choice in repairman or assistMembers and refreshes the matching
 * views. The commit button requires a repairman. When the server accepts, the problem is updated,
 * saved locally and handed back to the caller as the result before the screen closes.
 */
package com.dalbevik.patrol.ui.problem;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.store.ProblemDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.ProblemInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.user.MemberPickActivity;
import com.umeng.analytics.MobclickAgent;
import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

import org.json.JSONArray;

/** @Description: 问题指派 */
public class ProblemDispatchActivity extends SwipeBackActivity implements View.OnClickListener {

  /**
   * Problem being assigned. It is read from the launching intent in onCreate, then changed and
   * returned after a successful dispatch.
   */
  private ProblemInfo problem;

  private TextView tvName, tvAssistTips;
  private RecyclerView rvMember;
  /**
   * Chosen repairman. It stays null until a pick returns, and while it is null, commit is refused
   * and the picker opens with no preselection.
   */
  private MemberInfo repairman;
  /**
   * Starts empty rather than null, so the picker extra and the id loop on commit both work before
   * any assist pick.
   */
  private ArrayList<MemberInfo> assistMembers = new ArrayList<>();
  private BaseQuickAdapter<MemberInfo, BaseViewHolder> assistAdapter;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled picker may return no data, and both branches below read extras from it.
    if (data == null) {
      return;
    }
    if (requestCode == 1) {
      ArrayList<MemberInfo> infos = (ArrayList<MemberInfo>) data.getSerializableExtra("infos");
      if (infos.isEmpty()) {
        ToastUtils.showToast(context.getString(R.string.toast_not_selecte_repairman));
      } else {
        // The picker is opened in single mode, so only the first entry is used.
        repairman = infos.get(0);
        tvName.setText(repairman.name);
      }
    } else if (requestCode == 2) {
      // Replaces the whole list rather than merging into it, so the picker's result becomes the
      // full assist selection.
      assistMembers = (ArrayList<MemberInfo>) data.getSerializableExtra("infos");
      if (assistMembers == null) {
        assistMembers = new ArrayList<>();
      }
      // The tip is visible only while no assistant is chosen.
      if (assistMembers.isEmpty()) {
        tvAssistTips.setVisibility(View.VISIBLE);
      } else {
        tvAssistTips.setVisibility(View.GONE);
      }
      assistAdapter.replaceData(assistMembers);
    }
  }

  private View layoutAssist;

  @Override
  public void onClick(View v) {
    // Drops rapid repeated taps on the same view, so a double tap cannot open two pickers or send
    // two dispatches.
    if (RepeatCallFilter.isRepeatedCall(v)) return;
    int i = v.getId();
    if (i == R.id.iv_top_back) {
      onBackPressed();
    } else if (i == R.id.ll_name) {
      Intent intent = new Intent(context, MemberPickActivity.class);
      // mustPick and isSingle ask the picker for exactly one member. The current repairman, if
      // any, is passed along as the existing choice.
      intent.putExtra("mustPick", true);
      intent.putExtra("isSingle", true);
      if (repairman != null) {
        ArrayList<MemberInfo> infos = new ArrayList<>();
        infos.add(repairman);
        intent.putExtra("infos", infos);
      }
      startActivityForResult(intent, 1);
    } else if (i == R.id.layout_assist) {
      Intent intent = new Intent(context, MemberPickActivity.class);
      intent.putExtra("infos", assistMembers);
      startActivityForResult(intent, 2);
    } else if (i == R.id.tv_top_commit) {
      if (repairman == null) {
        ToastUtils.showToast(context.getString(R.string.toast_select_repaireman));
        return;
      }
      // Assist ids are sent as a JSON array. With no assistants the array is sent empty.
      JSONArray assistArray = new JSONArray();
      for (MemberInfo info : assistMembers) {
        assistArray.put(info.id);
      }
      loadingDialog.show(context.getString(R.string.assigning));
      PatrolApiClient.getInstance()
          .dispatchProblem(problem.id, repairman.id, assistArray)
          .compose(loadingTransformer())
          .subscribe(
              new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                @Override
                public void onNext(HttpResult<String> result) {
                  MobclickAgent.onEvent(ProblemDispatchActivity.this.context, "exp_appoint");
                  ToastUtils.showToast(
                      ProblemDispatchActivity.this.context.getString(R.string.assign_success));
                  // 修改问题
                  problem.operate_type = 67;
                  problem.status = 20;
                  problem.trace_member_id = repairman.id;
                  // The fields set above mirror the assignment locally, so the stored copy and the
                  // returned extra agree with the server without a reload.
                  ProblemDao.saveProblem(problem);

                  Intent intent = new Intent();
                  intent.putExtra("info", problem);
                  // The caller receives the updated problem under "info" with RESULT_OK.
                  setResult(RESULT_OK, intent);
                  finish();
                }
              });
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_problem_dispatch);
    initView();

    problem = (ProblemInfo) getIntent().getSerializableExtra("info");

    TextView tvTitle = (TextView) findView(R.id.tv_top_title);
    tvTitle.setText(context.getString(R.string.exp_assign));

    assistAdapter =
        new BaseQuickAdapter<MemberInfo, BaseViewHolder>(R.layout.rv_item_problem_assist_member) {
          @Override
          protected void convert(BaseViewHolder baseViewHolder, MemberInfo memberInfo) {
            TextView textView = baseViewHolder.getView(R.id.tv_name);
            textView.setText(memberInfo.name);
          }
        };
    rvMember.setAdapter(assistAdapter);
  }

  private void initView() {
    findView(R.id.iv_top_back).setOnClickListener(this);
    TextView tvCommit = (TextView) findView(R.id.tv_top_commit);
    tvCommit.setText(context.getString(R.string.assign));
    tvCommit.setOnClickListener(this);
    tvName = (TextView) findView(R.id.tv_name);
    findView(R.id.ll_name).setOnClickListener(this);
    tvAssistTips = (TextView) findView(R.id.tv_assist_tips);
    rvMember = (RecyclerView) findView(R.id.rv_member);
    FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
    rvMember.setLayoutManager(flexboxLayoutManager);

    // Nested scrolling is disabled so the member grid does not scroll on its own inside the page.
    rvMember.setNestedScrollingEnabled(false);

    // 成员列表的触摸交给协助人员区域处理
    rvMember.setOnTouchListener((v, event) -> layoutAssist.onTouchEvent(event));

    // Assigned after the touch listener above is created. That lambda reads this field only when a
    // touch arrives, by which time the field is set. Because touches are forwarded, tapping a
    // member chip acts like tapping the assist area.
    layoutAssist = findView(R.id.layout_assist);
    layoutAssist.setOnClickListener(this);
  }
}
