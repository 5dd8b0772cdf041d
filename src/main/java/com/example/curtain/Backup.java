/*
 * Exports and imports the settings as a JSON file chosen through the system's document pickers.
 * Only the user's choices are written: level, timeout, mode, pocket and countdown minutes, not the
 * running flag nor a live countdown deadline. restore applies them through CurtainPrefs' setters,
 * so out-of-range values are clamped as on any other write.
 */
package com.example.curtain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 配置的导出与导入。
 */
public final class Backup {

    private Backup() {}

    /** 请求码，结果回到 MainActivity.onActivityResult。 */
    static final int REQUEST_EXPORT = 9001;
    /**
     * Must differ from REQUEST_EXPORT so the result handler can tell which of the two pickers
     * returned.
     */
    static final int REQUEST_IMPORT = 9002;

    private static final String MIME = "application/json";

    public static void startExport(Activity a) {
        // CREATE_DOCUMENT lets the user choose where the file goes. EXTRA_TITLE only suggests the
        // file name, which the user may change. The Uri that comes back is meant for writeUri,
        // with the text from dump.
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(MIME)
                .putExtra(Intent.EXTRA_TITLE, "curtain-backup.json");
        a.startActivityForResult(i, REQUEST_EXPORT);
    }

    public static void startImport(Activity a) {
        // OPEN_DOCUMENT with CATEGORY_OPENABLE offers only documents that can be opened as a
        // stream, which is what readUri needs. The MIME filter limits the list to JSON files.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(MIME);
        a.startActivityForResult(i, REQUEST_IMPORT);
    }

    /**
     * Each value is read through CurtainPrefs' getters, so the export holds the clamped values the
     * app actually uses, not whatever raw number is in storage. toString(2) indents by two spaces
     * so the file stays readable by hand.
     */
    public static String dump(Context c) throws Exception {
        JSONObject o = new JSONObject();
        o.put(CurtainPrefs.KEY_LEVEL, CurtainPrefs.level(c));
        o.put(CurtainPrefs.KEY_TIMEOUT, CurtainPrefs.timeoutIndex(c));
        o.put(CurtainPrefs.KEY_MODE, CurtainPrefs.mode(c));
        o.put(CurtainPrefs.KEY_POCKET, CurtainPrefs.pocket(c));
        o.put(CurtainPrefs.KEY_COUNTDOWN_MINUTES, CurtainPrefs.countdownMinutes(c));
        return o.toString(2);
    }

    /** 应用文本里出现的各项配置，返回应用了几项；不是 JSON 对象时抛异常。 */
    public static int restore(Context c, String text) throws Exception {
        // Keys are applied one at a time, and unknown keys are ignored. If a later key holds the
        // wrong type, getInt or getBoolean throws after the earlier keys were already written, so
        // a restore can be partial. For example, {"level": 9, "mode": 1, "other": true} returns 2
        // and stores level as 5.
        JSONObject o = new JSONObject(text);
        int n = 0;
        if (o.has(CurtainPrefs.KEY_LEVEL)) {
            CurtainPrefs.setLevel(c, o.getInt(CurtainPrefs.KEY_LEVEL));
            n++;
        }
        if (o.has(CurtainPrefs.KEY_TIMEOUT)) {
            CurtainPrefs.setTimeoutIndex(c, o.getInt(CurtainPrefs.KEY_TIMEOUT));
            n++;
        }
        if (o.has(CurtainPrefs.KEY_MODE)) {
            CurtainPrefs.setMode(c, o.getInt(CurtainPrefs.KEY_MODE));
            n++;
        }
        if (o.has(CurtainPrefs.KEY_POCKET)) {
            CurtainPrefs.setPocket(c, o.getBoolean(CurtainPrefs.KEY_POCKET));
            n++;
        }
        if (o.has(CurtainPrefs.KEY_COUNTDOWN_MINUTES)) {
            CurtainPrefs.setCountdownMinutes(c, o.getInt(CurtainPrefs.KEY_COUNTDOWN_MINUTES));
            n++;
        }
        return n;
    }

    public static void writeUri(Context c, Uri uri, String text) throws Exception {
        // Mode "wt" truncates the target. Without it, writing a shorter backup over a longer file
        // would leave the old trailing bytes behind and break the JSON.
        try (OutputStream out = c.getContentResolver().openOutputStream(uri, "wt")) {
            // openOutputStream can return null. Turning that into an IOException gives callers a
            // single failure path, the thrown exception.
            if (out == null) throw new java.io.IOException("无法写入 " + uri);
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String readUri(Context c, Uri uri) throws Exception {
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new java.io.IOException("无法读取 " + uri);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // Bytes are gathered in 8 KB chunks until read returns -1. They are decoded as UTF-8
            // only once, at the end, so a multi-byte character split across two chunks is not
            // garbled.
            for (int r; (r = in.read(chunk)) != -1; ) buf.write(chunk, 0, r);
            return buf.toString(StandardCharsets.UTF_8.name());
        }
    }
}
