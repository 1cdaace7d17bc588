/*
 * Defines an alert made of rules and an optional date window; every fully constructed alert joins
 * the static alerts list. onEvent feeds events to matching rules, and check succeeds once all
 * rules are triggered and the window covers now, clearing the rule flags. Static helpers scan the
 * list for watched ids, a free temporary id, and the regions and beacons of non-analytics alerts.
 * Parceling carries only id, name, content and the analytics flag.
 */
package com.telmeno.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.telmeno.helpers.ParcelUtils;
import com.telmeno.helpers.SettingsStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NaoAlert implements Parcelable{
    public static List<NaoAlert> alerts = new ArrayList<NaoAlert>();

    private int alertId;
    private String name;
    private String content;
    public static NaoAlert defaultAlert = null;

    private List<AlertRule> rules;
    private Date startDate;
    private Date endDate;

    private boolean forAnalytics;


    /**
     * Reads a comma-separated id list from settings and returns true when any registered alert's
     * id is in it; for example "3,7" with alert ids 5 and 7 gives true. Parts are not trimmed, so
     * " 7" does not match.
     */
    public static boolean updateWatchedAlertFromAppPreferences() {
        SettingsStore store = SettingsStore.getInstance();
        String watchedAlertIds = store.getString("[reporting]watched_alerts");
        if (watchedAlertIds == null || watchedAlertIds.length() == 0) return false;
        final String[] alertIds = watchedAlertIds.split(",");
        boolean watchedAlerts = false;
        for (NaoAlert alert : alerts) {
            String id = String.valueOf(alert.getId());
            for (int i = 0; i < alertIds.length; i++){
                if (alertIds[i].equalsIgnoreCase(id)) watchedAlerts = true;
            }
        }
        return watchedAlerts;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(alertId);
        dest.writeString(name);
        dest.writeString(content);
        ParcelUtils.writeBoolean(dest, forAnalytics);
    }

    public void readFromParcel(Parcel source) {
        alertId = source.readInt();
        name = source.readString();
        content = source.readString();
        forAnalytics = ParcelUtils.readBoolean(source);
    }

    public NaoAlert() {
    }

    /**
     * Rules and dates are not in the parcel, so an alert built here has null rules and must not be
     * passed to the rule methods. It is also not added to the alerts list.
     */
    public NaoAlert(Parcel source) {
        readFromParcel(source);
    }

    public NaoAlert(int id, String name, String content, List<AlertRule> ruleslist, Date start, Date end) {
        this.alertId = id;
        this.name = name;
        this.content = content;
        this.rules = ruleslist;
        this.startDate = start;
        this.endDate = end;
        NaoAlert.alerts.add(this);
    }

    /**
     * Returns a negative id whose magnitude is above every registered id's: ids 4 and -9 give -10,
     * and an empty list gives -1.
     */
    public static int getTempId() {
        int maxId = 0;
        for (NaoAlert alert : NaoAlert.alerts) {
            int id = Math.abs(alert.getId());
            if (id > maxId) maxId = id;
        }
        return -maxId - 1;
    }

    public void onEvent(AlertEvent event) {
        for (AlertRule rule: rules) {
            if (rule.matches(event))
                rule.update(event);
        }
    }

    public boolean isTypeOf(String type) {
        for (AlertRule rule: rules) {
            if (type.equals(rule.getName())) return true;
        }
        return false;
    }
    /**
     * Every rule must be triggered, and an empty rule list passes. Once all have fired, the flags
     * are cleared even if the date window then fails, so the rules must fire again before the next
     * success.
     */
    public boolean check() {
        boolean valid = true;
        for (AlertRule rule: rules) {
            if (!rule.isTriggered()) valid = false;
        }
        if (valid) {
            invalidateAllRules();
            valid = isActiveNow();
        }
        return valid;
    }

    /**
     * A single rule without a region widens the result to a copy of Region.allRegions and drops
     * the regions collected so far.
     */
    public List<Fence> getConcernedRegions() {
        List<Fence> regions = new ArrayList<Fence>();
        for (AlertRule rule: rules) {
            Fence region = rule.getRegion();
            if (region != null) {
                regions.add(region);
            } else {
                // This rule counts for all regions
                return new ArrayList<Fence>(Region.allRegions);
            }
        }
        return regions;
    }

    public void resetAllRules() {
        for (AlertRule rule: rules) {
            rule.reset();
        }
    }

    public void invalidateAllRules() {
        for (AlertRule rule: rules) {
            rule.setTriggered(false);
        }
    }

    public int getId() {
        return this.alertId;
    }

    public String getName() {
        return this.name;
    }

    public String getContent() {
        return content;
    }

    /**
     * Active here only means not for analytics; the date window is not checked.
     */
    public static List<Fence> regionsOfAllActiveAlerts() {
        List<Fence> allRegions = new ArrayList<Fence>();
        for (NaoAlert alert: alerts) {
            if (!alert.isForAnalytics()) {
                List<Fence> regions = alert.getConcernedRegions();
                if (regions != null) allRegions.addAll(regions);
            }
        }
        // make sure no region can be added twice:
        HashSet<Fence> set = new HashSet<Fence>();
        // The HashSet removes duplicates by Fence equality and does not keep the earlier order.
        set.addAll(allRegions);
        allRegions.clear();
        allRegions.addAll(set);
        return allRegions;
    }

    /**
     * Only Region fences are searched, with their beacons looked up by fence id in
     * AlertBeaconLink's map. The first beacon with that babid, in set iteration order, is
     * returned, or null if there is none.
     */
    public static Beacon findBeaconOfActiveAlertsByBabid(int babid) {
        Beacon res = null;
        for (Fence fence: regionsOfAllActiveAlerts()) {
            if (fence instanceof Region) {
                Set<Beacon> beaconSet = AlertBeaconLink.beaconsByRegionId.get(fence.getId());
                if (beaconSet != null) {
                    for (Beacon beacon : beaconSet) {
                        if (beacon.getBabId() == babid) return beacon;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Both bounds are inclusive, so a now equal to startDate or endDate counts as active, and a
     * null bound leaves that side open.
     */
    private boolean isActiveNow() {
        boolean res = true;
        Date now = new Date();
        if (startDate != null && startDate.compareTo(now) > 0) res = false;
        if (res && endDate != null && now.compareTo(endDate) > 0) res = false;
        return res;
    }

    public boolean isForAnalytics() {
        return this.forAnalytics;
    }
    public void setForAnalytics(boolean forAnalytics) {
        this.forAnalytics = forAnalytics;
    }

    public static final Parcelable.Creator<NaoAlert> CREATOR
    = new Parcelable.Creator<NaoAlert>() {
        public NaoAlert createFromParcel(Parcel in) {
            return new NaoAlert(in);
        }

        public NaoAlert[] newArray(int size) {
            return null;
        }
    };
}
