package com.midanix.inolah.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for a documents provider behind the system document picker: each document is a file
 * named by the uri's last segment; it answers DISPLAY_NAME and opens the file for reading or
 * writing ("wt" truncates).
 */
public final class Documents extends ContentProvider {
  public static final String AUTHORITY = "com.midanix.inolah.test.documents";

  public static Uri uri(String name) {
    return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("document").appendPath(name).build();
  }

  private File file(Uri uri) {
    File dir = new File(getContext().getFilesDir(), "documents");
    dir.mkdirs();
    return new File(dir, uri.getLastPathSegment());
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    // Ignores the projection and returns only DISPLAY_NAME, with no SIZE column.
    MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
    c.addRow(new Object[] { uri.getLastPathSegment() });
    return c;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String getType(Uri uri) {
    // One fixed type for every uri, whatever the file holds.
    return "application/octet-stream";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return file(uri).delete() ? 1 : 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
