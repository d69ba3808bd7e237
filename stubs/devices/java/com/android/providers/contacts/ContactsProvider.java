/*
 * Serves contacts queries and writes from one SQLite database. The matcher maps each URI to a view
 * to read or a table to write, and the URI's own id or mimetype is added to the caller's
 * selection.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), backed by SQLite.
 * Each raw contact is its own contact (no aggregation); contacts, the data kinds and
 * raw_contact_entities are views over the raw_contacts and data tables, and groups is read as it
 * is. Register it with Robolectric.setupContentProvider(ContactsProvider.class,
 * ContactsContract.AUTHORITY).
 */
public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 0, CONTACT = 1, LOOKUP = 2, RAW_CONTACTS = 3, DATA = 4,
            DATA_ROW = 5, PHONES = 6, EMAILS = 7, POSTALS = 8, ENTITIES = 9, GROUPS = 10, GROUP = 11;
    /** Per match: the view a query reads and the table a write changes. */
    private static final String[] READ = {"view_contacts", "view_contacts", null, "raw_contacts",
            "view_data", "view_data", "view_data", "view_data", "view_data", "view_entities", "groups", "groups"};
    private static final String[] WRITE = {null, null, null, "raw_contacts", "data", "data", null, null,
            null, null, "groups", "groups"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/#", CONTACT);
        MATCHER.addURI(authority, "contacts/lookup/*/#", LOOKUP);
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "data/#", DATA_ROW);
        MATCHER.addURI(authority, "data/phones", PHONES);
        MATCHER.addURI(authority, "data/emails", EMAILS);
        MATCHER.addURI(authority, "data/postals", POSTALS);
        MATCHER.addURI(authority, "raw_contact_entities", ENTITIES);
        MATCHER.addURI(authority, "groups", GROUPS);
        MATCHER.addURI(authority, "groups/#", GROUP);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder dataColumns = new StringBuilder();
                StringBuilder entityColumns = new StringBuilder();
                for (int i = 1; i <= 15; i++) {
                    dataColumns.append(", data").append(i).append(" TEXT");
                    entityColumns.append(", data.data").append(i);
                }
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, aggregation_mode INTEGER)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL" + dataColumns + ")");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " deleted INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id"
                        + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
                db.execSQL("CREATE VIEW view_entities AS SELECT raw_contacts._id AS _id,"
                        + " raw_contacts.contact_id AS contact_id, data._id AS data_id, data.mimetype" + entityColumns
                        + " FROM raw_contacts JOIN data ON data.raw_contact_id = raw_contacts._id");
                // display_name: the name row's own, else prefix, family, middle, given and suffix joined.
                db.execSQL("CREATE VIEW view_contacts AS SELECT raw_contacts.contact_id AS _id,"
                        + " COALESCE(name.data1, IFNULL(name.data4, '') || IFNULL(name.data3, '')"
                        + " || IFNULL(name.data5, '') || IFNULL(name.data2, '') || IFNULL(name.data6, ''))"
                        + " AS display_name, 'r' || raw_contacts.contact_id AS lookup FROM raw_contacts"
                        + " LEFT JOIN data AS name ON name.raw_contact_id = raw_contacts._id"
                        + " AND name.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri, READ);
        String[] filter = filter(uri, match);
        if (filter != null) {
            selection = narrow(filter[0], selection);
            selectionArgs = prepend(filter[1], selectionArgs);
        }
        return helper.getReadableDatabase().query(READ[match], projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri, WRITE);
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insert(WRITE[match], null, values);
        if (id < 0) {
            return null;
        }
        if (match == RAW_CONTACTS) {
            ContentValues contact = new ContentValues();
            contact.put("contact_id", id);
            db.update("raw_contacts", contact, "_id = ?", new String[]{String.valueOf(id)});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri, WRITE);
        String[] filter = filter(uri, match);
        if (filter != null) {
            selection = narrow(filter[0], selection);
            selectionArgs = prepend(filter[1], selectionArgs);
        }
        return helper.getWritableDatabase().update(WRITE[match], values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = MATCHER.match(uri);
        String id = uri.getLastPathSegment();
        if (match == LOOKUP) {
            // contacts/lookup/<key>/<id>: the contact with its raw contacts and their data.
            if (!("r" + id).equals(uri.getPathSegments().get(2))) {
                return 0;
            }
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)",
                    new String[]{id});
            return db.delete("raw_contacts", "contact_id = ?", new String[]{id});
        }
        if (match == GROUP) {
            // A group is only marked deleted; its memberships go.
            db.delete("data", "mimetype = ? AND data1 = ?", new String[]{GroupMembership.CONTENT_ITEM_TYPE, id});
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            return db.update("groups", deleted, "_id = ? AND deleted = 0", new String[]{id});
        }
        // Only lookup, group, data and data/# deletes are served in this stub. Deletes on
        // raw_contacts or contacts/#, which Android's contacts provider accepts, throw here.
        if (match != DATA && match != DATA_ROW) {
            throw new IllegalArgumentException("Unsupported delete: " + uri);
        }
        if (match == DATA_ROW) {
            selection = narrow("_id", selection);
            selectionArgs = prepend(id, selectionArgs);
        }
        return db.delete("data", selection, selectionArgs);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, unlike Android's contacts provider, which gives the MIME type
        // of each contacts URI.
        return null;
    }

    private static int match(Uri uri, String[] tables) {
        int match = MATCHER.match(uri);
        if (match < 0 || tables[match] == null) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return match;
    }

    /** The column and value that the URI itself selects on, or null. */
    private static String[] filter(Uri uri, int match) {
        switch (match) {
            case CONTACT:
            case DATA_ROW:
            case GROUP:
                return new String[]{"_id", uri.getLastPathSegment()};
            case PHONES:
                return new String[]{"mimetype", Phone.CONTENT_ITEM_TYPE};
            case EMAILS:
                return new String[]{"mimetype", Email.CONTENT_ITEM_TYPE};
            case POSTALS:
                return new String[]{"mimetype", StructuredPostal.CONTENT_ITEM_TYPE};
            default:
                return null;
        }
    }

    /** The selection narrowed to column = ?, whose value prepend puts first. */
    private static String narrow(String column, String selection) {
        return column + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] prepend(String first, String[] rest) {
        int n = rest == null ? 0 : rest.length;
        String[] args = new String[n + 1];
        args[0] = first;
        if (n > 0) {
            System.arraycopy(rest, 0, args, 1, n);
        }
        return args;
    }
}
