// Stand-in for Google Play services' Marker: a marker placed on the map (what GoogleMap.addMarker
// returns); it keeps the position of its options.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }
}
