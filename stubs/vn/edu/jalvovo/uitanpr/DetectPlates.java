/*
 * Stand-in for the licence-plate detector of vn.edu.jalvovo.uitanpr (outside code not served by any
 * registry), over the served OpenCV API: a top-hat of the scene brings out bright regions smaller
 * than a plate-sized kernel, and the contours of its thresholded image whose minimum-area rectangle
 * has a plate's proportions and size become the candidates, largest first.
 */
package vn.edu.jalvovo.uitanpr;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;
import org.opencv.geometry.Geometry;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DetectPlates {
    // A plate is 2 to 6 times as wide as high, and at least 60x15 pixels.
    private static final double MIN_ASPECT_RATIO = 2.0, MAX_ASPECT_RATIO = 6.0;
    private static final double MIN_PLATE_WIDTH = 60, MIN_PLATE_HEIGHT = 15;

    /**
     * @param imgScene Scene in BGR colour, as Imgcodecs.imread(..., IMREAD_COLOR) gives it
     * @return Grey top-hat of the scene, with a kernel of a third of its width and a sixth of its height
     */
    public static Mat applyTopHat(Mat imgScene) {
        Mat imgGrayscale = toGrayscale(imgScene);
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT,
                new Size(Math.max(3, imgScene.cols() / 3), Math.max(3, imgScene.rows() / 6)));
        Mat imgTophat = new Mat();
        Imgproc.morphologyEx(imgGrayscale, imgTophat, Imgproc.MORPH_TOPHAT, kernel);
        kernel.release();
        imgGrayscale.release();
        return imgTophat;
    }

    /**
     * @param imgScene Scene in BGR colour
     * @param imgTophat Result of applyTopHat(imgScene)
     * @return Plate candidates, largest first; empty when none is found
     */
    public static ArrayList<PossiblePlate> detectPlatesInScene(Mat imgScene, Mat imgTophat) {
        ArrayList<PossiblePlate> plates = new ArrayList<PossiblePlate>();
        Mat imgGrayscale = toGrayscale(imgScene);
        Mat imgThresh = new Mat();
        Imgproc.threshold(imgTophat, imgThresh, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        // findContours may alter its input, so it works on a copy
        Mat imgContours = imgThresh.clone();
        Imgproc.findContours(imgContours, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        imgContours.release();
        hierarchy.release();

        Rect sceneBounds = new Rect(0, 0, imgScene.cols(), imgScene.rows());
        for (MatOfPoint contour : contours) {
            MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());
            RotatedRect rrLocation = Geometry.minAreaRect(contour2f);
            contour2f.release();
            contour.release();

            double width = Math.max(rrLocation.size.width, rrLocation.size.height);
            double height = Math.min(rrLocation.size.width, rrLocation.size.height);
            if (height < MIN_PLATE_HEIGHT || width < MIN_PLATE_WIDTH) continue;
            if (width / height < MIN_ASPECT_RATIO || width / height > MAX_ASPECT_RATIO) continue;

            Rect box = intersect(rrLocation.boundingRect(), sceneBounds);
            if (box.empty()) continue;

            PossiblePlate plate = new PossiblePlate();
            plate.rrLocationOfPlateInScene = rrLocation;
            plate.imgPlate = imgScene.submat(box).clone();
            plate.imgGrayscale = imgGrayscale.submat(box).clone();
            plate.imgTophat = imgTophat.submat(box).clone();
            plate.imgThresh = imgThresh.submat(box).clone();
            plates.add(plate);
        }
        imgThresh.release();
        imgGrayscale.release();

        Collections.sort(plates, new Comparator<PossiblePlate>() {
            @Override
            public int compare(PossiblePlate lhs, PossiblePlate rhs) {
                return Double.compare(rhs.rrLocationOfPlateInScene.size.area(), lhs.rrLocationOfPlateInScene.size.area());
            }
        });
        return plates;
    }

    private static Mat toGrayscale(Mat imgScene) {
        Mat imgGrayscale = new Mat();
        Imgproc.cvtColor(imgScene, imgGrayscale, Imgproc.COLOR_BGR2GRAY);
        return imgGrayscale;
    }

    private static Rect intersect(Rect a, Rect b) {
        int x = Math.max(a.x, b.x), y = Math.max(a.y, b.y);
        int right = Math.min(a.x + a.width, b.x + b.width), bottom = Math.min(a.y + a.height, b.y + b.height);
        return new Rect(x, y, Math.max(0, right - x), Math.max(0, bottom - y));
    }
}
