// Stand-in for OSMBonusPack routing (not served by any registry here): MapQuest's server is not
// rebuilt, so the road runs straight from waypoint to waypoint; the key is kept but not sent.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class MapQuestRoadManager extends RoadManager {

    private final String key;

    public MapQuestRoadManager(String key) {
        this.key = key;
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        return new Road(waypoints);
    }
}
