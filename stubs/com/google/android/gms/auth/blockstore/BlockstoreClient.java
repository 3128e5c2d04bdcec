package com.google.android.gms.auth.blockstore;

import com.google.android.gms.tasks.Task;

/** Stand-in for Google Play services' Block Store client: the calls the app makes. */
public interface BlockstoreClient {
  Task<Boolean> isEndToEndEncryptionAvailable();

  Task<Integer> storeBytes(StoreBytesData data);

  Task<RetrieveBytesResponse> retrieveBytes(RetrieveBytesRequest request);

  Task<Boolean> deleteBytes(DeleteBytesRequest request);
}
