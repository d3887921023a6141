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
import com.dalbevik.patrol.model.entity.InspectionType;
import com.dalbevik.patrol.model.entity.LevelInfo;
import com.dalbevik.patrol.model.entity.LogStampInfo;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.MonthlyReportDangerInfo;
import com.dalbevik.patrol.model.entity.MonthlyReportInfo;
import com.dalbevik.patrol.model.entity.MsgInfo;
import com.dalbevik.patrol.model.entity.NoticeInfo;
import com.dalbevik.patrol.model.entity.OrderInfo;
import com.dalbevik.patrol.model.entity.OrderModuleInfo;
import com.dalbevik.patrol.model.entity.OrgInfo;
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
import com.dalbevik.patrol.model.entity.StatisticsInfo;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.model.entity.TaskShareInfo;
import com.dalbevik.patrol.model.entity.TutorialInfo;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.entity.WeeklyReportItem;
import com.dalbevik.patrol.model.entity.WorkShareInfo;

import e.a.g_2;

import h.z.l;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Each method maps one server path, given as the annotation string, to a typed HttpResult. Most
 * send a JSONObject body; announcement, userInfo and wechatUnlink take no argument, and the
 * uploads take a RequestBody. The path strings must match the server exactly, and the type
 * argument of HttpResult must match the shape of the "data" the server returns for that path.
 * Changing either without the server changing too breaks decoding at runtime, not at compile time.
 */
public interface PatrolApi {
    //注册
    @l("Account/register")
    g_2<HttpResult<String>> register(@h.z.a_2 JSONObject jsonObject);

    //获取验证码
    @l("Account/smsCode")
    g_2<HttpResult<String>> smsCode(@h.z.a_2 JSONObject jsonObject);

    //登录
    @l("Account/login")
    g_2<HttpResult<UserInfo>> login(@h.z.a_2 JSONObject jsonObject);

    //微信授权登录
    @l("Account/wechatLink")
    g_2<HttpResult<UserInfo>> accountWechatLink(@h.z.a_2 JSONObject jsonObject);

    //微信UnionID
    @l("Account/wechatUnionid")
    g_2<HttpResult<UserInfo>> wechatUnionid(@h.z.a_2 JSONObject jsonObject);

    //微信登录
    @l("Account/wechatLogin")
    g_2<HttpResult<UserInfo>> wechatLogin(@h.z.a_2 JSONObject jsonObject);

    //创建新机构
    @l("User/createOrganization")
    g_2<HttpResult<MemberInfo>> createOrganization(@h.z.a_2 JSONObject jsonObject);

    //手机号重复性检测
    @l("Account/mobileExistence")
    g_2<HttpResult<Map<String,Boolean>>> mobileExistence(@h.z.a_2 JSONObject jsonObject);

    //短信验证码校验
    @l("Account/smsCodeVerify")
    g_2<HttpResult<String>> smsCodeVerify(@h.z.a_2 JSONObject jsonObject);

    //重置密码
    @l("Account/resetPassword")
    g_2<HttpResult<String>> resetPassword(@h.z.a_2 JSONObject jsonObject);

    //上传临时文件
    @l("File/uploadTemp")
    h.b_2<HttpResult<SiteFile>> uploadTempCall(@h.z.a_2 RequestBody requestBody);
    /**
     * Same path as uploadTempCall; only the return type differs, so callers can pick either form
     * for the same upload. Keep the two path strings identical. If one is edited alone, the two
     * forms quietly hit different endpoints.
     */
    @l("File/uploadTemp")
    g_2<HttpResult<SiteFile>> uploadTemp(@h.z.a_2 RequestBody requestBody);

    //获取配置信息
    @l("Configuration/globalConfig")
    g_2<HttpResult<String>> globalConfig(@h.z.a_2 JSONObject jsonObject);

    //获取公告
    @l("Message/announcement")
    g_2<HttpResult<NoticeInfo>> announcement();

    //获取登录用户信息
    @l("User/info")
    g_2<HttpResult<UserInfo>> userInfo();

    //更新登录用户信息
    @l("User/updateInfo")
    g_2<HttpResult<String>> updateInfo(@h.z.a_2 JSONObject jsonObject);

    //用户修改密码
    @l("User/modifyPassword")
    g_2<HttpResult<String>> modifyPassword(@h.z.a_2 JSONObject jsonObject);

