/*
 * Runs a camera scan for the web layer by launching ScannerActivity and returning the text it
 * reports. scan asks for CAMERA only when it is not already granted, and afterPermission continues
 * into open only after a grant. open passes shortened hint and close-label strings to the
 * activity, and scanned turns the activity result into either the text or a "cancelled" rejection.
 */
package com.midanix.inolah;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

// Native camera scanner hosted in ScannerActivity. CAMERA is requested only
// when a scan is asked for.
@CapacitorPlugin(
    name = "InolahScanner",
    permissions = {
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA })
    }
)
public class InolahScannerPlugin extends Plugin {

    @PluginMethod()
    public void scan(PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            requestPermissionForAlias("camera", call, "afterPermission");
            return;
        }
        open(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        // The state is read again after the prompt; anything other than GRANTED rejects with
        // "denied" and the scanner is not opened.
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            open(call);
        } else {
            call.reject("denied", "denied");
        }
    }

    private void open(PluginCall call) {
        Intent intent = new Intent(getContext(), ScannerActivity.class);
        String hint = call.getString("hint", "");
        String close = call.getString("close", "Close");
        // The hint is cut to its first 120 characters and the close label to 40; for example a
        // 200-character hint arrives as its first 120. A null value falls back to a default.
        intent.putExtra("hint", hint != null ? hint.substring(0, Math.min(hint.length(), 120)) : "");
        intent.putExtra("close", close != null ? close.substring(0, Math.min(close.length(), 40)) : "Close");
        startActivityForResult(call, intent, "scanned");
    }

    @ActivityCallback
    private void scanned(PluginCall call, ActivityResult result) {
        if (call == null) return;
        String text = result.getData() == null ? null : result.getData().getStringExtra("text");
        // A non-OK result code, missing result data, or null or empty text all reject the same way
        // as "cancelled".
        if (result.getResultCode() != Activity.RESULT_OK || text == null || text.isEmpty()) {
            call.reject("cancelled", "cancelled");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("text", text);
        call.resolve(ret);
    }
}
