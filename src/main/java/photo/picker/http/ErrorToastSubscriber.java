package photo.picker.http;

import android.content.Context;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;

/**
 * On top of the dialog handling, shows a toast with the message chosen by getErrorMessage.
 */
public class ErrorToastSubscriber<T> extends LoadingSubscriber<T>{

    public ErrorToastSubscriber(){

    }

    /**
     * No dialog; the error toast uses the application context, so the context is not kept.
     */
    public ErrorToastSubscriber(Context context) {
    }

    public ErrorToastSubscriber(LoadingDialog dialog) {
        super(dialog);
    }

    public ErrorToastSubscriber(LoadingDialog dialog, boolean autoDismiss) {
        super(dialog, autoDismiss);
    }

    @Override
    public void onError(Throwable t) {
        super.onError(t);
        ToastUtils.showToast(ApiException.getErrorMessage(t));
    }
}
