/*
 * Receives push-SDK callbacks. On connect or registration it uploads the registration ID through
 * PatrolApiClient, and each custom message is parsed as JSON and routed by its "module" and "code"
 * fields. Messages addressed to another user or member are dropped first. The rest refresh user
 * info, broadcast refresh actions, start activities, show toasts or post notifications.
 * showNotification cycles notification IDs through a counter kept in preferences, so recent
 * notifications and their PendingIntents stay distinct.
 */
package com.dalbevik.patrol.model.http;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.JPushMessageReceiver;

import com.dalbevik.libs.activity.FinishActivity;
import com.dalbevik.libs.utils.DebugSwitch;
import com.dalbevik.libs.utils.Logger;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.ReLoginTipActivity;
import com.dalbevik.patrol.ui.device.DeviceDetailActivity;
import com.dalbevik.patrol.ui.problem.ProblemDetailActivity;
import com.dalbevik.patrol.ui.task.TaskDetailActivity;
import com.dalbevik.patrol.ui.task.TaskTempDetailActivity;
import com.dalbevik.patrol.ui.user.InviteShowActivity;
import com.dalbevik.patrol.ui.user.LikeRecordActivity;
import com.dalbevik.patrol.ui.user.MemberApplyMgrActivity;
import com.tencent.bugly.beta.Beta;

