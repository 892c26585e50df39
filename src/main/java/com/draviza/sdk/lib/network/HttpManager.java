/*
 * Builds one shared OkHttp client and sends signed JSON requests through it. The constructor fills
 * a header builder from the game info once. Each request method then recomputes the sign header
 * from those headers and the current hour, snapshots the builder into its request, and either
 * enqueues it with the caller's callback or, in getSyncJson, executes it on the calling thread.
 * GET methods put params into the query string, while POST, PATCH, PUT and DELETE methods
 * serialize them with the shared Gson into a JSON body.
 */
package com.draviza.sdk.lib.network;

import android.os.Build;

import com.draviza.sdk.core.ApiUrls;
import com.draviza.sdk.log.DebugLog;
import com.draviza.sdk.lib.network.logging.HttpLoggingInterceptor;
import com.draviza.sdk.lib.network.logging.TokenRefreshInterceptor;
import com.draviza.sdk.support.DateUtil;
import com.draviza.sdk.support.DeviceUtil;
import com.draviza.sdk.support.SignUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

/**
 * Singleton HTTP client for SDK requests. All requests share one mutable header builder, and every
 * request method re-signs it. The methods are synchronized, so a request carries the headers its own
 * call set. An accessToken or refreshToken set by one call stays on every later request from this
 * instance until it is set again.
 */
public class HttpManager {
    /**
     * Every request built here carries this tag, and cancelAllRequest cancels only calls whose tag
     * matches it.
     */
    private static final String REQUEST_TAG = "bbg-req";
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private OkHttpClient client;

    /**
     * The set calls replace any earlier value under a name, so sign and tokens are overwritten
     * rather than duplicated. Each request keeps the immutable snapshot that build returns at the
     * moment it is made.
     */
    private Headers.Builder headers;

    private HttpLoggingInterceptor requestLogger;

    /**
     * This second interceptor gets its verbosity from the same debug switch as requestLogger.
     */
    private TokenRefreshInterceptor responseLogger;

    private HttpManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        requestLogger = new HttpLoggingInterceptor("BBGSDK");
        responseLogger = new TokenRefreshInterceptor("BBGSDK");

        // Body-level logging is on only in debug mode; enableBodyLogging can switch both
        // interceptors to it later.
        if (DebugLog.isDebugMode()) {
            requestLogger.setLogLevel(HttpLoggingInterceptor.LogLevel.BODY);
            responseLogger.setLogLevel(TokenRefreshInterceptor.LogLevel.BODY);
        } else {
            requestLogger.setLogLevel(HttpLoggingInterceptor.LogLevel.NONE);
            responseLogger.setLogLevel(TokenRefreshInterceptor.LogLevel.NONE);
        }
        requestLogger.setLevel(Level.INFO);
        // Application interceptors run in the order they were added, so requestLogger sees each
        // request before responseLogger does.
        builder.addInterceptor(requestLogger);

        responseLogger.setLevel(Level.INFO);
        builder.addInterceptor(responseLogger);

        // A timeout surfaces as an IOException, which reaches the callback's failure path or is
        // thrown from getSyncJson.
        builder.readTimeout(8, TimeUnit.SECONDS);
        builder.writeTimeout(8, TimeUnit.SECONDS);
        builder.connectTimeout(8, TimeUnit.SECONDS);
        // force TLSv1.2 on android 4/5
        client = configureTls(builder).build();
        headers = new Headers.Builder();

        // Without game info the builder stays empty, and the singleton is built only once. Later
        // requests then carry only headers set through setHeader or the token methods, and each
        // null header value enters the sign string as the text null.
        if (ApiUrls.getInstance().getGameInfo() == null) {
            return;
        }

        String appsflyerId = ApiUrls.getInstance().getGameInfo().getAppsflyerId();
        String packageId = ApiUrls.getInstance().getGameInfo().getPackageId();
        String channelId = ApiUrls.getInstance().getGameInfo().getGameChannel();
        String gameId = ApiUrls.getInstance().getGameInfo().getGameId();
        String versionId = ApiUrls.getInstance().getGameInfo().getVersionId();
        String devUniqueId = ApiUrls.getInstance().getGameInfo().getDeviceId();
        String areaId = ApiUrls.getInstance().getGameInfo().getGameRegion();

