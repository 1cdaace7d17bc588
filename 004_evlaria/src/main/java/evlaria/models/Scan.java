/*
 * Holds one scan of a string against a task, waypoint and inventory entry, and moves it between
 * four forms: constructor arguments, a JSON object, an Android Parcel, and a ContentValues row for
 * a database insert. The three shorter argument constructors fill in defaults and hand off to the
 * ten-argument one; the Parcel and JSON constructors set fields directly. The Parcel constructor
 * and writeToParcel must read and write the same fields in the same order. equals, hashCode and
 * toString cover all ten fields.
 */
package evlaria.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class Scan implements Parcelable {
	/**
	 * These fields are public and mutable, and equals and hashCode read them, so changing one
	 * after the Scan is in a HashSet or HashMap means it is no longer found under its new hash.
	 */
	public long taskId;
	public long waypointId;
	public long inventoryId;
	public long taskInventoryId;
	public long userId;
	public boolean isManual;
	public boolean scanned;
	public String scanString;
	public String type;
	/**
	 * The only final field; the seven-argument constructor sets it to 0L.
	 */
	private final long actionId;

	/**
	 * Defaults to a non-manual, already scanned entry with actionId 0, keeping the given type.
	 */
	public Scan(long taskId, long waypointId, long inventoryId, long taskInventoryId, long userId, String scanString,
	               String type) {
		this(taskId, waypointId, inventoryId, taskInventoryId, userId, scanString, false, true, type, 0L);
	}

	/**
	 * Marks the entry as scanned but leaves type null, so getType can return null for scans built
	 * here.
	 */
	public Scan(long taskId, long waypointId, long inventoryId, long taskInventoryId, long userId, String scanString,
	               boolean isManual, long actionId) {
		this(taskId, waypointId, inventoryId, taskInventoryId, userId, scanString, isManual, true, null, actionId);
	}

	/**
	 * Sets every field exactly as given; the other argument constructors all end up here.
	 */
	public Scan(long taskId, long waypointId, long inventoryId, long taskInventoryId,
	               long userId, String scanString, boolean isManual, boolean scanned, String type, long actionId) {
		this.taskId = taskId;
		this.waypointId = waypointId;
		this.inventoryId = inventoryId;
		this.taskInventoryId = taskInventoryId;
		this.userId = userId;
		this.scanString = scanString;
		this.isManual = isManual;
		this.scanned = scanned;
		this.type = type;
		this.actionId = actionId;
	}

	/**
	 * The inventory's own id becomes taskInventoryId, while its getInventoryId value becomes
	 * inventoryId.
	 */
	public Scan(@NonNull Inventory inventory, long userId, @NotNull String scanString, boolean isManual, long actionId) {
		this(inventory.getTaskId(), inventory.getWayPointId(), inventory.getInventoryId(),
				inventory.getId(), userId, scanString, isManual, actionId);
	}

	/**
	 * Reads in the exact order writeToParcel writes, with booleans stored as one byte each (0 is
	 * false, anything else true); changing one side alone shifts every later value.
	 */
	public Scan(Parcel in) {
		this.taskId = in.readLong();
		this.waypointId = in.readLong();
		this.inventoryId = in.readLong();
		this.taskInventoryId = in.readLong();
		this.userId = in.readLong();
		this.isManual = in.readByte() != 0;
		this.scanned = in.readByte() != 0;
		this.scanString = in.readString();
		this.type = in.readString();
		this.actionId = in.readLong();
	}

	/**
	 * A missing key yields 0, false or an empty string rather than an exception. The JSON keys
	 * "way_point_id" and "manual_scan" differ from the DB columns "waypoint_id" and "manual" used
	 * in serializeToDB.
	 */
	public Scan(JSONObject scanFoundJson) {
		this.taskId = scanFoundJson.optLong("task_id");
		this.waypointId = scanFoundJson.optLong("way_point_id");
		this.inventoryId = scanFoundJson.optLong("inventory_id");
		this.taskInventoryId = scanFoundJson.optLong("task_inventory_id");
		this.userId = scanFoundJson.optLong("user_id");
		this.scanned = scanFoundJson.optBoolean("scanned");
		this.scanString = scanFoundJson.optString("scan_string");
		this.type = scanFoundJson.optString("type");

		this.actionId = scanFoundJson.optLong("action_id");
		this.isManual = scanFoundJson.optBoolean("manual_scan");
	}

	/**
	 * Compares waypoint, task-inventory id, inventory id and scan string, but not taskId or
	 * userId. scanString must be non-null, because equals is called on it.
	 */
	public boolean matchToInventory(@NonNull InventoryItem inventoryItem) {
		return this.waypointId == inventoryItem.getWayPointId()
				&& this.taskInventoryId == inventoryItem.getId()
				&& this.inventoryId == inventoryItem.getInventoryId()
				&& this.scanString.equals(inventoryItem.getScanString());
	}

	/**
	 * True only for a negative taskInventoryId: -1 gives true, while 0 and 5 give false.
	 */
	public boolean isGenerateInventoryScan() {
		return this.taskInventoryId < 0;
	}

	/**
	 * Two scans are equal only if all ten fields match; string fields count as equal when both are
	 * null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Scan scan = (Scan) o;

		if (taskId != scan.taskId) return false;
		if (waypointId != scan.waypointId) return false;
		if (inventoryId != scan.inventoryId) return false;
		if (taskInventoryId != scan.taskInventoryId) return false;
		if (userId != scan.userId) return false;
		if (isManual != scan.isManual) return false;
		if (scanned != scan.scanned) return false;
		if (scanString != null ? !scanString.equals(scan.scanString) : scan.scanString != null) return false;
		if (actionId != scan.actionId) return false;
		return type != null ? type.equals(scan.type) : scan.type == null;
	}

	@Override
	public int hashCode() {
		// Folds each long into an int by XOR-ing its high 32 bits with its low 32 bits. For
		// example, taskId = 4294967297 (2^32 + 1) gives 1 ^ 1 = 0.
		int result = (int) (taskId ^ (taskId >>> 32));
		result = 31 * result + (int) (waypointId ^ (waypointId >>> 32));
		result = 31 * result + (int) (inventoryId ^ (inventoryId >>> 32));
		result = 31 * result + (int) (taskInventoryId ^ (taskInventoryId >>> 32));
		result = 31 * result + (int) (userId ^ (userId >>> 32));
		result = 31 * result + (isManual ? 1 : 0);
		result = 31 * result + (scanned ? 1 : 0);
		result = 31 * result + (scanString != null ? scanString.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (int) (actionId ^ (actionId >>> 32));
		return result;
	}

	@NonNull
	@Override
	public String toString() {
		// Has no class-name prefix, and quotes actionId even though it is a number.
		return "{" +
				"taskId=" + taskId +
				", waypointId=" + waypointId +
				", inventoryId=" + inventoryId +
				", taskInventoryId=" + taskInventoryId +
				", userId=" + userId +
				", isManual=" + isManual +
				", scanned=" + scanned +
				", scanString='" + scanString + '\'' +
				", type='" + type + '\'' +
				", actionId='" + actionId + '\'' +
				'}';
	}

	/**
	 * Android uses this factory to rebuild Scan objects from a Parcel through the Parcel
	 * constructor.
	 */
	public static final Creator<Scan> CREATOR = new Creator<Scan>() {
		@Override
		public Scan createFromParcel(Parcel in) {
			return new Scan(in);
		}

		@Override
		public Scan[] newArray(int size) {
			return new Scan[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match Scan(Parcel): five longs, two flag bytes, two strings, then
		// actionId last.
		dest.writeLong(this.taskId);
		dest.writeLong(this.waypointId);
		dest.writeLong(this.inventoryId);
		dest.writeLong(this.taskInventoryId);
		dest.writeLong(this.userId);
		dest.writeByte(this.isManual ? (byte) 1 : (byte) 0);
		dest.writeByte(this.scanned ? (byte) 1 : (byte) 0);
		dest.writeString(this.scanString);
		dest.writeString(this.type);
		dest.writeLong(this.actionId);
	}

	public long getTaskId() {
		return taskId;
	}

	public long getWaypointId() {
		return waypointId;
	}

	public long getInventoryId() {
		return inventoryId;
	}

	public long getTaskInventoryId() {
		return taskInventoryId;
	}

	public long getUserId() {
		return userId;
	}

	public boolean isScanned() {
		return scanned;
	}

	public String getScanString() {
		return scanString;
	}

	@Nullable
	public String getType() {
		return type;
	}

	public boolean isManual() {
		return isManual;
	}

	public long getActionId() {
		return actionId;
	}

	/**
	 *
	 * @return serialize {@link evlaria.models.Scan}
	 * to {@link ContentValues} in order to insert into DB.
	 */
	@NonNull
	public ContentValues serializeToDB() {
		// Column names are "waypoint_id" and "manual", not the JSON keys. Booleans are stored as
		// Boolean values, and a null type or scanString is stored as null.
		ContentValues contentValues = new ContentValues();

		contentValues.put("task_id", taskId);
		contentValues.put("waypoint_id", waypointId);
		contentValues.put("inventory_id", inventoryId);
		contentValues.put("task_inventory_id", taskInventoryId);
		contentValues.put("user_id", userId);
		contentValues.put("scan_string", scanString);
		contentValues.put("scanned", scanned);
		contentValues.put("manual", isManual);
		contentValues.put("type", type);
		contentValues.put("action_id", actionId);

		return contentValues;
	}
}
