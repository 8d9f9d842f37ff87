package com.google.firebase.firestore;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in: the documents a query matched when it was read.
 */
public class QuerySnapshot {
    private final Gson gson;
    private final List<Map<String, Object>> documents;

    QuerySnapshot(Gson gson, List<Map<String, Object>> documents) {
        this.gson = gson;
        this.documents = documents;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public <T> List<T> toObjects(Class<T> clazz) {
        List<T> objects = new ArrayList<>();
        for (Map<String, Object> document : documents) {
            // Gson fills fields directly here; Firestore maps through getters, setters and public
            // fields.
            objects.add(gson.fromJson(gson.toJsonTree(document), clazz));
        }
        return objects;
    }
}