    //关联,绑定微信
    @l("User/wechatLink")
    g_2<HttpResult<String>> userWechatLink(@h.z.a_2 JSONObject jsonObject);

    //解除微信绑定
    @l("User/wechatUnlink")
    g_2<HttpResult<String>> wechatUnlink();

    //意见反馈提交
    @l("User/feedback")
    g_2<HttpResult<String>> feedback(@h.z.a_2 JSONObject jsonObject);

    //记录RegID
    @l("User/updateRegid")
    g_2<HttpResult<String>> updateRegid(@h.z.a_2 JSONObject jsonObject);

    //获取当前用户未读消息的数量
    @l("Message/unreadMessageCount")
    g_2<HttpResult<Map<String,Integer>>> unreadMessageCount(@h.z.a_2 JSONObject jsonObject);

    //将消息设为已读
    @l("Message/read")
    g_2<HttpResult<String>> readMessage(@h.z.a_2 JSONObject jsonObject);

    //获取消息列表
    @l("Message/messageList")
    g_2<HttpResult<ArrayList<MsgInfo>>> messageList(@h.z.a_2 JSONObject jsonObject);

    //将消息全部设为已读
    @l("Message/readAll")
    g_2<HttpResult<String>> readAll(@h.z.a_2 JSONObject jsonObject);

    //硬件订单信息
    @l("Order/hardwareInfo")
    g_2<HttpResult<OrgInfo>> hardwareInfo(@h.z.a_2 JSONObject jsonObject);

    //获取部门列表
    @l("Organization/departmentList")
    g_2<HttpResult<ArrayList<DepartmentInfo>>> departmentList(@h.z.a_2 JSONObject jsonObject);

    //根据部门获取成员信息
    @l("Organization/departmentMemberList")
    g_2<HttpResult<ArrayList<DepartmentInfo>>> departmentMemberList(@h.z.a_2 JSONObject jsonObject);

    //创建部门
    @l("Organization/createDepartment")
    g_2<HttpResult<DepartmentInfo>> createDepartment(@h.z.a_2 JSONObject jsonObject);

    //编辑部门
    @l("Organization/editDepartment")
    g_2<HttpResult<String>> editDepartment(@h.z.a_2 JSONObject jsonObject);

    //删除部门
    @l("Organization/deleteDepartment")
    g_2<HttpResult<String>> deleteDepartment(@h.z.a_2 JSONObject jsonObject);

    //批量设置成员角色
    @l("Organization/memberRoleManage")
    g_2<HttpResult<String>> memberRoleManage(@h.z.a_2 JSONObject jsonObject);

    //搜索用户
    @l("Organization/searchUser")
    g_2<HttpResult<ArrayList<UserInfo>>> searchUser(@h.z.a_2 JSONObject jsonObject);

    //邀请成员加入
    @l("Organization/inviteToJoin")
    g_2<HttpResult<String>> inviteToJoin(@h.z.a_2 JSONObject jsonObject);

    //批量设置成员所属部门
    @l("Organization/memberDepartmentManage")
    g_2<HttpResult<String>> memberDepartmentManage(@h.z.a_2 JSONObject jsonObject);

    //获取成员信息
    @l("Organization/memberInfo")
    g_2<HttpResult<MemberInfo>> memberInfo(@h.z.a_2 JSONObject jsonObject);

    //成员离职
    @l("Organization/deleteMember")
    g_2<HttpResult<String>> deleteMember(@h.z.a_2 JSONObject jsonObject);

    //编辑成员信息
    @l("Organization/updateMemberInfo")
    g_2<HttpResult<String>> updateMemberInfo(@h.z.a_2 JSONObject jsonObject);

    //机构配置
    @l("Organization/configure")
    g_2<HttpResult<String>> configure(@h.z.a_2 JSONObject jsonObject);

    //查询机构
    @l("User/searchOrganization")
    g_2<HttpResult<ArrayList<OrgInfo>>> searchOrganization(@h.z.a_2 JSONObject jsonObject);

    //同意邀请
    @l("User/approveInvite")
    g_2<HttpResult<String>> approveInvite(@h.z.a_2 JSONObject jsonObject);

    //获取加入记录
    @l("User/joinRecord")
    g_2<HttpResult<ArrayList<ApplyInfo>>> joinRecord(@h.z.a_2 JSONObject jsonObject);

