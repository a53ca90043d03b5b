package com.velledex.location;

/**
 * One stored geofence, serialised with Gson: "<key>-<radius>" key, centre, JS data and display
 * value, radius in meters, expiry duration in milliseconds, and whether the user is inside it.
 * Both geofencing versions (com.velledex and com.galrotra) use this class.
 */
public class FenceModel {
  public static final String STATE_IN = "IN";
  public static final String STATE_OUT = "OUT";

  private String key;
  private double lat;
  private double lng;
  private String data;
  private String value;
  private int radius;
  private int duration;
  private String state = STATE_OUT;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public double getLat() {
    return lat;
  }

  public void setLat(double lat) {
    this.lat = lat;
  }

  public double getLng() {
    return lng;
  }

  public void setLng(double lng) {
    this.lng = lng;
  }

  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public int getRadius() {
    return radius;
  }

  public void setRadius(int radius) {
    this.radius = radius;
  }

  public int getDuration() {
    return duration;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }
}
