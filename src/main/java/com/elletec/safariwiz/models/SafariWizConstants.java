/*
 * Shared string constants collected in an interface, so any class can use them as implicit public
 * static final fields. All but NO_ACTIVE_APPOINTMENT carry the package name as a prefix, which
 * keeps the keys apart from other keys in a shared store. The value of SAFARIWIZ_USER_TYPE drops
 * the SAFARIWIZ_ segment that its constant name has, so the stored entry can only be found through
 * the constant and not by rebuilding the string from the name.
 */
package com.elletec.safariwiz.models;

public interface SafariWizConstants
{
     String SAFARIWIZ_PREFS = "com.elletec.safariwiz.SAFARIWIZ_PREFS";
     String SAFARIWIZ_SCROLL_X = "com.elletec.safariwiz.SAFARIWIZ_SCROLL_X";
     String SAFARIWIZ_SCROLL_Y = "com.elletec.safariwiz.SAFARIWIZ_SCROLL_Y";
     String SAFARIWIZ_ZOOM_LEVEL = "com.elletec.safariwiz.SAFARIWIZ_ZOOM_LEVEL";
     /**
      * This is a separate key from SAFARIWIZ_ZOOM_LEVEL, so the two values are stored apart.
      */
     String SAFARIWIZ_ZOOM_LEVEL_DOUBLE = "com.elletec.safariwiz.SAFARIWIZ_ZOOM_LEVEL_DOUBLE";
     String SAFARIWIZ_MAP_ORIENTATION = "com.elletec.safariwiz.SAFARIWIZ_MAP_ORIENTATION";
     String SAFARIWIZ_TILE_SOURCE = "com.elletec.safariwiz.SAFARIWIZ_TILE_SOURCE";
     /**
      * Latitude and longitude each get their own key, one per coordinate.
      */
     String SAFARIWIZ_LOCATION_LAT = "com.elletec.safariwiz.SAFARIWIZ_LOCATION_LAT";
     String SAFARIWIZ_LOCATION_LNG = "com.elletec.safariwiz.SAFARIWIZ_LOCATION_LNG";
     String SAFARIWIZ_SHOW_LOCATION = "com.elletec.safariwiz.SAFARIWIZ_SHOW_LOCATION";
     //user location here
     String SAFARIWIZ_USER_LOCATION_LAT = "com.elletec.safariwiz.SAFARIWIZ_USER_LOCATION_LAT";
     /**
      * These keys are kept apart from SAFARIWIZ_LOCATION_LAT and SAFARIWIZ_LOCATION_LNG, so the
      * user's position and the other location are stored independently.
      */
     String SAFARIWIZ_USER_LOCATION_LNG = "com.elletec.safariwiz.SAFARIWIZ_USER_LOCATION_LNG";
     //user search requests confirmations
     String SAFARIWIZ_USER_REQUESTS = "com.elletec.safariwiz.SAFARIWIZ_USER_REQUESTS";
     String SAFARIWIZ_USER_POINTS = "com.elletec.safariwiz.SAFARIWIZ_USER_POINTS";
     //alerts reports
     String SAFARIWIZ_USER_ALERTS = "com.elletec.safariwiz.SAFARIWIZ_USER_ALERTS";
     /**
      * This key is kept apart from SAFARIWIZ_USER_ALERTS.
      */
     String SAFARIWIZ_LAST_ALERT_POST_TIME = "com.elletec.safariwiz.SAFARIWIZ_LAST_ALERT_POST_TIME";
     //user type
     String SAFARIWIZ_USER_TYPE = "com.elletec.safariwiz.USER_TYPE";
     //driver availability stored with the driver's record
     String NO_ACTIVE_APPOINTMENT = "NO_ACTIVE_APPOINTMENT";
}
