/*
 * Network helpers: a connectivity check and an OkHttp builder factory whose interceptor turns
 * client errors into exceptions, optionally sharing one on-disk cache.
 */
package com.allalin.articlelibrary.kits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class TWXHttpKit {
    private static Cache cache;

    public static boolean isReachable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * A client that turns a 4xx answer into an IOException whose message is the answer's body;
     * with useCache, answers are kept in an HTTP cache so an unchanged one comes back as 304.
     */
    public static OkHttpClient.Builder getOkHttpClient(Context context, boolean useCache) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            // Only 4xx codes throw; 5xx and every other code reach the caller as normal responses.
            if (response.code() >= 400 && response.code() < 500) {
                // string() reads the whole body, and closing the response frees its connection
                // before the exception leaves the chain.
                String body = response.body() != null ? response.body().string() : response.message();
                response.close();
                throw new IOException(body);
            }
            return response;
        });
        if (useCache) {
            builder.cache(cache(context));
        }
        return builder;
    }

    private static synchronized Cache cache(Context context) {
        File directory = new File(context.getCacheDir(), "http");
        // One 10 MiB cache is shared by all clients and rebuilt only when the cache folder
        // differs, so repeated builders reuse it instead of opening the same folder twice.
        if (cache == null || !cache.directory().equals(directory)) {
            cache = new Cache(directory, 10 * 1024 * 1024);
        }
        return cache;
    }
}
