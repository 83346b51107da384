package vn.edu.jalvovo.uitanpr.models;

import android.graphics.Bitmap;

import org.opencv.core.Point;

/**
 * Existence of this class is to store centroid after calculating on org.opencv.Mat
 *
 * Avoids messing up with variables
 *
 * Mainly to sort centroids from left to right. and top to bottom
 *
 */
public class BitmapWithCentroid implements Comparable<BitmapWithCentroid>{
    Point centroid;
    Bitmap bitmap;

    public BitmapWithCentroid(Bitmap bitmap, Point centroid) {
        this.centroid = centroid;
        this.bitmap = bitmap;
    }

    public Point getCentroid() {
        return centroid;
    }

    public void setCentroid(Point centroid) {
        this.centroid = centroid;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Centroids within 30 px vertically count as one row and are ordered by x; otherwise they are
     * ordered by y.
     */
    @Override
    public int compareTo(BitmapWithCentroid b) {
        int mark;
        // assume that two characters are on the same row if they are not more than 30px apart.
        if(Math.abs(this.centroid.y-b.centroid.y) <= 30) {
            // Within a row, characters are ordered by their exact x coordinate.
            mark = Double.compare(this.centroid.x, b.centroid.x);
        } else {
            mark = (int) (this.centroid.y - b.centroid.y);
        }
        return mark;
    }

    public String toString() {
        return "Toa do: "+this.centroid.x + "x" + this.centroid.y;
    }
}
