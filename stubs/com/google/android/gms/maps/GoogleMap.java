// Stand-in for Google Play services' GoogleMap. No map renderer or Google server is used: the map
// is a plain area (SupportMapFragment's view) and this object keeps its camera target and zoom,
// markers, map type and listeners. A tap on the area is turned into a LatLng with a Web-Mercator
// projection around the camera target and reported to the map-click listener; markers are drawn as
// dots. getMyLocation gives the platform LocationManager's last fix (GPS, then network) when a
// location permission is held.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final View area;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMapClickListener onMapClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    GoogleMap(View area) {
        this.area = area;
    }

    public void animateCamera(CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        area.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        area.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        area.invalidate();
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    /** The last known fix (GPS, then network), or null without a location permission or a fix. */
    public Location getMyLocation() {
        Context context = area.getContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (RuntimeException ignored) {
                // unknown provider or permission withdrawn
            }
        }
        return null;
    }

    // Web-Mercator world size in pixels at the current zoom (256 dp tiles).
    private double worldSize() {
        return 256 * area.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private double[] toWorld(LatLng p) {
        double world = worldSize();
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return new double[]{(p.longitude + 180) / 360 * world,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world};
    }

    /** The point under (x, y) of the area: the camera target sits at the area's centre. */
    LatLng fromScreen(float x, float y) {
        double world = worldSize();
        double[] c = toWorld(target);
        double wx = c[0] + x - area.getWidth() / 2.0;
        double wy = c[1] + y - area.getHeight() / 2.0;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world)))),
                wx / world * 360 - 180);
    }

    void tap(float x, float y) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    void drawMarkers(Canvas canvas, Paint paint) {
        double[] c = toWorld(target);
        float radius = 6 * area.getResources().getDisplayMetrics().density;
        paint.setColor(Color.RED);
        for (Marker marker : markers) {
            double[] p = toWorld(marker.getPosition());
            canvas.drawCircle((float) (p[0] - c[0] + area.getWidth() / 2.0),
                    (float) (p[1] - c[1] + area.getHeight() / 2.0), radius, paint);
        }
    }
}
