/*
 * Runs the dvContacts module the way an APICloud page would, inside a Robolectric test. It reads
 * assets/module.json, builds the class named there with a UZWebView, and reads the calls file
 * named by the "calls" system property. For each call it sets the contacts permissions and invokes
 * jsmethod_<method> with a UZModuleContext whose callback prints and counts every answer. If the
 * module started an activity for a result, pick looks up a contacts row and the result goes back
 * through onActivityResult. The main looper then turns until an answer arrives or about three
 * seconds pass.
 */
package com.w347316533.uom.examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.android.providers.contacts.ContactsProvider;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the APICloud engine for the dvContacts module: loads it from module.json, calls
 * jsmethod_&lt;method&gt; for each call of -Dcalls=FILE and prints every callback. The contacts
 * provider stand-in holds the data; the system picker answers with the row a call's "pick" names.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiCloudHostExample {
    /**
     * The read and write permissions are granted or denied together, once per call.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    /**
     * Counts callbacks over the whole run, and the AtomicInteger counts them whichever thread they
     * come from. Each call compares it with the value taken before the invoke to tell whether it
     * got any answer.
     */
    private final AtomicInteger answers = new AtomicInteger();

    @Test
    public void run() throws Exception {
        // The contacts authority must be backed by ContactsProvider before the module runs,
        // because both the module's queries and pick go through the content resolver.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject registration;
        // module.json must hold "name" and "class", and that class needs a public constructor
        // taking a UZWebView.
        try (InputStream in = activity.getAssets().open("module.json")) {
            registration = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        UZModule module = (UZModule) Class.forName(registration.getString("class"))
                .getConstructor(UZWebView.class).newInstance(new UZWebView(activity));
        System.out.println("module " + registration.getString("name") + " = " + module.getClass().getName());

        // The calls file is a JSON object with a "calls" array, and the run fails before any call
        // if the property is not set.
        JSONArray calls = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))),
                StandardCharsets.UTF_8)).getJSONArray("calls");
        ShadowApplication app = shadowOf(activity.getApplication());
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            // "permission" defaults to true. Permissions are set again for every call, so a denial
            // lasts only for the call that asks for it.
            boolean permitted = call.optBoolean("permission", true);
            if (permitted) {
                app.grantPermissions(PERMISSIONS);
            } else {
                app.denyPermissions(PERMISSIONS);
            }
            // With no "params" the module gets an empty object rather than null.
            JSONObject params = call.has("params") ? call.getJSONObject("params") : new JSONObject();
            String method = call.getString("method");
            System.out.println("\n> " + method + " " + params + (permitted ? "" : " (permission denied)"));
            int before = answers.get();
            // A null err means success. The delete flag is ignored, so every answer is printed and
            // counted.
            UZModuleContext context = new UZModuleContext(params, (ret, err, delete) -> {
                System.out.println(err == null ? "  success " + ret : "  error " + ret + " err " + err);
                answers.incrementAndGet();
            });
            // The method is looked up again for each call. An unknown name throws
            // NoSuchMethodException and ends the test.
            module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
            // Only one activity started for a result is answered per call, and it is answered
            // right after the invoke returns.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                // With no "pick" in the call, row is null and the module gets RESULT_CANCELED with
                // no data.
                Uri row = pick(activity, started.intent, call.optString("pick", null));
                System.out.println("  picker " + started.intent + " -> " + (row == null ? "cancelled" : row));
                // The chosen row's URI travels as the intent data, the way a contacts picker
                // returns it.
                module.onActivityResult(started.requestCode, row == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        row == null ? null : new Intent().setData(row));
            }
            // At most 300 rounds of a looper pass plus a 10 ms sleep, about 3 seconds, ending at
            // the first new answer.
            for (int wait = 0; wait < 300 && answers.get() == before; wait++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // One more pass runs tasks the answer itself posted before the next call changes
            // permissions.
            shadowOf(Looper.getMainLooper()).idle();
            if (answers.get() == before) {
                System.out.println("  (no answer)");
            }
        }
    }

    /** The system picker: the contact named, or the phone row with the number, as a content URI. */
    private static Uri pick(Activity activity, Intent intent, String name) {
        // A missing name stands for the user backing out of the picker.
        if (name == null) {
            return null;
        }
        // A phone-type picker intent is matched by number in the Phone table, and any other type
        // by display name in Contacts.
        boolean phone = Phone.CONTENT_TYPE.equals(intent.getType());
        Uri table = phone ? Phone.CONTENT_URI : ContactsContract.Contacts.CONTENT_URI;
        String where = phone ? Phone.NUMBER + " = ?" : ContactsContract.Contacts.DISPLAY_NAME + " = ?";
        // Only the first match's _id is used, so duplicate names or numbers resolve to whichever
        // row the provider returns first.
        try (Cursor cursor = activity.getContentResolver().query(table, new String[]{"_id"}, where,
                new String[]{name}, null)) {
            // No match is treated the same as a cancel.
            if (!cursor.moveToFirst()) {
                return null;
            }
            Uri base = phone ? ContactsContract.Data.CONTENT_URI : ContactsContract.Contacts.CONTENT_URI;
            return Uri.withAppendedPath(base, cursor.getString(0));
        }
    }
}
