// Stand-in for Google Play services' UiSettings: the map's UI switches; only the my-location button
// flag is kept (the plain map area draws no buttons).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
