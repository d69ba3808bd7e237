/*
 * Helpers for the APICloud module. succes and error answer a UZModuleContext with a JSON object
 * carrying "status" true or false, and the one-argument forms answer with delete set to true.
 * getBitmap decodes a readable file path. saveBitmap writes a PNG with a unique name under
 * dvContacts on external storage and returns its path, or null on I/O failure.
 */
package com.dorrobex.dvcontacts.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模块回调与图片工具
 */
public class MouleUtil {

    public static void succes(UZModuleContext moduleContext) {
        succes(moduleContext, new HashMap<String, Object>(), true);
    }

    /**
     * The map's entries become the result's fields, and "status" true is added alongside them,
     * replacing any status key in the map.
     */
    public static void succes(UZModuleContext moduleContext, HashMap<String, Object> map, boolean delete) {
        JSONObject ret = new JSONObject(map);
        try {
            ret.put("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, delete);
    }

    /**
     * The message goes into the error object under "msg", not into the result.
     */
    public static void error(UZModuleContext moduleContext, String msg) {
        HashMap<String, Object> err = new HashMap<>();
        err.put("msg", msg);
        error(moduleContext, err, true);
    }

    /**
     * The result carries only "status" false. The err map is passed separately as the error
     * object.
     */
    public static void error(UZModuleContext moduleContext, HashMap<String, Object> err, boolean delete) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.error(ret, new JSONObject(err), delete);
    }

    /**
     * 读取图片, 路径为空或不可读时返回null
     */
    public static Bitmap getBitmap(String path) {
        // An empty path or an unreadable file gives null without decoding. decodeFile can still
        // return null for a file that is not an image.
        if (TextUtils.isEmpty(path) || !new File(path).canRead()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 保存为PNG, 返回文件路径
     */
    public static String saveBitmap(Bitmap bitmap) {
        // The directory is created on each call if needed. A failure shows up only when
        // createTempFile throws.
        File dir = new File(Environment.getExternalStorageDirectory(), "dvContacts");
        dir.mkdirs();
        try {
            // createTempFile picks a name like contact<digits>.png that does not clash with
            // existing files.
            File file = File.createTempFile("contact", ".png", dir);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
