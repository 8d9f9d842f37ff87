package com.google.firebase.firestore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Cloud Firestore, which is not served here: an in-memory store of documents (field
 * maps, objects in and out through Gson) for the app process, with equality queries and snapshot
 * listeners that are told of every write on the main thread, as the real SDK tells them.
 */
public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final Context app;
    final Gson gson = new Gson();
    final Handler main = new Handler(Looper.getMainLooper());
    final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    final List<Runnable> listeners = new ArrayList<>();

    private FirebaseFirestore(Context app) {
        this.app = app;
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null || instance.app != FirebaseInitProvider.context) {
            instance = new FirebaseFirestore(FirebaseInitProvider.context);
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    Map<String, Map<String, Object>> documents(String collectionPath) {
        if (!collections.containsKey(collectionPath)) {
            collections.put(collectionPath, new LinkedHashMap<String, Map<String, Object>>());
        }
        return collections.get(collectionPath);
    }

    /**
     * Every listener hears every write, even to another collection; Firestore calls a listener
     * only when its results change.
     */
    void changed() {
        for (Runnable listener : listeners) {
            main.post(listener);
        }
    }
}
