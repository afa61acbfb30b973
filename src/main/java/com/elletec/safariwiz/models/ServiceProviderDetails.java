/*
 * Holds one service provider's profile as nine strings. The six-argument constructor stores its
 * values as given and starts points, requests and alerts at "0". The no-argument constructor
 * leaves every field null, and only getters expose the fields.
 */
package com.elletec.safariwiz.models;

public class ServiceProviderDetails
{
    private String userID;
    private String userName;
    private String userService;
    private String userEmail;
    private String userPhone;
    private String userLogo;
    /**
     * Points, requests and alerts are strings, like the driver's. A new provider starts at "0";
     * a record read without them leaves them null.
     */
    private String userPoints;
    private String userRequests;
    private String userAlerts;

    /**
     * Leaves every field null. The tests read provider records through DataSnapshot.getValue, and
     * Firebase needs a constructor with no arguments to do that.
     */
    public ServiceProviderDetails()
    {

    }

    /**
     * Does no checks, so a null or empty argument is stored as it is.
     */
    public ServiceProviderDetails(String userID, String userName, String userService, String userEmail, String userPhone, String userLogo)
    {
        this.userID = userID;
        this.userName = userName;
        this.userService = userService;
        this.userEmail = userEmail;
        this.userPhone = userPhone;
        this.userLogo = userLogo;
        this.userPoints = "0";
        this.userRequests = "0";
        this.userAlerts = "0";
    }

    public String getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserService() {
        return userService;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public String getUserPoints() {
        return userPoints;
    }

    public String getUserRequests() {
        return userRequests;
    }

    public String getUserAlerts() {
        return userAlerts;
    }
}
