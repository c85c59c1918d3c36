/*
 * Lets the user pick a report location on a Google map and hands it back to the caller as
 * microdegree integers (degrees times one million) plus an address. onCreate reads the incoming
 * extras into two int[2] fields, one for the map point and one for the GPS fix, and turns a given
 * address into coordinates when no map point came in. Once the map is ready, onMapReady centers it
 * through setCenterPoint, which reverse-geocodes whenever the address is null. Taps, place
 * searches and location updates change the shared fields, and the save button writes them back
 * with RESULT_OK. When an idreport extra is given, the screen only displays the location.
 */
package ar.com.lorvedex.cdirecto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import ar.com.lorvedex.cdirecto.classes.FileUtils;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ReportActivityShowMap extends FragmentActivity implements OnMapReadyCallback, LocationListener {

    /**
     * Request code sent with the coarse-location permission request in initLocationManager.
     */
    private static final int MY_PERMISSION_ACCESS_COURSE_LOCATION = 1;

    GoogleMap map;
    private MarkerOptions markerOptions;
    /**
     * Holds {latitude, longitude} in microdegrees for the point chosen on the map; null means no
     * point has been chosen yet.
     */
    private int[] mapLocation;
    /**
     * Holds the latest device fix as {latitude, longitude} in microdegrees; null until a fix is
     * known.
     */
    private int[] gpsLocation;
    /**
     * True until the first centering, so only that first camera move sets zoom 17 and later moves
     * keep the user's zoom.
     */
    private boolean firstLoad = true;
    String address;
    private PlaceAutocompleteFragment etAddress;
    /**
     * Stays -1 when the screen is used for editing; any other value puts the screen in
     * display-only mode.
     */
    private long idReport = -1;
    private LocationManager locationManager;
    private String provider;

    /**
     * Request code for the location settings screen opened from the turn-GPS-on dialog.
     */
    private final static int TURN_GPS_ON = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reportactivitypage4_themed);

        // request the map asynchronously
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.location_map);
        // The map arrives later through onMapReady, so everything below runs with map still null.
        mapFragment.getMapAsync(this);

        Intent data = getIntent();
        // -1 is the default when an extra is absent, so both coordinates being -1 means no GPS fix
        // was passed in.
        int latitude = data.getIntExtra("gpsLocationLatitude", -1);
        int longitude = data.getIntExtra("gpsLocationLongitude", -1);
        if ((latitude == -1) && (longitude == -1)) {
            gpsLocation = null;
        } else {
            this.setGpsLocation(new GeoPoint(latitude, longitude));
        }

        latitude = data.getIntExtra("mapLocationLatitude", -1);
        longitude = data.getIntExtra("mapLocationLongitude", -1);
        if ((latitude == -1) && (longitude == -1)) {
            mapLocation = null;
        } else {
            this.setMapLocation(latitude, longitude);
        }


        etAddress = (PlaceAutocompleteFragment)
                getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        address = data.getStringExtra("address");
        if (address != null) {
            etAddress.setText(address);
            // A passed-in map point wins over the address, so forward geocoding runs only when
            // there is none.
            if (mapLocation == null) {
                // convert address to lat,long
                if (FileUtils.isConnected(getApplicationContext(), false)) {
                    try {
                        Geocoder coder = new Geocoder(getApplicationContext());
                        List<Address> address;
                        address = coder.getFromLocationName(this.address, 1);
                        // The geocoder gives null or an empty list when it finds no match.
                        if (address != null && address.size() > 0) {
                            // Converts degrees to microdegrees; the cast truncates, e.g.
                            // -34.6037123 becomes -34603712.
                            latitude = (int) (address.get(0).getLatitude() * 1E6);
                            longitude = (int) (address.get(0).getLongitude() * 1E6);
                            this.setMapLocation(latitude, longitude);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // A report id means an existing report is only being shown, so both buttons are hidden and
        // no listeners or location updates are set up.
        idReport = data.getLongExtra("idreport", -1);
        ImageButton btnCenterGPS = (ImageButton) findViewById(R.id.btnCenterGPS);
        btnCenterGPS.setVisibility(idReport != -1 ? View.GONE : View.VISIBLE);
        ImageButton btnSaveLocation = (ImageButton) findViewById(R.id.btnSaveLocation);
        btnSaveLocation.setVisibility(idReport != -1 ? View.GONE : View.VISIBLE);
        if (idReport == -1) {
            etAddress.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                // Handle place selection callbacks
                @Override
                public void onPlaceSelected(Place place) {
                    // Storing a non-null address before centering makes setCenterPoint skip
                    // reverse geocoding and keep the place's own address.
                    address = place.getAddress().toString();
                    showAddressOnMap(place.getLatLng());
                }

                @Override
                public void onError(Status status) {
                    // Handle errors
                    Log.i("Error", "An error occurred: " + status);
                    Toast.makeText(ReportActivityShowMap.this, "Error: " + status, Toast.LENGTH_SHORT).show();
                }
            });

            btnCenterGPS.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Clearing the map point and address makes updateUIStatus center on the GPS
                    // fix and lets setCenterPoint look up a fresh address for it.
                    mapLocation = null;
                    address = null;
                    try {
                        // If the map is not ready or has no current fix, the exception is
                        // swallowed and the last stored GPS fix is used instead.
                        setGpsLocation(new GeoPoint((int) (map.getMyLocation().getLatitude() * 1E6),
                                (int) (map.getMyLocation().getLongitude() * 1E6)));
                    } catch (Exception ignored) {
                    }
                    updateUIStatus();
                }
            });

            btnSaveLocation.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Reuses the launching intent, so any extra not replaced here goes back to the
                    // caller with its incoming value.
                    Intent returnIntent = getIntent();
                    // return the geocoded or manual address
                    returnIntent.putExtra("address", address);
                    if (mapLocation == null) {
                        // Falls back to the GPS fix, so the GPS point is also returned as the map
                        // location when none was chosen.
                        mapLocation = gpsLocation;
                    }
                    if (getMapLocation() != null) {
                        returnIntent.putExtra("mapLocationLatitude", getMapLocation().getLatitudeE6());
                        returnIntent.putExtra("mapLocationLongitude", getMapLocation().getLongitudeE6());
                    }
                    if (getGpsLocation() != null) {
                        returnIntent.putExtra("gpsLocationLatitude", getGpsLocation().getLatitudeE6());
                        returnIntent.putExtra("gpsLocationLongitude", getGpsLocation().getLongitudeE6());
                    }
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });


            // Runs only in edit mode, so display-only screens never prompt about GPS or ask for
            // location permission.
            initLocationManager();
        }

        // Cancelling is done with the back key, which finishes without setting RESULT_OK.
        Toast.makeText(this, getString(R.string.press_back_to_cancel), Toast.LENGTH_LONG).show();
    }

    /**
     * Converts a place's degree coordinates to microdegrees, stores them as the map point and
     * moves the marker there.
     */
    private void showAddressOnMap(LatLng p) {
        int latitude = (int) (p.latitude * 1E6);
        int longitude = (int) (p.longitude * 1E6);
        this.setMapLocation(latitude, longitude);
        this.setCenterPoint(getMapLocation());
    }

    /**
     * Centers on the GPS fix only when no map point exists; with neither set, nothing moves.
     */
    public void updateUIStatus() {
        if ((getMapLocation() == null) && (getGpsLocation() != null)) {
            setCenterPoint(this.getGpsLocation());
        }
    }

    public GeoPoint getGpsLocation() {
        // Builds a new GeoPoint on each call from the stored array, so callers never share the
        // field.
        return gpsLocation != null ? new GeoPoint(gpsLocation[0], gpsLocation[1]) : null;
    }

    public void setGpsLocation(GeoPoint gpsLocation) {
        // A new array is made on every call, so a map point that was set to this array earlier
        // does not change with later fixes.
        this.gpsLocation = new int[2];
        this.gpsLocation[0] = gpsLocation.getLatitudeE6();
        this.gpsLocation[1] = gpsLocation.getLongitudeE6();
    }

    // ===========================================================
    // build center point and address
    // ===========================================================
    private void setCenterPoint(GeoPoint p) {
        // Back to degrees for the map API, e.g. 34603712 gives 34.603712.
        LatLng latLng = new LatLng(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6);
        if (map != null) {
            // Clears the earlier marker so at most one marker shows the current point.
            map.clear();
            if (firstLoad) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                firstLoad = false;
            } else {
                map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            }
            markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
            markerOptions.position(latLng);
            map.addMarker(markerOptions);
        }

        // activate reverse geocode only when we don't have an address
        if (address == null) {
            if (FileUtils.isConnected(getApplicationContext(), false)) {
                // refresh the address
                Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
                try {
                    // Asks for at most one result; a result with no lines has max line index -1,
                    // so the inner loop adds nothing.
                    List<Address> addresses = geoCoder.getFromLocation(
                            p.getLatitudeE6() / 1E6,
                            p.getLongitudeE6() / 1E6, 1);

                    String _address = "";
                    // Joins every address line with " - ", e.g. lines "Av. X 100" and "City" give
                    // "Av. X 100 - City - ".
                    for (int index = 0; index < addresses.size(); ++index) {
                        for (int i = 0; i <= addresses.get(index)
                                .getMaxAddressLineIndex(); i++) {
                            _address += addresses.get(index)
                                    .getAddressLine(i)
                                    + " - ";
                        }
                    }
                    // Drops the trailing " - " separator; an empty result falls to the else
                    // branch, which shows an error text with the coordinates.
                    if (_address.length() >= 3) {
                        _address = _address.substring(0, _address.length() - 3);
                    } else {
                        _address = getString(R.string.error_cant_find_address);
                        _address += ": (" + p.getLatitudeE6() / 1E6
                                + "," + p.getLongitudeE6() / 1E6 + ")";
                    }
                    // agregar fin de linea
                    _address += "\n";
                    // Saving the text in address is what the save button returns and stops
                    // repeated lookups for the same point.
                    address = _address;
                    etAddress.setText(_address);
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map first because initializeMap and setCenterPoint do nothing while map is
        // null.
        this.map = googleMap;

        initializeMap();

        // refresh the UI status
        if (address != null) {
            // Sets the search field again, since the address may have been found in onCreate
            // before the map was ready.
            etAddress.setText(address);
        }
        // The map point takes precedence; otherwise the GPS fix, if any, is shown.
        if (getMapLocation() != null) {
            setCenterPoint(this.getMapLocation());
        } else {
            updateUIStatus();
        }
    }

    /**
     * The location layer is turned on only after the explicit permission check below.
     */
    @SuppressWarnings({"MissingPermission"})
    private void initializeMap() {
        if (map != null) {
            // Hybrid shows satellite images with street labels.
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            // Display-only screens get no location layer or tap handling, so their point cannot be
            // changed.
            if (idReport == -1) {
                // check for permissions
                if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) ||
                        (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED)) {
                    map.setMyLocationEnabled(true);
                    // Hides the built-in button; the activity's own center button does the same
                    // job through map.getMyLocation.
                    map.getUiSettings().setMyLocationButtonEnabled(false);
                    map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                        @Override
                        public boolean onMyLocationButtonClick() {
                            // Clearing both fields sends updateUIStatus to the GPS fix, and
                            // returning true stops the map's default camera move.
                            mapLocation = null;
                            address = null;
                            updateUIStatus();
                            return true;
                        }
                    });
                    map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                        @Override
                        public void onMapClick(LatLng arg0) {
                            int latitude = (int) (arg0.latitude * 1E6);
                            int longitude = (int) (arg0.longitude * 1E6);
                            setMapLocation(latitude, longitude);
                            // Clearing the address makes setCenterPoint reverse-geocode the tapped
                            // point.
                            address = null;
                            setCenterPoint(getMapLocation());
                        }
                    });
                }
            }
        }
    }

    public GeoPoint getMapLocation() {
        return mapLocation != null ? new GeoPoint(mapLocation[0], mapLocation[1]) : null;
    }

    public void setMapLocation(int latitude, int longitude) {
        this.mapLocation = new int[2];
        this.mapLocation[0] = latitude;
        this.mapLocation[1] = longitude;
    }

    // ===========================================================
    // GPS location
    // ===========================================================

    private boolean isGPSEnabled() {
        LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return service.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Offers to open the location settings when GPS is off, then either requests permission or
     * seeds gpsLocation from the most accurate last known fix.
     */
    private void initLocationManager() {
        // check provider
        if (!(isGPSEnabled())) {
            // Building a simple dialog with a Yes/No button
            DialogInterface.OnClickListener backClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface _dialog, int _which) {
                    switch (_which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // The result code is not handled; location updates start again in
                            // onResume when the user comes back.
                            startActivityForResult(intent, TURN_GPS_ON);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            // The dialog does not block, so the code below runs while it is still showing.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.want_to_turn_gps_on)
                    .setPositiveButton(R.string.yes, backClickListener)
                    .setNegativeButton(R.string.no, backClickListener).show();
        }

        // Keeping this field non-null is what makes onResume and onPause start and stop updates.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
            // check for permissions
            if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED)) {
                // ask permissions
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSION_ACCESS_COURSE_LOCATION);
            } else {
                // set criteria for last known location
                Criteria criteria = new Criteria();
                // Criteria are used to specify the characteristics of a location provider.
                //     An example would be to indicate that a provider must provide altitude information
                // Get the provider
                provider = locationManager.getBestProvider(criteria, false);

                // find the most accurate last known location
                Location bestLocation = null;
                // Only enabled providers are checked, and providers with no stored fix are
                // skipped.
                List<String> providers = locationManager.getProviders(true);
                for (String provider : providers) {
                    Location l = locationManager.getLastKnownLocation(provider);
                    if (l == null) {
                        continue;
                    }
                    // Smaller accuracy means a smaller error radius, so the fix with the lowest
                    // value wins.
                    if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = l;
                    }
                }
                if (bestLocation != null) {
                    // Logs the provider field from getBestProvider, since the loop variable is out
                    // of scope here.
                    Log.d("Location", provider + " has been selected.");
                    int currentLatitude = (int) (bestLocation.getLatitude() * 1E6);
                    int currentLongitude = (int) (bestLocation.getLongitude() * 1E6);
                    // Seeds the GPS fix so updateUIStatus can center before any live update
                    // arrives.
                    this.setGpsLocation(new GeoPoint(currentLatitude, currentLongitude));
                }
            }
        }
    }

    // ===========================================================
    // GPS locations
    // ===========================================================

    @Override
    protected void onResume() {
        super.onResume();
        // Null when the screen is display-only, so no updates are requested there.
        if (locationManager != null) {
            // check for permissions
            if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)) {
                // Request location updates; the provider is chosen here when the permission was
                // only granted after initLocationManager asked for it.
                if (provider == null)
                    provider = locationManager.getBestProvider(new Criteria(), false);
                // Asks for updates at most every 400 ms and after moves of at least 1 metre, sent
                // to onLocationChanged.
                locationManager.requestLocationUpdates(provider, 400, 1, this);
            }
        }
    }

    /* Remove the locationlistener updates when Activity is paused */
    @Override
    protected void onPause() {
        super.onPause();
        if (locationManager != null) {
            // check for permissions
            if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)) {
                // Pairs with onResume, so updates run only while the activity is in the
                // foreground.
                locationManager.removeUpdates(this);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only stores the fix; the map moves to it only when the center button is pressed or no
        // map point exists when onMapReady runs.
        setGpsLocation(new GeoPoint((int) (location.getLatitude() * 1E6),
                (int) (location.getLongitude() * 1E6)));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Reports providers switched on while updates are active, such as GPS turned on from the
        // settings screen.
        Toast.makeText(this, "Enabled new provider " + provider,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(this, "Disabled provider " + provider,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings result needs no handling here; onResume reacts when the activity returns.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
