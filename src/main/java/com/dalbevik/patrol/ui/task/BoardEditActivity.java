/*
 * Shows one patrol task board, lets a dispatcher edit it, and saves or deletes it on the server.
 * onCreate wires the views and starts a load; onRefresh fills the shared fields (path or sites,
 * dayStart, the start and end minutes, count, members) from the board detail. onClick opens the
 * pickers and dialogs that change those fields, and onActivityResult takes back the route, site
 * and photo picks. The top commit button first calls setEditable(true), and a second tap runs
 * submitBoard. submitBoard uploads the photos, posts the update and returns a summary to the
 * caller.
 */
package com.dalbevik.patrol.ui.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.entity.PhotoInfo;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.BoardInfo;
import com.dalbevik.patrol.model.entity.DayInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.PathInfo;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.path.PathSitePickActivity;
import com.dalbevik.patrol.ui.site.SiteSortActivity;
import com.dalbevik.patrol.widget.TaskDatePickDialog;
import com.dalbevik.patrol.widget.TaskTimePickDialog;
import com.dalbevik.patrol.widget.WheelPickDialog;

import photo.picker.http.BaseSubscriber;
import photo.picker.http.ApiException;
import photo.picker.http.ErrorToastSubscriber;
import photo.picker.listener.PhotoActionListener;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;

/**
 * Implements its own click, refresh and photo-add callbacks, so every clickable row, the refresh
 * view and the photo adapter report back to this one instance.
 */
