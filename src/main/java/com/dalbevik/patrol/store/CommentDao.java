/*
 * Keeps comments in the "comment" table of the shared DatabaseHelper database. Each row stores the
 * whole CommentInfo as JSON in detail, with a few fields copied into columns for filtering. A row
 * can be found two ways: by the server comment_id, or by member_id plus create_time. update,
 * isAbsent and delete2 use the second key, so a row inserted before it has a useful comment_id can
 * still be matched later. Reads are scoped to the current user through SharedPrefs: listByStatus
 * and countProblems use user_id, and listByProblemAndStatus uses user_member_id.
 */
package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.CommentInfo;

import java.util.ArrayList;

public class CommentDao {

    public static synchronized long insert(CommentInfo commentInfo, int status) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        if (commentInfo.org_id == 0) {
            commentInfo.org_id = SharedPrefs.getLong("user_org_id");
        }
        values.put("problem_id", commentInfo.problem_id);
        // user_id always comes from the logged-in user, not from commentInfo; listByStatus and
        // countProblems filter on this column.
        values.put("user_id", SharedPrefs.getLong("user_id"));
        values.put("org_id", commentInfo.org_id);
        values.put("member_id", commentInfo.member_id);
        values.put("comment_id", commentInfo.id);
        values.put("create_time", commentInfo.create_time);
        values.put("status", status);
        // Readers rebuild CommentInfo from this JSON, not from the separate columns, so every
        // field must survive serialization.
        values.put("detail", SafeJsonObject.toJsonString(commentInfo));
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return db.insert("comment", null, values);
    }

    public static synchronized boolean existsWithStatus(long commentId, int status) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery("select comment_id from comment where comment_id=? and status=?", new String[]{commentId + "", "" + status});
        // True when at least one row has both this comment_id and this status.
        boolean result = cursor.moveToNext();
        cursor.close();
        return result;
    }

    /**
     * 按人员id和创建时间更新留言的评论id和详情
     * @param commentInfo 需要更新的留言
     */
    public static synchronized int update(CommentInfo commentInfo) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("comment_id", commentInfo.id);
        values.put("detail", SafeJsonObject.toJsonString(commentInfo));
        // Matches on member_id and create_time, so a row can get its comment_id here even if it
        // was inserted with another one. Returns the count of rows changed; 0 means no local row
        // matched.
        return db.update("comment", values, "member_id=? and create_time=?", new String[]{commentInfo.member_id + "", commentInfo.create_time + ""});
    }

    /**
     * This method is not synchronized, unlike the other methods here, and it returns true when no
     * row has this member_id and create_time.
     */
    public static boolean isAbsent(CommentInfo info) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery("select create_time from comment where member_id=? and create_time=?", new String[]{info.member_id + "", info.create_time + ""});
        boolean result = cursor.moveToNext();
        cursor.close();
        return !result;
    }

    /**
     * 删除评论，用人员id和创建时间
     */
    public static synchronized void delete2(CommentInfo commentInfo) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.delete("comment", "member_id=? and create_time=?", new String[]{commentInfo.member_id + "", commentInfo.create_time + ""});
    }

    /**
     * 删除评论，用评论id
     */
    public static synchronized void deleteById(long commentId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.delete("comment", "comment_id=?", new String[]{commentId + ""});
    }

    public static synchronized ArrayList<CommentInfo> listByStatus(int status) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // Only rows written for the current user_id are returned.
        Cursor cursor = db.rawQuery("select * from comment where user_id=? and status=?", new String[]{SharedPrefs.getLong("user_id") + "", status + ""});
        ArrayList<CommentInfo> items = new ArrayList<>();
        while(cursor.moveToNext()) {
            CommentInfo commentInfo = SafeJsonObject.parseObject(cursor.getString(cursor.getColumnIndex("detail")), CommentInfo.class);
            // Same org fallback as insert, for stored JSON whose org_id is 0.
            if (commentInfo.org_id == 0) {
                commentInfo.org_id = SharedPrefs.getLong("user_org_id");
            }
            items.add(commentInfo);
        }
        cursor.close();
        return items;
    }

    /**
     * 根据问题id以及评论状态查当前人员的评论
     */
    public static synchronized ArrayList<CommentInfo> listByProblemAndStatus(long problemId, int status) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // Filters by the current user_member_id rather than user_id, and unlike listByStatus it
        // applies no org_id fallback.
        Cursor cursor = db.rawQuery("select * from comment where problem_id=? and member_id=? and status=?", new String[]{problemId + "", SharedPrefs.getLong("user_member_id") + "", status + ""});
        ArrayList<CommentInfo> items = new ArrayList<>();
        while(cursor.moveToNext()) {
            CommentInfo commentInfo = SafeJsonObject.parseObject(cursor.getString(cursor.getColumnIndex("detail")), CommentInfo.class);
            items.add(commentInfo);
        }
        cursor.close();
        return items;
    }

    /**
     * 当前用户评论关联的问题个数
     */
    public static synchronized int countProblems() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery("select DISTINCT problem_id from comment where user_id=?", new String[]{SharedPrefs.getLong("user_id") + ""});
        // Counts distinct problem ids: rows for problems 5, 5 and 9 give 2.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
