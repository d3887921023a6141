package com.dalbevik.patrol.ui.patrol;

import com.bumptech.glide.Glide;
import com.dalbevik.libs.utils.AppInitializer;

/**
 * Frees memory held for screens that are no longer visible. The site-log lists (member detail,
 * shared site logs) load many photo thumbnails; they call release() from onStop, which drops the
 * images decoded into Glide's memory cache. Disk-cached images stay and are reloaded when the
 * screen shows again. Must be called on the main thread.
 */
public final class ActivityResourceManager {

    private static final ActivityResourceManager INSTANCE = new ActivityResourceManager();

    private ActivityResourceManager() {
    }

    public static ActivityResourceManager getInstance() {
        return INSTANCE;
    }

    public void release() {
        Glide.get(AppInitializer.appContext).clearMemory();
    }
}
