/*
 * Scans QR codes from the camera preview and returns the first decoded text as the result, under
 * the "text" extra. onCreate builds the screen in code, taking its labels from the "hint" and
 * "close" extras. onStart opens the camera and onStop releases it, while the surface callbacks
 * track where to draw. The preview starts only once both camera and surface exist. Each frame is
 * decoded as it arrives: a hit sets RESULT_OK and finishes, and the close button sets
 * RESULT_CANCELED.
 */
package com.midanix.inolah;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

public class ScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
  private final MultiFormatReader reader = new MultiFormatReader();
  private Camera camera;
  private Camera.Size size;
  private SurfaceHolder surface;

  @Override
  protected void onCreate(Bundle s) {
    super.onCreate(s);
    // The hint limits decoding to QR codes. decodeWithState below keeps these hints, whereas a
    // plain decode call would clear them.
    reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE)));
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    SurfaceView preview = new SurfaceView(this);
    preview.getHolder().addCallback(this);
    root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    LinearLayout controls = new LinearLayout(this);
    controls.setOrientation(LinearLayout.VERTICAL);
    TextView hint = new TextView(this);
    hint.setText(getIntent().getStringExtra("hint"));
    hint.setTextColor(Color.WHITE);
    hint.setTextSize(16);
    hint.setGravity(Gravity.CENTER);
    hint.setPadding(32, 32, 32, 32);
    // A height of zero with weight 1 gives the hint all the height the button leaves, so its
    // centred text sits in the middle of that space.
    controls.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    Button close = new Button(this);
    close.setText(getIntent().getStringExtra("close"));
    close.setOnClickListener(v -> {
      setResult(RESULT_CANCELED);
      finish();
    });
    LinearLayout.LayoutParams at = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    at.gravity = Gravity.CENTER_HORIZONTAL;
    at.bottomMargin = 48;
    controls.addView(close, at);
    // Padding the controls by the system bar insets keeps the hint and button clear of the status
    // and navigation bars, while the preview behind still fills the screen. The insets are
    // returned unconsumed.
    ViewCompat.setOnApplyWindowInsetsListener(controls, (v, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });
    root.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
  }

  @Override
  protected void onStart() {
    super.onStart();
    try {
      // Camera.open returns null when there is no back camera and throws when the camera is busy
      // or blocked. Both cases leave camera null, and the screen then shows only its controls.
      camera = Camera.open();
    } catch (RuntimeException e) {
      camera = null;
    }
    if (camera == null) return;
    // Read once per open, so onPreviewFrame knows the frame's width and height.
    size = camera.getParameters().getPreviewSize();
    camera.setDisplayOrientation(90);
    camera.setPreviewCallback(this);
    startPreview();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (camera == null) return;
    // The callback is cleared first so that no frame arrives for a camera that is being released.
    camera.setPreviewCallback(null);
    camera.stopPreview();
    camera.release();
    camera = null;
  }

  /**
   * Called from both onStart and surfaceCreated. The guard makes whichever comes first a no-op.
   */
  private void startPreview() {
    if (camera == null || surface == null) return;
    try {
      camera.setPreviewDisplay(surface);
      camera.startPreview();
    } catch (Exception ignored) {}
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    surface = holder;
    startPreview();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    surface = null;
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera cam) {
    // Frames keep arriving after finish() until onStop clears the callback. This check stops a
    // second decode from overwriting the result.
    if (isFinishing()) return;
    try {
      // Only the luminance plane is read. With the default NV21 format, the first width*height
      // bytes are the Y values, for example 307200 bytes for a 640x480 preview. The display
      // rotation does not apply to these bytes, so the whole unrotated frame is scanned.
      String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
        new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
      setResult(RESULT_OK, new Intent().putExtra("text", text));
      finish();
    } catch (ReaderException ignored) {
    } finally {
      // Clears the reader's state after every frame, whether decoding succeeded or threw.
      reader.reset();
    }
  }
}
