/*
 * Data holder for one driver's record, with ten String fields and a getter and setter for each.
 * The two filled constructors differ only in how many fields they set. The six-argument one covers
 * identity, contact, vehicle and profile image. The nine-argument one adds points, requests and
 * alerts. Neither sets availability.
 */
package com.elletec.safariwiz.models;

public class UserDetails
{
    //variables
    private String driverID;
    private String driverName;
    private String driverEmail;
    private String driverPhone;
    private String driverVehicle;
    private String driverProfileImg;
    /**
     * Points, requests and alerts are held as Strings, not numbers, so any arithmetic on them
     * needs parsing first.
     */
    private String driverPoints;
    private String driverRequests;
    //user alerts
    private String driverAlerts;
    /**
     * No constructor sets this field, so it stays null until setAvailability is called.
     */
    private String availability;

    /**
     * Leaves every field null, so the object can be filled through the setters afterwards.
     */
    public UserDetails()
    {

    }

    /**
     * Leaves points, requests, alerts and availability null.
     */
    public UserDetails(String driverID, String driverName, String driverEmail, String driverPhone, String driverVehicle, String driverProfileImg)
    {
        this.driverID = driverID;
        this.driverName = driverName;
        this.driverEmail = driverEmail;
        this.driverPhone = driverPhone;
        this.driverVehicle = driverVehicle;
        this.driverProfileImg = driverProfileImg;
    }

    /**
     * Sets every field except availability, which stays null.
     */
    public UserDetails(String driverID, String driverName, String driverEmail, String driverPhone, String driverVehicle, String driverProfileImg, String driverPoints, String driverRequests, String driverAlerts)
    {
        this.driverID = driverID;
        this.driverName = driverName;
        this.driverEmail = driverEmail;
        this.driverPhone = driverPhone;
        this.driverVehicle = driverVehicle;
        this.driverProfileImg = driverProfileImg;
        this.driverPoints = driverPoints;
        this.driverRequests = driverRequests;
        this.driverAlerts = driverAlerts;
    }

    public String getDriverID() {
        return driverID;
    }

    public void setDriverID(String driverID) {
        this.driverID = driverID;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverEmail() {
        return driverEmail;
    }

    public void setDriverEmail(String driverEmail) {
        this.driverEmail = driverEmail;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public String getDriverVehicle() {
        return driverVehicle;
    }

    public void setDriverVehicle(String driverVehicle) {
        this.driverVehicle = driverVehicle;
    }

    public String getDriverProfileImg() {
        return driverProfileImg;
    }

    public void setDriverProfileImg(String driverProfileImg) {
        this.driverProfileImg = driverProfileImg;
    }

    public String getDriverPoints() {
        return driverPoints;
    }

    public void setDriverPoints(String driverPoints) {
        this.driverPoints = driverPoints;
    }

    public String getDriverRequests() {
        return driverRequests;
    }

    public void setDriverRequests(String driverRequests) {
        this.driverRequests = driverRequests;
    }

    public String getDriverAlerts() {
        return driverAlerts;
    }

    public void setDriverAlerts(String driverAlerts) {
        this.driverAlerts = driverAlerts;
    }

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }
}
