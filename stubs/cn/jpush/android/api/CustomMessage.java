// Stand-in for JPush's CustomMessage (cn.jpush.android.api), written from the app's callers: a pass-through message
// with its text and its extra (JSON) text.
package cn.jpush.android.api;

import java.io.Serializable;

public class CustomMessage implements Serializable {
    /** The message text. */
    public String message;
    /** The extra fields, as JSON text. */
    public String extra;
}
