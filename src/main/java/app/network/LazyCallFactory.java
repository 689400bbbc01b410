/*
 * Defers the real OkHttp call factory: each newCall asks the provider for a factory and delegates
 * the request to it.
 */
package app.network;

import com.amplitude.util.Provider;

import okhttp3.Call;
import okhttp3.Request;

public final class LazyCallFactory implements Call.Factory {
    public final Provider<Call.Factory> provider;

    public LazyCallFactory(final Provider<Call.Factory> provider) {
        this.provider = provider;
    }

    @Override
    public final Call newCall(final Request request) {
        return this.provider.get().newCall(request);
    }
}