public class BoardEditActivity extends BaseActivity implements View.OnClickListener
    , SwipeRefreshLayout.OnRefreshListener, PhotoActionListener
{
    private TextView commitText;
    private TextView statusText;
    private RefreshView refreshView;
    private View periodLayout, timeLayout, memberLayout, deleteView, countLayout
            , orderLayout, locationLayout;
    private CheckBox orderSwitch;
    private CheckBox locationSwitch;
    private RecyclerView photoRecycler;
    private TextView nameText, periodText, timeText, memberCountText, countText, orderText
            , locationText;
    private EditText remarkEdit;
    private TaskDatePickDialog datePickDialog;
    private TaskPhotoAdapter photoAdapter;

    /**
     * Only one of the two route choices is used at a time. When path is null, the board covers the
     * loose sites in the list below. Otherwise it covers the path, and sites is cleared.
     */
    private PathInfo path;
    private ArrayList<SiteInfo> sites = new ArrayList<>();
    private ArrayList<SiteFile> photos = new ArrayList<>();
    private ArrayList<MemberInfo> members = new ArrayList<>();
    /**
     * Package-private id read from the "board_id" extra. It stays 0 when the extra is missing, and
     * it is sent on every detail, update and delete call.
     */
    long boardId;

    /**
     * Task window in minutes after local midnight, within 0 to 1439. The defaults cover the whole
     * day, from 00:00 to 23:59.
     */
    private int startMinute = 0;
    private int endMinute = 1439;
    /**
     * Daily inspection count. It is kept within 1 to 12 by the wheel picker and by the fallback in
     * onRefresh.
     */
    private int count = 1;
    /**
     * Local midnight of the task day in epoch seconds, not milliseconds. Adding startMinute or
     * endMinute times 60 gives the stamps that are sent.
     */
    private long dayStart;

    /**
     * False while the board is only shown. The commit button flips it, and setEditable keeps the
     * view states in step with it.
     */
    private boolean editable = false;

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns no data, so the current route, time and photos stay as they
        // are.
        if (data == null)
        {
            return;
        }
        if (requestCode == 1)//选择路线/点位
        {
            PathInfo picked = (PathInfo) data.getSerializableExtra("info");

            // The route picker returns either a single PathInfo under "info" or a list of loose
            // sites under "infos". A null "info" means a site pick.
            if (picked == null)
            {
                ArrayList<SiteInfo> list = (ArrayList<SiteInfo>) data.getSerializableExtra("infos");
                if (list == null || list.isEmpty())
                {
                    ToastUtils.showToast(context.getString(R.string.no_path_selected));
                    return;
                }

                // Joins the site names with commas, so sites A, B and C show as the point label
                // followed by "A,B,C".
                StringBuilder sb = new StringBuilder(list.get(0).name);
                for (int i = 1; i < list.size(); i++)
                {
                    sb.append(",").append(list.get(i).name);
                }
                nameText.setText(context.getString(R.string.point_brackets) + sb.toString());
                path = null;
                sites.clear();
                sites.addAll(list);
            }
            else
            {
                path = picked;
                nameText.setText(context.getString(R.string.path_brackets) + path.name);
                sites.clear();
            }

            // A new route moves the start to ten minutes from now. At 14:35 that is 875 + 10 =
            // 885, shown as 14:45. At 23:55 it would be 1445, which is past endMinute, so the
            // start falls back to 0.
            Calendar calendar = Calendar.getInstance();
            startMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60
                    + calendar.get(Calendar.MINUTE) + 10;
            if (startMinute > endMinute)
            {
                startMinute = 0;
            }
            timeText.setText(String.format("%02d:%02d - %02d:%02d"
                    , startMinute / 60, startMinute % 60
                    , endMinute / 60, endMinute % 60));
        }
        else if (requestCode == 3)
        {
            // Photo picker result (request code 3). Each picked path becomes a SiteFile with
            // status 1, and contains relies on SiteFile equality to skip paths already in the
            // list.
            ArrayList<PhotoInfo> list = (ArrayList<PhotoInfo>) data.getSerializableExtra("key_selected");
            if (list != null)
            {
                for (PhotoInfo i : list)
                {
                    SiteFile file = new SiteFile();
                    file.status = 1;
                    file.path = i.path;
                    if (!photos.contains(file))
                    {
                        photos.add(file);
                    }
                }
                photoAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override public void onBackPressed()
    {
        // In edit mode, unsaved changes would be lost, so leaving needs a confirmation first. In
        // view mode, back works as usual.
        if (editable)
        {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.tips));
            dialog.setContent(context.getString(R.string.confirm_leave));
            dialog.setOnConfirmListener(() -> {
                finish();
                return true;
            });
            dialog.show();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override public void onClick(View v)
    {
        // Drops a second tap on the same view that RepeatCallFilter counts as repeated, so a
        // double tap cannot open two dialogs or send two requests.
        if (RepeatCallFilter.isRepeatedCall(v))
        {
            return;
        }

        int id = v.getId();
        if (id == R.id.iv_top_back)
        {
            onBackPressed();
        }
        else if (id == R.id.ll_name)
        {
            if (editable)
            {
                Intent intent = new Intent(context, PathSitePickActivity.class);
                // Hands the current choice back to the picker. Loose sites and temporary paths
                // both go under "infos" as a site list. Only a saved path goes under "info".
                if (path == null)
                {
                    intent.putExtra("infos", sites);
                }
                else
                {
                    if (path.temporary == 1)
                    {
                        intent.putExtra("infos", path.sites);
                    }
                    else
                    {
                        intent.putExtra("info", path);
                    }
                }
                startActivityForResult(intent, 1);
            }
            else
            {
                // In view mode the name row only lists the path's sites, read-only, and sets
                // canSort to false.
                Intent intent = new Intent(context, SiteSortActivity.class);
                intent.putExtra("infos", path.sites);
                intent.putExtra("canSort", false);//不可排序
                startActivity(intent);
            }
        }
        else if (id == R.id.ll_period)
        {
            // The date dialog allows a single day, so its selection is seeded with just the
            // current dayStart.
            ArrayList<DayInfo> selects = new ArrayList<>();
            DayInfo day = new DayInfo();
            day.date = dayStart;
            selects.add(day);

            datePickDialog.setDayPick();
            datePickDialog.setSelects(selects);
            datePickDialog.show();
        }
        else if (id == R.id.ll_time)
        {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // A start of 0 is treated as unset and becomes now plus ten minutes. That value falls
            // back to 0 again if it would pass endMinute.
            if (startMinute == 0)
            {
                startMinute = hour * 60 + minute + 10;
            }
            if (startMinute > endMinute)
            {
                startMinute = 0;
            }

            TaskTimePickDialog dialog = new TaskTimePickDialog(context);
            dialog.setDate(startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60);
            dialog.setPositiveListener((dialog1, which) -> {
                startMinute = dialog1.getHourStart() * 60 + dialog1.getMinuteStart();
                endMinute = dialog1.getHourEnd() * 60 + dialog1.getMinuteEnd();
                // If the end is not after the start, the dialog stays open and the text is left
                // alone. Note that both fields have already been overwritten by this point.
                if (startMinute >= endMinute)
                {
                    ToastUtils.showToast(context.getString(R.string.toast_time_early));
                    return;
                }

                dialog1.dismiss();
                timeText.setText(String.format("%02d:%02d - %02d:%02d"
                        , startMinute / 60, startMinute % 60
                        , endMinute / 60, endMinute % 60));
            });
            dialog.show();
        }
        else if (id == R.id.ll_member)
        {
            Intent intent = new Intent(context, TaskMemberActivity.class);
            intent.putExtra("infos", members);
            startActivity(intent);
        }
        else if (id == R.id.ll_count)//每日巡检
        {
            // Builds twelve labels for 1 to 12 times. Wheel position p maps to count p + 1, so a
            // count of 3 selects position 2.
            ArrayList<String> s = new ArrayList<>();
            for (int i = 1; i <= 12; i++)
            {
                s.add(i + context.getString(R.string.times_ci));
            }
            WheelPickDialog<String> dialog = new WheelPickDialog(context);
            dialog.setTitle(context.getString(R.string.daily_inspections));
            dialog.setData(s);
            dialog.setSelectPosition(count - 1);
            dialog.setPositiveListener(dialog1 -> {
                dialog.dismiss();
                count = dialog.getSelectPosition() + 1;
                countText.setText(count + context.getString(R.string.times_ci));
            });
            dialog.show();
        }
        else if (id == R.id.iv_delete)//删除
        {
            // Once the user confirms, the delete request runs under the loading dialog. Its result
            // goes to BoardDeleteObserver, and bindLifecycle ties the request to this activity.
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.tips));
            dialog.setContent(context.getString(R.string.confirm_delete));
            dialog.setOnConfirmListener(() -> {
                loadingDialog.show(context.getString(R.string.deleting));
                PatrolApiClient.getInstance().deleteBoard(boardId).compose(bindLifecycle()).subscribe(
                        new BoardDeleteObserver(BoardEditActivity.this, loadingDialog));
                return true;
            });
            dialog.show();
        }
        else if (id == R.id.tv_top_commit)
        {
            // Editing and saving need the dispatch role. Without it, the button only shows a
            // no-permission toast.
            if (!PatrolUtils.isDispatchRole())
            {
                ToastUtils.showToast(context.getString(R.string.no_permission_modify));
                return;
            }
            // The same button is a two-step control. The first tap enters edit mode, and the next
            // tap submits.
            if (editable)
            {
                submitBoard();
            }
            else
            {
                setEditable(true);
            }
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // initViews must run before setEditable, because setEditable enables and hides views found
        // in initViews.
        setContentView(R.layout.activity_board_edit);

        initViews();

        Intent intent = getIntent();
        boardId = intent.getLongExtra("board_id", boardId);

        // The date dialog has week picking off and allows only a single day. Its confirm listener
        // returns false to keep the dialog open when nothing is picked. Otherwise it stores the
        // chosen day's midnight in dayStart.
        datePickDialog = new TaskDatePickDialog(context);
        datePickDialog.setWeekPickVisible(false);
        datePickDialog.setMultiDayPickEnable(false);
        datePickDialog.setPositiveListener(dialog -> {
            ArrayList<DayInfo> selects = dialog.getSelects();
            if (selects.isEmpty())
            {
                ToastUtils.showToast(context.getString(R.string.select_inspection_date));
                return false;
            }
            dayStart = selects.get(0).date;
            periodText.setText(DateUtils2.formatTime2(dayStart, "yyyy-MM-dd"));
            return true;
        });

        // The adapter must exist before setEditable, because setEditable sets its add-button
        // state.
        photoAdapter = new TaskPhotoAdapter(context, photos, editable);
        photoAdapter.setOnPhotoActionListener(this);
        photoRecycler.setAdapter(photoAdapter);

        setEditable(editable);

        // Starts the refresh view so the board detail is loaded when the screen opens.
        refreshView.onRefresh();
    }

    @Override public void onRefresh()
    {
        PatrolApiClient.getInstance().getBoardDetail(boardId).compose(bindLifecycle())
          .subscribe(new BaseSubscriber<HttpResult<BoardInfo>>(){
              @Override public void onNext(HttpResult<BoardInfo> result)
              {
                  refreshView.hide();
                  BoardInfo data = result.data;
                  sites.clear();

                  // The server path drives the name label. Temporary 0 shows the path name. Any
                  // other value shows its sites joined by commas.
                  path = data.path;

                  if (path.temporary == 0)
                  {
                      nameText.setText(context.getString(R.string.path_brackets) + path.name);
                  }
                  else
                  {
                      StringBuilder sb = new StringBuilder();
                      for (SiteInfo s : path.sites)
                      {
                          if (sb.length() == 0)
                          {
                              sb.append(s.name);
                          }
                          else
                          {
                              sb.append(",").append(s.name);
                          }
                      }
                      nameText.setText(context.getString(R.string.point_brackets) + sb.toString());
                  }
                  // Start stamps come in epoch seconds. Cutting the start to local midnight gives
                  // dayStart, and the window becomes minutes from it. For a start at 08:30 and an
                  // end at 17:00 local, startMinute is 510 and endMinute is 1020.
                  Calendar calendar = Calendar.getInstance();
                  calendar.setTimeInMillis(data.prescribed_start_stamp * 1000L);
                  calendar.set(Calendar.HOUR_OF_DAY, 0);
                  calendar.set(Calendar.MINUTE, 0);
                  calendar.set(Calendar.SECOND, 0);
                  dayStart = calendar.getTimeInMillis() / 1000;
                  startMinute = (int) ((data.prescribed_start_stamp - dayStart) / 60);
                  endMinute = (int) ((data.prescribed_end_stamp - dayStart) / 60);
                  periodText.setText(DateUtils2.formatTime2(dayStart, "yyyy-MM-dd"));
                  timeText.setText(String.format("%02d:%02d - %02d:%02d"
                          , startMinute / 60, startMinute % 60
                          , endMinute / 60, endMinute % 60));
                  count = data.count;
                  // A count of zero or less from the server is shown and kept as 1, so the wheel
                  // position count - 1 never goes negative.
                  if (count <= 0)
                  {
                      count = 1;
                  }
                  countText.setText(count + context.getString(R.string.times_ci));
                  orderSwitch.setChecked(data.in_order == 1);
                  locationSwitch.setChecked(data.position == 1);
                  // An empty remark shows an empty box in edit mode and the no-remarks text in
                  // view mode. setEditable swaps this text back when the mode changes.
                  if (TextUtils.isEmpty(data.remark))
                  {
                      if (editable)
                      {
                          remarkEdit.setText("");
                      }
                      else
                      {
                          remarkEdit.setText(context.getString(R.string.no_remarks));
                      }
                  }
                  else
                  {
                      remarkEdit.setText(data.remark);
                  }

                  photoAdapter.setPhotos(data.photoFiles);
                  if (photoAdapter.getItemCount() > 0)
                  {
                      photoRecycler.setVisibility(View.VISIBLE);
                  }

                  // Both views start hidden, and the branch below decides which of them may show.
                  commitText.setVisibility(View.GONE);
                  memberLayout.setVisibility(View.GONE);

                  statusText.setText(String.format(context.getString(R.string.has_received_d_d)
                          , data.drew_count, data.count));

                  // Editing is offered only while nobody has received the board and the user has
                  // the dispatch role. After the first receipt, the member row shows instead, if
                  // the server sent any members.
                  if (data.drew_count == 0)
                  {
                      if (PatrolUtils.isDispatchRole())
                      {
                          commitText.setVisibility(View.VISIBLE);
                      }
                  }
                  else
                  {
                      members.clear();
                      if (data.members != null)
                      {
                          members.addAll(data.members);
                      }
                      if (!members.isEmpty())
                      {
                          memberLayout.setVisibility(View.VISIBLE);
                          memberCountText.setText(members.size()
                                  + context.getString(R.string.people));
                      }
                  }
              }

              @Override public void onError(Throwable t)
              {
                  super.onError(t);
                  refreshView.showFailedWithTips(ApiException.getErrorMessage(t));
              }
          });
    }

    private void submitBoard()
    {
        // Checks run in this order: a route or site must exist, the start must not have passed,
        // and the start must come before the end. The first failure shows a toast and stops the
        // submit.
        if (path == null && sites.isEmpty())
        {
            ToastUtils.showToast(context.getString(R.string.hint_select_path_first));
            return;
        }

        // For example, with startMinute 510, st is dayStart + 30600.
        long st = dayStart + startMinute * 60;
        long et = dayStart + endMinute * 60;

        if (st < System.currentTimeMillis() / 1000)
        {
            ToastUtils.showToast(context.getString(R.string.time_has_passed));
            return;
        }
        if (startMinute >= endMinute)
        {
            ToastUtils.showToast(context.getString(R.string.toast_time_early));
            return;
        }

        SafeJsonObject json = SafeJsonObject.create();
        json.putLong("task_board_id", boardId);

        // site_ids holds ids only for loose sites, and path_id 0 marks that case. For a path,
        // site_ids is sent as an empty array and path_id is set to the path id.
        JSONArray array = new JSONArray();
        if (path == null)
        {
            for (SiteInfo s : sites)
            {
                array.put(s.id);
            }
            json.putInt("path_id", 0);
        }
        else
        {
            json.putLong("path_id", path.id);
        }
        json.putObject("site_ids", array);
        json.putLong("prescribed_start_stamp", st);
        json.putLong("prescribed_end_stamp", et);
        json.putInt("count", count);
        json.putInt("in_order", orderSwitch.isChecked() ? 1 : 0);
        json.putInt("position", locationSwitch.isChecked() ? 1 : 0);
        // A view-mode placeholder is cleared by setEditable(true), so here the remark holds what
        // the user typed.
        json.putObject("remark", remarkEdit.getText().toString().trim());

        loadingDialog.show(context.getString(R.string.submitting));

        // Upload and request run off the main thread: uploadSiteFiles runs inside the flatMap so
        // each SiteFile gets its url before the "photos" array is built from them; only files with
        // a non-empty url are sent. Results come back on AndroidSchedulers.mainThread() before the
        // subscriber touches views.
        io.reactivex.Observable.just(json)
           .compose(PatrolRepository.applyIoScheduler())
           .compose(bindLifecycle())
           .flatMap((Function<SafeJsonObject, ObservableSource<HttpResult<String>>>) body -> {
               // The three empty lists and the empty string are passed exactly as shown. Only the
               // photos list is read afterwards, for urls that are set.
               PatrolUtils.uploadSiteFiles(photos, new ArrayList<SiteFile>(), new ArrayList<SiteFile>(),
                       new ArrayList<SiteFile>(), "", loadingDialog);

               JSONArray arr = new JSONArray();
               body.putObject("photos", arr);
               for (SiteFile f : photos)
               {
                   if (!TextUtils.isEmpty(f.url))
                   {
                       arr.put(f.url);
                   }
               }
               return PatrolApiClient.getInstance().updateBoard(body).compose(bindLifecycle());
           })
           .compose(bindLifecycle())
           .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
           .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                // Builds the summary for the calling screen. Loose sites and temporary paths are
                // named after their first site, and a saved path uses its own name. The stamps are
                // worked out the same way as st and et.
                @Override public void onNext(HttpResult<String> result)
                {
                    ToastUtils.showToast(context.getString(R.string.modify_success));
                    BoardInfo info = new BoardInfo();
                    info.id = boardId;
                    if (path == null || path.temporary == 1)
                    {
                        info.name = path == null ? sites.get(0).name : path.sites.get(0).name;
                    }
                    else
                    {
                        info.name = path.name;
                    }
                    info.prescribed_start_stamp = dayStart + startMinute * 60;
                    info.prescribed_end_stamp = dayStart + endMinute * 60;
                    info.count = count;
                    Intent intent = new Intent();
                    intent.putExtra("info", info);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
    }

    private void initViews()
    {
        // Each row registers this activity as its click listener, so all clicks go through
        // onClick.
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        ((TextView) findCachedView(R.id.tv_top_title)).setText(context.getString(R.string.task));
        commitText = findCachedView(R.id.tv_top_commit);
        commitText.setOnClickListener(this);
        commitText.setVisibility(View.GONE);

        refreshView = findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);

        statusText = findCachedView(R.id.tv_status);
        nameText = findCachedView(R.id.tv_name);
        periodText = findCachedView(R.id.tv_period);
        timeText = findCachedView(R.id.tv_time);
        memberCountText = findCachedView(R.id.tv_member_count);
        remarkEdit = findCachedView(R.id.et_remark);

        photoRecycler = findCachedView(R.id.rv_photo);
        // Photos appear in four columns, and nested scrolling is off so the grid scrolls with the
        // page instead of on its own.
        photoRecycler.setLayoutManager(new GridLayoutManager(context, 4));
        photoRecycler.addItemDecoration(new RVDivider(context, R.color.transparent, 10.0f));
        photoRecycler.setNestedScrollingEnabled(false);

        findCachedView(R.id.ll_name).setOnClickListener(this);
        periodLayout = findCachedView(R.id.ll_period);
        periodLayout.setOnClickListener(this);
        timeLayout = findCachedView(R.id.ll_time);
        timeLayout.setOnClickListener(this);
        memberLayout = findCachedView(R.id.ll_member);
        memberLayout.setOnClickListener(this);

        deleteView = findCachedView(R.id.iv_delete);
        deleteView.setOnClickListener(this);

        countText = findCachedView(R.id.tv_count);
        countLayout = findCachedView(R.id.ll_count);
        countLayout.setOnClickListener(this);

        orderLayout = findCachedView(R.id.ll_order);
        // Tapping the whole row toggles the switch. The switch listener then keeps the read-only
        // text for view mode in step with it.
        orderLayout.setOnClickListener(v -> orderSwitch.setChecked(!orderSwitch.isChecked()));
        orderText = findCachedView(R.id.tv_order);
        orderSwitch = findCachedView(R.id.switch_order);
        orderSwitch.setOnCheckedChangeListener((buttonView, isChecked)
                -> orderText.setText(isChecked ? "是":"否"));

        locationLayout = findCachedView(R.id.ll_location);
        locationLayout.setOnClickListener(v -> locationSwitch.setChecked(!locationSwitch.isChecked()));
        locationText = findCachedView(R.id.tv_location);
        locationSwitch = findCachedView(R.id.switch_location);
        locationSwitch.setOnCheckedChangeListener((buttonView, isChecked)
                -> locationText.setText(isChecked ? "是":"否"));
    }

    /**
     * Enables the input rows only in edit mode. It also swaps each switch with its read-only text
     * and sets the commit label. Arrow icons are shown only while the rows can be tapped.
     */
    private void setEditable(boolean e)
    {
        editable = e;

        periodLayout.setEnabled(editable);
        timeLayout.setEnabled(editable);
        countLayout.setEnabled(editable);
        orderLayout.setEnabled(editable);
        locationLayout.setEnabled(editable);
        remarkEdit.setEnabled(editable);

        photoAdapter.setShowAddButton(editable);

        String remark = remarkEdit.getText().toString().trim();

        if (editable)
        {
            commitText.setText(context.getString(R.string.complement));
            deleteView.setVisibility(View.VISIBLE);

            orderSwitch.setVisibility(View.VISIBLE);
            orderText.setVisibility(View.GONE);
            locationSwitch.setVisibility(View.VISIBLE);
            locationText.setVisibility(View.GONE);

            // Clears the no-remarks placeholder only when it matches exactly, so a real remark
            // with the same wording would also be cleared.
            if (context.getString(R.string.no_remarks).equals(remark))
            {
                remarkEdit.setText("");
            }

            photoRecycler.setVisibility(View.VISIBLE);

            periodText.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.arrow_right_gray, 0);
            timeText.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.arrow_right_gray, 0);
            countText.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.arrow_right_gray, 0);
        }
        else
        {
            commitText.setText(context.getString(R.string.modify));
            deleteView.setVisibility(View.INVISIBLE);

            orderSwitch.setVisibility(View.GONE);
            orderText.setVisibility(View.VISIBLE);
            locationSwitch.setVisibility(View.GONE);
            locationText.setVisibility(View.VISIBLE);

            // In view mode, an empty remark shows the placeholder. The photo grid is hidden when
            // the adapter has no items.
            if (TextUtils.isEmpty(remark))
            {
                remarkEdit.setText(context.getString(R.string.no_remarks));
            }

            if (photoAdapter.getItemCount() == 0)
            {
                photoRecycler.setVisibility(View.GONE);
            }
            else
            {
                photoRecycler.setVisibility(View.VISIBLE);
            }

            periodText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            countText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override public void onPhotoAction(int position, int viewType)
    {
        // The picker may add only as many photos as there is room for. With a maximum of 9 and 4
        // photos already added, it allows 5. At the limit, the picker is not opened.
        int max = PatrolUtils.getMaxThumbCount();

        if (photos.size() >= max)
        {
            ToastUtils.showToast(String.format(context.getString(R.string.added_picture_at_most), max));
            return;
        }

        Intent intent = new Intent(context, PhotoPickActivity.class);
        intent.putExtra("key_max_count", max - photos.size());
        startActivityForResult(intent, 3);
    }
}
