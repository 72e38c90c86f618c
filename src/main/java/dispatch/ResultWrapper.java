/*
 * Lets the engine reply from any thread: each of the three reply methods posts the matching call
 * on the wrapped Result to a Handler on the main looper, so the wrapped Result runs on the main
 * thread, in the order the posts were made.
 */
package dispatch;

import android.os.Handler;
import android.os.Looper;

import channel.Result;

/** A Result that hands each reply on to another Result on the main thread. */
public final class ResultWrapper implements Result {

    private final Result result;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ResultWrapper(Result result) {
        this.result = result;
    }

    @Override
    public void success(Object value) {
        mainHandler.post(() -> result.success(value));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        mainHandler.post(() -> result.error(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        mainHandler.post(result::notImplemented);
    }
}
