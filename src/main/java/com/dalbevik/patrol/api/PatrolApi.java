/*
 * Declares the client's whole HTTP contract with the patrol server as one Retrofit service
 * interface, grouped by server area: account, user, messages, organization, sites, alarms, tasks,
 * patrol records, problems, likes, orders, statistics, points, sharing and update checks. Every
 * method posts to a path relative to the base URL and declares its result inside HttpResult, the
 * envelope type. Most calls send an org.json JSONObject as the body. A few send nothing, and the
 * file uploads send a prebuilt OkHttp RequestBody. Several endpoints are declared twice, either to
 * be decoded into a second entity type or to be run as a Call instead of an Observable.
 */
package com.dalbevik.patrol.api;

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
import com.dalbevik.patrol.model.entity.TutorialInfo;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.entity.WeeklyReportItem;
import com.dalbevik.patrol.model.entity.WorkShareInfo;

import io.reactivex.Observable;

import retrofit2.http.POST;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Retrofit implements this interface at runtime with a dynamic proxy when the interface is passed
 * to Retrofit.create, so the methods have no bodies and all behaviour comes from the annotations
 * and declared types. Each path has no leading slash, so Retrofit resolves it against the base
 * URL. That base URL must end with '/', or Retrofit rejects it. Observable returns need an RxJava
 * call adapter registered on the Retrofit instance, while Call returns work with no adapter. The
 * methods that declare no parameter, such as announcement, userInfo and wechatUnlink, post without
 * a JSONObject body.
 */
public interface PatrolApi {
    //注册
    @POST("Account/register")
    Observable<HttpResult<String>> register(@retrofit2.http.Body JSONObject jsonObject);

    //获取验证码
    @POST("Account/smsCode")
    Observable<HttpResult<String>> smsCode(@retrofit2.http.Body JSONObject jsonObject);

    //登录
    @POST("Account/login")
    Observable<HttpResult<UserInfo>> login(@retrofit2.http.Body JSONObject jsonObject);

    //微信授权登录
    @POST("Account/wechatLink")
    Observable<HttpResult<UserInfo>> accountWechatLink(@retrofit2.http.Body JSONObject jsonObject);

    //微信UnionID
    @POST("Account/wechatUnionid")
    Observable<HttpResult<UserInfo>> wechatUnionid(@retrofit2.http.Body JSONObject jsonObject);

    //微信登录
    @POST("Account/wechatLogin")
    Observable<HttpResult<UserInfo>> wechatLogin(@retrofit2.http.Body JSONObject jsonObject);

    //创建新机构
    @POST("User/createOrganization")
    Observable<HttpResult<MemberInfo>> createOrganization(@retrofit2.http.Body JSONObject jsonObject);

    //手机号重复性检测
    @POST("Account/mobileExistence")
    Observable<HttpResult<Map<String,Boolean>>> mobileExistence(@retrofit2.http.Body JSONObject jsonObject);

    //短信验证码校验
    @POST("Account/smsCodeVerify")
    Observable<HttpResult<String>> smsCodeVerify(@retrofit2.http.Body JSONObject jsonObject);

    //重置密码
    @POST("Account/resetPassword")
    Observable<HttpResult<String>> resetPassword(@retrofit2.http.Body JSONObject jsonObject);

    //上传临时文件
    @POST("File/uploadTemp")
    retrofit2.Call<HttpResult<SiteFile>> uploadTempCall(@retrofit2.http.Body RequestBody requestBody);
    /**
     * Observable form of the same "File/uploadTemp" upload as uploadTempCall above, which returns
     * a Call instead. The RequestBody argument needs no converter, because Retrofit sends a
     * RequestBody parameter as it is, with the content type taken from the body itself. The caller
     * therefore builds the whole payload before calling either method. As with any Observable from
     * Retrofit's RxJava adapter, no request goes out until something subscribes, and each new
     * subscription sends the upload again.
     */
    @POST("File/uploadTemp")
    Observable<HttpResult<SiteFile>> uploadTemp(@retrofit2.http.Body RequestBody requestBody);

    //获取配置信息
    @POST("Configuration/globalConfig")
    Observable<HttpResult<String>> globalConfig(@retrofit2.http.Body JSONObject jsonObject);

    //获取公告
    @POST("Message/announcement")
    Observable<HttpResult<NoticeInfo>> announcement();

    //获取登录用户信息
    @POST("User/info")
    Observable<HttpResult<UserInfo>> userInfo();

    //更新登录用户信息
    @POST("User/updateInfo")
    Observable<HttpResult<String>> updateInfo(@retrofit2.http.Body JSONObject jsonObject);

    //用户修改密码
    @POST("User/modifyPassword")
    Observable<HttpResult<String>> modifyPassword(@retrofit2.http.Body JSONObject jsonObject);

    //关联,绑定微信
    @POST("User/wechatLink")
    Observable<HttpResult<String>> userWechatLink(@retrofit2.http.Body JSONObject jsonObject);

