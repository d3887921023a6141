/*
 * Static helpers that store the signed-in user's session in SharedPrefs and read it back.
 * saveUserInfo stores the user, hands the member list to OrganizationDao, then rewrites the member
 * keys through saveMemberInfo, and the role checks compare the stored role id. Other helpers build
 * calendar grids as DayInfo lists dated in seconds, format times and highlight search text. They
 * also compress and upload a log's site files with optional progress text, delete local media,
 * probe microphone access and build chunked HTTP body logging gated by a stored stamp.
 */
package com.dalbevik.patrol.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.AppInitializer;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.Logger;
import com.dalbevik.libs.utils.ImageCompressor;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.store.SiteLogDao;
import com.dalbevik.patrol.settings.PatrolSettings;
import com.dalbevik.patrol.model.entity.DayInfo;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.InspectionLog;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.OrgConfigInfo;
import com.dalbevik.patrol.model.entity.OrgInfo;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.entity.UserOrgMember;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.internal.platform.Platform;
import okhttp3.logging.HttpLoggingInterceptor;

public class PatrolUtils {

    public static String getOrgDescription(Context context) {
        return context.getString(R.string.org_description_name);
    }

    public static boolean isAuditRole() {
        // Reads the role id written by saveMemberInfo; a reset stores 0, which matches none of the
        // listed values.
        long memberRoleId = SharedPrefs.getLong("user_member_role_id");
        return memberRoleId == 5L || memberRoleId == 8L || memberRoleId == 6L;
    }

    public static boolean isPatrolRole() {
        long memberRoleId = SharedPrefs.getLong("user_member_role_id");


        return memberRoleId == 5L || memberRoleId == 8L || memberRoleId == 6L;
    }

    public static boolean isReviewRole() {
        long memberRoleId = SharedPrefs.getLong("user_member_role_id");
        return memberRoleId == 5L || memberRoleId == 8L || memberRoleId == 6L;
    }

    public static boolean isDispatchRole() {
        long memberRoleId = SharedPrefs.getLong("user_member_role_id");
        return memberRoleId == 5L || memberRoleId == 8L || memberRoleId == 6L;
    }

