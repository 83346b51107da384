/*
 * Stand-in for the licence-plate candidate of the outside detector vn.edu.jalvovo.uitanpr (not
 * served by any registry): one plate-like region found in a scene by DetectPlates.
 */
package vn.edu.jalvovo.uitanpr;

import org.opencv.core.Mat;
import org.opencv.core.RotatedRect;

public class PossiblePlate {
    /** The region cut from the scene (colour), and the same region in grey, top-hat and thresholded form. */
    public Mat imgPlate, imgGrayscale, imgTophat, imgThresh;
    /** Where the plate lies in the scene. */
    public RotatedRect rrLocationOfPlateInScene;
}
