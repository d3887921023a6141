/*
 * Reads images from the MediaStore external images table and turns them into PhotoInfo lists or
 * AlbumInfo groups. Each query walks its cursor from the last row back to the first. Each keeps
 * only rows whose SIZE is at least 1024 bytes and whose DATA path still exists on disk. loadPhotos
 * and loadPhotosInAlbum sort by DATE_ADDED, so walking backwards yields the newest first.
 * loadAlbums groups rows by BUCKET_DISPLAY_NAME and puts an all-images entry first.
 */
package com.dalbevik.libs.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dalbevik.libs.entity.AlbumInfo;
import com.dalbevik.libs.entity.PhotoInfo;

import app.res.StringResources;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AlbumMgr {
    /**
     * Taken from the constructor's context and used by all three queries.
     */
    private ContentResolver resolver;

    public AlbumMgr(Context context) {
        this.resolver = context.getContentResolver();
    }

    public ArrayList<PhotoInfo> loadPhotos() {
        ArrayList<PhotoInfo> photos = new ArrayList<>();
        // Sorted by ascending DATE_ADDED; the loop below reads from the end.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE},
                null,
                null, MediaStore.Images.Media.DATE_ADDED);
        if (cursor != null) {
            // moveToNext only checks that there is at least one row, and moveToLast then starts
            // the backward walk. An empty result returns an empty list.
            if(cursor.moveToNext()){
                cursor.moveToLast();
                do {
                    int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    // In a do-while, continue jumps to the moveToPrevious condition, so a skipped
                    // row still moves the cursor back.
                    if(size<1024) continue;
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    File file = new File(path);
                    if(!file.exists()) continue;
                    PhotoInfo photoItem = new PhotoInfo();
                    photoItem.path = path;
                    photos.add(photoItem);
                } while (cursor.moveToPrevious());
            }
            cursor.close();
        }
        return photos;
    }

    /**
     * Index 0 is an all-images entry named from StringResources.all_pic. Its count covers every
     * kept image and its recent is the first kept path met. One entry per bucket follows, in the
     * order buckets are first met walking back from the last row. With no rows at all the list is
     * empty, without even the all-images entry.
     */
    public ArrayList<AlbumInfo> loadAlbums(Context context) {
        ArrayList<AlbumInfo> albums = new ArrayList<>();
        // No sort order is given, so which path becomes each album's recent depends on the row
        // order the provider returns.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.SIZE}, null
                , null, null);
        if (cursor != null) {
            if(cursor.moveToNext()){
                cursor.moveToLast();
                AlbumInfo albumAll = new AlbumInfo();
                albumAll.name = context.getString(StringResources.all_pic);
                albumAll.count = 0;
                albums.add(albumAll);

                // Maps a bucket name to its entry so that later rows add to the same AlbumInfo. A
                // null bucket name is a valid HashMap key and groups all such rows together.
                Map<String, AlbumInfo> albumList = new HashMap<>();
                do {
                    int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    if(size<1024) continue;
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    File file = new File(path);
                    if(!file.exists()) continue;
                    albumAll.count++;
                    if(TextUtils.isEmpty(albumAll.recent)){
                        albumAll.recent = path;
                    }
                    String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    AlbumInfo albumItem = albumList.get(bucket);
                    // On the first kept image of a bucket, count starts at 1 and its path becomes
                    // the recent. For example, three kept rows in one bucket give one entry with
                    // count 3.
                    if(albumItem == null){
                        albumItem = new AlbumInfo();
                        albumItem.name = bucket;
                        albumItem.count = 1;
                        albumItem.recent = path;
                        albums.add(albumItem);
                        albumList.put(bucket, albumItem);
                    } else {
                        albumItem.count++;
                    }
                } while (cursor.moveToPrevious());
            }
            cursor.close();
        }
        return albums;
    }

    /**
     * Uses the same filters and newest-first order as loadPhotos, limited by a bound parameter to
     * rows whose BUCKET_DISPLAY_NAME equals albumName exactly.
     */
    public ArrayList<PhotoInfo> loadPhotosInAlbum(String albumName) {
        ArrayList<PhotoInfo> photos = new ArrayList<>();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE},
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",
                new String[]{albumName},
                MediaStore.Images.Media.DATE_ADDED);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                cursor.moveToLast();
                do {
                    int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    if (size < 1024) continue;
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    File file = new File(path);
                    if (!file.exists()) continue;
                    PhotoInfo photoItem = new PhotoInfo();
                    photoItem.path = path;
                    photos.add(photoItem);
                } while (cursor.moveToPrevious());
            }
            cursor.close();
        }
        return photos;
    }
}
