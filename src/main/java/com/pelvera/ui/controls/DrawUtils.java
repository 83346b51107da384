/*
 * Builds background drawables for views and loads images from app files, URLs or resources. The
 * colour helpers create rounded, stroked GradientDrawables and combine them into
 * StateListDrawables, where the order of entries decides what a pressed or disabled view shows.
 * The loaders resolve a path against a relative directory and try the file system, or a remote
 * http URL, first. They then fall back to a resource id, with id 0 meaning no fallback and a null
 * result. loadExternalFixedDrawableFile also picks GIF, nine-patch, SVG or bitmap decoding from
 * the file extension, and scales the fallback resource to the requested size.
 */
package com.pelvera.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;

import com.pelvera.android.svgparser.SvgDrawable;
import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.NinePatchBitmapFactory;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.ui.gifsupport.GifDecoder;
import com.pelvera.ui.gifsupport.GifDrawable;
import com.pelvera.utils.LocalizationUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class DrawUtils {

    public static void drawBackgroundCompanyColors(final int primary, View viewToChange) {
        // The fill runs primary to black to primary, and primary is also used for the stroke.
        drawBackgroundColors(viewToChange, primary, Color.BLACK, primary);
    }

    public static void drawBackgroundColors(View viewToChange, int primary, int center, int secondary) {
        // The gradient runs top to bottom as primary, center, primary; secondary is used only for
        // the 1 px stroke.
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{primary, center, primary});

        float radius = 6;
        // Eight values give two radii per corner, all 6 px here.
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};

        grad.setCornerRadii(radii);
        grad.setCornerRadius(radius);
        grad.setShape(GradientDrawable.RECTANGLE);
        grad.setStroke(1, secondary);

        viewToChange.setBackgroundDrawable(grad);
    }


    public static Drawable getBackgroundColors(int[] colors, int border, int borderColor, float[] radii, int gradientType) {
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        grad.setCornerRadii(radii);
        grad.setAlpha(255);
        grad.setColorFilter(null);
        grad.setDither(true);

        // A single-colour array becomes a solid fill, replacing the colours given to the
        // constructor.
        if (colors.length == 1)
            grad.setColor(colors[0]);

        // Only a non-positive gradientType sets the shape explicitly; positive values keep the
        // drawable's default shape.
        if (gradientType <= 0)
            grad.setShape(GradientDrawable.RECTANGLE);

        // border is the stroke width in pixels and applies to every state built from these
        // arguments.
        grad.setStroke(border, borderColor);
        return grad;
    }


    @SuppressLint("NewApi")
    public static void applyMultipleStateToView(View viewToChange, int[] mainColor, int border,
                                                int borderColor, float[] radii, int gradientType) {

        StateListDrawable stateListDrawable = new StateListDrawable();
        Drawable defaultDrawable;
        defaultDrawable = getBackgroundColors(mainColor, border, borderColor, radii, gradientType);
        // Added first: StateListDrawable picks the first matching entry, so a pressed view fails
        // this not-pressed entry and falls through to the pressed entry.
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, defaultDrawable);

        // The pressed variant darkens each fill colour by a factor of 0.3 and lightens the border
        // colour, keeping the same width, radii and shape.
        int[] pressedColor = UtilsColors.darkColors(mainColor, 0.3f);
        int[] pressedColorForBorder = UtilsColors.lightColors(new int[]{borderColor});

        Drawable pressedDrawable = getBackgroundColors(pressedColor, border, pressedColorForBorder[0], radii, gradientType);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        viewToChange.setBackgroundDrawable(stateListDrawable);
    }


    public static StateListDrawable getMultipleStateColorV3(int[] enabledColor, int[] pressedColor, int[] disabledColor,
                                                           int border, int borderColor, float[] radii, int gradientType) {

        StateListDrawable stateListDrawable = new StateListDrawable();



        Drawable disabledDrawable;
        disabledDrawable = getBackgroundColors(disabledColor, border, borderColor, radii, gradientType);
        // Entries are tried in order: disabled and not pressed first, then pressed, then any other
        // not-pressed state. An enabled, unpressed view skips the first entry because it is
        // enabled. A disabled view that is pressed matches the pressed entry.
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled,-android.R.attr.state_pressed}, disabledDrawable);

        Drawable pressedDrawable = getBackgroundColors(pressedColor, border,borderColor, radii, gradientType);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);

        Drawable defaultDrawable;
        defaultDrawable = getBackgroundColors(enabledColor, border, borderColor, radii, gradientType);
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, defaultDrawable);

        return stateListDrawable;
    }


    /**
     * Lee el archivo asociado con el nfield indicado
     *
     * o del resource si no existe archivo
     *
     * @param baseContext          un Application context
     * @param relativeCompPathD    P01\docs\ o P01XMLFiles
     * @param imagePath            el path de la imagen
     * @return BitmapDrawable un Drawable para aplicar a un view
     */
    public static BitmapDrawable loadExternalResFile(Context baseContext,
                                                     String relativeCompPathD, String imagePath, int resource) {
        //verifica si existe un archivo
        imagePath = FileUtils.getFormatPathFile(relativeCompPathD, imagePath);

        if (!TextUtils.isEmpty(imagePath)) {
            File tmpFile = new File(imagePath);

            // An existing regular file is decoded with 0, 0 as the size; a missing file or a
            // directory falls through to the resource.
            if (tmpFile.exists() && tmpFile.isFile()) {
                return new BitmapDrawable(baseContext.getApplicationContext().getResources(), PicturesUtils.getPicture(tmpFile, 0, 0, false));
            }
        }
        // Resource id 0 means no fallback. A non-zero id must refer to a bitmap, because the
        // result is cast to BitmapDrawable.
        if (resource ==0) return null;
        //sino usa el resource
        return ((BitmapDrawable) baseContext.getResources().getDrawable(
                resource));
    }

    private static Drawable getDrawableOrNull(Context baseContext, int defResource) {
        return getDrawableOrNull(baseContext.getResources(), defResource);

    }

    private static Drawable getDrawableOrNull(Resources resource, int defResource) {
        // Id 0 is never a valid resource, so it maps to null instead of reaching getDrawable.
        return defResource != 0 ? resource.getDrawable(defResource) : null;
    }

    /**
     * Lee el archivo asociado con el nfield indicado
     * <p/>
     * o del resource si no existe archivo
     *
     * @param baseContext          un Application context
     * @param relativeCompPathP01dot01Dir    P01\docs\ o P01XMLFiles
     * @param relativeCompPathP01Dir    P01\docs\ o P01XMLFiles
     * @param imagePath            el path de la imagen
     * @return Drawable un Drawable para aplicar a un view
     */
    public static Drawable loadAllExternalResFile(Context baseContext,
                                                  String relativeCompPathP01dot01Dir, String relativeCompPathP01Dir, String imagePath, int defResource) {
        // Lookup order is the file under the first directory, then icons/ plus the same name under
        // the second directory, then the default resource. For "logo.png", the second try is
        // "icons/logo.png" under relativeCompPathP01Dir.
        Resources resources = baseContext.getApplicationContext().getResources();

        //0. verificar si la ruta existe
        String pathFile = FileUtils.getFilesPath(relativeCompPathP01dot01Dir, imagePath);

        // An empty resolved path also skips the icons lookup.
        if (TextUtils.isEmpty(pathFile)) {
            return getDrawableOrNull(resources,defResource);
        }

        //1. verficar la ruta de la imagen indicada
        if (FileUtils.existFile(pathFile)) {
            return new BitmapDrawable(resources, PicturesUtils.getPicture(pathFile, 0, 0, false));
            //compruebo si existe en el directorio comun icons/
        } else {
            //2. check de la ruta de la imagen en icons/
            String pathFileIcon = FileUtils.getFormatPathFile(relativeCompPathP01Dir, "icons/" + imagePath);

            if (FileUtils.existFile(pathFileIcon)) {
                return new BitmapDrawable(resources, PicturesUtils.getPicture(pathFileIcon, 0, 0, false));
            }
        }
        //no existe, retornar def drawable si tiene valor
        return getDrawableOrNull(resources, defResource);
    }

    /**
     * Lee el archivo asociado con el nfield indicado
     *
     * o del resource si no existe archivo
     *
     *
     * @param baseContext          un Application context
     * @param relativeCompPathD    P01\docs\ o P01XMLFiles
     * @param imagePath            el path de la imagen
     * @return Drawable un Drawable para aplicar a un view
     */
    public static Drawable loadExternalFixedDrawableFile(Context baseContext,
                                                     String relativeCompPathD, String imagePath, int defResource, int width, int height) throws IOException {
        // A retry count of 1 allows exactly one loading attempt before the default resource is
        // used.
        return loadExternalFixedDrawableFile(baseContext, relativeCompPathD, imagePath, defResource, width, height, 1);
    }

    public static Drawable loadExternalFixedDrawableFile(Context baseContext,
                                                         String relativeCompPathD, String imagePath, int defResource, int width, int height, int retryCount) throws IOException {
        // A count below 1 skips all loading and goes straight to the default resource, or null.
        if (retryCount < 1) return getDrawableOrNull(baseContext, defResource);

        if (!TextUtils.isEmpty(imagePath)) {
           // Strings that parse as URLs with an http or https protocol are fetched remotely at the
           // requested size. Other protocols, and strings that are not URLs such as plain file
           // paths, fall through to the local lookup.
           try {
            //verifica si existe un archivo
            URL url = new URL(imagePath);
            String protocol = url.getProtocol();
            if (protocol.startsWith("http"))
            {
                return (Drawable)(new BitmapDrawable(PicturesUtils.getPicture(url,width,height)));
            }
           }
           catch (MalformedURLException mefex) {
            }
            // The path is made relative to relativeCompPathD and then passed through
            // getLocaleFileName before the existence check.
            imagePath = LocalizationUtils.getLocaleFileName(baseContext, FileUtils.getFormatPathFile(relativeCompPathD, imagePath), false);

            if (FileUtils.existFile(imagePath)) {

                // Extensions are compared in lower case using Locale.US, so "IMG.GIF" matches as
                // well.
                if (imagePath.toLowerCase(Locale.US).endsWith(".gif")) {
                     try {
                         GifDrawable gifFromPath = new GifDrawable(imagePath);
                         gifFromPath.setSize(width, height);
                         return gifFromPath;
                     } catch (IOException e) {
                         e.printStackTrace();
                         return null;
                     } catch (GifDecoder.InvalidGifFile invalidGifFile) {
                         invalidGifFile.printStackTrace();
                     }
                }

                if (imagePath.toLowerCase(Locale.US).endsWith(".9.png")) {
                    // Nine-patch files are decoded at full size; width and height are applied
                    // neither here nor to SVG files.
                    Bitmap original = BitmapFactory.decodeFile(imagePath);
                    return NinePatchBitmapFactory.createNinePatchDrawable(baseContext.getResources(), original);
                }

                if (imagePath.toLowerCase(Locale.US).endsWith(".svg")) {
                    return (Drawable) new SvgDrawable(imagePath);
                }


                Bitmap bitmap = PicturesUtils.getPicture(imagePath,width,height,false);
                    // A bitmap that fails to decode falls through to the default resource.
                    if (bitmap != null)
                        return new BitmapDrawable(baseContext.getResources(), bitmap);
                }
            }
            //si no, sino usa el resource
            if (defResource ==0) return null;


            // The default resource must be a bitmap for this cast.
            BitmapDrawable backgroundImage = (BitmapDrawable) baseContext.getResources().getDrawable(defResource);

            int imageWidth = backgroundImage.getBitmap().getWidth();
            int imageHeight = backgroundImage.getBitmap().getHeight();

            // When only one side is given, the aspect ratio is kept: a 100 by 50 resource with
            // width 0 and height 20 becomes 40 by 20, using integer division. When both sides are
            // given, or both are 0, the resource's own size is used.
            if (width == 0 && height > 0) {
                width = imageWidth * height / imageHeight;
            } else if (width > 0 && height ==0){
                height = imageHeight * width / imageWidth;
            } else{
                width=imageWidth;
                height=imageHeight;
            }

            return new BitmapDrawable(Bitmap.createScaledBitmap(backgroundImage.getBitmap(), width,height, false));

     }
}
