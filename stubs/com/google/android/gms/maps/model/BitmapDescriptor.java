// Stand-in for Google Play services' BitmapDescriptor: a marker icon, kept only as the drawable
// resource id or the hue it was made from (nothing is decoded).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
