package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Shape;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plain stand-in for play-services-maps' GoogleMap (Google's map is a renderer inside the Play
 * services app and is not rebuilt here). It keeps the markers, lines and areas the code adds, the
 * camera and the map type, and draws them plainly on its view: a background in the map type's
 * colour, areas, lines, and markers as dots (or their image) at the points the camera projects.
 * A tap on a marker calls the marker click listener (and, when that does not take it, centres the
 * marker and opens its info window; a tap on the open one calls the info window listener); a tap
 * elsewhere calls the map click listener, a long press the map long click listener or, on a
 * draggable marker, starts a drag; a finger's move pans the camera. Camera moves call the camera
 * move started and camera idle listeners. While my location is on and the map's view is shown, the
 * device's location changes (its location manager's GPS and network providers) go to the
 * my-location change listener.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    /** Background of each map type, by its number. */
    private static final int[] BACKGROUNDS = { Color.WHITE, Color.rgb(0xE8, 0xE4, 0xD8), Color.rgb(0x2E, 0x4A, 0x2E), Color.rgb(0xD4, 0xE6, 0xC8), Color.rgb(0x3A, 0x5A, 0x40) };

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int nReason);
    }

    @Deprecated
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    final MapView view;
    private final List<Shape> shapes = new CopyOnWriteArrayList<>();
    private final Runnable redraw;
    private int nNextId;
    private int nMapType;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private CameraUpdate pendingUpdate;
    private LatLngBounds targetBounds;
    private boolean bMyLocationEnabled;
    private Marker infoWindowMarker;
    private OnMarkerClickListener onMarkerClick;
    private OnMarkerDragListener onMarkerDrag;
    private OnInfoWindowClickListener onInfoWindowClick;
    private OnMapClickListener onMapClick;
    private OnMapLongClickListener onMapLongClick;
    private OnCameraIdleListener onCameraIdle;
    private OnCameraMoveStartedListener onCameraMoveStarted;
    private OnMyLocationChangeListener onMyLocationChange;
    private final LocationListener myLocationListener = this::onMyLocationChanged;
    private Location myLocation;

    GoogleMap(Context context, GoogleMapOptions options) {
        view = new MapView(context);
        redraw = view::postInvalidate;
        nMapType = options != null ? options.getMapType() : MAP_TYPE_NORMAL;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nNextId++, options, shapes, redraw);
        shapes.add(marker);
        redraw.run();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, shapes, redraw);
        shapes.add(polyline);
        redraw.run();
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, shapes, redraw);
        shapes.add(polygon);
        redraw.run();
        return polygon;
    }

    /** Removes every marker, line and area. */
    public void clear() {
        shapes.clear();
        infoWindowMarker = null;
        redraw.run();
    }

    public int getMapType() {
        return nMapType;
    }

    public void setMapType(int nMapType) {
        this.nMapType = nMapType;
        redraw.run();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera.target, camera.zoom, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        moveCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** Moves at once: the stand-in draws no animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * Google's map throws IllegalStateException for a bounds move made before layout, whereas here
     * the move is kept and onSizeChanged runs it once the view has a width and height.
     */
    private void moveCamera(CameraUpdate update, int nReason) {
        CameraPosition position = update.apply(camera, view.getWidth(), view.getHeight());
        // a move that needs the view's size waits for it
        pendingUpdate = position == null ? update : null;
        if (position != null)
            setCamera(position, nReason, true);
    }

    private void setCamera(CameraPosition position, int nReason, boolean bEnded) {
        LatLng target = position.target;
        if (targetBounds != null)
            target = new LatLng(Math.max(targetBounds.southwest.latitude, Math.min(targetBounds.northeast.latitude, target.latitude)),
                    Math.max(targetBounds.southwest.longitude, Math.min(targetBounds.northeast.longitude, target.longitude)));
        camera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)));
        if (onCameraMoveStarted != null && nReason != 0)
            onCameraMoveStarted.onCameraMoveStarted(nReason);
        redraw.run();
        if (bEnded && onCameraIdle != null)
            view.post(onCameraIdle::onCameraIdle);
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
        setCamera(camera, 0, false);
    }

    public boolean isMyLocationEnabled() {
        return bMyLocationEnabled;
    }

    public void setMyLocationEnabled(boolean bEnabled) {
        bMyLocationEnabled = bEnabled;
        followMyLocation(bEnabled && view.isAttachedToWindow());
    }

    @SuppressLint("MissingPermission")
    private void followMyLocation(boolean bFollow) {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(myLocationListener);
        if (!bFollow)
            return;
        for (String sProvider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                manager.requestLocationUpdates(sProvider, 0, 0, myLocationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission, or no such provider on this device
            }
        }
    }

    private void onMyLocationChanged(Location location) {
        myLocation = location;
        if (onMyLocationChange != null)
            onMyLocationChange.onMyLocationChange(location);
    }

    /** The device's last location handed on, else its last known one (GPS, else network), while my location is on; else null. */
    @Deprecated
    @SuppressLint("MissingPermission")
    public Location getMyLocation() {
        if (!bMyLocationEnabled)
            return null;
        if (myLocation != null)
            return myLocation;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    @Deprecated
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChange = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDrag = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClick = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClick = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClick = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdle = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStarted = listener;
    }

    /** The visible marker whose dot is under this screen point, the last drawn first; null for none. */
    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        for (int i = shapes.size() - 1; i >= 0; i--) {
            if (!(shapes.get(i) instanceof Marker))
                continue;
            Marker marker = (Marker) shapes.get(i);
            if (!marker.isVisible() || marker.getPosition() == null)
                continue;
            Point point = projection.toScreenLocation(marker.getPosition());
            if (Math.hypot(point.x - x, point.y - y) <= 2 * Marker.DOT_RADIUS)
                return marker;
        }
        return null;
    }

    /** The map's view: draws the map and turns a finger's taps, long presses and moves into the listeners' calls. */
    final class MapView extends View {

        private float nDownX, nDownY;
        private Marker downMarker, draggedMarker;
        private boolean bPanned, bLongPressed;
        private final Runnable longPress = this::onLongPress;

        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            followMyLocation(bMyLocationEnabled);
        }

        @Override
        protected void onDetachedFromWindow() {
            followMyLocation(false);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (pendingUpdate != null && w > 0 && h > 0)
                moveCamera(pendingUpdate);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A flat colour per type replaces the map tiles that Google's map draws.
            canvas.drawColor(BACKGROUNDS[nMapType >= 0 && nMapType < BACKGROUNDS.length ? nMapType : MAP_TYPE_NORMAL]);
            Projection projection = getProjection();
            for (Shape shape : shapes)
                if (!(shape instanceof Marker))
                    shape.draw(canvas, projection, getContext());
            for (Shape shape : shapes)
                if (shape instanceof Marker)
                    shape.draw(canvas, projection, getContext());
        }

        private LatLng at(float x, float y) {
            return getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y)));
        }

        private void onLongPress() {
            bLongPressed = true;
            if (downMarker != null && downMarker.isDraggable()) {
                draggedMarker = downMarker;
                if (onMarkerDrag != null)
                    onMarkerDrag.onMarkerDragStart(draggedMarker);
            } else if (downMarker == null && onMapLongClick != null) {
                onMapLongClick.onMapLongClick(at(nDownX, nDownY));
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only one pointer is followed, so there is no pinch, double-tap or rotate gesture as
            // on Google's map.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    nDownX = event.getX();
                    nDownY = event.getY();
                    downMarker = markerAt(nDownX, nDownY);
                    draggedMarker = null;
                    bPanned = bLongPressed = false;
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (draggedMarker != null) {
                        draggedMarker.setPosition(at(event.getX(), event.getY()));
                        if (onMarkerDrag != null)
                            onMarkerDrag.onMarkerDrag(draggedMarker);
                    } else if (bPanned || Math.hypot(event.getX() - nDownX, event.getY() - nDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        removeCallbacks(longPress);
                        LatLng target = at(getWidth() / 2f - (event.getX() - nDownX), getHeight() / 2f - (event.getY() - nDownY));
                        setCamera(new CameraPosition(target, camera.zoom), bPanned ? 0 : OnCameraMoveStartedListener.REASON_GESTURE, false);
                        nDownX = event.getX();
                        nDownY = event.getY();
                        bPanned = true;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    removeCallbacks(longPress);
                    if (draggedMarker != null) {
                        if (onMarkerDrag != null)
                            onMarkerDrag.onMarkerDragEnd(draggedMarker);
                    } else if (bPanned) {
                        if (onCameraIdle != null)
                            onCameraIdle.onCameraIdle();
                    } else if (!bLongPressed) {
                        onTap();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    removeCallbacks(longPress);
                    return true;
                default:
                    return true;
            }
        }

        private void onTap() {
            if (downMarker == null) {
                infoWindowMarker = null;
                if (onMapClick != null)
                    onMapClick.onMapClick(at(nDownX, nDownY));
            } else if (downMarker == infoWindowMarker) {
                if (onInfoWindowClick != null)
                    onInfoWindowClick.onInfoWindowClick(downMarker);
            } else if (onMarkerClick == null || !onMarkerClick.onMarkerClick(downMarker)) {
                infoWindowMarker = downMarker;
                moveCamera(CameraUpdateFactory.newLatLngZoom(downMarker.getPosition(), camera.zoom), OnCameraMoveStartedListener.REASON_GESTURE);
            }
        }
    }
}
