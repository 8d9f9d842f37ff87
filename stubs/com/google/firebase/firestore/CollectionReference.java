package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in: a collection of the in-memory store.
 */
public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path, Collections.<String, Object>emptyMap());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(db, path, documentPath);
    }

    public Task<DocumentReference> add(Object data) {
        // Ids here are random UUIDs, not Firestore's 20-character auto ids.
        DocumentReference document = document(UUID.randomUUID().toString());
        document.set(data, SetOptions.merge());
        return Tasks.forResult(document);
    }
}
