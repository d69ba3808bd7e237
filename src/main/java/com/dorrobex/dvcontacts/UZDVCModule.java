/*
 * Gives script callers access to the device's contacts and contact groups. Each public jsmethod_
 * entry first requires both READ_CONTACTS and WRITE_CONTACTS. It then reads its options from the
 * UZModuleContext and answers through success or error callbacks on that same context. Adding a
 * contact builds one batch of ContentProviderOperations: the first insert creates a raw contact,
 * and every later Data row points back to it at index 0. Deleting turns each id into a lookup URI
 * and sends the deletes together. The picker methods store their context in uiModuleContext before
 * starting the system pick activity, and onActivityResult answers that stored context; queries,
 * updates and paging are handed to helper task classes.
 */
package com.dorrobex.dvcontacts;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.dorrobex.dvcontacts.utils.ImageUtil;
import com.dorrobex.dvcontacts.utils.LogUtil;
import com.dorrobex.dvcontacts.utils.MouleUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public jsmethod_ method takes a UZModuleContext, which carries the caller's parameters and
 * is also where the result or error callback is delivered.
 */
public class UZDVCModule extends UZModule {

    /**
     * Holds the context of the most recent picker call. It is written just before
     * startActivityForResult and read in onActivityResult, so a second picker opened before the
     * first returns takes over the reply.
     */
    private UZModuleContext uiModuleContext;
    /**
     * Request codes that let onActivityResult tell the contact picker (100) apart from the
     * phone-number picker (101).
     */
    private static int SELECT_CODE = 100;
    private static int SELECT_SINGLE_CODE = 101;

