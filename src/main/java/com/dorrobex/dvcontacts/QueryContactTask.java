/*
 * Returns either every contact or only the contacts whose ids the module call lists, each as JSON
 * built by QueryUtil.queryById. The constructor's isSelectAll picks the mode. doInBackground walks
 * either the full contact id list or the ids array. onPostExecute reports the contacts with total,
 * or gives the "has no data" error when the listed-ids mode gets no ids.
 */
package com.dorrobex.dvcontacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.dorrobex.dvcontacts.utils.MouleUtil;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询联系人
 */
public class QueryContactTask extends AsyncTask<Void, Void, JSONArray> {
    private UZModuleContext mModuleContext;
    private Context mContext;
    /**
     * true walks every contact; false reads the ids array from the module call instead.
     */
    private boolean selectAll = true;
    private int total = 0;

    /**
     * 构造方法
     *
     * @param moduleContext modulecontext
     * @param context
     * @param isSelectAll
     */
    public QueryContactTask(UZModuleContext moduleContext, Context context, boolean isSelectAll) {
        this.mModuleContext = moduleContext;
        this.mContext = context;
        this.selectAll = isSelectAll;
    }

    @Override
    protected JSONArray doInBackground(Void... params) {
        return queryContacts();
    }

    @Override
    protected void onPostExecute(JSONArray array) {
        JSONObject ret = new JSONObject();
        if (array != null) {
            try {
                ret.put("status", true);
                ret.put("contacts", array);
                ret.put("total", total);
                mModuleContext.success(ret, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            MouleUtil.error(mModuleContext, "has no data");
        }
    }

    private JSONArray queryContacts() {
        JSONArray data = new JSONArray();
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},
                null, null, null);
        // Counts all contacts in both modes, not the number of listed ids.
        total = cursor.getCount();
        if (selectAll) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                JSONObject jresult = QueryUtil.queryById(mContext, id);
                if (jresult != null) {
                    data.put(jresult);
                }
            }
        } else {
            JSONArray jarray = mModuleContext.optJSONArray("ids");
            if (jarray != null && jarray.length() > 0) {
                for (int i = 0; i < jarray.length(); i++) {
                    try {
                        // String.valueOf accepts ids given as numbers or as strings, so 12 and
                        // "12" look up the same contact; an id without a contact adds nothing.
                        JSONObject jObject = QueryUtil.queryById(mContext, String.valueOf(jarray.get(i)));
                        if (jObject != null) {
                            data.put(jObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Missing or empty ids give null, which onPostExecute turns into the "has no data"
                // error.
                cursor.close();
                return null;
            }
        }
        cursor.close();
        return data;
    }
}
