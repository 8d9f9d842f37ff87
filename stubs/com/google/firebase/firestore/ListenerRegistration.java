package com.google.firebase.firestore;

/**
 * Stand-in: stops a snapshot listener.
 */
public interface ListenerRegistration {
    void remove();
}
