package com.obdetra.app.utils;

import android.content.Context;

import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;

public class SinchUtil {

    /**
     * Builds a client that others reach by calling this user id; the caller starts it.
     */
    public static SinchClient initializeSinch(Context context, String userId) {
        // Calling support is not enabled here; the caller does that before start().
        return Sinch.getSinchClientBuilder().context(context).userId(userId).build();
    }
}