    //解除微信绑定
    @POST("User/wechatUnlink")
    Observable<HttpResult<String>> wechatUnlink();

    //意见反馈提交
    @POST("User/feedback")
    Observable<HttpResult<String>> feedback(@retrofit2.http.Body JSONObject jsonObject);

    //记录RegID
    @POST("User/updateRegid")
    Observable<HttpResult<String>> updateRegid(@retrofit2.http.Body JSONObject jsonObject);

    //获取当前用户未读消息的数量
    @POST("Message/unreadMessageCount")
    Observable<HttpResult<Map<String,Integer>>> unreadMessageCount(@retrofit2.http.Body JSONObject jsonObject);

    //将消息设为已读
    @POST("Message/read")
    Observable<HttpResult<String>> readMessage(@retrofit2.http.Body JSONObject jsonObject);

    //获取消息列表
    @POST("Message/messageList")
    Observable<HttpResult<ArrayList<MsgInfo>>> messageList(@retrofit2.http.Body JSONObject jsonObject);
    /**
     * Posts to the same "Message/messageList" endpoint as messageList just above, but asks for the
     * list items as MessageInfo instead of MsgInfo. The server response does not change between
     * the two. Only the declared generic type differs, and the converter uses that type to decide
     * which entity class each JSON item is mapped into. A change to the endpoint path or request
     * body therefore has to be made in both declarations, so that both of these callers keep
     * reaching the same data.
     */
    @POST("Message/messageList")
    Observable<HttpResult<ArrayList<MessageInfo>>> messageInfoList(@retrofit2.http.Body JSONObject jsonObject);

    //将消息全部设为已读
    @POST("Message/readAll")
    Observable<HttpResult<String>> readAll(@retrofit2.http.Body JSONObject jsonObject);

    //硬件订单信息
    @POST("Order/hardwareInfo")
    Observable<HttpResult<OrgInfo>> hardwareInfo(@retrofit2.http.Body JSONObject jsonObject);

    //获取部门列表
    @POST("Organization/departmentList")
    Observable<HttpResult<ArrayList<DepartmentInfo>>> departmentList(@retrofit2.http.Body JSONObject jsonObject);

    //根据部门获取成员信息
    @POST("Organization/departmentMemberList")
    Observable<HttpResult<ArrayList<DepartmentInfo>>> departmentMemberList(@retrofit2.http.Body JSONObject jsonObject);

    //创建部门
    @POST("Organization/createDepartment")
    Observable<HttpResult<DepartmentInfo>> createDepartment(@retrofit2.http.Body JSONObject jsonObject);

    //编辑部门
    @POST("Organization/editDepartment")
    Observable<HttpResult<String>> editDepartment(@retrofit2.http.Body JSONObject jsonObject);

    //删除部门
    @POST("Organization/deleteDepartment")
    Observable<HttpResult<String>> deleteDepartment(@retrofit2.http.Body JSONObject jsonObject);

    //批量设置成员角色
    @POST("Organization/memberRoleManage")
    Observable<HttpResult<String>> memberRoleManage(@retrofit2.http.Body JSONObject jsonObject);

    //搜索用户
    @POST("Organization/searchUser")
    Observable<HttpResult<ArrayList<UserInfo>>> searchUser(@retrofit2.http.Body JSONObject jsonObject);

    //邀请成员加入
    @POST("Organization/inviteToJoin")
    Observable<HttpResult<String>> inviteToJoin(@retrofit2.http.Body JSONObject jsonObject);

    //批量设置成员所属部门
    @POST("Organization/memberDepartmentManage")
    Observable<HttpResult<String>> memberDepartmentManage(@retrofit2.http.Body JSONObject jsonObject);

    //获取成员信息
    @POST("Organization/memberInfo")
    Observable<HttpResult<MemberInfo>> memberInfo(@retrofit2.http.Body JSONObject jsonObject);

    //成员离职
    @POST("Organization/deleteMember")
    Observable<HttpResult<String>> deleteMember(@retrofit2.http.Body JSONObject jsonObject);

    //编辑成员信息
    @POST("Organization/updateMemberInfo")
    Observable<HttpResult<String>> updateMemberInfo(@retrofit2.http.Body JSONObject jsonObject);

    //机构配置
    @POST("Organization/configure")
    Observable<HttpResult<String>> configure(@retrofit2.http.Body JSONObject jsonObject);

    //查询机构
    @POST("User/searchOrganization")
    Observable<HttpResult<ArrayList<OrgInfo>>> searchOrganization(@retrofit2.http.Body JSONObject jsonObject);

    //同意邀请
    @POST("User/approveInvite")
    Observable<HttpResult<String>> approveInvite(@retrofit2.http.Body JSONObject jsonObject);

    //获取加入记录
    @POST("User/joinRecord")
    Observable<HttpResult<ArrayList<ApplyInfo>>> joinRecord(@retrofit2.http.Body JSONObject jsonObject);

