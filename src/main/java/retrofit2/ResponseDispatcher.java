/*
 * Delivers one outcome of an asynchronous call to its Callback, packaged as a Runnable so it can
 * be posted to an executor. On run, the callback receives the ExecutorCallbackCall taken from
 * executorCall together with either the Response or a Throwable, chosen by kind.
 */
package retrofit2;

import java.io.IOException;

public final class ResponseDispatcher implements Runnable {
    // 0 delivers a response, anything else delivers a failure
    public final int kind;
    public final Object payload;
    public final Callback callback;
    public final DefaultCallAdapterFactory$ExecutorCallbackCall$1 executorCall;

    public ResponseDispatcher(DefaultCallAdapterFactory$ExecutorCallbackCall$1 invokingCall, Callback callback, Object payload, int kind) {
        this.kind = kind;
        this.executorCall = invokingCall;
        this.callback = callback;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Response response = (Response)this.payload;
                DefaultCallAdapterFactory.ExecutorCallbackCall executorCallbackCall = this.executorCall.b;
                // Cancellation is checked at delivery time, so a call canceled after its response
                // arrived reports an IOException with the message Canceled instead of the
                // response.
                if (executorCallbackCall.delegate.isCanceled()) {
                    this.callback.onFailure(executorCallbackCall, new IOException("Canceled"));
                } else {
                    this.callback.onResponse(executorCallbackCall, response);
                }
                return;
            }
        }
        Throwable throwable = (Throwable)this.payload;
        DefaultCallAdapterFactory.ExecutorCallbackCall executorCallbackCall = this.executorCall.b;
        this.callback.onFailure(executorCallbackCall, throwable);
    }
}
