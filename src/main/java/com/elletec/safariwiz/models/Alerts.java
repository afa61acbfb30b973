/*
 * Pairs an alert name with an Android Location, and either can be replaced through its setter.
 */
package com.elletec.safariwiz.models;

import android.location.Location;

public class Alerts
{
    private String alertName;
    /**
     * Holds the caller's Location object itself, so later changes to that object show up here too.
     */
    private Location alertLocation;

    public Alerts(String alertName, Location alertLocation)
    {
        this.alertName = alertName;
        this.alertLocation = alertLocation;
    }

    public String getAlertName() {
        return alertName;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }

    public Location getAlertLocation() {
        return alertLocation;
    }

    public void setAlertLocation(Location alertLocation) {
        this.alertLocation = alertLocation;
    }
}
