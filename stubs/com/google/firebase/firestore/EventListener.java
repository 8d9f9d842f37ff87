package com.google.firebase.firestore;

/**
 * Stand-in: hears a query's results.
 */
public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
