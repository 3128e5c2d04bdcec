package com.google.android.gms.auth.blockstore;

/** Stand-in for Block Store's entry to store (Google Play services): a key and its bytes. */
public class StoreBytesData {
  final String key;
  final byte[] bytes;

  StoreBytesData(String key, byte[] bytes) {
    this.key = key;
    this.bytes = bytes;
  }

  public static final class Builder {
    private String key;
    private byte[] bytes;

    public Builder setKey(String key) {
      this.key = key;
      return this;
    }

    public Builder setBytes(byte[] bytes) {
      this.bytes = bytes;
      return this;
    }

    /**
     * Ignored here; Block Store backs such entries up to the cloud.
     */
    public Builder setShouldBackupToCloud(boolean cloud) {
      return this;
    }

    public StoreBytesData build() {
      return new StoreBytesData(key, bytes);
    }
  }
}
