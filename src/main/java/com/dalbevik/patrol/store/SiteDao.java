/*
 * Stores patrol sites in the local SQLite table "site". Each row keeps org_id, group_id and the
 * three serial numbers as columns, and the whole SiteInfo as JSON in detail. Writes upsert by id:
 * they look the id up, then update or insert. A site whose delete_time is positive is deleted
 * instead. Reads rebuild SiteInfo from detail, then overwrite group_id from its column, so group
 * changes written only to the column still show. Most queries are scoped to the org id read from
 * SharedPrefs "user_org_id" at call time. The serial lookups also attach inspections through
 * SiteInspectionDao.
 */
package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.SiteInfo;

import java.util.ArrayList;

public class SiteDao {
    /**
     * Upserts one site outside any transaction. org_id comes from the signed-in org, not from the
     * site, so later org-scoped reads see the row only under that org.
     */
    public synchronized static void saveSite(SiteInfo site) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // A positive delete_time removes the row and skips the upsert; deleting an id that has no
        // row changes nothing.
        if (site.delete_time > 0) {
            // 巡检点已删除
            db.delete("site", "id=?", new String[]{site.id + ""});
            return;
        }

        ContentValues values = new ContentValues();
        values.put("org_id", SharedPrefs.getLong("user_org_id"));
        values.put("group_id", site.group_id);
        values.put("name", site.name);
        values.put("label_serial_number",site.label_serial_number);
        values.put("qrcode_serial_number",site.qrcode_serial_number);
        values.put("bluetooth_serial_number",site.bluetooth_serial_number);
        values.put("detail", SafeJsonObject.toJsonString(site));

