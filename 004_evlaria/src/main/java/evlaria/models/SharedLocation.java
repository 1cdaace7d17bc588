/*
 * Describes a location share for a waypoint, built from a server JSON object, from partial
 * argument lists, or from a Parcel. It records view count, success, expiry, a URL and a failure
 * reason. Fields are private and set only in the constructors, so an instance does not change
 * after it is built. isWatchedForWayPoint combines the waypoint id and the view counter to decide
 * whether the share was viewed. The Parcel constructor and writeToParcel share one field order
 * that starts with id, then wayPointId, then taskId.
 */
package evlaria.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.Contract;
import org.json.JSONObject;

public class SharedLocation implements Parcelable {
	/**
	 * None of these fields has a setter, and each constructor sets only some of them; the rest
	 * keep Java defaults of 0, false or null.
	 */
	private long id;
	private long taskId;
	private long wayPointId;
	private long customer_id;
	private int viewCounter;
	private boolean shared_successfully;
	private boolean expired;
	private String url;
	private String failureReason;

	/**
	 * Absent keys become 0, false or an empty string, so url and failureReason are never null on
	 * this path.
	 */
	public SharedLocation(@NonNull JSONObject json) {
		this.id = json.optLong("id");
		this.taskId = json.optLong("task_id");
		this.wayPointId = json.optLong("way_point_id");
		this.customer_id = json.optLong("customer_id");
		this.viewCounter = json.optInt("view_counter");
		this.shared_successfully = json.optBoolean("shared_successfully");
		this.expired = json.optBoolean("expired");
		this.url = json.optString("url");
		this.failureReason = json.optString("failure_reason");
	}

	/**
	 * Leaves taskId at 0, expired false, and url and failureReason null.
	 */
	public SharedLocation(long id, long wayPointId, long customer_id,
	                      int viewCounter, boolean shared_successfully) {
		this.id = id;
		this.wayPointId = wayPointId;
		this.customer_id = customer_id;
		this.viewCounter = viewCounter;
		this.shared_successfully = shared_successfully;
	}

	/**
	 * Sets only task, waypoint and view count; id, customer_id and both flags stay 0 or false, and
	 * the strings stay null.
	 */
	public SharedLocation(long taskId, long wayPointId, int viewCounter) {
		this.taskId = taskId;
		this.wayPointId = wayPointId;
		this.viewCounter = viewCounter;
	}

	/**
	 * wayPointId is read before taskId, which is the reverse of the field declaration order; this
	 * must keep matching writeToParcel.
	 */
	public SharedLocation(@NonNull Parcel in) {
		this.id = in.readLong();
		this.wayPointId = in.readLong();
		this.taskId = in.readLong();
		this.customer_id = in.readLong();
		this.viewCounter = in.readInt();
		this.shared_successfully = in.readByte() != 0;
		this.expired = in.readByte() != 0;
		this.url = in.readString();
		this.failureReason = in.readString();
	}

	/**
	 * Lets Android rebuild instances from a Parcel, or allocate empty arrays of the right type.
	 */
	public static final Creator<SharedLocation> CREATOR = new Creator<SharedLocation>() {
		@Override
		@NonNull
		@Contract("_ -> new")
		public SharedLocation createFromParcel(Parcel in) {
			return new SharedLocation(in);
		}

		@Override
		@NonNull
		@Contract(value = "_ -> new", pure = true)
		public SharedLocation[] newArray(int size) {
			return new SharedLocation[size];
		}
	};

	public long getId() {
		return this.id;
	}

	public long getWayPointId() {
		return wayPointId;
	}

	public long getTaskId() {
		return this.taskId;
	}

	public int getViewCounter() {
		return viewCounter;
	}

	public String getUrl() {
		return url;
	}

	public boolean isExpired() {
		return expired;
	}

	public boolean isSharedSuccessfully() {
		return shared_successfully;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public long getCustomerId() {
		return customer_id;
	}

	/**
	 * Requires both a matching waypoint and a positive view count. For waypoint 7 with viewCounter
	 * 3, asking about 7 gives true, asking about 8 gives false, and a viewCounter of 0 always
	 * gives false.
	 */
	public boolean isWatchedForWayPoint(long wayPointId) {
		return this.getWayPointId() == wayPointId && this.getViewCounter() > 0;
	}

	/**
	 * Compares all nine fields, and treats two null strings as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SharedLocation that = (SharedLocation) o;

		if (id != that.id) return false;
		if (wayPointId != that.wayPointId) return false;
		if (taskId != that.taskId) return false;
		if (customer_id != that.customer_id) return false;
		if (viewCounter != that.viewCounter) return false;
		if (shared_successfully != that.shared_successfully) return false;
		if (expired != that.expired) return false;
		if (url != null ? !url.equals(that.url) : that.url != null) return false;
		return failureReason != null ? failureReason.equals(that.failureReason) : that.failureReason == null;
	}

	@Override
	public int hashCode() {
		int result = (int) (id ^ (id >>> 32));
		result = 31 * result + (int) (wayPointId ^ (wayPointId >>> 32));
		result = 31 * result + (int) (taskId ^ (taskId >>> 32));
		result = 31 * result + (int) (customer_id ^ (customer_id >>> 32));
		// viewCounter is already an int, so it goes in directly, unlike the long fields, which are
		// folded.
		result = 31 * result + viewCounter;
		result = 31 * result + (shared_successfully ? 1 : 0);
		result = 31 * result + (expired ? 1 : 0);
		result = 31 * result + (url != null ? url.hashCode() : 0);
		result = 31 * result + (failureReason != null ? failureReason.hashCode() : 0);
		return result;
	}

	@NonNull
	@Override
	public String toString() {
		return "SharedLocation{" +
				"id=" + id +
				", taskId=" + taskId +
				", wayPointId=" + wayPointId +
				", customer_id=" + customer_id +
				", viewCounter=" + viewCounter +
				", shared_successfully=" + shared_successfully +
				", expired=" + expired +
				", url='" + url + '\'' +
				", failureReason='" + failureReason + '\'' +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		// The order must match SharedLocation(Parcel), with wayPointId before taskId and the two
		// flags as single bytes.
		dest.writeLong(this.id);
		dest.writeLong(this.wayPointId);
		dest.writeLong(this.taskId);
		dest.writeLong(this.customer_id);
		dest.writeInt(this.viewCounter);
		dest.writeByte(this.shared_successfully ? (byte) 1 : (byte) 0);
		dest.writeByte(this.expired ? (byte) 1 : (byte) 0);
		dest.writeString(this.url);
		dest.writeString(this.failureReason);
	}
}
