// Stand-in for OSMBonusPack routing (not served by any registry here): computes roads and turns
// them into osmdroid Polylines.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

public abstract class RoadManager {

    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    public static Polyline buildRoadOverlay(Road road) {
        Polyline polyline = new Polyline();
        polyline.setPoints(road != null ? road.mRouteHigh : new ArrayList<>());
        return polyline;
    }
}
