/*
 * Answers contact queries by URI path. "/contacts" gives two rows: Ada with has_phone_number "1"
 * and Ben with "0". Any other path gives an empty data1/data2 cursor, filled only for a phone
 * lookup of id 1 or an email lookup of id 2. The write methods change nothing.
 */
package com.ixvora.ixvora;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** The device's contacts provider for tests: two contacts, one with a phone and two emails. */
public class FakeContacts extends ContentProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        if (path.equals("/contacts")) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number"});
            c.addRow(new Object[]{"1", "Ada", "1"});
            c.addRow(new Object[]{"2", "Ben", "0"});
            return c;
        }
        MatrixCursor c = new MatrixCursor(new String[]{"data1", "data2"});
        // The contact id must come as the first selection argument. Ada gets one phone of type 2.
        // Ben has no phone flagged but gets two emails, so email rows come back whatever
        // has_phone_number says.
        if (path.equals("/data/phones") && args[0].equals("1")) c.addRow(new Object[]{"5550101", 2});
        if (path.equals("/data/emails") && args[0].equals("2")) {
            c.addRow(new Object[]{"ben@home.example", "1"});
            c.addRow(new Object[]{"ben@work.example", "2"});
        }
        return c;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded.
        return true;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
