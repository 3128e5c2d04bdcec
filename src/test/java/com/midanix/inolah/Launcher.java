/*
 * Renders the first screen after routing to "#/" and saves it as an image, so the start screen can
 * be inspected without a device.
 */
package com.midanix.inolah;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app the way the launcher does, under Robolectric, and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
  @Test
  public void start() throws Exception {
    Page page = Page.start();
    page.activity.busMessage("route", "#/");
    Page.idle();
    View decor = page.activity.getWindow().getDecorView();
    // NATIVE graphics mode makes drawing produce real pixels, and the bitmap takes the decor
    // view's laid-out size.
    Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(shot));
    // The path is relative to the working directory, and the target folder must already exist, or
    // the stream throws.
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
