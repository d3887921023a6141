/*
 * Keeps each site's inspections in "site_inspection", one row per InspectionInfo serialized as
 * JSON, keyed by the org id from SharedPrefs and the site id. saveInspections replaces a site's
 * whole set and loadInspections reads it back. SiteDao's serial lookups depend on that result
 * being non-empty.
 */
package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.InspectionInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;

import java.util.ArrayList;

public class SiteInspectionDao {
    /**
     * The delete and the inserts share one transaction, so an exception, including a null
     * inspections list, keeps the old set. An empty list leaves the site with none, which makes
     * SiteDao's serial lookups return null for it.
     */
    public synchronized static void saveInspections(SiteInfo site) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            long orgId = SharedPrefs.getLong("user_org_id");
            db.delete("site_inspection", "org_id=? and site_id=?", new String[]{orgId + "",site.id + ""});

            ContentValues values = new ContentValues();
            for (InspectionInfo inspection : site.inspections) {
                values.put("org_id", orgId);
                values.put("site_id", site.id);
                values.put("detail", SafeJsonObject.toJsonString(inspection));
                db.insert("site_inspection", null, values);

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
     * Returns an empty list, never null, when nothing is stored.
     */
    public synchronized static ArrayList<InspectionInfo> loadInspections(long siteId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long orgId = SharedPrefs.getLong("user_org_id");
        Cursor mCursor = db.rawQuery("select * from site_inspection where org_id=? and site_id=?", new String[]{orgId + "", siteId + ""});
        ArrayList<InspectionInfo> list = new ArrayList<>();
        while (mCursor.moveToNext()) {
            String detail = mCursor.getString(mCursor.getColumnIndex("detail"));
            list.add(SafeJsonObject.parseObject(detail, InspectionInfo.class));
        }

        mCursor.close();

        return list;
    }
}
