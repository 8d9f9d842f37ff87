/*
 * The user record for login, registration and the cached session. Gson serializes it for the
 * server and for the preferences cache. The drawer header reads name and mobile number, and the
 * user id names the Sinch client and the Firestore document.
 */
package com.obdetra.app.domain;

/**
 * A user as the server sends and takes it; it is also cached as JSON in the preferences.
 */
public class User {
    private String id;
    private String name;
    private String mobilenumber;
    /**
     * Write-only: it goes to the server on login and registration but cannot be read back from a
     * User.
     */
    private String password;
    /**
     * The tests expect "Male" or "Female" here, and which one decides the home screen opened after
     * login.
     */
    private String gender;
    private String language;
    private String createdBy;
    private String modifiedBy;

    /**
     * Used as the Sinch user id, the Firestore document id and the path in per-user requests.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobilenumber() {
        return mobilenumber;
    }

    public void setMobilenumber(String mobilenumber) {
        this.mobilenumber = mobilenumber;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }
}
