package com.obdetra.app.utils;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.obdetra.app.domain.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Live presence in Firestore: one document per user in "users", read by the men's list.
 */
public class FirebaseDBUtils {

    /**
     * Merges, so a woman's state survives her going offline and online again.
     */
    public static void updateFirebaseRecord(User user, boolean online) {
        Map<String, Object> record = new HashMap<>();
        record.put("userid", user.getId());
        record.put("name", user.getName());
        record.put("language", user.getLanguage());
        record.put("online", online);
        // The document id is the user id, so there is one document per user. The merge keeps the
        // state field.
        FirebaseFirestore.getInstance().collection("users").document(user.getId()).set(record, SetOptions.merge());
    }

    public static void updateFirebaseState(User user, String state) {
        Map<String, Object> record = new HashMap<>();
        record.put("state", state);
        // If the document does not exist yet, this creates one holding only state.
        FirebaseFirestore.getInstance().collection("users").document(user.getId()).set(record, SetOptions.merge());
    }

    /**
     * Leaves a notification for the devices subscribed to the topic, in "notifications".
     */
    public static void notifyOppositeGender(String topic) {
        Map<String, Object> notification = new HashMap<>();
        notification.put("topic", topic);
        notification.put("message", "Someone new is online");
        // add() makes a new document with a generated id on every call; nothing here removes them.
        FirebaseFirestore.getInstance().collection("notifications").add(notification);
    }
}
