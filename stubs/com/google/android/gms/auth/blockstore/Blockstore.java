package com.google.android.gms.auth.blockstore;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' Block Store: entries are kept on the device per key (the
 * app's own preferences file), and end-to-end encryption is reported as the device's secure lock
 * screen. Results come as real Tasks.
 */
public final class Blockstore {
  private Blockstore() {}

  public static BlockstoreClient getClient(Context context) {
    Context app = context.getApplicationContext();
    SharedPreferences store = app.getSharedPreferences("blockstore", Context.MODE_PRIVATE);
    return new BlockstoreClient() {
      @Override
      public Task<Boolean> isEndToEndEncryptionAvailable() {
        return Tasks.forResult(app.getSystemService(KeyguardManager.class).isDeviceSecure());
      }

      @Override
      public Task<Integer> storeBytes(StoreBytesData data) {
        // No limit on entry size or entry count is kept here, unlike Block Store.
        store.edit().putString(data.key, Base64.encodeToString(data.bytes, Base64.NO_WRAP)).commit();
        return Tasks.forResult(data.bytes.length);
      }

      @Override
      public Task<RetrieveBytesResponse> retrieveBytes(RetrieveBytesRequest request) {
        Map<String, RetrieveBytesResponse.BlockstoreData> all = new HashMap<>();
        // Without retrieveAll the map comes back empty; Block Store would return the requested
        // keys.
        if (request.retrieveAll)
          for (Map.Entry<String, ?> e : store.getAll().entrySet())
            all.put(e.getKey(), new RetrieveBytesResponse.BlockstoreData(Base64.decode((String) e.getValue(), Base64.NO_WRAP)));
        return Tasks.forResult(new RetrieveBytesResponse(all));
      }

      @Override
      public Task<Boolean> deleteBytes(DeleteBytesRequest request) {
        boolean deleted = false;
        SharedPreferences.Editor edit = store.edit();
        for (String key : request.keys) {
          deleted |= store.contains(key);
          edit.remove(key);
        }
        edit.commit();
        return Tasks.forResult(deleted);
      }
    };
  }
}