        // The id check picks update or insert. id is put into values only for insert, since the
        // update's where clause already fixes it.
        Cursor mCursor = db.rawQuery("select id from site where id=?", new String[]{site.id + ""});
        if (mCursor.moveToNext()) {
            db.update("site", values, "id=?", new String[]{site.id + ""});
        } else {
            values.put("id", site.id);
            db.insert("site", null, values);
        }
        mCursor.close();
    }

    /**
     * Applies saveSite's upsert to a whole list in one transaction. Any exception, including a
     * null list, is printed and the transaction ends without being marked successful, so none of
     * the batch's deletes or writes are kept.
     */
    public synchronized static void saveSites(ArrayList<SiteInfo> sites) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            for (SiteInfo site : sites) {
                if (site.delete_time > 0) {
                    // 巡检点已删除
                    db.delete("site", "id=?", new String[]{site.id + ""});

                    continue;
                }

                values.put("org_id", SharedPrefs.getLong("user_org_id"));
                values.put("group_id", site.group_id);
                values.put("name", site.name);
                values.put("label_serial_number",site.label_serial_number);
                values.put("qrcode_serial_number",site.qrcode_serial_number);
                values.put("bluetooth_serial_number",site.bluetooth_serial_number);
                values.put("detail", SafeJsonObject.toJsonString(site));

                Cursor mCursor = db.rawQuery("select id from site where id=?", new String[]{site.id + ""});
                if (mCursor.moveToNext()) {
                    db.update("site", values, "id=?", new String[]{site.id + ""});
                } else {
                    values.put("id", site.id);
                    db.insert("site", null, values);
                }
                mCursor.close();

                // Clearing is required because values is reused: an "id" put for an inserted site
                // would otherwise be carried into the next site's update and rewrite that row's
                // id.
                values.clear();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes only the current org's sites and returns how many rows were removed.
     */
    public synchronized static int deleteAllSites() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        return db.delete("site", "org_id=?", new String[]{SharedPrefs.getLong("user_org_id") + ""});
    }

    /**
     * Deletes by id in any org and returns the number of rows removed, 0 when none matched.
     */
    public synchronized static int deleteSite(long siteId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        return db.delete("site", "id=?", new String[]{siteId + ""});
    }

    /**
     * Looks up the current org's site with this label serial and uses only the first row if
     * several match. A found site whose inspections load as empty is returned as null, the same as
     * no match.
     */
    public synchronized static SiteInfo getSiteByLabelSerial(String labelSerial) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long orgId = SharedPrefs.getLong("user_org_id");
        Cursor mCursor = db.rawQuery("select * from site where org_id=? and label_serial_number=?", new String[]{orgId + "", labelSerial});
        SiteInfo site = null;
        if (mCursor.moveToNext()) {
            String detail = mCursor.getString(mCursor.getColumnIndex("detail"));
            site = SafeJsonObject.parseObject(detail, SiteInfo.class);
            // The column, not the JSON, holds the current group, since moveSiteToGroup and
            // clearSiteGroup update only the column.
            site.group_id = mCursor.getLong(mCursor.getColumnIndex("group_id"));

            site.inspections = SiteInspectionDao.loadInspections(site.id);
            if (site.inspections.isEmpty())
                site = null;
        }
        mCursor.close();

        return site;
    }

    /**
     * Same steps as getSiteByLabelSerial, matching qrcode_serial_number instead.
     */
    public synchronized static SiteInfo getSiteByQrcodeSerial(String qrcodeSerial) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long orgId = SharedPrefs.getLong("user_org_id");
        Cursor mCursor = db.rawQuery("select * from site where org_id=? and qrcode_serial_number=?", new String[]{orgId + "", qrcodeSerial});
        SiteInfo site = null;
        if (mCursor.moveToNext()) {
            String detail = mCursor.getString(mCursor.getColumnIndex("detail"));
            site = SafeJsonObject.parseObject(detail, SiteInfo.class);
            site.group_id = mCursor.getLong(mCursor.getColumnIndex("group_id"));

            site.inspections = SiteInspectionDao.loadInspections(site.id);
            if (site.inspections.isEmpty())
                site = null;
        }
        mCursor.close();

        return site;
    }

    /**
     * Same steps as getSiteByLabelSerial, matching bluetooth_serial_number instead.
     */
    public synchronized static SiteInfo getSiteByBluetoothSerial(String bluetoothSerial) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long orgId = SharedPrefs.getLong("user_org_id");
        Cursor mCursor = db.rawQuery("select * from site where org_id=? and bluetooth_serial_number=?", new String[]{orgId + "", bluetoothSerial});
        SiteInfo site = null;
        if (mCursor.moveToNext()) {
            String detail = mCursor.getString(mCursor.getColumnIndex("detail"));
            site = SafeJsonObject.parseObject(detail, SiteInfo.class);
            site.group_id = mCursor.getLong(mCursor.getColumnIndex("group_id"));

            site.inspections = SiteInspectionDao.loadInspections(site.id);
            if (site.inspections.isEmpty())
                site = null;
        }
        mCursor.close();

        return site;
    }

    /**
     * Unlike the serial lookups, this reads a row from any org and leaves inspections as stored in
     * the JSON. Returns null when no row has the id.
     */
    public synchronized static SiteInfo getSiteById(long id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor mCursor = db.rawQuery("select * from site where id=?", new String[]{id + ""});
        SiteInfo site = null;
        if (mCursor.moveToNext()) {
            String detail = mCursor.getString(mCursor.getColumnIndex("detail"));
            site = SafeJsonObject.parseObject(detail, SiteInfo.class);
            site.group_id = mCursor.getLong(mCursor.getColumnIndex("group_id"));
        }
        mCursor.close();

        return site;
    }

    /**
     * The name match is a substring LIKE: key "gate" becomes "%gate%" and matches "North gate". An
     * empty key matches every site of the group, and a % or _ inside key acts as a wildcard.
     */
    public synchronized static ArrayList<SiteInfo> searchSitesInGroup(long groupId, String key) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long orgId = SharedPrefs.getLong("user_org_id");
        Cursor cursor = db.rawQuery("select * from site where org_id=? and group_id=? and name like ?", new String[]{orgId + "", groupId + "", "%" + key + "%"});
        ArrayList<SiteInfo> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            SiteInfo site = SafeJsonObject.parseObject(detail, SiteInfo.class);
            site.group_id = cursor.getLong(cursor.getColumnIndex("group_id"));
            list.add(site);
        }
        cursor.close();
        return list;
    }

    /**
     * Changes only the group_id column; detail keeps its old group, which reads override with the
     * column. Not scoped to org, and takes no class lock.
     */
    public static void moveSiteToGroup(long siteId, long groupId){
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("group_id",groupId);
        db.update("site",values,"id=?",new String[]{siteId + ""});
    }

    /**
     * Moves every site of the group, in any org, to group 0. A groupId of 0 returns at once, since
     * those sites already have it.
     */
    public static void clearSiteGroup(long groupId){
        if (groupId == 0)
            return;

        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("group_id",0);
        db.update("site",values,"group_id=?",new String[]{groupId + ""});
    }

    /**
     * True when the current org has at least one site; only the first row is stepped to.
     */
    public synchronized static boolean hasSites(){
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from site where org_id=?", new String[]{SharedPrefs.getLong("user_org_id") + ""});
        boolean has =cursor.moveToNext();
        cursor.close();

        return has;
    }

    public synchronized static int count() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from site where org_id=?", new String[]{SharedPrefs.getLong("user_org_id") + ""});
        // count(*) returns one row even when nothing matches, so the 0 fallback covers only an
        // empty cursor.
        int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * Every site of the current org, with group_id from the column; inspections are not loaded.
     */
    public synchronized static ArrayList<SiteInfo> getAll() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from site where org_id=?", new String[]{SharedPrefs.getLong("user_org_id") + ""});
        ArrayList<SiteInfo> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            SiteInfo site = SafeJsonObject.parseObject(detail, SiteInfo.class);
            site.group_id = cursor.getLong(cursor.getColumnIndex("group_id"));
            list.add(site);
        }
        cursor.close();
        return list;
    }

    /**
     * These find* names and the short names below only forward to the methods above, so the same
     * null and inspection rules apply.
     */
    public static SiteInfo findByQrCode(String qrcodeSerial) {
        return getSiteByQrcodeSerial(qrcodeSerial);
    }

    public static SiteInfo findByLabel(String labelSerial) {
        return getSiteByLabelSerial(labelSerial);
    }

    /**
     * An NFC tag's serial is the site's label serial.
     */
    public static SiteInfo findByTag(String labelSerial) {
        return getSiteByLabelSerial(labelSerial);
    }

    public static int delete(long siteId) {
        return deleteSite(siteId);
    }

    public static void clearGroup(long groupId) {
        clearSiteGroup(groupId);
    }

    public static void updateGroupId(long siteId, long groupId) {
        moveSiteToGroup(siteId, groupId);
    }
}
