package com.dalbevik.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dalbevik.patrol.StandIn.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.ApplyInfo;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.MainActivity;
import com.dalbevik.patrol.ui.user.DepartmentMgrActivity;
import com.dalbevik.patrol.ui.user.MemberApplyMgrActivity;
import com.dalbevik.patrol.ui.user.OrgAddActivity;
import com.dalbevik.patrol.ui.user.OrgCreateActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;


/** Organisation jobs J14, J15, J18, J21, each through its own screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationJobsTest {
    private PatrolApiClient api;

    @Before
    public void setUp() throws Exception {
        StandIn.connect();
        api = PatrolApiClient.getInstance();
    }

    @Test
    public void createOrganizationMakesTheUserItsAdminAndOpensMain() throws Exception {
        signIn(newAccount());
        Activity create = Robolectric.buildActivity(OrgCreateActivity.class, new Intent()).setup().get();
        ((EditText) create.findViewById(R.id.et_name)).setText("J14仓库" + nextMobile);
        create.findViewById(R.id.tv_commit).performClick();

        Intent main = next(create);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(5, SharedPrefs.getLong("user_member_role_id"));
        assertEquals("J14仓库" + nextMobile, SharedPrefs.getString("user_org_name"));
        assertTrue(SharedPrefs.getBoolean("tips_org_free_experience"));
    }

    @Test
    public void searchAnOrganizationAndApplyToJoinIt() throws Exception {
        String admin = newAccount();
        String name = "J15仓库" + admin;
        long orgId = adminOf(admin, name);
        signIn(newAccount());

        Activity add = Robolectric.buildActivity(OrgAddActivity.class, new Intent()).setup().get();
        ((EditText) add.findViewById(R.id.et_keyword)).setText(name);
        add.findViewById(R.id.tv_search).performClick();
        RecyclerView list = find(add.getWindow().getDecorView(), RecyclerView.class);
        StandIn.waitFor(() -> row(list, 0) != null);
        assertEquals(name, ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());
        row(list, 0).performClick();                       // department picker, first preselected
        tapRight(ShadowDialog.getLatestDialog());          // -> confirm
        tapRight(ShadowDialog.getLatestDialog());          // -> applyToJoin
        String sent = String.format(add.getString(R.string.apply_have_sent), PatrolUtils.getOrgDescription(add));
        StandIn.waitFor(() -> sent.equals(((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.tv_dialog_content)).getText().toString()));

        signIn(admin);
        await(api.refreshUserInfo());
        assertEquals(orgId, SharedPrefs.getLong("user_org_id"));
        HttpResult<ArrayList<ApplyInfo>> applies = await(api.getApplyList(1));
        assertEquals(1, applies.data.size());
        assertEquals(2, applies.data.get(0).status);
    }

    @Test
    public void reviewJoinRequestsApprovingIntoADepartmentAndRefusing() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J18仓库" + admin);
        for (int i = 0; i < 2; i++) {
            signIn(newAccount());
            await(api.addDepartmentMember(orgId, 0L));
        }
        signIn(admin);
        await(api.refreshUserInfo());
        long teamId = await(api.addDepartment("巡逻一队")).data.id;
        await(api.getDepartments(orgId, ""));             // as the contact list stores them

        Activity mgr = Robolectric.buildActivity(MemberApplyMgrActivity.class, new Intent()).setup().get();
        RecyclerView list = find(mgr.getWindow().getDecorView(), RecyclerView.class);
        StandIn.waitFor(() -> row(list, 1) != null);
        row(list, 0).findViewById(R.id.tv_department_name).performClick();
        RecyclerView choices = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        StandIn.waitFor(() -> row(choices, 1) != null);
        for (int i = 0; row(choices, i) != null; i++) {
            if (((TextView) find(row(choices, i), TextView.class)).getText().toString().equals("巡逻一队")) {
                row(choices, i).performClick();
                break;
            }
        }
        tapRight(ShadowDialog.getLatestDialog());
        row(list, 1).findViewById(R.id.tv_refuse).performClick();
        tapRight(ShadowDialog.getLatestDialog());
        StandIn.waitFor(() -> row(list, 1).findViewById(R.id.tv_status).getVisibility() == View.VISIBLE
                && row(list, 0).findViewById(R.id.tv_status).getVisibility() == View.VISIBLE);
        assertEquals(mgr.getString(R.string.approved), status(list, 0));
        assertEquals(mgr.getString(R.string.rejected), status(list, 1));

        DepartmentInfo team = null;
        for (DepartmentInfo department : await(api.getDepartments(orgId, "")).data) {
            team = department.id == teamId ? department : team;
        }
        assertEquals(1, team.members.size());              // the approved applicant, as a member
        assertEquals(7, team.members.get(0).role_id);
    }

    @Test
    public void manageDepartmentsCreateAndRename() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J21仓库" + admin);
        await(api.refreshUserInfo());
        Activity mgr = Robolectric.buildActivity(DepartmentMgrActivity.class, new Intent()).setup().get();
        ExpandableListView list = mgr.findViewById(R.id.elv);
        StandIn.waitFor(() -> list.getChildCount() == 1);

        mgr.findViewById(R.id.tv_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_dialog_content)).setText("巡逻二队");
        tapRight(add);
        StandIn.waitFor(() -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertTrue(((TextView) first.findViewById(R.id.tv_name)).getText().toString().startsWith("巡逻二队"));

        first.findViewById(R.id.iv_edit).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_dialog_content)).setText("夜班");
        tapRight(rename);
        StandIn.waitFor(() -> ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString().startsWith("夜班"));

        ArrayList<String> names = new ArrayList<>();
        for (DepartmentInfo department : await(api.getDepartments(orgId, "")).data) {
            names.add(department.name);
        }
        assertTrue(names.toString(), names.contains("夜班") && !names.contains("巡逻二队"));
    }
}
