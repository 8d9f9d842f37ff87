package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for Firebase's init provider (Firebase is not served here). Android creates the
 * manifest's providers before the application, which hands the Firebase stand-ins the app context
 * once per process start.
 */
public class FirebaseInitProvider extends ContentProvider {
    public static Context context;

    @Override
    public boolean onCreate() {
        // Only keeps the context; Firebase's provider initializes the default FirebaseApp here.
        context = getContext().getApplicationContext();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
