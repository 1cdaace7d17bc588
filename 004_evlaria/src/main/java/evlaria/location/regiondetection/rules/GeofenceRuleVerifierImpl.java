/*
 * Loads the set of allowed rule strings from key-value storage under "geofence_rules" and uses
 * defaultRules when nothing is stored. It then answers whether a given rule is in that set. Each
 * rule is keyed by its stored text.
 */
package evlaria.location.regiondetection.rules;

import androidx.annotation.NonNull;

import evlaria.storage.kvs.KeyValueStorage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GeofenceRuleVerifierImpl implements GeofenceRuleVerifier {

    public static final String[] defaultRules = {"1_2_3_true", "1_2_2_true","2_2_0_false", "2_3_0_false", "2_3_2_false",
            "2_0_0_false"};

    public Map<String, GeofenceRule> rules;

    public GeofenceRuleVerifierImpl(@NonNull KeyValueStorage kvs) {
        Set<String> rulesStringSet = kvs.getStringSet("geofence_rules", new HashSet(Arrays.asList
                (defaultRules)));

        rules = new HashMap<>();
        for (String ruleString : rulesStringSet) {
            rules.put(ruleString, new GeofenceRule(ruleString));
        }
    }

    @Override
    public boolean ruleExists(GeofenceRule rule) {
        // Compares text, not parsed values, so a stored "1_2_3_TRUE" would not match a rule that
        // prints as "1_2_3_true".
        return rules.containsKey(rule.toString());
    }
}
