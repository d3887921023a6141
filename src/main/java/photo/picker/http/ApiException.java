/*
 * Turns any throwable from a network call into a user-facing message string. An ApiException's own
 * message is shown as-is; otherwise the checks run in order: no network, connection failures,
 * timeouts, HTTP status codes, and finally anything else with its message appended. getMessage,
 * get, from and of all return the same text as getErrorMessage.
 */
package photo.picker.http;

import com.dalbevik.libs.utils.AppInitializer;
import com.dalbevik.libs.utils.NetworkUtils;

import retrofit2.HttpException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ApiException extends IOException {

    public ApiException(String message) {
        super(message);
    }

    public static String getErrorMessage(Throwable throwable) {
        // This default text is what connection failures end up with.
        String errorMessage = "网络连接出错，请检查你的网络";
        if (throwable instanceof ApiException) {
            errorMessage = throwable.getMessage();
        } else if (!NetworkUtils.isNetworkConnected(AppInitializer.appContext)) {
            errorMessage = "网络连接不可用";
        } else if (throwable instanceof UnknownHostException || throwable instanceof ConnectException || throwable instanceof NoRouteToHostException) {
            // connection failures keep the default message
        } else if (throwable instanceof SocketTimeoutException) {
            errorMessage = "网络连接超时";
        } else if (throwable instanceof HttpException) {
            HttpException exception = (HttpException) throwable;
            // The status code comes from code(). 404 and 500 get fixed texts. Any other code is
            // shown together with the exception message.
            if (exception.code() == 404) {
                errorMessage = "404无法访问";
            } else if (exception.code() == 500) {
                errorMessage = "500内部服务器错误";
            } else {
                errorMessage = "错误码：" + exception.code() + ", message: " + throwable.getMessage();
            }
        } else {
            // Any other throwable gets a fixed prefix plus its message; a null message is appended
            // as "null".
            errorMessage = "操作失败，message: " + throwable.getMessage();
        }
        return errorMessage;
    }

    public static String getMessage(Throwable throwable) {
        return getErrorMessage(throwable);
    }

    public static String get(Throwable throwable) {
        return getErrorMessage(throwable);
    }

    public static String from(Throwable throwable) {
        return getErrorMessage(throwable);
    }

    public static String of(Throwable throwable) {
        return getErrorMessage(throwable);
    }

    public ApiException(int code, String message) {
        super(message);
    }
}
