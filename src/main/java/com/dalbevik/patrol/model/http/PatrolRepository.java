/*
 * Wraps the patrol app's server calls in one class. Each request method builds a SafeJsonObject of
 * fields, usually stamped with the organization id stored under user_org_id in SharedPrefs. It
 * then calls the Retrofit PatrolApi proxy that initService creates and checks or unwraps the reply
 * with HttpResultChecker or HttpResultMapper. Most methods return an Observable composed with
 * schedulers(), which runs the request on io and delivers on the Android main thread; the *Call
 * methods, syncTaskInfo, getTemporaryTask and uploadFileSync block instead. Many reads also write
 * into the local DAO stores, and a few fall back to those stores or to saved credentials when
 * offline. initService must run before any request method, because each of them reads the api
 * field it sets.
 */
package com.dalbevik.patrol.model.http;

import android.content.Intent;
import android.text.TextUtils;

import com.dalbevik.libs.utils.AppInitializer;
import com.dalbevik.libs.utils.Logger;
import com.dalbevik.libs.utils.Md5Utils;
import com.dalbevik.libs.utils.NetworkUtils;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.api.PatrolApi;
import com.dalbevik.patrol.store.DepartmentDao;
import com.dalbevik.patrol.store.InspectionDao;
import com.dalbevik.patrol.store.MemberDao;
import com.dalbevik.patrol.store.ProblemDao;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.store.SiteGroupDao;
import com.dalbevik.patrol.store.SiteInspectionDao;
import com.dalbevik.patrol.store.SiteLogDao;
import com.dalbevik.patrol.store.TaskDao;
import com.dalbevik.patrol.store.TaskListDao;
import com.dalbevik.patrol.store.SitePatrolDao;
import com.dalbevik.patrol.store.TutorialDao;
import com.dalbevik.patrol.model.entity.ApplyInfo;
import com.dalbevik.patrol.model.entity.BoardInfo;
import com.dalbevik.patrol.model.entity.CommentInfo;
import com.dalbevik.patrol.model.entity.DailyReportInfo;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.DeviceInfo;
import com.dalbevik.patrol.model.entity.DeviceLogInfo;
import com.dalbevik.patrol.model.entity.DeviceTypeInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionGroup;
import com.dalbevik.patrol.model.entity.InspectionType;
import com.dalbevik.patrol.model.entity.LevelInfo;
import com.dalbevik.patrol.model.entity.LogStampInfo;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.MonthlyReportDangerInfo;
import com.dalbevik.patrol.model.entity.MonthlyReportInfo;
import com.dalbevik.patrol.model.entity.MessageInfo;
import com.dalbevik.patrol.model.entity.MsgInfo;
import com.dalbevik.patrol.model.entity.NoticeInfo;
import com.dalbevik.patrol.model.entity.OrderInfo;
import com.dalbevik.patrol.model.entity.OrderModuleInfo;
import com.dalbevik.patrol.model.entity.OrgInfo;
import com.dalbevik.patrol.model.entity.OrgType;
import com.dalbevik.patrol.model.entity.OrgServiceInfo;
import com.dalbevik.patrol.model.entity.PartnerInfo;
import com.dalbevik.patrol.model.entity.PathInfo;
import com.dalbevik.patrol.model.entity.PlanInfo;
import com.dalbevik.patrol.model.entity.ProblemInfo;
import com.dalbevik.patrol.model.entity.RankGroupInfo;
import com.dalbevik.patrol.model.entity.RankInfo;
import com.dalbevik.patrol.model.entity.RecentDepartmentInfo;
import com.dalbevik.patrol.model.entity.RecentMemberInfo;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.entity.SiteGroupInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.SiteLogShareInfo;
import com.dalbevik.patrol.model.entity.StatisticsInfo;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.model.entity.TaskShareInfo;
import com.dalbevik.patrol.model.entity.TrialCodeInfo;
import com.dalbevik.patrol.model.entity.TutorialInfo;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.entity.WeeklyReportItem;
import com.dalbevik.patrol.model.entity.WorkShareInfo;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;
import photo.picker.http.JsonConverterFactory;

import retrofit2.converter.gson.GsonConverterFactory;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.reactivestreams.Publisher;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Apart from api the class keeps no state of its own. SharedPrefs is the shared state, and each
 * request method reads user_org_id when it builds its body. A switch of organization therefore
 * affects the next request that is built, not Observables built before it.
 */
public class PatrolRepository {
    /**
     * The Retrofit proxy stays null until initService runs. Calling initService again replaces it,
     * but Observables built earlier already hold the call created from the old proxy and keep
     * using it.
     */
    PatrolApi api;

    /**
     * Fetches one task through temporaryTaskInfo. ResultTimeRecorder, built with the task id, maps
     * the reply first. When the returned task has type 5, its list row, task record and site logs
     * are stored under the current organization before the subscriber sees it. Because doOnNext
     * comes before compose(schedulers()), those DAO writes run on the io thread together with the
     * request.
     */
    public Observable<HttpResult<TaskInfo>> getTask(final long taskId) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("task_id", taskId);