    //申请加入
    @POST("User/applyToJoin")
    Observable<HttpResult<String>> applyToJoin(@retrofit2.http.Body JSONObject jsonObject);

    //同意申请
    @POST("Organization/approveApply")
    Observable<HttpResult<String>> approveApply(@retrofit2.http.Body JSONObject jsonObject);

    //获取待审批列表
    @POST("Organization/approveList")
    Observable<HttpResult<ArrayList<ApplyInfo>>> approveList(@retrofit2.http.Body JSONObject jsonObject);

    //撤销邀请
    @POST("Organization/revokeInvite")
    Observable<HttpResult<String>> revokeInvite(@retrofit2.http.Body JSONObject jsonObject);

    //撤销申请加入
    @POST("User/revokeApply")
    Observable<HttpResult<String>> revokeApply(@retrofit2.http.Body JSONObject jsonObject);

    //退出机构
    @POST("User/quit")
    Observable<HttpResult<String>> quit(@retrofit2.http.Body JSONObject jsonObject);

    //切换/转交创建机构
    @POST("User/transfer")
    Observable<HttpResult<MemberInfo>> transferUser(@retrofit2.http.Body JSONObject jsonObject);

    //解散机构
    @POST("Organization/dissolve")
    Observable<HttpResult<String>> dissolveOrganization(@retrofit2.http.Body JSONObject jsonObject);

    //行业分类列表
    @POST("Organization/industrialClassificationList")
    Observable<HttpResult<ArrayList<OrgType>>> industrialClassificationList(@retrofit2.http.Body JSONObject jsonObject);

    //删除点位
    @POST("Site/deleteSite")
    Observable<HttpResult<String>> deleteSite(@retrofit2.http.Body JSONObject jsonObject);

    //添加点位
    @POST("Site/createSite")
    Observable<HttpResult<SiteInfo>> createSite(@retrofit2.http.Body JSONObject jsonObject);

    //编辑点位
    @POST("Site/editSite")
    Observable<HttpResult<SiteInfo>> editSite(@retrofit2.http.Body JSONObject jsonObject);

    //点位添加巡查内容
    @POST("Site/createInspection")
    Observable<HttpResult<String>> createInspection(@retrofit2.http.Body JSONObject jsonObject);

    //编辑点位巡查内容
    @POST("Site/editInspection")
    Observable<HttpResult<String>> editInspection(@retrofit2.http.Body JSONObject jsonObject);

    //删除点位巡查内容
    @POST("Site/deleteInspection")
    Observable<HttpResult<String>> deleteInspection(@retrofit2.http.Body JSONObject jsonObject);

    //添加巡逻点位路径
    @POST("Site/createPath")
    Observable<HttpResult<PathInfo>> createPath(@retrofit2.http.Body JSONObject jsonObject);

    //编辑巡逻点位路径
    @POST("Site/editPath")
    Observable<HttpResult<PathInfo>> editPath(@retrofit2.http.Body JSONObject jsonObject);

    //删除巡逻点位路径
    @POST("Site/deletePath")
    Observable<HttpResult<String>> deletePath(@retrofit2.http.Body JSONObject jsonObject);

    //分组点位列表
    @POST("Site/groupSiteList")
    Observable<HttpResult<ArrayList<SiteGroupInfo>>> groupSiteList(@retrofit2.http.Body JSONObject jsonObject);

    //安全组列表
    @POST("Site/groupList")
    Observable<HttpResult<ArrayList<SiteGroupInfo>>> groupList(@retrofit2.http.Body JSONObject jsonObject);

    //安全组点位管理
    @POST("Site/siteGroupManage")
    Observable<HttpResult<String>> siteGroupManage(@retrofit2.http.Body JSONObject jsonObject);

    //巡逻路径
    @POST("Site/pathList")
    Observable<HttpResult<ArrayList<PathInfo>>> pathList(@retrofit2.http.Body JSONObject jsonObject);

    //巡逻路径点位列表
    @POST("Site/pathSiteList")
    Observable<HttpResult<ArrayList<PathInfo>>> pathSiteList(@retrofit2.http.Body JSONObject jsonObject);

    //点位详情
    @POST("Site/siteInfo")
    Observable<HttpResult<SiteInfo>> siteInfo(@retrofit2.http.Body JSONObject jsonObject);

    //按标签或二维码查点位详情
    @POST("Site/siteInfoByCode")
    Observable<HttpResult<SiteInfo>> siteInfoByCode(@retrofit2.http.Body JSONObject jsonObject);

    //按标签或二维码查点位及其巡查记录
    @POST("Site/siteLogsByCode")
    Observable<HttpResult<SiteLogShareInfo>> siteLogsByCode(@retrofit2.http.Body JSONObject jsonObject);

    //巡逻路径详情
    @POST("Site/pathInfo")
    Observable<HttpResult<PathInfo>> pathInfo(@retrofit2.http.Body JSONObject jsonObject);