    //申请加入
    @l("User/applyToJoin")
    g_2<HttpResult<String>> applyToJoin(@h.z.a_2 JSONObject jsonObject);

    //同意申请
    @l("Organization/approveApply")
    g_2<HttpResult<String>> approveApply(@h.z.a_2 JSONObject jsonObject);

    //获取待审批列表
    @l("Organization/approveList")
    g_2<HttpResult<ArrayList<ApplyInfo>>> approveList(@h.z.a_2 JSONObject jsonObject);

    //撤销邀请
    @l("Organization/revokeInvite")
    g_2<HttpResult<String>> revokeInvite(@h.z.a_2 JSONObject jsonObject);

    //撤销申请加入
    @l("User/revokeApply")
    g_2<HttpResult<String>> revokeApply(@h.z.a_2 JSONObject jsonObject);

    //退出机构
    @l("User/quit")
    g_2<HttpResult<String>> quit(@h.z.a_2 JSONObject jsonObject);

    //切换/转交创建机构
    @l("User/transfer")
    g_2<HttpResult<MemberInfo>> transferUser(@h.z.a_2 JSONObject jsonObject);

    //删除点位
    @l("Site/deleteSite")
    g_2<HttpResult<String>> deleteSite(@h.z.a_2 JSONObject jsonObject);

    //添加点位
    @l("Site/createSite")
    g_2<HttpResult<SiteInfo>> createSite(@h.z.a_2 JSONObject jsonObject);

    //编辑点位
    @l("Site/editSite")
    g_2<HttpResult<SiteInfo>> editSite(@h.z.a_2 JSONObject jsonObject);

    //点位添加巡查内容
    @l("Site/createInspection")
    g_2<HttpResult<String>> createInspection(@h.z.a_2 JSONObject jsonObject);

    //编辑点位巡查内容
    @l("Site/editInspection")
    g_2<HttpResult<String>> editInspection(@h.z.a_2 JSONObject jsonObject);

    //删除点位巡查内容
    @l("Site/deleteInspection")
    g_2<HttpResult<String>> deleteInspection(@h.z.a_2 JSONObject jsonObject);

    //添加巡逻点位路径
    @l("Site/createPath")
    g_2<HttpResult<PathInfo>> createPath(@h.z.a_2 JSONObject jsonObject);

    //编辑巡逻点位路径
    @l("Site/editPath")
    g_2<HttpResult<PathInfo>> editPath(@h.z.a_2 JSONObject jsonObject);

    //删除巡逻点位路径
    @l("Site/deletePath")
    g_2<HttpResult<String>> deletePath(@h.z.a_2 JSONObject jsonObject);

    //分组点位列表
    @l("Site/groupSiteList")
    g_2<HttpResult<ArrayList<SiteGroupInfo>>> groupSiteList(@h.z.a_2 JSONObject jsonObject);

    //安全组列表
    @l("Site/groupList")
    g_2<HttpResult<ArrayList<SiteGroupInfo>>> groupList(@h.z.a_2 JSONObject jsonObject);

    //安全组点位管理
    @l("Site/siteGroupManage")
    g_2<HttpResult<String>> siteGroupManage(@h.z.a_2 JSONObject jsonObject);

    //巡逻路径
    @l("Site/pathList")
    g_2<HttpResult<ArrayList<PathInfo>>> pathList(@h.z.a_2 JSONObject jsonObject);

    //巡逻路径点位列表
    @l("Site/pathSiteList")
    g_2<HttpResult<ArrayList<PathInfo>>> pathSiteList(@h.z.a_2 JSONObject jsonObject);

    //点位详情
    @l("Site/siteInfo")
    g_2<HttpResult<SiteInfo>> siteInfo(@h.z.a_2 JSONObject jsonObject);

    //巡逻路径详情
    @l("Site/pathInfo")
    g_2<HttpResult<PathInfo>> pathInfo(@h.z.a_2 JSONObject jsonObject);

    //添加安全组
    @l("Site/createGroup")
    g_2<HttpResult<SiteGroupInfo>> createGroup(@h.z.a_2 JSONObject jsonObject);

    //编辑安全组
    @l("Site/editGroup")
    g_2<HttpResult<String>> editGroup(@h.z.a_2 JSONObject jsonObject);

