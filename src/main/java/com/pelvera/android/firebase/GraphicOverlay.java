package com.pelvera.android.firebase;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view over the camera preview that draws the graphics of the last processed frame, scaled from the
 * frame's size to the view's. It also carries what a processor reports to: the results adapter and the
 * file for the matched image.
 */
public class GraphicOverlay extends View {

    public ResultsAdapter resultsAdapter;
    public String filepath;

    private final List<Graphic> graphics = new ArrayList<>();
    private int imageWidth, imageHeight;

    public GraphicOverlay(Context context) {
        super(context);
    }

    /**
     * Size of the frames whose coordinates the graphics are given in.
     */
    public synchronized void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public synchronized void clear() {
        graphics.clear();
        postInvalidate();
    }

    public synchronized void add(Graphic graphic) {
        graphics.add(graphic);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Graphic graphic : graphics) {
            graphic.draw(canvas);
        }
    }

    /**
     * One item drawn on the overlay, given in frame coordinates.
     */
    public abstract static class Graphic {

        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            return overlay.imageWidth == 0 ? x : x * overlay.getWidth() / overlay.imageWidth;
        }

        public float translateY(float y) {
            return overlay.imageHeight == 0 ? y : y * overlay.getHeight() / overlay.imageHeight;
        }
    }
}