import photo.picker.http.BaseSubscriber;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends JPushMessageReceiver {

    @Override
    public void onConnected(Context context, boolean connected) {
        Logger.logObject("连接状态改变，当前状态：" + connected);
        // The registration ID is re-sent on every successful connect, and onRegister sends it as
        // well, so the same token can be posted more than once.
        if (connected) {
            String rId = JPushInterface.getRegistrationID(context);
            PatrolApiClient.getInstance().registerPushToken(rId);
        }
    }

    @Override
    public void onRegister(Context context, String s) {
        Logger.logObject("极光ID：" + s);
        PatrolApiClient.getInstance().registerPushToken(s);
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        String msg = customMessage.message;
        String ext = customMessage.extra;
        Logger.logObject("透传消息: " + msg);
        // Debug builds also show the raw payload as a toast.
        if (DebugSwitch.isDebugEnabled()) {
            ToastUtils.showToast(msg);
        }
        // Only JSONException is handled here, covering bad JSON and the required fields read with
        // getLong or getString below.
        try {
            dispatchMessage(context, msg, ext);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logObject("极光推送格式出错");
            if (DebugSwitch.isDebugEnabled()) {
                ToastUtils.showToast("极光推送格式出错" + e.getMessage());
            }
        }
    }

    private void dispatchMessage(Context context, String msg, String extra) throws JSONException {
        JSONObject object = new JSONObject(msg);
        if (object.has("user_id")) {
            long userId = object.getLong("user_id");
            long currentUserId = SharedPrefs.getLong("user_id");
            // A message is dropped only when both the stored ID and the message's ID are non-zero
            // and differ. For example, a stored ID of 0 or a message ID of 0 lets it through. The
            // member check below follows the same rule.
            if (currentUserId != 0 && userId != 0 && userId != currentUserId) {
                return ;
            }
        }
        if (object.has("member_id")) {
            long memberId = object.getLong("member_id");
            long currentMemberId = SharedPrefs.getLong("user_member_id");
            if (currentMemberId != 0 && memberId != 0 && memberId != currentMemberId) {
                return ;
            }
        }
        // A missing module gives "" and matches no branch; a missing code reads as 0.
        String module = object.optString("module");
        int code = object.optInt("code");
        if ("USER".equals(module)) {
            if (code == 102) {
                // pass equal to 1 refreshes user info. Any other value posts a rejection
                // notification whose tap opens FinishActivity.
                boolean pass = object.optInt("pass") == 1;
                if (pass) {
                    PatrolApiClient.getInstance()
                            .refreshUserInfo()
                            .subscribe(new BaseSubscriber());
                } else {
                    String orgName = PatrolUtils.getOrgDescription(context);
                    notifyAndFinish(context, "审核不通过", String.format("您申请的%s审核不通过", orgName));
                }
            } else if (code == 103) {
                long orgId = object.optLong("organization_id");
                // The invitation screen opens only for a positive organization ID that is not
                // already stored locally.
                if (orgId > 0 && !OrganizationDao.hasOrganization(orgId)) {
                    Intent intent = new Intent(context, InviteShowActivity.class);
                    intent.putExtra("mjid", object.optLong("mjid"));
                    intent.putExtra("user_name", object.optString("invite_member_name"));
                    intent.putExtra("organization_name", object.optString("organization_name"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else if (code == 104) {
                if (PatrolUtils.isSuperAdmin() || PatrolUtils.isStaffRole() || PatrolUtils.isOrgAdmin()) {
                    // The stored counter is incremented before the broadcast so receivers of the
                    // broadcast read the new count. Users without one of the three roles get
                    // neither the count nor the notification.
                    int count = SharedPrefs.getInt("user_apply_count");
                    SharedPrefs.putInt("user_apply_count", count + 1);
                    context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.msg_count_change"));
                    Intent intent = new Intent(context, MemberApplyMgrActivity.class);
                    String title = PatrolUtils.getOrgDescription(context) + "申请";
                    String content = "有人申请加入你的" + PatrolUtils.getOrgDescription(context);
                    showNotification(context, title, content, intent);
                }
            } else if (code == 111) {
                // stamp arrives in seconds and login_time is compared in milliseconds, e.g. stamp
                // 5 becomes 5000. The prompt appears only when the push is newer than the stored
                // login time.
                long stamp = object.optLong("stamp") * 1000;
                long loginTime = SharedPrefs.getLong("login_time");
                if (stamp > loginTime) { // 重复登录提醒
                    Intent dialogIntent = new Intent(context, ReLoginTipActivity.class);
                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(dialogIntent);
                }
            } else if (code == 121) {
                PatrolApiClient.getInstance()
                        .refreshUserInfo()
                        .subscribe(new BaseSubscriber());
            } else if (code == 122) {
                PatrolApiClient.getInstance()
                        .refreshUserInfo()
                        .subscribe(new BaseSubscriber());
            } else if (code == 131) {
                PatrolApiClient.getInstance()
                        .refreshUserInfo()
                        .subscribe(new BaseSubscriber());
            }
        } else if ("TASK".equals(module)) {
            // TASK and PROBLEM messages are ignored while no organization is stored locally.
            if (!OrganizationDao.hasAnyOrganization()) {
                return ;
            }
            if (code == 201) {
                context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_alarm_refresh"));
            } else if (code == 202) {
                Intent intent = new Intent(context, TaskDetailActivity.class);
                // getLong and getString throw JSONException when a field is missing, which ends in
                // onMessage's catch. The PROBLEM, ALARM and SYSTEM branches use opt* defaults
                // instead.
                intent.putExtra("task_id", object.getLong("task_id"));
                showNotification(context, object.getString("title"), object.getString("content"), intent);
            } else if (code == 203 || code == 204) { // 临时巡检
                if (code == 203) {
                    context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_alarm_refresh"));
                }
                Intent intent = new Intent(context, TaskTempDetailActivity.class);
                intent.putExtra("task_id", object.getLong("task_id"));
                showNotification(context, object.getString("title"), object.getString("content"), intent);
            }
        } else if ("PROBLEM".equals(module)) {
            if (!OrganizationDao.hasAnyOrganization()) {
                return ;
            }
            if (code == 211 || code == 212 || code == 213 || code == 215 || code == 216 || code == 217 || code == 220) {
                Intent intent = new Intent(context, ProblemDetailActivity.class);
                intent.putExtra("problem_id", object.optLong("problem_id"));
                showNotification(context, object.optString("title"), object.optString("content"), intent);
            }
        } else if ("ALARM".equals(module)) {
            if (code == 218) { // 告警
                Intent intent = new Intent(context, DeviceDetailActivity.class);
                intent.putExtra("device_id", object.optLong("alarm_id"));
                showNotification(context, object.optString("title"), object.optString("content"), intent);
            }
        } else if ("UPDATE".equals(module)) {
            // Any UPDATE message triggers an upgrade check, whatever its code.
            Beta.checkUpgrade(false, true);
        } else if ("POINT".equals(module)) {
            if (code == 401) {
                int type = object.optInt("type");
                int point = object.optInt("point");
                // A zero or missing point shows nothing, and a type outside 1 to 4 also shows
                // nothing.
                if (point <= 0) {
                    return ; // 无积分时不提醒
                }
                if (type == 1) {
                    ToastUtils.showToast("登录成功\n积分+" + point);
                } else if (type == 2) {
                    ToastUtils.showToast("完成任务\n积分+" + point);
                } else if (type == 3) {
                    ToastUtils.showToast("自由巡检\n积分+" + point);
                } else if (type == 4) {
                    ToastUtils.showToast("异常解决\n积分+" + point);
                }
            }
        } else if ("SYSTEM".equals(module)) {
            if (code == 501) { //点赞
                Intent intent = new Intent(context, LikeRecordActivity.class);
                showNotification(context, object.optString("title"), object.optString("content"), intent);
            }
        }
    }

    /**
     * 发送点击后打开 FinishActivity 的通知
     */
    private synchronized void notifyAndFinish(Context context, String title, String content) {
        Intent intent = new Intent(context, FinishActivity.class);
        showNotification(context, title, content, intent);
    }

    /**
     * Both methods are synchronized on the receiver instance, so on one instance the read,
     * increment and write of "user_notify_id" are not interleaved between calls.
     */
    private synchronized void showNotification(Context context, String title, String content, Intent intent) {
        // IDs start at 100 and cycle from 100 to 499. After posting 499 the stored value returns
        // to 100, so a new notification replaces the one that used the same ID 400 notifications
        // earlier.
        int notifyId = SharedPrefs.getInt("user_notify_id", 100);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // 每条通知使用各自的请求码，避免后来的通知覆盖之前通知的 Intent 参数
        PendingIntent pI = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "channel_dalbevik")
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pI)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        // BigTextStyle lets long content expand past the single collapsed line.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(content);
        mBuilder.setStyle(style);
        Notification notification = mBuilder.build();
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification ID equals the PendingIntent request code above; the counter advances
        // only after posting.
        nMgr.notify(notifyId, notification);
        notifyId ++;
        if (notifyId == 500) {
            notifyId = 100;
        }
        SharedPrefs.putInt("user_notify_id", notifyId);
    }

}