    //删除安全组
    @l("Site/deleteGroup")
    g_2<HttpResult<String>> deleteGroup(@h.z.a_2 JSONObject jsonObject);

    //巡查内容分类选项列表
    @l("Site/categoryInspectionOptionList")
    g_2<HttpResult<ArrayList<InspectionType>>> categoryInspectionOptionList(@h.z.a_2 JSONObject jsonObject);

    //巡查内容选项列表
    @l("Site/siteInspectionOptionList")
    g_2<HttpResult<ArrayList<SiteInfo>>> siteInspectionOptionList(@h.z.a_2 JSONObject jsonObject);

    //创建临时巡查
    @l("Task/createTemporaryTask")
    g_2<HttpResult<String>> createTemporaryTask(@h.z.a_2 JSONObject jsonObject);

    //编辑临时巡查
    @l("Task/editTemporaryTask")
    g_2<HttpResult<String>> editTemporaryTask(@h.z.a_2 JSONObject jsonObject);

    //预警类别列表
    @l("Alarm/alarmCategoryList")
    g_2<HttpResult<ArrayList<DeviceTypeInfo>>> alarmCategoryList(@h.z.a_2 JSONObject jsonObject);

    //创建预警关联
    @l("Alarm/createAlarm")
    g_2<HttpResult<DeviceInfo>> createAlarm(@h.z.a_2 JSONObject jsonObject);

    //编辑预警关联
    @l("Alarm/editAlarm")
    g_2<HttpResult<DeviceInfo>> editAlarm(@h.z.a_2 JSONObject jsonObject);

    //删除预警关联
    @l("Alarm/deleteAlarm")
    g_2<HttpResult<String>> deleteAlarm(@h.z.a_2 JSONObject jsonObject);

    //预警列表
    @l("Alarm/alarmList")
    g_2<HttpResult<ArrayList<DeviceInfo>>> alarmList(@h.z.a_2 JSONObject jsonObject);

    //重置预警状态
    @l("Alarm/resetState")
    g_2<HttpResult<String>> resetAlarmState(@h.z.a_2 JSONObject jsonObject);

    //预警日志列表
    @l("Alarm/alarmLogList")
    g_2<HttpResult<ArrayList<DeviceLogInfo>>> alarmLogList(@h.z.a_2 JSONObject jsonObject);

    //预警详情
    @l("Alarm/alarmInfo")
    g_2<HttpResult<DeviceInfo>> alarmInfo(@h.z.a_2 JSONObject jsonObject);

    //回采二维码序列号状态
    @l("Site/qrcodeStatus")
    g_2<HttpResult<Map<String,Integer>>> qrcodeStatus(@h.z.a_2 JSONObject jsonObject);

    //回采蓝牙设备激活状态
    @l("Site/bluetoothStatus")
    g_2<HttpResult<Map<String,Integer>>> bluetoothStatus(@h.z.a_2 JSONObject jsonObject);

    //标签状态
    @l("Site/labelStatus")
    g_2<HttpResult<Map<String,Integer>>> labelStatus(@h.z.a_2 JSONObject jsonObject);

    //点位新手教程
    @l("Site/tutorialInfo")
    g_2<HttpResult<TutorialInfo>> tutorialInfo(@h.z.a_2 JSONObject jsonObject);

    //点位数量统计
    @l("Site/siteCount")
    g_2<HttpResult<Map<String,String>>> siteCount(@h.z.a_2 JSONObject jsonObject);

    //全部路径统计
    @l("Site/pathCount")
    g_2<HttpResult<Map<String,String>>> pathCount(@h.z.a_2 JSONObject jsonObject);

    //试用二维码序列号
    @l("Site/trialQrcodeSerialNumber")
    g_2<HttpResult<ArrayList<String>>> trialQrcodeSerialNumber(@h.z.a_2 JSONObject jsonObject);

    //创建巡查任务
    @l("Task/createTask")
    g_2<HttpResult<String>> createTask(@h.z.a_2 JSONObject jsonObject);

    //编辑巡查任务
    @l("Task/editTask")
    g_2<HttpResult<String>> editTask(@h.z.a_2 JSONObject jsonObject);

    //删除巡查任务
    @l("Task/deleteTask")
    g_2<HttpResult<String>> deleteTask(@h.z.a_2 JSONObject jsonObject);

