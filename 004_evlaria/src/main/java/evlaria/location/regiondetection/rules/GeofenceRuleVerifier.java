package evlaria.location.regiondetection.rules;

/**
 * Tells whether a combination of transition, activities and distance is a known rule that confirms
 * a geofence transition.
 */
public interface GeofenceRuleVerifier {
    boolean ruleExists(GeofenceRule rule);
}
