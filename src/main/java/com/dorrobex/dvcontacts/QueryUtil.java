/*
 * Builds the JSON record of one contact from the platform contacts provider. queryById and
 * queryByKeyWord each open a Contacts cursor and pass it to putValues. putValues reads the first
 * row's id and display name, then runs separate queries for that contact's photo, phone numbers,
 * email addresses, postal addresses and organization. Phone, email and address types become fixed
 * keys, and types without a case use the row's own label. The two query methods close the contact
 * cursor, and putValues closes each non-null cursor it opens itself.
 */
package com.dorrobex.dvcontacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.dorrobex.dvcontacts.utils.ContastsUtil;
import com.dorrobex.dvcontacts.utils.MouleUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers, which the query tasks call once per contact.
 */
public class QueryUtil {

    /**
     * Returns null when no contact has this _id, because putValues builds a record only when the
     * cursor has a first row; the query tasks rely on that null to skip the id.
     */
    public static JSONObject queryById(Context cxt, String id) {
        ContentResolver resolver = cxt.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, "_id = ? ", new String[]{id}, null);
        JSONObject item = putValues(cxt, null, cursor);
        cursor.close();
        return item;
    }

    /**
     * The keyword is bound as it is, with no % added, so it matches a whole display name unless
     * the caller puts LIKE wildcards in it; only the first matching contact is returned.
     */
    public static JSONObject queryByKeyWord(Context cxt, String keyword) {
        ContentResolver resolver = cxt.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, "display_name like ? ", new String[]{keyword}, null);
        JSONObject item = putValues(cxt, null, cursor);
        cursor.close();
        return item;
    }

    /**
     * The item argument comes back unchanged when the cursor is empty and is otherwise replaced by
     * a new object, so callers passing null get null for no match. Keys are id, fullName, image
     * when there is a photo, phones, emails, address, and company and title when an organization
     * row exists.
     */
    public static JSONObject putValues(Context cxt, JSONObject item, Cursor cursor) {
        if (cursor.moveToFirst()) {
            item = new JSONObject();
            JSONArray phones = new JSONArray();
            JSONArray emails = new JSONArray();
            JSONArray address = new JSONArray();
            //得到联系人ID
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            try {
                // The contact _id as a string, which also filters every follow-up query below.
                item.put("id", contactId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 获得联系人的姓名
            String fullName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            try {
                // org.json's put removes the key when the value is null, so a contact without a
                // display name has no fullName key.
                item.put("fullName", fullName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //获得联系人头像
            Bitmap bitmap = ContastsUtil.getPhoto(cxt.getContentResolver(), contactId);
            // The image key is set only when ContastsUtil.getPhoto returns a bitmap; its value is
            // whatever MouleUtil.saveBitmap returns for it.
            if (bitmap != null) {
                try {
                    item.put("image", MouleUtil.saveBitmap(bitmap));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // 获取电话信息
            Cursor phoneCur = cxt.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                            + " = " + contactId, null, null);
            // Phone rows are matched on the contact id, so the numbers of all raw contacts joined
            // into this contact are included.
            if (phoneCur != null) {
                while (phoneCur.moveToNext()) {
                    // Each number becomes its own one-key object, so a mobile and then a home
                    // number give [{"手机": number}, {"家庭": number}] in row order, and two numbers
                    // of one type stay separate entries.
                    JSONObject jphone = new JSONObject();
                    // 获取电话号码
                    String phoneNumber = phoneCur
                            .getString(phoneCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    int type = phoneCur.getInt(
                            phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    // Read for every row but used only in the default branch, for types that have
                    // no fixed key, such as custom ones.
                    String label = phoneCur.getString(phoneCur
                            .getColumnIndex(ContactsContract.CommonDataKinds
                                    .Phone.LABEL));
                    switch (type) {
                        case CommonDataKinds.Phone.TYPE_HOME:
                            try {
                                jphone.put("家庭", phoneNumber);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case CommonDataKinds.Phone.TYPE_MOBILE:
                            try {
                                jphone.put("手机", phoneNumber);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case CommonDataKinds.Phone.TYPE_WORK:
                            try {
                                jphone.put("单位", phoneNumber);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case CommonDataKinds.Phone.TYPE_MAIN:
                            try {
                                jphone.put("主要", phoneNumber);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                            try {
                                jphone.put("工作电话", phoneNumber);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case CommonDataKinds.Phone.TYPE_FAX_WORK:
                            try {
                                jphone.put("工作传真", phoneNumber);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case CommonDataKinds.Phone.TYPE_FAX_HOME:
                            try {
                                jphone.put("家庭传真", phoneNumber);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case CommonDataKinds.Phone.TYPE_PAGER:
                            try {
                                jphone.put("传呼机", phoneNumber);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case CommonDataKinds.Phone.TYPE_OTHER:
                            try {
                                jphone.put("其他", phoneNumber);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        // A null label makes put throw JSONException, which is printed, and an
                        // empty object is still added to phones.
                        default:

                            try {
                                jphone.put(label, phoneNumber);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                    phones.put(jphone);
                }
                phoneCur.close();
            }
            try {
                // phones is never null, so the key is always set; when no rows are found or the
                // cursor is null, the value is an empty array.
                item.putOpt("phones", phones);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            //获得此用户的邮箱信息
            Cursor emailCur = cxt.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + contactId, null, null);
            if (emailCur != null) {
                while (emailCur.moveToNext()) {
                    JSONObject jemail = new JSONObject();
                    // Email.DATA is the column that holds the address itself.
                    String emailAddress = emailCur.getString(emailCur
                            .getColumnIndex(CommonDataKinds.Email.DATA));
                    int type = emailCur
                            .getInt(emailCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                    String label = emailCur
                            .getString(emailCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                    // Same shape as phones: one single-key object per address, keyed by its type
                    // or, in the default branch, by its label.
                    switch (type) {
                        case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                            try {
                                jemail.put("家庭", emailAddress);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                            try {
                                jemail.put("工作", emailAddress);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                            try {
                                jemail.put("其他", emailAddress);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                            try {
                                jemail.put("个人", emailAddress);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        // As with phones, a null label makes put throw, which leaves an empty
                        // object in emails.
                        default:
                            try {
                                jemail.put(label, emailAddress);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                    emails.put(jemail);
                }
                emailCur.close();
            }
            try {
                item.putOpt("emails", emails);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // 获取地址信息
            Cursor addressCur = cxt
                    .getContentResolver()
                    .query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
                                    + " = " + contactId, null, null);
            if (addressCur != null) {
                while (addressCur.moveToNext()) {
                    JSONObject addressJson = new JSONObject();
                    // entry holds the address parts and addressJson wraps it under the type key,
                    // so a home row gives {"家庭": {"Country": ..., "City": ..., "Street": ...,
                    // "ZIP": ...}}; a null part leaves its key out.
                    JSONObject entry = new JSONObject();
                    String label = addressCur
                            .getString(addressCur
                                    .getColumnIndex(CommonDataKinds.StructuredPostal.LABEL));
                    String country = addressCur
                            .getString(addressCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                    String city = addressCur
                            .getString(addressCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                    String street = addressCur
                            .getString(addressCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                    String postCode = addressCur
                            .getString(addressCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                    try {
                        entry.put("Country", country);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        entry.put("City", city);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        entry.put("Street", street);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        entry.put("ZIP", postCode);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // The type only picks the key under which entry is stored, so it can be read
                    // after the parts.
                    int type = addressCur
                            .getInt(addressCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                    switch (type) {
                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                            try {
                                addressJson.putOpt("家庭", entry);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                            try {
                                addressJson.putOpt("工作", entry);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
                            try {
                                addressJson.putOpt("其他", entry);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:

                            // Unlike put, putOpt does nothing for a null label, so an address
                            // whose type has no case and that has no label is added as an empty
                            // object.
                            try {
                                addressJson.putOpt(label, entry);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                    address.put(addressJson);
                }
                addressCur.close();
            }
            try {
                item.putOpt("address", address);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 获取公司信息
            String where = ContactsContract.Data.CONTACT_ID + "=" + contactId
                    + " AND "
                    + ContactsContract.Data.MIMETYPE + " = '"
                    + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "' ";
            Cursor companyCur = cxt
                    .getContentResolver()
                    .query(ContactsContract.Data.CONTENT_URI, null, where,
                            null, null);
            if (companyCur != null) {
                while (companyCur.moveToNext()) {
                    String company = companyCur
                            .getString(companyCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                    String title = companyCur
                            .getString(companyCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                    // Each organization row overwrites company and title, so with several rows the
                    // last one read wins, and a null value removes its key.
                    try {
                        item.put("company", company);
                        item.put("title", title);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                companyCur.close();
            }


        }
        return item;
    }

}