    //任务相关预警信息
    @l("Task/alarm")
    g_2<HttpResult<ArrayList<TaskInfo>>> taskAlarm(@h.z.a_2 JSONObject jsonObject);

    //巡查任务列表
    @l("Task/taskList")
    g_2<HttpResult<ArrayList<TaskInfo>>> taskList(@h.z.a_2 JSONObject jsonObject);

    //获取我的待办任务
    @l("Task/todoList")
    g_2<HttpResult<ArrayList<TaskInfo>>> todoList(@h.z.a_2 JSONObject jsonObject);

    //巡查任务日历
    @l("Task/calendar")
    g_2<HttpResult<Map<String,ArrayList<Long>>>> taskCalendar(@h.z.a_2 JSONObject jsonObject);

    //巡查任务详情
    @l("Task/taskInfo")
    g_2<HttpResult<TaskInfo>> taskInfo(@h.z.a_2 JSONObject jsonObject);
    /**
     * Second form of taskInfo with the same path and body, returning h.b_2 instead of g_2. Both
     * declarations must change together whenever the path or the TaskInfo result type changes.
     */
    @l("Task/taskInfo")
    h.b_2<HttpResult<TaskInfo>> taskInfoCall(@h.z.a_2 JSONObject jsonObject);

    //临时巡查任务详情
    @l("Task/temporaryTaskInfo")
    g_2<HttpResult<TaskInfo>> temporaryTaskInfo(@h.z.a_2 JSONObject jsonObject);
    /**
     * Paired with temporaryTaskInfo above. The path, body and TaskInfo result are shared, and only
     * the returned wrapper type differs, so the two must stay in step.
     */
    @l("Task/temporaryTaskInfo")
    h.b_2<HttpResult<TaskInfo>> temporaryTaskInfoCall(@h.z.a_2 JSONObject jsonObject);

    //提交任务完成记录
    @l("Task/submit")
    g_2<HttpResult<String>> submitTask(@h.z.a_2 JSONObject jsonObject);
    /**
     * Paired with submitTask. Both post to "Task/submit" with the same JSONObject and expect a
     * String result. Editing one path without the other sends one form of the submit to a
     * different endpoint.
     */
    @l("Task/submit")
    h.b_2<HttpResult<String>> submitTaskCall(@h.z.a_2 JSONObject jsonObject);

    //临时巡查提交
    @l("Task/temporarySubmit")
    g_2<HttpResult<String>> temporarySubmit(@h.z.a_2 JSONObject jsonObject);
    /**
     * Paired with temporarySubmit on "Task/temporarySubmit". The same rule applies: path, body
     * type and HttpResult<String> must match the g_2 form above.
     */
    @l("Task/temporarySubmit")
    h.b_2<HttpResult<String>> temporarySubmitCall(@h.z.a_2 JSONObject jsonObject);

    //任务抽取
    @l("Task/draw")
    g_2<HttpResult<Map<String,Long>>> drawTask(@h.z.a_2 JSONObject jsonObject);

    //跳过任务点位
    @l("Task/skipTaskSite")
    g_2<HttpResult<String>> skipTaskSite(@h.z.a_2 JSONObject jsonObject);
    /**
     * Paired with skipTaskSite on "Task/skipTaskSite". Only the wrapper type differs from the
     * method above, so keep the path string identical in both.
     */
    @l("Task/skipTaskSite")
    h.b_2<HttpResult<String>> skipTaskSiteCall(@h.z.a_2 JSONObject jsonObject);

    //删除临时巡查
    @l("Task/deleteTemporaryTask")
    g_2<HttpResult<String>> deleteTemporaryTask(@h.z.a_2 JSONObject jsonObject);

    //创建任务看板
    @l("Task/createBoard")
    g_2<HttpResult<String>> createBoard(@h.z.a_2 JSONObject jsonObject);

    //看板列表
    @l("Task/boardList")
    g_2<HttpResult<ArrayList<BoardInfo>>> boardList(@h.z.a_2 JSONObject jsonObject);

    //看板信息
    @l("Task/boardInfo")
    g_2<HttpResult<BoardInfo>> boardInfo(@h.z.a_2 JSONObject jsonObject);

