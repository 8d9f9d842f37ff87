package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in: one document of the in-memory store.
 */
public class DocumentReference {
    private final FirebaseFirestore db;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    /**
     * Merge is the only option there is: the given fields are written over the stored ones.
     */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data, SetOptions options) {
        Map<String, Map<String, Object>> documents = db.documents(collection);
        Map<String, Object> fields = documents.containsKey(id) ? documents.get(id) : new HashMap<String, Object>();
        // Gson reads every number back as a Double; Firestore keeps integers as Long.
        fields.putAll(db.gson.fromJson(db.gson.toJsonTree(data), Map.class));
        documents.put(id, fields);
        db.changed();
        return Tasks.forResult(null);
    }
}
