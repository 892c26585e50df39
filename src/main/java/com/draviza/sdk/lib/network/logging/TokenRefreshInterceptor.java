/*
 * Logs each response after the rest of the chain has produced it, through java.util.logging at the
 * priority in level. If proceed throws, nothing is logged and the exception passes on to the
 * caller.
 */
package com.draviza.sdk.lib.network.logging;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Logs each response (status and URL, plus headers and body as the log level asks). The body is
 * peeked, so the caller can still read it.
 */
public class TokenRefreshInterceptor implements Interceptor {

    public enum LogLevel {
        NONE, HEADERS, BODY
    }

    /**
     * 1024 * 1024 = 1,048,576 bytes; a longer body is cut at this size in the log, while the
     * response keeps its full body.
     */
    private static final long MAX_BODY_BYTES = 1024 * 1024;

    private final Logger logger;
    private volatile LogLevel logLevel = LogLevel.NONE;
    private Level level = Level.INFO;

    public TokenRefreshInterceptor(String tag) {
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
        Response response = chain.proceed(chain.request());
        if (logLevel != LogLevel.NONE) {
            StringBuilder sb = new StringBuilder();
            sb.append("<-- ").append(response.code()).append(' ').append(response.request().url());
            sb.append('\n').append(response.headers());
            if (logLevel == LogLevel.BODY) {
                // peekBody reads into its own copy, so the response returned below can still be
                // read once by the caller.
                sb.append(response.peekBody(MAX_BODY_BYTES).string());
            }
            logger.log(level, sb.toString());
        }
        return response;
    }
}
