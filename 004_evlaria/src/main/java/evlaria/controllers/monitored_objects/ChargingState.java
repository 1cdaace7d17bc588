/*
 * Immutable snapshot of battery status and charger type, with derived charging and plugged flags
 * and a JSON form for reporting. Equality and hashing use only the two raw codes, since both flags
 * are computed from them.
 */
package evlaria.controllers.monitored_objects;

import android.os.BatteryManager;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.Objects;

public class ChargingState {

	public final boolean charging;
	public final boolean plugged;
	public final int chargingStatus;
	public final int chargerType;

	public static final String PARAM_NAME_IS_CHARGING = "is_charging";
	public static final String PARAM_NAME_IS_PLUGGED = "is_plugged";
	public static final String PARAM_NAME_CHARGING_STATUS = "charging_status";
	public static final String PARAM_NAME_CHARGING_TYPE = "charging_type";

	public ChargingState(int chargingStatus, int chargerType) {
		this.chargingStatus = chargingStatus;
		this.chargerType = chargerType;

		// BATTERY_STATUS_FULL also counts as charging, so a full battery still yields true even
		// though it is no longer filling.
		this.charging = chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
						chargingStatus == BatteryManager.BATTERY_STATUS_FULL;
		// Any other charger type, including zero for unplugged, gives false.
		this.plugged = chargerType == BatteryManager.BATTERY_PLUGGED_AC ||
					   chargerType == BatteryManager.BATTERY_PLUGGED_USB ||
					   chargerType == BatteryManager.BATTERY_PLUGGED_WIRELESS;
	}

	public boolean isCharging() {
		return this.charging;
	}

	public boolean isPlugged() {
		return this.plugged;
	}

	public int getChargingStatusCode() {
		return this.chargingStatus;
	}

	public int getChargerType() {
		return  this.chargerType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ChargingState that = (ChargingState) o;
		return chargingStatus == that.chargingStatus &&
			   chargerType == that.chargerType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(chargingStatus, chargerType);
	}

	/**
	 * Keys come from the PARAM_NAME constants, so readers of this JSON depend on those exact
	 * strings.
	 */
	public JsonObject toJson() {
		JsonObject object = new JsonObject();
		object.addProperty(PARAM_NAME_IS_CHARGING, this.charging);
		object.addProperty(PARAM_NAME_IS_PLUGGED, this.plugged);
		object.addProperty(PARAM_NAME_CHARGING_STATUS, this.chargingStatus);
		object.addProperty(PARAM_NAME_CHARGING_TYPE, this.chargerType);
		return object;
	}

	@Override
	@NonNull
	public String toString() {
		return "ChargingState{" +
			   "isCharging=" + charging +
			   ", isPlugged=" + plugged +
			   '}';
	}
}
