/*
 * Stores TutorialInfo objects as JSON in the device_process table keyed by id and reads them back;
 * saveTutorial replaces any row with the same id.
 */
package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.patrol.model.entity.TutorialInfo;

public class TutorialDao {
  public static synchronized void saveTutorial(TutorialInfo tutorialInfo) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    ds.beginTransaction(); // 保证原子性
    try {
      ds.delete("device_process", "id=?",
          new String[] { tutorialInfo.id + "" }); // 先删除，后insert更新数据

      ContentValues values = new ContentValues();
      values.put("id", tutorialInfo.id);
      values.put("detail", SafeJsonObject.toJsonString(tutorialInfo));
      ds.insert("device_process", null, values);
      values.clear();

      ds.setTransactionSuccessful();
    }
    catch (Exception e) {
      // On failure the transaction is not marked successful, so endTransaction also rolls back the
      // delete and the old row survives.
      e.printStackTrace();
    }
    finally {
      ds.endTransaction();
    }
  }

  public static synchronized TutorialInfo getTutorial(long id) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    Cursor cursor = ds.rawQuery("select * from device_process"
            + " where id=?", new String[] { id + "" });

    TutorialInfo info = null;
    // Returns null when no row has this id; only the first matching row is parsed.
    if (cursor.moveToNext()) {
      String detail = cursor.getString(cursor.getColumnIndex("detail"));
      info = SafeJsonObject.parseObject(detail, TutorialInfo.class);
    }

    cursor.close();

    return info;
  }

  public static TutorialInfo findById(long id) {
    // Alias for getTutorial; synchronization comes from that call.
    return getTutorial(id);
  }
}
