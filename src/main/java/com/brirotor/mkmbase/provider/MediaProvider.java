/*
 * Exposes files on the device's file system through a content provider that only serves file
 * descriptors. The URI path is used directly as a file path and opened read-only. The table-style
 * operations (query, insert, update, delete, getType) return null or zero, so callers can reach
 * content only through openFile.
 */
package com.brirotor.mkmbase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {
    
    private Context ctx;
    private ParcelFileDescriptor parcel;

    @Override
    public boolean onCreate() {
        // Keeps the provider's context; returning true tells the system that creation succeeded.
        ctx = getContext();
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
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
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
    
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // The URI path is taken as given, so a URI with path /data/x/img.jpg opens that exact
        // file.
        File f = new File(uri.getPath());
        try {
            // The requested mode is not consulted, so every caller gets a read-only descriptor.
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // For a missing file the failure is logged under the class name and null is returned,
            // rather than the exception reaching the caller.
            Log.i(getClass().getSimpleName(), "could not provide " + f.getAbsolutePath());
            return null;
        }
    }    
    
}