    //添加安全组
    @POST("Site/createGroup")
    Observable<HttpResult<SiteGroupInfo>> createGroup(@retrofit2.http.Body JSONObject jsonObject);

    //编辑安全组
    @POST("Site/editGroup")
    Observable<HttpResult<String>> editGroup(@retrofit2.http.Body JSONObject jsonObject);

    //删除安全组
    @POST("Site/deleteGroup")
    Observable<HttpResult<String>> deleteGroup(@retrofit2.http.Body JSONObject jsonObject);

    //巡查内容分类选项列表
    @POST("Site/categoryInspectionOptionList")
    Observable<HttpResult<ArrayList<InspectionType>>> categoryInspectionOptionList(@retrofit2.http.Body JSONObject jsonObject);
    /**
     * Second declaration of "Site/categoryInspectionOptionList" next to
     * categoryInspectionOptionList. This one decodes the returned list as InspectionGroup items
     * instead of InspectionType items. The request is identical, and only the target type given to
     * the converter differs. This lets one server list feed two entity shapes, InspectionGroup
     * also being the type that createInspectionCategory returns. The path strings have to stay
     * identical, or the two methods will quietly start reading different endpoints.
     */
    @POST("Site/categoryInspectionOptionList")
    Observable<HttpResult<ArrayList<InspectionGroup>>> inspectionGroups(@retrofit2.http.Body JSONObject jsonObject);

    //添加巡检项分类
    @POST("Site/createInspectionCategory")
    Observable<HttpResult<InspectionGroup>> createInspectionCategory(@retrofit2.http.Body JSONObject jsonObject);

    //巡查内容选项列表
    @POST("Site/siteInspectionOptionList")
    Observable<HttpResult<ArrayList<SiteInfo>>> siteInspectionOptionList(@retrofit2.http.Body JSONObject jsonObject);

    //创建临时巡查
    @POST("Task/createTemporaryTask")
    Observable<HttpResult<String>> createTemporaryTask(@retrofit2.http.Body JSONObject jsonObject);

    //编辑临时巡查
    @POST("Task/editTemporaryTask")
    Observable<HttpResult<String>> editTemporaryTask(@retrofit2.http.Body JSONObject jsonObject);

    //预警类别列表
    @POST("Alarm/alarmCategoryList")
    Observable<HttpResult<ArrayList<DeviceTypeInfo>>> alarmCategoryList(@retrofit2.http.Body JSONObject jsonObject);

    //创建预警关联
    @POST("Alarm/createAlarm")
    Observable<HttpResult<DeviceInfo>> createAlarm(@retrofit2.http.Body JSONObject jsonObject);

    //编辑预警关联
    @POST("Alarm/editAlarm")
    Observable<HttpResult<DeviceInfo>> editAlarm(@retrofit2.http.Body JSONObject jsonObject);

    //删除预警关联
    @POST("Alarm/deleteAlarm")
    Observable<HttpResult<String>> deleteAlarm(@retrofit2.http.Body JSONObject jsonObject);

    //预警列表
    @POST("Alarm/alarmList")
    Observable<HttpResult<ArrayList<DeviceInfo>>> alarmList(@retrofit2.http.Body JSONObject jsonObject);

    //重置预警状态
    @POST("Alarm/resetState")
    Observable<HttpResult<String>> resetAlarmState(@retrofit2.http.Body JSONObject jsonObject);

    //预警日志列表
    @POST("Alarm/alarmLogList")
    Observable<HttpResult<ArrayList<DeviceLogInfo>>> alarmLogList(@retrofit2.http.Body JSONObject jsonObject);

    //预警详情
    @POST("Alarm/alarmInfo")
    Observable<HttpResult<DeviceInfo>> alarmInfo(@retrofit2.http.Body JSONObject jsonObject);

    //回采二维码序列号状态
    @POST("Site/qrcodeStatus")
    Observable<HttpResult<Map<String,Integer>>> qrcodeStatus(@retrofit2.http.Body JSONObject jsonObject);

    //回采蓝牙设备激活状态
    @POST("Site/bluetoothStatus")
    Observable<HttpResult<Map<String,Integer>>> bluetoothStatus(@retrofit2.http.Body JSONObject jsonObject);

    //标签状态
    @POST("Site/labelStatus")
    Observable<HttpResult<Map<String,Integer>>> labelStatus(@retrofit2.http.Body JSONObject jsonObject);

    //点位新手教程
    @POST("Site/tutorialInfo")
    Observable<HttpResult<TutorialInfo>> tutorialInfo(@retrofit2.http.Body JSONObject jsonObject);

    //点位数量统计
    @POST("Site/siteCount")
    Observable<HttpResult<Map<String,String>>> siteCount(@retrofit2.http.Body JSONObject jsonObject);

    //全部路径统计
    @POST("Site/pathCount")
    Observable<HttpResult<Map<String,String>>> pathCount(@retrofit2.http.Body JSONObject jsonObject);

