package com.sinch.android.rtc;

import android.content.Context;

/**
 * Stand-in (see Sinch): a client needs nothing but the user id it is reached by.
 */
public class SinchClientBuilder {
    private String userId;

    public SinchClientBuilder context(Context context) {
        return this;
    }

    public SinchClientBuilder userId(String userId) {
        this.userId = userId;
        return this;
    }

    public SinchClient build() {
        return new SinchClient(userId);
    }
}