    //编辑看板
    @l("Task/editBoard")
    g_2<HttpResult<String>> editBoard(@h.z.a_2 JSONObject jsonObject);

    //删除看板
    @l("Task/deleteBoard")
    g_2<HttpResult<String>> deleteBoard(@h.z.a_2 JSONObject jsonObject);

    //创建任务计划
    @l("Task/createPlan")
    g_2<HttpResult<String>> createPlan(@h.z.a_2 JSONObject jsonObject);

    //计划列表
    @l("Task/planList")
    g_2<HttpResult<ArrayList<PlanInfo>>> planList(@h.z.a_2 JSONObject jsonObject);

    //编辑计划
    @l("Task/editPlan")
    g_2<HttpResult<String>> editPlan(@h.z.a_2 JSONObject jsonObject);

    //计划信息
    @l("Task/planInfo")
    g_2<HttpResult<PlanInfo>> planInfo(@h.z.a_2 JSONObject jsonObject);

    //删除计划
    @l("Task/deletePlan")
    g_2<HttpResult<String>> deletePlan(@h.z.a_2 JSONObject jsonObject);

    //最近巡查
    @l("Patrol/recentPatrol")
    g_2<HttpResult<ArrayList<RecentMemberInfo>>> recentPatrol(@h.z.a_2 JSONObject jsonObject);

    //个人巡查日历
    @l("Patrol/memberHistoryCalendar")
    g_2<HttpResult<ArrayList<LogStampInfo>>> memberHistoryCalendar(@h.z.a_2 JSONObject jsonObject);

    //个人指定日期巡查数据
    @l("Patrol/memberHistory")
    g_2<HttpResult<ArrayList<SiteLogInfo>>> memberHistory(@h.z.a_2 JSONObject jsonObject);

    //部门巡查列表
    @l("Patrol/recentDepartmentPatrol")
    g_2<HttpResult<ArrayList<RecentDepartmentInfo>>> recentDepartmentPatrol(@h.z.a_2 JSONObject jsonObject);

    //提交巡查数据
    @l("Patrol/submit")
    g_2<HttpResult<String>> submitPatrol(@h.z.a_2 JSONObject jsonObject);
    /**
     * Paired with submitPatrol on "Patrol/submit". Both forms must keep the same path and the
     * HttpResult<String> result so either can be used for the same submission.
     */
    @l("Patrol/submit")
    h.b_2<HttpResult<String>> submitPatrolCall(@h.z.a_2 JSONObject jsonObject);

    //点位巡查日历
    @l("Patrol/siteHistoryCalendar")
    g_2<HttpResult<ArrayList<LogStampInfo>>> siteHistoryCalendar(@h.z.a_2 JSONObject jsonObject);

    //点位巡查历史
    @l("Patrol/siteHistory")
    g_2<HttpResult<ArrayList<SiteLogInfo>>> siteHistory(@h.z.a_2 JSONObject jsonObject);

    //整改处理日历
    @l("Problem/problemHandledCalendar")
    g_2<HttpResult<ArrayList<LogStampInfo>>> problemHandledCalendar(@h.z.a_2 JSONObject jsonObject);

    //整改点位列表
    @l("Problem/rectifyProblemList")
    g_2<HttpResult<ArrayList<ProblemInfo>>> rectifyProblemList(@h.z.a_2 JSONObject jsonObject);

    //重新整改
    @l("Problem/redo")
    g_2<HttpResult<String>> redo(@h.z.a_2 JSONObject jsonObject);

    //撤销整改
    @l("Problem/revoke")
    g_2<HttpResult<String>> revokeProblem(@h.z.a_2 JSONObject jsonObject);

    //整改列表
    @l("Problem/problemList")
    g_2<HttpResult<ArrayList<ProblemInfo>>> problemList(@h.z.a_2 JSONObject jsonObject);

    //点位整改评论
    @l("Problem/comment")
    h.b_2<HttpResult<CommentInfo>> commentCall(@h.z.a_2 JSONObject jsonObject);

    //点位整改评论删除
    @l("Problem/deleteComment")
    h.b_2<HttpResult<String>> deleteCommentCall(@h.z.a_2 JSONObject jsonObject);

    //点位整改详情
    @l("Problem/problemInfo")
    g_2<HttpResult<ProblemInfo>> problemInfo(@h.z.a_2 JSONObject jsonObject);

