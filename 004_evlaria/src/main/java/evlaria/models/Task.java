/*
 * Declares the read-only view of a task that other code depends on: identity, status checks,
 * waypoints, inventory, money amounts, customer, notes, scans and scheduling data. It also holds
 * the numeric task-type ids and the status codes that getStatus returns. Most getters that return
 * objects are marked non-null; the waypoint, customer, service-plan and type getters are marked
 * nullable.
 */
package evlaria.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.enums.PaymentMethod;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface Task extends TaskComparable {
	/**
	 * These task-type ids start at 2, and getTaskTypeId may return null instead of any of them.
	 */
	int TASK_TYPE_ID_PICKUP = 2;
	int TASK_TYPE_ID_RETURN = 3;
	int TASK_TYPE_ID_DROP_OFF = 4;
	int TASK_TYPE_ID_PICKUP_AND_DROP_OFF = 5;

	/**
	 * Status codes returned by getStatus. Negative values are used for late and invalid, and no
	 * code is defined for 5.
	 */
	interface Status {
		int STATUS_LATE = -2;
		int STATUS_INVALID = -1;
		int STATUS_FREE = 0;
		int STATUS_ASSIGNED = 1;
		int STATUS_STARTED = 2;
		int STATUS_CHECKED_IN = 3;
		int STATUS_DONE = 4;
		int STATUS_ACCEPTED = 6;
		int STATUS_CANCELED = 7;
		int STATUS_REJECTED = 8;

		/**
		 * A task with no status set is treated as free, which is code 0.
		 */
		int DEFAULT_STATUS = Status.STATUS_FREE;
	}

	/**
	 * Redeclared from TaskComparable so it is part of Task's own contract.
	 */
	@Override
	long getId();

	long getUserId();

	@Nullable
	Integer getTaskTypeId();

	@Nullable
	Waypoint getCurrentWayPoint();

	long getCurrentWayPointId();

	@Nullable
	Waypoint getWayPointById(long wayPointId);

	@NonNull
	List<? extends Waypoint> getWayPoints();

	int getStatus();

	boolean isFree();

	boolean isAssignedAndNotAccepted();

	boolean isAvailable();

	boolean isStarted();

	boolean isAccepted();

	@Nullable
	Waypoint getFirstWayPoint();

	@Nullable
	Waypoint getLastWayPoint();

	int getCurrentWayPointIndex();

	boolean isCheckedIn();

	boolean isDone();

	boolean isCanceled();

	boolean isLate();

	@NonNull
	Collection<? extends Inventory> getInventory();

	@NonNull
	String getExternalId();

	@NonNull
	String getTitle();

	boolean isAsap();

	long getStartTime();

	@NonNull
	Date getPlannedStart();

	@NonNull
	BigDecimal getTotalPrice();

	@NonNull
	BigDecimal getLeftToBePaid();

	@NonNull
	BigDecimal getPaidAmount();

	@NonNull
	BigDecimal getDeliveryPrice();

	@NonNull
	PaymentMethod getPaymentMethod();

	boolean isTipEnabled();

	@NonNull
	String getLateReason();

	@NonNull
	String getLastAssignedTime();

	long getTagId();

	long getLinkedTaskId();

	@NonNull
	String getGroupUUID();

	long getTaskConfigurationId();

	@Nullable
	Customer getCustomer();

	@NonNull
	Collection<NoteData> getNotes();

	@NonNull
	Collection<Scan> getScans();

	boolean isFuture();

	long getServicePlanId();

	@NonNull
	String getExtendedAddress();

	@NonNull
	String getScheduledAt();

	@Nullable
	ServicePlan getServicePlan();

	@Nullable
	Integer getPickupDropOffType();

	@NonNull
	@Keep
	Collection<String> getCancelReasons();
}
