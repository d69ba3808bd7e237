/*
 * Drives UZDVCModule's jsmethod_ entry points against a contacts provider under Robolectric,
 * checking both the JSON answers and the raw Data rows left behind. Each call gets a fresh
 * UZModuleContext whose answers collect in a shared list, and call() pumps the main looper until
 * the first arrives. setUp registers a provider for every test, so contacts and groups are
 * numbered from 1 in creation order, which the id literals rely on. Failures are read from the
 * second element of an answer, whose code field tells refusals apart.
 */
package com.dorrobex.dvcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;

import com.android.providers.contacts.ContactsProvider;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UZDVCModuleTest {
    /**
     * Contact with every field query reads back; list entries are one-key objects whose Chinese
     * label selects the Android type, and image names the PNG written in setUp.
     */
    private static final String ZHANG = "{lastName:'张',firstName:'三',image:'widget://photo.png',company:'东方科技',"
            + "title:'工程师',phones:[{'手机':'13800138000'}],emails:[{'工作':'zs@example.com'}],"
            + "address:[{'家庭':{Country:'中国',City:'北京',Street:'长安街1号'}}]}";
    /**
     * Minimal second contact with only a name and one phone; added after ZHANG it gets id 2.
     */
    private static final String LI = "{lastName:'李',firstName:'四',phones:[{'家庭':'021-66668888'}]}";
    /**
     * A thread-safe list, because the module may answer from a worker thread while the test thread
     * polls.
     */
    private final List<JSONObject[]> answers = new CopyOnWriteArrayList<>();
    private Activity activity;
    private UZDVCModule module;

    @Before
    public void setUp() throws Exception {
        // Gives the module's ContentResolver calls a working provider at the contacts authority.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both permissions start granted; the permission test revokes write access to see every
        // method refused.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        module = new UZDVCModule(new UZWebView(activity));
        File photo = new File(activity.getFilesDir(), "widget/photo.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private UZModuleContext context(String params) throws Exception {
        // Clearing first makes index 0 of answers always this call's first answer; the lambda
        // keeps {ret, err} and ignores the third argument.
        answers.clear();
        return new UZModuleContext(new JSONObject(params), (ret, err, delete) -> answers.add(new JSONObject[]{ret, err}));
    }

    /** Calls jsmethod_<method> and returns its first answer {ret, err}. */
    private JSONObject[] call(String method, String params) throws Exception {
        // Reflection lets tests name methods by string the way page scripts do; exceptions thrown
        // inside arrive wrapped in InvocationTargetException.
        UZDVCModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context(params));
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s in all, so
        // background work and posted answers can finish; the loop stops as soon as one answer
        // exists.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(method + " answered", answers.isEmpty());
        return answers.get(0);
    }

    /**
     * Meant for calls expected to succeed; it reads the contacts array of ret.
     */
    private JSONArray contacts(String method, String params) throws Exception {
        return call(method, params)[0].getJSONArray("contacts");
    }

    /**
     * Reads Data rows of one mimetype straight from the provider, ordered by _ID and so in
     * insertion order, with every value as a string, which is why numeric types are compared as
     * "1".
     */
    private List<String> column(String column, String mimetype) {
        List<String> values = new ArrayList<>();
        try (Cursor c = activity.getContentResolver().query(Data.CONTENT_URI, new String[]{column},
                Data.MIMETYPE + " = ?", new String[]{mimetype}, Data._ID)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /**
     * Adds ZHANG then LI, giving them ids 1 and 2.
     */
    private void addBoth() throws Exception {
        assertTrue(call("add", ZHANG)[0].getBoolean("status"));
        assertTrue(call("add", LI)[0].getBoolean("status"));
    }

    /**
     * The error code sits in err, the second element of an answer.
     */
    private static int code(JSONObject[] answer) throws Exception {
        return answer[1].getInt("code");
    }

    @Test
    public void addStoresEachKindOnceAndQueryReadsItBack() throws Exception {
        // One company and one title must land in a single Organization row, each listed once.
        call("add", ZHANG);
        assertEquals(List.of("东方科技"), column(CommonDataKinds.Organization.COMPANY, CommonDataKinds.Organization.CONTENT_ITEM_TYPE));
        assertEquals(List.of("工程师"), column(CommonDataKinds.Organization.TITLE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE));
        // Round trip through query: fullName joins lastName then firstName, and nested labelled
        // values come back in their input shape.
        JSONObject zhang = contacts("query", "{ids:[1]}").getJSONObject(0);
        assertEquals("张三", zhang.getString("fullName"));
        assertEquals("13800138000", zhang.getJSONArray("phones").getJSONObject(0).getString("手机"));
        assertEquals("北京", zhang.getJSONArray("address").getJSONObject(0).getJSONObject("家庭").getString("City"));
        assertEquals("东方科技", zhang.getString("company"));
        assertTrue(new File(zhang.getString("image")).length() > 0);
    }

    @Test
    public void allContactsListsEveryContact() throws Exception {
        addBoth();
        JSONObject ret = call("allContacts", "{}")[0];
        // total counts both contacts, and the list keeps add order, so index 1 is LI.
        assertEquals(2, ret.getInt("total"));
        assertEquals("李四", ret.getJSONArray("contacts").getJSONObject(1).getString("fullName"));
    }

    @Test
    public void queryAnswersTheListedIdsOrNoData() throws Exception {
        addBoth();
        // Id 7 does not exist and is dropped without error, so only contact 2 comes back; a query
        // without ids answers the error "has no data".
        JSONArray found = contacts("query", "{ids:[2,7]}");
        assertEquals(1, found.length());
        assertEquals("李四", found.getJSONObject(0).getString("fullName"));
        assertEquals("has no data", call("query", "{}")[1].getString("msg"));
    }

    @Test
    public void queryByKeywordMatchesPartOfTheName() throws Exception {
        addBoth();
        // Keyword 四 matches part of LI's name only; the id is answered as the string "2".
        JSONArray found = contacts("queryByKeyword", "{keyword:'四'}");
        assertEquals(1, found.length());
        assertEquals("2", found.getJSONObject(0).getString("id"));
    }

    @Test
    public void queryByPageCountsPagesRoundingUp() throws Exception {
        addBoth();
        // pageIndex counts from 0: count 1 with pageIndex 1 gives the second contact, and pages is
        // ceil(2/1) = 2.
        JSONObject ret = call("queryByPage", "{count:1,pageIndex:1}")[0];
        assertEquals(2, ret.getInt("pages"));
        assertEquals("李四", ret.getJSONArray("contacts").getJSONObject(0).getString("fullName"));
        // count 3 gives ceil(2/3) = 1 page holding both contacts.
        ret = call("queryByPage", "{count:3}")[0];
        assertEquals(1, ret.getInt("pages"));
        assertEquals(2, ret.getJSONArray("contacts").length());
        // A page past the end answers an empty list, not an error.
        assertEquals(0, contacts("queryByPage", "{count:1,pageIndex:2}").length());
    }

    @Test
    public void deleteRemovesTheContactWithItsData() throws Exception {
        addBoth();
        // Deleting contact 1 removes its Data rows too, so LI's number is the only phone row left.
        assertTrue(call("delete", "{ids:[1]}")[0].getBoolean("status"));
        assertEquals(1, call("allContacts", "{}")[0].getInt("total"));
        assertEquals(List.of("021-66668888"), column(CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
    }

    @Test
    public void updateReplacesThePhoneListAndEachAddress() throws Exception {
        addBoth();
        // The update replaces the whole phone list, sets the company and writes each address as
        // its own row.
        JSONObject[] answer = call("update", "{id:'1',company:'西部数据',phones:[{'单位':'010-1'}],"
                + "address:[{'工作':{City:'上海',ZIP:'200000'}},{'其他':{City:'广州'}}]}");
        assertTrue(answer[0].getBoolean("status"));
        JSONObject zhang = contacts("query", "{ids:[1]}").getJSONObject(0);
        assertEquals("[{\"单位\":\"010-1\"}]", zhang.getJSONArray("phones").toString());
        assertEquals("西部数据", zhang.getString("company"));
        JSONArray address = zhang.getJSONArray("address");
        assertEquals("200000", address.getJSONObject(0).getJSONObject("工作").getString("ZIP"));
        // The second address lacks ZIP and must not inherit the first one's 200000.
        assertFalse(address.getJSONObject(1).getJSONObject("其他").has("ZIP"));
        // An unknown id answers code 1.
        assertEquals(1, code(call("update", "{id:'9'}")));
    }

    @Test
    public void deleteOfAnUnknownIdOrWithoutIdsReportsDelErrorAndDeletesNothing() throws Exception {
        addBoth();
        // A list with one unknown id fails as a whole and deletes nothing, as total 2 then shows;
        // a call without ids fails the same way.
        assertEquals("del error", call("delete", "{ids:[2,7]}")[1].getString("msg"));
        assertEquals("del error", call("delete", "{}")[1].getString("msg"));
        assertEquals(2, call("allContacts", "{}")[0].getInt("total"));
    }

    /** A provider that refuses website rows, so a batch holding one fails. */
    public static class NoWebsiteProvider extends ContactsProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every mimetype except Website goes through to the real provider.
            return Website.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE)) ? null : super.insert(uri, values);
        }
    }

    @Test
    public void updateWhoseBatchFailsKeepsTheOldRows() throws Exception {
        addBoth();
        // Swapped in after seeding, so only the update meets the refusing provider.
        Robolectric.setupContentProvider(NoWebsiteProvider.class, ContactsContract.AUTHORITY);
        JSONObject[] answer = call("update", "{id:'1',phones:[{'单位':'010-1'}],emails:[{'家庭':'z@x'}],url:[{'网站':'https://z'}]}");
        // A failed batch answers code -1, and contact 1's old phone and email rows are still
        // there, so none of the update's replacements took effect.
        assertEquals(-1, code(answer));
        JSONObject zhang = contacts("query", "{ids:[1]}").getJSONObject(0);
        assertEquals("[{\"手机\":\"13800138000\"}]", zhang.getJSONArray("phones").toString());
        assertEquals("[{\"工作\":\"zs@example.com\"}]", zhang.getJSONArray("emails").toString());
    }

    @Test
    public void updateKeepsEveryWebsiteAndAPlainStringDate() throws Exception {
        call("add", "{lastName:'王',url:[{'网站':'https://a'}]}");
        // Two websites replace the one added, both stored; a string date is stored verbatim as the
        // event's start date.
        assertTrue(call("update", "{id:'1',url:[{'网站':'https://b'},{'网站':'https://c'}],dates:[{'生日':'1990-05-01'}]}")[0].getBoolean("status"));
        assertEquals(List.of("https://b", "https://c"), column(Website.URL, Website.CONTENT_ITEM_TYPE));
        assertEquals(List.of("1990-05-01"), column(CommonDataKinds.Event.START_DATE, CommonDataKinds.Event.CONTENT_ITEM_TYPE));
    }

    @Test
    public void instantMessageAddressesKeepTheirProtocolOnAddAndUpdate() throws Exception {
        call("add", "{lastName:'王',instantMessageAddresses:[{'QQ':'10001'}]}");
        // Label QQ is stored as Im.PROTOCOL_QQ, as its numeric string; the update with Skype
        // leaves exactly one IM row carrying PROTOCOL_SKYPE.
        assertEquals(List.of(String.valueOf(Im.PROTOCOL_QQ)), column(Im.PROTOCOL, Im.CONTENT_ITEM_TYPE));
        call("update", "{id:'1',instantMessageAddresses:[{'Skype':'wang'}]}");
        assertEquals(List.of(String.valueOf(Im.PROTOCOL_SKYPE)), column(Im.PROTOCOL, Im.CONTENT_ITEM_TYPE));
    }

    @Test
    public void openContactsUIAnswersThePickedContact() throws Exception {
        addBoth();
        // openContactsUI starts an ACTION_PICK for a result; the test then delivers a result by
        // hand, reusing the started request code so the module accepts it.
        module.jsmethod_openContactsUI(context("{}"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        module.onActivityResult(started.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "2")));
        // Picking contact 2's URI answers that contact's details.
        assertEquals("李四", answers.get(0)[0].getString("fullName"));
    }

    @Test
    public void openPhonesUIAnswersThePickedNumberOrCode1WhenCancelled() throws Exception {
        addBoth();
        module.jsmethod_openPhonesUI(context("{}"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // openPhonesUI asks for a pick limited to the phone content type.
        assertEquals(CommonDataKinds.Phone.CONTENT_TYPE, started.intent.getType());
        // In _ID order, ZHANG's single phone row comes first, so index 1 is LI's number.
        String phoneRow = column(Data._ID, CommonDataKinds.Phone.CONTENT_ITEM_TYPE).get(1);
        module.onActivityResult(started.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Data.CONTENT_URI, phoneRow)));
        assertEquals("021-66668888", answers.get(0)[0].getString("phone"));
        // A cancelled pick with no data gives a second answer with code 1.
        module.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, code(answers.get(1)));
    }

    @Test
    public void createGroupAnswersTheNewId() throws Exception {
        // Group ids start at 1 and rise by one for each group created.
        assertEquals(1, call("createGroup", "{groupName:'同事'}")[0].getLong("groupId"));
        assertEquals(2, call("createGroup", "{groupName:'家人'}")[0].getLong("groupId"));
    }

    @Test
    public void queryGroupsListsTheGroups() throws Exception {
        call("createGroup", "{groupName:'同事'}");
        JSONArray groups = call("queryGroups", "{}")[0].getJSONArray("groups");
        // Groups are listed with id as a string and name.
        assertEquals("[{\"id\":\"1\",\"name\":\"同事\"}]", groups.toString());
    }

    @Test
    public void deleteGroupRemovesItAndRefusesAnUnknownId() throws Exception {
        call("createGroup", "{groupName:'同事'}");
        assertTrue(call("deleteGroup", "{groupId:1}")[0].getBoolean("status"));
        assertEquals(0, call("queryGroups", "{}")[0].getJSONArray("groups").length());
        // Deleting the same group a second time answers code 1.
        assertEquals(1, code(call("deleteGroup", "{groupId:1}")));
    }

    @Test
    public void moveAddsTheMembershipAndQueryByGroupIdFindsIt() throws Exception {
        addBoth();
        call("createGroup", "{groupName:'同事'}");
        assertTrue(call("move", "{id:'2',groupId:1}")[0].getBoolean("status"));
        // Membership is stored as a GroupMembership row whose DATA1 is the group id, here "1".
        assertEquals(List.of("1"), column(Data.DATA1, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE));
        JSONArray found = contacts("queryByGroupId", "{groupId:1}");
        assertEquals(1, found.length());
        assertEquals("李四", found.getJSONObject(0).getString("fullName"));
    }

    @Test
    public void groupsMatchMembershipRowsOnlyNotOtherRowsWithTheSameData1() throws Exception {
        addBoth();
        // Contact 3's note "1" is stored in DATA1 as well, the same value a membership row for
        // group 1 holds.
        call("add", "{lastName:'王',note:'1'}");
        call("createGroup", "{groupName:'同事'}");
        call("move", "{id:'2',groupId:1}");
        JSONObject ret = call("queryByGroupId", "{groupId:1}")[0];
        // total 1 shows only membership rows are matched, not the note row.
        assertEquals(1, ret.getInt("total"));
        assertEquals("李四", ret.getJSONArray("contacts").getJSONObject(0).getString("fullName"));
        call("deleteFromGroup", "{id:'3',groupId:1}");
        // Removing non-member contact 3 from the group must leave its note row alone.
        assertEquals(List.of("1"), column(CommonDataKinds.Note.NOTE, CommonDataKinds.Note.CONTENT_ITEM_TYPE));
    }

    @Test
    public void moveToAMissingGroupIsRefused() throws Exception {
        addBoth();
        // Through jsmethod_move a missing group answers code 1; calling UpdateContact directly
        // with TYPE_MOVE answers code 2, and neither path writes a membership row.
        assertEquals(1, code(call("move", "{id:'1',groupId:5}")));
        new UpdateContact().updateContact(context("{id:'1',groupId:5}"), activity, UpdateContact.TYPE_MOVE, module);
        assertEquals(2, code(answers.get(0)));
        assertEquals(0, column(Data.DATA1, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE).size());
    }

    @Test
    public void deleteFromGroupRemovesTheMembership() throws Exception {
        addBoth();
        call("createGroup", "{groupName:'同事'}");
        call("move", "{id:'1',groupId:1}");
        assertTrue(call("deleteFromGroup", "{id:'1',groupId:1}")[0].getBoolean("status"));
        assertEquals(0, contacts("queryByGroupId", "{groupId:1}").length());
    }

    @Test
    public void phoneAndEmailLabelsMapToTypesAndBack() throws Exception {
        // Ten phone labels in a fixed order, the last being one with no mapping.
        String phones = "[{\"家庭\":\"1\"},{\"工作电话\":\"2\"},{\"工作传真\":\"3\"},{\"家庭传真\":\"4\"},{\"手机\":\"5\"},"
                + "{\"传呼机\":\"6\"},{\"单位\":\"7\"},{\"主要\":\"8\"},{\"其他\":\"9\"},{\"小号\":\"10\"}]";
        String emails = "[{\"个人\":\"a@x\"},{\"家庭\":\"b@x\"},{\"工作\":\"c@x\"},{\"其他\":\"d@x\"},{\"备用\":\"e@x\"}]";
        call("add", "{lastName:'王',phones:" + phones + ",emails:" + emails + "}");
        // Each label maps to a Phone.TYPE value: 家庭 1, 工作电话 17, 工作传真 4, 家庭传真 5, 手机 2, 传呼机 6, 单位 3,
        // 主要 12, 其他 7, and 小号 0.
        assertEquals(List.of("1", "17", "4", "5", "2", "6", "3", "12", "7", "0"),
                column(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
        // Email labels map likewise: 个人 4, 家庭 1, 工作 2, 其他 3, and 备用 0.
        assertEquals(List.of("4", "1", "2", "3", "0"), column(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE));
        JSONObject wang = contacts("query", "{ids:[1]}").getJSONObject(0);
        // Exact JSON equality shows the unmapped labels still read back under their own names
        // despite type 0.
        assertEquals(phones, wang.getJSONArray("phones").toString());
        assertEquals(emails, wang.getJSONArray("emails").toString());
    }

    @Test
    public void addWritesDateObjectsAsYearMonthDay() throws Exception {
        // A date object with a year is written as y/m/d without zero padding, one without a year
        // as m/d, and a string as is.
        call("add", "{lastName:'王',dates:[{'生日':{year:1990,month:5,day:1}},{'纪念日':{month:6,day:18}},{'毕业':'2012-07-01'}]}");
        assertEquals(List.of("1990/5/1", "6/18", "2012-07-01"),
                column(CommonDataKinds.Event.START_DATE, CommonDataKinds.Event.CONTENT_ITEM_TYPE));
        // 生日 gets Event type 3 and the other labels type 0.
        assertEquals(List.of("3", "0", "0"), column(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE));
    }

    @Test
    public void everyMethodIsRefusedWithCode0WithoutBothPermissions() throws Exception {
        // Only WRITE_CONTACTS is denied, with read still granted, and each of the 15 methods must
        // answer code 0.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        for (String method : new String[]{"openContactsUI", "openPhonesUI", "allContacts", "add", "delete", "update",
                "query", "queryByKeyword", "createGroup", "deleteGroup", "queryGroups", "queryByGroupId", "move",
                "deleteFromGroup", "queryByPage"}) {
            assertEquals(method, 0, code(call(method, "{}")));
        }
        // The refused picker methods must not have started any activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
