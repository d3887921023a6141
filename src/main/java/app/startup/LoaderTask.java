/*
 * Runnable that loads app info from the context; a non-null result has its value applied to the
 * owning controller, which is then told loading finished, and any throwable goes to the error
 * handler.
 */
package app.startup;

import android.content.Context;

import app.info.AppInfo;
import app.info.loader.AppInfoLoader;
import app.util.ErrorHandler;

class LoaderTask implements Runnable {
    final StartupController owner;
    final Context context;

    LoaderTask(StartupController owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            AppInfo appInfo = new AppInfoLoader().load(context);
            // A null result skips both callbacks, so the owner is not notified.
            if(null != appInfo) {
                owner.applyInfo(appInfo.getValue());
                owner.onInfoLoaded();
            }
        } catch (Throwable e) {
            ErrorHandler.handle(e);
        }
    }
}
