/*
 * Forwards a key string and a value string from the web layer to MainActivity.busMessage, after
 * checking that both are present, that the value is at most 200,000 characters, and that the host
 * activity is MainActivity.
 */
package com.midanix.inolah;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "InolahBus")
public class InolahBusPlugin extends Plugin {
  // The message is handed to the activity on the UI thread.
  @PluginMethod
  public void post(PluginCall call) {
    String k = call.getString("k", "");
    String v = call.getString("v", "");
    if (k == null || v == null || v.length() > 200_000) {
      call.reject("failed", "bad input");
      return;
    }
    if (!(getActivity() instanceof MainActivity)) {
      call.reject("failed", "bad input");
      return;
    }
    MainActivity act = (MainActivity) getActivity();
    act.runOnUiThread(() -> act.busMessage(k, v));
    // Resolves as soon as the message is queued, before busMessage runs.
    call.resolve();
  }
}
