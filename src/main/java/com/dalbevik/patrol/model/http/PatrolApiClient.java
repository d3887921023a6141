/*
 * Singleton PatrolRepository whose service address is built from stored domain, module and version
 * values passed separately to initService. Release builds delete those three overrides first, so
 * the built-in defaults apply; debug builds keep any values stored earlier.
 */
package com.dalbevik.patrol.model.http;

import com.dalbevik.libs.utils.DebugSwitch;
import com.dalbevik.libs.utils.SharedPrefs;

public class PatrolApiClient extends PatrolRepository {

    public static PatrolApiClient getInstance() {
        return PatrolApiClientHolder.instance;
    }

    private PatrolApiClient() {
        String baseUrl, module, version;
        boolean hasBaseUrl = DebugSwitch.isDebugEnabled();
        if (!hasBaseUrl) {
            SharedPrefs.remove("url_domain");
            SharedPrefs.remove("url_module");
            SharedPrefs.remove("url_version");
        }
        baseUrl = SharedPrefs.getString("url_domain", "https://spatrol.vendor.example/");
        module = SharedPrefs.getString("url_module", "app/");
        version = SharedPrefs.getString("url_version", "v11/");
        initService(baseUrl, module, version);
    }

    private static class PatrolApiClientHolder {
        private static final PatrolApiClient instance = new PatrolApiClient();
    }

}
