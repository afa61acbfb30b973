// Stand-in for OSMBonusPack routing (not served by any registry here): a road made of straight
// legs from waypoint to waypoint.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class Road {

    public static final int STATUS_OK = 0;
    public static final int STATUS_INVALID = 1;

    public int mStatus;
    /** Length in kilometres. */
    public double mLength;
    public ArrayList<GeoPoint> mRouteHigh;

    public Road(ArrayList<GeoPoint> waypoints) {
        mRouteHigh = new ArrayList<>(waypoints);
        mStatus = waypoints.size() >= 2 ? STATUS_OK : STATUS_INVALID;
        for (int i = 1; i < waypoints.size(); i++) {
            mLength += waypoints.get(i - 1).distanceToAsDouble(waypoints.get(i)) / 1000.0;
        }
    }
}
