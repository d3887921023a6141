/*
 * Extends the base subscriber to close an optional loading dialog when the stream ends: always on
 * error, and on completion only while autoDismiss is true, which is the default.
 */
package photo.picker.http;

import com.dalbevik.libs.dialog.LoadingDialog;

public class LoadingSubscriber<T> extends BaseSubscriber<T> {

    private LoadingDialog dialog;

    private boolean autoDismiss = true;

    @Override
    public void cancelRequest() {
        cancel();
    }

    @Override
    public void onComplete() {
        if (autoDismiss && dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onError(Throwable e) {
        // The dialog is dismissed whatever autoDismiss is, so a failed request closes it even when
        // completion would not.
        e.printStackTrace();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public LoadingSubscriber() {
    }

    public LoadingSubscriber(LoadingDialog dialog) {
        this.dialog = dialog;
    }

    public LoadingSubscriber(LoadingDialog dialog, boolean autoDismiss) {
        this.dialog = dialog;
        this.autoDismiss = autoDismiss;
    }
}
