/*
 * Logs outgoing requests through java.util.logging and then hands them to the next interceptor;
 * the response is not logged here. logLevel chooses how much is written and level chooses the log
 * priority.
 */
package com.draviza.sdk.lib.network.logging;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs each outgoing request (method and URL, plus headers and body as the log level asks), then
 * passes it on unchanged.
 */
public class HttpLoggingInterceptor implements Interceptor {

    public enum LogLevel {
        NONE, HEADERS, BODY
    }

    private final Logger logger;
    /**
     * Volatile, so a change made on another thread is seen by the next request; NONE skips all
     * formatting.
     */
    private volatile LogLevel logLevel = LogLevel.NONE;
    private Level level = Level.INFO;

    public HttpLoggingInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (logLevel != LogLevel.NONE) {
            StringBuilder sb = new StringBuilder();
            sb.append("--> ").append(request.method()).append(' ').append(request.url());
            sb.append('\n').append(request.headers());
            RequestBody body = request.body();
            // A request without a body, such as a GET, logs only its line and headers even at
            // BODY.
            if (logLevel == LogLevel.BODY && body != null) {
                Buffer buffer = new Buffer();
                // The body is copied into a separate buffer and decoded as UTF-8 whatever its
                // content type.
                body.writeTo(buffer);
                sb.append(buffer.readUtf8());
            }
            logger.log(level, sb.toString());
        }
        return chain.proceed(request);
    }
}
