/*
 * Returns one page of contacts, or all of them, taken from the full contact list. onPreExecute
 * reads count as the page size and pageIndex as the zero-based page number. doInBackground counts
 * all contacts, derives the number of pages, moves the cursor to the page start and expands up to
 * one page of ids with QueryUtil.queryById. onPostExecute reports contacts, pages and total.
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
import org.json.JSONObject;

/**
 * 分页查询联系人
 */
public class QueryByPage extends AsyncTask<Void, Void, JSONArray> {
    private UZModuleContext mModuleContext;
    private Context mContext;
    private int total = 0;
    /**
     * Stays 0 when count is not greater than 0.
     */
    private int pages = 0;
    private int pageSize = 0;
    private int pageIndex = 0;

    /**
     * 构造方法
     *
     * @param moduleContext modulecontext
     */
    public QueryByPage(UZModuleContext moduleContext, Context context) {
        this.mModuleContext = moduleContext;
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Read in onPreExecute, which AsyncTask runs on the main thread before doInBackground, so
        // both values are set before queryContacts uses them.
        pageSize = mModuleContext.optInt("count");
        pageIndex = mModuleContext.optInt("pageIndex", 0);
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
                ret.put("pages", pages);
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
        total = cursor.getCount();
        boolean infinite = false;
        if (pageSize > 0) {
            // Rounds up: 25 contacts with count 10 give 25 / 10 = 2 pages, plus one for the
            // remainder of 5, so 3.
            pages = total / pageSize;
            if (total % pageSize > 0)
                pages++;
        } else {//不大于0时，通讯录中所有数据
            // With count 0 the page check below reduces to 0 < total and the start position
            // becomes -1, so every contact is read from the first one on.
            infinite = true;
        }
        // Equals pageIndex * pageSize < total, so a start past the end returns an empty array; 25
        // contacts, count 10, index 3 gives 30, which is past 25.
        if ((pageIndex + 1) * pageSize - pageSize < total) {
            int count = 0;
            // Position pageIndex * pageSize - 1 makes the first moveToNext land on the page's
            // first row: index 2 with size 10 starts at 19, so rows 20 to 29 are read, or 20 to 24
            // when there are 25 contacts.
            cursor.moveToPosition(pageIndex * pageSize - 1);//指针先移动到起始位置
            while (cursor.moveToNext() && (count < pageSize || infinite == true)) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                JSONObject jresult = QueryUtil.queryById(mContext, id);
                if (jresult != null) {
                    data.put(jresult);
                }
                // Counts rows read, not contacts added, so a page holds fewer entries when
                // queryById finds nothing for a row.
                count++;
            }
        }
        cursor.close();
        return data;
    }
}
