/*
 * Plain holder for one location result: address parts as strings, and coordinates, altitude,
 * speed, bearing and accuracy as numbers.
 */
package club.cynotor.app.core.location.api;

/**
 * Desc: The information of location
 */

public class LocationInfo {
    public String address;
    public String country;
    public String province;
    public String city;
    public String district;
    public String street;
    public double altitude;
    public double latitude;
    public double longitude;
    public float speed;
    public float bearing;
    public float accuracy;
}
