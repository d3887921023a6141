// Stand-in for JPush's JPushInterface (cn.jpush.android.api), written from the app's callers. No push service is
// reached from here: init() makes a registration id for this process (random, kept until the process ends) and
// announces it and a connection to the app's own JPushMessageReceiver by broadcast, as the service would; stopPush /
// resumePush switch the push state that isPushStopped reports, and a resume announces the connection again.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static final String TAG = "JPushInterface";
    private static boolean debugMode;
    private static String registrationId;
    private static boolean stopped;

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    public static void init(Context context) {
        String id = getRegistrationID(context);
        stopped = false;
        if (debugMode) {
            Log.d(TAG, "init, registration id " + id);
        }
        Intent register = new Intent(ACTION_REGISTRATION_ID);
        register.putExtra(EXTRA_REGISTRATION_ID, id);
        send(context, register);
        sendConnection(context, true);
    }

    /** This process's registration id: 32 hex characters, made on first use. */
    public static synchronized String getRegistrationID(Context context) {
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
        return registrationId;
    }

    public static void stopPush(Context context) {
        if (!stopped) {
            stopped = true;
            sendConnection(context, false);
        }
    }

    public static void resumePush(Context context) {
        if (stopped) {
            stopped = false;
            sendConnection(context, true);
        }
    }

    public static boolean isPushStopped(Context context) {
        return stopped;
    }

    private static void sendConnection(Context context, boolean connected) {
        Intent intent = new Intent(ACTION_CONNECTION_CHANGE);
        intent.putExtra(EXTRA_CONNECTION_CHANGE, connected);
        send(context, intent);
    }

    /** Broadcasts inside the app only. */
    private static void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
