package com.obdetra.app.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit of the app, built on first use from Constants.BASE_URL.
 */
public class HttpUtil {
    /**
     * Built once, when the class is first used. BASE_URL must be set before that, and later
     * changes to it are never read.
     */
    public static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(Constants.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(
                    new GsonBuilder().setDateFormat(Constants.DATE_FORMAT).create()))
            // Callbacks touch views, so they run on the main thread, as Retrofit does on Android
            // by itself
            .callbackExecutor(new Executor() {
                @Override
                public void execute(Runnable command) {
                    new Handler(Looper.getMainLooper()).post(command);
                }
            })
            .build();
}
