package photo.picker.http;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;

/**
 * On top of the dialog handling, shows a toast with the message chosen by getErrorMessage.
 */
public class ErrorToastSubscriber<T> extends LoadingSubscriber<T>{

    public ErrorToastSubscriber(){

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
