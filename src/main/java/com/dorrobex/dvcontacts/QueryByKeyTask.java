/*
 * Searches for contacts whose display name contains the keyword from the module call and returns
 * their full JSON records. doInBackground runs the name search on the worker thread and expands
 * each matching id with QueryUtil.queryById. onPostExecute then reports the array with total, the
 * number of matching names, or an error when no keyword was given.
 */
package com.dorrobex.dvcontacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.dorrobex.dvcontacts.utils.MouleUtil;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据关键字查询联系人
 */
public class QueryByKeyTask extends AsyncTask<Void, Void, JSONArray> {
    private UZModuleContext mModuleContext;
    private Context mContext;
    private int total = 0;
    /**
     * 构造方法
     *
     * @param moduleContext modulecontext
     */
    public QueryByKeyTask(UZModuleContext moduleContext, Context context) {
        this.mModuleContext = moduleContext;
        this.mContext = context;
    }

    @Override
    protected JSONArray doInBackground(Void... params) {
        return queryContacts();
    }

    @Override
    protected void onPostExecute(JSONArray array) {
        // Only an empty or absent keyword gives a null array; a keyword that matches nothing still
        // succeeds with contacts [] and total 0.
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
        String keyword =mModuleContext.optString("keyword","");
        if(!TextUtils.isEmpty(keyword)){
            // Only the id is needed from this query, because queryById re-reads the whole contact.
            String[] projection = new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME};
            String selection = ContactsContract.Contacts.DISPLAY_NAME + " like ?";
            // The % on both sides makes this a substring match, so the keyword "an" matches both
            // "Anna" and "Dan".
            String[] selectionArgs = new String[]{"%" + keyword + "%"};
            ContentResolver resolver = mContext.getContentResolver();
            Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection,
                    selection, selectionArgs, null);
            total = cursor.getCount();
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                JSONObject jresult = QueryUtil.queryById(mContext, id);
                if (jresult != null) {
                    data.put(jresult);
                }
            }
            cursor.close();
            return data;
        }
        return null;
    }

}