        return api.temporaryTaskInfo(params).map(new ResultTimeRecorder(taskId))
                .doOnNext(taskInfoHttpResult -> {
                    HttpResult<TaskInfo> result = taskInfoHttpResult;
                    // The organization id is read again when the reply arrives rather than reused
                    // from the request body, so a switch made during the request stores the task
                    // under the new id.
                    long organization_id = SharedPrefs.getLong("user_org_id");
                    TaskInfo taskInfo = result.data;
                    // A task of any type other than 5 is passed on without touching TaskListDao,
                    // TaskDao or SiteLogDao.
                    if (taskInfo.type == 5) {
                        TaskListDao.saveTaskList(organization_id, taskInfo);
                        TaskDao.saveTask(organization_id, taskInfo);
                        SiteLogDao.saveTaskSiteLogs(taskInfo);
                    }
                })
                .compose(schedulers());
    }

    /**
     * Loads a tutorial with a cached fallback. Any request error is replaced by a made-up result
     * holding the row from TutorialDao, and the original error is rethrown only when nothing is
     * cached. Only results whose noCache flag is set are written back to TutorialDao.
     */
    public Observable<HttpResult<TutorialInfo>> getTutorial(long tutorial_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("tutorial_id", tutorial_id);

        return api.tutorialInfo(params)
                // 请求失败时读取本地缓存
                .onErrorResumeNext(throwable -> {
                    // This fallback does not check connectivity, unlike the ones in
                    // refreshUserInfoIfNeeded and getProblemDetail, so a server-side failure also
                    // serves the cached tutorial. It sets code 0 so the checker lets it through
                    // and noCache false so the save step skips it.
                    HttpResult<TutorialInfo> result = new HttpResult<>();
                    result.code = 0;
                    result.noCache = false;
                    result.data = TutorialDao.getTutorial(tutorial_id);
                    if (result.data == null) {
                        return Observable.error(throwable);
                    } else {
                        return Observable.just(result);
                    }
                })
                .map(new HttpResultChecker<>())
                .doAfterNext(result -> {
                    // This runs after the item has been handed downstream. Because it comes before
                    // compose, it runs on the io thread.
                    if (result.noCache)
                        TutorialDao.saveTutorial(result.data);
                })
                .compose(schedulers());
    }
    public Observable<HttpResult<TutorialInfo>> getTutorialDetail(long tutorial_id) { return getTutorial(tutorial_id); }

    /**
     * The payload is cast to String and parsed into a JSONObject in a map placed after the thread
     * switch, so the parse runs on the main thread. A payload that is not a JSON object string
     * fails the cast or the parse and ends the stream with an error. getMemberLikes is an alias.
     */
    public Observable<JSONObject> getLikeCount(long member_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("member_id", member_id);

        return api.likedCount(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers())
                .map(result -> new JSONObject(((String) result.data)));
    }
    public Observable<JSONObject> getMemberLikes(long member_id) { return getLikeCount(member_id); }

    /**
     * Sends both the current organization id and the organization to leave; the two values may
     * differ. SharedPrefs is not updated here.
     */
    public Observable<HttpResult<String>> exitOrg(long organization_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("organization_id", organization_id);

        return api.quit(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the message id to readMessage and passes on the checked result as received. The
     * readMessage method below delegates here.
     */
    public Observable<HttpResult<String>> getMessageDetail(long message_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("message_id", message_id);

        return api.readMessage(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<String>> readMessage(long message_id) { return getMessageDetail(message_id); }


    /**
     * HttpResultMapper unwraps the payload, and its task_id entry is cast straight to Long. If the
     * entry is missing, the mapper returns null, which RxJava rejects as a map result, and the
     * stream ends with a NullPointerException.
     */
    public Observable<Long> getTaskIdByBoard(long task_board_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("task_board_id", task_board_id);
        return api.drawTask(params)
                .map(new HttpResultMapper<>())
                .map(result -> (Long) result.get("task_id"))
                .compose(schedulers());
    }

    /**
     * Posts the problem id to the redo endpoint. ProblemDao is not touched, so a stored copy keeps
     * its old state until getProblemDetail fetches the problem again.
     */
    public Observable<HttpResult<String>> restartProblem(long problem_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("problem_id", problem_id);

        return api.redo(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts mjid, together with the organization id, to the revokeInvite endpoint. withdrawApply
     * below delegates here.
     */
    public Observable<HttpResult<String>> getMjidDetail(long mjid) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("mjid", mjid);

        return api.revokeInvite(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<String>> withdrawApply(long mjid) { return getMjidDetail(mjid); }

    /**
     * Builds the OkHttp client and the Retrofit instance, then assigns api. The base URL is a
     * plain concatenation of the three arguments: for example, a host, a port of :8080 and a
     * suffix of /v1/ give host:8080/v1/. Any separators must therefore be inside the arguments,
     * and Retrofit rejects a base URL whose path does not end with a slash.
     */
    public void initService(String host_host, String host_port, String host_suffix) {
        String baseUrl = host_host + host_port + host_suffix;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect, read and write each time out after 30 seconds. A timeout reaches subscribers as
        // an IOException through the error path of the returned Observable.
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);

        // Application interceptors run in the order they were added: the token interceptor first,
        // then error reporting, then logging. The logger therefore sees the request after the
        // first two have processed it.
        builder.addInterceptor(new TokenInterceptor());
        builder.addInterceptor(new ErrorReportInterceptor());

        //日志拦截器
        builder.addInterceptor(PatrolUtils.createLogInterceptor());

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.client(builder.build());
        // Retrofit asks converter factories in order and uses the first one that accepts a type.
        // JsonConverterFactory gets the first chance, and Gson handles whatever it declines.
        retrofitBuilder.addConverterFactory(JsonConverterFactory.create());
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        // RxJava2CallAdapterFactory.create() runs each call synchronously on the subscribing
        // thread. This is why schedulers() adds subscribeOn(io); without it the request would run
        // on the caller's thread.
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        retrofitBuilder.baseUrl(baseUrl);

        // Every request method dereferences this field, so calling any of them before this line
        // throws a NullPointerException.
        api = retrofitBuilder.build().create(PatrolApi.class);
    }

    /**
     * Sends only the country code and the mobile number, with no organization id. HttpResultMapper
     * unwraps the payload, and its existence entry is cast to Boolean; a missing entry yields
     * null, which map rejects with a NullPointerException.
     */
    public Observable<Boolean> checkMobileExistence(String country_code, String mobile) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("country_code", country_code);
        params.put("mobile", mobile);

        return api.mobileExistence(params)
                .map(new HttpResultMapper<>())
                .map(result -> ((Boolean) result.get("existence")))
                .compose(schedulers());
    }

    /**
     * Tries the online login first. If it fails while the device reports no network, the given
     * country code, mobile and password are compared with the values stored under
     * user_country_code, user_account and user_pwd. A full match yields a result with code 0,
     * noCache false and no data, so callers must not read result.data on this path. A mismatch, or
     * any failure while online, re-emits the original error.
     */
    public Observable<HttpResult<UserInfo>> loginCached(String country_code, String mobile, String pwd) {
        return loginByAccount(country_code, mobile, pwd).onErrorResumeNext(throwable -> {
            // 无网络时与本地保存的账号比对
            if (!NetworkUtils.isNetworkConnected(AppInitializer.appContext)) {
                String prev_country_code = SharedPrefs.getString("user_country_code");
                String prev_mobile = SharedPrefs.getString("user_account");
                String prev_pwd = SharedPrefs.getString("user_pwd");
                // The stored user_pwd is compared with the password exactly as passed in, before
                // encryptPassword is applied. The digest sent to the server plays no part in this
                // comparison.
                if (prev_country_code.equals(country_code) &&
                        prev_mobile.equals(mobile) &&
                        prev_pwd.equals(pwd)) {
                    HttpResult<UserInfo> result = new HttpResult<>();
                    result.code = 0;
                    result.noCache = false;
                    return Observable.just(result);
                }
            }
            return Observable.error(throwable);
        });
    }

    /**
     * Invites a user into the current organization under the given department through
     * inviteToJoin. inviteMember passes department 0.
     */
    public Observable<HttpResult<String>> bindUserDepartment(long user_id, long department_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("user_id", user_id);
        params.put("department_id", department_id);

        return api.inviteToJoin(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    /**
     * Delegates with department id 0 and keeps the user id as given.
     */
    public Observable<HttpResult<String>> inviteMember(long user_id) { return bindUserDepartment(user_id, 0L); }

    /**
     * Sends only the target organization and department to applyToJoin, with no
     * current_organization_id. applyJoinOrg delegates here unchanged, and requestJoin passes
     * department 0.
     */
    public Observable<HttpResult<String>> addDepartmentMember(long organization_id, long department_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("organization_id", organization_id);
        params.put("department_id", department_id);

        return api.applyToJoin(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<String>> applyJoinOrg(long organization_id, long department_id) { return addDepartmentMember(organization_id, department_id); }
    public Observable<HttpResult<String>> requestJoin(long organization_id) { return addDepartmentMember(organization_id, 0L); }

    /**
     * Calls transferUser with the current organization, the target organization and the member,
     * and returns that member's record. SharedPrefs is not updated here.
     */
    public Observable<HttpResult<MemberInfo>> transferOrganization(long organization_id, long member_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("organization_id", organization_id);
        params.put("member_id", member_id);

        return api.transferUser(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the organization to dissolve alongside the current organization id. Nothing in
     * SharedPrefs or the DAO stores is cleared here.
     */
    public Observable<HttpResult<String>> dissolveOrganization(long organization_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("organization_id", organization_id);

        return api.dissolveOrganization(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Sends an empty SafeJsonObject to industrialClassificationList, with no organization id, and
     * returns the checked list.
     */
    public Observable<HttpResult<ArrayList<OrgType>>> getOrgTypes() {
        SafeJsonObject params = SafeJsonObject.create();
        return api.industrialClassificationList(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    /**
     * The message_type argument goes out under the key type, next to the target member. The like
     * method below is an alias.
     */
    public Observable<HttpResult<String>> likeMember(long target_member_id, int message_type) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("target_member_id", target_member_id);
        params.put("type", message_type);

        return api.like(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<String>> like(long target_member_id, int message_type) { return likeMember(target_member_id, message_type); }

    /**
     * Posts member_id and role_id to memberRoleManage. This does not change user_member_role_id in
     * SharedPrefs; refreshUserInfo later compares that key and broadcasts a role change.
     * setMemberRole is an alias.
     */
    public Observable<HttpResult<String>> changeMemberRole(long member_id, long role_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("member_id", member_id);
        params.put("role_id", role_id);

        return api.memberRoleManage(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<String>> setMemberRole(long member_id, long role_id) { return changeMemberRole(member_id, role_id); }


    /**
     * The id goes out under the key group_id. SiteGroupDao is not updated, so the stored group
     * remains until getSiteGroups is called with an empty keyword, which clears the stored groups.
     */
    public Observable<HttpResult<String>> deleteSiteGroup(long site_group_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("group_id", site_group_id);

        return api.deleteGroup(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }


    /**
     * Writes current_organization_id into the caller's params object, overwriting any value
     * already there, and posts it to createSite. addSite further down sends the same request.
     */
    public Observable<HttpResult<SiteInfo>> createSite(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.createSite(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the caller's params, stamped with the organization id, to createInspection.
     * InspectionDao is not refreshed; searchInspectionTypes with an empty keyword reloads it.
     */
    public Observable<HttpResult<String>> addInspection(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.createInspection(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Requests a list of serial strings from trialQrcodeSerialNumber for the current organization
     * and returns the checked list without caching it.
     */
    public Observable<HttpResult<ArrayList<String>>> getQrCode() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));

        return api.trialQrcodeSerialNumber(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Fetches one board by task_board_id and returns the checked result; nothing is stored
     * locally.
     */
    public Observable<HttpResult<BoardInfo>> getBoardDetail(long task_board_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("task_board_id", task_board_id);

        return api.boardInfo(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Exchanges a WeChat authorization code through wechatUnionid, without an organization id.
     * Unlike loginByWechatCode, it stores no token and clears no saved credentials.
     */
    public Observable<HttpResult<UserInfo>> bindWechatCode(String code) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("code", code);

        return api.wechatUnionid(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Logs in with a WeChat code, using an inline checker in place of the shared one. With code 0
     * it stores the token. If the returned user id differs from user_id, it also drops the saved
     * country code, account and password, so loginCached no longer holds the previous account.
     * Code 20058 is delivered to the subscriber as a normal item without an exception, and any
     * other code throws ApiException with the server message.
     */
    public Observable<HttpResult<UserInfo>> loginByWechatCode(String code) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("code", code);

        return api.wechatLogin(params).map(new HttpResultChecker<UserInfo>() {
            @Override
            public HttpResult<UserInfo> apply(HttpResult<UserInfo> result) throws Exception {
                Logger.logText(result.toString());
                if (result.code == 0) {
                    SharedPrefs.putString("user_token",
                            result.data.token);

                    // 判断是不是需要保存登录
                    if (result.data.id != SharedPrefs.getLong("user_id")) {
                        SharedPrefs.remove("user_country_code");
                        SharedPrefs.remove("user_account");
                        SharedPrefs.remove("user_pwd");
                    }
                } else if (result.code != 20058) {
                    // The code and message from the server are carried in the ApiException, so
                    // subscribers can tell the error codes apart.
                    throw new ApiException(result.code, result.message);
                }
                return result;
            }
        })
                .compose(schedulers());
    }

    /**
     * member_id is sent as a string, produced by appending an empty string, while most calls here
     * send ids as numbers. HttpResultMapper unwraps the reply straight to MemberInfo.
     */
    public Observable<MemberInfo> getMemberInfo(long member_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("member_id", member_id + "");

        return api.memberInfo(params)
                .map(new HttpResultMapper<>())
                .compose(schedulers());
    }

    /**
     * Posts the caller's params, stamped with the organization id, to editInspection. The
     * editInspection method below is an alias.
     */
    public Observable<HttpResult<String>> submitReport(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.editInspection(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<String>> editInspection(SafeJsonObject params) { return submitReport(params); }

    /**
     * Fetches the user and saves it through PatrolUtils.saveUserInfo, snapshotting the
     * organization id, role id and service expiry in SharedPrefs before and after. For example, if
     * the organization goes from 3 to 5 and the role from 7 to 9, only org_change is sent for
     * those two; if the organization stays 3 and the role changes, org_role_change is sent. A
     * change of service expiry sends org_service_change either way. getUserInfo is an alias.
     */
    public Observable<HttpResult<UserInfo>> refreshUserInfo() {
        return api.userInfo()
                .map(new HttpResultChecker<>())
                .compose(schedulers())
                .doOnNext(httpResult -> {
                    // This stage follows compose(schedulers()), so the save, the broadcasts and
                    // the level request all run on the main thread, before the subscriber receives
                    // the result.
                    long prev_org_id = SharedPrefs.getLong("user_org_id");
                    long prev_role_id = SharedPrefs.getLong("user_member_role_id");
                    long prev_service_expire = SharedPrefs.getLong("org_service_expire");

                    PatrolUtils.saveUserInfo(httpResult.data);

                    long current_org_id = SharedPrefs.getLong("user_org_id");
                    long current_role_id = SharedPrefs.getLong("user_member_role_id");
                    long current_service_expire = SharedPrefs.getLong("org_service_expire");
                    // Each broadcast checks appContext for null. Without a context the new values
                    // are still saved, but no broadcast is sent.
                    if (prev_org_id != current_org_id && AppInitializer.appContext != null) {
                        AppInitializer.appContext.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.org_change"));
                    } else if (prev_role_id != current_role_id && AppInitializer.appContext != null) {
                        AppInitializer.appContext.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.org_role_change"));
                    }
                    if (prev_service_expire != current_service_expire && AppInitializer.appContext != null) {
                        AppInitializer.appContext.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.org_service_change"));
                    }

                    // The level refresh runs only when the saved organization id is positive. Its
                    // result goes to a separate BaseSubscriber, so its success or failure does not
                    // reach this stream.
                    if (current_org_id > 0) {
                        getLevelInfo().subscribe(new BaseSubscriber<>());
                    }
                });
    }
    public Observable<HttpResult<UserInfo>> getUserInfo() { return refreshUserInfo(); }

    /**
     * Same request as refreshUserInfo, but tolerant of being offline and without broadcasts. With
     * no network it emits an empty code-0 result with noCache false. The save step skips that
     * result, which leaves the stored user untouched. Errors while online are passed on.
     */
    public Observable<HttpResult<UserInfo>> refreshUserInfoIfNeeded() {
        return api.userInfo()
                // 无网络时返回空结果
                .onErrorResumeNext(throwable -> {
                    HttpResult<UserInfo> result = new HttpResult<>();
                    // The result object is created before the connectivity check, but it is only
                    // used on the offline branch.
                    if (!NetworkUtils.isNetworkConnected(AppInitializer.appContext)) {
                        result.code = 0;
                        result.noCache = false;
                        return Observable.just(result);
                    } else {
                        return Observable.error(throwable);
                    }
                })
                .map(new HttpResultChecker<>())
                .doOnNext(result -> {
                    // Only results with noCache set are saved. This excludes the empty offline
                    // result, whose null data would otherwise be handed to saveUserInfo.
                    if (result.noCache) {
                        PatrolUtils.saveUserInfo(result.data);
                        // Here the level refresh depends on user_member_id, whereas
                        // refreshUserInfo checks user_org_id.
                        if (SharedPrefs.getLong("user_member_id") > 0) {
                            getLevelInfo().subscribe(new BaseSubscriber<>());
                        }
                    }
                })
                .compose(schedulers());
    }

    /**
     * Fetches one site and then stores it in four steps: its inspections, the site-to-inspection
     * links, the site itself, and a group record rebuilt from the site's group_id and group_name.
     * doAfterNext comes before compose, so the writes run on the io thread after the item has been
     * handed on.
     */
    public Observable<HttpResult<SiteInfo>> getSiteDetail(long site_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("site_id", site_id);

        return api.siteInfo(params).map(new HttpResultChecker<>())
                .doAfterNext(result -> {
                    SiteInfo siteInfo = result.data;
                    InspectionDao.saveAll(siteInfo.inspections);
                    SiteInspectionDao.saveInspections(siteInfo);
                    SiteDao.saveSite(siteInfo);
                    // Only id and name are set on the rebuilt group, so the other SiteGroupInfo
                    // fields are saved with their default values.
                    SiteGroupInfo groupInfo = new SiteGroupInfo();
                    groupInfo.id = siteInfo.group_id;
                    groupInfo.name = siteInfo.group_name;
                    SiteGroupDao.saveSiteGroup(groupInfo);
                })
                .compose(schedulers());
    }

    /**
     * Looks up a site by its label serial. getSiteByQrCode below builds the same body with the QR
     * serial key instead, and both go through getSiteByCode.
     */
    public Observable<HttpResult<SiteInfo>> getSiteByLabel(String label_serial_number) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("label_serial_number", label_serial_number);
        return getSiteByCode(params);
    }

    public Observable<HttpResult<SiteInfo>> getSiteByQrCode(String qrcode_serial_number) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("qrcode_serial_number", qrcode_serial_number);
        return getSiteByCode(params);
    }

    // the site is stored before its caller looks it up locally
    private Observable<HttpResult<SiteInfo>> getSiteByCode(SafeJsonObject params) {
        // No group record is saved here, unlike getSiteDetail. The writes use doOnNext before
        // compose, so they run on the io thread.
        return api.siteInfoByCode(params).map(new HttpResultChecker<>())
                .doOnNext(result -> {
                    InspectionDao.saveAll(result.data.inspections);
                    SiteInspectionDao.saveInspections(result.data);
                    SiteDao.saveSite(result.data);
                })
                .compose(schedulers());
    }

    /**
     * Sends both serial numbers in one body to siteLogsByCode and returns the checked share info
     * without caching it.
     */
    public Observable<HttpResult<SiteLogShareInfo>> getSiteLogsByCode(String label_serial_number, String qrcode_serial_number) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("label_serial_number", label_serial_number);
        params.put("qrcode_serial_number", qrcode_serial_number);
        return api.siteLogsByCode(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Path-task counterpart of getTask. ResultTimeUpdater, built with the task id, maps the reply.
     * A task of type 1 then has its list row, task record, site logs, each path site's inspections
     * and links, and the path sites themselves stored before delivery. getTaskDetail is an alias.
     */
    public Observable<HttpResult<TaskInfo>> getPathTask(final long task_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("task_id", task_id);

        return api.taskInfo(params)
                .map(new ResultTimeUpdater(task_id))
                .doOnNext(taskInfoHttpResult -> {
                    long organization_id = SharedPrefs.getLong("user_org_id");
                    TaskInfo taskInfo = taskInfoHttpResult.data;
                    // For type 1, taskInfo.path and its sites are read without a null check, so a
                    // type-1 task with no path fails here with a NullPointerException and the
                    // stream errors.
                    if (taskInfo.type == 1) {
                        TaskListDao.saveTaskList(organization_id, taskInfo);
                        TaskDao.saveTask(organization_id, taskInfo);
                        SiteLogDao.saveTaskSiteLogs(taskInfo);
                        // 保存巡查点位
                        for (SiteInfo siteInfo : taskInfo.path.sites) {
                            InspectionDao.saveAll(siteInfo.inspections);
                            SiteInspectionDao.saveInspections(siteInfo);
                        }
                        SiteDao.saveSites(taskInfo.path.sites);
                    }
                })
                .compose(schedulers());
    }
    public Observable<HttpResult<TaskInfo>> getTaskDetail(long task_id) { return getPathTask(task_id); }

    /**
     * Fetches share info for one task by task_id. Nothing is cached.
     */
    public Observable<HttpResult<TaskShareInfo>> getTaskShare(long task_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("task_id", task_id);

        return api.taskShare(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * The payload is cast to a raw Map, and its date_stamp entry is cast to ArrayList<Long>. These
     * generic casts are unchecked, so the element types are not verified here; a mismatch would
     * only show when an element is read.
     */
    public Observable<ArrayList<Long>> getTaskDates(long month_stamp) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("date_stamp", month_stamp);

        return api.taskCalendar(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers())
                .map(result -> ((ArrayList<Long>) ((Map) result.data).get("date_stamp")));
    }

    /**
     * Checks an SMS code for a phone number. No organization id is sent.
     */
    public Observable<HttpResult<String>> verifySms(String country_code, String mobile, String sms_code) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("country_code", country_code);
        params.put("mobile", mobile);
        params.put("sms_code", sms_code);

        return api.smsCodeVerify(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Searches organizations by keyword, without an organization id.
     */
    public Observable<HttpResult<ArrayList<OrgInfo>>> searchOrgs(String keyword) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("keyword", keyword);

        return api.searchOrganization(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Sends no body. The WeChat link of the logged-in account is removed on the server only;
     * SharedPrefs is not touched.
     */
    public Observable<HttpResult<String>> unbindWechat() {
        return api.wechatUnlink()
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Deletes the site on the server only. The local SiteDao row stays until getSiteList or
     * getSiteGroups runs with an empty keyword, which deletes all stored sites.
     */
    public Observable<HttpResult<String>> deleteSite(long site_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("site_id", site_id);

        return api.deleteSite(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Reads the siteCount endpoint for the current organization and returns its payload as a
     * string map.
     */
    public Observable<HttpResult<Map<String, String>>> getDashboardData() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.siteCount(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }


    /**
     * Only the digest from encryptPassword is sent, under password_transmit, with no organization
     * id. modifyPassword further down posts to the same endpoint with params built by the caller.
     */
    public Observable<HttpResult<String>> updatePassword(String password) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("password_transmit", encryptPassword(password));
        return api.modifyPassword(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * HttpResultMapper unwraps the payload, and its status entry is cast to Integer after the
     * thread switch. checkLabelSerial is an alias.
     */
    public Observable<Integer> getLabelStatus(String label_serial_number) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("label_serial_number", label_serial_number);
        return api.labelStatus(params)
                .map(new HttpResultMapper<>())
                .compose(schedulers())
                .map(result -> ((Integer) result.get("status")));
    }
    public Observable<Integer> checkLabelSerial(String label_serial_number) { return getLabelStatus(label_serial_number); }

    /**
     * Fetches the organization summary for one day stamp.
     */
    public Observable<HttpResult<StatisticsInfo>> getStatistics(long day_stamp) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("date_stamp", day_stamp);
        return api.organizationSummary(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * HttpResultMapper unwraps directly to PathInfo, so subscribers see only the path and never
     * the code or the message.
     */
    public Observable<PathInfo> getPathDetail(long path_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("path_id", path_id);
        return api.pathInfo(params)
                .map(new HttpResultMapper<>())
                .compose(schedulers());
    }

    /**
     * Searches users by keyword within the current organization. searchUser is an alias.
     */
    public Observable<HttpResult<ArrayList<UserInfo>>> searchUsers(String keyword) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("keyword", keyword);
        return api.searchUser(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<ArrayList<UserInfo>>> searchUser(String keyword) { return searchUsers(keyword); }

    /**
     * Sends the same body to the same register endpoint as registerUser further down. The password
     * is turned into its digest before it is sent.
     */
    public Observable<HttpResult<String>> registerAccount(String country_code, String mobile, String pwd, String sms_code) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("country_code", country_code);
        params.put("mobile", mobile);
        params.put("password_transmit", encryptPassword(pwd));
        params.put("sms_code", sms_code);
        return api.register(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Sends the id as a string to the deleteInspection endpoint. The deleteInspection method below
     * delegates here.
     */
    public Observable<HttpResult<String>> getInspectionDetail(long inspection_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("inspection_id", inspection_id + "");
        return api.deleteInspection(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<String>> deleteInspection(long inspection_id) { return getInspectionDetail(inspection_id); }

    /**
     * Stamps the organization id onto the caller's params and posts them to configure.
     */
    public Observable<HttpResult<String>> updateOrg(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.configure(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    /**
     * The argument is cast to SafeJsonObject, so passing a plain JSONObject throws a
     * ClassCastException before any request is built.
     */
    public Observable<HttpResult<String>> updateOrganization(JSONObject params) { return updateOrg((SafeJsonObject) params); }

    /**
     * Builds a one-field body for updateOrg. For example, key name with value X gives
     * organization_id, name=X and, once updateOrg runs, current_organization_id. A key of
     * organization_id replaces the id put just before it, and a key of current_organization_id is
     * overwritten by updateOrg.
     */
    public Observable<HttpResult<String>> updateOrgSetting(long organization_id, String key, String value) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("organization_id", organization_id);
        params.put(key, value);
        return updateOrg(params);
    }

    /**
     * Returns the plain group list without caching, unlike the keyword overload further down,
     * which rewrites SiteGroupDao.
     */
    public Observable<HttpResult<ArrayList<SiteGroupInfo>>> getSiteGroups() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.groupList(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the caller's params, stamped with the organization id, to the editAlarm endpoint and
     * returns a single DeviceInfo.
     */
    public Observable<HttpResult<DeviceInfo>> getDevices(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.editAlarm(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Pages through the applications to join the current organization, one page number per call.
     */
    public Observable<HttpResult<ArrayList<ApplyInfo>>> getApplyList(int page) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("page", page);
        return api.approveList(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Pages through like records for the current organization.
     */
    public Observable<HttpResult<ArrayList<MemberInfo>>> getLikeRecords(int page) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("page", page);
        return api.likedList(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());

    }

    /**
     * As in getMemberInfo, member_id is sent as a string. MemberDao is not updated.
     */
    public Observable<HttpResult<String>> removeMember(long member_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("member_id", member_id + "");
        return api.deleteMember(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * With an empty keyword this is a full reload: every stored inspection is deleted before each
     * returned type's inspections are saved. A non-empty keyword only adds or updates the matches.
     * The writes run on the io thread after the item is handed on. The two aliases below call this
     * method.
     */
    public Observable<HttpResult<ArrayList<InspectionType>>> searchInspectionTypes(String keyword) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("keyword", keyword);
        return api.categoryInspectionOptionList(params)
                .map(new HttpResultChecker<>())
                .doAfterNext(result -> {
                    if (TextUtils.isEmpty(keyword)) {
                        InspectionDao.deleteAll();
                    }
                    for (InspectionType type : result.data) {
                        InspectionDao.saveAll(type.inspections);
                    }
                })
                .compose(schedulers());
    }
    public Observable<HttpResult<ArrayList<InspectionType>>> searchInspectionGroups(String keyword) { return searchInspectionTypes(keyword); }
    public Observable<HttpResult<ArrayList<InspectionType>>> getInspectionGroups(String keyword) { return searchInspectionTypes(keyword); }

    /**
     * include_system goes out as 1 or 0, together with an empty keyword. Unlike
     * searchInspectionTypes, nothing is stored.
     */
    public Observable<HttpResult<ArrayList<InspectionGroup>>> getInspectionGroups(boolean include_system) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("keyword", "");
        params.put("include_system", include_system ? 1 : 0);
        return api.inspectionGroups(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Creates an inspection category with the given name and returns the new group. Nothing is
     * cached.
     */
    public Observable<HttpResult<InspectionGroup>> addInspectionGroup(String name) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("name", name);
        return api.createInspectionCategory(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }


    /**
     * Posts alarm_id and state to resetAlarmState.
     */
    public Observable<HttpResult<String>> updateDeviceState(long alarm_id, int state) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("alarm_id", alarm_id);
        params.put("state", state);
        return api.resetAlarmState(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Reads a problem and falls back to the local copy when offline. The fallback result carries
     * no data. The last step replaces the data of every result with ProblemDao.getProblem, after
     * any network result with noCache set has been converted and saved.
     */
    public Observable<HttpResult<ProblemInfo>> getProblemDetail(long problem_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("problem_id", problem_id);
        return api.problemInfo(params)
                // 无网络且本地有缓存时使用本地数据
                .onErrorResumeNext(throwable -> {
                    HttpResult<ProblemInfo> result = new HttpResult<>();
                    if (!NetworkUtils.isNetworkConnected(AppInitializer.appContext)) {
                        result.code = 0;
                        result.noCache = false;

                        // The offline fallback is used only when ProblemDao already holds this
                        // problem. Otherwise, and whenever the device is online, the original
                        // error is passed on.
                        if (ProblemDao.hasProblem(problem_id)) {
                            return Observable.just(result);
                        }
                    }
                    return Observable.error(throwable);
                })
                .map(new HttpResultChecker<>())
                .doAfterNext(result -> {
                    // convert() is called on the server data before it is saved. The offline
                    // result has noCache false and null data, so it skips this block.
                    if (result.noCache) {
                        ProblemInfo problemInfo = result.data;
                        problemInfo.convert();
                        ProblemDao.saveProblem(problemInfo);
                    }
                    // This runs for both branches, so the result ends up holding the stored row
                    // rather than the raw server object.
                    result.data = ProblemDao.getProblem(problem_id);
                })
                .compose(schedulers());
    }

    /**
     * A null or empty token returns without any request. Otherwise the call is fire-and-forget: a
     * BaseSubscriber consumes the result and the caller gets nothing back.
     */
    public void registerPushToken(String token) {
        if (TextUtils.isEmpty(token)) return;
        SafeJsonObject params = SafeJsonObject.create();
        params.put("regid", token);
        api.updateRegid(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers())
                .subscribe(new BaseSubscriber<>());
    }

    /**
     * Posts the caller's params, stamped with the organization id, to editTemporaryTask.
     */
    public Observable<HttpResult<String>> submitForm(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.editTemporaryTask(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }


    /**
     * Transformer for callers on the UI thread: the work and the disposal run on io, and the
     * results arrive on the Android main thread. asyncSchedulers returns this one as well.
     */
    public static <T> SchedulerTransformer<T> schedulers() {
        return new SchedulerTransformer<T>(AndroidSchedulers.mainThread());
    }

    /**
     * Keeps delivery on io for callers that continue with background work. The six aliases below,
     * from applySchedulers to transformResult, all return this one.
     */
    public static <T> SchedulerTransformer<T> ioSchedulers() {
        return new SchedulerTransformer<T>(Schedulers.io());
    }

    public static <T> SchedulerTransformer<T> asyncSchedulers() { return schedulers(); }
    public static <T> SchedulerTransformer<T> applySchedulers() { return ioSchedulers(); }
    public static <T> SchedulerTransformer<T> applyIoScheduler() { return ioSchedulers(); }
    public static <T> SchedulerTransformer<T> ioScheduler() { return ioSchedulers(); }
    public static <T> SchedulerTransformer<T> ioThread() { return ioSchedulers(); }
    public static <T> SchedulerTransformer<T> backgroundScheduler() { return ioSchedulers(); }
    public static <T> SchedulerTransformer<T> transformResult() { return ioSchedulers(); }

    /**
     * Implements both transformer interfaces, so a single instance can be passed to compose on an
     * Observable or on a Flowable. Both apply methods chain the same three operators; only the
     * observeOn target differs between instances.
     */
    private static class SchedulerTransformer<T> implements FlowableTransformer<T, T>, ObservableTransformer<T, T> {
        /**
         * The scheduler that receives results. It is set once in the constructor and never
         * changed.
         */
        private Scheduler scheduler;

        public SchedulerTransformer(Scheduler scheduler) {
            this.scheduler = scheduler;
        }

        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            // subscribeOn(io) moves the blocking Retrofit call off the caller's thread.
            // unsubscribeOn(io) makes disposal, which cancels the HTTP call, run there too.
            return upstream.subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(scheduler);
        }

        @Override
        public Publisher<T> apply(Flowable<T> upstream) {
            return upstream.subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(scheduler);
        }
    }

    /**
     * Fetches path counts for the current organization as a string map.
     */
    public Observable<HttpResult<Map<String, String>>> getPathCount() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));

        return api.pathCount(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Deletes a temporary task on the server only. The local task rows are not removed here;
     * getTemporaryTask removes them when the server answers 23139.
     */
    public Observable<HttpResult<String>> deleteTemporaryTask(long task_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("task_id", task_id);

        return api.deleteTemporaryTask(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Fetches one device by id through alarmInfo.
     */
    public Observable<HttpResult<DeviceInfo>> getDeviceDetail(long id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("id", id);

        return api.alarmInfo(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    /**
     * The payload is cast to a raw Map, and its count entry is read as Integer after the thread
     * switch. A missing count makes map return null, which ends the stream with an error. The two
     * aliases below call this method.
     */
    public Observable<Integer> checkUnpaidOrders() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.unpaidOrderCount(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers())
                .map(result -> (Integer) ((Map) result.data).get("count"));
    }
    public Observable<Integer> getUnpaidOrder() { return checkUnpaidOrders(); }
    public Observable<Integer> getUnpaidOrders() { return checkUnpaidOrders(); }

    /**
     * Posts the caller's params, stamped with the organization id, to editOrder and returns the
     * updated order.
     */
    public Observable<HttpResult<OrderInfo>> updateOrder(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.editOrder(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Sends an empty week_days array on every call. The one-argument overload below passes day
     * stamp 0.
     */
    public Observable<HttpResult<ArrayList<PlanInfo>>> getPlanList(long day_stamp, int page) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("date_stamp", day_stamp);
        params.put("week_days", new JSONArray());
        params.put("page", page);

        return api.planList(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());

    }
    public Observable<HttpResult<ArrayList<PlanInfo>>> getPlanList(int page) { return getPlanList(0L, page); }


    /**
     * Lists recent patrol members for the current organization. Nothing is cached.
     */
    public Observable<HttpResult<ArrayList<RecentMemberInfo>>> getRecentMembers() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));

        return api.recentPatrol(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Same pattern as getLabelStatus, for a QR code serial: the status entry of the unwrapped
     * payload is cast to Integer.
     */
    public Observable<Integer> checkQrcodeSerial(String qrcode_serial_number) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("qrcode_serial_number", qrcode_serial_number);
        return api.qrcodeStatus(params)
                .map(new HttpResultMapper<>())
                .compose(schedulers())
                .map(result -> (Integer) result.get("status"));
    }

    /**
     * The plan id goes out under the key instruction_id.
     */
    public Observable<HttpResult<PlanInfo>> getPlanDetail(long instruction_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("instruction_id", instruction_id);

        return api.planInfo(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Also started in the background, with no caller waiting, by refreshUserInfo and
     * refreshUserInfoIfNeeded. getLevelSummary is an alias.
     */
    public Observable<HttpResult<LevelInfo>> getLevelInfo() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));

        return api.pointLevel(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<LevelInfo>> getLevelSummary() { return getLevelInfo(); }

    /**
     * Puts one field with a dynamic key next to the organization id. A key named
     * current_organization_id replaces the stamped id, because it is put afterwards.
     */
    public Observable<HttpResult<String>> updateMemberField(String key, String value) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put(key, value);

        return api.updateMemberInfo(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Creates a group and returns it. SiteGroupDao is not updated. addSiteGroup is an alias.
     */
    public Observable<HttpResult<SiteGroupInfo>> createSiteGroup(String name) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("name", name);

        return api.createGroup(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<SiteGroupInfo>> addSiteGroup(String name) { return createSiteGroup(name); }

    /**
     * Same status lookup as for labels and QR codes, for a Bluetooth serial number.
     */
    public Observable<Integer> checkBluetoothSerial(String bluetooth_serial_number) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("bluetooth_serial_number", bluetooth_serial_number);
        return api.bluetoothStatus(params)
                .map(new HttpResultMapper<>())
                .compose(schedulers())
                .map(result -> (Integer) result.get("status"));
    }

    /**
     * Requests WeChat payment parameters for an order as a string map. checkPayResult reads the
     * payment status for the same serial.
     */
    public Observable<HttpResult<Map<String, String>>> createWechatOrder(String order_serial_number) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("order_serial_number", order_serial_number);
        return api.payWechat(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Sends the password only as its digest. The returned token is stored under user_token before
     * delivery. Unlike loginByWechatCode, the saved credentials used by loginCached are left as
     * they are. A result with null data fails at the token read.
     */
    public Observable<HttpResult<UserInfo>> loginByAccount(String country_code, String account, String password) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("country_code", country_code);
        params.put("account", account);
        params.put("password_transmit", encryptPassword(password));

        return api.login(params)
                .map(new HttpResultChecker<>())
                .doOnNext(userInfoHttpResult -> {
                    SharedPrefs.putString("user_token",
                            userInfoHttpResult.data.token);
                })
                .compose(schedulers());
    }

    /**
     * Sends the same request as createSite, with the caller's params stamped with the organization
     * id.
     */
    public Observable<HttpResult<SiteInfo>> addSite(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.createSite(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the caller's params to editSite and returns the edited site. SiteDao is not updated.
     */
    public Observable<HttpResult<SiteInfo>> updateSite(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.editSite(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the caller's params to createTask. addDayTask is an alias.
     */
    public Observable<HttpResult<String>> createTask(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.createTask(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());

    }
    public Observable<HttpResult<String>> addDayTask(SafeJsonObject params) { return createTask(params); }

    /**
     * Posts to createPlan. addPlan is an alias.
     */
    public Observable<HttpResult<String>> addWeekTask(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.createPlan(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<String>> addPlan(SafeJsonObject params) { return addWeekTask(params); }

    /**
     * Posts the caller's params to createTemporaryTask. No local task rows are written.
     */
    public Observable<HttpResult<String>> addTempTask(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.createTemporaryTask(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the caller's params to editTask. The local TaskDao copy is refreshed only by a later
     * fetch.
     */
    public Observable<HttpResult<String>> updateTask(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.editTask(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Fetches one order by its serial number.
     */
    public Observable<HttpResult<OrderInfo>> getOrderDetail(String order_serial_number) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("order_serial_number", order_serial_number);
        return api.orderInfo(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the caller's params to the submitTask endpoint. submitTaskCall is the blocking
     * counterpart.
     */
    public Observable<HttpResult<String>> submitSitePatrol(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.submitTask(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the caller's params to skipTaskSite. skipTaskSiteCall is the blocking counterpart.
     */
    public Observable<HttpResult<String>> skipSite(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.skipTaskSite(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the caller's params to renewal and returns the resulting order.
     */
    public Observable<HttpResult<OrderInfo>> submitDaysOrder(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.renewal(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());

    }

    /**
     * Sends only the given key and value to updateInfo, with no organization id, so it changes
     * account-level fields rather than member fields.
     */
    public Observable<HttpResult<String>> updateProfile(String key, String value) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put(key, value);
        return api.updateInfo(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Deletes a path on the server. No local store holds paths on their own here, so nothing else
     * is changed.
     */
    public Observable<HttpResult<String>> deletePath(long path_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("path_id", path_id);
        return api.deletePath(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * The plan id goes out under instruction_id, as in getPlanDetail.
     */
    public Observable<HttpResult<String>> deletePlan(long instruction_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("instruction_id", instruction_id);
        return api.deletePlan(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Deletes a task on the server only. TaskDao, TaskListDao and SiteLogDao are left as they are.
     */
    public Observable<HttpResult<String>> deleteTask(long task_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("task_id", task_id);
        return api.deleteTask(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    public Observable<HttpResult<NoticeInfo>> announcement(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.announcement().map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Fetches the task alarm list. On error it retries up to five times while a network is
     * available, pausing one second before each retry; with no network the first error goes
     * straight through. After delivery, each listed task is refreshed with a blocking call: type 1
     * through syncTaskInfo and type 5 through getTemporaryTask.
     */
    public Observable<HttpResult<ArrayList<TaskInfo>>> getTaskAlarms() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));

        return api.taskAlarm(params).retry(5, throwable -> {
            if (NetworkUtils.isNetworkAvailable()) {
                // The sleep blocks the io thread the retry runs on. An interrupt makes the
                // predicate throw, which ends the stream with an error.
                Thread.sleep(1000);
                return true;
            }
            return false;
        })
                .map(new HttpResultChecker<>())
                .doAfterNext(result -> {
                    // This stage comes before compose, so it runs on the io thread, where blocking
                    // execute() calls do not hit the main-thread network check. Each task's
                    // failure is caught and printed, so the remaining tasks still sync.
                    for (TaskInfo taskInfo : result.data) {
                        try {
                            long organizationId = SharedPrefs.getLong("user_org_id");
                            if (taskInfo.type == 1) {
                                syncTaskInfo(organizationId, taskInfo.task_id);
                            } else if (taskInfo.type == 5) {
                                getTemporaryTask(organizationId, taskInfo.task_id);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .compose(schedulers());

    }

    /**
     * Posts the caller's params, stamped with the organization id, to editPlan.
     */
    public Observable<HttpResult<String>> editPlan(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.editPlan(params).map(new HttpResultChecker<>()).compose(schedulers());
    }

    /**
     * Fetches the danger summary for a day stamp. getMonthlyDangerInfo is an alias.
     */
    public Observable<HttpResult<MonthlyReportDangerInfo>> getDangerInfo(long day_stamp) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("date_stamp", day_stamp);
        return api.dangerSite(params).map(new HttpResultChecker<>()).compose(schedulers());
    }
    public Observable<HttpResult<MonthlyReportDangerInfo>> getMonthlyDangerInfo(long day_stamp) { return getDangerInfo(day_stamp); }

    /**
     * Fetches the login point reward for the current organization.
     */
    public Observable<HttpResult<LevelInfo>> getLoginPoint() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.loginPoint(params).map(new HttpResultChecker<>()).compose(schedulers());
    }

    /**
     * The device id goes out under the key id, not alarm_id.
     */
    public Observable<HttpResult<String>> deleteDevice(long alarm_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("id", alarm_id);
        return api.deleteAlarm(params).map(new HttpResultChecker<>()).compose(schedulers());
    }

    /**
     * Mirrors a page of the server's task list into TaskListDao for that day and page, but only
     * for results flagged noCache. This runs before delivery, on the io thread.
     */
    public Observable<HttpResult<ArrayList<TaskInfo>>> getTaskList(final long day_stamp, int page) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("date_stamp", day_stamp);
        params.put("page", page);

        return api.taskList(params)
                .map(new HttpResultChecker<>())
                .doOnNext(result -> {
                    if (result.noCache) {
                        TaskListDao.syncTaskList(day_stamp, page, result.data);
                    }
                })
                .compose(schedulers());
    }

    /**
     * Lists recently patrolled departments. Nothing is cached.
     */
    public Observable<HttpResult<ArrayList<RecentDepartmentInfo>>> getRecentDepartments() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.recentDepartmentPatrol(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Blocks the calling thread, so it must not run on the main thread. The method returns
     * nothing, so the caller can only notice an exception thrown by execute() or by
     * HttpResultChecker.
     */
    public void submitTaskCall(JSONObject object) throws Exception {
        Response<HttpResult<String>> response = api.submitTaskCall(object).execute();
        HttpResult<String> result = response.body();
        HttpResultChecker<String> checker = new HttpResultChecker<>();
        checker.apply(result);
    }

    /**
     * Pages through joinRecord without an organization id.
     */
    public Observable<HttpResult<ArrayList<ApplyInfo>>> getJoinRecord(int page) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("page", page);

        return api.joinRecord(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Builds a new HttpResult<Integer> from the pay_status entry of the payload, copying only the
     * code. A status of 2 starts a background getOrgServiceInfo. A missing status leaves data null
     * and starts nothing.
     */
    public Observable<HttpResult<Integer>> checkPayResult(String order_serial_number) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("order_serial_number", order_serial_number);
        return api.payStatus(params)
                .map(new HttpResultChecker<>())
                .map(result1 -> {
                    HttpResult<Integer> result2 = new HttpResult<>();
                    result2.code = result1.code;
                    result2.data = (Integer) ((Map) result1.data).get("pay_status");
                    // 支付成功后刷新服务状态
                    if (result2.data != null && result2.data == 2) {
                        getOrgServiceInfo().subscribe(new BaseSubscriber<>());
                    }
                    return result2;
                })
                .compose(schedulers());
    }

    /**
     * Same endpoint as updatePassword, but the caller supplies the body, and nothing here passes a
     * password through encryptPassword.
     */
    public Observable<HttpResult<String>> modifyPassword(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));

        return api.modifyPassword(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Requests an SMS code for the number through smsCode, with no organization id.
     */
    public Observable<HttpResult<String>> sendInviteCode(String country_code, String mobile) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("country_code", country_code);
        params.put("mobile", mobile);

        return api.smsCode(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * The argument is sent as unionid to userWechatLink.
     */
    public Observable<HttpResult<String>> bindWechatUnion(String code) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("unionid", code);

        return api.userWechatLink(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Loads groups together with their sites, retrying up to times while online. With an empty
     * keyword the stored sites and groups are wiped and replaced. With a keyword the matches are
     * merged in, and each returned group gets needExpand true. This stage follows compose, so it
     * runs on the main thread after the subscriber has handled the item.
     */
    public Observable<HttpResult<ArrayList<SiteGroupInfo>>> getSiteGroups(String keyword, int times) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("keyword", keyword);

        return api.groupSiteList(params)
                .retry(times, throwable -> {
                    if (NetworkUtils.isNetworkAvailable()) {
                        Thread.sleep(1000);
                        return true;
                    }
                    return false;
                })
                .map(new HttpResultChecker<>())
                .compose(schedulers())
                .doAfterNext(result -> {
                    // Example: keyword gate gives expand true, keeps the existing rows and only
                    // saves the matches. An empty keyword gives expand false, clears SiteDao and
                    // SiteGroupDao, and saves everything returned.
                    boolean expand = !TextUtils.isEmpty(keyword);
                    if (TextUtils.isEmpty(keyword)) {
                        SiteDao.deleteAllSites();
                        SiteGroupDao.clearSiteGroups();
                    }
                    SiteGroupDao.saveSiteGroups(result.data);
                    for (SiteGroupInfo groupInfo : result.data) {
                        SiteDao.saveSites(groupInfo.sites);
                        groupInfo.needExpand = expand;
                    }
                });
    }
    public Observable<HttpResult<ArrayList<SiteGroupInfo>>> searchSiteGroups(String keyword, int times) { return getSiteGroups(keyword, times); }

    /**
     * Marks all messages of one type as read. Nothing local is changed.
     */
    public Observable<HttpResult<String>> readAllMessages(int type) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("type", type);

        return api.readAll(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * A blocking call like submitTaskCall, but it returns the body after HttpResultChecker has
     * seen it, so the caller can read the message.
     */
    public HttpResult<String> temporarySubmitCall(JSONObject object) throws Exception {
        Response<HttpResult<String>> response = api.temporarySubmitCall(object).execute();
        HttpResult<String> result = response.body();
        HttpResultChecker<String> checker = new HttpResultChecker<>();
        checker.apply(result);
        return result;
    }

    /**
     * Fetches the to-do list. Before delivery, on the io thread, each listed task is refreshed
     * with a blocking syncTaskInfo or getTemporaryTask call according to its type. Unlike
     * getTaskAlarms, there is no retry, and the organization id is read again for each task.
     */
    public Observable<HttpResult<ArrayList<TaskInfo>>> refreshTaskList() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));

        return api.todoList(params)
                .map(new HttpResultChecker<>())
                .doOnNext(result -> {
                    for (TaskInfo taskInfo : result.data) {
                        try {
                            if (taskInfo.type == 1) {
                                syncTaskInfo(SharedPrefs.getLong("user_org_id"), taskInfo.task_id);
                            } else if (taskInfo.type == 5) {
                                getTemporaryTask(SharedPrefs.getLong("user_org_id"), taskInfo.task_id);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .compose(schedulers());
    }

    public Observable<TrialCodeInfo> getTrialCodeInfo(String trial_code) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("trial_code", trial_code);
        return api.trialInfo(params)
                .map(new HttpResultMapper<>())
                .map(result -> {
                    // The unwrapped payload is wrapped in a JSONObject and read with the throwing
                    // getters. A missing partner or trial object, or a missing name, mobile, month
                    // or site_limit, raises a JSONException that ends the stream with an error.
                    JSONObject object = new JSONObject(result);
                    TrialCodeInfo info = new TrialCodeInfo();
                    JSONObject partner = object.getJSONObject("partner");
                    info.partner_name = partner.getString("name");
                    info.partner_mobile = partner.getString("mobile");
                    JSONObject trial = object.getJSONObject("trial");
                    info.month = trial.getInt("month");
                    info.site_limit = trial.getInt("site_limit");
                    return info;
                })
                .compose(schedulers());
    }

    /**
     * Requests Alipay order data as a string for the given order serial. checkPayResult reads the
     * outcome.
     */
    public Observable<HttpResult<String>> createAliPayOrder(String order_serial_number) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("order_serial_number", order_serial_number);
        return api.payAlipay(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Returns the log stamps for the month of the given day stamp.
     */
    public Observable<HttpResult<ArrayList<LogStampInfo>>> getMonthLogStamps(long day_stamp) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("date_stamp", day_stamp);

        return api.dailyCalendar(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the caller's params to drawProblem. receiveProblem builds the same request from its
     * arguments.
     */
    public Observable<HttpResult<String>> assistProblemCall(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));

        return api.drawProblem(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Sends the problem and the target department to transferProblem.
     */
    public Observable<HttpResult<String>> transferProblem(long problem_id, long target_department_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("problem_id", problem_id);
        params.put("target_department_id", target_department_id);

        return api.transferProblem(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Reads invitation service info and checks it after delivery. A missing partner or an empty
     * goods list throws ApiException. Otherwise the invitation code is copied onto the info and
     * its goods are converted in place.
     */
    public Observable<HttpResult<OrgServiceInfo>> getInviteCodeInfo(String invitation_code) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("invitation_code", invitation_code);
        return api.invitationInfo(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers())
                .doAfterNext(result -> {
                    // This runs on the main thread after the subscriber has received the item,
                    // because it follows compose. An exception thrown here reaches the subscriber
                    // as an error after that item.
                    OrgServiceInfo serviceInfo = result.data;
                    if (serviceInfo.partner == null) {
                        throw new ApiException("获取不到合伙人的基本信息");
                    }
                    if (serviceInfo.goods_list != null && serviceInfo.goods_list.size() > 0) {
                        serviceInfo.invitation_code = invitation_code;
                        serviceInfo.convertGoodsInfo();
                    } else {
                        throw new ApiException("获取不到相关商品信息");
                    }
                });
    }

    /**
     * Creates a department by name. DepartmentDao is not updated until getDepartments or
     * searchDepartments reloads it.
     */
    public Observable<HttpResult<DepartmentInfo>> addDepartment(String name) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("name", name);
        return api.createDepartment(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the caller's params to createBoard.
     */
    public Observable<HttpResult<String>> addPassiveDayTask(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.createBoard(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the caller's params to the submitPatrol endpoint.
     */
    public Observable<HttpResult<String>> submitSiteLog(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.submitPatrol(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the caller's params to the temporarySubmit endpoint. temporarySubmitCall is the
     * blocking counterpart.
     */
    public Observable<HttpResult<String>> submitPatrol(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.temporarySubmit(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Sends the same body to the same register endpoint as registerAccount, with the password
     * digest.
     */
    public Observable<HttpResult<String>> registerUser(String country_code, String mobile, String pwd, String sms_code) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("country_code", country_code);
        params.put("mobile", mobile);
        params.put("password_transmit", encryptPassword(pwd));
        params.put("sms_code", sms_code);

        return api.register(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Sends the new password as its digest, together with the SMS code and phone number, with no
     * organization id.
     */
    public Observable<HttpResult<String>> resetPassword(String country_code, String mobile, String pwd, String sms_code) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("country_code", country_code);
        params.put("mobile", mobile);
        params.put("password_transmit", encryptPassword(pwd));
        params.put("sms_code", sms_code);

        return api.resetPassword(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Pages through missed site logs for a day. canExpand is called on each entry after delivery,
     * before the thread switch.
     */
    public Observable<HttpResult<ArrayList<SiteLogInfo>>> getSiteMissLogs(long date_stamp, int page) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("date_stamp", date_stamp);
        params.put("page", page);

        return api.omissionSiteLog(params)
                .map(new HttpResultChecker<>())
                .doAfterNext(result -> {
                    for (SiteLogInfo logInfo : result.data) {
                        logInfo.canExpand();
                    }
                })
                .compose(schedulers());
    }

    /**
     * Blocking counterpart of skipSite. It returns nothing, so only exceptions tell the caller
     * anything.
     */
    public void skipTaskSiteCall(JSONObject object) throws Exception {
        Response<HttpResult<String>> response = api.skipTaskSiteCall(object).execute();
        HttpResult<String> result = response.body();
        HttpResultChecker<String> checker = new HttpResultChecker<>();
        checker.apply(result);
    }

    /**
     * The payload is cast to String and parsed into a JSONArray on the main thread; a payload that
     * is not an array string ends the stream with an error. getOrderConfig is an alias.
     */
    public Observable<JSONArray> getOrgConfig() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.globalConfig(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers())
                .map(result -> new JSONArray((String) result.data));
    }
    public Observable<JSONArray> getOrderConfig() { return getOrgConfig(); }

    /**
     * Fetches the service status, then runs three steps on the main thread after delivery. First,
     * a changed service_expire is stored and org_service_change is broadcast: for example, stored
     * 100 and received 200 stores 200 and sends the broadcast. Second, a missing partner is
     * replaced with an empty PartnerInfo. Third, a null or empty goods_list throws ApiException;
     * otherwise the goods are converted.
     */
    public Observable<HttpResult<OrgServiceInfo>> getOrgServiceInfo() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.organizationStatus(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers())
                .doAfterNext(result -> {
                    OrgServiceInfo serviceInfo = result.data;
                    long prev = SharedPrefs.getLong("org_service_expire");
                    long now = serviceInfo.service_expire;
                    if (prev != now) {
                        SharedPrefs.putLong("org_service_expire", now);
                        AppInitializer.appContext.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.org_service_change"));
                    }
                    // Unlike getInviteCodeInfo, a missing partner is not an error here; an empty
                    // PartnerInfo is put in its place.
                    if (serviceInfo.partner == null) {
                        serviceInfo.partner = new PartnerInfo();
                    }
                    if (serviceInfo.goods_list != null && serviceInfo.goods_list.size() > 0) {
                        serviceInfo.convertGoodsInfo();
                    } else {
                        throw new ApiException("获取不到项目相关信息");
                    }
                });
    }

    /**
     * Deletes a department on the server. DepartmentDao is not updated.
     */
    public Observable<HttpResult<String>> deleteDepartment(long department_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("department_id", department_id);
        return api.deleteDepartment(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Lists order modules for the current organization. getOrgFunctions is an alias.
     */
    public Observable<HttpResult<ArrayList<OrderModuleInfo>>> getOrderModules() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));

        return api.moduleFunctionList(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<ArrayList<OrderModuleInfo>>> getOrgFunctions() { return getOrderModules(); }

    /**
     * Links a WeChat unionid to a phone account. The password digest is added only when pwd is
     * non-empty. On success the token is stored, and the saved credentials are dropped when the
     * user id differs from user_id, the same rule as loginByWechatCode. These writes run on the io
     * thread after the item has been handed on.
     */
    public Observable<HttpResult<UserInfo>> bindWeChatAccount(String unionid, String country_code,
                                                  String mobile, String sms_code, String pwd) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("unionid", unionid);
        params.put("country_code", country_code);
        params.put("mobile", mobile);
        params.put("sms_code", sms_code);
        if (!TextUtils.isEmpty(pwd)) {
            params.put("password_transmit", encryptPassword(pwd));
        }

        return api.accountWechatLink(params)
                .map(new HttpResultChecker<>())
                .doAfterNext(userInfoHttpResult -> {
                    SharedPrefs.putString("user_token",
                            userInfoHttpResult.data.token);
                    // 判断是不是需要保存登录
                    if (userInfoHttpResult.data.id != SharedPrefs.getLong("user_id")) {
                        SharedPrefs.remove("user_country_code");
                        SharedPrefs.remove("user_account");
                        SharedPrefs.remove("user_pwd");
                    }
                })
                .compose(schedulers());
    }

    /**
     * Executes commentCall synchronously and returns the body after HttpResultChecker has seen it,
     * so it must run off the main thread.
     */
    public HttpResult<CommentInfo> submitComment(JSONObject object) throws Exception {
        Response<HttpResult<CommentInfo>> response = api.commentCall(object).execute();
        HttpResult<CommentInfo> result = response.body();
        HttpResultChecker<CommentInfo> checker = new HttpResultChecker<>();
        checker.apply(result);
        return result;
    }

    /**
     * Posts the caller's params to the deploy endpoint and returns the order.
     */
    public Observable<HttpResult<OrderInfo>> submitOrder(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.deploy(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Loads sites with their inspections, retrying like getSiteGroups. An empty keyword deletes
     * every stored site first. Each returned site then has its inspections, links and row saved,
     * on the io thread after handing on. Stored groups and inspections are not cleared here. The
     * two aliases below call this method.
     */
    public Observable<HttpResult<ArrayList<SiteInfo>>> getSiteList(String keyword, int times) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("keyword", keyword);

        return api.siteInspectionOptionList(params)
                .retry(times, throwable -> {
                    if (NetworkUtils.isNetworkAvailable()) {
                        Thread.sleep(1000);
                        return true;
                    }
                    return false;
                })
                .map(new HttpResultChecker<>())
                .doAfterNext(result -> {
                    if (TextUtils.isEmpty(keyword)) {
                        SiteDao.deleteAllSites();
                    }
                    for (SiteInfo siteInfo : result.data) {
                        InspectionDao.saveAll(siteInfo.inspections);
                        SiteInspectionDao.saveInspections(siteInfo);
                        SiteDao.saveSite(siteInfo);
                    }
                })
                .compose(schedulers());
    }
    public Observable<HttpResult<ArrayList<SiteInfo>>> searchSites(String keyword, int times) { return getSiteList(keyword, times); }
    public Observable<HttpResult<ArrayList<SiteInfo>>> getSites(String keyword, int times) { return getSiteList(keyword, times); }

    /**
     * Renames a group on the server. SiteGroupDao is not updated. renameSiteGroup is an alias.
     */
    public Observable<HttpResult<String>> editGroup(long group_id, String name) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("group_id", group_id);
        params.put("name", name);

        return api.editGroup(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<String>> renameSiteGroup(long group_id, String name) { return editGroup(group_id, name); }

    /**
     * Returns the MD5 of the password with a fixed suffix appended, so the same input always gives
     * the same digest. Every method here that sends password_transmit goes through this one. It is
     * protected, so a subclass override changes the digest for all of them.
     */
    protected String encryptPassword(String pwd) {
        return Md5Utils.md5(pwd + "PASSWORD_SALT_PLACEHOLDER");
    }

    /**
     * Fetches the announcement with no request body and no organization id.
     */
    public Observable<HttpResult<NoticeInfo>> getNotice() {
        return api.announcement()
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Uploads a file with a blocking call and returns the url of the resulting SiteFile.
     * HttpResultMapper unwraps the body, so a failed upload reaches the caller as an exception.
     */
    public String uploadFileSync(File file) throws Exception {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        // The form part is named file and carries the file name. Its body streams the file from
        // disk when the request is written.
        builder.addFormDataPart("file", file.getName(),
                RequestBody.create(MediaType.parse("multipart/form-data"), file));
        Response<HttpResult<SiteFile>> files = api.uploadTempCall(builder.build()).execute();

        HttpResult<SiteFile> result = files.body();
        HttpResultMapper<SiteFile> checker = new HttpResultMapper<>();
        return checker.apply(result).url;
    }

    /**
     * Reads hardwareInfo for the current organization and returns it as OrgInfo.
     */
    public Observable<HttpResult<OrgInfo>> getOrgService() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));

        return api.hardwareInfo(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Static helper that applies getTemporaryTask's code-23139 cleanup to a result already
     * received, then runs HttpResultChecker on it. The cleanup comes first, so the local task rows
     * are removed even if the check throws.
     */
    static HttpResult handleTemporaryTaskResult(long task_id, HttpResult result) throws Exception {
        // 本地删除已不存在的任务
        if (result.code == 23139) {
            TaskListDao.deleteTaskListItem(task_id);
            TaskDao.deleteTask(task_id);
            SiteLogDao.flushTaskSiteLogs(task_id);
            SitePatrolDao.deletePatrolsByTask(task_id);
        }
        new HttpResultChecker<>().apply(result);
        return result;
    }

    /**
     * Posts the prebuilt JSONObject to createOrganization as is, with no organization id.
     * createOrg is an alias.
     */
    public Observable<HttpResult<MemberInfo>> createOrganization(JSONObject object) {
        return api.createOrganization(object)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<MemberInfo>> createOrg(JSONObject object) { return createOrganization(object); }

    /**
     * Sends the new name to editDepartment. setDepartmentKey uses the same endpoint with separate
     * key and value fields.
     */
    public Observable<HttpResult<String>> renameDepartment(long department_id, String name) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("department_id", department_id);
        params.put("name", name);
        return api.editDepartment(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Pages through the logs of one device by alarm_id.
     */
    public Observable<HttpResult<ArrayList<DeviceLogInfo>>> getDeviceLogs(long alarm_id, int page) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("alarm_id", alarm_id);
        params.put("page", page);

        return api.alarmLogList(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Blocking fetch of one task for the given organization, which need not be the current one.
     * With code 0, a task of type 1 is stored together with its path sites, as in getPathTask.
     * Code 23102 removes the task's list row, record, site logs and patrols. HttpResultMapper then
     * decides what the caller gets. syncTask is an alias.
     */
    public TaskInfo syncTaskInfo(long organization_id, long task_id) throws Exception {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", organization_id);
        params.put("task_id", task_id);
        Response<HttpResult<TaskInfo>> response = api.taskInfoCall(params).execute();
        HttpResult<TaskInfo> result = response.body();
        // Retrofit returns a null body for a non-2xx response. That case becomes an ApiException
        // and skips every local write.
        if (result != null) {
            if (result.code == 0) {
                TaskInfo taskInfo = result.data;
                if (taskInfo.type == 1) {
                    TaskListDao.saveTaskList(organization_id, taskInfo);
                    TaskDao.saveTask(organization_id, taskInfo);
                    SiteLogDao.saveTaskSiteLogs(taskInfo);
                    // 保存巡查点位
                    for (SiteInfo siteInfo : taskInfo.path.sites) {
                        InspectionDao.saveAll(siteInfo.inspections);
                        SiteInspectionDao.saveInspections(siteInfo);
                    }
                    SiteDao.saveSites(taskInfo.path.sites);
                }
            } else if (result.code == 23102) {
                // 本地删除已不存在的任务
                TaskListDao.deleteTaskListItem(task_id);
                TaskDao.deleteTask(task_id);
                SiteLogDao.flushTaskSiteLogs(task_id);
                SitePatrolDao.deletePatrolsByTask(task_id);
            }
        } else {
            throw new ApiException("操作失败");
        }
        // The mapper runs for every non-null body, so after the 23102 cleanup it still sees that
        // non-zero code and decides whether the caller gets data or an exception.
        HttpResultMapper<TaskInfo> checker = new HttpResultMapper<>();
        return checker.apply(result);
    }
    public TaskInfo syncTask(long organization_id, long task_id) throws Exception { return syncTaskInfo(organization_id, task_id); }

    /**
     * Posts site_ids and group_id to siteGroupManage. Neither SiteDao nor SiteGroupDao is updated.
     * updateSitesGroup is an alias.
     */
    public Observable<HttpResult<String>> createSiteGroupWithSites(JSONArray site_ids, long group_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("site_ids", site_ids);
        params.put("group_id", group_id);

        return api.siteGroupManage(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<String>> updateSitesGroup(JSONArray site_ids, long group_id) { return createSiteGroupWithSites(site_ids, group_id); }

    /**
     * Blocking fetch of a temporary task. Code 0 with type 5 stores the list row, task and site
     * logs. Code 23139 removes the local rows, as handleTemporaryTaskResult does. A null body
     * throws ApiException, and the mapper's result is returned. syncTaskToOrg is an alias.
     */
    public TaskInfo getTemporaryTask(long organization_id, long task_id) throws Exception {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", organization_id);
        params.put("task_id", task_id);
        Response<HttpResult<TaskInfo>> response = api.temporaryTaskInfoCall(params).execute();
        HttpResult<TaskInfo> result = response.body();
        if (result != null) {
            if (result.code == 0) {
                TaskInfo taskInfo = result.data;
                if (taskInfo.type == 5) {
                    TaskListDao.saveTaskList(organization_id, taskInfo);
                    TaskDao.saveTask(organization_id, taskInfo);
                    SiteLogDao.saveTaskSiteLogs(taskInfo);
                }
            } else if (result.code == 23139) {
                // 本地删除已不存在的任务
                TaskListDao.deleteTaskListItem(task_id);
                TaskDao.deleteTask(task_id);
                SiteLogDao.flushTaskSiteLogs(task_id);
                SitePatrolDao.deletePatrolsByTask(task_id);
            }
        } else {
            throw new ApiException("操作失败");
        }
        HttpResultMapper<TaskInfo> checker = new HttpResultMapper<>();
        return checker.apply(result);
    }
    public TaskInfo syncTaskToOrg(long organization_id, long task_id) throws Exception { return getTemporaryTask(organization_id, task_id); }

    /**
     * Observable counterpart of uploadFileSync. It builds the same multipart body, unwraps the
     * SiteFile and emits its url. uploadImage is an alias.
     */
    public Observable<String> uploadFile(File file) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        builder.addFormDataPart("file", file.getName(),
                RequestBody.create(MediaType.parse("multipart/form-data"), file));
        return api.uploadTemp(builder.build())
                .map(new HttpResultMapper<>())
                .map(siteFile -> siteFile.url)
                .compose(schedulers());
    }
    public Observable<String> uploadImage(File file) { return uploadFile(file); }

    /**
     * Posts the caller's params to editBoard.
     */
    public Observable<HttpResult<String>> updateBoard(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.editBoard(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Sends only mjid to revokeApply, with no organization id.
     */
    public Observable<HttpResult<String>> revokeApply(long mjid) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("mjid", mjid);

        return api.revokeApply(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Sends mjid and the pass flag to approveInvite as given, with no organization id.
     */
    public Observable<HttpResult<String>> handleJoinInvite(long mjid, int pass) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("mjid", mjid);
        params.put("pass", pass);

        return api.approveInvite(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the caller's JSONObject to feedback as is.
     */
    public Observable<HttpResult<String>> submitFeedback(JSONObject object) {
        return api.feedback(object)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Approves or rejects an application under the given department. updateApplyStatus passes
     * department 0.
     */
    public Observable<HttpResult<String>> approveMember(long mjid, int pass, long department_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("mjid", mjid);
        params.put("pass", pass);
        params.put("department_id", department_id);

        return api.approveApply(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<String>> updateApplyStatus(long mjid, int pass) { return approveMember(mjid, pass, 0L); }

    // 搜索路线
    public Observable<HttpResult<ArrayList<PathInfo>>> getPathListWithSites(String keyword, int page) {
        // Pages through pathSiteList for the keyword. Nothing is cached.
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("keyword", keyword);
        params.put("page", page);

        return api.pathSiteList(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Blocking counterpart of submitSiteLog. It returns nothing, so only exceptions reach the
     * caller.
     */
    public void submitPatrolCall(JSONObject json) throws Exception {
        Response<HttpResult<String>> response = api.submitPatrolCall(json).execute();
        HttpResult<String> result = response.body();
        HttpResultChecker<String> checker = new HttpResultChecker<>();
        checker.apply(result);
    }

    /**
     * Pages through boards for one day stamp. Nothing is cached.
     */
    public Observable<HttpResult<ArrayList<BoardInfo>>> getBoardList(final long day_stamp, int page) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("date_stamp", day_stamp);
        params.put("page", page);

        return api.boardList(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Scope selects the extra key: 0 adds member_id and 1 adds department_id, both from target_id.
     * Any other scope, for example 2, sends neither, so target_id is ignored.
     */
    public Observable<HttpResult<ArrayList<RankGroupInfo>>> getPatrolRankGroups(int scope,
                                                                           int period,
                                                                           long target_id,
                                                                           long date_stamp) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("scope", scope);
        params.put("period", period);
        params.put("date_stamp", date_stamp);
        if (scope == 0) {
            params.put("member_id", target_id);
        } else if (scope == 1) {
            params.put("department_id", target_id);
        }

        return api.patrolRanking(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Loads departments with their members for the given organization. The results are stored only
     * when that organization is the current one. An empty keyword first deletes all departments
     * and clears the current organization's members, making it a full replace; a keyword marks
     * each returned department needExpand and merges. getDepartmentMembers and getDepartments are
     * aliases.
     */
    public Observable<HttpResult<ArrayList<DepartmentInfo>>> searchDepartments(final long organization_id, String keyword) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", organization_id);
        params.put("keyword", keyword);

        return api.departmentMemberList(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers())
                .doAfterNext(result -> {
                    // Lists fetched for another organization are delivered but not stored, so
                    // DepartmentDao and MemberDao hold only the current organization.
                    boolean isCurrentOrg = organization_id == SharedPrefs.getLong("user_org_id");
                    if (isCurrentOrg) {
                        if (TextUtils.isEmpty(keyword)) {
                            DepartmentDao.deleteAll();
                            MemberDao.clearCurrentOrg();
                        } else {
                            for (DepartmentInfo departmentInfo : result.data) {
                                departmentInfo.needExpand = true;
                            }
                        }

                        DepartmentDao.saveAll(result.data);
                        MemberDao.saveMembers(result.data);
                    }
                });
    }
    public Observable<HttpResult<ArrayList<DepartmentInfo>>> getDepartmentMembers(long organization_id, String keyword) { return searchDepartments(organization_id, keyword); }
    public Observable<HttpResult<ArrayList<DepartmentInfo>>> getDepartments(long organization_id, String keyword) { return searchDepartments(organization_id, keyword); }
    // the members of the current organisation whose name matches, out of the department list (not stored)
    public Observable<HttpResult<ArrayList<MemberInfo>>> searchMembers(String keyword, int page) {
        // Flattening keeps the department order, and duplicates are not removed, so a member
        // listed under two departments appears twice. Code and message are copied from the
        // department result.
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("keyword", keyword);
        return api.departmentMemberList(params)
                .map(new HttpResultChecker<>())
                .map(result -> {
                    HttpResult<ArrayList<MemberInfo>> members = new HttpResult<>();
                    members.code = result.code;
                    members.message = result.message;
                    members.data = new ArrayList<>();
                    for (DepartmentInfo department : result.data) {
                        members.data.addAll(department.members);
                    }
                    return members;
                })
                .compose(schedulers());
    }

    /**
     * Sends a fixed empty keyword and page 0, and returns the device types.
     */
    public Observable<HttpResult<ArrayList<DeviceTypeInfo>>> getDeviceTypes() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("keyword", "");
        params.put("page", 0);

        return api.alarmCategoryList(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Deletes a board by task_board_id on the server only.
     */
    public Observable<HttpResult<String>> deleteBoard(long task_board_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("task_board_id", task_board_id);
        return api.deleteBoard(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Static helper that applies syncTaskInfo's code-23102 cleanup to a result already received,
     * then runs HttpResultChecker. The cleanup comes first, so the local rows are removed even if
     * the check throws.
     */
    static HttpResult handlePathTaskResult(long task_id, HttpResult result) throws Exception {
        // 本地删除已不存在的任务
        if (result.code == 23102) {
            TaskListDao.deleteTaskListItem(task_id);
            TaskDao.deleteTask(task_id);
            SiteLogDao.flushTaskSiteLogs(task_id);
            SitePatrolDao.deletePatrolsByTask(task_id);
        }
        new HttpResultChecker<>().apply(result);
        return result;
    }

    /**
     * Picks the endpoint by scope: 2 uses the organization report, 1 adds department_id and uses
     * the department report, and any other value adds member_id and uses the member report. For
     * example, scope 0 or 3 both reach memberWeeklyReport.
     */
    public Observable<HttpResult<ArrayList<WeeklyReportItem>>> getWeeklyReport(final long day_stamp, int scope, long target_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("date_stamp", day_stamp);
        if (scope == 2) {
            return api.organizationWeeklyReport(params)
                    .map(new HttpResultChecker<>())
                    .compose(schedulers());
        } else if (scope == 1) {
            params.put("department_id", target_id);
            return api.departmentWeeklyReport(params)
                    .map(new HttpResultChecker<>())
                    .compose(schedulers());
        } else {
            params.put("member_id", target_id);
            return api.memberWeeklyReport(params)
                    .map(new HttpResultChecker<>())
                    .compose(schedulers());
        }
    }

    /**
     * Executes the deleteCommentCall endpoint synchronously and returns the body after
     * HttpResultChecker has seen it.
     */
    public HttpResult<String> submitCommentCall(JSONObject object) throws Exception {
        Response<HttpResult<String>> response = api.deleteCommentCall(object).execute();
        HttpResult<String> result = response.body();
        HttpResultChecker<String> checker = new HttpResultChecker<>();
        checker.apply(result);
        return result;
    }


    /**
     * Returns the log stamps of one site for the period of the date stamp.
     */
    public Observable<HttpResult<ArrayList<LogStampInfo>>> getSiteLogStamps(long site_id, long date_stamp) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("site_id", site_id);
        params.put("date_stamp", date_stamp);

        return api.siteHistoryCalendar(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Same scope rule as getPatrolRankGroups: 1 adds department_id, 0 adds member_id, and any
     * other value adds neither.
     */
    public Observable<HttpResult<WorkShareInfo>> getWorkShareInfo(int period, int scope, long target_id, long date_stamp) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("scope", scope);
        params.put("period", period);
        params.put("date_stamp", date_stamp);

        if (scope == 1) {
            params.put("department_id", target_id);
        } else if (scope == 0) {
            params.put("member_id", target_id);
        }
        return api.workShare(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Replaces the local department table on every delivery, deleting all rows and then saving the
     * list. Because this follows compose, the replace runs on the main thread after the subscriber
     * has handled the item. Three aliases follow.
     */
    public Observable<HttpResult<ArrayList<DepartmentInfo>>> getDepartments() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));

        return api.departmentList(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers()).doAfterNext(result -> {
                    DepartmentDao.deleteAll();
                    DepartmentDao.saveAll(result.data);
                });
    }
    public Observable<HttpResult<ArrayList<DepartmentInfo>>> getDepartmentList() { return getDepartments(); }
    public Observable<HttpResult<ArrayList<DepartmentInfo>>> getDepartmentInspections() { return getDepartments(); }
    public Observable<HttpResult<ArrayList<DepartmentInfo>>> loadSiteEditData() { return getDepartments(); }

    /**
     * Moves the given member ids into one department. MemberDao is not updated. moveMembers and
     * setMembersDepartment are aliases.
     */
    public Observable<HttpResult<String>> changeMembersDepartment(JSONArray member_ids, long department_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("member_ids", member_ids);
        params.put("department_id", department_id);

        return api.memberDepartmentManage(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<String>> moveMembers(JSONArray member_ids, long department_id) { return changeMembersDepartment(member_ids, department_id); }
    public Observable<HttpResult<String>> setMembersDepartment(JSONArray member_ids, long department_id) { return changeMembersDepartment(member_ids, department_id); }

    /**
     * Unlike checkUnpaidOrders, the count is pulled out of the raw Map before the thread switch,
     * so the cast runs on io.
     */
    public Observable<Integer> getUnreadMessageCount() {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));

        return api.unreadMessageCount(params)
                .map(new HttpResultChecker<>())
                .map(result -> (Integer) ((Map) result.data).get("count"))
                .compose(schedulers());
    }

    /**
     * Scope 1 puts target_id into department_ids and leaves member_id 0. Scope 0 sets member_id
     * and leaves the array empty. Any other scope sends member 0 and an empty array.
     */
    public Observable<HttpResult<ArrayList<LogStampInfo>>> getProblemLogStamps(int scope, long target_id, long date_stamp) {
        JSONArray department_ids = new JSONArray();
        long member_id = 0;
        if (scope == 1) {
            department_ids.put(target_id);
        } else if (scope == 0) {
            member_id = target_id;
        }
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("member_id", member_id);
        params.put("department_ids", department_ids);
        params.put("date_stamp", date_stamp);

        return api.problemHandledCalendar(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the caller's params to orderExtend and returns the order.
     */
    public Observable<HttpResult<OrderInfo>> submitSitesOrder(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));

        return api.orderExtend(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Unlike updateMemberField, the field name and its value go out as separate key and value
     * entries, so the field name cannot clash with the other body fields.
     */
    public Observable<HttpResult<String>> setDepartmentKey(long department_id, String key, String value) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("department_id", department_id);
        params.put("key", key);
        params.put("value", value);

        return api.editDepartment(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Same scope branching as getWeeklyReport, using the monthly endpoints: 2 for organization, 1
     * for department, and anything else for member.
     */
    public Observable<HttpResult<MonthlyReportInfo>> getMonthlyReport(long day_stamp, int scope, long target_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("date_stamp", day_stamp);
        if (scope == 2) {
            return api.organizationMonthlyReport(params)
                    .map(new HttpResultChecker<>())
                    .compose(schedulers());
        } else if (scope == 1) {
            params.put("department_id", target_id);
            return api.departmentMonthlyReport(params)
                    .map(new HttpResultChecker<>())
                    .compose(schedulers());
        } else {
            params.put("member_id", target_id);
            return api.memberMonthlyReport(params)
                    .map(new HttpResultChecker<>())
                    .compose(schedulers());
        }
    }

    /**
     * Pages through level or point records. getPointRecords is an alias.
     */
    public Observable<HttpResult<ArrayList<LevelInfo>>> getLevelList(int page) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("page", page);
        return api.pointList(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<ArrayList<LevelInfo>>> getPointRecords(int page) { return getLevelList(page); }

    /**
     * Posts the caller's params to createProblem. ProblemDao is not updated.
     */
    public Observable<HttpResult<String>> addProblem(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.createProblem(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Closes a problem on the server. The stored copy in ProblemDao changes only on the next
     * getProblemDetail.
     */
    public Observable<HttpResult<String>> closeProblem(long problem_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("problem_id", problem_id);

        return api.closeProblem(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts the caller's params to the hardware endpoint and returns the order.
     */
    public Observable<HttpResult<OrderInfo>> submitDeviceOrder(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));

        return api.hardware(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Posts problem_id and operate_type to revokeProblem.
     */
    public Observable<HttpResult<String>> cancelDispatch(long problem_id, int operate_type) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("problem_id", problem_id);
        params.put("operate_type", operate_type);

        return api.revokeProblem(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }


    /**
     * Closes an order by its serial number.
     */
    public Observable<HttpResult<String>> closeOrder(String order_serial_number) {
        SafeJsonObject params =SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("order_serial_number", order_serial_number);
        return api.closeOrder(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Same scope rule as getPatrolRankGroups, sent to rectifyRanking.
     */
    public Observable<HttpResult<ArrayList<RankGroupInfo>>> getRepairRankGroups(int scope, int period, long target_id, long date_stamp) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("scope", scope);
        params.put("period", period);
        params.put("date_stamp", date_stamp);
        if (scope == 0) {
            params.put("member_id", target_id);
        } else if (scope == 1) {
            params.put("department_id", target_id);
        }

        return api.rectifyRanking(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Pages through paths by keyword. Nothing is cached.
     */
    public Observable<HttpResult<ArrayList<PathInfo>>> getPathList(String keyword, int page) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("keyword", keyword);
        params.put("page", page);
        return api.pathList(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Sends the name and the caller's site_ids array to createPath and returns the new path.
     */
    public Observable<HttpResult<PathInfo>> createPath(String name, JSONArray site_ids) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("name", name);
        params.put("site_ids", site_ids);
        return api.createPath(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Same scope branching as getWeeklyReport, using the daily endpoints.
     */
    public Observable<HttpResult<DailyReportInfo>> getDailyReport(final long day_stamp, int scope, long target_id) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("date_stamp", day_stamp);
        if (scope == 2) {
            return api.organizationDailyReport(params)
                    .map(new HttpResultChecker<>())
                    .compose(schedulers());
        } else if (scope == 1) {
            params.put("department_id", target_id);
            return api.departmentDailyReport(params)
                    .map(new HttpResultChecker<>())
                    .compose(schedulers());
        } else {
            params.put("member_id", target_id);
            return api.memberDailyReport(params)
                    .map(new HttpResultChecker<>())
                    .compose(schedulers());
        }
    }
    /**
     * Delegates with the arguments reordered; only the parameter order differs.
     */
    public Observable<HttpResult<DailyReportInfo>> getDailyReport(int scope, long target_id, long day_stamp) { return getDailyReport(day_stamp, scope, target_id); }

    /**
     * The path id goes out under path_id, together with the new name and site ids.
     */
    public Observable<HttpResult<PathInfo>> updatePath(long id, String name, JSONArray site_ids) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("path_id", id);
        params.put("name", name);
        params.put("site_ids", site_ids);
        return api.editPath(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Throws ApiException on the io thread after handing the item on when the payload is null. A
     * reply with no newer version thus ends as an error after the subscriber has received the
     * result.
     */
    public Observable<HttpResult<Map<String, String>>> checkVersion(int version_code) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("version_code", version_code);

        return api.checkUpdate(params)
                .map(new HttpResultChecker<>())
                .doAfterNext(result -> {
                    if (result.data == null) {
                        throw new ApiException("暂无新版本");
                    }
                })
                .compose(schedulers());
    }

    /**
     * Posts the caller's params to createAlarm and returns the new device.
     */
    public Observable<HttpResult<DeviceInfo>> addDevice(SafeJsonObject params) {
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        return api.createAlarm(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * State ids go out under the key stateArray, next to the keyword, type id and page.
     */
    public Observable<HttpResult<ArrayList<DeviceInfo>>> searchDevices(String keyword, long type_id, JSONArray state_ids, int page) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("keyword", keyword);
        params.put("type_id", type_id);
        params.put("stateArray", state_ids);
        params.put("page", page);
        return api.alarmList(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Same scope encoding as getProblemLogStamps, sent to memberHistory with a page. canExpand is
     * called on each log after handing on.
     */
    public Observable<HttpResult<ArrayList<SiteLogInfo>>> getSiteLogs(int scope, long target_id,
                                                                         long day_stamp, int page) {
        JSONArray department_ids = new JSONArray();
        long member_id = 0;
        if (scope == 1) {
            department_ids.put(target_id);
        } else if (scope == 0) {
            member_id = target_id;
        }
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("member_id", member_id);
        params.put("department_ids", department_ids);
        params.put("date_stamp", day_stamp);
        params.put("page", page);

        return api.memberHistory(params)
                .map(new HttpResultChecker<>())
                .doAfterNext(result -> {
                    for (SiteLogInfo logInfo : result.data) {
                        logInfo.canExpand();
                    }
                })
                .compose(schedulers());
    }

    /**
     * Site variant: the site id replaces the scope fields, and the siteHistory pages get the same
     * canExpand pass.
     */
    public Observable<HttpResult<ArrayList<SiteLogInfo>>> getSiteLogs(long site_id, long day_stamp, int page) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("site_id", site_id);
        params.put("date_stamp", day_stamp);
        params.put("page", page);

        return api.siteHistory(params)
                .map(new HttpResultChecker<>())
                .doAfterNext(result -> {
                    for (SiteLogInfo logInfo : result.data) {
                        logInfo.canExpand();
                    }
                })
                .compose(schedulers());
    }

    /**
     * Same scope encoding as getProblemLogStamps, sent to memberHistoryCalendar.
     */
    public Observable<HttpResult<ArrayList<LogStampInfo>>> getLogStamps(int scope, long target_id, long day_stamp) {
        JSONArray department_ids = new JSONArray();
        long member_id = 0;
        if (scope == 1) {
            department_ids.put(target_id);
        } else if (scope == 0) {
            member_id = target_id;
        }
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("member_id", member_id);
        params.put("department_ids", department_ids);
        params.put("date_stamp", day_stamp);

        return api.memberHistoryCalendar(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Same scope encoding, but the member goes out under trace_member_id. The type field is added
     * only for zero or positive values. getProblems is an alias.
     */
    public Observable<HttpResult<ArrayList<ProblemInfo>>> getProblemList(final int scope, long target_id, final int type,
                                                                        final long day_stamp, final int page, final String order) {
        JSONArray department_ids = new JSONArray();
        long member_id = 0;
        if (scope == 1) {
            department_ids.put(target_id);
        } else if (scope == 0) {
            member_id = target_id;
        }
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("trace_member_id", member_id);
        params.put("department_ids", department_ids);
        params.put("date_stamp", day_stamp);
        params.put("page", page);
        params.put("order", order);

        if (type >= 0) { // 负数取所有状态
            params.put("type", type);
        }
        return api.problemList(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    public Observable<HttpResult<ArrayList<ProblemInfo>>> getProblems(int scope, long target_id, int type, long day_stamp, int page, String order) { return getProblemList(scope, target_id, type, day_stamp, page, order); }

    /**
     * Scope 0 adds member_id and scope 1 adds department_id; the scope value itself is also sent.
     */
    public Observable<HttpResult<ArrayList<ProblemInfo>>> getRectifyProblemList(int period, int scope, long target_id, long date_stamp, int page, String order) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("period", period);
        params.put("scope", scope);
        params.put("date_stamp", date_stamp);
        params.put("page", page);
        params.put("order", order);
        if (scope == 0) {
            params.put("member_id", target_id);
        } else if (scope == 1) {
            params.put("department_id", target_id);
        }

        return api.rectifyProblemList(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Puts the helper ids under assist_member_ids and posts to drawProblem.
     */
    public Observable<HttpResult<String>> receiveProblem(long problem_id, JSONArray member_ids) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("problem_id", problem_id);
        params.put("assist_member_ids", member_ids);

        return api.drawProblem(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Sends the assignee as target_member_id and the helpers as assist_member_ids.
     */
    public Observable<HttpResult<String>> dispatchProblem(long problem_id, long target_member_id, JSONArray assist_member_ids) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("problem_id", problem_id);
        params.put("target_member_id", target_member_id);
        params.put("assist_member_ids", assist_member_ids);

        return api.dispatchProblem(params)
                .map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Only scope 1 adds a target, as department_id. For any other scope target_id is ignored.
     */
    public Observable<HttpResult<ArrayList<RankInfo>>> getRankList(int period, int scope, long target_id, long date_stamp) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("period", period);
        params.put("scope", scope);
        params.put("date_stamp", date_stamp);
        if (scope == 1) {
            params.put("department_id", target_id);
        }
        return api.patrolTop3(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Fetches one member's weekly summary for a date stamp.
     */
    public Observable<HttpResult<StatisticsInfo>> getMemberWeeklyStatistics(long member_id, long date_stamp) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("member_id", member_id);
        params.put("date_stamp", date_stamp);
        return api.memberWeekSummary(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * The read filter is a one-element array: [1] when only_read is true, [0] otherwise.
     */
    public Observable<HttpResult<ArrayList<MsgInfo>>> getMessageList(boolean only_read,
                                                                   int type, int page) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("type", type);
        JSONArray read_status = only_read ? new JSONArray().put(1) :
                new JSONArray().put(0);
        params.put("read", read_status);
        params.put("page", page);
        return api.messageList(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }
    /**
     * Unlike the overload above, no read filter is sent, and the messageInfoList endpoint returns
     * MessageInfo items.
     */
    public Observable<HttpResult<ArrayList<MessageInfo>>> getMessageList(int type, int page) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("type", type);
        params.put("page", page);
        return api.messageInfoList(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * The caller's status array is sent unchanged with the page.
     */
    public Observable<HttpResult<ArrayList<OrderInfo>>> getOrderList(JSONArray status, int page) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("status", status);
        params.put("page", page);
        return api.orderList(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }

    /**
     * Activates a trial code for the current organization. No service status refresh follows here.
     */
    public Observable<HttpResult<String>> activateTrialCode(String trial_code) {
        SafeJsonObject params = SafeJsonObject.create();
        params.put("current_organization_id", SharedPrefs.getLong("user_org_id"));
        params.put("trial_code", trial_code);

        return api.trial(params).map(new HttpResultChecker<>())
                .compose(schedulers());
    }
}