    public UZDVCModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Opens the system contact picker. The chosen contact's record is not returned by this call;
     * onActivityResult sends it later through the stored context.
     */
    public void jsmethod_openContactsUI(UZModuleContext moduleContext) {
        // Both read and write permission must already be granted. Nothing here asks the user for
        // them, and a refusal reports code 0 with "no permission". Every entry point below starts
        // with this same guard.
        if (!checkPermission()){
            errorCallBack(moduleContext, 0, "no permission");
            return;
        }
        // Must be stored before the activity starts, because the result reaches onActivityResult
        // with no other link back to this call.
        uiModuleContext = moduleContext;
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, SELECT_CODE);
    }


    /**
     * Opens a picker for a single phone number. Setting the type to the phone content type is what
     * limits the picker to phone entries rather than whole contacts.
     */
    public void jsmethod_openPhonesUI(UZModuleContext moduleContext) {
        if (!checkPermission()){
            errorCallBack(moduleContext, 0, "no permission");
            return;
        }
        uiModuleContext = moduleContext;
        Intent intent = new Intent();
        intent.setAction("android.intent.action.PICK");
        intent.setData(ContactsContract.Contacts.CONTENT_URI);
        intent.setType(CommonDataKinds.Phone.CONTENT_TYPE);
        // The returned URI points at one phone data row, which onActivityResult reads with a
        // NUMBER-only projection.
        startActivityForResult(intent, SELECT_SINGLE_CODE);
    }

    /**
     * Passes true as the third argument to QueryContactTask, while jsmethod_query passes false for
     * the same task. The task runs through execute, and its callback comes from the task, not from
     * this method.
     */
    public void jsmethod_allContacts(UZModuleContext moduleContext) {
        if (!checkPermission()){
            errorCallBack(moduleContext, 0, "no permission");
            return;
        }
        QueryContactTask task = new QueryContactTask(moduleContext, mContext, true);
        task.execute();
    }

    /**
     * 新建联系人.
     * phones, emails, address, url, dates, contactRelation and instantMessageAddresses
     * are arrays of objects with a single key, the key being the type label.
     */
    public void jsmethod_add(UZModuleContext moduleContext) {
        if (!checkPermission()){
            errorCallBack(moduleContext, 0, "no permission");
            return;
        }
        // The image defaults to an empty path. A photo row is written only when a bitmap can be
        // loaded from the resolved path and then compressed.
        String image = moduleContext.optString("image", "");
        String lastName = moduleContext.optString("lastName", "");
        String firstName = moduleContext.optString("firstName");
        String middleName = moduleContext.optString("middleName");
        String prefix = moduleContext.optString("prefix");
        String suffix = moduleContext.optString("suffix");
        String company = moduleContext.optString("company");
        String title = moduleContext.optString("title");
        JSONArray phones = moduleContext.optJSONArray("phones");
        JSONArray addresses = moduleContext.optJSONArray("address");
        JSONArray urls = moduleContext.optJSONArray("url");
        JSONArray emails = moduleContext.optJSONArray("emails");
        JSONArray dates = moduleContext.optJSONArray("dates");
        JSONArray relations = moduleContext.optJSONArray("contactRelation");
        moduleContext.optJSONArray("socialProfiles");
        JSONArray IMs = moduleContext.optJSONArray("instantMessageAddresses");
        String note = moduleContext.optString("note");

        // All rows for the new contact are collected here and sent in a single applyBatch call at
        // the end, so their order in the list matters.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // This is index 0 of the batch. Every Data insert below calls
        // withValueBackReference(RAW_CONTACT_ID, 0), which fills in the id this insert produces,
        // so it must stay the first operation. Disabled aggregation stops the provider from
        // merging the new raw contact into an existing contact.
        operations.add(ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.AGGREGATION_MODE,
                        RawContacts.AGGREGATION_MODE_DISABLED)
                .build());

        // The path goes through makeRealPath before MouleUtil loads the bitmap, and ImageUtil then
        // shrinks it. A null result from either step skips the photo row entirely.
        Bitmap bitmap = MouleUtil.getBitmap(this.makeRealPath(image));
        //压缩照片
        Bitmap photo = ImageUtil.getIntance().compressImage(bitmap);
        LogUtil.logi("images="+photo);
        if (photo != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The image is re-encoded as PNG, where the quality value of 100 has no effect because
            // the format is lossless. The bytes become the Photo blob of the new contact.
            photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] photoBytes = baos.toByteArray();
            LogUtil.logi("images="+photoBytes);
            if (photoBytes != null) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(
                                Data.MIMETYPE,
                                CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Photo.PHOTO,
                                photoBytes)
                        .build());
            }
        }
        // Whether a StructuredName row is written depends only on the joined last and first names.
        // A contact given only a middle name, prefix or suffix gets no name row. For example,
        // lastName "" and firstName "Li" give "Li", so the row is written with those fields.
        String fullName = lastName + firstName;
        if (!TextUtils.isEmpty(fullName)) {
            operations
                    .add(ContentProviderOperation
                            .newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                            .withValue(
                                    Data.MIMETYPE,
                                    StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(StructuredName.GIVEN_NAME,
                                    firstName)
                            .withValue(StructuredName.FAMILY_NAME,
                                    lastName)
                            .withValue(StructuredName.MIDDLE_NAME,
                                    middleName)
                            .withValue(StructuredName.PREFIX,
                                    prefix)
                            .withValue(StructuredName.SUFFIX,
                                    suffix)
                            .withYieldAllowed(true).build());
        }

        // Each phones entry is an object with one key, such as {"手机": "123"}. Entries that are not
        // objects, have no keys or have an empty value are skipped, and only the first key
        // returned by keys() is used.
        if (phones != null) {
            for (int i = 0; i < phones.length(); i++) {
                JSONObject phone = null;
                try {
                    phone = phones.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                if (!phone.keys().hasNext()) {
                    continue;
                }
                String type = phone.keys().next();
                String value = phone.optString(type);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                // Labels not in the switch keep TYPE_CUSTOM. Because the key is also written to
                // LABEL below, the caller's own label text is kept. For example, {"手机": "123"}
                // maps to TYPE_MOBILE and {"备用": "123"} stays custom with label "备用".
                String typeCode = String.valueOf(CommonDataKinds.Phone.TYPE_CUSTOM);
                switch (type) {
                    case "家庭":
                        typeCode = String.valueOf(CommonDataKinds.Phone.TYPE_HOME);
                        break;
                    case "工作电话":
                        typeCode = String.valueOf(CommonDataKinds.Phone.TYPE_WORK_MOBILE);
                        break;
                    case "工作传真":
                        typeCode = String.valueOf(CommonDataKinds.Phone.TYPE_FAX_WORK);
                        break;
                    case "家庭传真":
                        typeCode = String.valueOf(CommonDataKinds.Phone.TYPE_FAX_HOME);
                        break;
                    case "手机":
                        typeCode = String.valueOf(CommonDataKinds.Phone.TYPE_MOBILE);
                        break;
                    case "传呼机":
                        typeCode = String.valueOf(CommonDataKinds.Phone.TYPE_PAGER);
                        break;
                    case "单位":
                        typeCode = String.valueOf(CommonDataKinds.Phone.TYPE_WORK);
                        break;
                    case "主要":
                        typeCode = String.valueOf(CommonDataKinds.Phone.TYPE_MAIN);
                        break;
                    case "其他":
                        typeCode = String.valueOf(CommonDataKinds.Phone.TYPE_OTHER);
                        break;
                    default:
                        break;
                }
                // withYieldAllowed lets the provider yield its database transaction at this
                // operation while a long batch runs.
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE,
                                CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Phone.TYPE, typeCode)
                        .withValue(CommonDataKinds.Phone.NUMBER,
                                phone.opt(type))
                        .withYieldAllowed(true)
                        .withValue(CommonDataKinds.Phone.LABEL, type).build());
            }
        }
        // Uses the same one-key format as phones. "个人" maps to TYPE_MOBILE, "家庭" to home, "工作" to
        // work and "其他" to other; any other key becomes TYPE_CUSTOM with the key stored in LABEL.
        if (emails != null) {
            for (int i = 0; i < emails.length(); i++) {
                JSONObject obj = null;
                try {
                    obj = emails.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                if (!obj.keys().hasNext()) {
                    continue;
                }
                String key = obj.keys().next();
                String email = obj.optString(key);
                if (TextUtils.isEmpty(email)) {
                    continue;
                }

                String typeCode = String.valueOf(CommonDataKinds.Email.TYPE_CUSTOM);
                switch (key) {
                    case "个人":
                        typeCode = String
                                .valueOf(CommonDataKinds.Email.TYPE_MOBILE);
                        break;
                    case "家庭":
                        typeCode = String
                                .valueOf(CommonDataKinds.Email.TYPE_HOME);
                        break;
                    case "工作":
                        typeCode = String
                                .valueOf(CommonDataKinds.Email.TYPE_WORK);
                        break;
                    case "其他":
                        typeCode = String
                                .valueOf(CommonDataKinds.Email.TYPE_OTHER);
                        break;
                    default:
                        break;
                }

                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE,
                                CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Email.TYPE, typeCode)
                        .withYieldAllowed(true)
                        .withValue(CommonDataKinds.Email.DATA, obj.optString(key))
                        .withValue(CommonDataKinds.Email.LABEL,key).build());
            }
        }
        if (addresses != null) {
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject address = null;
                try {
                    address = addresses.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                if (!address.keys().hasNext()) {
                    continue;
                }
                String key = address.keys().next();
                // An address value must itself be an object with Country, State, City and Street
                // keys; a plain string value makes optJSONObject return null and the entry is
                // skipped.
                JSONObject obj = address.optJSONObject(key);
                if (obj == null) {
                    continue;
                }
                // Address labels other than the three below keep TYPE_CUSTOM with the key as
                // LABEL. Missing parts become empty strings, and the State value is stored in
                // REGION.
                String type = String.valueOf(StructuredPostal.TYPE_CUSTOM);
                String country = obj.optString("Country", "");
                String state = obj.optString("State", "");
                String city = obj.optString("City", "");
                String street = obj.optString("Street", "");
                switch (key) {
                    case "家庭":
                        type = String.valueOf(CommonDataKinds.StructuredPostal.TYPE_HOME);
                        break;
                    case "工作":
                        type = String.valueOf(CommonDataKinds.StructuredPostal.TYPE_WORK);
                        break;
                    case "其他":
                        type = String.valueOf(CommonDataKinds.StructuredPostal.TYPE_OTHER);
                        break;
                    default:
                        break;
                }

                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(
                                Data.MIMETYPE,
                                StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(StructuredPostal.TYPE, type)
                        .withValue(StructuredPostal.LABEL,
                                key).withYieldAllowed(true)
                        .withValue(StructuredPostal.COUNTRY, country)
                        .withValue(StructuredPostal.REGION, state)
                        .withValue(StructuredPostal.CITY, city)
                        .withValue(StructuredPostal.STREET, street).build());

            }
        }

        // URL entries follow the same one-key object format; entries with an empty value are
        // dropped before the label check.
        if (urls != null) {

            for (int i = 0; i < urls.length(); i++) {
                JSONObject u = null;
                try {
                    u = urls.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                if (!u.keys().hasNext()) {
                    continue;
                }
                String key = u.keys().next();
                String value = u.optString(key);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                int typeCode = Website.TYPE_CUSTOM;
                // only the "网站" label is stored
                switch (key) {
                    case "网站":
                        typeCode = Website.TYPE_WORK;
                        break;
                    default:
                        continue;
                }
                // No LABEL is written for websites, so the key text is not kept on the stored row.
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE,
                                CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(Website.TYPE, typeCode)
                        .withYieldAllowed(true)
                        .withValue(Website.URL, u.optString(key)).build());
            }
        }

        // A date value may be a plain string or an object with year, month and day. For an object,
        // optString returns its JSON text, so the empty-value check below still lets it through.
        if (dates != null) {
            for (int i = 0; i < dates.length(); i++) {
                JSONObject date = null;
                try {
                    date = dates.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                if (!date.keys().hasNext()) {
                    continue;
                }
                String key = date.keys().next();
                String value = date.optString(key);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                // Only the "生日" label becomes TYPE_BIRTHDAY. Every other label is stored as a
                // custom event, with the key kept in LABEL.
                String typeCode = TextUtils.equals(key, "生日")
                        ? String.valueOf(CommonDataKinds.Event.TYPE_BIRTHDAY)
                        : String.valueOf(CommonDataKinds.Event.TYPE_CUSTOM);

                // A string value is stored in START_DATE as given. Only an object value is rebuilt
                // from its parts.
                String dateValue = date.optString(key);
                JSONObject dateObj = date.optJSONObject(key);
                if (dateObj != null) {
                    int year = dateObj.optInt("year", 0);
                    int month = dateObj.optInt("month",0);
                    int day = dateObj.optInt("day", 0);
                    // Parts that are zero or missing are left out. For example, year 1990, month
                    // 5, day 3 gives "1990/5/3", and year 0, month 5, day 3 gives "5/3".
                    dateValue = (year > 0 ? year + "/" : "") + (month > 0 ? month + "/" : "") + (day > 0 ? day + "": "");
                }


                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE,
                                CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Event.TYPE, typeCode)
                        .withYieldAllowed(true)
                        .withValue(CommonDataKinds.Event.START_DATE, dateValue)
                        .withValue(CommonDataKinds.Event.LABEL, key).build());
            }
        }

        // Relation entries use the one-key format as well. The value goes to Relation.DATA and the
        // key to LABEL, once the key has matched one of the labels below.
        if (relations != null) {
            for (int i = 0; i < relations.length(); i++) {
                JSONObject relation = null;
                try {
                    relation = relations.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                if (!relation.keys().hasNext()) {
                    continue;
                }
                String key = relation.keys().next();
                String value = relation.optString(key);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                // Relation types have no custom fallback: the default branch skips the entry, so
                // typeCode is always assigned before use.
                String typeCode;
                switch (key) {
                    case "助理":
                        typeCode = String
                                .valueOf(CommonDataKinds.Relation.TYPE_ASSISTANT);
                        break;
                    case "兄弟":
                        typeCode = String.valueOf(CommonDataKinds.Relation.TYPE_BROTHER);
                        break;
                    case "子女":
                        typeCode = String.valueOf(CommonDataKinds.Relation.TYPE_CHILD);
                        break;
                    case "同居伴侣":
                        typeCode = String
                                .valueOf(CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER);
                        break;
                    case "朋友":
                        typeCode = String
                                .valueOf(CommonDataKinds.Relation.TYPE_FRIEND);
                        break;
                    case "父母":
                        typeCode = String
                                .valueOf(CommonDataKinds.Relation.TYPE_PARENT);
                        break;
                    case "配偶":
                        typeCode = String
                                .valueOf(CommonDataKinds.Relation.TYPE_SPOUSE);
                        break;
                    case "经理":
                        typeCode = String
                                .valueOf(CommonDataKinds.Relation.TYPE_MANAGER);
                        break;
                    case "父亲":
                        typeCode = String
                                .valueOf(CommonDataKinds.Relation.TYPE_FATHER);
                        break;
                    case "母亲":
                        typeCode = String
                                .valueOf(CommonDataKinds.Relation.TYPE_MOTHER);
                        break;
                    case "亲属":
                        typeCode = String
                                .valueOf(CommonDataKinds.Relation.TYPE_RELATIVE);
                        break;
                    case "姐妹":
                        typeCode = String
                                .valueOf(CommonDataKinds.Relation.TYPE_SISTER);
                        break;
                    case "合作伙伴":
                        typeCode = String
                                .valueOf(CommonDataKinds.Relation.TYPE_PARTNER);
                        break;
                    case "介绍人":
                        typeCode = String
                                .valueOf(CommonDataKinds.Relation.TYPE_REFERRED_BY);
                        break;
                    default:
                        // unknown relation labels are skipped
                        continue;
                }

                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE,
                                CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                        .withValue(
                                CommonDataKinds.Relation.TYPE,
                                typeCode)
                        .withYieldAllowed(true)
                        .withValue(CommonDataKinds.Relation.DATA,
                                relation.optString(key))
                        .withValue(CommonDataKinds.Relation.LABEL,
                                key).build());

            }
        }
        // IM entries use the one-key format, with the key naming the service, for example {"QQ":
        // "12345"}.
        if (IMs != null) {
            for (int i = 0; i < IMs.length(); i++) {
                JSONObject im = null;
                try {
                    im = IMs.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                if (!im.keys().hasNext()) {
                    continue;
                }
                String key = im.keys().next();
                String value = im.optString(key);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                // Unlike relations, an unknown IM key is kept as PROTOCOL_CUSTOM with the key in
                // LABEL. The protocol code goes into PROTOCOL and the value into DATA.
                String typeCode;
                switch (key) {
                    case "AIM":
                        typeCode = String.valueOf(CommonDataKinds.Im.PROTOCOL_AIM);
                        break;
                    case "Skype":
                        typeCode = String.valueOf(CommonDataKinds.Im.PROTOCOL_SKYPE);
                        break;
                    case "QQ":
                        typeCode = String.valueOf(CommonDataKinds.Im.PROTOCOL_QQ);
                        break;
                    case "雅虎":
                        typeCode = String.valueOf(CommonDataKinds.Im.PROTOCOL_YAHOO);
                        break;
                    case "环聊":
                        typeCode = String.valueOf(CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK);
                        break;
                    case "ICQ":
                        typeCode = String.valueOf(CommonDataKinds.Im.PROTOCOL_ICQ);
                        break;
                    case "Jabber":
                        typeCode = String.valueOf(CommonDataKinds.Im.PROTOCOL_JABBER);
                        break;
                    default:
                        typeCode = String.valueOf(CommonDataKinds.Im.PROTOCOL_CUSTOM);
                        break;
                }
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE,
                                CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Im.PROTOCOL, typeCode)
                        .withYieldAllowed(true)
                        .withValue(CommonDataKinds.Im.DATA, im.optString(key))
                        .withValue(CommonDataKinds.Im.LABEL, key).build());
            }
        }

        {
            // One Organization row carries company and title.
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(
                            Data.MIMETYPE,
                            CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withYieldAllowed(true);

            // Company and title are each set only when non-empty, so a contact with just a title
            // gets an Organization row holding only TITLE.
            if (!TextUtils.isEmpty(company)) {
                builder.withValue(CommonDataKinds.Organization.COMPANY, company);
            }
            if (!TextUtils.isEmpty(title)) {
                builder.withValue(CommonDataKinds.Organization.TITLE, title);
            }
            // The builder is always created, but it is added to the batch only when at least one
            // of the two fields is present.
            if (!TextUtils.isEmpty(company) || !TextUtils.isEmpty(title)) {
                operations.add(builder.build());
            }
        }

        // An empty or missing note adds no Note row.
        if (!TextUtils.isEmpty(note)) {
            operations
                    .add(ContentProviderOperation
                            .newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                            .withValue(
                                    Data.MIMETYPE,
                                    CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                            .withYieldAllowed(true)
                            .withValue(CommonDataKinds.Note.NOTE, note).build());
        }
        // All collected operations go to the contacts provider in one call. Any exception,
        // including a failed back reference, reports "add error". The success callback does not
        // carry the new contact's id.
        try {
            mContext.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, operations);
            MouleUtil.succes(moduleContext);
        } catch (Exception e) {
            e.printStackTrace();
            MouleUtil.error(moduleContext, "add error");
        }
    }

    /**
     * @param moduleContext function (ret, err)
     * ids: array of contact ids to delete
     */
    public void jsmethod_delete(UZModuleContext moduleContext) {
        // Requires both contact permissions, like every other entry point.
        if (!checkPermission()){
            errorCallBack(moduleContext, 0, "no permission");
            return;
        }
        // A missing array, or an id with no matching contact, reports "del error" before any
        // delete is sent.
        JSONArray ids = moduleContext.optJSONArray("ids");
        if (ids == null) {
            MouleUtil.error(moduleContext, "del error");
            return;
        }
        LogUtil.logi(ids.toString());
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Each id is looked up in Contacts by _id to read its lookup key. The loop returns on the
        // first id with no matching row, so in that case none of the deletes are sent.
        for (int i = 0; i < ids.length(); i++) {
            Uri uri = null;
            int contactId = -1;
            try {
                // If an entry cannot be read as an int, contactId stays -1. That matches no
                // contact, so the cursor check below reports "del error".
                contactId = ids.getInt(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Cursor cursor = mContext.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI, null, "_id = ? ",
                    new String[] { String.valueOf(contactId) }, null);
            if (!cursor.moveToNext()) {
                cursor.close();
                MouleUtil.error(moduleContext, "del error");
                return;
            }
            // The lookup key is read by the column name "lookup" from the full-projection query
            // above.
            String lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
            cursor.close();
            // The lookup URI combines the id and the lookup key, and a delete through it removes
            // the aggregated contact.
            uri = Contacts.getLookupUri(contactId, lookupKey);
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
            operations.add(builder.build());
        }

        // All deletes are sent in one batch. Any exception from the provider reports "del error".
        try {
            mContext.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, operations);
            MouleUtil.succes(moduleContext);
        } catch (Exception e) {
            e.printStackTrace();
            MouleUtil.error(moduleContext, "del error");
        }
    }

    /**
     * Runs UpdateContact on a new thread, so its callback comes from that thread rather than the
     * caller's. The module itself is passed in as the fourth argument.
     */
    public void jsmethod_update(final UZModuleContext moduleContext) {
        if (!checkPermission()){
            errorCallBack(moduleContext, 0, "no permission");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                new UpdateContact().updateContact(moduleContext,mContext, UpdateContact.TYPE_UPDATE,UZDVCModule.this);
            }
        }).start();
    }

    /**
     * Same task as jsmethod_allContacts, but with the flag set to false. The task reads its own
     * options from the context.
     */
    public void jsmethod_query(UZModuleContext moduleContext) {
        if (!checkPermission()){
            errorCallBack(moduleContext, 0, "no permission");
            return;
        }
       QueryContactTask task = new QueryContactTask(moduleContext, mContext, false);
        task.execute();
    }


    /**
     * 按关键字搜索联系人.
     */
    public void jsmethod_queryByKeyword(UZModuleContext moduleContext) {
        // QueryByKeyTask reads the keyword and any other options from the context itself. Only the
        // permission check happens here.
        if (!checkPermission()){
            errorCallBack(moduleContext, 0, "no permission");
            return;
        }
        QueryByKeyTask task = new QueryByKeyTask(moduleContext, mContext);
        task.execute();
    }

    /**
     * 新建分组.
     * {"groupName" : "名称"}
     */
    public void jsmethod_createGroup(UZModuleContext moduleContext) {
        // The groupName is passed to the insert unchecked. On success the callback carries the new
        // row's numeric id as groupId.
        if (!checkPermission()){
            errorCallBack(moduleContext, 0, "no permission");
            return;
        }
        String groupName = moduleContext.optString("groupName");
        Uri groupUri = createGroup(groupName);
        createGroupCallBack(moduleContext, groupUri);
    }

    /**
     * Checks first that the id is among the groups from queryGroups, so an unknown id reports code
     * 1 with " no this groupid". If a delete affects no rows, it reports code 1 with no message.
     */
    public void jsmethod_deleteGroup(UZModuleContext moduleContext){
        if (!checkPermission()){
            errorCallBack(moduleContext, 0, "no permission");
            return;
        }
        long id = moduleContext.optLong("groupId");
        if (isGroupExist(id)){
            if (deleteGroup(id)){
                MouleUtil.succes(moduleContext);
            }else{
                errorCallBack(moduleContext, 1, null);
            }
        } else {
            errorCallBack(moduleContext, 1, " no this groupid");
        }
    }

    /**
     * 获取分组信息.
     *
     */
    public void jsmethod_queryGroups(UZModuleContext moduleContext) {
        // On success the callback gets {"groups": [...]}, where each element is {"id", "name"} as
        // built by queryGroups.
        if (!checkPermission()){
            errorCallBack(moduleContext, 0, "no permission");
            return;
        }
        JSONArray groups = queryGroups();
        if (groups != null){
            HashMap<String,Object> map = new HashMap<>();
            map.put("groups",groups);
            MouleUtil.succes(moduleContext, map, true);
        } else {
            errorCallBack(moduleContext, 1, "get groups fail");
        }
    }

    /**
     * Only checks that the group exists. QueryByGroupTask reads groupId and its other options from
     * the context itself.
     */
    public void jsmethod_queryByGroupId(UZModuleContext moduleContext){
        if (!checkPermission()){
            errorCallBack(moduleContext, 0, "no permission");
            return;
        }
        long id = moduleContext.optLong("groupId");
        if (isGroupExist(id)){
            QueryByGroupTask groupTask = new QueryByGroupTask(moduleContext, mContext);
            groupTask.execute();
        } else {
            errorCallBack(moduleContext, 1, "group id error");
        }
    }

    /**
     * Unlike jsmethod_update, this calls UpdateContact with TYPE_MOVE on the caller's thread,
     * after the target group has been found in queryGroups.
     */
    public void jsmethod_move(UZModuleContext moduleContext){
        if (!checkPermission()){
            errorCallBack(moduleContext, 0, "no permission");
            return;
        }
        long id = moduleContext.optLong("groupId");
        if (isGroupExist(id)){
            new UpdateContact().updateContact(moduleContext,mContext, UpdateContact.TYPE_MOVE,UZDVCModule.this);
        } else {
            errorCallBack(moduleContext, 1, "group id error");
        }
    }

    public void jsmethod_deleteFromGroup(UZModuleContext moduleContext){
        if (!checkPermission()){
            errorCallBack(moduleContext, 0, "no permission");
            return;
        }
        // The contact id defaults to "-1", which matches no raw contact, so a call without an id
        // removes no membership rows.
        long id = moduleContext.optLong("groupId");
        String contactId = moduleContext.optString("id", "-1");
        if (isGroupExist(id)){
            removeFromGroup(moduleContext, id, contactId);
        } else {
            errorCallBack(moduleContext, 1, "group id error");
        }
    }

    /**
     * QueryByPage takes its paging options from the context and runs asynchronously through
     * execute.
     */
    public void jsmethod_queryByPage(UZModuleContext moduleContext) {
        if (!checkPermission()){
            errorCallBack(moduleContext, 0, "no permission");
            return;
        }
        QueryByPage task = new QueryByPage(moduleContext, mContext);
        task.execute();
    }

    /*Removes a raw contact from a group*/
    public void removeFromGroup(UZModuleContext moduleContext, long groupId, String contactId) {
        // The CALLER_IS_SYNCADAPTER=true parameter is added to the Data URI used for this delete.
        Uri uri = Data.CONTENT_URI.buildUpon()
                .appendQueryParameter(
                        ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        // This matches GroupMembership rows whose DATA1, the group row id, equals the group id.
        mContext.getContentResolver().delete(uri, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND "
                + Data.DATA1 + " =?", new String[] { contactId,
                CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId) });
        // Success is reported after the delete call returns.
        MouleUtil.succes(moduleContext);
    }

    /**
     * Deletes the group row by its id and returns true when the provider reports at least one
     * affected row. Because queryGroups filters on DELETED = 0, a group the provider only flags as
     * deleted also stops being reported.
     */
    public boolean deleteGroup(long id){
        Uri groupUri = ContentUris.withAppendedId(Groups.CONTENT_URI, id);
        int deleted = mContext.getContentResolver().delete(groupUri, null, null);
        return deleted != 0;
    }

    /**
     * Compares the id as text against each group's "id" string, scanning the whole list on every
     * call. For example, id 12 becomes "12" and matches a group whose _ID column reads "12".
     */
    private boolean isGroupExist(long id){
        JSONArray groups = queryGroups();
        String idStr = String.valueOf(id);
        if ( groups != null && groups.length() > 0 ){
            for (int i = 0; i < groups.length(); i ++){
                JSONObject o = groups.optJSONObject(i);
                String groupId = o.optString("id");
                if ( idStr.equals(groupId)){
                    return true;
                }
            }
        }
        return false;
    }

    public JSONArray queryGroups(){
        JSONArray ret = new JSONArray();
        String[] projection = {
                Groups._ID,
                Groups.TITLE,
        };

        // Selects only groups whose DELETED column is 0. A group that is flagged as deleted but
        // not yet removed is left out of the result.
        String[] selectionArgs = { String.valueOf(0) };
        StringBuilder where = new StringBuilder();
        where.append(Groups.DELETED + "=?");
        Cursor cursor = mContext.getContentResolver().query(Groups.CONTENT_URI, projection,
                where.toString(), selectionArgs, null);
        while (cursor.moveToNext()) {
            JSONObject data = new JSONObject();
            // Column index 0 is _ID and index 1 is TITLE, following the order of the projection
            // above.
            String groupId = cursor.getString(0);// 群组id
            String groupName = cursor.getString(1);//群组名称
            try {
                data.put("id", groupId);
                data.put("name", groupName);
                ret.put(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return ret;
    }

    /**
     * Inserts a Groups row holding only TITLE. It returns the new row's URI, or null when the
     * insert gives none.
     */
    public Uri createGroup(String groupName){
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, groupName);
        Uri groupUri = mContext.getContentResolver().insert(Groups.CONTENT_URI, values);
        if (groupUri != null)
            return groupUri;
        return null;
    }

    private void createGroupCallBack(UZModuleContext moduleContext, Uri uri){
        // A null URI means the insert failed, which reports code 1.
        if (uri != null ){
            try {
                // parseId reads the trailing number of the URI; for example, a URI ending in
                // /groups/12 gives 12. A URI whose last segment is not a number throws, and that
                // reports code 1.
                long id = ContentUris.parseId(uri);
                HashMap<String,Object> map = new HashMap<>();
                map.put("groupId",id);
                MouleUtil.succes(moduleContext, map, true);
            } catch (Exception e) {
                e.printStackTrace();
                errorCallBack(moduleContext, 1, null);
            }
        } else {
            errorCallBack(moduleContext, 1, null);
        }
    }

    /**
     * Builds the error object {code, msg}, leaving msg out when it is null. In this class, code 0
     * means a permission was missing and code 1 covers every other failure.
     */
    public void errorCallBack(UZModuleContext moduleContext, int errorCode, String errorMsg){
        HashMap<String,Object> err = new HashMap<>();
        err.put("code", errorCode);
        if (errorMsg != null){
            err.put("msg", errorMsg);
        }
        MouleUtil.error(moduleContext, err, true);
    }

    /**
     * Handles the results of both pickers and replies through uiModuleContext, the context stored
     * when the picker was opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as the user cancelling, reports code 1 to the
        // stored context for either request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_CODE) {
                context().getContentResolver();
                Uri contactData = data.getData();
                // managedQuery is an Activity method that leaves the cursor's lifecycle to the
                // activity, which is why this cursor is not closed here.
                Cursor cursor = mContext.managedQuery(contactData, null, null,
                        null, null);
                if (cursor == null) {
                    MouleUtil.error(uiModuleContext, "get error");
                    return;
                }
                cursor.moveToFirst();
                // The picked contact's _id is passed to QueryUtil.queryById. Its JSON result gets
                // "status": true added before it is sent.
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                LogUtil.logi("ui result contactid = " + contactId);
                JSONObject jsonObject = QueryUtil.queryById(mContext, contactId);

                try {
                    jsonObject.put("status",true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (uiModuleContext != null) {
                    uiModuleContext.success(jsonObject, false);
                }
            }

            // The phone picker's result is reduced to {"status": true, "phone": number}, taken
            // from the first row of the returned data URI.
            if (requestCode == SELECT_SINGLE_CODE) {
                Uri contactData = data.getData();
                String[] projection = {CommonDataKinds.Phone.NUMBER};

                Cursor cursor = mContext.getContentResolver().query(contactData,
                        projection, null, null, null);
                JSONObject jsonObject = null;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int phoneIndex = cursor
                                .getColumnIndex(CommonDataKinds.Phone.NUMBER);
                        String phoneNumber = cursor.getString(phoneIndex);
                        jsonObject = new JSONObject();
                        try {
                            jsonObject.put("status",true);
                            jsonObject.put("phone", phoneNumber);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (uiModuleContext != null) {
                            uiModuleContext.success(jsonObject, false);
                        }
                    }
                    cursor.close();
                }
            }
        } else {
            errorCallBack(uiModuleContext, 1, null);
        }
    }

    /**
     * Below Android M the check uses checkCallingOrSelfPermission; from M on it uses
     * ContextCompat.checkSelfPermission. Both only compare against PERMISSION_GRANTED and never
     * prompt the user.
     */
    private boolean checkReadPermission(){
        boolean read_contact;
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            int read_contact_permission = this.context().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS);
            read_contact= (read_contact_permission == PackageManager.PERMISSION_GRANTED);
        }
        else{
            int read_contact_permission = ContextCompat.checkSelfPermission(this.context(), Manifest.permission.READ_CONTACTS);
            read_contact = (read_contact_permission == PackageManager.PERMISSION_GRANTED);
        }
        return read_contact;
    }

    /**
     * The same version split as checkReadPermission, applied to WRITE_CONTACTS.
     */
    private boolean checkWritePermission(){
        boolean write_contact;
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            int write_contact_permission =this.context().checkCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS);
            write_contact= (write_contact_permission == PackageManager.PERMISSION_GRANTED);
        }
        else {
            int write_contact_permission= ContextCompat.checkSelfPermission(this.context(),Manifest.permission.WRITE_CONTACTS);
            write_contact=(write_contact_permission == PackageManager.PERMISSION_GRANTED);
        }
        return write_contact;
    }

    /**
     * Read permission is checked first, and the && skips the write check when read permission is
     * missing.
     */
    private boolean checkPermission(){
        return checkReadPermission() && checkWritePermission();
    }
}
