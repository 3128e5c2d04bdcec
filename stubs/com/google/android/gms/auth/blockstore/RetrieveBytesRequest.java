package com.google.android.gms.auth.blockstore;

/** Stand-in for Block Store's retrieve request (Google Play services): every entry. */
public class RetrieveBytesRequest {
  final boolean retrieveAll;

  RetrieveBytesRequest(boolean retrieveAll) {
    this.retrieveAll = retrieveAll;
  }

  /**
   * No setKeys here, unlike Block Store's builder.
   */
  public static final class Builder {
    private boolean retrieveAll;

    public Builder setRetrieveAll(boolean all) {
      retrieveAll = all;
      return this;
    }

    public RetrieveBytesRequest build() {
      return new RetrieveBytesRequest(retrieveAll);
    }
  }
}
