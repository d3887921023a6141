/*
 * Caches problems locally, one row per problem id, with the whole object kept as JSON in detail
 * and a few fields mirrored in their own columns. getProblem rebuilds the object from detail and
 * then overwrites those fields from the columns.
 */
package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.patrol.model.entity.ProblemInfo;

/**
 * 隐患
 */

public class ProblemDao {
    /**
     * Deleting before inserting replaces any earlier copy; the two steps do not run in a
     * transaction. Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public synchronized static long saveProblem(ProblemInfo problem) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        db.delete("problem", "problem_id=?", new String[]{problem.id + ""});
        values.put("problem_id", problem.id);
        values.put("status", problem.status);
        values.put("operate_type",problem.operate_type);
        values.put("trace_department_id", problem.trace_department_id);
        values.put("trace_member_id", problem.trace_member_id);
        values.put("detail", SafeJsonObject.toJsonString(problem));
        return db.insert("problem", null, values);
    }

    public synchronized static boolean hasProblem(long problemId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from problem where problem_id=?", new String[]{problemId + ""});
        boolean has = cursor.moveToNext();
        cursor.close();
        return has;
    }

    public synchronized static ProblemInfo getProblem(long problemId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from problem where problem_id=?", new String[]{problemId + ""});
        ProblemInfo problem = null;
        // Returns null when no row exists. Status, operate type and trace ids are then read from
        // their columns, so they take precedence over any differing values inside detail.
        if (cursor.moveToNext()) {
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            problem = SafeJsonObject.parseObject(detail, ProblemInfo.class);
            problem.status = cursor.getInt(cursor.getColumnIndex("status"));
            problem.operate_type = cursor.getInt(cursor.getColumnIndex("operate_type"));
            problem.trace_department_id = cursor.getLong(cursor.getColumnIndex("trace_department_id"));
            problem.trace_member_id = cursor.getLong(cursor.getColumnIndex("trace_member_id"));
        }
        cursor.close();
        return problem;
    }
}
