/*
 * Rebuilds the in-memory beacon, region and alert lists from a JSON configuration string, and
 * separately checks an app descriptor file. loadFromJson clears the static Beacon, Region and
 * NaoAlert collections, then parses beacons, regions and alerts in that order; alerts come after
 * regions because their rules look up regions by id through Region.findById. When analytics upload
 * is enabled, regions also get enter and exit alerts. Site-level enter and exit alerts are added
 * next, then micro parameters are copied into AppConfig. The parse methods return nothing and keep
 * no reference to the objects they construct.
 */
package com.telmeno.helpers;

import android.location.Location;

import com.telmeno.callbacks.DebugListener;
import com.telmeno.models.AlertRule;
import com.telmeno.models.AppConfig;
import com.telmeno.models.Beacon;
import com.telmeno.models.Fence;
import com.telmeno.models.GeofenceRegion;
import com.telmeno.models.NaoAlert;
import com.telmeno.models.Region;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {


	
	/**
	 * Reads each beacon's id, name, babid, mac_address, uuid and label. A missing key or
	 * non-object element throws JSONException, which ends the whole loop: beacons after a bad
	 * entry are skipped, and those already constructed stay.
	 */
	private static void parseBeacons( JSONArray beaconsArray ) {
		if (beaconsArray == null)
			return;
		try {
			for (int i = 0; i < beaconsArray.length(); i++) {
				JSONObject beaconObject = beaconsArray.getJSONObject(i);
				int id = beaconObject.getInt("id");
				String name = beaconObject.getString("name");
				if (name == null || name.isEmpty())
					name = "undefined";
				int babId = beaconObject.getInt("babid");
				String address = beaconObject.getString("mac_address");
				String uuid = beaconObject.getString("uuid");
				String modelType = beaconObject.getString("label");
				new Beacon(id, uuid, babId, address, name, modelType);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a Region for each entry from its id, optional site_id and name. A region with a
	 * polygon gets its outline from parsePolygon, using the entry's single alt value. The
	 * analytics flag is read once, before the loop.
	 */
	private static void loadRegions(JSONArray regionsArray) {
		SettingsStore settings = SettingsStore.getInstance();
		// Analytics counts as enabled when ANALYTICS_UPLOAD_PERIOD in AppConfig is zero or more.
		boolean addEnterExitAlert = settings.isAnalyticsUploadEnabled();
		if (regionsArray == null)
			return;
		try {
			for (int i = 0; i < regionsArray.length(); i++) {
				Region region = null;
				JSONObject regionObject = regionsArray.getJSONObject(i);
				int id = regionObject.getInt("id");
				// site_id is optional: when it is missing or not an integer, the region keeps -1.
				int site_id = -1;
				try
				{
					site_id = regionObject.getInt("site_id");
				}catch (JSONException e) {
				}
				String name = regionObject.getString("name");
				
				JSONArray polygonArray = null;
				// A missing polygon is only logged. The region is still created, with no locations
				// set.
				try
				{
					polygonArray = regionObject.getJSONArray("polygon");
				}
				catch (JSONException e) {
					LogUtils.logWarn("JsonHelper","Null polygon in region " + name);
				}
				region = new Region(id, site_id, name);
				if (polygonArray != null) {
					// alt is required only when a polygon is present. If it is absent, getDouble
					// throws and the outer catch stops all remaining regions.
					double altitude = regionObject.getDouble("alt");
					region.setLocations(parsePolygon(polygonArray, altitude));
				}
				// addEnterExitAlerts skips fences whose getPointCount is zero.
				if(addEnterExitAlert)
				{
					addEnterExitAlerts(region);
				}
			} // for
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each polygon element is a [longitude, latitude] pair in that order: [2.35, 48.85] gives
	 * longitude 2.35 and latitude 48.85. Every point gets the same altitude. An element that is
	 * not an array, or lacks two numbers, throws JSONException to the caller.
	 */
	private static ArrayList<Location> parsePolygon(	JSONArray polygonArray,
			double altitude) throws JSONException {
		ArrayList<Location> locations = new ArrayList<Location>();
		for (int i = 0; i < polygonArray.length(); i++) {
			JSONArray locationArray = polygonArray
					.getJSONArray(i);
			// NAORegion is only the provider label stored on each Location.
			Location location = new Location("NAORegion");
			location.setAltitude(altitude);
			location.setLongitude(locationArray.getDouble(0));
			location.setLatitude(locationArray.getDouble(1));
			locations.add(location);
		}
		return locations;
	}
	
	/**
	 * Creates two analytics alerts for a fence, named after it with _Enter and _Exit appended.
	 * Each has one region rule with null content, no start or end date, and a fresh id from
	 * NaoAlert.getTempId.
	 */
	private static void addEnterExitAlerts(Fence fence)
	{
		if (fence.getPointCount() > 0) {
			List<AlertRule> rules = new ArrayList<AlertRule>();
			
			rules.add(RuleFactory.createRule("EnterRule", null, fence));
			NaoAlert enterAlert = new NaoAlert(NaoAlert.getTempId(),fence.getName()+"_Enter","", rules, null, null);
			enterAlert.setForAnalytics(true);
			
			// A fresh list is built for the exit alert rather than adding to the one passed to the
			// enter alert.
			rules = new ArrayList<AlertRule>();
			rules.add(RuleFactory.createRule("ExitRule", null, fence));
			NaoAlert exitAlert = new NaoAlert(NaoAlert.getTempId(), fence.getName()+"_Exit","", rules, null, null);
			exitAlert.setForAnalytics(true);
		}
	}

	/**
	 * Clearing happens before parsing, so a string that fails to parse leaves all three
	 * collections empty. beacons, regions and alerts are required keys. A missing one is logged
	 * and stops loading at that point, skipping later sections, the site alerts and the micro
	 * parameters.
	 */
	public static void loadFromJson(String alertsJsonString) 	{
		Beacon.beacons.clear();
		Region.allRegions.clear();
		NaoAlert.alerts.clear();
		try {
			JSONObject appObject = new JSONObject(alertsJsonString);
			if (appObject != null) {
				JSONArray beaconsArray = appObject.getJSONArray("beacons");
				parseBeacons(beaconsArray);
				JSONArray regionsArray = appObject.getJSONArray("regions");
				loadRegions(regionsArray);
				JSONArray alertsArray = appObject.getJSONArray("alerts");
				loadAlerts(alertsArray);
				
				// Site alerts are added on every load that gets this far, whatever the JSON holds.
				addSiteAlerts();
				
				// Micro parameters are optional. loadMicroParams catches its own errors, so their
				// absence leaves everything loaded above in place.
				loadMicroParams(appObject);
			}
		} catch (JSONException e) {
			Logger.warn("JsonHelper",
					"buildDataFromAlertsJson cannot find beacons or regions or alerts in JSON");
		}
	}
	
	/**
	 * Only tells whether the string parses as a JSON object. A top-level JSON array or an empty
	 * string gives false, with a printed stack trace.
	 */
	public static boolean isValidJson(String jsonString ) 	{
		boolean ret = false;
		try {
			JSONObject appObject = new JSONObject(jsonString);
			ret = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Copies each key/val pair from micro_params.micro_android_params into AppConfig as strings,
	 * logging each pair at error level under the tag dbg. A bad entry ends the loop; pairs already
	 * stored stay.
	 */
	private static void loadMicroParams(JSONObject appObject)
	{
		try {
			JSONObject micro_params = appObject.getJSONObject("micro_params");
			JSONArray micro_android_params = micro_params.getJSONArray("micro_android_params");
			for(int i=0; i<micro_android_params.length(); i++)
			{
				JSONObject param = micro_android_params.getJSONObject(i);
				String key = param.getString("key");
				String value = param.getString("val");
				AppConfig.getInstance().putValue(key,value );
				LogUtils.logError("dbg", " dbg NAO Micro param "+key+" = "+value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each entry, reads name, content, id, is_on and the start/end stamps. Inactive or expired
	 * alerts are skipped; for the rest the rules are built and a NaoAlert is constructed. Field
	 * reading is best-effort: an exception keeps the values read so far and defaults for the rest
	 * (empty name and script, id 0, active, no dates).
	 */
	public static void loadAlerts(JSONArray alertsArray) {
		if (alertsArray == null)
			return;
		try {
			for (int i = 0; i < alertsArray.length(); i++) {
				JSONObject alertObject = alertsArray.getJSONObject(i);
				String alertName = "";
				String alertScript = "";
				int alertId = 0;
				boolean isActive = true;
				Date startDate = null;
				Date endDate = null;
				try {
					alertName = alertObject.getString("name");
					alertScript = alertObject.getString("content");
					alertId = alertObject.getInt("id");

					isActive = alertObject.getBoolean("is_on");

					String startDateStr = alertObject.getString("start_time");
					String endDateStr = alertObject.getString("end_time");
					// Timestamps are 14 digits, year through seconds, read in the device's default
					// time zone. One that cannot be parsed leaves its date null.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

					// A JSON null comes back from getString as the text null, so that text, in any
					// case, means no date.
					if (startDateStr != null && !startDateStr.equalsIgnoreCase("null"))
					{
						try {
							startDate = dateFormat.parse(startDateStr);
						} catch (ParseException e) {
							//Do nothing
						}
					}

					if (endDateStr != null && !endDateStr.equalsIgnoreCase("null"))
					{
						try {
							endDate = dateFormat.parse(endDateStr);
						} catch (ParseException e) {
							//Do nothing
						}
					}
				} catch (Exception e) {
					Logger.warn("JsonHelper.buildAlerts", "Warning " + e.getLocalizedMessage());
				}
				// An alert with no end date never expires. A start date in the future does not
				// skip the alert; it is only handed to NaoAlert.
				if(isActive == false || !isNotExpired(endDate))
				{
					continue;
				}
				List<AlertRule> rules = new ArrayList<AlertRule>();
				try {
					// A missing alert_rules key, like any other error while reading rules, is
					// logged and keeps the rules read so far. The alert is still created, possibly
					// with no rules.
					JSONArray rulesArray = alertObject.getJSONArray("alert_rules");
					if (rulesArray != null) {
						for (int j = 0; j < rulesArray.length(); j++) {
							JSONObject ruleObject = rulesArray.getJSONObject(j);
							String ruleType = ruleObject.getString("type");
							String fenceId = ruleObject
									.getString("region_id");
							// region_id is read as a string and parsed. A non-numeric value leaves
							// fid at -1, which is still passed to Region.findById.
							int fid = -1;
							if (fenceId != null) {
								try {
									fid = Integer.parseInt(fenceId);
								} catch (Exception e) {
								}
							}
							String ruleContent = ruleObject.getString("params");
							Fence fence = Region.findById(fid);
							// RuleFactory returns null for unknown types, and those rules are
							// dropped.
							AlertRule rule = RuleFactory.createRule(ruleType, ruleContent, fence);
							if (rule != null)
								rules.add(rule);
						} // for rules
					}
				} catch (Exception e) {
					Logger.warn("JsonHelper.buildAlerts", "Warning " + e.getLocalizedMessage());
				}
				NaoAlert alert = new NaoAlert(alertId, alertName, alertScript, rules, startDate, endDate);
			} // for alerts
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds ENTER_SITE and EXIT_SITE alerts that share one new GeofenceRegion fence, each with a
	 * temporary id and no date range.
	 */
	private static void addSiteAlerts()
	{
		Fence fence = new GeofenceRegion();
		List<AlertRule> rules = new ArrayList<AlertRule>();
		rules.add(RuleFactory.createRule("EnterRule", null, fence));
		NaoAlert site_enter_alert = new NaoAlert(NaoAlert.getTempId(),"ENTER_SITE","Enter geofencing site", rules, null, null);
		rules = new ArrayList<AlertRule>();
		
		rules.add(RuleFactory.createRule("ExitRule", null, fence));
		NaoAlert site_exit_alert = new NaoAlert(NaoAlert.getTempId(), "EXIT_SITE","Exit geofencing site", rules, null, null);
	}
	
	/**
	 * False only when endDate is strictly before now. A null end date, or one equal to the current
	 * instant, counts as not expired.
	 */
	private static boolean isNotExpired(Date endDate)
	{
		boolean ret = true;
		Date now = new Date();
		
		if(endDate != null)
		{
			if(now.compareTo(endDate)>0)
			{
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads the app file and checks that name, service_key, date and the pdbs array parse. It
	 * returns true once they do, even if individual pdb entries fail; each such failure is logged.
	 * An optional debug flag is forwarded to debugListeners.
	 */
	public static boolean parseAppFile(String pathAppFile, DebugListener debugListeners) 	{
		
		boolean ret = false;
		
		// the app file holds name, service_key, date, an optional debug flag and the pdbs array
		try {		 
			String jsonString = FileUtils.readFileToString(pathAppFile);
			JSONObject appObject = new JSONObject(jsonString);
			String name = appObject.getString("name");
			String serviceKey = appObject.getString("service_key");
			long version = appObject.getLong("date");
			
			try
			{
				
				// A missing or non-boolean debug key leaves the listener as it was.
				boolean isDebugEnabled = appObject.getBoolean("debug");
				debugListeners.setDebugEnabled(isDebugEnabled);
			}catch (JSONException e) {
			}
			
			JSONArray pdbsArray = null;
			pdbsArray = appObject.getJSONArray("pdbs");
			for (int i = 0; i < pdbsArray.length(); i++) 
			{
				JSONObject pdbObject = null;
				String description = null;
				long date = -1;
				long androidACDate = -1;
				long id = -1;
				double lat = 0;
				double lon = 0;
				int radius = 1;
				try
				{
					pdbObject = null;
					pdbObject = pdbsArray.getJSONObject(i);
					// id, lat, lon, radius and date are required for each pdb. The first missing
					// one logs an error, and the loop moves on to the next pdb.
					id = pdbObject.getInt("id");
					lat = pdbObject.getDouble("lat");
					lon =pdbObject.getDouble("lon");
					radius = pdbObject.getInt("radius");
					
					
					description = String.valueOf(id);

					date =pdbObject.getLong("date");
					androidACDate = -1;
					try
					{
						// android_ac_date is optional and stays -1 when absent.
						androidACDate = pdbObject.getLong("android_ac_date");
					}catch (JSONException e) 
					{
					}
					
				
				}
				
				catch (JSONException e) 
				{
					
					LogUtils.logError("JsonHelper", "JSONException parseNaoAppFromFile " + e.getMessage());
				}
				
			}
			
			// Reached only when the top-level keys parse. File read errors and JSON errors both
			// return false.
			ret = true;
		}
		catch (JSONException e) 
		{
			LogUtils.logError("JsonHelper", "JSONException parseNaoAppFromFile " + e.getMessage());
		} catch (IOException e) {
			LogUtils.logError("JsonHelper", "JSONException parseNaoAppFromFile " + e.getMessage());
		}
		return ret;
	}
	

	
} // JsonHelper
