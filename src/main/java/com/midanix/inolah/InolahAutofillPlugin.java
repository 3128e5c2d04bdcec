/*
 * Exposes the autofill store to the web layer. status reports platform support, whether an
 * autofill service is enabled, and whether a store file exists. store and clear write or delete
 * that file, and settings opens the system screen for choosing this app as the autofill service.
 */
package com.midanix.inolah;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.autofill.AutofillManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "InolahAutofill")
public class InolahAutofillPlugin extends Plugin {
  private AutofillManager am() {
    return getContext().getSystemService(AutofillManager.class);
  }

  @PluginMethod
  public void status(PluginCall call) {
    AutofillManager manager = am();
    JSObject result = new JSObject();
    result.put("can", manager != null && manager.isAutofillSupported());
    result.put("on", manager != null && manager.hasEnabledAutofillServices());
    result.put("kept", AutofillStore.has(getContext()));
    call.resolve(result);
  }

  @PluginMethod
  public void store(PluginCall call) {
    String data = call.getString("data", "[]");
    // Only a shape check: the text must start with "[" after trimming and be at most 2,000,000
    // characters. It is not parsed here, so malformed JSON is saved and only fails later in the
    // activity.
    if (data == null || data.length() > 2_000_000 || !data.trim().startsWith("[")) {
      call.reject("failed", "bad input");
      return;
    }
    try {
      AutofillStore.save(getContext(), data);
      call.resolve();
    } catch (Exception e) {
      call.reject("failed", "store");
    }
  }

  @PluginMethod
  public void clear(PluginCall call) {
    AutofillStore.clear(getContext());
    call.resolve();
  }

  @PluginMethod
  public void settings(PluginCall call) {
    try {
      // The package URI points the system picker at this app's service.
      getActivity().startActivity(new Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE).setData(Uri.parse("package:" + getContext().getPackageName())));
      call.resolve();
    } catch (Exception e) {
      call.reject("failed", "settings");
    }
  }
}
