/*
 * Checks MainActivity's start state: seven plugins registered, a working bridge, a hidden four-tab
 * bar and the light look taken from the kept preference.
 */
package com.midanix.inolah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.WindowInsetsControllerCompat;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startsWithPluginsAHiddenTabBarAndTheKeptLightMode() throws Exception {
    // Written before Page.start because it must be in place when the activity starts; apply()
    // updates the in-memory value at once, so the disk write need not finish first.
    RuntimeEnvironment.getApplication().getSharedPreferences("inolah", Context.MODE_PRIVATE)
      .edit().putBoolean("light", true).apply();
    Page page = Page.start();
    for (String name : new String[] { "InolahBiometric", "InolahSignIn", "InolahCloudBackup", "InolahBus",
        "InolahScanner", "InolahSyncFile", "InolahAutofill" })
      assertNotNull(name, page.activity.getBridge().getPlugin(name));
    // A round trip through the bridge, beyond checking that the plugin is registered.
    assertEquals(true, page.call("InolahSignIn", "status", "{}").getBoolean("success"));
    LinearLayout bar = page.bar();
    assertEquals(View.GONE, bar.getVisibility());
    assertEquals(4, bar.getChildCount());
    View decor = page.activity.getWindow().getDecorView();
    // The decor background must be a ColorDrawable, or this cast fails.
    assertEquals(Color.rgb(250, 250, 251), ((ColorDrawable) decor.getBackground()).getColor());
    assertTrue(new WindowInsetsControllerCompat(page.activity.getWindow(), decor).isAppearanceLightStatusBars());
    // Reaches the first tab's label by position, so the tab layout's child order matters.
    assertEquals(Color.rgb(11, 11, 13), ((TextView) ((LinearLayout) bar.getChildAt(0)).getChildAt(1)).getCurrentTextColor());
  }
}
