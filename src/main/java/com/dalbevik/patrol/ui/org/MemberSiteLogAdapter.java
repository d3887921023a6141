/*
 * Recycler adapter for a member's site log entries. It reuses SiteLogBaseHolder's binding and adds
 * only the choice of whether to show the task type label.
 */
package com.dalbevik.patrol.ui.org;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbevik.libs.base.RVAdapter;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.patrol.SiteLogBaseHolder;

import java.util.ArrayList;

public class MemberSiteLogAdapter extends RVAdapter<SiteLogInfo> {

    public MemberSiteLogAdapter(Context context) {
        super(context);
    }

    public MemberSiteLogAdapter(Context context, ArrayList<SiteLogInfo> items) {
        super(context, items);
    }

    @Override
    public RVHolder<SiteLogInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SiteLogBaseHolder(inflater.inflate(R.layout.rv_item_member_site_log, parent, false)) {
            @Override
            public void bind() {
                // The base binding runs first. The task type label is then shown only for entries
                // with a positive task_id; an entry with task_id 0 hides it.
                super.bind();
                TextView taskTypeTextView = getView(R.id.tv_task_type);
                if (info.task_id > 0)
                    taskTypeTextView.setVisibility(View.VISIBLE);
                else
                    taskTypeTextView.setVisibility(View.GONE);
            }
        };
    }
}