        // add appends without replacing, which is safe here because the builder is fresh. The
        // request methods later read gameId, packageId, versionId, areaId and adId back from it to
        // build the sign.
        headers.add("adId", appsflyerId)
                .add("packageId", packageId)
                .add("channelId", channelId)
                .add("gameId", gameId)
                .add("versionId", versionId)
                .add("devUniqueId", devUniqueId)
                .add("areaId", areaId)
                .add("os", "android")
                .add("osVersion", DeviceUtil.getOsVersion())
                .add("model", DeviceUtil.getModel())
                .add("v", "2.1.0@android");
    }

    /**
     * Only API levels 16 through 21 are changed (JELLY_BEAN up to but not including LOLLIPOP_MR1);
     * on any other level the builder is returned untouched.
     */
    public static OkHttpClient.Builder configureTls(OkHttpClient.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                // Null arguments make the context use the default key managers, trust managers and
                // random source.
                sslContext.init(null, null, null);
                builder.sslSocketFactory(new Tls12SocketFactory(sslContext.getSocketFactory()));

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // OkHttp tries these specs in order: the TLS 1.2-only spec first, then the
                // compatible fallback. CLEARTEXT keeps plain http URLs usable.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(specs);
            } catch (Exception exc) {
                DebugLog.log("Error while setting TLS 1.2 : " + exc.toString());
            }
        }
        return builder;
    }

    public synchronized void getJson(String url, Map<String, String> params, Callback callback) {
        // The timestamp has hour precision, so every request within the same clock hour with
        // unchanged headers produces the same sign.
        String encodeTime = DateUtil.format(System.currentTimeMillis(), "yyyyMMddHH");
        String gameId = headers.get("gameId");
        String packageId = headers.get("packageId");
        String versionId = headers.get("versionId");
        String areaId = headers.get("areaId");
        String adId = headers.get("adId");
        // The fields are joined by @ in a fixed order: a time in hour 14 gives that day's year,
        // month and day digits followed by 14, then @gameId@packageId@versionId@areaId@adId.
        String sign = encodeTime + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId;

        // This replaces the previous request's sign, and lowercasing fixes the case of whatever
        // SignUtil returns.
        headers.set("sign", SignUtil.sign(sign).toLowerCase());

        // HttpUrl.parse returns null for a URL it cannot parse, so a malformed url fails here with
        // a NullPointerException before anything is sent.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                urlBuilder.addQueryParameter(key, params.get(key));
            }
        }
        // The headers are copied at this point, so later changes made by other calls do not reach
        // this request once it is enqueued.
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .tag(REQUEST_TAG)
                .get()
                .headers(headers.build())
                .build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Sends a POST whose JSON body is the params map, so values may be of any type rather than
     * only strings.
     */
    public synchronized void getJson(String url, boolean isWithToken, Map<String, Object> params, Callback callback) {
        String encodeTime = DateUtil.format(System.currentTimeMillis(), "yyyyMMddHH");
        String gameId = headers.get("gameId");
        String packageId = headers.get("packageId");
        String versionId = headers.get("versionId");
        String areaId = headers.get("areaId");
        String adId = headers.get("adId");
        String sign = encodeTime + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId;

        headers.set("sign", SignUtil.sign(sign).toLowerCase());

        // With Map.class as the type, Gson writes each value according to its runtime type.
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, GsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(REQUEST_TAG)
                .headers(headers.build())
                .post(body)
                .build();

        client.newCall(request).enqueue(callback);
    }

    /**
     * Stores token as accessToken before signing; the token is not part of the sign input.
     */
    public synchronized void getJson(String url, Map<String, String> params, String token, Callback callback) {
        String encodeTime = DateUtil.format(System.currentTimeMillis(), "yyyyMMddHH");
        String gameId = headers.get("gameId");
        String packageId = headers.get("packageId");
        String versionId = headers.get("versionId");
        String areaId = headers.get("areaId");
        String adId = headers.get("adId");
        String sign = encodeTime + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId;
        headers.set("accessToken", token);
        headers.set("sign", SignUtil.sign(sign).toLowerCase());

        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if (params != null) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                urlBuilder.addQueryParameter(key, params.get(key));
            }
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .tag(REQUEST_TAG)
                .headers(headers.build())
                .get()
                .build();

        client.newCall(request).enqueue(callback);
    }

    /**
     * execute blocks the calling thread while this instance's lock is held, so every other
     * synchronized request method waits until the response arrives or a timeout fires. The caller
     * must close the returned Response.
     */
    public synchronized Response getSyncJson(String url, Map<String, String> params, String refreshToken) throws IOException {
        String encodeTime = DateUtil.format(System.currentTimeMillis(), "yyyyMMddHH");
        String gameId = headers.get("gameId");
        String packageId = headers.get("packageId");
        String versionId = headers.get("versionId");
        String areaId = headers.get("areaId");
        String adId = headers.get("adId");
        String sign = encodeTime + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId;

        headers.set("sign", SignUtil.sign(sign).toLowerCase());
        // Storing refreshToken after signing does not affect the sign, because the sign never
        // reads it.
        headers.set("refreshToken", refreshToken);
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                urlBuilder.addQueryParameter(key, params.get(key));
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .tag(REQUEST_TAG)
                .get()
                .headers(headers.build())
                .build();

        return client.newCall(request).execute();
    }


    /**
     * Sets accessToken and then delegates to postJson, which re-enters this object's lock; Java
     * monitors allow that on the same thread.
     */
    public synchronized void postWithToken(String url, Map<String, String> params, String token, Callback callback) {
        headers.set("accessToken", token);
        postJson(url, params, callback);
    }

    /**
     * Signs, turns params into a JSON object body and enqueues a POST with the caller's callback.
     */
    public synchronized void postJson(String url, Map<String, String> params, Callback callback) {
        String encodeTime = DateUtil.format(System.currentTimeMillis(), "yyyyMMddHH");
        String gameId = headers.get("gameId");
        String packageId = headers.get("packageId");
        String versionId = headers.get("versionId");
        String areaId = headers.get("areaId");
        String adId = headers.get("adId");
        String sign = encodeTime + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId;
        headers.set("sign", SignUtil.sign(sign).toLowerCase());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, GsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(REQUEST_TAG)
                .headers(headers.build())
                .post(body)
                .build();

        client.newCall(request).enqueue(callback);
    }

    /**
     * Same signing and JSON body as postJson, but sent as a PATCH.
     */
    public synchronized void patchJson(String url, Map<String, String> params, Callback callback) {
        String encodeTime = DateUtil.format(System.currentTimeMillis(), "yyyyMMddHH");
        String gameId = headers.get("gameId");
        String packageId = headers.get("packageId");
        String versionId = headers.get("versionId");
        String areaId = headers.get("areaId");
        String adId = headers.get("adId");
        String sign = encodeTime + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId;
        headers.set("sign", SignUtil.sign(sign).toLowerCase());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, GsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(REQUEST_TAG)
                .headers(headers.build())
                .patch(body)
                .build();

        client.newCall(request).enqueue(callback);
    }

    /**
     * Does the same work as patchJson after storing token as accessToken, but repeats the steps
     * instead of delegating, so any change to signing has to be made in both places.
     */
    public synchronized void patchWithToken(String url, Map<String, String> params, String token, Callback callback) {
        headers.set("accessToken", token);
        String encodeTime = DateUtil.format(System.currentTimeMillis(), "yyyyMMddHH");
        String gameId = headers.get("gameId");
        String packageId = headers.get("packageId");
        String versionId = headers.get("versionId");
        String areaId = headers.get("areaId");
        String adId = headers.get("adId");
        String sign = encodeTime + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId;
        headers.set("sign", SignUtil.sign(sign).toLowerCase());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, GsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(REQUEST_TAG)
                .headers(headers.build())
                .patch(body)
                .build();

        client.newCall(request).enqueue(callback);
    }

    /**
     * Same signing and JSON body as postJson, but sent as a PUT.
     */
    public synchronized void putJson(String url, Map<String, String> params, Callback callback) {
        String encodeTime = DateUtil.format(System.currentTimeMillis(), "yyyyMMddHH");
        String gameId = headers.get("gameId");
        String packageId = headers.get("packageId");
        String versionId = headers.get("versionId");
        String areaId = headers.get("areaId");
        String adId = headers.get("adId");
        String sign = encodeTime + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId;
        headers.set("sign", SignUtil.sign(sign).toLowerCase());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, GsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(REQUEST_TAG)
                .headers(headers.build())
                .put(body)
                .build();

        client.newCall(request).enqueue(callback);
    }

    /**
     * Stores accessToken, then re-enters the lock through putJson.
     */
    public synchronized void putWithToken(String url, Map<String, String> params, String token, Callback callback) {
        headers.set("accessToken", token);
        putJson(url, params, callback);
    }

    /**
     * Sends params as a JSON body with DELETE, and always sets accessToken from token before
     * signing.
     */
    public synchronized void deleteJson(String url, Map<String, String> params, String token, Callback callback) {
        headers.set("accessToken", token);

        String encodeTime = DateUtil.format(System.currentTimeMillis(), "yyyyMMddHH");
        String gameId = headers.get("gameId");
        String packageId = headers.get("packageId");
        String versionId = headers.get("versionId");
        String areaId = headers.get("areaId");
        String adId = headers.get("adId");
        String sign = encodeTime + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId;
        headers.set("sign", SignUtil.sign(sign).toLowerCase());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, GsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(REQUEST_TAG)
                .headers(headers.build())
                .delete(body)
                .build();

        client.newCall(request).enqueue(callback);
    }

    /**
     * Replaces any value under key for all later requests. Changing a header the sign reads, such
     * as gameId, also changes the next computed sign.
     */
    public synchronized void setHeader(String key, String value) {
        headers.set(key, value);
        headers.build();
    }

    /**
     * Not synchronized, so it can run while getSyncJson holds the lock. Queued calls are cancelled
     * first, then running ones. A cancelled enqueued call reports failure to its callback, and a
     * blocked getSyncJson throws IOException.
     */
    public void cancelAllRequest() {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (call.request().tag().equals(REQUEST_TAG)) {
                call.cancel();
            }
        }

        for (Call call : client.dispatcher().runningCalls()) {
            if (call.request().tag().equals(REQUEST_TAG)) {
                call.cancel();
            }
        }
    }

    /**
     * Raises both interceptors to body logging at runtime, whatever the debug mode.
     */
    public void enableBodyLogging() {
        requestLogger.setLogLevel(HttpLoggingInterceptor.LogLevel.BODY);
        responseLogger.setLogLevel(TokenRefreshInterceptor.LogLevel.BODY);
    }

    public static HttpManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is initialized on the first getInstance call, so the constructor and its
     * game-info read run then, exactly once, under the JVM's class-initialization lock.
     */
    private static class InstanceHolder {
        static final HttpManager INSTANCE = new HttpManager();
    }
}
