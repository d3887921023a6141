package com.dalbevik.libs.entity;

import java.io.Serializable;

/**
 * A new app version as the update check reports it, plus the download progress of its apk.
 * Put in Intents, so it is Serializable.
 */
public class AppUpdateInfo implements Serializable {

    public String url;

    public int versionCode;

    public String versionName;

    public int minVersionCode;

    public boolean isMustUpdate;

    public String description;

    public long time;

    public String fileName;

    public String filePath;

    public String fileMD5;

    public long totalSize;

    public long currentSize;
}
