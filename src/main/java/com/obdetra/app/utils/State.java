package com.obdetra.app.utils;

/**
 * A woman's availability in Firestore: men see only those in REQUESTED.
 */
public enum State {
    /**
     * Stored as toString() text. Renaming a constant stops the men's list from matching existing
     * documents.
     */
    REQUESTED, IDLE
}