    public static Observable<Boolean> checkRecordPermission() {
        // The callback probes microphone access by actually recording: it opens an AudioRecord at
        // 44100 Hz mono 16-bit, reads once and releases it. It throws an Exception with the shown
        // message when the read returns zero or a negative code instead of samples.
        return Observable.just(true).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(Schedulers.io()).doOnNext(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                int frequency = 44100;
                int channel = AudioFormat.CHANNEL_IN_MONO;
                int encoding = AudioFormat.ENCODING_PCM_16BIT;
                int bufferSize = AudioRecord.getMinBufferSize(frequency, channel, encoding);
                // The minimum size in bytes is halved, rounded up to a multiple of 10 and doubled
                // again; for example 3584 halves to 1792, rounds to 1800, and 3600 is requested. A
                // half already divisible by 10 leaves the size unchanged.
                int adjust = bufferSize / 2;
                int extra = adjust % 10;
                if (extra != 0) {
                    adjust += (10 - extra);
                    bufferSize = adjust * 2;
                }

                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, frequency, channel,
                        encoding, bufferSize);
                int writeLen;
                try {
                    audioRecord.startRecording();
                    short[] buffer = new short[bufferSize];
                    writeLen = audioRecord.read(buffer, 0, buffer.length);
                    // stop and release run before the length check, so the recorder is freed on the
                    // empty-read path too.
                    audioRecord.stop();
                } finally {
                    audioRecord.release();
                }
                if(writeLen<=0) {
                    throw new Exception("录音权限已禁用");
                }
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    public static Interceptor createLogInterceptor() {
        // Bodies are logged in full, but each message is dropped unless the stored "debug_stamp"
        // time in milliseconds is still ahead of now, so logging stops by itself once that moment
        // passes.
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor(message -> {
            long task_id = SharedPrefs.getLong("debug_stamp");
            if (task_id < System.currentTimeMillis()) {
                return;
            }

        
                    try {
                        // No single log call carries more than 1000 characters; a 2500-character
                        // body prints as 1000, 1000 and 500.
                        while (message.length() > 1000) {
                            String mm = message.substring(0, 1000);
                            Platform.get().log(Platform.INFO, mm, null);
                            message = message.substring(1000);
                        }
                        Platform.get().log(Platform.INFO, message, null);
                    }catch(Exception e){
                        e.printStackTrace();
                    }

        });
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        return logInterceptor;
    }

    public static String randomGreeting() {
        String[][] words = new String[][]{{"您的守护，让世界安然入眠", "您的奉献，静谧了时光，安稳了梦乡", "漫漫长夜，小蝠陪您一起守护"},
                {"答应我，明天也要来看我，好不好", "愉快安心的一天，是因为你的守护", "你的守护就像回家路上最温馨的灯光"},
                {"陪你去走最远的路，是我最深的套路",
                        "小蝠要永远陪伴您，不离不弃",
                        "小蝠，工作很小，但责任很大",
                        "你守护大家，小蝠守护你。",
                        "我在等风，也在等你。",
                        "快抱走懂巡查、会撒娇的智能助理蝠吧",
                        "你来过，所以我安心。",
                        "因为你在，所以放心",
                        "认真工作的你最有魅力",
                        "东南西北，走向有我的方向",
                        "安全，从点滴做起",
                        "每天登录、打卡可以增加经验值哦",
                        "记得查阅助理蝠每周为您整理工作周报呀",
                        "大家可以在异常进行评论啦",
                        "据说坚持每日完成任务会有称号奖励",
                        "在人员详情中可以查看个人巡查记录",
                        "使用教程帮助您更懂小蝠的心",
                        "可以在意见反馈中给小蝠留言哦",
                        "右上角的消息处理可以提高工作效率哦",
                        "将带有NFC功能的手机贴近硬件标签可以快速打卡",
                        "没有网络的情况下，小蝠也会陪着您工作的"},
                {"帅气的人已经完成工作啦~", "早安，我的守护神。来自小蝠的问候。", "清晨一杯水，活到九十九", "阳光正好，有你有我~", "早上好啊，今天也要加油喵", "今天也要元气满满哦"}};
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int i = 0;
        // Hours 22 to 4 keep group 0, 18 to 21 use group 1, 9 to 17 group 2 and 5 to 8 group 3;
        // for example 07:30 falls through to group 3.
        if (hour < 22 && hour >= 5) {
            if (hour >= 18) {
                i = 1;
            } else if (hour >= 9) {
                i = 2;
            } else {
                i = 3;
            }
        }
        String[] current = words[i % words.length];
        Random random = new Random();
        // nextInt already returns 0 to length-1, so the modulo leaves the index unchanged.
        int index = random.nextInt(current.length) % current.length;
        return current[index];
    }


    /**
     * Each single-role check compares the stored role id with one fixed value, while the grouped
     * checks accept any of the three values.
     */
    public static boolean isOrgAdmin() {
        return 6L == SharedPrefs.getLong("user_member_role_id");
    }

    public static boolean isSuperAdmin() {
        return 5L == SharedPrefs.getLong("user_member_role_id");
    }

    public static boolean isStaffRole() {
        return 8L == SharedPrefs.getLong("user_member_role_id");
    }

    public static boolean isGuestRole() {
        return 7L == SharedPrefs.getLong("user_member_role_id");
    }

    public static boolean isManagerRole() {
        long memberRoleId = SharedPrefs.getLong("user_member_role_id");
        return memberRoleId == 5L || memberRoleId == 8L ||  memberRoleId == 6L;
    }

    /**
     * 获得一年中每个月的第一天
     */
    public static ArrayList<DayInfo> getYearMonths(long time, int offset) {
        // Starts at 00:00 on January 1 of the given time's year, moves by offset whole years, then
        // emits twelve month starts flagged as current month. An offset of -1 yields the months of
        // the previous year.
        ArrayList<DayInfo> calendarDayList = new ArrayList<>();
        //获取日历对象
        Calendar calendar = Calendar.getInstance();
        //设置时间为传入的时间毫秒值
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        //按偏移量调整年份
        calendar.add(Calendar.YEAR, offset);
        for (int i = 0; i < 12; i++) {
            DayInfo dayInfo = new DayInfo();
            dayInfo.isCurMonth = true;
            dayInfo.date = calendar.getTimeInMillis() / 1000;
            calendarDayList.add(dayInfo);
            calendar.add(Calendar.MONTH, 1);
        }
        return calendarDayList;
    }

    /**
     * 获得月份的天数
     */
    public static ArrayList<DayInfo> getMonthDays(long time, int offset) {
        return getMonthGridDays(time, offset, false);
    }

    /**
     * 获得月份日历表
     *
     * @param time       当前月的时间
     * @param offset     月偏移量
     * @param appendMore 是否向后补齐最后一周
     */
    public static ArrayList<DayInfo> getMonthGridDays(long time, int offset, boolean appendMore) {
        // Builds a Sunday-first grid for the month lying offset months from time. It holds the
        // previous month's leading days, every day of the target month flagged isCurMonth and,
        // when appendMore is set, next-month days up to Saturday, all at local midnight in
        // seconds.
        ArrayList<DayInfo> calendarDayList = new ArrayList<>();
        //获取日历对象
        Calendar calendar = Calendar.getInstance();
        //设置时间为传入的时间毫秒值
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        //按偏移量调整月份
        calendar.add(Calendar.MONTH, offset);
        // DAY_OF_WEEK is 1 for Sunday, so weekIndex2 is the number of cells before the 1st in a
        // Sunday-first row, and 0 when the month starts on Sunday.
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK);
        int weekIndex2 = weekIndex - 1;
        /**
         * 添加前一个月的
         */
        if (weekIndex2 > 0) {
            //日历回滚到上一个月
            calendar.add(Calendar.MONTH, -1);
            // Example: a month starting on Wednesday gives weekIndex2 3; if the previous month has
            // 30 days, preCount is 28 and days 28, 29 and 30 are added. After the loop the
            // calendar has rolled onto the 1st of the target month, which the next block relies
            // on.
            int monthDayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            //本月的第一天据那一天最近
            int preCount = monthDayCount - weekIndex2 + 1;
            //修改成上个月开始的的天数
            calendar.set(Calendar.DAY_OF_MONTH, preCount);
            for (int i = 0; i < weekIndex2; i++) {
                DayInfo dayInfo = new DayInfo();
                dayInfo.date = calendar.getTimeInMillis() / 1000;
                calendarDayList.add(dayInfo);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }


        /**
         * 添加本月的天数
         */
        int count = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // count is read with the calendar on the target month's 1st in both branches, so it is
        // that month's length.
        for (int i = 0; i < count; i++) {
            DayInfo dayInfo = new DayInfo();
            dayInfo.date = calendar.getTimeInMillis() / 1000;
            dayInfo.isCurMonth = true;
            calendarDayList.add(dayInfo);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        if (appendMore) {
            // Steps back to the last day to read its weekday, then forward to the next month's
            // 1st. A last day on Thursday (5) leaves 2 cells; a Saturday leaves 0 and nothing is
            // added.
            calendar.add(Calendar.DAY_OF_MONTH,-1);
            int stayDays = 7-calendar.get(Calendar.DAY_OF_WEEK);
            calendar.add(Calendar.DAY_OF_MONTH,1);
            if(stayDays>0&&stayDays<7){
                /**
                 * 添加后一个月的
                 */
                for (int i = 0; i < stayDays; i++) {
                    DayInfo dayInfo = new DayInfo();
                    dayInfo.date = calendar.getTimeInMillis() / 1000;
                    calendarDayList.add(dayInfo);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }

        }


        return calendarDayList;
    }

    public static RVDivider createDivider(Context context, float height) {
        return new RVDivider(context, R.color.transparent, height);
    }

    public static RecyclerView.LayoutManager createGridLayoutManager(Context context) {
        return new GridLayoutManager(context, 4);
    }

    public static RVDivider createLargeDivider(Context context) {
        return new RVDivider(context, R.color.transparent, 15f);
    }

    public static RVDivider createSmallDivider(Context context) {
        return new RVDivider(context, R.color.transparent, 10f);
    }

    /**
     * A null info writes zero or empty values to every key. Otherwise a missing organization,
     * configuration list or department is replaced by an empty object on info itself, so the
     * caller's object changes.
     */
    public static void saveMemberInfo(MemberInfo info) {
        if (info == null) {
            SharedPrefs.putLong("user_member_id", 0L);
            SharedPrefs.putInt("user_member_level", 0);
            SharedPrefs.putInt("user_member_point", 0);
            SharedPrefs.putLong("user_member_role_id", 0L);
            SharedPrefs.putLong("user_org_id", 0L);
            SharedPrefs.putString("user_org_name", "");
            SharedPrefs.putString("user_employee_number", "");
            SharedPrefs.putLong("org_service_expire", 0L);
            SharedPrefs.putInt("org_service_trial", 0);
            SharedPrefs.putLong("user_department_id", 0L);
            SharedPrefs.putString("user_department_name", "");
            SharedPrefs.putString("user_org_patrol_choose_photo", "0");
            SharedPrefs.putString("user_org_problem_rectify_choose_photo", "0");
        } else {
            SharedPrefs.putLong("user_member_id", info.id);
            SharedPrefs.putInt("user_member_level", info.level);
            SharedPrefs.putInt("user_member_point", info.point);
            SharedPrefs.putLong("user_member_role_id", info.role_id);
            SharedPrefs.putString("user_employee_number", info.employee_number);
            SharedPrefs.putLong("user_org_id", info.organization_id);
            if(info.organization==null){
                info.organization = new OrgInfo();
            }
            SharedPrefs.putString("user_org_name", info.organization.name);
            SharedPrefs.putLong("org_service_expire", info.organization.service_expire);
            SharedPrefs.putInt("org_service_trial", info.organization.trial);

            // Each flag stays "0" unless a configuration with its key has value "1"; with
            // duplicate keys any "1" wins, and other keys are ignored.
            String patrolChoosePhoto = "0";
            String problemRectifyChoosePhoto = "0";
            if(info.organization.configurations == null){
                info.organization.configurations = new ArrayList<>();
            }
            for(OrgConfigInfo config : info.organization.configurations){
                if("patrol_choose_photo".equals(config.key)){
                    if("1".equals(config.value)){
                        patrolChoosePhoto = "1";
                    }
                }else if("problem_rectify_choose_photo".equals(config.key)){
                    if("1".equals(config.value)){
                        problemRectifyChoosePhoto = "1";
                    }
                }
            }
            SharedPrefs.putString("user_org_patrol_choose_photo", patrolChoosePhoto);
            SharedPrefs.putString("user_org_problem_rectify_choose_photo", problemRectifyChoosePhoto);

            SharedPrefs.putLong("user_department_id", info.department_id);
            if(info.department==null){
                info.department = new DepartmentInfo();
            }
            SharedPrefs.putString("user_department_name", info.department.name);
        }
    }

    public static void saveUserInfo(UserInfo info) {
        // info must be non-null, as its fields are read directly. WeChat data is stored as JSON,
        // or its key is removed, so no stale value outlives a user without it.
        SharedPrefs.putLong("user_id", info.id);
        SharedPrefs.putString("user_mobile", info.mobile);
        SharedPrefs.putString("user_avatar", info.avatar);
        SharedPrefs.putString("user_name", info.name);
        SharedPrefs.putInt("user_sex", info.gender);
        if (info.wechat == null) {
            SharedPrefs.remove("user_wechat");
        } else {
            SharedPrefs.putString("user_wechat", SafeJsonObject.toJsonString(info.wechat));
        }
        // Members are handed to OrganizationDao before the current organization is read back, and
        // the cached "user_orgs" entry is dropped. The member keys are then rewritten from that
        // organization, or cleared when it is null.
        OrganizationDao.saveUserOrganizations(info.id, info.members);
        SharedPrefs.remove("user_orgs");
        MemberInfo memberInfo = OrganizationDao.getCurrentOrganization();
        PatrolUtils.saveMemberInfo(memberInfo);
    }

    public static SpannableString highlightText(String fullText, String searchText, int matchColor) {
        if (TextUtils.isEmpty(fullText)) {
            fullText = "";
        }
        SpannableString ssb = new SpannableString(fullText);
        if (!TextUtils.isEmpty(searchText)) {
            // searchText is quoted before compiling, so characters such as . or ( match literally.
            // Each match gets its own color span; an empty search applies none.
            Pattern pattern = Pattern.compile(Pattern.quote(searchText));
            Matcher matcher = pattern.matcher(ssb);
            while (matcher.find()) {
                ssb.setSpan(new ForegroundColorSpan(matchColor), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ssb;
    }

    public static String formatTime(long time) {
        // time is in milliseconds. Times after today's local midnight show hour and minute, and
        // the 24 hours before midnight use the prefixed pattern. Older times in the current year
        // omit the year; anything else shows the full date. Midnight itself counts as the previous
        // day because the comparisons are strict.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long todayZero = calendar.getTimeInMillis();

        if (time > todayZero) {
            return DateUtils2.formatTime(time, "HH:mm");
        }
        if (time > todayZero - 24 * 60 * 60 * 1000L) {
            return DateUtils2.formatTime(time, "\u6628\u5929 HH:mm");
        }
        // The year is read before setTimeInMillis, so the given time is compared with the current
        // year.
        int year = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(time);
        if (calendar.get(Calendar.YEAR) == year) {
            return DateUtils2.formatTime(time, "MM/dd HH:mm");
        }
        return DateUtils2.formatTime(time, "yyyy/MM/dd HH:mm");
    }

    public static int getMaxThumbCount() {
        return 9;
    }

    public static long getTimeoutSeconds() {
        return 900L;
    }

    public static int getMaxRetryCount() {
        return 3;
    }

    public static int getRetryDelay() {
        return 6;
    }

    public static void uploadSiteFiles(ArrayList<SiteFile> photos, ArrayList<SiteFile> voices, ArrayList<SiteFile> videos, ArrayList<SiteFile> signatures, String title) throws Exception {
        uploadSiteFiles(photos, voices, videos, signatures, title, null);
    }

    /**
     * Uploads each file with status 1 whose local path exists, in the order photos, voices,
     * videos, signatures. Each file gets the returned url and status 3, and photos and signatures
     * are compressed first. An exception stops the rest, but a later call skips files already
     * marked 3 and continues from there.
     */
    public static void uploadSiteFiles(ArrayList<SiteFile> photos, ArrayList<SiteFile> voices, ArrayList<SiteFile> videos, ArrayList<SiteFile> signatures, String title, LoadingDialog dialog) throws Exception {
        String message;
        int i = 0;
        for (SiteFile file : photos) {
            // i counts before the skip checks, so a label gives the item's position in its list,
            // skipped items included.
            i++;
            if (file.status != 1) {
                continue;
            }
            File temp = new File(file.path);
            if (!temp.exists()) {
                continue;
            }
            String messagePhoto = title + "第" + i + "张图片";
            message = "正在压缩" + messagePhoto;
            showProgress(dialog, message);
            File photoFile = compressImage(temp);
            message = "正在上传" +  messagePhoto;
            showProgress(dialog, message);
            file.url = PatrolApiClient.getInstance().uploadFileSync(photoFile);
            file.status = 3;
        }
        // voice
        i = 0;
        for (SiteFile file : voices) {
            i++;
            if (file.status != 1) {
                continue;
            }

            File temp = new File(file.path);
            if (!temp.exists()) {
                continue;
            }
            String messageVoice = title + "第" + i + "条语音";
            message = "正在上传" + messageVoice;
            showProgress(dialog, message);
            file.url = PatrolApiClient.getInstance().uploadFileSync(temp);
            file.status = 3;
        }
        // videos
        i = 0;
        for (SiteFile file : videos) {
            i++;
            if (file.status != 1) {
                continue;
            }
            File temp = new File(file.path);
            if (!temp.exists()) {
                continue;
            }
            String messageVideo = title + "第" + i + "个视频";
            message = "正在上传" + messageVideo;
            showProgress(dialog, message);
            file.url = PatrolApiClient.getInstance().uploadFileSync(temp);
            file.status = 3;
        }
        // sign
        for (SiteFile file : signatures) {
            if (file.status != 1) {
                continue;
            }
            File temp = new File(file.path);
            if (!temp.exists()) {
                continue;
            }
            String messageSign = title + "签名图片";
            message = "正在压缩" + messageSign;
            showProgress(dialog, message);
            File photoFile = compressImage(temp);
            message = "正在上传" + messageSign;
            showProgress(dialog, message);
            file.url = PatrolApiClient.getInstance().uploadFileSync(photoFile);
            file.status = 3;
        }
    }

    private static void showProgress(LoadingDialog dialog, String message) {
        // Without a dialog the text only goes to the log; with one it is passed on, and
        // showWithTitle runs in the subscriber callback instead of here.
        if (dialog == null) {
            Logger.logObject((Object) message);
        } else {
            Observable.just(message).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubscriber<String>() {
                @Override
                public void onNext(String s) {
                    dialog.showWithTitle(message);
                }
            });
        }
    }

    public static File compressImage(File file) throws ApiException {
        // The cache is cleared before compressing with max size 512; any failure is rethrown as
        // ApiException with a fixed message, without the original cause.
        try {
            ImageCompressor compressor = ImageCompressor.create(AppInitializer.appContext, file);
            compressor.clearCache();
            compressor.setMaxSize(512);
            return compressor.compressFile();
        } catch (Exception e) {
            throw new ApiException("图片压缩失败");
        }
    }


    public static void deleteLogFiles(ArrayList<InspectionLog> logs) {
        for (InspectionLog log : logs) {
            deleteLogFile(log);
        }
    }

    public static void deleteLogFile(InspectionLog log) {
        // Only voice files, and video files with their thumbnails, are removed here; entries with
        // an empty path are skipped, and missing files are passed over.
        for (SiteFile file : log.voiceFiles) {
            if(TextUtils.isEmpty(file.path)){
                continue;
            }
            File localFile = new File(file.path);
            if (localFile.exists()) {
                localFile.delete();
            }
        }
        for (SiteFile file : log.videoFiles) {
            // The thumbnail is deleted before the empty-path check, so it goes even when the video
            // path is empty.
            File localFile = new File(file.thumbnail);
            if (localFile.exists()) {
                localFile.delete();
            }
            if(TextUtils.isEmpty(file.path)){
                continue;
            }
            localFile = new File(file.path);
            if (localFile.exists()) {
                localFile.delete();
            }
        }
    }

    public static byte[] bitmapToBytes(Bitmap bitmap, boolean shouldRecycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes at JPEG quality 100. When shouldRecycle is true the bitmap is recycled right
        // after encoding, so the caller must not draw it again.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        if (shouldRecycle) {
            bitmap.recycle();
        }
        byte[] bitmapBytes = baos.toByteArray();
        // The bytes are already copied out, so a close failure is only printed and the array is
        // still returned.
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmapBytes;
    }

    public static String getAppName(Context context) {
        return getOrgDescription(context);
    }

    public static String getProjectName(Context context) {
        return getOrgDescription(context);
    }

    public static String getOrgName(Context context) {
        return getOrgDescription(context);
    }

    public static String getOrgLabel(Context context) {
        return getOrgDescription(context);
    }

    public static boolean isOrgOwner() {
        return 5L == SharedPrefs.getLong("user_member_role_id");
    }

    public static boolean isOrgAdminAssistant() {
        return 8L == SharedPrefs.getLong("user_member_role_id");
    }

    public static boolean isDepartmentAdmin() {
        return 6L == SharedPrefs.getLong("user_member_role_id");
    }

    public static boolean hasManagePermission() {
        return isDispatchRole();
    }

    public static boolean hasPermission() {
        return isReviewRole();
    }

    public static boolean canEditSite() {
        return isReviewRole();
    }

    public static boolean isPersonalOnly() {
        return isGuestRole();
    }

    public static SpannableString highlightKeyword(String fullText, String searchText, int matchColor) {
        return highlightText(fullText, searchText, matchColor);
    }

    public static SpannableString highlight(String fullText, String searchText, int matchColor) {
        return highlightText(fullText, searchText, matchColor);
    }

    public static RecyclerView.LayoutManager createLayoutManager(Context context) {
        return createGridLayoutManager(context);
    }

    public static RecyclerView.LayoutManager createPhotoLayoutManager(Context context) {
        return createGridLayoutManager(context);
    }

    public static RVDivider createSpaceDecoration(Context context, float height) {
        return createDivider(context, height);
    }

    public static RVDivider createLineDecoration(Context context) {
        return createSmallDivider(context);
    }

    public static int getMaxPhotoCount() {
        return getMaxThumbCount();
    }

    public static int getMaxVoiceCount() {
        return getRetryDelay();
    }

    public static int getMaxVideoCount() {
        return getMaxRetryCount();
    }

    /**
     * Start and end in seconds, shown as "HH:mm-HH:mm".
     */
    public static String formatTimeRange(long startSecond, long endSecond) {
        return DateUtils2.formatTime2(startSecond, "HH:mm-") + DateUtils2.formatTime2(endSecond, "HH:mm");
    }

    /**
     * Local midnight (in seconds) of the day, of the Monday of the week (period 1) or of the first
     * of the month (any other period but 0) that holds daySecond.
     */
    public static long getPeriodStart(int period, long daySecond) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(daySecond * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (period == 1) {
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        } else if (period != 0) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * True while the org's least interval between two patrols (minutes, 0 = none) has not passed
     * since this account's last recorded patrol.
     */
    public static boolean isPatrolTooFrequent() {
        int interval = PatrolSettings.getPatrolInterval(SharedPrefs.getLong("user_org_id"));
        return interval > 0 && SiteLogDao.getLastPatrolStamp() > System.currentTimeMillis() / 1000 - interval * 60L;
    }

    public static boolean isTooFrequent() {
        return isPatrolTooFrequent();
    }

    /**
     * Done with a site log that is being replaced: its local voice and video files go.
     */
    public static void recordInspectionLogs(ArrayList<InspectionLog> logs) {
        deleteLogFiles(logs);
    }

    public static void uploadFiles(ArrayList<SiteFile> photos, ArrayList<SiteFile> voices, ArrayList<SiteFile> videos, ArrayList<SiteFile> signatures, String title, LoadingDialog dialog) throws Exception {
        uploadSiteFiles(photos, voices, videos, signatures, title, dialog);
    }

    public static void uploadFiles(String type, ArrayList<SiteFile> photos, ArrayList<SiteFile> voices, ArrayList<SiteFile> videos, ArrayList<SiteFile> signatures, String title, LoadingDialog dialog) throws Exception {
        uploadSiteFiles(photos, voices, videos, signatures, title, dialog);
    }

    public static void uploadFiles(String type, ArrayList<SiteFile> photos, ArrayList<SiteFile> voices, ArrayList<SiteFile> videos, ArrayList<SiteFile> signatures, String title, Context context) throws Exception {
        uploadSiteFiles(photos, voices, videos, signatures, title, null);
    }

    /**
     * Makes the stored membership in member's org the current one; null clears it.
     */
    public static void setCurrentOrg(UserOrgMember member) {
        saveMemberInfo(member == null ? null : OrganizationDao.getOrganization(member.organization_id));
    }

    public static void switchOrg(UserOrgMember member) {
        setCurrentOrg(member);
    }

    /**
     * Takes the user's current org back from the stored memberships.
     */
    public static void setCurrentUser(long userId) {
        SharedPrefs.putLong("user_id", userId);
        saveMemberInfo(OrganizationDao.getCurrentOrganization());
    }
}
