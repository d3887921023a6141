/*
 * Shows one problem with its comment timeline and lets the user act on it and add comments.
 * Loading goes through onRefresh, which stores the server's ProblemInfo in problem;
 * updateButtonVisibility then picks the action buttons from role and status, and the adapter
 * renders the record. Actions run server calls behind confirmation dialogs. Text, mention, photo,
 * video and voice input each build a CommentInfo with createComment and hand it to submitComment,
 * which stores it locally, shows it and broadcasts a cache commit. Child screens return through
 * onActivityResult by request codes 1 to 4, and a receiver registered in onCreate and released in
 * onDestroy keeps problem in step with outside comment changes.
 */
package com.dalbevik.patrol.ui.problem;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.czt.mp3recorder.util.MP3Recorder;
import com.flyco.roundview.RoundTextView;
import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.entity.PhotoInfo;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.libs.widget.RippleBackground;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.CommentInfo;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.ProblemInfo;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.CommentDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.patrol.CameraActivity;
import com.dalbevik.patrol.ui.patrol.VoicePlayer;
import com.dalbevik.patrol.ui.user.MemberPickActivity;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;
import photo.provider.FileUriHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Acts as the click listener for every button, the refresh listener for both the swipe layout and
 * the full-screen refresh view, and the listener of its own MP3 recorder.
 */
