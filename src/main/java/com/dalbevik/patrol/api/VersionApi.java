package com.dalbevik.patrol.api;

import e.a.g_2;

import h.z.e_2;
import h.z.r;

import java.util.Map;

/**
 * Declares the endpoint that returns the latest version information.
 */
public interface VersionApi {

    /**
     * 获取最新的版本信息
     */
    @e_2("index.php?m=Home&c=VersionApi&a=checkForUpdate")
    public g_2<String> checkForUpdate(@r Map<String, String> params);
}
