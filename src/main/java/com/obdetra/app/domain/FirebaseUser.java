package com.obdetra.app.domain;

/**
 * A document of the Firestore collection "users", as FirebaseDBUtils writes it.
 */
public class FirebaseUser {
    /**
     * Named like the keys FirebaseDBUtils writes, because Firestore maps fields by name.
     */
    private String userid;
    private String name;
    private String language;
    private boolean online;
    private String state;

    public String getUserid() {
        return userid;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }
}
