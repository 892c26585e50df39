package com.draviza.sdk.lib.network.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OkHttp callback that parses the response body as a JSON object and reports the result on the
 * main thread. Nothing is reported for a call that has been cancelled.
 */
public abstract class MainThreadCallback implements Callback {
    public MainThreadCallback() {
    }

    public abstract void onSuccess(JSONObject body);

    /**
     * @param code    the HTTP status for a non-2xx answer, -1 for a transport or parse error
     * @param message the reason
     */
    public abstract void onError(int code, String message);

    @Override
    public void onFailure(Call call, IOException e) {
        deliverError(call, -1, e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            if (!response.isSuccessful()) {
                deliverError(call, response.code(), response.message());
                return;
            }
            ResponseBody body = response.body();
            String text = body != null ? body.string() : "";
            final JSONObject json = new JSONObject(text);
            deliver(call, new Runnable() {
                @Override
                public void run() {
                    onSuccess(json);
                }
            });
        } catch (IOException e) {
            deliverError(call, -1, e.getMessage());
        } catch (JSONException e) {
            deliverError(call, -1, e.getMessage());
        } finally {
            response.close();
        }
    }

    private void deliverError(Call call, final int code, final String message) {
        deliver(call, new Runnable() {
            @Override
            public void run() {
                onError(code, message);
            }
        });
    }

    private void deliver(final Call call, final Runnable task) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked at delivery time, so a call cancelled while the answer was queued stays
                // silent too.
                if (call.isCanceled()) {
                    return;
                }
                task.run();
            }
        });
    }
}
