package com.google.android.gms.auth.blockstore;

import java.util.Map;

/** Stand-in for Block Store's retrieve response (Google Play services): the entries by key. */
public class RetrieveBytesResponse {
  private final Map<String, BlockstoreData> map;

  RetrieveBytesResponse(Map<String, BlockstoreData> map) {
    this.map = map;
  }

  public Map<String, BlockstoreData> getBlockstoreDataMap() {
    return map;
  }

  public static class BlockstoreData {
    private final byte[] bytes;

    BlockstoreData(byte[] bytes) {
      this.bytes = bytes;
    }

    public byte[] getBytes() {
      return bytes;
    }
  }
}
