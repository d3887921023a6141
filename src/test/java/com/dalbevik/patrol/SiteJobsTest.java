package com.dalbevik.patrol;

import static com.dalbevik.patrol.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.path.PathSiteMgrActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

/** Sites, paths and inspection items (J44-J49) through their own screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SiteJobsTest {
    private StandInServer server;
    private PatrolApiClient api;
    private long orgId;
    private long departmentId;

    @Before
    public void setUp() throws Exception {
        server = StandIn.connect();
        api = PatrolApiClient.getInstance();
        orgId = adminOf(newAccount(), "点位" + nextMobile);
        await(api.refreshUserInfo());
        for (com.alibaba.fastjson.JSONObject department : server.departments.values()) {
            departmentId = department.getLongValue("organization_id") == orgId ? department.getLongValue("id") : departmentId;
        }
    }

    /** A site bound to an NFC tag with the basic item, added as the add screen sends it. */
    private long addSite(String name, String tag) throws Exception {
        SafeJsonObject json = SafeJsonObject.create();
        json.put("name", name);
        json.put("label_serial_number", tag);
        json.put("group_id", 0);
        json.put("inspections", new JSONArray().put(new org.json.JSONObject()
                .put("inspection_id", "1").put("department_id", "" + departmentId)));
        return await(api.addSite(json)).data.id;
    }

    @Test
    public void hubListsTheSitesByGroupAndCountsSitesAndPaths() throws Exception {
        addSite("东门", "04A1B2C3");
        addSite("西门", "04A1B2C4");
        Activity hub = Robolectric.buildActivity(PathSiteMgrActivity.class, new Intent()).setup().get();
        TextView siteCount = hub.findViewById(R.id.tv_site_count);
        StandIn.waitFor(() -> siteCount.getText().toString().equals(hub.getString(R.string.site) + "(2)"));
        assertEquals(hub.getString(R.string.path) + "(0)", ((TextView) hub.findViewById(R.id.tv_path_count)).getText().toString());

        ExpandableListView groups = hub.findViewById(R.id.elv);
        StandIn.waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 1
                && groups.getExpandableListAdapter().getChildrenCount(0) == 2);
        groups.expandGroup(0);
        frame();
        assertTrue(text(groups).contains("默认分组  (2)"));
        assertTrue(text(groups).contains("西门"));
    }

    /** Lets the main looper's clock run on, so pending layout passes draw the rows that came back. */
    private static void frame() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    private static String text(android.view.View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
