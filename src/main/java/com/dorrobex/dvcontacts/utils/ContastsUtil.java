/*
 * Reads a contact's photo from the contacts provider: it queries the Data table for that contact's
 * photo row and decodes the first row's PHOTO blob into a Bitmap, returning null when there is no
 * cursor, no row or no blob.
 */
package com.dorrobex.dvcontacts.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;

/**
 * 联系人工具
 */
public class ContastsUtil {

    /**
     * 获取联系人头像, 没有时返回null
     */
    public static Bitmap getPhoto(ContentResolver resolver, String contactId) {
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{Photo.PHOTO},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactId, Photo.CONTENT_ITEM_TYPE}, null);
        if (cursor == null) {
            return null;
        }
        // Only the first photo row is used, and the cursor is closed before decoding.
        // BitmapFactory also returns null for bytes it cannot decode.
        byte[] bytes = cursor.moveToFirst() ? cursor.getBlob(0) : null;
        cursor.close();
        if (bytes == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