    //点赞数
    @l("Like/likedCount")
    g_2<HttpResult<String>> likedCount(@h.z.a_2 JSONObject jsonObject);

    //点赞
    @l("Like/like")
    g_2<HttpResult<String>> like(@h.z.a_2 JSONObject jsonObject);

    //点赞用户列表
    @l("Like/likedList")
    g_2<HttpResult<ArrayList<MemberInfo>>> likedList(@h.z.a_2 JSONObject jsonObject);

    //下单
    @l("Order/deploy")
    g_2<HttpResult<OrderInfo>> deploy(@h.z.a_2 JSONObject jsonObject);

    //编辑订单
    @l("Order/orderEdit")
    g_2<HttpResult<OrderInfo>> editOrder(@h.z.a_2 JSONObject jsonObject);

    //支付宝支付
    @l("Order/payAlipay")
    g_2<HttpResult<String>> payAlipay(@h.z.a_2 JSONObject jsonObject);

    //微信付款
    @l("Order/payWechat")
    g_2<HttpResult<Map<String,String>>> payWechat(@h.z.a_2 JSONObject jsonObject);

    //查询付款状态
    @l("Order/payStatus")
    g_2<HttpResult<Map<String,Integer>>> payStatus(@h.z.a_2 JSONObject jsonObject);

    //订单详情
    @l("Order/orderInfo")
    g_2<HttpResult<OrderInfo>> orderInfo(@h.z.a_2 JSONObject jsonObject);

    //订单列表
    @l("Order/orderList")
    g_2<HttpResult<ArrayList<OrderInfo>>> orderList(@h.z.a_2 JSONObject jsonObject);

    //订单续费
    @l("Order/renewal")
    g_2<HttpResult<OrderInfo>> renewal(@h.z.a_2 JSONObject jsonObject);

    //订单扩容
    @l("Order/extend")
    g_2<HttpResult<OrderInfo>> orderExtend(@h.z.a_2 JSONObject jsonObject);

    //订单关闭
    @l("Order/close")
    g_2<HttpResult<String>> closeOrder(@h.z.a_2 JSONObject jsonObject);

    //订单试用信息
    @l("Order/trialInfo")
    g_2<HttpResult<String>> trialInfo(@h.z.a_2 JSONObject jsonObject);

    //订单试用
    @l("Order/trial")
    g_2<HttpResult<String>> trial(@h.z.a_2 JSONObject jsonObject);

    //硬件订单
    @l("Order/hardware")
    g_2<HttpResult<OrderInfo>> hardware(@h.z.a_2 JSONObject jsonObject);

    //机构订单状态
    @l("Order/organizationStatus")
    g_2<HttpResult<OrgServiceInfo>> organizationStatus(@h.z.a_2 JSONObject jsonObject);

    //订单模块信息列表
    @l("Order/moduleFunctionList")
    g_2<HttpResult<ArrayList<OrderModuleInfo>>> moduleFunctionList(@h.z.a_2 JSONObject jsonObject);

    //未付款的记录数量统计
    @l("Order/unpaidOrderCount")
    g_2<HttpResult<Map<String,Integer>>> unpaidOrderCount(@h.z.a_2 JSONObject jsonObject);

    //邀请详情
    @l("Order/invitationInfo")
    g_2<HttpResult<OrgServiceInfo>> invitationInfo(@h.z.a_2 JSONObject jsonObject);

    //巡查前三名
    @l("Statistics/patrolTop3")
    g_2<HttpResult<ArrayList<RankInfo>>> patrolTop3(@h.z.a_2 JSONObject jsonObject);

    //巡查排行
    @l("Statistics/patrolRanking")
    g_2<HttpResult<ArrayList<RankGroupInfo>>> patrolRanking(@h.z.a_2 JSONObject jsonObject);

    //整改排行
    @l("Statistics/rectifyRanking")
    g_2<HttpResult<ArrayList<RankGroupInfo>>> rectifyRanking(@h.z.a_2 JSONObject jsonObject);

    //机构巡查日报
    @l("Statistics/organizationDailyReport")
    g_2<HttpResult<DailyReportInfo>> organizationDailyReport(@h.z.a_2 JSONObject jsonObject);

    //部门巡查日报
    @l("Statistics/departmentDailyReport")
    g_2<HttpResult<DailyReportInfo>> departmentDailyReport(@h.z.a_2 JSONObject jsonObject);

