/*
 * Exposes Google Block Store to the web layer as small keyed backup entries, and also exports a
 * larger file through the system share sheet. status, list, save and remove each check Google Play
 * services first. list, save and remove reject with "unavailable" when it is missing, while status
 * still resolves with available false. Entries need keys matching KEY and at most 4096 UTF-8
 * bytes, checked on save and again when listing. save stores data only after Block Store reports
 * end-to-end encryption. shareFile and the shared callback work together through the volatile
 * chosen flag and the guard cache directory, which load also empties when the plugin starts.
 */
package com.midanix.inolah;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.DeleteBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

// Android cloud-backup bridge (Google Block Store).
@CapacitorPlugin(name = "InolahCloudBackup")
public class InolahCloudBackupPlugin extends Plugin {
    /**
     * Upper bound in UTF-8 bytes for one Block Store entry; save rejects larger data, and list
     * silently drops stored values outside 1 to 4096 bytes.
     */
    private static final int MAX_BYTES = 4096;
    /**
     * Only keys of exactly this shape are written, deleted or listed: the fixed prefix plus 16
     * lowercase hex digits; uppercase hex or a 15-digit suffix fails the anchored match.
     */
    private static final Pattern KEY =
        Pattern.compile("^inolah\\.backup\\.[0-9a-f]{16}$");
    /**
     * Export names have 1 to 80 characters from letters, digits, dot, underscore and hyphen, then
     * the ".inolah" suffix; no path separator is allowed, so the target file stays directly inside
     * the guard directory.
     */
    private static final Pattern FILE_NAME =
        Pattern.compile("^[A-Za-z0-9._-]{1,80}\\.inolah$");

    /**
     * Only ConnectionResult.SUCCESS counts; any other result, such as services missing or needing
     * an update, is treated as unavailable.
     */
    private boolean playOk() {
        return GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;
    }

    /**
     * A client bound to the plugin context is obtained on each use rather than kept in a field.
     */
    private BlockstoreClient client() {
        return Blockstore.getClient(getContext());
    }

    @PluginMethod
    public void status(PluginCall call) {
        // status resolves instead of rejecting when Play services are missing, so the caller
        // always gets the same three fields.
        if (!playOk()) {
            JSObject ret = new JSObject();
            ret.put("available", false);
            ret.put("kind", "google");
            ret.put("e2e", false);
            call.resolve(ret);
            return;
        }
        // available stays true here; e2e is true only for an explicit TRUE answer, and a null
        // answer or a failed query both give false.
        client().isEndToEndEncryptionAvailable()
            .addOnSuccessListener(enabled -> {
                JSObject ret = new JSObject();
                ret.put("available", true);
                ret.put("kind", "google");
                ret.put("e2e", Boolean.TRUE.equals(enabled));
                call.resolve(ret);
            })
            .addOnFailureListener(e -> {
                JSObject ret = new JSObject();
                ret.put("available", true);
                ret.put("kind", "google");
                ret.put("e2e", false);
                call.resolve(ret);
            });
    }

