/*
 * Looks up the contacts that belong to the group whose id the module call passes as groupId, and
 * reports them back as JSON. doInBackground reads the group's membership rows from the Data table.
 * It maps each row's raw contact id to its contact id with queryForContactId, and
 * QueryUtil.queryById builds the JSON for that contact. onPostExecute then hands the array to
 * callBack, which answers the module call with the contacts and total, or with an error.
 */
package com.dorrobex.dvcontacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.dorrobex.dvcontacts.utils.LogUtil;
import com.dorrobex.dvcontacts.utils.MouleUtil;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据群组ID查询联系人
 *
 */
public class QueryByGroupTask extends AsyncTask<Void, Void, JSONArray> {
    private UZModuleContext mModuleContext;
    private Context mContext;
    /**
     * Set in doInBackground on the worker thread and read in onPostExecute, which AsyncTask runs
     * afterwards on the main thread.
     */
    private int total = 0;

    /**
     * 构造方法
     *
     * @param moduleContext modulecontext
     */
    public QueryByGroupTask(UZModuleContext moduleContext, Context context) {
        this.mModuleContext = moduleContext;
        this.mContext = context;
    }

    @Override
    protected JSONArray doInBackground(Void... params) {
        return queryContacts();
    }

    @Override
    protected void onPostExecute(JSONArray array) {
        callBack(array);
    }

    /**
     * A null array comes only from a missing groupId and gives the "has no data" error; an empty
     * array still succeeds, so a group without members gives status true, contacts [] and total 0.
     */
    private void callBack(JSONArray array) {
        JSONObject ret = new JSONObject();
        if (array != null) {
            try {
                ret.put("status", true);
                ret.put("contacts", array);
                ret.put("total", total);
                mModuleContext.success(ret, false);
            } catch (Exception e) {
                e.printStackTrace();
                MouleUtil.error(mModuleContext, "data error");
            }
        } else {
            MouleUtil.error(mModuleContext, "has no data");
        }
    }

    private JSONArray queryContacts() {
        JSONArray data = new JSONArray();
        // -1 stands for an absent groupId and makes the method return null instead of an array.
        int groupId = mModuleContext.optInt("groupId", -1);
        if (groupId != -1) {
            ContentResolver resolver = mContext.getContentResolver();
            // Only group membership rows are matched, on their DATA1 (the group row id).
            Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.Data.DATA1 + "= ?",
                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                            String.valueOf(groupId)}, null);
            // total is the number of membership rows, which can differ from the number of
            // contacts returned when queryById finds nothing for a row.
            total = cursor.getCount();
            while (cursor.moveToNext()) {
                // Two raw contacts of one contact in the same group give two membership rows, so
                // that contact is looked up and added twice.
                long id = getContactId(cursor);
                LogUtil.logi("id == " + id);
                JSONObject jresult = QueryUtil.queryById(mContext, String.valueOf(id));
                // A contact is added only when queryById finds its row.
                if (jresult != null) {
                    data.put(jresult);
                }
            }
            cursor.close();
            return data;
        }
        return null;
    }

    private long getContactId(Cursor cursor) {
        // Membership rows belong to raw contacts, so the contact id that queryById needs is looked
        // up separately.
        long raw_contact_id = cursor.getLong(cursor.getColumnIndex("raw_contact_id"));
        return queryForContactId(mContext.getContentResolver(), raw_contact_id);
    }

    /**
     * Returns -1 when the query gives no cursor or no row; the finally block closes the cursor on
     * every path, early returns included.
     */
    public long queryForContactId(ContentResolver cr, long rawContactsId) {
        Cursor cursor = null;
        long contactId = -1;
        try {
            cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.CONTACT_ID}, ContactsContract.RawContacts._ID + "=" + rawContactsId, null,
                    null);
            if (cursor == null) {
                return -1;
            }
            if (cursor.getCount() == 0) {
                return -1;
            }
            cursor.moveToFirst();
            contactId = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactId;
    }
}
