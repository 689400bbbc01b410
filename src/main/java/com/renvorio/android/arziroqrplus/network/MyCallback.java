package com.renvorio.android.arziroqrplus.network;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Retrofit callback that splits a call's end in two: a successful answer, or an error answer or
 * failed call (status -1, no error body, for a call that got no answer).
 */
public abstract class MyCallback<T> implements Callback<T> {

    public abstract void onMySuccess(Call<T> call, Response<T> response);

    public abstract void onMyErrorResponse(int statusCode, String message, String errorBody);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onMySuccess(call, response);
            return;
        }
        String errorBody = null;
        try {
            if (response.errorBody() != null) {
                // The body can be read only once; a failed read leaves it null.
                errorBody = response.errorBody().string();
            }
        } catch (IOException e) {
            errorBody = null;
        }
        onMyErrorResponse(response.code(), response.message(), errorBody);
    }

    @Override
    public void onFailure(Call<T> call, Throwable error) {
        // -1 marks a call that got no answer; the message may be null.
        onMyErrorResponse(-1, error.getMessage(), null);
    }
}
