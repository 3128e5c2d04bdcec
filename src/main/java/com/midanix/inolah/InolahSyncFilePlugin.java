/*
 * Links one document that the user creates or picks through the system document UI to a slot, then
 * reads or writes its whole text. keep takes a persistable read/write grant and stores the Uri in
 * private SharedPreferences. linked reads that Uri back, so status, read and write keep working
 * across restarts until unlink releases the grant and removes the entry. create and pick finish in
 * activity callbacks, while read and write do their I/O on the bridge executor. Text is handled as
 * UTF-8 and limited to MAX bytes.
 */
package com.midanix.inolah;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

// "Sync to file": one user-chosen .inolah file per slot ("guard" or
// "wallets"). Each slot keeps its own persisted document Uri, held with a
// persistable read+write grant.
@CapacitorPlugin(name = "InolahSyncFile")
public class InolahSyncFilePlugin extends Plugin {
    private static final String PREFS = "inolah_sync";
    /**
     * readText, create and write all check this against the UTF-8 byte count.
     */
    private static final int MAX = 4_000_000;
    private static final Pattern NAME =
        Pattern.compile("^[A-Za-z0-9._-]{1,80}\\.inolah$");

    /**
     * Only the exact value "wallets" selects wallets_uri; a missing slot, "Wallets" or any other
     * value selects guard_uri.
     */
    private static String keyOf(PluginCall c) {
        return "wallets".equals(c.getString("slot", "guard")) ? "wallets_uri" : "guard_uri";
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the slot was never linked or has been unlinked; a stored Uri is returned
     * even if its document no longer exists.
     */
    private Uri linked(String key) {
        String s = prefs().getString(key, null);
        return s == null ? null : Uri.parse(s);
    }

    /**
     * Returns the provider's display name, or "" when the cursor is null, has no row, or the query
     * throws.
     */
    private String label(Uri uri) {
        try (Cursor cursor = getContext().getContentResolver().query(
            uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) {
            // name unavailable → empty
        }
        return "";
    }

    private String readText(Uri uri) throws Exception {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) throw new Exception("read");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            // The size is checked after each chunk, so at most MAX plus one 16384-byte chunk is
            // buffered before the "size" exception; for example a 4,010,000-byte document throws
            // once the total passes 4,000,000.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > MAX) throw new Exception("size");
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private void writeText(Uri uri, String data) throws Exception {
        // Mode "wt" truncates the document, so a shorter new text does not leave the old tail
        // behind.
        try (OutputStream out =
            getContext().getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) throw new Exception("write");
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void keep(Uri uri, String key) {
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Throws if the grant cannot be persisted; every caller catches this and rejects, and in
        // that case the Uri is not stored.
        getContext().getContentResolver().takePersistableUriPermission(uri, flags);
        prefs().edit().putString(key, uri.toString()).apply();
    }

    @PluginMethod
    public void status(PluginCall call) {
        Uri uri = linked(keyOf(call));
        JSObject ret = new JSObject();
        ret.put("linked", uri != null);
        ret.put("label", uri == null ? "" : label(uri));
        call.resolve(ret);
    }

    @PluginMethod
    public void create(PluginCall call) {
        String name = call.getString("name", "");
        String data = call.getString("data", "");
        // Validated before the picker opens; created reads data from the same saved call again
        // when it writes.
        if (name == null || !NAME.matcher(name).matches()
            || data == null || data.isEmpty() || data.getBytes(StandardCharsets.UTF_8).length > MAX) {
            call.reject("failed", "bad input");
            return;
        }
        // EXTRA_TITLE only suggests the name; the user may change it, which is why created returns
        // the provider's label.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/octet-stream")
            .putExtra(Intent.EXTRA_TITLE, name);
        startActivityForResult(call, intent, "created");
    }

    @ActivityCallback
    private void created(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Uri uri = result.getData() == null ? null : result.getData().getData();
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            call.reject("cancelled", "cancelled");
            return;
        }
        try {
            // The link and grant are stored before the write; if writeText then throws, the call
            // rejects with "write" while the slot stays linked to the new document.
            keep(uri, keyOf(call));
            writeText(uri, call.getString("data", ""));
            JSObject ret = new JSObject();
            ret.put("label", label(uri));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("failed", "write");
        }
    }

    @PluginMethod
    public void pick(PluginCall call) {
        // Any MIME type can be picked; the content is only checked for size when it is read.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*");
        startActivityForResult(call, intent, "picked");
    }

    @ActivityCallback
    private void picked(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Uri uri = result.getData() == null ? null : result.getData().getData();
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            call.reject("cancelled", "cancelled");
            return;
        }
        try {
            keep(uri, keyOf(call));
            JSObject ret = new JSObject();
            ret.put("label", label(uri));
            // The read runs on the callback's thread, unlike read and write, which move their I/O
            // to the bridge executor.
            ret.put("data", readText(uri));
            call.resolve(ret);
        } catch (Exception e) {
            // keep() already stored the uri; a file that cannot be read is
            // not left linked.
            prefs().edit().remove(keyOf(call)).apply();
            call.reject("failed", "read");
        }
    }

    @PluginMethod
    public void read(PluginCall call) {
        Uri uri = linked(keyOf(call));
        // "gone" means no link is stored; a linked document that has since been deleted fails in
        // readText and rejects with "read".
        if (uri == null) {
            call.reject("gone", "gone");
            return;
        }
        // Stream I/O is moved onto the bridge executor, and the call is resolved or rejected from
        // there.
        getBridge().execute(() -> {
            try {
                JSObject ret = new JSObject();
                ret.put("data", readText(uri));
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("failed", "read");
            }
        });
    }

    @PluginMethod
    public void write(PluginCall call) {
        Uri uri = linked(keyOf(call));
        if (uri == null) {
            call.reject("gone", "gone");
            return;
        }
        String data = call.getString("data", "");
        // Same rules as create, so an empty string can never be written to blank the document.
        if (data == null || data.isEmpty() || data.getBytes(StandardCharsets.UTF_8).length > MAX) {
            call.reject("failed", "bad input");
            return;
        }
        getBridge().execute(() -> {
            try {
                writeText(uri, data);
                call.resolve();
            } catch (Exception e) {
                call.reject("failed", "write");
            }
        });
    }

    @PluginMethod
    public void unlink(PluginCall call) {
        // Releasing the grant may throw if it is already gone; the stored link is removed either
        // way, and the call resolves even when nothing was linked.
        Uri uri = linked(keyOf(call));
        if (uri != null) {
            try {
                getContext().getContentResolver().releasePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignored) {
                // permission already gone
            }
        }
        prefs().edit().remove(keyOf(call)).apply();
        call.resolve();
    }
}
