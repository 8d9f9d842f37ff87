package com.obdetra.app.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Locale;

import okhttp3.ResponseBody;

public class Utils {
    /**
     * Milliseconds, to match System.currentTimeMillis().
     */
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * A spinner the screens show while a request is out; the user cannot dismiss it.
     */
    public static ProgressDialog getProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * The message of a failed reply's JSON error body; a body that is empty or not that JSON, such
     * as a gateway's error page, gets the message for a server that can't be reached.
     */
    public static String errorMessage(Gson gson, ResponseBody body) {
        com.obdetra.app.domain.Error error = null;
        try {
            // A gateway's HTML page throws a JsonParseException subclass and lands in the catch
            // below. An empty body gives null.
            error = gson.fromJson(body.charStream(), com.obdetra.app.domain.Error.class);
        } catch (JsonParseException ignore) {
        }
        // The fallback text matches the toast the screens show on network failure, and tests
        // expect it exactly.
        return error != null && error.getMessage() != null ? error.getMessage() : "Unable to reach server. Try again later!!";
    }

    /**
     * Seconds as hh:mm:ss.
     */
    public static String timeConversion(int seconds) {
        // Hours are not capped at 24: 3725 gives "01:02:05" and 90000 gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * How long ago an epoch time in milliseconds was, in words.
     */
    public static String getTimeAgo(long time, Context context) {
        // A time in the future gives a negative diff and so "just now".
        long diff = System.currentTimeMillis() - time;
        if (diff < MINUTE) {
            return "just now";
        } else if (diff < HOUR) {
            return diff / MINUTE + " min ago";
        } else if (diff < DAY) {
            // 150 minutes gives "2 hours ago"; 30 hours gives "yesterday"; 49 hours gives "2 days
            // ago".
            return diff / HOUR + " hours ago";
        } else if (diff < 2 * DAY) {
            return "yesterday";
        }
        return diff / DAY + " days ago";
    }
}