    //试用二维码序列号
    @POST("Site/trialQrcodeSerialNumber")
    Observable<HttpResult<ArrayList<String>>> trialQrcodeSerialNumber(@retrofit2.http.Body JSONObject jsonObject);

    //创建巡查任务
    @POST("Task/createTask")
    Observable<HttpResult<String>> createTask(@retrofit2.http.Body JSONObject jsonObject);

    //编辑巡查任务
    @POST("Task/editTask")
    Observable<HttpResult<String>> editTask(@retrofit2.http.Body JSONObject jsonObject);

    //删除巡查任务
    @POST("Task/deleteTask")
    Observable<HttpResult<String>> deleteTask(@retrofit2.http.Body JSONObject jsonObject);

    //任务相关预警信息
    @POST("Task/alarm")
    Observable<HttpResult<ArrayList<TaskInfo>>> taskAlarm(@retrofit2.http.Body JSONObject jsonObject);

    //巡查任务列表
    @POST("Task/taskList")
    Observable<HttpResult<ArrayList<TaskInfo>>> taskList(@retrofit2.http.Body JSONObject jsonObject);

    //获取我的待办任务
    @POST("Task/todoList")
    Observable<HttpResult<ArrayList<TaskInfo>>> todoList(@retrofit2.http.Body JSONObject jsonObject);

    //巡查任务日历
    @POST("Task/calendar")
    Observable<HttpResult<Map<String,ArrayList<Long>>>> taskCalendar(@retrofit2.http.Body JSONObject jsonObject);

    //巡查任务详情
    @POST("Task/taskInfo")
    Observable<HttpResult<TaskInfo>> taskInfo(@retrofit2.http.Body JSONObject jsonObject);
    /**
     * Second form of taskInfo with the same path and body, returning Call instead of Observable. Both
     * declarations must change together whenever the path or the TaskInfo result type changes.
     */
    @POST("Task/taskInfo")
    retrofit2.Call<HttpResult<TaskInfo>> taskInfoCall(@retrofit2.http.Body JSONObject jsonObject);

    //临时巡查任务详情
    @POST("Task/temporaryTaskInfo")
    Observable<HttpResult<TaskInfo>> temporaryTaskInfo(@retrofit2.http.Body JSONObject jsonObject);
    /**
     * Call form of temporaryTaskInfo for the same "Task/temporaryTaskInfo" request. A Call runs
     * either by execute(), which blocks the calling thread until the HttpResult arrives or an
     * IOException is thrown, or by enqueue(), which delivers the result to a callback. Each Call
     * instance can be run only once. A retry needs clone(), because a second execute or enqueue on
     * the same instance throws IllegalStateException.
     */
    @POST("Task/temporaryTaskInfo")
    retrofit2.Call<HttpResult<TaskInfo>> temporaryTaskInfoCall(@retrofit2.http.Body JSONObject jsonObject);

    //提交任务完成记录
    @POST("Task/submit")
    Observable<HttpResult<String>> submitTask(@retrofit2.http.Body JSONObject jsonObject);
    /**
     * Call form of submitTask, posting the same completion record to "Task/submit" and reading a
     * HttpResult<String>. A Call, unlike the Observable, does not depend on an RxJava call adapter
     * and can be run directly on whatever thread the caller is already on. Sending the same record
     * twice, once through each form or by cloning after a failure, posts it to the server twice.
     * Whether that repeats a submission is decided on the server side.
     */
    @POST("Task/submit")
    retrofit2.Call<HttpResult<String>> submitTaskCall(@retrofit2.http.Body JSONObject jsonObject);

    //临时巡查提交
    @POST("Task/temporarySubmit")
    Observable<HttpResult<String>> temporarySubmit(@retrofit2.http.Body JSONObject jsonObject);
    /**
     * Paired with temporarySubmit on "Task/temporarySubmit". The same rule applies: path, body
     * type and HttpResult<String> must match the Observable form above.
     */
    @POST("Task/temporarySubmit")
    retrofit2.Call<HttpResult<String>> temporarySubmitCall(@retrofit2.http.Body JSONObject jsonObject);

    //任务抽取
    @POST("Task/draw")
    Observable<HttpResult<Map<String,Long>>> drawTask(@retrofit2.http.Body JSONObject jsonObject);

    //跳过任务点位
    @POST("Task/skipTaskSite")
    Observable<HttpResult<String>> skipTaskSite(@retrofit2.http.Body JSONObject jsonObject);
    /**
     * Call form of skipTaskSite on the same "Task/skipTaskSite" path, with the same JSONObject
     * body and HttpResult<String> result. A Call reports HTTP error status codes through its
     * Response object rather than as an exception. So code using execute() should check
     * Response.isSuccessful() and body() before it reads the HttpResult. An Observable from the
     * RxJava adapter instead signals a non-2xx status as an error event.
     */
    @POST("Task/skipTaskSite")
    retrofit2.Call<HttpResult<String>> skipTaskSiteCall(@retrofit2.http.Body JSONObject jsonObject);

