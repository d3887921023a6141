// Stand-in for JPush's JPushMessageReceiver (cn.jpush.android.service), written from the app's callers: the receiver
// an app extends (declared in its manifest for the cn.jpush.android.intent.* actions) to hear of its registration id,
// connection changes and pass-through messages. It turns those broadcasts into the callbacks below.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
            onRegister(context, intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID));
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(action)) {
            onConnected(context, intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false));
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
            CustomMessage message = new CustomMessage();
            message.message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
            message.extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
            onMessage(context, message);
        }
    }

    /** The push connection came up (true) or went down (false). */
    public void onConnected(Context context, boolean isConnected) {
    }

    /** The registration id of this install is known. */
    public void onRegister(Context context, String registrationId) {
    }

    /** A pass-through message arrived. */
    public void onMessage(Context context, CustomMessage customMessage) {
    }
}
