package com.google.firebase.firestore;

/**
 * Stand-in: the in-memory store does not fail, so nothing throws this.
 */
public class FirebaseFirestoreException extends Exception {
}