    //删除临时巡查
    @POST("Task/deleteTemporaryTask")
    Observable<HttpResult<String>> deleteTemporaryTask(@retrofit2.http.Body JSONObject jsonObject);

    //创建任务看板
    @POST("Task/createBoard")
    Observable<HttpResult<String>> createBoard(@retrofit2.http.Body JSONObject jsonObject);

    //看板列表
    @POST("Task/boardList")
    Observable<HttpResult<ArrayList<BoardInfo>>> boardList(@retrofit2.http.Body JSONObject jsonObject);

    //看板信息
    @POST("Task/boardInfo")
    Observable<HttpResult<BoardInfo>> boardInfo(@retrofit2.http.Body JSONObject jsonObject);

    //编辑看板
    @POST("Task/editBoard")
    Observable<HttpResult<String>> editBoard(@retrofit2.http.Body JSONObject jsonObject);

    //删除看板
    @POST("Task/deleteBoard")
    Observable<HttpResult<String>> deleteBoard(@retrofit2.http.Body JSONObject jsonObject);

    //创建任务计划
    @POST("Task/createPlan")
    Observable<HttpResult<String>> createPlan(@retrofit2.http.Body JSONObject jsonObject);

    //计划列表
    @POST("Task/planList")
    Observable<HttpResult<ArrayList<PlanInfo>>> planList(@retrofit2.http.Body JSONObject jsonObject);

    //编辑计划
    @POST("Task/editPlan")
    Observable<HttpResult<String>> editPlan(@retrofit2.http.Body JSONObject jsonObject);

    //计划信息
    @POST("Task/planInfo")
    Observable<HttpResult<PlanInfo>> planInfo(@retrofit2.http.Body JSONObject jsonObject);

    //删除计划
    @POST("Task/deletePlan")
    Observable<HttpResult<String>> deletePlan(@retrofit2.http.Body JSONObject jsonObject);

    //最近巡查
    @POST("Patrol/recentPatrol")
    Observable<HttpResult<ArrayList<RecentMemberInfo>>> recentPatrol(@retrofit2.http.Body JSONObject jsonObject);

    //个人巡查日历
    @POST("Patrol/memberHistoryCalendar")
    Observable<HttpResult<ArrayList<LogStampInfo>>> memberHistoryCalendar(@retrofit2.http.Body JSONObject jsonObject);

    //个人指定日期巡查数据
    @POST("Patrol/memberHistory")
    Observable<HttpResult<ArrayList<SiteLogInfo>>> memberHistory(@retrofit2.http.Body JSONObject jsonObject);

    //部门巡查列表
    @POST("Patrol/recentDepartmentPatrol")
    Observable<HttpResult<ArrayList<RecentDepartmentInfo>>> recentDepartmentPatrol(@retrofit2.http.Body JSONObject jsonObject);

    //提交巡查数据
    @POST("Patrol/submit")
    Observable<HttpResult<String>> submitPatrol(@retrofit2.http.Body JSONObject jsonObject);
    /**
     * Call form of submitPatrol, the last of the Observable and Call pairs in this interface,
     * posting patrol data to "Patrol/submit". Like submitTaskCall and temporarySubmitCall, it
     * gives a submit request a form that can be run synchronously with execute() or queued with
     * enqueue(). That leaves the choice of thread and the handling of retries with the caller. Any
     * change to the path, body or HttpResult<String> result must be made here and in submitPatrol
     * alike.
     */
    @POST("Patrol/submit")
    retrofit2.Call<HttpResult<String>> submitPatrolCall(@retrofit2.http.Body JSONObject jsonObject);

    //点位巡查日历
    @POST("Patrol/siteHistoryCalendar")
    Observable<HttpResult<ArrayList<LogStampInfo>>> siteHistoryCalendar(@retrofit2.http.Body JSONObject jsonObject);

    //点位巡查历史
    @POST("Patrol/siteHistory")
    Observable<HttpResult<ArrayList<SiteLogInfo>>> siteHistory(@retrofit2.http.Body JSONObject jsonObject);

    //整改处理日历
    @POST("Problem/problemHandledCalendar")
    Observable<HttpResult<ArrayList<LogStampInfo>>> problemHandledCalendar(@retrofit2.http.Body JSONObject jsonObject);

    //整改点位列表
    @POST("Problem/rectifyProblemList")
    Observable<HttpResult<ArrayList<ProblemInfo>>> rectifyProblemList(@retrofit2.http.Body JSONObject jsonObject);

    //重新整改
    @POST("Problem/redo")
    Observable<HttpResult<String>> redo(@retrofit2.http.Body JSONObject jsonObject);

    //撤销整改
    @POST("Problem/revoke")
    Observable<HttpResult<String>> revokeProblem(@retrofit2.http.Body JSONObject jsonObject);