    @PluginMethod
    public void list(PluginCall call) {
        if (!playOk()) {
            call.reject("unavailable", "unavailable");
            return;
        }
        // setRetrieveAll returns every entry the app has stored, so entries whose keys do not
        // match KEY are filtered out in the loop below.
        RetrieveBytesRequest request = new RetrieveBytesRequest.Builder()
            .setRetrieveAll(true)
            .build();
        client().retrieveBytes(request)
            .addOnSuccessListener(response -> {
                JSArray items = new JSArray();
                Map<String, RetrieveBytesResponse.BlockstoreData> map =
                    response.getBlockstoreDataMap();
                for (Map.Entry<String, RetrieveBytesResponse.BlockstoreData> entry : map.entrySet()) {
                    byte[] bytes = entry.getValue().getBytes();
                    // Non-matching keys and empty or oversized values are skipped one by one
                    // instead of failing the whole listing.
                    if (!KEY.matcher(entry.getKey()).matches()) continue;
                    if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) continue;
                    JSObject item = new JSObject();
                    item.put("key", entry.getKey());
                    // Values are decoded as UTF-8, the same encoding save uses when it stores
                    // them.
                    item.put("data", new String(bytes, StandardCharsets.UTF_8));
                    items.put(item);
                }
                JSObject ret = new JSObject();
                ret.put("items", items);
                call.resolve(ret);
            })
            .addOnFailureListener(e -> call.reject("failed", "failed"));
    }

    @PluginMethod
    public void save(PluginCall call) {
        // Missing options default to "", which fails the KEY match or the zero-length check, so
        // absent input is rejected as "bad input".
        String key = call.getString("key", "");
        String data = call.getString("data", "");
        byte[] bytes = data == null ? null : data.getBytes(StandardCharsets.UTF_8);
        if (key == null || !KEY.matcher(key).matches()) {
            call.reject("failed", "bad input");
            return;
        }
        // The limit counts UTF-8 bytes, not characters: 2000 characters that take 3 bytes each
        // come to 6000 bytes and are rejected.
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) {
            call.reject("failed", "bad input");
            return;
        }
        // Input is validated before Play services are checked, so bad input reports "bad input"
        // even on a device without them.
        if (!playOk()) {
            call.reject("unavailable", "unavailable");
            return;
        }
        BlockstoreClient c = client();
        c.isEndToEndEncryptionAvailable()
            .addOnSuccessListener(enabled -> {
                // A null or false answer rejects with "no_e2e" and nothing is stored.
                if (!Boolean.TRUE.equals(enabled)) {
                    call.reject("no_e2e", "no_e2e");
                    return;
                }
                // setShouldBackupToCloud(true) asks Block Store to include this entry in the
                // device's cloud backup, not only in local storage.
                StoreBytesData store = new StoreBytesData.Builder()
                    .setKey(key)
                    .setBytes(bytes)
                    .setShouldBackupToCloud(true)
                    .build();
                // Resolves with no payload once storing succeeds; both a storage failure and a
                // failed encryption query reject as "failed".
                c.storeBytes(store)
                    .addOnSuccessListener(res -> call.resolve())
                    .addOnFailureListener(e -> call.reject("failed", "failed"));
            })
            .addOnFailureListener(e -> call.reject("failed", "failed"));
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = call.getString("key", "");
        if (key == null || !KEY.matcher(key).matches()) {
            call.reject("failed", "bad input");
            return;
        }
        if (!playOk()) {
            call.reject("unavailable", "unavailable");
            return;
        }
        // Deletes exactly one key per call, the one validated above.
        DeleteBytesRequest request = new DeleteBytesRequest.Builder()
            .setKeys(Collections.singletonList(key))
            .build();
        client().deleteBytes(request)
            .addOnSuccessListener(deleted -> {
                JSObject ret = new JSObject();
                // removed is true only when Block Store returns TRUE; a null or false result
                // yields false.
                ret.put("removed", Boolean.TRUE.equals(deleted));
                call.resolve(ret);
            })
            .addOnFailureListener(e -> call.reject("failed", "failed"));
    }

    /**
     * Written by the chooser's broadcast receiver and read by the polling runnable in shared;
     * volatile makes each write visible to the other thread. It is reset at the start of every
     * share.
     */
    private volatile boolean chosen = false;
    /**
     * Created and registered on the first share only; later shares reuse it. Unregistered when
     * the plugin is destroyed.
     */
    private BroadcastReceiver receiver;

    // Writes the .inolah export to a single cache file and offers it through
    // the system share sheet with FileProvider read access. The chooser sends
    // a broadcast that sets `chosen` when the user picks a target; `shared`
    // then polls for it for a bounded time.
    @PluginMethod
    public void shareFile(PluginCall call) {
        String name = call.getString("name", "");
        String data = call.getString("data", "");
        byte[] bytes = data == null ? null : data.getBytes(StandardCharsets.UTF_8);
        if (name == null || !FILE_NAME.matcher(name).matches()) {
            call.reject("failed", "bad input");
            return;
        }
        // Exports may be up to 8,000,000 UTF-8 bytes, far above the 4096-byte Block Store limit.
        if (bytes == null || bytes.length == 0 || bytes.length > 8_000_000) {
            call.reject("failed", "bad input");
            return;
        }
        try {
            // Exports live in the guard subdirectory of the app cache; getUriForFile below throws
            // if the FileProvider path configuration does not cover it, which ends in the "share"
            // rejection.
            File dir = new File(getContext().getCacheDir(), "guard");
            if (!dir.exists() && !dir.mkdirs()) {
                call.reject("failed", "write");
                return;
            }
            // Earlier exports are deleted first, so the directory normally holds just the new
            // file; failed deletes are ignored.
            File[] stale = dir.listFiles();
            if (stale != null) for (File old : stale) old.delete();
            File target = new File(dir, name);
            // try-with-resources closes the stream before the Uri is handed out; a write error
            // falls to the catch and rejects with "share".
            try (FileOutputStream out = new FileOutputStream(target)) {
                out.write(bytes);
            }
            // The authority is the package name plus ".fileprovider" and must match the app's
            // declared provider, otherwise this throws and the call rejects with "share".
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                target);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/octet-stream");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_TITLE, name);
            // Setting the Uri as ClipData as well lets the read-grant flag cover it when the send
            // intent is launched through the chooser.
            send.setClipData(ClipData.newRawUri("", uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Reset before the chooser opens so a pick from an earlier share cannot make this one
            // report done.
            chosen = false;
            String action = getContext().getPackageName() + ".GUARD_SHARED";
            // Registered once and not exported, so only in-app broadcasts reach it; the
            // PendingIntent's explicit package targets this app to match.
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        chosen = true;
                    }
                };
                ContextCompat.registerReceiver(
                    getContext(),
                    receiver,
                    new IntentFilter(action),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            // Request code 7 with FLAG_UPDATE_CURRENT makes every share reuse one PendingIntent;
            // FLAG_MUTABLE lets the system fill in the chosen target when it fires the broadcast.
            PendingIntent pending = PendingIntent.getBroadcast(
                getContext(),
                7,
                new Intent(action).setPackage(getContext().getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // Passing the IntentSender makes the system broadcast the action when the user picks a
            // target; cancelling sends nothing, so chosen stays false.
            Intent chooser = Intent.createChooser(send, name, pending.getIntentSender());
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The activity result is routed by name to the shared callback below.
            startActivityForResult(call, chooser, "shared");
        } catch (Exception e) {
            call.reject("failed", "share");
        }
    }

    /**
     * The result code is not used; "done" comes only from the chosen flag. The broadcast can
     * arrive after the activity result, so this polls every 200 ms for up to 4000 ms. The cache is
     * then cleared after 300,000 ms (5 minutes) if a target was chosen, giving it time to read the
     * file, or after 60,000 ms if not. A file that a later share wrote is left to that share's
     * cleanup.
     */
    @ActivityCallback
    private void shared(PluginCall call, ActivityResult result) {
        // A null call means there is no saved call to resolve, so nothing is scheduled.
        if (call == null) return;
        Handler handler = new Handler(Looper.getMainLooper());
        // The deadline uses uptime rather than wall-clock time, so a clock change cannot shorten
        // or stretch the wait.
        long deadline = SystemClock.uptimeMillis() + 4000;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The first check runs right away, so a broadcast that arrived earlier resolves at
                // once; otherwise checks repeat at about 0, 200, 400 ms and so on, and the first
                // run at or after 4000 ms resolves with done false.
                if (chosen || SystemClock.uptimeMillis() >= deadline) {
                    boolean done = chosen;
                    JSObject ret = new JSObject();
                    ret.put("done", done);
                    call.resolve(ret);
                    File dir = new File(getContext().getCacheDir(), "guard");
                    // The cutoff is wall-clock time because it is compared with lastModified; only
                    // files written at or before this moment are deleted when the delayed task
                    // runs.
                    long cutoff = System.currentTimeMillis();
                    handler.postDelayed(() -> {
                        File[] files = dir.listFiles();
                        if (files != null) for (File f : files) if (f.lastModified() <= cutoff) f.delete();
                    }, done ? 300_000 : 60_000);
                    return;
                }
                // Re-posts this same runnable, so the deadline captured above is shared by every
                // check.
                handler.postDelayed(this, 200);
            }
        });
    }

    @Override
    public void load() {
        // Clears leftovers when the plugin starts, because delayed cleanups posted to the handler
        // are lost if the process ends.
        File dir = new File(getContext().getCacheDir(), "guard");
        File[] stale = dir.listFiles();
        if (stale != null) for (File old : stale) old.delete();
    }

    @Override
    protected void handleOnDestroy() {
        // Unregisters only if a share registered the receiver; setting it to null lets a later
        // share register a new one.
        if (receiver != null) getContext().unregisterReceiver(receiver);
        receiver = null;
    }
}
