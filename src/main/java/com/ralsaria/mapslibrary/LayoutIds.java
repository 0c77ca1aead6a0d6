/*
 * Holds layout resource ids for inflating, such as through LayoutInflater.inflate or
 * setContentView. The snake_case names equal their resource names. The camelCase names differ from
 * them, so search by the R.layout value rather than by the field name.
 */
package com.ralsaria.mapslibrary;

/** Layout resource ids under the names the code uses for them. */
public abstract class LayoutIds {
    public static final int action_list_item = R.layout.action_list_item;
    public static final int fragment_action_list = R.layout.fragment_action_list;
    public static final int fragment_info = R.layout.fragment_info;
    public static final int fragment_measurement = R.layout.fragment_measurement;
    public static final int fragment_settings = R.layout.fragment_settings;
    /**
     * fragmentProfiles, fragmentTrackList, itemProfile and trackListItem map to the snake_case
     * resource of the same words.
     */
    public static final int fragmentProfiles = R.layout.fragment_profiles;
    public static final int fragmentTrackList = R.layout.fragment_track_list;
    public static final int itemProfile = R.layout.item_profile;
    /**
     * Names such as mapInfoFragment and waypointList put the words in a different order from their
     * resources, fragment_map_info and fragment_waypoint_list.
     */
    public static final int mapInfoFragment = R.layout.fragment_map_info;
    public static final int mapObjectItem = R.layout.map_object_item;
    public static final int mapObjectsFragment = R.layout.fragment_map_objects;
    public static final int menu_entry = R.layout.menu_entry;
    public static final int touch_object_list_item = R.layout.touch_object_list_item;
    public static final int trackFragment = R.layout.fragment_track;
    public static final int trackListItem = R.layout.track_list_item;
    public static final int waypointFragment = R.layout.fragment_waypoint;
    public static final int waypointItem = R.layout.waypoint_item;
    public static final int waypointList = R.layout.fragment_waypoint_list;
}