    //上报问题
    @POST("Problem/createProblem")
    Observable<HttpResult<String>> createProblem(@retrofit2.http.Body JSONObject jsonObject);

    //整改列表
    @POST("Problem/problemList")
    Observable<HttpResult<ArrayList<ProblemInfo>>> problemList(@retrofit2.http.Body JSONObject jsonObject);

    //点位整改评论
    @POST("Problem/comment")
    retrofit2.Call<HttpResult<CommentInfo>> commentCall(@retrofit2.http.Body JSONObject jsonObject);

    //点位整改评论删除
    @POST("Problem/deleteComment")
    retrofit2.Call<HttpResult<String>> deleteCommentCall(@retrofit2.http.Body JSONObject jsonObject);

    //点位整改详情
    @POST("Problem/problemInfo")
    Observable<HttpResult<ProblemInfo>> problemInfo(@retrofit2.http.Body JSONObject jsonObject);

    //点赞数
    @POST("Like/likedCount")
    Observable<HttpResult<String>> likedCount(@retrofit2.http.Body JSONObject jsonObject);

    //点赞
    @POST("Like/like")
    Observable<HttpResult<String>> like(@retrofit2.http.Body JSONObject jsonObject);

    //点赞用户列表
    @POST("Like/likedList")
    Observable<HttpResult<ArrayList<MemberInfo>>> likedList(@retrofit2.http.Body JSONObject jsonObject);

    //下单
    @POST("Order/deploy")
    Observable<HttpResult<OrderInfo>> deploy(@retrofit2.http.Body JSONObject jsonObject);

    //编辑订单
    @POST("Order/orderEdit")
    Observable<HttpResult<OrderInfo>> editOrder(@retrofit2.http.Body JSONObject jsonObject);

    //支付宝支付
    @POST("Order/payAlipay")
    Observable<HttpResult<String>> payAlipay(@retrofit2.http.Body JSONObject jsonObject);

    //微信付款
    @POST("Order/payWechat")
    Observable<HttpResult<Map<String,String>>> payWechat(@retrofit2.http.Body JSONObject jsonObject);

    //查询付款状态
    @POST("Order/payStatus")
    Observable<HttpResult<Map<String,Integer>>> payStatus(@retrofit2.http.Body JSONObject jsonObject);

    //订单详情
    @POST("Order/orderInfo")
    Observable<HttpResult<OrderInfo>> orderInfo(@retrofit2.http.Body JSONObject jsonObject);

    //订单列表
    @POST("Order/orderList")
    Observable<HttpResult<ArrayList<OrderInfo>>> orderList(@retrofit2.http.Body JSONObject jsonObject);

    //订单续费
    @POST("Order/renewal")
    Observable<HttpResult<OrderInfo>> renewal(@retrofit2.http.Body JSONObject jsonObject);

    //订单扩容
    @POST("Order/extend")
    Observable<HttpResult<OrderInfo>> orderExtend(@retrofit2.http.Body JSONObject jsonObject);

    //订单关闭
    @POST("Order/close")
    Observable<HttpResult<String>> closeOrder(@retrofit2.http.Body JSONObject jsonObject);

    //订单试用信息
    @POST("Order/trialInfo")
    Observable<HttpResult<String>> trialInfo(@retrofit2.http.Body JSONObject jsonObject);

    //订单试用
    @POST("Order/trial")
    Observable<HttpResult<String>> trial(@retrofit2.http.Body JSONObject jsonObject);

    //硬件订单
    @POST("Order/hardware")
    Observable<HttpResult<OrderInfo>> hardware(@retrofit2.http.Body JSONObject jsonObject);

    //机构订单状态
    @POST("Order/organizationStatus")
    Observable<HttpResult<OrgServiceInfo>> organizationStatus(@retrofit2.http.Body JSONObject jsonObject);

    //订单模块信息列表
    @POST("Order/moduleFunctionList")
    Observable<HttpResult<ArrayList<OrderModuleInfo>>> moduleFunctionList(@retrofit2.http.Body JSONObject jsonObject);

    //未付款的记录数量统计
    @POST("Order/unpaidOrderCount")
    Observable<HttpResult<Map<String,Integer>>> unpaidOrderCount(@retrofit2.http.Body JSONObject jsonObject);

    //邀请详情
    @POST("Order/invitationInfo")
    Observable<HttpResult<OrgServiceInfo>> invitationInfo(@retrofit2.http.Body JSONObject jsonObject);

    //巡查前三名
    @POST("Statistics/patrolTop3")
    Observable<HttpResult<ArrayList<RankInfo>>> patrolTop3(@retrofit2.http.Body JSONObject jsonObject);

    //巡查排行
    @POST("Statistics/patrolRanking")
    Observable<HttpResult<ArrayList<RankGroupInfo>>> patrolRanking(@retrofit2.http.Body JSONObject jsonObject);

