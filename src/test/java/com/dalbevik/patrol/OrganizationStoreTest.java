/*
 * Checks that PatrolUtils.saveUserInfo stores a logged-in user's organization memberships so that
 * OrganizationDao can read them back under Robolectric. The chosen organization id is put in
 * SharedPrefs before the save. Afterwards the current organization must be the one with that id,
 * and the preference must be unchanged.
 */
package com.dalbevik.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.OrgInfo;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.store.OrganizationDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The schema is made and the login's organizations are stored and read back, as after login. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationStoreTest {

    @Test
    public void loginOrganizationsAreStoredAndReadBack() {
        UserInfo user = new UserInfo();
        user.id = 7;
        user.members.add(member(11, "North"));
        user.members.add(member(12, "South"));
        // This is set before the save. With memberships 11 and 12 stored, the current organization
        // is expected to resolve to 12, "South", not to the first membership added.
        SharedPrefs.putLong("user_org_id", 12);

        PatrolUtils.saveUserInfo(user);

        assertTrue(OrganizationDao.hasAnyOrganization());
        assertEquals("South", OrganizationDao.getCurrentOrganization().organization.name);
        assertEquals(12, SharedPrefs.getLong("user_org_id"));
    }

    private static MemberInfo member(long orgId, String name) {
        // Builds a membership that has only an organization id and a nested OrgInfo with a name.
        // Every other field keeps its default.
        MemberInfo m = new MemberInfo();
        m.organization_id = orgId;
        m.organization = new OrgInfo();
        m.organization.name = name;
        return m;
    }
}
