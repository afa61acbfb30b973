/*
 * Data holder for a sent alert: its type, its post date as a string, and the user's latitude and
 * longitude. Values come only from the four-argument constructor, because the class has getters
 * but no setters.
 */
package com.elletec.safariwiz.models;

public class SentAlerts
{
    private String alertType;
    private String alertPostDate;
    /**
     * Boxed Double, so a coordinate can be null, as both are after the no-argument constructor.
     */
    private Double userLat;
    private Double userLng;

    public SentAlerts()
    {

    }

    public SentAlerts(String alertType, String alertPostDate, Double userLat, Double userLng)
    {
        this.alertType = alertType;
        this.alertPostDate = alertPostDate;
        this.userLat = userLat;
        this.userLng = userLng;
    }

    public String getAlertType() {
        return alertType;
    }

    public String getAlertPostDate() {
        return alertPostDate;
    }

    public Double getUserLat() {
        return userLat;
    }

    public Double getUserLng() {
        return userLng;
    }
}
