/*
 * Fourth report page: places the report on a map and resolves a readable address. A location comes
 * from a place search or a map tap, or otherwise from the report's GPS fix. Each location is
 * stored in the report as integer microdegrees and drawn by setCenterPoint, which moves the
 * camera, places a single marker and reverse-geocodes when the report has no address. The map
 * arrives asynchronously, so onMapReady repeats the centring once it is available.
 */
package ar.com.lorvedex.cdirecto;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import ar.com.lorvedex.cdirecto.classes.ReportFragment;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdate;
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

public class ReportActivityPage4 extends ReportFragment implements OnMapReadyCallback{
    /**
     * Null until onMapReady runs; while it is null, setCenterPoint skips drawing but still
     * geocodes.
     */
    GoogleMap map;
    PlaceAutocompleteFragment etAddress;
    private MarkerOptions markerOptions;

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.reportactivitypage4_themed, container, false);

        // load a simple Map screen
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.location_map);

        // Set up the map.
        supportMapFragment.getMapAsync(this);

        // The search box is found in the activity's fragment manager, whereas the map is a child
        // fragment of this page.
        etAddress = (PlaceAutocompleteFragment) getActivity().getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);

        etAddress.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // The address is set before centring, so setCenterPoint skips reverse geocoding
                // and keeps the place's own address.
                getReport().setAddress(place.getAddress().toString());
                showAddressOnMap(place.getLatLng());
            }

            @Override
            public void onError(Status status) {
                Log.i("Error", "An error occurred: " + status);
                Toast.makeText(getContext(), "Error: " + status, Toast.LENGTH_SHORT).show();

            }
        });

        ImageButton btnCenterGPS = (ImageButton) rootView.findViewById(R.id.btnCenterGPS);
        btnCenterGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing both the chosen location and the address makes updateUIStatus fall back
                // to the GPS fix and geocode it again.
                getReport().unsetMapLocation();
                getReport().setAddress(null);
                updateUIStatus();
            }
        });

        ImageButton btnGoBack = (ImageButton) rootView.findViewById(R.id.btnSaveLocation);
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every selection already writes the location into the report, so this button only
                // returns to the previous page.
                previousPage();
            }
        });

        return rootView;
    }

    private void showAddressOnMap(LatLng address){
        // Converts degrees to integer microdegrees by truncation, so -34.6037 becomes -34603700.
        int Lat = (int) (address.latitude * 1E6);
        int Lng = (int) (address.longitude * 1E6);
        getReport().setMapLocation(Lat, Lng);
        setCenterPoint(getReport().getMapLocation());
    }

    @Override
    public void updateUIStatus() {
        // A chosen map location wins; the GPS fix is used only when no map location is set.
        if ((getReport().getMapLocation()==null) && getReport().getGpsLocation()!=null)
            setCenterPoint(getReport().getGpsLocation());
    }

    private void setCenterPoint(GeoPoint geoP){
        // Converts microdegrees back to degrees, so -34603700 gives -34.6037.
        LatLng center = new LatLng((double) geoP.getLatitudeE6() / 1E6,(double) geoP.getLongitudeE6() / 1E6);
        if (map != null) {
            // Clearing first leaves at most one marker on the map.
            map.clear();
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(center, 17);
            map.animateCamera(cu);
            markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker));
            markerOptions.position(center);
            map.addMarker(markerOptions);

        }
        // Looks up an address only when none is stored; map taps and the GPS button clear it to
        // force a new lookup.
        if (getReport().getAddress() == null) {
            Geocoder geoCoder = new Geocoder(getContext(), Locale.getDefault());
            try {
                // Asks for at most one result; a network failure raises IOException, and a null
                // list ends in the NullPointerException branch.
                List<Address> addressList = geoCoder.getFromLocation((double) geoP.getLatitudeE6() / 1E6,(double) geoP.getLongitudeE6() / 1E6,1);

                String ret = "";
                for (int j = 0; j < addressList.size(); j++) {
                    for (int i = 0; i <= addressList.get(j).getMaxAddressLineIndex(); i++) {
                        // Joins address lines with " - ", so lines "A" and "B" give "A - B - ".
                        ret += addressList.get(j).getAddressLine(i) + " - ";

                    }
                }
                // Drops the trailing separator; with no lines the text stays empty, and an error
                // message with the coordinates is used instead.
                if (ret.length() >= 3) ret = ret.substring(0, ret.length() - 3);
                else{
                    ret = getString(R.string.error_cant_find_address);
                    ret += ": ("+(double) geoP.getLatitudeE6() / 1E6+","+(double) geoP.getLongitudeE6() / 1E6+")";
                }

                ret += "\n";
                // The stored address is the text shown, without the trailing separator.
                getReport().setAddress(ret);
                // The search box shows the same text that is stored in the report.
                etAddress.setText(ret);

            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        initializeMap();

        // Redraws a location chosen before the map was ready; otherwise updateUIStatus falls back
        // to the GPS fix.
        if (getReport().getMapLocation()!=null)
            setCenterPoint(getReport().getMapLocation());
        else
            updateUIStatus();
    }

    private void initializeMap(){
        if(map != null) {
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // A tap stores the point and clears the address, so setCenterPoint looks the
                    // address up again.
                    int Lat = (int) (latLng.latitude * 1E6);
                    int Lng = (int) (latLng.longitude * 1E6);
                    getReport().setMapLocation(Lat, Lng);
                    getReport().setAddress(null);
                    setCenterPoint(getReport().getMapLocation());
                }
            });

        }
    }

}