    //整改排行
    @POST("Statistics/rectifyRanking")
    Observable<HttpResult<ArrayList<RankGroupInfo>>> rectifyRanking(@retrofit2.http.Body JSONObject jsonObject);

    //机构巡查日报
    @POST("Statistics/organizationDailyReport")
    Observable<HttpResult<DailyReportInfo>> organizationDailyReport(@retrofit2.http.Body JSONObject jsonObject);

    //部门巡查日报
    @POST("Statistics/departmentDailyReport")
    Observable<HttpResult<DailyReportInfo>> departmentDailyReport(@retrofit2.http.Body JSONObject jsonObject);

    //个人巡查日报
    @POST("Statistics/memberDailyReport")
    Observable<HttpResult<DailyReportInfo>> memberDailyReport(@retrofit2.http.Body JSONObject jsonObject);

    //机构巡查周报
    @POST("Statistics/organizationWeeklyReport")
    Observable<HttpResult<ArrayList<WeeklyReportItem>>> organizationWeeklyReport(@retrofit2.http.Body JSONObject jsonObject);

    //部门巡查周报
    @POST("Statistics/departmentWeeklyReport")
    Observable<HttpResult<ArrayList<WeeklyReportItem>>> departmentWeeklyReport(@retrofit2.http.Body JSONObject jsonObject);

    //个人巡查周报
    @POST("Statistics/memberWeeklyReport")
    Observable<HttpResult<ArrayList<WeeklyReportItem>>> memberWeeklyReport(@retrofit2.http.Body JSONObject jsonObject);

    //机构巡查月报
    @POST("Statistics/organizationMonthlyReport")
    Observable<HttpResult<MonthlyReportInfo>> organizationMonthlyReport(@retrofit2.http.Body JSONObject jsonObject);

    //部门巡查月报
    @POST("Statistics/departmentMonthlyReport")
    Observable<HttpResult<MonthlyReportInfo>> departmentMonthlyReport(@retrofit2.http.Body JSONObject jsonObject);

    //个人巡查月报
    @POST("Statistics/memberMonthlyReport")
    Observable<HttpResult<MonthlyReportInfo>> memberMonthlyReport(@retrofit2.http.Body JSONObject jsonObject);

    //危险点位
    @POST("Statistics/dangerSite")
    Observable<HttpResult<MonthlyReportDangerInfo>> dangerSite(@retrofit2.http.Body JSONObject jsonObject);

    //机构统计总览
    @POST("Statistics/organizationSummary")
    Observable<HttpResult<StatisticsInfo>> organizationSummary(@retrofit2.http.Body JSONObject jsonObject);

    //个人周统计总览
    @POST("Statistics/memberWeekSummary")
    Observable<HttpResult<StatisticsInfo>> memberWeekSummary(@retrofit2.http.Body JSONObject jsonObject);

    //巡查日历
    @POST("Statistics/dailyCalendar")
    Observable<HttpResult<ArrayList<LogStampInfo>>> dailyCalendar(@retrofit2.http.Body JSONObject jsonObject);

    //遗漏点位巡查统计
    @POST("Statistics/omissionSiteLog")
    Observable<HttpResult<ArrayList<SiteLogInfo>>> omissionSiteLog(@retrofit2.http.Body JSONObject jsonObject);

    //整改领取
    @POST("Problem/draw")
    Observable<HttpResult<String>> drawProblem(@retrofit2.http.Body JSONObject jsonObject);

    //关闭整改点位
    @POST("Problem/close")
    Observable<HttpResult<String>> closeProblem(@retrofit2.http.Body JSONObject jsonObject);

    //整改转交
    @POST("Problem/transfer")
    Observable<HttpResult<String>> transferProblem(@retrofit2.http.Body JSONObject jsonObject);

    //整改指派
    @POST("Problem/dispatch")
    Observable<HttpResult<String>> dispatchProblem(@retrofit2.http.Body JSONObject jsonObject);

    //等级详情
    @POST("Point/pointLevel")
    Observable<HttpResult<LevelInfo>> pointLevel(@retrofit2.http.Body JSONObject jsonObject);

    //等级列表
    @POST("Point/pointList")
    Observable<HttpResult<ArrayList<LevelInfo>>> pointList(@retrofit2.http.Body JSONObject jsonObject);

    //登录积分
    @POST("Point/loginPoint")
    Observable<HttpResult<LevelInfo>> loginPoint(@retrofit2.http.Body JSONObject jsonObject);

    //工作分享
    @POST("Share/workShare")
    Observable<HttpResult<WorkShareInfo>> workShare(@retrofit2.http.Body JSONObject jsonObject);

    //任务分享
    @POST("Share/taskShare")
    Observable<HttpResult<TaskShareInfo>> taskShare(@retrofit2.http.Body JSONObject jsonObject);

    //版本检测
    @POST("System/checkUpdate")
    Observable<HttpResult<Map<String,String>>> checkUpdate(@retrofit2.http.Body JSONObject jsonObject);
}
