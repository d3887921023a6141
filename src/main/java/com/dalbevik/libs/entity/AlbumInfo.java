package com.dalbevik.libs.entity;

import java.io.Serializable;

/**
 * One picture folder as AlbumMgr counts it: its name, how many pictures it holds and the path of
 * the picture shown as its cover.
 */
public class AlbumInfo implements Serializable {

    public String name;

    public int count;

    public String recent;
}
