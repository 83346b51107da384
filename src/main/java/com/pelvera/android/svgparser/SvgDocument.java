/*
 * Parses an SVG stream with an XmlPullParser into a flat list of shapes and replays them into a
 * Picture. Each shape is an Android Path paired with its transform from the root and its style
 * merged from its ancestors. getFromInputStream creates the document and drives parse. parse walks
 * start and end tags with parallel stacks of matrices and styles, and calls readSize, readStyle,
 * transform and shapePath (with pathData and arcTo for path data) per element. renderToPicture
 * reads only the state parse leaves behind, so it must follow a successful parse. It maps the
 * viewBox onto the read width and height, then paints each shape's fill and then its stroke.
 */
package com.pelvera.android.svgparser;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An SVG image (the app's ".svg" pictures) read into drawing steps and played into a Picture:
 * the svg element's size and viewBox; g, rect, circle, ellipse, line, polyline, polygon and path
 * (all path commands, arcs included); fill, stroke, stroke-width, opacities and fill-rule as
 * attributes or in style; transforms (matrix, translate, scale, rotate, skewX, skewY). Other
 * elements (text, gradients, defs...) are skipped. Data that is not SVG fails with an
 * IllegalArgumentException.
 */
public class SvgDocument {

    /**
     * An optional sign, then digits with an optional fraction or a fraction starting at the dot,
     * then an optional exponent. A sign starts a new match, so "10-5" gives "10" and "-5", and
     * "1.2.3" gives "1.2" and ".3".
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

    /**
     * One drawable element: its path in user units, its full transform from the root, and its
     * style with ancestors merged in and opacity already multiplied down the tree.
     */
    private static final class Shape {
        final Path path;
        final Matrix matrix;
        final Map<String, String> style;

        Shape(Path path, Matrix matrix, Map<String, String> style) {
            this.path = path;
            this.matrix = matrix;
            this.style = style;
        }
    }

    /**
     * Kept in document order, so later shapes paint over earlier ones.
     */
    private final List<Shape> shapes = new ArrayList<>();
    /**
     * Picture size in pixels; readSize always overwrites these once the root svg element is seen.
     */
    private float fWidth = 512;
    private float fHeight = 512;
    /**
     * Stays null when the viewBox attribute is absent or does not hold exactly four numbers;
     * rendering then applies no scaling.
     */
    private RectF viewBox;

    private SvgDocument() {
    }

    /**
     * A null encoding lets the parser detect it. NumberFormatException is an
     * IllegalArgumentException, so it passes through unwrapped, like the messages thrown by parse.
     * Parser and I/O errors are wrapped with the "Invalid SVG data" prefix.
     */
    public static SvgDocument getFromInputStream(InputStream stream) {
        SvgDocument doc = new SvgDocument();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);
            doc.parse(parser);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid SVG data: " + e.getMessage(), e);
        }
        return doc;
    }

    public Picture renderToPicture() {
        Picture picture = new Picture();
        // The size is rounded and kept at least 1, so a width of 0.4 still records a 1-pixel
        // picture.
        Canvas canvas = picture.beginRecording(Math.max(1, Math.round(fWidth)), Math.max(1, Math.round(fHeight)));
        if (viewBox != null && viewBox.width() > 0 && viewBox.height() > 0) {
            // Canvas calls compose so that points are first translated and then scaled. With
            // viewBox "10 10 100 50" at 200x100, (10,10) lands on (0,0) and (110,60) on (200,100).
            // The x and y axes are scaled independently.
            canvas.scale(fWidth / viewBox.width(), fHeight / viewBox.height());
            canvas.translate(-viewBox.left, -viewBox.top);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Shape shape : shapes) {
            // save and restore keep each shape's matrix from piling onto the next shape.
            canvas.save();
            canvas.concat(shape.matrix);
            // This opacity already holds the product of all ancestor opacities, built in parse.
            float fOpacity = number(shape.style.get("opacity"), 1f);
            // A missing fill paints black, while an explicit "none" makes color return null, so
            // the fill is skipped.
            String sFill = shape.style.containsKey("fill") ? shape.style.get("fill") : "black";
            Integer fill = color(sFill);
            if (fill != null) {
                shape.path.setFillType("evenodd".equals(shape.style.get("fill-rule")) ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
                // reset also clears the anti-alias flag given in the constructor, hence
                // setAntiAlias right after.
                paint.reset();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(withAlpha(fill, fOpacity * number(shape.style.get("fill-opacity"), 1f)));
                canvas.drawPath(shape.path, paint);
            }
            // A missing stroke yields null and no outline. Drawing the stroke after the fill puts
            // it on top, and its width is scaled by the shape's matrix.
            Integer stroke = color(shape.style.get("stroke"));
            if (stroke != null) {
                paint.reset();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(number(shape.style.get("stroke-width"), 1f));
                paint.setColor(withAlpha(stroke, fOpacity * number(shape.style.get("stroke-opacity"), 1f)));
                canvas.drawPath(shape.path, paint);
            }
            canvas.restore();
        }
        picture.endRecording();
        return picture;
    }

    /**
     * Both stacks start with a base entry (identity, empty style). Each start tag that is not
     * skipped pushes one matrix and one style, and each matching end tag pops them. The size check
     * keeps the base entry.
     */
    private void parse(XmlPullParser parser) throws Exception {
        ArrayList<Matrix> matrices = new ArrayList<>();
        ArrayList<Map<String, String>> styles = new ArrayList<>();
        matrices.add(new Matrix());
        styles.add(new HashMap<String, String>());
        boolean bRoot = false;
        int nSkipDepth = 0;
        for (int nEvent = parser.getEventType(); nEvent != XmlPullParser.END_DOCUMENT; nEvent = parser.next()) {
            if (nEvent == XmlPullParser.END_TAG) {
                // An end tag inside a skipped subtree only unwinds the skip count, because skipped
                // elements never pushed anything.
                if (nSkipDepth > 0) {
                    nSkipDepth--;
                } else if (matrices.size() > 1) {
                    matrices.remove(matrices.size() - 1);
                    styles.remove(styles.size() - 1);
                }
                continue;
            }
            if (nEvent != XmlPullParser.START_TAG)
                continue;
            // Nested tags in a skipped subtree deepen the count. For defs>linearGradient>stop the
            // count goes 1, 2, 3 and back to 0 at the end of defs.
            if (nSkipDepth > 0) {
                nSkipDepth++;
                continue;
            }
            String sName = parser.getName();
            // The first start tag must be svg. It also pushes a matrix and style like any
            // container, and shapePath returns null for it.
            if (!bRoot) {
                if (!"svg".equals(sName))
                    throw new IllegalArgumentException("Invalid SVG data: root element is " + sName);
                bRoot = true;
                readSize(parser);
            } else if ("defs".equals(sName) || "text".equals(sName) || "clipPath".equals(sName)
                    || "mask".equals(sName) || "symbol".equals(sName) || "pattern".equals(sName)) {
                // Continuing before the push keeps the stacks balanced, since this element's end
                // tag only decrements nSkipDepth.
                nSkipDepth = 1;
                continue;
            }

            // preConcat makes the element's own transform act on its coordinates first and the
            // parent's after it.
            Matrix matrix = new Matrix(matrices.get(matrices.size() - 1));
            String sTransform = parser.getAttributeValue(null, "transform");
            if (sTransform != null)
                matrix.preConcat(transform(sTransform));
            Map<String, String> style = new HashMap<>(styles.get(styles.size() - 1));
            // Opacity multiplies rather than overrides. A parent at 0.5 with a child at 0.4 stores
            // 0.2, and a child without opacity keeps 0.5. The stored product then feeds the
            // grandchildren.
            String sParentOpacity = style.remove("opacity");
            readStyle(parser, style);
            if (sParentOpacity != null)
                style.put("opacity", String.valueOf(number(sParentOpacity, 1f) * number(style.get("opacity"), 1f)));
            // Pushed for shapes too; self-closing tags also report END_TAG, which pops this entry.
            matrices.add(matrix);
            styles.add(style);

            Path path = shapePath(sName, parser);
            if (path != null)
                shapes.add(new Shape(path, matrix, style));
        }
        if (!bRoot)
            throw new IllegalArgumentException("Invalid SVG data: no svg element");
    }

    /**
     * Missing or percentage sizes fall back to the viewBox size, else 512. Other values keep only
     * their leading number, so "100px" gives 100 and units are ignored.
     */
    private void readSize(XmlPullParser parser) {
        String sViewBox = parser.getAttributeValue(null, "viewBox");
        if (sViewBox != null) {
            float[] v = numbers(sViewBox);
            if (v.length == 4)
                viewBox = new RectF(v[0], v[1], v[0] + v[2], v[1] + v[3]);
        }
        float fDefaultWidth = viewBox != null ? viewBox.width() : 512;
        float fDefaultHeight = viewBox != null ? viewBox.height() : 512;
        String sWidth = parser.getAttributeValue(null, "width");
        String sHeight = parser.getAttributeValue(null, "height");
        fWidth = sWidth == null || sWidth.endsWith("%") ? fDefaultWidth : number(sWidth, fDefaultWidth);
        fHeight = sHeight == null || sHeight.endsWith("%") ? fDefaultHeight : number(sHeight, fDefaultHeight);
    }

    /**
     * Only these names are read from plain attributes. Declarations inside style are taken under
     * any name, and they override these because they are read afterwards.
     */
    private static final String[] STYLE_ATTRS = { "fill", "stroke", "stroke-width", "opacity", "fill-opacity", "stroke-opacity", "fill-rule" };

    private static void readStyle(XmlPullParser parser, Map<String, String> style) {
        for (String sAttr : STYLE_ATTRS) {
            String sValue = parser.getAttributeValue(null, sAttr);
            if (sValue != null)
                style.put(sAttr, sValue.trim());
        }
        String sStyle = parser.getAttributeValue(null, "style");
        if (sStyle != null) {
            // "fill:red; stroke : #000" yields fill=red and stroke=#000. A declaration with no
            // colon, or with the colon first, is ignored.
            for (String sDecl : sStyle.split(";")) {
                int nColon = sDecl.indexOf(':');
                if (nColon > 0)
                    style.put(sDecl.substring(0, nColon).trim(), sDecl.substring(nColon + 1).trim());
            }
        }
    }

    /**
     * attr reads missing geometry attributes as 0. The switch returns null for any other element
     * name, and parse adds no shape for that element.
     */
    private static Path shapePath(String sName, XmlPullParser parser) {
        Path path = new Path();
        switch (sName) {
            case "rect": {
                float x = attr(parser, "x"), y = attr(parser, "y"), w = attr(parser, "width"), h = attr(parser, "height");
                float rx = attr(parser, "rx"), ry = attr(parser, "ry");
                // When only one corner radius is given it is used for both, e.g. rx="5" alone
                // gives 5 by 5. Both at 0 gives a plain rectangle.
                if (rx == 0) rx = ry;
                if (ry == 0) ry = rx;
                if (rx > 0)
                    path.addRoundRect(new RectF(x, y, x + w, y + h), rx, ry, Path.Direction.CW);
                else
                    path.addRect(x, y, x + w, y + h, Path.Direction.CW);
                return path;
            }
            case "circle":
                path.addCircle(attr(parser, "cx"), attr(parser, "cy"), attr(parser, "r"), Path.Direction.CW);
                return path;
            case "ellipse": {
                float cx = attr(parser, "cx"), cy = attr(parser, "cy"), rx = attr(parser, "rx"), ry = attr(parser, "ry");
                path.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
                return path;
            }
            case "line":
                path.moveTo(attr(parser, "x1"), attr(parser, "y1"));
                path.lineTo(attr(parser, "x2"), attr(parser, "y2"));
                return path;
            case "polyline":
            case "polygon": {
                // Numbers are taken pairwise, so an odd trailing number is dropped. A missing
                // points attribute gives an empty path.
                float[] p = numbers(parser.getAttributeValue(null, "points"));
                for (int i = 0; i + 1 < p.length; i += 2) {
                    if (i == 0) path.moveTo(p[i], p[i + 1]);
                    else path.lineTo(p[i], p[i + 1]);
                }
                if ("polygon".equals(sName))
                    path.close();
                return path;
            }
            case "path":
                String sData = parser.getAttributeValue(null, "d");
                // A path without d produces no shape at all.
                return sData == null ? null : pathData(sData);
            default:
                return null;
        }
    }

    /** The path data mini-language: M L H V C S Q T A Z, absolute and relative. */
    static Path pathData(String sData) {
        Path path = new Path();
        // Tokens are command letters or numbers; commas and spaces fall between matches.
        // "M10-5L3.5.5" becomes M, 10, -5, L, 3.5, .5.
        Matcher tokens = Pattern.compile("[MmLlHhVvCcSsQqTtAaZz]|" + NUMBER.pattern()).matcher(sData);
        ArrayList<String> list = new ArrayList<>();
        while (tokens.find())
            list.add(tokens.group());
        // (x, y) is the current point, start is where the subpath began (Z returns there), and
        // ctrl is the last control point that S and T reflect.
        float x = 0, y = 0, startX = 0, startY = 0, ctrlX = 0, ctrlY = 0;
        char cCmd = 0, cLast = 0;
        int i = 0;
        // A number with no letter before it repeats the current command, which is how "L1 2 3 4"
        // draws two lines.
        while (i < list.size()) {
            String sToken = list.get(i);
            if (Character.isLetter(sToken.charAt(0))) {
                // Path data starts with a moveto.
                if (cCmd == 0 && sToken.charAt(0) != 'M' && sToken.charAt(0) != 'm')
                    throw new IllegalArgumentException("Invalid SVG path data: " + sData);
                cCmd = sToken.charAt(0);
                i++;
                if (cCmd == 'Z' || cCmd == 'z') {
                    path.close();
                    x = startX;
                    y = startY;
                    cLast = cCmd;
                    continue;
                }
            } else if (cCmd == 0) {
                throw new IllegalArgumentException("Invalid SVG path data: " + sData);
            }
            boolean bRel = Character.isLowerCase(cCmd);
            // The offset is the current point for lowercase commands and zero for uppercase ones.
            float ox = bRel ? x : 0, oy = bRel ? y : 0;
            switch (Character.toUpperCase(cCmd)) {
                case 'M':
                    x = ox + f(list, i++); y = oy + f(list, i++);
                    path.moveTo(x, y);
                    startX = x; startY = y;
                    // Extra coordinate pairs after a moveto are linetos, relative if the moveto
                    // was, so "M0 0 10 10" draws a line to (10,10).
                    cCmd = bRel ? 'l' : 'L';
                    break;
                case 'L':
                    x = ox + f(list, i++); y = oy + f(list, i++);
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + f(list, i++);
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + f(list, i++);
                    path.lineTo(x, y);
                    break;
                case 'C': {
                    float x1 = ox + f(list, i++), y1 = oy + f(list, i++);
                    ctrlX = ox + f(list, i++); ctrlY = oy + f(list, i++);
                    x = ox + f(list, i++); y = oy + f(list, i++);
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'S': {
                    // After C or S, the first control point mirrors the previous second one about
                    // the current point. At (10,0) with a previous control at (8,2) it is (12,-2);
                    // otherwise it is the current point.
                    boolean bSmooth = "CcSs".indexOf(cLast) >= 0;
                    float x1 = bSmooth ? 2 * x - ctrlX : x, y1 = bSmooth ? 2 * y - ctrlY : y;
                    ctrlX = ox + f(list, i++); ctrlY = oy + f(list, i++);
                    x = ox + f(list, i++); y = oy + f(list, i++);
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'Q':
                    ctrlX = ox + f(list, i++); ctrlY = oy + f(list, i++);
                    x = ox + f(list, i++); y = oy + f(list, i++);
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                case 'T': {
                    boolean bSmooth = "QqTt".indexOf(cLast) >= 0;
                    // Same mirroring as S but after Q or T. ctrl is updated here so that a chain
                    // of T commands keeps reflecting.
                    ctrlX = bSmooth ? 2 * x - ctrlX : x;
                    ctrlY = bSmooth ? 2 * y - ctrlY : y;
                    x = ox + f(list, i++); y = oy + f(list, i++);
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                }
                case 'A': {
                    // Negative radii use their absolute values, and any nonzero flag value counts
                    // as true.
                    float rx = Math.abs(f(list, i++)), ry = Math.abs(f(list, i++)), fAngle = f(list, i++);
                    boolean bLarge = f(list, i++) != 0, bSweep = f(list, i++) != 0;
                    float x2 = ox + f(list, i++), y2 = oy + f(list, i++);
                    arcTo(path, x, y, rx, ry, fAngle, bLarge, bSweep, x2, y2);
                    // The current point is set to the exact endpoint rather than to where the
                    // Bézier approximation ended.
                    x = x2; y = y2;
                    break;
                }
                default:
                    throw new IllegalArgumentException("Invalid SVG path data: " + sData);
            }
            cLast = cCmd;
        }
        return path;
    }

    /**
     * Fails when the tokens run out or a letter comes where a number is due, e.g. "M10L".
     */
    private static float f(List<String> list, int i) {
        if (i >= list.size() || Character.isLetter(list.get(i).charAt(0)))
            throw new IllegalArgumentException("Invalid SVG path data: missing number");
        return Float.parseFloat(list.get(i));
    }

    /** An elliptical arc from its end points (SVG) to its centre form, drawn as cubic Béziers. */
    private static void arcTo(Path path, float x1, float y1, float rx, float ry, float fAngle,
                              boolean bLarge, boolean bSweep, float x2, float y2) {
        // A zero radius or a zero-length arc becomes a straight lineto.
        if (rx == 0 || ry == 0 || (x1 == x2 && y1 == y2)) {
            path.lineTo(x2, y2);
            return;
        }
        double phi = Math.toRadians(fAngle), cos = Math.cos(phi), sin = Math.sin(phi);
        double dx = (x1 - x2) / 2.0, dy = (y1 - y2) / 2.0;
        // Endpoint-to-centre conversion: the half-difference of the endpoints is rotated by -angle
        // into the ellipse's own axes.
        double x1p = cos * dx + sin * dy, y1p = -sin * dx + cos * dy;
        double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
        // A lambda above 1 means the radii cannot span the endpoints, so they are scaled up until
        // the ellipse just fits. For (0,0) to (10,0) with radii 1, x1p is -5, lambda is 25, the
        // radii become 5 and the centre is (5,0).
        if (lambda > 1) {
            rx *= Math.sqrt(lambda);
            ry *= Math.sqrt(lambda);
        }
        double num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
        double den = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
        // Equal large-arc and sweep flags put the centre on the other side. max(0, ...) absorbs a
        // slightly negative rounding result after rescaling.
        double coef = (bLarge == bSweep ? -1 : 1) * Math.sqrt(Math.max(0, num / den));
        double cxp = coef * rx * y1p / ry, cyp = -coef * ry * x1p / rx;
        double cx = cos * cxp - sin * cyp + (x1 + x2) / 2.0, cy = sin * cxp + cos * cyp + (y1 + y2) / 2.0;
        double start = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
        double end = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx);
        double sweep = end - start;
        // A set sweep flag means positive angle direction, so the sweep is moved by one turn into
        // the matching sign.
        if (bSweep && sweep < 0) sweep += 2 * Math.PI;
        if (!bSweep && sweep > 0) sweep -= 2 * Math.PI;

        // Cubic Béziers of at most 90 degrees each, appended to the current contour.
        int nSegments = (int) Math.ceil(Math.abs(sweep) / (Math.PI / 2));
        double delta = sweep / nSegments, t = start;
        // This is the control-point distance for a cubic that approximates an arc of delta. The
        // tangent at each end is scaled by it, about 0.5523 for 90 degrees.
        double alpha = 4.0 / 3.0 * Math.tan(delta / 4);
        for (int n = 0; n < nSegments; n++) {
            double t2 = t + delta;
            double ex1 = cx + rx * Math.cos(t) * cos - ry * Math.sin(t) * sin;
            double ey1 = cy + rx * Math.cos(t) * sin + ry * Math.sin(t) * cos;
            double ex2 = cx + rx * Math.cos(t2) * cos - ry * Math.sin(t2) * sin;
            double ey2 = cy + rx * Math.cos(t2) * sin + ry * Math.sin(t2) * cos;
            double dx1 = -rx * Math.sin(t) * cos - ry * Math.cos(t) * sin, dy1 = -rx * Math.sin(t) * sin + ry * Math.cos(t) * cos;
            double dx2 = -rx * Math.sin(t2) * cos - ry * Math.cos(t2) * sin, dy2 = -rx * Math.sin(t2) * sin + ry * Math.cos(t2) * cos;
            path.cubicTo((float) (ex1 + alpha * dx1), (float) (ey1 + alpha * dy1),
                    (float) (ex2 - alpha * dx2), (float) (ey2 - alpha * dy2),
                    n == nSegments - 1 ? x2 : (float) ex2, n == nSegments - 1 ? y2 : (float) ey2);
            t = t2;
        }
    }

    /**
     * Each function's matrix is preconcatenated in order, so the rightmost one acts on points
     * first. In "translate(10) scale(2)", (1,1) goes to (2,2) and then to (12,2).
     */
    private static Matrix transform(String sTransform) {
        Matrix result = new Matrix();
        Matcher m = Pattern.compile("(matrix|translate|scale|rotate|skewX|skewY)\\s*\\(([^)]*)\\)").matcher(sTransform);
        while (m.find()) {
            float[] v = numbers(m.group(2));
            Matrix step = new Matrix();
            switch (m.group(1)) {
                case "matrix":
                    if (v.length == 6)
                        step.setValues(new float[] { v[0], v[2], v[4], v[1], v[3], v[5], 0, 0, 1 });
                    break;
                case "translate":
                    // A lone translate value moves only x, and a lone scale value scales both
                    // axes.
                    if (v.length > 0) step.setTranslate(v[0], v.length > 1 ? v[1] : 0);
                    break;
                case "scale":
                    if (v.length > 0) step.setScale(v[0], v.length > 1 ? v[1] : v[0]);
                    break;
                case "rotate":
                    // Three values rotate about (cx, cy); any other non-empty count uses only the
                    // angle. A function with an unusable argument count adds identity.
                    if (v.length == 3) step.setRotate(v[0], v[1], v[2]);
                    else if (v.length > 0) step.setRotate(v[0]);
                    break;
                case "skewX":
                    if (v.length > 0) step.setSkew((float) Math.tan(Math.toRadians(v[0])), 0);
                    break;
                default:
                    // The pattern admits only these six names, so only skewY reaches the default
                    // branch.
                    if (v.length > 0) step.setSkew(0, (float) Math.tan(Math.toRadians(v[0])));
                    break;
            }
            result.preConcat(step);
        }
        return result;
    }

    private static float[] numbers(String s) {
        if (s == null)
            return new float[0];
        Matcher m = NUMBER.matcher(s);
        ArrayList<Float> list = new ArrayList<>();
        while (m.find())
            list.add(Float.parseFloat(m.group()));
        float[] result = new float[list.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = list.get(i);
        return result;
    }

    /**
     * Takes the first number in the string, so "2px" gives 2 and "50%" gives 50. A null or
     * number-free string gives the default.
     */
    private static float number(String s, float fDefault) {
        if (s == null)
            return fDefault;
        Matcher m = NUMBER.matcher(s);
        return m.find() ? Float.parseFloat(m.group()) : fDefault;
    }

    private static float attr(XmlPullParser parser, String sName) {
        return number(parser.getAttributeValue(null, sName), 0f);
    }

    /** Null for "none" (or no value): nothing is painted. */
    private static Integer color(String s) {
        if (s == null || s.isEmpty() || "none".equals(s) || "transparent".equals(s))
            return null;
        s = s.trim().toLowerCase(Locale.US);
        // Short hex is expanded, "#abc" to "#aabbcc", because Color.parseColor accepts only the
        // long forms.
        if (s.startsWith("#") && s.length() == 4)
            s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
        if (s.startsWith("rgb")) {
            // Only the first three numbers found are used, each rounded, as red, green and blue.
            float[] v = numbers(s);
            if (v.length >= 3)
                return Color.rgb(Math.round(v[0]), Math.round(v[1]), Math.round(v[2]));
        }
        try {
            return Color.parseColor(s);
        } catch (IllegalArgumentException e) {
            // Unknown names and malformed values paint nothing instead of failing the render.
            return null;
        }
    }

    private static int withAlpha(int nColor, float fOpacity) {
        // The opacity is clamped to 0..1 and multiplies the colour's own alpha. 0xFF0000FF at 0.5
        // gets round(127.5) = 128, giving 0x800000FF.
        int nAlpha = Math.round(Color.alpha(nColor) * Math.max(0f, Math.min(1f, fOpacity)));
        return (nColor & 0x00FFFFFF) | (nAlpha << 24);
    }
}
