package com.obdetra.app.utils;

import com.obdetra.app.domain.Balance;
import com.obdetra.app.domain.User;

/**
 * State shared by the screens, and the keys and names they agree on.
 */
public class Constants {
    // The logged-in user, null while nobody is logged in
    public static User USER;
    // The man's wallet as last read from the server, reduced locally after each call
    public static Balance balance;
    // Preferences key of the cached user JSON
    public static final String userInfo = "userInfo";
    // Set by RegisterActivity from Remote Config before any request is made
    public static String BASE_URL;
    // Bundle key of the amount that the wallet hands to the payment screen
    public static final String AMOUNT = "amount";
    /**
     * Topic names, and also the "topic" value of Firestore notifications. A topic and its
     * notifications must share one string.
     */
    public static final String FCM_TOPIC_MALE = "male";
    public static final String FCM_TOPIC_FEMALE = "female";
    public static final String MAILID = "support@obdetra.example";
    // How dates travel to and from the server
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
}