    //个人巡查日报
    @l("Statistics/memberDailyReport")
    g_2<HttpResult<DailyReportInfo>> memberDailyReport(@h.z.a_2 JSONObject jsonObject);

    //机构巡查周报
    @l("Statistics/organizationWeeklyReport")
    g_2<HttpResult<ArrayList<WeeklyReportItem>>> organizationWeeklyReport(@h.z.a_2 JSONObject jsonObject);

    //部门巡查周报
    @l("Statistics/departmentWeeklyReport")
    g_2<HttpResult<ArrayList<WeeklyReportItem>>> departmentWeeklyReport(@h.z.a_2 JSONObject jsonObject);

    //个人巡查周报
    @l("Statistics/memberWeeklyReport")
    g_2<HttpResult<ArrayList<WeeklyReportItem>>> memberWeeklyReport(@h.z.a_2 JSONObject jsonObject);

    //机构巡查月报
    @l("Statistics/organizationMonthlyReport")
    g_2<HttpResult<MonthlyReportInfo>> organizationMonthlyReport(@h.z.a_2 JSONObject jsonObject);

    //部门巡查月报
    @l("Statistics/departmentMonthlyReport")
    g_2<HttpResult<MonthlyReportInfo>> departmentMonthlyReport(@h.z.a_2 JSONObject jsonObject);

    //个人巡查月报
    @l("Statistics/memberMonthlyReport")
    g_2<HttpResult<MonthlyReportInfo>> memberMonthlyReport(@h.z.a_2 JSONObject jsonObject);

    //危险点位
    @l("Statistics/dangerSite")
    g_2<HttpResult<MonthlyReportDangerInfo>> dangerSite(@h.z.a_2 JSONObject jsonObject);

    //机构统计总览
    @l("Statistics/organizationSummary")
    g_2<HttpResult<StatisticsInfo>> organizationSummary(@h.z.a_2 JSONObject jsonObject);

    //个人周统计总览
    @l("Statistics/memberWeekSummary")
    g_2<HttpResult<StatisticsInfo>> memberWeekSummary(@h.z.a_2 JSONObject jsonObject);

    //巡查日历
    @l("Statistics/dailyCalendar")
    g_2<HttpResult<ArrayList<LogStampInfo>>> dailyCalendar(@h.z.a_2 JSONObject jsonObject);

    //遗漏点位巡查统计
    @l("Statistics/omissionSiteLog")
    g_2<HttpResult<ArrayList<SiteLogInfo>>> omissionSiteLog(@h.z.a_2 JSONObject jsonObject);

    //整改领取
    @l("Problem/draw")
    g_2<HttpResult<String>> drawProblem(@h.z.a_2 JSONObject jsonObject);

    //关闭整改点位
    @l("Problem/close")
    g_2<HttpResult<String>> closeProblem(@h.z.a_2 JSONObject jsonObject);

    //整改转交
    @l("Problem/transfer")
    g_2<HttpResult<String>> transferProblem(@h.z.a_2 JSONObject jsonObject);

    //整改指派
    @l("Problem/dispatch")
    g_2<HttpResult<String>> dispatchProblem(@h.z.a_2 JSONObject jsonObject);

    //等级详情
    @l("Point/pointLevel")
    g_2<HttpResult<LevelInfo>> pointLevel(@h.z.a_2 JSONObject jsonObject);

    //等级列表
    @l("Point/pointList")
    g_2<HttpResult<ArrayList<LevelInfo>>> pointList(@h.z.a_2 JSONObject jsonObject);

    //登录积分
    @l("Point/loginPoint")
    g_2<HttpResult<LevelInfo>> loginPoint(@h.z.a_2 JSONObject jsonObject);

    //工作分享
    @l("Share/workShare")
    g_2<HttpResult<WorkShareInfo>> workShare(@h.z.a_2 JSONObject jsonObject);

    //任务分享
    @l("Share/taskShare")
    g_2<HttpResult<TaskShareInfo>> taskShare(@h.z.a_2 JSONObject jsonObject);

    //版本检测
    @l("System/checkUpdate")
    g_2<HttpResult<Map<String,String>>> checkUpdate(@h.z.a_2 JSONObject jsonObject);
}
