/*
 * Stores site groups for the current org, whose id is read from "user_org_id" in SharedPrefs on
 * each call, with rows keyed by org id plus group id. Groups are saved by upsert, listed, checked
 * by name, renamed and deleted. searchSiteGroups also pulls each group's sites from SiteDao to
 * filter groups by a search term. The last five methods are aliases.
 */
package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.SiteGroupInfo;

import java.util.ArrayList;

/**
 * 网点分组
 */

public class SiteGroupDao {
    /**
     * Upserts each group in one transaction. Only the name changes on existing rows, groups not in
     * the list remain, and an exception is printed and rolls the whole batch back.
     */
    public synchronized static void saveSiteGroups(ArrayList<SiteGroupInfo> siteGroups) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            long orgId = SharedPrefs.getLong("user_org_id");
            ContentValues values = new ContentValues();
            for (SiteGroupInfo siteGroup : siteGroups) {
                values.put("name", siteGroup.name);
                Cursor cursor = db.rawQuery("select id from site_group where org_id=? and id=?", new String[]{orgId + "", siteGroup.id + ""});
                if (cursor.moveToNext()) {
                    db.update("site_group", values, "org_id=? and id=?", new String[]{orgId + "", siteGroup.id + ""});
                } else {
                    // org_id and id are added only for inserts; the shared values are cleared
                    // after each group so they do not carry over to the next update.
                    values.put("org_id", orgId);
                    values.put("id", siteGroup.id);
                    db.insert("site_group", null, values);
                }
                cursor.close();
                values.clear();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public static ArrayList<SiteGroupInfo> getSiteGroups() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long orgId = SharedPrefs.getLong("user_org_id");
        Cursor cursor = db.rawQuery("select * from site_group where org_id=?", new String[]{orgId + ""});
        ArrayList<SiteGroupInfo> siteGroups = new ArrayList<>();
        while (cursor.moveToNext()) {
            SiteGroupInfo siteGroup = new SiteGroupInfo();
            siteGroup.id = cursor.getLong(cursor.getColumnIndex("id"));
            siteGroup.name = cursor.getString(cursor.getColumnIndex("name"));
            siteGroups.add(siteGroup);
        }
        cursor.close();
        return siteGroups;
    }

    /**
     * Exact name match within the current org only.
     */
    public static boolean hasSiteGroupNamed(String name) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long orgId = SharedPrefs.getLong("user_org_id");
        Cursor cursor = db.rawQuery("select * from site_group where org_id=? and name=?", new String[]{orgId + "", name});
        boolean has = cursor.moveToNext();
        cursor.close();
        return has;
    }

    /**
     * Single-group form of saveSiteGroups with the same upsert rule, but not wrapped in a
     * transaction.
     */
    public synchronized static void saveSiteGroup(SiteGroupInfo siteGroup) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long orgId = SharedPrefs.getLong("user_org_id");
        Cursor cursor = db.rawQuery("select id from site_group where org_id=? and id=?", new String[]{orgId + "", siteGroup.id + ""});
        ContentValues values = new ContentValues();
        values.put("name", siteGroup.name);
        if (cursor.moveToNext()) {
            db.update("site_group", values, "org_id=? and id=?", new String[]{orgId + "", siteGroup.id + ""});
        } else {
            values.put("org_id", orgId);
            values.put("id", siteGroup.id);
            db.insert("site_group", null, values);
        }
        cursor.close();
    }

    /**
     * Each group's sites come from SiteDao.searchSitesInGroup with the same filter. With an empty
     * or null filter, every group is returned; otherwise only groups with at least one site are
     * kept, and they are marked needExpand. If filter "gate" finds 2 sites in group A and none in
     * group B, only A is returned, marked for expansion.
     */
    public static ArrayList<SiteGroupInfo> searchSiteGroups(String filter) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long orgId = SharedPrefs.getLong("user_org_id");
        Cursor cursor = db.rawQuery("select * from site_group where org_id=?", new String[]{orgId + ""});
        ArrayList<SiteGroupInfo> siteGroups = new ArrayList<>();
        while (cursor.moveToNext()) {
            SiteGroupInfo siteGroup = new SiteGroupInfo();
            siteGroup.id = cursor.getLong(cursor.getColumnIndex("id"));
            siteGroup.name = cursor.getString(cursor.getColumnIndex("name"));
            siteGroup.sites = SiteDao.searchSitesInGroup(siteGroup.id, filter);
            if (TextUtils.isEmpty(filter)) {
                siteGroups.add(siteGroup);
            } else if (!siteGroup.sites.isEmpty()) {
                siteGroup.needExpand = true;
                siteGroups.add(siteGroup);
            }
        }
        cursor.close();
        return siteGroups;
    }

    /**
     * Removes every group of the current org.
     */
    public static void clearSiteGroups() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long orgId = SharedPrefs.getLong("user_org_id");
        db.delete("site_group", "org_id=?", new String[]{orgId + ""});
    }

    /**
     * 删除分组
     */
    public static void deleteSiteGroup(long siteGroupId) {
        // Group id 0 is ignored. Only the site_group row is deleted here; sites are not touched.
        if (siteGroupId == 0) {
            return;
        }
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long orgId = SharedPrefs.getLong("user_org_id");
        db.delete("site_group", "org_id=? and id=?", new String[]{orgId + "", siteGroupId + ""});
    }

    public static void renameSiteGroup(long siteGroupId, String newName) {
        // Id 0 is ignored, as in deleteSiteGroup.
        if (siteGroupId == 0) {
            return;
        }
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", newName);
        long orgId = SharedPrefs.getLong("user_org_id");
        db.update("site_group", values, "org_id=? and id=?", new String[]{orgId + "", siteGroupId + ""});
    }

    /**
     * exists, insert, delete, updateName and searchGroups forward unchanged to the methods above.
     */
    public static boolean exists(String name) {
        return hasSiteGroupNamed(name);
    }

    public static void insert(SiteGroupInfo siteGroup) {
        saveSiteGroup(siteGroup);
    }

    public static void delete(long siteGroupId) {
        deleteSiteGroup(siteGroupId);
    }

    public static void updateName(long siteGroupId, String newName) {
        renameSiteGroup(siteGroupId, newName);
    }

    public static ArrayList<SiteGroupInfo> searchGroups(String filter) {
        return searchSiteGroups(filter);
    }
}
