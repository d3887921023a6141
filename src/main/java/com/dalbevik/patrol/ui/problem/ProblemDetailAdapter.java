/*
 * Shows one problem as a vertical list: a header row for the problem itself, followed by its
 * operation logs and comments merged in ascending create_time order. setProblem builds the merged
 * list from the problem's operate_logs and comments, skips comments recorded locally with status
 * 1, and adds comments stored locally with status 0. Each row type has its own holder that fills
 * avatars, names, times, remarks and nested photo/video and voice lists. CommentHolder lets the
 * signed-in author delete a comment, which updates CommentDao and calls removeComment. Call
 * setCallback before rows are created, because each holder passes the current callback to its
 * voice adapter only in its constructor.
 */
package com.dalbevik.patrol.ui.problem;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.SpanTextBuilder;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.Logger;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.CommentInfo;
import com.dalbevik.patrol.model.entity.InspectionLog;
import com.dalbevik.patrol.model.entity.InspectionOptionLog;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.OperateInfo;
import com.dalbevik.patrol.model.entity.ProblemInfo;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.store.CommentDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.patrol.SitePhotoVideoAdapter;
import com.dalbevik.patrol.ui.patrol.VoiceEditAdapter;
import com.dalbevik.patrol.ui.patrol.VoicePlayer;

import java.util.ArrayList;
import java.util.List;

public class ProblemDetailAdapter extends RecyclerView.Adapter<RVHolder> {

    // operation logs and comments keyed by create_time, so they stay ordered by time
    private LongSparseArray<Object> entries = new LongSparseArray<>();

    private Context context;
    private LayoutInflater inflater;
    /**
     * Handed to every nested VoiceEditAdapter when a holder is constructed. Holders that already
     * exist keep the value they received, so setting it later only reaches rows created
     * afterwards.
     */
    private VoicePlayer callback;

    /**
     * Stays null until setProblem runs. getItemCount returns 0 while it is null, so no header is
     * bound before then.
     */
    private ProblemInfo problem;

    public ProblemDetailAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    // 0: problem header, 1: operation log, 2: comment
    @Override
    public int getItemViewType(int position) {
        // Adapter position 0 is always the header, so entry rows are shifted by one. For example,
        // with three entries the count is 4, and position 3 reads valueAt(2), the newest entry.
        if (position > 0) {
            Object entry = entries.valueAt(position - 1);
            if (entry instanceof OperateInfo) return 1;
            if (entry instanceof CommentInfo) return 2;
        }
        // Also reached for a row whose value is neither OperateInfo nor CommentInfo, which would
        // then be bound as a header.
        return 0;
    }

    public void setCallback(VoicePlayer callback) {
        this.callback = callback;
    }

    /**
     * Deletes by key, so it removes whichever entry currently has this comment's create_time. All
     * rows are refreshed because positions after the removed one shift up by one.
     */
    public void removeComment(CommentInfo info) {
        entries.delete(info.create_time);
        super.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RVHolder holder, int position) {
        // Entry rows take their value from entries at position - 1, the same mapping
        // getItemViewType uses. The header row takes the problem.
        int viewType = getItemViewType(position);
        if (viewType == 2) {
            holder.info = entries.valueAt(position - 1);
        } else if (viewType == 1) {
            holder.info = entries.valueAt(position - 1);
        } else {
            holder.info = problem;
        }
        holder.bind();
    }

