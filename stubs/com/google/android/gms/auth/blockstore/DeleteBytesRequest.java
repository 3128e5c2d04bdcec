package com.google.android.gms.auth.blockstore;

import java.util.List;

/** Stand-in for Block Store's delete request (Google Play services): the keys to delete. */
public class DeleteBytesRequest {
  final List<String> keys;

  DeleteBytesRequest(List<String> keys) {
    this.keys = keys;
  }

  /**
   * No setDeleteAll here, unlike Block Store's builder.
   */
  public static final class Builder {
    private List<String> keys;

    public Builder setKeys(List<String> keys) {
      this.keys = keys;
      return this;
    }

    public DeleteBytesRequest build() {
      return new DeleteBytesRequest(keys);
    }
  }
}