public class ProblemDetailActivity extends SwipeBackActivity implements
    View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
    MP3Recorder.RecorderListener {

  /**
   * Read once in onCreate from the org setting. When true, the photo entry opens the gallery
   * picker; otherwise it captures with the system camera. Both return under request code 1, so
   * this flag also tells onActivityResult how to read that result.
   */
  private boolean choosePhotoEnabled = false;
  ProblemDetailAdapter adapter;
  /**
   * Null until the first detail load succeeds. finish, updateButtonVisibility and the action
   * handlers read it, and onRefresh, the dispatch result and the comment-change broadcast replace
   * it.
   */
  ProblemInfo problem;
  /**
   * Taken from the 'problem_id' extra in onCreate and stays 0 if the extra is absent. It keys the
   * detail request, the close, restart, transfer and cancel-dispatch calls, and every new comment.
   */
  private long problemId;

  private RefreshView refreshView;
  private SwipeRefreshLayout refreshLayout;
  private RecyclerView recyclerView;
  private TextView receiveButton, commentButton, dispatchButton, cancelDispatchButton, closeButton,
      transferButton, restartButton;
  private View buttonLayout, commentLayout;

  private View optionsButton;
  private TextView sendButton;
  private View optionsLayout;
  private View voiceLayout;
  private View voiceAddButton, keyboardButton, memberAddButton;
  private RoundTextView recordButton;
  private EditText contentEdit;
  private ArrayList<MemberInfo> mentionedMembers = new ArrayList<>();
  private ArrayList<ForegroundColorSpan> mentionSpans = new ArrayList<>();
  /**
   * Set on each record press and read by recordFinish to attach the file to a voice comment.
   */
  private String recordPath;
  /**
   * Taken right after startRecord so that recordFinish can measure the length of the take.
   */
  private long recordStartTime;

  private RippleBackground rippleBackground;
  private TextView voiceTipsText;

  private VoicePlayer presenter;

  /**
   * Written by takePhoto before launching the capture. onActivityResult reads it back because the
   * capture result carries no path.
   */
  private String capturePhotoPath;
  private MP3Recorder recorder;

  /**
   * Handle to the 60-second recording limit timer. It is disposed and cleared on release so the
   * timeout does not fire after a normal stop.
   */
  private io.reactivex.disposables.Disposable timeoutDisposable;
  /**
   * Handles three broadcasts registered in onCreate. A headset plug with state 1 shows a notice
   * dialog, the noisy-audio action is received but ignored, and the comment-change action replaces
   * problem with the ProblemInfo in its 'info' extra and redraws the adapter without a server
   * call.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
        // A missing state extra reads as 0, so no dialog is shown.
        int state = intent.getIntExtra("state", 0);
        if (state == 1) { // 插上
          CustomDialog dialog = new CustomDialog(context);
          dialog.setTitle(context.getString(R.string.tips));
          dialog.setMessage(context.getString(R.string.tips_not_support_recording));
          dialog.setNeutralButton(context.getString(R.string.i_know), () -> true);
          dialog.show();
        }
      } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
      } else if ("com.dalbevik.patrol.test.action.problem_comment_change".equals(action)) {
        problem = (ProblemInfo) intent.getSerializableExtra("info");
        adapter.setProblem(problem);
      }
    }
  };

  /**
   * Hands the latest problem back to the caller as the 'info' extra with RESULT_OK. When no load
   * ever succeeded, no result is set here.
   */
  @Override
  public void finish() {
    if (problem != null) {
      Intent data = new Intent();
      data.putExtra("info", problem);
      setResult(RESULT_OK, data);
    }
    super.finish();
  }

  /**
   * Passes HIDE_NOT_ALWAYS as the flags; a null view is ignored.
   */
  public void hideKeyboard(View targetView) {
    if (targetView != null) {
      InputMethodManager inputManager = (InputMethodManager) ProblemDetailActivity.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(targetView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  /**
   * Routes child-screen results by request code: 1 is a photo from the picker or the camera, 2 is
   * a file from CameraActivity, 3 is the members picked for mentions, and 4 is the updated problem
   * from the dispatch screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == 1) {
      // Two launchers share this request code, so the flag, not the result, picks how to read it:
      // the picker's selection list or the capture path kept in capturePhotoPath.
      if (choosePhotoEnabled) {
        // The picker branch checks only for a missing result intent, not resultCode. With data
        // present, all selected photos go into one comment; for example, three picks give one
        // comment with three photo files.
        if (data == null) return;

        CommentInfo comment = createComment();
        ArrayList<PhotoInfo> selected = (ArrayList<PhotoInfo>) data.getSerializableExtra("key_selected");
        for (PhotoInfo photo : selected) {
          SiteFile photoFile = new SiteFile();
          photoFile.status = 1;
          photoFile.path = photo.path;

          comment.photoFiles.add(photoFile);
        }

        submitComment(comment);
      } else {
        // A cancelled capture leaves resultCode other than RESULT_OK, and nothing is posted.
        if (resultCode == RESULT_OK) {
          if (TextUtils.isEmpty(capturePhotoPath)) {
            ToastUtils.showToast("图片文件不存在");
            return;
          }

          // The file is checked for existence before posting, so an OK result with no written file
          // only shows a toast.
          File file = new File(capturePhotoPath);
          if (!file.exists()) {
            ToastUtils.showToast("图片文件不存在");
            return;
          }

          // 通知图库有新图片
          Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
          intent.setData(FileUriHelper.getUri(context, file));
          sendBroadcast(intent);

          SiteFile photoFile = new SiteFile();
          photoFile.status = 1;
          photoFile.path = capturePhotoPath;

          CommentInfo comment = createComment();
          comment.photoFiles.add(photoFile);

          submitComment(comment);
        }
      }
    } else if (requestCode == 2) {
      if (data == null) return;

      SiteFile file = (SiteFile) data.getSerializableExtra("info");
      if (file != null) {
        // CameraActivity tells the kind of capture by result code: 101 puts the file in photoFiles
        // and 102 in videoFiles. Any other code drops the file without a message.
        if (resultCode == 101) {
          CommentInfo comment = createComment();
          comment.photoFiles.add(file);

          submitComment(comment);
        } else if (resultCode == 102) {
          CommentInfo comment = createComment();
          comment.videoFiles.add(file);

          submitComment(comment);
        }
      } else {
        ToastUtils.showToast(context.getString(R.string.file_not_exist));
      }
    } else if (requestCode == 3) {
      if (data == null) return;

      // Each picked member is inserted at the cursor as a black '@name' span. The span object is
      // remembered so the delete key can find it and drop the matching member.
      ArrayList<MemberInfo> members = (ArrayList<MemberInfo>) data.getSerializableExtra("infos");
      for (int i = 0, size = members.size(); i < size; i++) {
        MemberInfo info = members.get(i);

        String tag = "@" + info.name;
        SpannableString spannableString = new SpannableString(tag);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.BLACK);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the tag out of the span,
        // so the span covers exactly the '@name' characters.
        spannableString.setSpan(span,
            0, tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mentionSpans.add(span);

        contentEdit.getText().insert(contentEdit.getSelectionStart(), spannableString);

        mentionedMembers.add(info);
      }
    } else if (requestCode == 4) {
      if (data == null) return;

      ProblemInfo info = (ProblemInfo) data.getSerializableExtra("info");
      if (info != null) {
        // The dispatch screen returns the updated problem. It is shown at once and the buttons are
        // recomputed, then onRefresh reloads the detail from the server.
        problem = info;

        adapter.setProblem(problem);

        updateButtonVisibility();
        onRefresh();
      }
    }
  }

  @Override
  public void onClick(View v) {
    // Drops repeat taps on the same view, as judged by RepeatCallFilter, so a quick double tap
    // does not run a handler twice.
    if (RepeatCallFilter.isRepeatedCall(v)) return;

    int id = v.getId();
    if (id == R.id.iv_top_back) {
      onBackPressed();
    } else if (v == voiceAddButton) {
      // The switch to voice mode is left to ProblemPermissionHelper, which is given this activity.
      ProblemPermissionHelper.requestAudioPermission(this);
    } else if (v == keyboardButton) {
      // Returns to text mode: hides the voice controls and the options panel, then shows the
      // editor and keyboard. The options button stays hidden while text exists, matching the rule
      // in the TextWatcher.
      optionsLayout.setVisibility(View.GONE);

      keyboardButton.setVisibility(View.GONE);
      recordButton.setVisibility(View.GONE);

      voiceAddButton.setVisibility(View.VISIBLE);

      contentEdit.setVisibility(View.VISIBLE);
      sendButton.setVisibility(View.VISIBLE);

      contentEdit.requestFocus();
      showKeyboard(contentEdit);

      if (contentEdit.length() > 0) {
        optionsButton.setVisibility(View.GONE);
      }
    } else if (id == R.id.tv_photo) {
      // The limit is passed only to the picker; the camera path yields a single photo.
      int thumbCount = PatrolUtils.getMaxThumbCount();
      if (choosePhotoEnabled) {
        Intent intent = new Intent(context, PhotoPickActivity.class);
        intent.putExtra("key_max_count", thumbCount);
        startActivityForResult(intent, 1);
      } else {
        ProblemPermissionHelper.requestCameraPermission(this);
      }
    } else if (id == R.id.tv_video) {
      ProblemPermissionHelper.requestCameraAndAudioPermissions(this);
    } else if (v == memberAddButton) {

      // Switches to text mode first so the mentions land in a visible editor, then opens the
      // member picker under request code 3.
      optionsLayout.setVisibility(View.GONE);

      keyboardButton.setVisibility(View.GONE);
      recordButton.setVisibility(View.GONE);

      voiceAddButton.setVisibility(View.VISIBLE);

      contentEdit.setVisibility(View.VISIBLE);
      sendButton.setVisibility(View.VISIBLE);

      if (contentEdit.length() > 0) {
        optionsButton.setVisibility(View.GONE);
      }

      startActivityForResult(new Intent(context, MemberPickActivity.class), 3);
    } else if (v == optionsButton) {
      // Toggles the options panel. When it is open, it closes and the keyboard comes back; when it
      // is closed, focus and the keyboard are dropped before it opens.
      keyboardButton.setVisibility(View.GONE);

      voiceAddButton.setVisibility(View.VISIBLE);
      recordButton.setVisibility(View.GONE);

      contentEdit.setVisibility(View.VISIBLE);
      sendButton.setVisibility(View.VISIBLE);

      if (optionsLayout.getVisibility() == View.VISIBLE) {
        contentEdit.requestFocus();
        showKeyboard(contentEdit);

        optionsLayout.setVisibility(View.GONE);
      } else {
        contentEdit.clearFocus();
        hideKeyboard(contentEdit);

        optionsLayout.setVisibility(View.VISIBLE);
      }
    } else if (v == sendButton) {
      // The send button doubles as cancel. Empty text closes the comment bar and restores the
      // action buttons, matching the 'cancel' label the TextWatcher sets for an empty editor.
      String content = contentEdit.getText().toString();
      if (TextUtils.isEmpty(content)) { // 取消
        buttonLayout.setVisibility(View.VISIBLE);
        commentLayout.setVisibility(View.GONE);
        optionsLayout.setVisibility(View.GONE);
      } else { // 发送
        CommentInfo comment = createComment();
        comment.content = content;
        // addAll copies the member references into the comment, so clearing mentionedMembers below
        // does not empty comment.members.
        comment.members.addAll(mentionedMembers);

        submitComment(comment);

        // Setting empty text fires the TextWatcher, which turns the button label back to cancel
        // and shows the options button again.
        contentEdit.setText("");
        mentionedMembers.clear();
        mentionSpans.clear();
      }
    } else if (v == receiveButton) {
      CustomDialog dialog = new CustomDialog(context);
      dialog.setTitle(context.getString(R.string.receive_exp));
      dialog.setMessage(getString(R.string.confirm_receive_problem));
      dialog.setPositiveButton(context.getString(R.string.receive), () -> {
        loadingDialog.show(context.getString(R.string.receiving));
        // The receive call sends an empty JSON array along with the problem id. The observer gets
        // the activity and the loading dialog to finish the flow.
        PatrolApiClient.getInstance()
            .receiveProblem(problem.id, new JSONArray())
            .compose(bindLifecycle())
            .subscribe(new ReceiveProblemObserver(this, loadingDialog));

        return true;
      });

      dialog.show();
    } else if (v == commentButton) {
      buttonLayout.setVisibility(View.GONE);
      commentLayout.setVisibility(View.VISIBLE);
    } else if (v == dispatchButton) {
      // The dispatch screen gets the whole problem and reports back under request code 4.
      Intent intent = new Intent(context, ProblemDispatchActivity.class);
      intent.putExtra("info", problem);

      startActivityForResult(intent, 4);
    } else if (v == cancelDispatchButton) {
      CustomDialog dialog = new CustomDialog(context);
      dialog.setTitle(context.getString(R.string.unassign));
      dialog.setMessage(context.getString(R.string.confirm_unassign));
      dialog.setNegativeButton(context.getString(R.string.not_canceled), null);
      dialog.setPositiveButton(context.getString(R.string.cancel), () -> {
        loadingDialog.show(context.getString(R.string.unssigning));
        PatrolApiClient.getInstance()
            .cancelDispatch(problemId, 77)
            .compose(bindLifecycle())
            .subscribe(new CancelAppointObserver(this, loadingDialog));
        return true;
      });
      dialog.show();
    } else if (v == closeButton) {
      CustomDialog dialog = new CustomDialog(context);
      dialog.setTitle(context.getString(R.string.close_exp));
      dialog.setMessage(context.getString(R.string.confirm_close_equip_exp));
      dialog.setPositiveButton(context.getString(R.string.close), () -> {
        loadingDialog.show(context.getString(R.string.submitting));
        PatrolApiClient.getInstance()
            .closeProblem(problemId)
            .compose(bindLifecycle())
            .subscribe(new CloseProblemObserver(this, loadingDialog));
        return true;
      });
      dialog.show();
    } else if (v == transferButton) {
      loadingDialog.show(context.getString(R.string.getting_department_information));
      // Transfer takes two steps: first load the departments, then a single-choice list and a
      // confirm dialog lead to transferProblem.
      PatrolApiClient.getInstance()
          .getDepartments()
          .compose(bindLifecycle())
          .subscribe(new DepartmentChoiceListener(this, loadingDialog) {
            @Override
            public void onNext(HttpResult<ArrayList<DepartmentInfo>> result) {
              // A DepartmentInfo carrying only the problem's trace department id stands for the
              // current department. List.remove drops whichever entry equals it under
              // DepartmentInfo.equals, and the same object is also passed as the disabled item.
              DepartmentInfo selfDepartment = new DepartmentInfo();
              selfDepartment.id = problem.trace_department_id;

              result.data.remove(selfDepartment);
              // When no department is left after the removal, a toast is shown instead of the
              // dialog.
              if (result.data.isEmpty()) {
                ToastUtils.showToast(context.getString(R.string.toast_not_create_department));
              } else {
                MultiChoiceDialog<DepartmentInfo> dialog = new MultiChoiceDialog<>(context);
                dialog.setSingleChoice();
                dialog.setTitle(context.getString(R.string.department_choose));
                dialog.setOnNegativeClickListener(dialog1 -> true);
                dialog.setItemFormatter(info -> info.name);
                dialog.setItems(result.data);
                dialog.setDisabledItems(selfDepartment);
                dialog.setOnItemClickListener((dialog1, position) -> {
                  DepartmentInfo info = dialog1.getItem(position);

                  CustomDialog dialog2 = new CustomDialog(context);
                  dialog2.setTitle(context.getString(R.string.exp_transfer));
                  dialog2.setMessage(String.format(context.getString(R.string.exp_transfer_depart), info.name));
                  dialog2.setPositiveButton(context.getString(R.string.transfer), () -> {

                    // Inside this lambda, this is the anonymous DepartmentChoiceListener, not the
                    // activity, so TransferProblemObserver receives that listener together with
                    // the chosen department.
                    PatrolApiClient.getInstance()
                        .transferProblem(problemId, info.id)
                        .compose(bindLifecycle())
                        .subscribe(new TransferProblemObserver(this, loadingDialog, info));

                    return true;
                  });
                  dialog2.show();
                  return true;
                });
                dialog.show();
              }
            }
          });
    } else if (v == restartButton) {
      CustomDialog dialog = new CustomDialog(context);
      dialog.setTitle(context.getString(R.string.restart_exp));
      dialog.setMessage(context.getString(R.string.confirm_restart_exp));
      dialog.setPositiveButton(context.getString(R.string.restart), () -> {
        loadingDialog.show(context.getString(R.string.restarting));
        PatrolApiClient.getInstance()
            .restartProblem(problemId)
            .compose(bindLifecycle())
            .subscribe(new RestartProblemObserver(this, loadingDialog));
        return true;
      });
      dialog.show();
    }
  }

  /**
   * Views are bound before problemId and the adapter are set up, and the first load starts only
   * after the adapter is attached, because the load callback writes into the adapter and the
   * button views.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_problem_detail);

    initViews();
    initVoiceViews();

    // problemId serves as its own default, so a missing extra leaves it at 0.
    problemId = getIntent().getLongExtra("problem_id", problemId);
    choosePhotoEnabled = "1".equals(SharedPrefs.getString("user_org_problem_rectify_choose_photo"));

    presenter = new VoicePlayer();

    adapter = new ProblemDetailAdapter(context);
    adapter.setCallback(presenter);

    recyclerView.setAdapter(adapter);

    // Starts the first load through refreshView, whose listener is this activity.
    refreshView.onRefresh();

    // The comment bar starts hidden, in text mode, with no options panel or voice overlay; the
    // comment button opens it.
    commentLayout.setVisibility(View.GONE);

    keyboardButton.setVisibility(View.GONE);
    recordButton.setVisibility(View.GONE);

    optionsLayout.setVisibility(View.GONE);
    voiceLayout.setVisibility(View.GONE);

    // The recorder gets this activity as its listener, which is how recordError and recordFinish
    // are reached.
    recorder = new MP3Recorder(this);

    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_HEADSET_PLUG);
    filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    filter.addAction("com.dalbevik.patrol.test.action.problem_comment_change");
    // Registered here and unregistered in onDestroy, so the receiver lives as long as the
    // activity.
    registerReceiver(receiver, filter);
  }

  @Override
  protected void onDestroy() {
    // Stops voice playback through the player that the adapter also uses as its callback.
    presenter.stop();
    unregisterReceiver(receiver);
    super.onDestroy();
  }

  @Override
  public void onRefresh() {
    // Serves both refreshers. The swipe spinner is turned on only when a problem is already shown,
    // so a first load shows refreshView's own state and a later one shows the spinner.
    refreshLayout.setRefreshing(problem != null);
    PatrolApiClient.getInstance()
        .getProblemDetail(problemId)
        .compose(bindLifecycle())
        .subscribe(new BaseSubscriber<HttpResult<ProblemInfo>>() {
          @Override
          public void onNext(HttpResult<ProblemInfo> result) {
            refreshView.hide();
            refreshLayout.setRefreshing(false);

            // problem must be set before updateButtonVisibility runs, because that method reads
            // its status and department.
            problem = result.data;

            // 更新按钮
            updateButtonVisibility();

            adapter.setProblem(problem);
          }

          @Override
          public void onError(Throwable t) {
            super.onError(t);

            // The spinner tells which refresher started the load. A refresh of shown data keeps
            // that data and shows a toast, while a failed first load puts the error message into
            // refreshView.
            if (refreshLayout.isRefreshing()) {
              refreshLayout.setRefreshing(false);
              ToastUtils.showToast(context.getString(R.string.refresh_fail));
            } else {
              refreshView.showFailedWithTips(ApiException.getErrorMessage(t));
            }
          }
        });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Permission outcomes are handed to ProblemPermissionHelper along with this activity.
    ProblemPermissionHelper.onPermissionsResult(this, requestCode, grantResults);
  }

  @Override
  public void recordError(String message) {
    ToastUtils.showToast(message);
  }

  @Override
  public void recordFinish() {
    // Takes shorter than one second are dropped. Otherwise the duration is stored in whole
    // seconds, truncated, so 2750 ms gives 2, and the file at recordPath becomes a voice comment.
    long timeCost = System.currentTimeMillis() - recordStartTime;
    if (timeCost < 1000) {
      ToastUtils.showToast(context.getString(R.string.recording_time_too_short));
      return;
    }

    SiteFile siteFile = new SiteFile();
    siteFile.status = 1;
    siteFile.path = recordPath;
    siteFile.duration = (int)(timeCost / 1000);

    CommentInfo comment = createComment();
    comment.voiceFiles.add(siteFile);

    submitComment(comment);
  }

  /**
   * toggleSoftInputFromWindow flips the soft keyboard for the view's window. Callers request focus
   * first, and a null view is ignored.
   */
  public void showKeyboard(View targetView) {
    if (targetView != null) {
      InputMethodManager inputManager = (InputMethodManager) ProblemDetailActivity.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.toggleSoftInputFromWindow(targetView.getWindowToken(), 0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  /**
   * Fills in the author from the saved user prefs and the problem from problemId. create_time is
   * in seconds, so 12345678 ms becomes 12345. Callers add content, members or files before calling
   * submitComment.
   */
  private CommentInfo createComment() {
    CommentInfo comment = new CommentInfo();
    comment.org_id = SharedPrefs.getLong("user_org_id");
    comment.problem_id = problemId;
    comment.member_id = SharedPrefs.getLong("user_member_id");
    comment.member_name = SharedPrefs.getString("user_name");
    comment.member_avatar = SharedPrefs.getString("user_avatar");
    comment.create_time = System.currentTimeMillis() / 1000;

    return comment;
  }

  /**
   * Binds views and listeners. optionsLayout is looked up last, but the listeners that touch it
   * only run after onCreate returns.
   */
  private void initViews() {
    {
      View view = findCachedView(R.id.iv_top_back);
      view.setOnClickListener(this);

      TextView text = (TextView) findCachedView(R.id.tv_top_title);
      text.setText(context.getString(R.string.exp_detail));
    }

    refreshView = (RefreshView) findCachedView(R.id.refreshView);
    refreshView.setOnRefreshListener(this);

    refreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
    refreshLayout.setOnRefreshListener(this);

    recyclerView = (RecyclerView) findCachedView(R.id.rv);
    recyclerView.setLayoutManager(new LinearLayoutManager(context));

    receiveButton = (TextView) findCachedView(R.id.tv_receive);
    receiveButton.setOnClickListener(this);

    commentButton = (TextView) findCachedView(R.id.tv_comment);
    commentButton.setOnClickListener(this);

    dispatchButton = (TextView) findCachedView(R.id.tv_dispatch);
    dispatchButton.setOnClickListener(this);

    cancelDispatchButton = (TextView) findCachedView(R.id.tv_dispatch_cancel);
    cancelDispatchButton.setOnClickListener(this);

    closeButton = (TextView) findCachedView(R.id.tv_close);
    closeButton.setOnClickListener(this);

    transferButton = (TextView) findCachedView(R.id.tv_transfer);
    transferButton.setOnClickListener(this);

    restartButton = (TextView) findCachedView(R.id.tv_restart);
    restartButton.setOnClickListener(this);

    buttonLayout = findCachedView(R.id.layout_button);
    commentLayout = findCachedView(R.id.layout_comment);

    voiceAddButton = findCachedView(R.id.iv_voice_add);
    keyboardButton = findCachedView(R.id.iv_keyboard);
    recordButton = (RoundTextView) findCachedView(R.id.tv_record);
    memberAddButton = findCachedView(R.id.iv_member_add);
    optionsButton = findCachedView(R.id.iv_options);
    sendButton = (TextView) findCachedView(R.id.tv_send);

    contentEdit = (EditText) findCachedView(R.id.et_content);
    // The delete key removes an @mention as a whole. If the cursor sits inside a span or just
    // after it, the span's text is deleted, its member is removed at the same index, and the key
    // is consumed. With '@Ann hi' and a span from 0 to 4, a cursor at 4 deletes '@Ann', while a
    // cursor at 0 falls through to a normal delete.
    contentEdit.setOnKeyListener((v, keyCode, event) -> {
      if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
        int selectionStart = contentEdit.getSelectionStart();
        Editable editable = contentEdit.getText();
        ForegroundColorSpan spans[] = editable.getSpans(0, editable.length(), ForegroundColorSpan.class);
        for (int i = 0; i < spans.length; i++) {
          ForegroundColorSpan observationSpan = spans[i];
          int start = editable.getSpanStart(observationSpan);
          int end = editable.getSpanEnd(observationSpan);
          // The check is start < cursor <= end, so a cursor at the span's start is outside it, and
          // deleting the character before the tag leaves the tag intact.
          if (selectionStart > start && selectionStart <= end) {
            editable.delete(start, end);

            // getSpans returns every ForegroundColorSpan in the text. A span not tracked in
            // mentionSpans is still deleted, but the member list is left untouched.
            int index = mentionSpans.indexOf(observationSpan);
            if (index >= 0) {
              mentionSpans.remove(index);
              mentionedMembers.remove(index);
            }
            return true;
          }
        }
      }
      return false;
    });
    contentEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit closes the options panel and sets the options button and send label by
        // length: empty text shows options and 'cancel', while any text hides options and shows
        // 'send'.
        optionsLayout.setVisibility(View.GONE);

        if (contentEdit.length() == 0) {
          optionsButton.setVisibility(View.VISIBLE);
          sendButton.setText(R.string.cancel);
        } else {
          optionsButton.setVisibility(View.GONE);
          sendButton.setText(R.string.send);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    contentEdit.setOnFocusChangeListener((v, hasFocus) -> {
      if (hasFocus) {
        optionsLayout.setVisibility(View.GONE);
      }
    });

    voiceAddButton.setOnClickListener(this);
    keyboardButton.setOnClickListener(this);
    memberAddButton.setOnClickListener(this);
    optionsButton.setOnClickListener(this);
    sendButton.setOnClickListener(this);

    optionsLayout = findCachedView(R.id.layout_options);
    findCachedView(R.id.tv_photo).setOnClickListener(this);
    findCachedView(R.id.tv_video).setOnClickListener(this);
  }

  /**
   * Sets up press-and-hold recording on recordButton: a press starts a take and the 60-second
   * timer, and a release or cancel stops both. rippleBackground and voiceTipsText are found after
   * the listener is set, which works because the listener runs only on a later touch.
   */
  @SuppressLint("ClickableViewAccessibility")
  private void initVoiceViews() {
    voiceLayout = findCachedView(R.id.layout_voice);

    recordButton = (RoundTextView) findCachedView(R.id.tv_record);
    recordButton.setOnTouchListener((v, event) -> {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
          recordButton.getDelegate().setBackgroundColor(ContextCompat.getColor(context, R.color.gray_cc));
          recordButton.setText(context.getString(R.string.release_finfish_recording));

          voiceLayout.setVisibility(View.VISIBLE);

          rippleBackground.startRipple();

          try {
            // Files go to the app directory, named voice_ plus the current time to the second with
            // an .mp3 extension.
            recordPath = FileUtils.getAppDir(context).getCanonicalPath()
                + File.separator + "voice_" + DateUtils2.formatNow("yyyyMMdd_HHmmss")
                + ".mp3";

            recorder.setPath(recordPath);
          } catch (IOException e) {
            e.printStackTrace();
          }

          // This value is returned from ACTION_DOWN, so a failed start declines the gesture and
          // the view gets no further events for it.
          boolean result = recorder.startRecord();
          recordStartTime = System.currentTimeMillis();

          voiceTipsText.setText(context.getString(R.string.recording_));
          voiceTipsText.setTextColor(ContextCompat.getColor(context, R.color.text_enable));

          // 录音最长 60 秒，超时自动停止
          timeoutDisposable = io.reactivex.Observable
              .timer(60, TimeUnit.SECONDS)
              .compose(bindLifecycle())
              .observeOn(io.reactivex.schedulers.Schedulers.io())
              .subscribeOn(io.reactivex.schedulers.Schedulers.io())
              .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
              .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .subscribe(tick -> {
                // The last observeOn moves the tick to the main thread, so this block can touch
                // views. Reaching the limit stops the recorder and resets the press UI, the same
                // steps as a release.
                ToastUtils.showToast(context.getString(R.string.tips_recording_long));

                recorder.stopRecord();

                voiceLayout.setVisibility(View.GONE);

                rippleBackground.stopRipple();

                recordButton.getDelegate().setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                recordButton.setText(context.getString(R.string.press_to_recording));
              }, error -> {
                // A timer error ends the take with the same steps as the limit.
                error.printStackTrace();

                recorder.stopRecord();

                voiceLayout.setVisibility(View.GONE);

                rippleBackground.stopRipple();

                recordButton.getDelegate().setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                recordButton.setText(context.getString(R.string.press_to_recording));
              });

          return result;
        }
        case MotionEvent.ACTION_CANCEL:
        // Cancel is handled like release, so a gesture taken over by a parent view still stops the
        // recorder and the timer.
        case MotionEvent.ACTION_UP: {
          recorder.stopRecord();

          // Disposing the timer here keeps a pending timeout from stopping a later take, and null
          // marks that no timer is pending.
          if (timeoutDisposable != null) {
            timeoutDisposable.dispose();
            timeoutDisposable = null;
          }

          recordButton.getDelegate().setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));
          recordButton.setText(context.getString(R.string.press_to_recording));

          voiceLayout.setVisibility(View.GONE);

          rippleBackground.stopRipple();

          return true;
        }
        default: {
          return false;
        }
      }
    });

    rippleBackground = (RippleBackground) findCachedView(R.id.rbg_voice);
    voiceTipsText = (TextView) findCachedView(R.id.tv_voice_tips);
  }

  /**
   * Hides all six action buttons, then shows those allowed by role and problem.status; problem
   * must be non-null. For the patrol role, status 0 gives receive, dispatch, close and transfer; 1
   * or 3 gives restart; 20 gives close, transfer and, when operate_type is 67, cancel dispatch.
   * Others get receive and close at 0, restart at 1 or 3, and close at 20. Any other status leaves
   * all six hidden.
   */
  final void updateButtonVisibility() {
    receiveButton.setVisibility(View.GONE);
    dispatchButton.setVisibility(View.GONE);
    cancelDispatchButton.setVisibility(View.GONE);
    closeButton.setVisibility(View.GONE);
    transferButton.setVisibility(View.GONE);
    restartButton.setVisibility(View.GONE);

    long departmentId = SharedPrefs.getLong("user_department_id");

    if (PatrolUtils.isPatrolRole()) {
      if (problem.status == 0) {
        receiveButton.setVisibility(View.VISIBLE);
        dispatchButton.setVisibility(View.VISIBLE);

        closeButton.setVisibility(View.VISIBLE);

        // Org admins may transfer only problems traced to their own department: an admin of
        // department 5 sees transfer when trace_department_id is 5 but not when it is 6. Other
        // patrol users see it at this status.
        if (PatrolUtils.isOrgAdmin()) {
          if (problem.trace_department_id == departmentId) {
            transferButton.setVisibility(View.VISIBLE);
          }
        } else {
          transferButton.setVisibility(View.VISIBLE);
        }
      } else if (problem.status == 1 || problem.status == 3) {
        restartButton.setVisibility(View.VISIBLE);
      } else if (problem.status == 20) {
        if (problem.operate_type == 67) {
          cancelDispatchButton.setVisibility(View.VISIBLE);
        }

        closeButton.setVisibility(View.VISIBLE);

        if (PatrolUtils.isOrgAdmin()) {
          if (problem.trace_department_id == departmentId) {
            transferButton.setVisibility(View.VISIBLE);
          }
        } else {
          transferButton.setVisibility(View.VISIBLE);
        }
      }
    } else {
      if (problem.status == 0) {
        receiveButton.setVisibility(View.VISIBLE);

        closeButton.setVisibility(View.VISIBLE);
      } else if (problem.status == 1 || problem.status == 3) {
        restartButton.setVisibility(View.VISIBLE);
      } else if (problem.status == 20) {
        closeButton.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Shows the rationale dialog for camera and recording, handing it the PermissionRequest so the
   * user's choice can proceed with or cancel the request.
   */
  void requestRecordingPermission(permissions.dispatcher.PermissionRequest request) {
    PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.camera_recording), request);
  }

  /**
   * Names the capture P plus yyMMddHHmmss with a .jpg extension in the disk cache directory and
   * keeps its canonical path in capturePhotoPath for onActivityResult. It then launches the system
   * camera under request code 1, the same code the gallery picker uses. If resolving the path
   * throws, uri stays null in EXTRA_OUTPUT.
   */
  void takePhoto() {
    String date = DateUtils2.formatNow("yyMMddHHmmss");

    File photoDir = new File(FileUtils.getDiskCachePath(context));
    File photoFile = new File(photoDir, "P" + date + ".jpg");

    Uri uri = null;
    try {
      capturePhotoPath = photoFile.getCanonicalPath();

      uri = FileUriHelper.getUri(context, photoFile);
    } catch (IOException e) {
      e.printStackTrace();
    }

    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    startActivityForResult(intent, 1);
  }

  /**
   * CameraActivity returns its file under request code 2, with result code 101 or 102 telling
   * photo from video.
   */
  void openCamera() {
    startActivityForResult(new Intent(context, CameraActivity.class), 2);
  }

  /**
   * Swaps the text bar for the hold-to-record button: the editor, voice and send buttons are
   * hidden, the keyboard and options buttons appear, and the keyboard and options panel close.
   */
  void showVoiceInputMode() {
    voiceAddButton.setVisibility(View.GONE);
    contentEdit.setVisibility(View.GONE);

    hideKeyboard(contentEdit);

    sendButton.setVisibility(View.GONE);

    keyboardButton.setVisibility(View.VISIBLE);
    recordButton.setVisibility(View.VISIBLE);
    optionsButton.setVisibility(View.VISIBLE);
    optionsLayout.setVisibility(View.GONE);
  }

  /**
   * Tells the user that camera access is turned off, naming it with the camera string.
   */
  void requestCameraPermission() {
    PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
  }

  /**
   * Tells the user that camera and recording access are turned off.
   */
  void requestCameraAndRecordingPermission() {
    PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera_recording));
  }

  /**
   * Tells the user that recording access is turned off.
   */
  void requestRecordPermission() {
    PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.recording));
  }

  void requestCameraPermissionAlt() {
    PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
  }

  void requestCameraAndRecordingPermissionAlt() {
    PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera_recording));
  }

  void requestRecordPermissionAlt() {
    PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.recording));
  }

  /**
   * Shows the rationale dialog for recording alone, carrying the PermissionRequest.
   */
  void requestRecordingPermissionWithCallback(permissions.dispatcher.PermissionRequest request) {
    PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.recording), request);
  }

  /**
   * Saves the comment locally with CommentDao, shows it at once through the adapter, and then
   * broadcasts the cache-commit action. No server call is made here.
   */
  private void submitComment(CommentInfo insertComment) {
    CommentDao.insert(insertComment, 0);

    adapter.addComment(insertComment);

    // 通知写缓存
    sendBroadcast(new Intent("com.dalbevik.patrol.test.action.cache_commit"));
  }

  /**
   * Shows the rationale dialog for camera alone, carrying the PermissionRequest.
   */
  void requestCameraPermissionWithCallback(permissions.dispatcher.PermissionRequest request) {
    PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.camera), request);
  }

  /**
   * Receives the department list for a transfer; the transfer observer reaches the screen through it.
   */
  static class DepartmentChoiceListener extends ErrorToastSubscriber<HttpResult<ArrayList<DepartmentInfo>>> {
    /**
     * Set once in the constructor. Code that is given this listener instead of the activity uses
     * this field to reach the screen.
     */
    final ProblemDetailActivity activity;

    /**
     * The loading dialog goes to ErrorToastSubscriber's constructor.
     */
    DepartmentChoiceListener(ProblemDetailActivity activity, LoadingDialog loadingDialog) {
      super(loadingDialog);
      this.activity = activity;
    }
  }
}
