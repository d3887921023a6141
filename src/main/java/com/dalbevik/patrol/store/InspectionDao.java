/*
 * Caches InspectionInfo objects as JSON in the inspection table, keyed by id. saveAll upserts a
 * list inside one transaction, findById parses the stored JSON back, and deleteAll empties the
 * table. saveAll writes only the id and detail columns, so the org_id column stays empty for rows
 * it inserts.
 */
package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.patrol.model.entity.InspectionInfo;

import java.util.ArrayList;

public class InspectionDao {
    public static synchronized void saveAll(ArrayList<InspectionInfo> userInspection) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        db.beginTransaction();
        try{
            // If any item throws, the error is logged and the whole batch rolls back.
            for(InspectionInfo inspectionInfo : userInspection) {
                values.put("detail", SafeJsonObject.toJsonString(inspectionInfo));
                Cursor cursor = db.rawQuery("select id from inspection where id=?", new String[]{inspectionInfo.id + ""});
                if(cursor.moveToNext()) {
                    // An existing row gets only its detail replaced.
                    db.update("inspection", values, "id=?", new String[]{inspectionInfo.id + ""});
                }   else {
                    values.put("id", inspectionInfo.id);
                    db.insert("inspection", null, values);
                }
                cursor.close();
                // Clearing stops the id put for one insert from carrying into the next update.
                values.clear();
            }
            db.setTransactionSuccessful();
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            //结束事务，事务的提交或者回滚是依赖于事务成功的标志，若执行setTransactionSuccessful()
            //方法，则事务提交，否则事务会回滚
            db.endTransaction();
        }
    }

    public static synchronized int deleteAll() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // A null where clause removes every row for every org; the return value is the number of
        // rows deleted.
        return db.delete("inspection", null, null);
    }

    public static synchronized InspectionInfo findById(long id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from inspection where id=?", new String[]{id + ""});
        // Stays null when no row has this id.
        InspectionInfo info = null;
        if(cursor.moveToNext()) {
            info = SafeJsonObject.parseObject(cursor.getString(cursor.getColumnIndex("detail")), InspectionInfo.class);
        }
        cursor.close();
        return info;
    }
}
