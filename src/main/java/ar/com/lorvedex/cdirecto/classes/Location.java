/*
 * Holds a saved location with its id, name, address and a text coordinate pair, which can be
 * turned into a map GeoPoint.
 */
package ar.com.lorvedex.cdirecto.classes;

import com.google.android.maps.GeoPoint;

public class Location {
	
	private long idMyLocation;
	private String name;
	private String address;
	private String location;
	private GeoPoint geoLocation;
	
	public Location(long id, String name, String address, String location) {
		this.idMyLocation=id;
		this.name=name;
		this.address=address;
		this.location=location;
	}

	public long getIdMyLocation() {
		return idMyLocation;
	}

	public void setIdMyLocation(long idMyLocation) {
		this.idMyLocation = idMyLocation;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Expects "lat lng" separated by one space and converts degrees to integer microdegrees, e.g.
	 * "-34.6 -58.4" gives (-34600000, -58400000). The cast truncates toward zero. A null location
	 * or a split that yields other than two parts returns null.
	 */
	public GeoPoint getGeoLocation() {
		if(location != null){
			String[] _geo=location.split(" ");
			if(_geo.length==2){
				int lat=(int) (Double.parseDouble(_geo[0])*1e6);
				int lng=(int) (Double.parseDouble(_geo[1])*1e6);
				return new GeoPoint(lat, lng);
			}
		}
		return null;
	}
	
}
