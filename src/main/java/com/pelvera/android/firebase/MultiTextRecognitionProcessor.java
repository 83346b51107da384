/*
 * Runs on-device text recognition on camera frames and tests every recognized line against each
 * configured regular expression. Matches are stored by key in the overlay's results adapter. Once
 * the number of stored results equals the number of patterns, the frame is cropped and written to
 * the overlay's file path, the full recognized text is added, and the results map is broadcast
 * locally as "OcrRegexActivityResults". Until then each line's elements are drawn on the overlay,
 * red if any pattern matched that line and white otherwise.
 */
package com.pelvera.android.firebase;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Processor that matches recognized text lines against regular expressions. */
public class MultiTextRecognitionProcessor
    extends VisionProcessorBase<FirebaseVisionText> {
  private static final String TAG = "TextRecProc";

  private final FirebaseVisionTextRecognizer detector;
  /**
   * Keys come from the constructor map; each value is compiled once here, so an invalid regex
   * throws during construction.
   */
  Map<String, Pattern> options = new HashMap<>();
  /**
   * Becomes true once the results map holds as many entries as there are patterns.
   */
  public boolean doneMatch = false;

  public MultiTextRecognitionProcessor(Map<String, String> options) {
    for (Map.Entry<String, String> kv : options.entrySet()) {
      String key = kv.getKey();
      String value = kv.getValue();
      this.options.put(key, Pattern.compile(value));
    }

    // The recognizer is created here and released in stop().
    detector = FirebaseVision.getInstance().getOnDeviceTextRecognizer();
  }

  @Override
  public void stop() {
    try {
      detector.close();
    } catch (IOException e) {
      Log.e(TAG, "Exception thrown while trying to close Text Detector: " + e);
    }
  }

  @Override
  protected Task<FirebaseVisionText> detectInImage(FirebaseVisionImage image) {
    return detector.processImage(image);
  }

  @Override
  protected void onSuccess(
      @NonNull Bitmap frame,
      @NonNull FirebaseVisionText results,
      @NonNull FrameMetadata frameMetadata,
      @NonNull GraphicOverlay graphicOverlay) {
    graphicOverlay.clear();
    List<FirebaseVisionText.TextBlock> blocks = results.getTextBlocks();
    for (int i = 0; i < blocks.size(); i++) {
      List<FirebaseVisionText.Line> lines = blocks.get(i).getLines();
      for (int j = 0; j < lines.size(); j++) {
        FirebaseVisionText.Line line = lines.get(j);
        int color = Color.WHITE;
          // A line is tested against every pattern, and each later match for the same key replaces
          // the value stored earlier.
          for(Map.Entry<String, Pattern> kv : this.options.entrySet()){
              String key = kv.getKey();
              Pattern value = kv.getValue();

              Matcher m = value.matcher(line.getText());

              if(m.find()){
                  color = Color.RED;
                  //found it
                  String sMatch = m.toMatchResult().group();
                  if(null != graphicOverlay.resultsAdapter){
                      graphicOverlay.resultsAdapter.results.put(key, sMatch);
                      // Completion is judged only by map size; with three patterns it turns true
                      // when a third distinct key is stored.
                      doneMatch = graphicOverlay.resultsAdapter.results.size() == this.options.size();
                      if (doneMatch) {

                          //make a cropped image file
                          FileOutputStream out = null;
                          String filepath = graphicOverlay.filepath;


                          // Create a file to save the image

                          File file = new File(filepath);
                          try {

                              out = new FileOutputStream(file);
                              // Crop coordinates are scaled from a widthR by heightR space to
                              // frame pixels; for example, crop.left 100, frame width 1280 and
                              // widthR 640 give 200. The bottom edge is extended by 40 pixels.
                              Rect bBox = new Rect(
                                      (int)(  (double)(crop.left * frame.getWidth()) / widthR),
                                      (int)(  (double)(crop.top * frame.getHeight()) / heightR),
                                      (int)(  (double)(crop.right * frame.getWidth()) / widthR),
                                      (int)(  (double)(crop.bottom * frame.getHeight()) / heightR) + 40);

                              frame = (frame.createBitmap(frame, bBox.left, bBox.top, bBox.width(), bBox.height() ));
                              frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
                              out.flush();
                              // The path is recorded only after the cropped image has been
                              // compressed and flushed.
                              graphicOverlay.resultsAdapter.results.put("filepath", graphicOverlay.filepath);

                          } catch (IOException e) {
                              Log.e(TAG, "Failed to write cropped image: " + e);
                              // On a write failure the file is removed and no "filepath" entry is
                              // added, but the results are still broadcast below.
                              file.delete();
                          } finally {
                              try {
                                  if (out != null) {
                                      out.close();
                                  }
                              } catch (IOException e) {
                                  e.printStackTrace();
                              }
                          }

                          // Every block's text is joined, each one prefixed by a space, so the
                          // string starts with a space.
                          String alltext = "";
                          for (int q = 0; q < blocks.size(); q++) {
                              alltext += " " + blocks.get(q).getText();
                          }
                          graphicOverlay.resultsAdapter.results.put("alltext", alltext);

                          Context ctx = graphicOverlay.getContext();
                          Intent resultsIntent = new Intent("OcrRegexActivityResults");
                          resultsIntent.putExtra("results", graphicOverlay.resultsAdapter.results);
                          // Returning here stops the rest of this frame, so no further graphics
                          // are added and postInvalidate is skipped after the overlay was cleared.
                          LocalBroadcastManager.getInstance(ctx.getApplicationContext()).sendBroadcast(resultsIntent);
                          return;
                      }
                  }
              }
          }

          List<FirebaseVisionText.Element> elements = line.getElements();
        for (int k = 0; k < elements.size(); k++) {
          FirebaseVisionText.Element element = elements.get(k);
          // Each element is drawn in its line's colour, so a whole line shows red when any pattern
          // matched it.
          TextGraphic textGraphic = new TextGraphic(graphicOverlay, element, color);
          graphicOverlay.add(textGraphic);
        }
      }
    }
    // postInvalidate asks for a redraw without needing to be on the UI thread.
    graphicOverlay.postInvalidate();
  }

  @Override
  protected void onFailure(@NonNull Exception e) {
    // Failures are only logged, and the overlay keeps whatever it last showed.
    Log.w(TAG, "Text detection failed." + e);
  }

  /**
   * Orders lines by bounding-box area, smallest first; the areas are computed as long so large
   * boxes cannot overflow int, and signum reduces the difference to -1, 0 or 1.
   */
  static class CompareLinesByArea implements Comparator<FirebaseVisionText.Line> {
    @Override
    public int compare(FirebaseVisionText.Line l1, FirebaseVisionText.Line l2) {
      return Long.signum(
          (long) l1.getBoundingBox().width() * l1.getBoundingBox().height()
              - (long) l2.getBoundingBox().width() * l2.getBoundingBox().height());
    }
  }
}
