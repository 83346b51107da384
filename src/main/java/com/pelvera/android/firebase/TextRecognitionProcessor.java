/*
 * Runs on-device text recognition on images and, for each recognized text block, picks the line
 * with the largest area inside the inherited crop rectangle, plus the line right after it when
 * that one is close below and big enough. detectInImage passes each image to one recognizer, which
 * stop later closes. onSuccess clears the overlay, adds a TextGraphic for every element of the
 * chosen lines, and sends their joined text to the overlay's results adapter when one is set. The
 * inherited fields widthR, heightR and crop scale line boxes and filter them by position.
 */
package com.pelvera.android.firebase;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

public class TextRecognitionProcessor extends VisionProcessorBase<FirebaseVisionText> {

    private static final String TAG = "TextRecProc";

    /**
     * Created once in the constructor and shared by every call to detectInImage until stop closes
     * it.
     */
    private final FirebaseVisionTextRecognizer detector;

    public TextRecognitionProcessor() {
        detector = FirebaseVision.getInstance().getOnDeviceTextRecognizer();
    }

    @Override
    public void stop() {
        try {
            // A failed close is only logged, so stop never throws.
            this.detector.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception thrown while trying to close Text Detector: " + e);
        }
    }

    @Override
    protected Task<FirebaseVisionText> detectInImage(FirebaseVisionImage image) {
        return detector.processImage(image);
    }

    @Override
    protected void onSuccess(Bitmap bitmap, @NonNull FirebaseVisionText results,
                             @NonNull FrameMetadata frameMetadata,
                             @NonNull GraphicOverlay graphicOverlay) {
        // Graphics from the previous frame are removed first; the single postInvalidate at the end
        // then redraws everything added for this result.
        graphicOverlay.clear();
        List<FirebaseVisionText.TextBlock> blocks = results.getTextBlocks();
        for (int i = 0; i < blocks.size(); i++) {
            List<FirebaseVisionText.Line> lines = blocks.get(i).getLines();
            //Texto final
            String text1 = "",
                    text2 = "";

            // Ratios that map bitmap pixels into the crop's coordinate space, e.g. widthR 1080
            // over a 540-pixel-wide bitmap gives 2, so a box edge at x=100 becomes 200.
            double dScaleX = this.widthR / bitmap.getWidth(),
                    dScaleY = this.heightR / bitmap.getHeight();
            //Obtenemos la línea de mayor área
            long areaMayor = 0;
            // lineMayor is the largest qualifying line so far; lineSegunda is the line paired with
            // it and is reset each time a larger line takes over.
            FirebaseVisionText.Line lineMayor = null,
                    lineSegunda = null;
            for (int j = 0; j < lines.size(); j++) {
                Rect realRect = lines.get(j).getBoundingBox();
                Rect rect = new Rect((int) (realRect.left * dScaleX), (int) (realRect.top * dScaleY), (int) (realRect.right * dScaleX), (int) (realRect.bottom * dScaleY));
                // With no crop every line qualifies; otherwise only lines whose scaled centre lies
                // inside the crop.
                if (this.crop == null || this.crop.contains(rect.centerX(), rect.centerY())) {
                    // The area is computed in long so that width times height cannot overflow int.
                    long area = (long) rect.width() * rect.height();
                    // Strict comparison keeps the earlier line on ties, and since areaMayor starts
                    // at 0 a zero-area line is never chosen.
                    if (area > areaMayor) {
                        areaMayor = area;
                        lineMayor = lines.get(j);
                        lineSegunda = null;
                        //Segunda línea, si está justo debajo y es suficientemente grande
                        if (j + 1 < lines.size()) {
                            FirebaseVisionText.Line nextLine = lines.get(j + 1);
                            Rect nextRealRect = nextLine.getBoundingBox();
                            Rect nextRect = new Rect((int) (nextRealRect.left * dScaleX), (int) (nextRealRect.top * dScaleY), (int) (nextRealRect.right * dScaleX), (int) (nextRealRect.bottom * dScaleY));
                            long nextArea = (long) nextRect.width() * nextRect.height();
                            // The next line pairs when its top is less than 20 units below this
                            // line's bottom (overlap gives a negative gap) and its area exceeds a
                            // fifth of this one, e.g. areaMayor 5000 needs more than 1000; the
                            // next line is not checked against the crop.
                            if (nextRect.top - rect.bottom < 20 && nextArea > areaMayor / 5) {
                                // Incrementing j as well skips the paired line as a candidate, so
                                // it cannot become lineMayor on the next pass.
                                lineSegunda = nextLine;
                                // La segunda línea ya está emparejada, se salta
                                j++;
                            }
                        }
                    }
                }
            }

            // Stays null when no line of the block is inside the crop or every qualifying line has
            // zero area, and then nothing is drawn or reported for this block.
            if (lineMayor != null) {
                List<FirebaseVisionText.Element> elements = lineMayor.getElements();
                for (int k = 0; k < elements.size(); k++) {
                    // Uses the white default constructor, so all chosen elements share one colour.
                    GraphicOverlay.Graphic textGraphic = new TextGraphic(graphicOverlay, elements.get(k));
                    graphicOverlay.add(textGraphic);
                }
                text1 = lineMayor.getText().trim();
                // Spaces and hyphens are stripped only when there is an adapter, which is the only
                // place text1 is used.
                if (graphicOverlay.resultsAdapter != null) {
                    text1 = text1.replaceAll(" ", "");
                    text1 = text1.replaceAll("-", "");
                }
                if (lineSegunda != null) {
                    List<FirebaseVisionText.Element> elementsSegunda = lineSegunda.getElements();
                    for (int k = 0; k < elementsSegunda.size(); k++) {
                        GraphicOverlay.Graphic textGraphic = new TextGraphic(graphicOverlay, elementsSegunda.get(k));
                        graphicOverlay.add(textGraphic);
                    }
                    text2 = lineSegunda.getText().trim();
                    if (graphicOverlay.resultsAdapter != null) {
                        text2 = text2.replaceAll(" ", "");
                        text2 = text2.replaceAll("-", "");
                    }
                }
                //Enviamos el resultado
                if (graphicOverlay.resultsAdapter != null) {
                    // One entry per block that has a chosen line, joined without a separator, e.g.
                    // "AB-12" and "CD 34" give "AB12CD34".
                    graphicOverlay.resultsAdapter.addNew(text1 + text2);
                }
            }

        }
        graphicOverlay.postInvalidate();
    }

    @Override
    protected void onFailure(@NonNull Exception e) {
        Log.w(TAG, "Text detection failed." + e);
    }

    /**
     * Orders lines by ascending area of their unscaled bounding boxes; products are taken in long,
     * and Long.signum reduces the difference to -1, 0 or 1.
     */
    static class CompareLinesByArea implements Comparator<FirebaseVisionText.Line> {

        @Override
        public int compare(FirebaseVisionText.Line line1, FirebaseVisionText.Line line2) {
            long area1 = ((long) line1.getBoundingBox().width() * line1.getBoundingBox().height());
            long area2 = ((long) line2.getBoundingBox().width() * line2.getBoundingBox().height());
            return Long.signum(area1 - area2);
        }
    }
}