    @NonNull
    @Override
    public RVHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Comment and operation rows inflate the same layout; only the holder class, and therefore
        // the binding, differs.
        if (viewType == 2) {
            return new CommentHolder(inflater.inflate(R.layout.rv_item_problem_comment_operate, parent, false));
        }
        if (viewType == 1) {
            return new OperateHolder(inflater.inflate(R.layout.rv_item_problem_comment_operate, parent, false));
        }
        return new ProblemHolder(inflater.inflate(R.layout.rv_item_problem_detail, parent, false));
    }

    @Override
    public int getItemCount() {
        // No header or entries are shown until a problem has been set.
        if (problem == null) return 0;
        return entries.size() + 1;
    }

    /**
     * The problem must be non-null, because its fields are read at once. Entries are put in this
     * order: operation logs, then server comments, then locally stored comments. On a create_time
     * collision the later one wins, so a status-0 local comment replaces a server entry with the
     * same time.
     */
    public void setProblem(ProblemInfo problem) {
        this.problem = problem;
        entries.clear();
        if (problem.operate_logs != null) {
            for (OperateInfo entry : problem.operate_logs) {
                entries.put(entry.create_time, entry);
            }
        }
        if (problem.comments != null) {
            for (CommentInfo entry : problem.comments) {
                // Server comments that have a local status-1 record are left out. The delete
                // handler in CommentHolder writes that record, so a deleted comment stays hidden
                // even if the server still returns it.
                if (!CommentDao.existsWithStatus(entry.id, 1))
                    entries.put(entry.create_time, entry);
            }
        }
        // Comments stored locally with status 0 for this problem are merged in. A stored comment
        // whose create_time matches an existing entry overwrites that entry.
        List<CommentInfo> commentCache = CommentDao.listByProblemAndStatus(problem.id, 0);
        for (CommentInfo commentInfo : commentCache) {
            entries.put(commentInfo.create_time, commentInfo);
        }
        Logger.logObject("objectArray" + entries.size());
        super.notifyDataSetChanged();
    }

    public void addComment(CommentInfo comment) {
        // Inserted by create_time, so a new comment lands in time order rather than at the end. It
        // replaces any entry with an equal time.
        entries.put(comment.create_time, comment);
        super.notifyDataSetChanged();
    }

    /**
     * Binds the header row: the problem's creator, status, time, department, tracer, site or
     * temporary-task label, and inspection result. It also binds that result's checked options,
     * remark, media and voice files.
     */
    private class ProblemHolder extends RVHolder<ProblemInfo> {

        ImageView avatarView;
        TextView nameView;
        TextView statusView;
        TextView timeView;
        TextView departmentView;
        View traceLayout;
        TextView traceNameView;
        TextView valueView;
        TextView siteNameView;
        View inspectionLayout;
        TextView inspectionNameView;
        RecyclerView optionRecycler;
        BaseQuickAdapter<InspectionOptionLog, BaseViewHolder> optionAdapter;
        TextView remarkView;
        RecyclerView checkRecycler;
        BaseQuickAdapter<InspectionOptionLog, BaseViewHolder> checkAdapter;
        RecyclerView photoRecycler;
        SitePhotoVideoAdapter photoAdapter;
        RecyclerView voiceRecycler;
        VoiceEditAdapter voiceAdapter;
        private TextView emptyView;

        ProblemHolder(View itemView) {
            super(itemView);
            avatarView = getView(R.id.iv_avatar);
            nameView = getView(R.id.tv_member_name);
            statusView = getView(R.id.tv_status);
            timeView = getView(R.id.tv_time);
            departmentView = getView(R.id.tv_department_name);
            traceLayout = getView(R.id.layout_trace_member_name);
            traceNameView = getView(R.id.tv_trace_member_name);

            siteNameView = getView(R.id.tv_site_name);
            inspectionLayout = getView(R.id.layout_inspection_name);
            inspectionNameView = getView(R.id.tv_inspection_name);

            valueView = getView(R.id.tv_value);
            optionRecycler = getView(R.id.rv_option);
            // The nested lists turn off nested scrolling, so the outer RecyclerView scrolls them
            // as part of the page.
            optionRecycler.setLayoutManager(new LinearLayoutManager(context));
            optionRecycler.setNestedScrollingEnabled(false);
            // Lists the chosen options of a single- or multi-choice inspection, one description
            // per row.
            optionAdapter = new BaseQuickAdapter<InspectionOptionLog, BaseViewHolder>(R.layout.rv_item_site_inspection_option) {
                @Override
                protected void convert(BaseViewHolder helper, InspectionOptionLog item) {
                    TextView tv = helper.getView(R.id.tv_name);
                    tv.setText(item.description);
                }
            };
            optionRecycler.setAdapter(optionAdapter);

            remarkView = getView(R.id.tv_remark);
            checkRecycler = getView(R.id.rv_check);
            FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
            flexboxLayoutManager.setAlignItems(2);
            checkRecycler.setLayoutManager(flexboxLayoutManager);
            checkRecycler.setNestedScrollingEnabled(false);
            // Shows the checked options of a device inspection as wrapping chips in a flexbox
            // layout.
            checkAdapter = new BaseQuickAdapter<InspectionOptionLog, BaseViewHolder>(R.layout.rv_item_site_inspection_check) {
                @Override
                protected void convert(BaseViewHolder helper, InspectionOptionLog item) {
                    TextView tv = helper.getView(R.id.tv_name);
                    tv.setText(item.description);
                }
            };
            checkRecycler.setAdapter(checkAdapter);

            photoRecycler = getView(R.id.rv_photo_video);
            photoRecycler.setLayoutManager(PatrolUtils.createGridLayoutManager(context));
            photoRecycler.addItemDecoration(PatrolUtils.createDivider(context, 10.0F));
            photoRecycler.setNestedScrollingEnabled(false);
            photoAdapter = new SitePhotoVideoAdapter(context);
            photoRecycler.setAdapter(photoAdapter);

            voiceRecycler = getView(R.id.rv_voice);
            voiceRecycler.setLayoutManager(new LinearLayoutManager(context));
            voiceRecycler.addItemDecoration(PatrolUtils.createSmallDivider(context));
            voiceRecycler.setNestedScrollingEnabled(false);
            voiceAdapter = new VoiceEditAdapter(context);
            // Copies the adapter's callback as it is at construction time; a later setCallback
            // does not reach this adapter.
            voiceAdapter.setPlayer(callback);
            voiceRecycler.setAdapter(voiceAdapter);

            emptyView = getView(R.id.tv_empty);
        }

        @Override
        public void bind() {
            ImageUtils.loadRelativeImage(avatarView, info.create_member_avatar);
            nameView.setText(info.create_member_name);
            // Status codes 0 and 20 show the red "processing" label. Every other status shows
            // "processed" in the top bar colour.
            if (info.status == 0 || info.status == 20) {
                statusView.setText(context.getString(R.string.processing));
                statusView.setTextColor(ContextCompat.getColor(context, R.color.red_ff));
            } else {
                statusView.setText(context.getString(R.string.processed));
                statusView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
            }
            timeView.setText(DateUtils2.formatTime2(info.create_time, "yyyy-MM-dd HH:mm"));
            departmentView.setText(info.trace_department_name);
            if (TextUtils.isEmpty(info.trace_member_name)) {
                traceLayout.setVisibility(View.GONE);
            } else {
                traceLayout.setVisibility(View.VISIBLE);
                traceNameView.setText(info.trace_member_name);
            }
            // A positive inspection_id means the problem belongs to an inspection, so the site
            // name and inspection name are shown. Otherwise the site line reads as a temporary
            // task and the inspection row is hidden.
            if (info.inspection_id > 0) {
                siteNameView.setText(info.site_name);
                inspectionLayout.setVisibility(View.VISIBLE);
                inspectionNameView.setText(info.inspection_name);
            } else {
                siteNameView.setText(R.string.temporary_task);
                inspectionLayout.setVisibility(View.GONE);
            }

            // A missing inspection log is replaced by an empty one and stored on the problem. The
            // reads that follow can then dereference it, and later binds reuse the same object.
            if (info.inspection_log == null) {
                info.inspection_log = new InspectionLog();
            }
            if (info.inspection_log.isEditValue() && !TextUtils.isEmpty(info.inspection_log.value)) {
                valueView.setVisibility(View.VISIBLE);
                valueView.setText(info.inspection_log.value);
            } else {
                valueView.setVisibility(View.GONE);
            }
            // Only options whose isChecked is true are passed on. For example, a multi-choice log
            // with options A, B and C, of which B and C are checked, shows two rows.
            if (info.inspection_log.isSingleChoice() || info.inspection_log.isMultiChoice()) {
                optionRecycler.setVisibility(View.VISIBLE);
                List<InspectionOptionLog> cache = new ArrayList<>();
                for (InspectionOptionLog optionLog : info.inspection_log.option_logs) {
                    if (optionLog.isChecked()) {
                        cache.add(optionLog);
                    }
                }
                optionAdapter.replaceData(cache);
            } else {
                optionRecycler.setVisibility(View.GONE);
            }
            // An empty or null remark shows the "none" string. A non-empty remark is styled at
            // size 15 in the enabled-text colour.
            if (TextUtils.isEmpty(info.inspection_log.remark)) {
                remarkView.setText(context.getString(R.string.none));
            } else {
                SpanTextBuilder builder = new SpanTextBuilder(info.inspection_log.remark);
                builder.withSize(15);
                builder.withColor(ContextCompat.getColor(context, R.color.text_enable));
                remarkView.setText(builder);
            }

            // Device logs reuse the checked-option filter but show the result in the flexbox list.
            // That list is hidden when nothing is checked.
            if (info.inspection_log.isDevice()) {
                List<InspectionOptionLog> cache = new ArrayList<>();
                for (InspectionOptionLog optionLog : info.inspection_log.option_logs) {
                    if (optionLog.isChecked()) {
                        cache.add(optionLog);
                    }
                }
                checkAdapter.replaceData(cache);
                if (cache.isEmpty()) {
                    checkRecycler.setVisibility(View.GONE);
                } else {
                    checkRecycler.setVisibility(View.VISIBLE);
                }
            } else {
                checkRecycler.setVisibility(View.GONE);
            }

            // The photo adapter merges photos, videos and signatures. The list is hidden when the
            // merged count is zero.
            photoAdapter.setData(info.inspection_log.photoFiles, info.inspection_log.videoFiles, info.inspection_log.signatureFiles);
            if (photoAdapter.getItemCount() == 0) {
                photoRecycler.setVisibility(View.GONE);
            } else {
                photoRecycler.setVisibility(View.VISIBLE);
            }

            voiceAdapter.setData(info.inspection_log.voiceFiles);
            if (info.inspection_log.voiceFiles.isEmpty()) {
                voiceRecycler.setVisibility(View.GONE);
            } else {
                voiceRecycler.setVisibility(View.VISIBLE);
            }

            // The "empty" hint depends on the problem's own operate_logs and comments, not on
            // entries. A problem whose only rows come from local cached comments still shows the
            // hint.
            if ((info.operate_logs == null || info.operate_logs.isEmpty())
                    && (info.comments == null || info.comments.isEmpty())) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds one operation-log row. Its content depends on operate_type: 0 and 1 carry a remark and
     * media, 67 is an assignment, and any other type shows only its remark.
     */
    private class OperateHolder extends RVHolder<OperateInfo> {

        ImageView avatarView;
        TextView nameView;
        TextView timeView;
        ImageView topDividerView;
        ImageView bottomDividerView;
        TextView remarkView;
        RecyclerView photoRecycler;
        SitePhotoVideoAdapter photoAdapter;
        RecyclerView voiceRecycler;
        VoiceEditAdapter voiceAdapter;

        OperateHolder(View itemView) {
            super(itemView);
            avatarView = getView(R.id.iv_avatar);
            nameView = getView(R.id.tv_member_name);
            timeView = getView(R.id.tv_time);
            topDividerView = getView(R.id.iv_divider_top);
            bottomDividerView = getView(R.id.iv_divider_bottom);
            remarkView = getView(R.id.tv_remark);
            photoRecycler = getView(R.id.rv_photo_video);
            photoRecycler.setLayoutManager(PatrolUtils.createGridLayoutManager(context));
            photoRecycler.addItemDecoration(PatrolUtils.createLargeDivider(context));
            photoRecycler.setNestedScrollingEnabled(false);
            photoAdapter = new SitePhotoVideoAdapter(context);
            photoRecycler.setAdapter(photoAdapter);
            voiceRecycler = getView(R.id.rv_voice);
            voiceRecycler.setLayoutManager(new LinearLayoutManager(context));
            voiceRecycler.addItemDecoration(PatrolUtils.createSmallDivider(context));
            voiceRecycler.setNestedScrollingEnabled(false);
            voiceAdapter = new VoiceEditAdapter(context);
            voiceAdapter.setPlayer(callback);
            voiceRecycler.setAdapter(voiceAdapter);
        }

        @Override
        public void bind() {
            int position = getAdapterPosition();
            // Position 1 is the first entry, so its top divider is hidden. Position entries.size()
            // is the last entry, because of the header offset, so its bottom divider is hidden.
            // With a single entry both tests match, and the first branch wins: no top divider,
            // visible bottom divider.
            if (position == 1) {
                topDividerView.setVisibility(View.GONE);
                bottomDividerView.setVisibility(View.VISIBLE);
            } else if (position == entries.size()) {
                topDividerView.setVisibility(View.VISIBLE);
                bottomDividerView.setVisibility(View.GONE);
            } else {
                topDividerView.setVisibility(View.VISIBLE);
                bottomDividerView.setVisibility(View.VISIBLE);
            }
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomDividerView.getLayoutParams();
            // The last entry's bottom divider gets a 25 dp bottom margin; every other row resets
            // it to 0. The reset matters because holders are recycled between positions.
            if (position == entries.size()) {
                params.bottomMargin = ImageUtils.dpToPx(25);
            } else {
                params.bottomMargin = 0;
            }
            bottomDividerView.setLayoutParams(params);

            ImageUtils.loadRelativeImage(avatarView, info.create_member_avatar);
            // Type 99 is shown under the system-assistant name instead of the member's name.
            if (info.operate_type == 99) {
                nameView.setText(context.getString(R.string.role_system_assistant));
            } else {
                nameView.setText(info.create_member_name);
            }
            // The multiplication uses a long literal, so the value becomes a long before it is
            // scaled by 1000 and cannot overflow as an int.
            timeView.setText(PatrolUtils.formatTime(info.create_time * 1000L));
            if (info.operate_type == 0 || info.operate_type == 1) {
                if (TextUtils.isEmpty(info.remark)) {
                    remarkView.setVisibility(View.GONE);
                } else {
                    remarkView.setVisibility(View.VISIBLE);
                    remarkView.setText(info.remark);
                }
                // The signature URL becomes the single entry of signatureFiles. The list is
                // cleared first so that binding the same log again does not add duplicates.
                if (!TextUtils.isEmpty(info.signature)) {
                    info.signatureFiles.clear();
                    SiteFile file = new SiteFile();
                    file.url = info.signature;
                    info.signatureFiles.add(file);
                }
                photoAdapter.setData(info.photoFiles, info.videoFiles, info.signatureFiles);
                photoRecycler.setVisibility(photoAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                voiceAdapter.setData(info.voiceFiles);
                voiceRecycler.setVisibility(info.voiceFiles.isEmpty() ? View.GONE : View.VISIBLE);
            } else if (info.operate_type == 67) {
                // Type 67 appends the "assigned to" text and the target member's name to the
                // creator's name. The remark line then lists assist members.
                nameView.append(context.getString(R.string.assign_exp_to) + info.target_member_name);
                remarkView.setVisibility(View.VISIBLE);
                remarkView.setText(context.getString(R.string.helper_n));
                if (info.assist_members.isEmpty()) {
                    remarkView.append(context.getString(R.string.none));
                } else {
                    // Helper names are joined by single spaces. For example, members Li and Wang
                    // produce the "helper" label followed by "Li Wang".
                    for (int i = 0; i < info.assist_members.size(); i++) {
                        MemberInfo assist = info.assist_members.get(i);
                        if (i == 0) {
                            remarkView.append(assist.name);
                        } else {
                            remarkView.append(" " + assist.name);
                        }
                    }
                }
                photoRecycler.setVisibility(View.GONE);
                voiceRecycler.setVisibility(View.GONE);
            } else {
                // Any other type always shows its remark, even when it is empty, and hides both
                // media lists.
                remarkView.setVisibility(View.VISIBLE);
                remarkView.setText(info.remark);
                photoRecycler.setVisibility(View.GONE);
                voiceRecycler.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds one comment row. It uses the same divider logic as OperateHolder and lets the
     * comment's author delete it with a long press.
     */
    private class CommentHolder extends RVHolder<CommentInfo> {

        ImageView avatarView;
        TextView nameView;
        TextView timeView;
        ImageView topDividerView;
        ImageView bottomDividerView;
        TextView remarkView;
        RecyclerView photoRecycler;
        SitePhotoVideoAdapter photoAdapter;
        RecyclerView voiceRecycler;
        VoiceEditAdapter voiceAdapter;

        CommentHolder(View itemView) {
            super(itemView);
            // only the author of a comment may delete it
            itemView.setOnLongClickListener(v -> {
                // The long press is not consumed unless the comment's member_id equals the
                // signed-in member id stored in SharedPrefs. The listener reads info at click
                // time, so it always acts on the comment currently bound to this holder.
                if (info.member_id != SharedPrefs.getLong("user_member_id")) {
                    return false;
                }
                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitleText(context.getString(R.string.delete));
                dialog.setContent(context.getString(R.string.confirm_delete_comment));
                dialog.setConfirmButton(context.getString(R.string.delete), () -> {
                    // A comment with a positive id is recorded locally with status 1, which
                    // setProblem uses to hide it, and the cache-commit broadcast is sent. A
                    // comment without a positive id is removed from the local store instead.
                    if (info.id > 0) {
                        CommentDao.insert(info, 1);
                        context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.cache_commit"));
                    } else {
                        CommentDao.delete2(info);
                    }
                    // The row is then removed from entries by its create_time, and the list is
                    // refreshed.
                    removeComment(info);
                    return true;
                });
                dialog.show();
                return true;
            });
            avatarView = getView(R.id.iv_avatar);
            nameView = getView(R.id.tv_member_name);
            timeView = getView(R.id.tv_time);
            topDividerView = getView(R.id.iv_divider_top);
            bottomDividerView = getView(R.id.iv_divider_bottom);
            remarkView = getView(R.id.tv_remark);
            photoRecycler = getView(R.id.rv_photo_video);
            photoRecycler.setLayoutManager(PatrolUtils.createGridLayoutManager(context));
            photoRecycler.addItemDecoration(PatrolUtils.createLargeDivider(context));
            photoRecycler.setNestedScrollingEnabled(false);
            photoAdapter = new SitePhotoVideoAdapter(context);
            photoRecycler.setAdapter(photoAdapter);
            voiceRecycler = getView(R.id.rv_voice);
            voiceRecycler.setLayoutManager(new LinearLayoutManager(context));
            voiceRecycler.addItemDecoration(PatrolUtils.createSmallDivider(context));
            voiceRecycler.setNestedScrollingEnabled(false);
            voiceAdapter = new VoiceEditAdapter(context);
            voiceAdapter.setPlayer(callback);
            voiceRecycler.setAdapter(voiceAdapter);
        }

        @Override
        public void bind() {
            int position = getAdapterPosition();
            // Same first/last rule as OperateHolder: position 1 is the first entry and position
            // entries.size() is the last.
            if (position == 1) {
                topDividerView.setVisibility(View.GONE);
                bottomDividerView.setVisibility(View.VISIBLE);
            } else if (position == entries.size()) {
                topDividerView.setVisibility(View.VISIBLE);
                bottomDividerView.setVisibility(View.GONE);
            } else {
                topDividerView.setVisibility(View.VISIBLE);
                bottomDividerView.setVisibility(View.VISIBLE);
            }
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomDividerView.getLayoutParams();
            if (position == entries.size()) {
                params.bottomMargin = ImageUtils.dpToPx(25);
            } else {
                params.bottomMargin = 0;
            }
            bottomDividerView.setLayoutParams(params);

            ImageUtils.loadRelativeImage(avatarView, info.member_avatar);
            nameView.setText(info.member_name);
            timeView.setText(PatrolUtils.formatTime(info.create_time * 1000L));
            if (TextUtils.isEmpty(info.content)) {
                remarkView.setVisibility(View.GONE);
            } else {
                remarkView.setVisibility(View.VISIBLE);
                remarkView.setText(info.content);
            }
            // Comments never show signature files, so an empty list is passed in their place.
            photoAdapter.setData(info.photoFiles, info.videoFiles, new ArrayList<SiteFile>());
            photoRecycler.setVisibility(photoAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
            voiceAdapter.setData(info.voiceFiles);
            voiceRecycler.setVisibility(info.voiceFiles.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
