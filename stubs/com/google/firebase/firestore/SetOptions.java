package com.google.firebase.firestore;

/**
 * Stand-in: asks a write to merge into the stored document.
 */
public final class SetOptions {
    private SetOptions() {
    }

    public static SetOptions merge() {
        return new SetOptions();
    }
}
