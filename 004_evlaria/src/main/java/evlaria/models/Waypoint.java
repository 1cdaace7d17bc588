/*
 * Declares the read-only view of one stop on a task: identifiers, timing (start, check-in,
 * check-out, time window, ETA, scheduled time), position in the order, required actions,
 * confirmation settings, coordinates, state flags, customer and address details, inventory and UI
 * data. It holds no state; implementations supply every value. The annotations on return types set
 * the contract: the collections and several strings are @NonNull, while the customer, the name and
 * a few option values may be null.
 */
package evlaria.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.configuration.TaskActionItem;
import evlaria.models.enums.AddressType;

import java.util.Collection;

@Keep
public interface Waypoint {

	/**
	 * These are distinct codes, not bit flags: 0 | 1 is 1, so the pickup-and-drop-off kind has its
	 * own value, 2.
	 */
	public interface Type {
		int PICKUP_TYPE = 0;
		int DROP_OFF_TYPE = 1;
		int PICKUP_AND_DROP_OFF_TYPE = 2;
	}

	// ID
    long getId();

    long getTaskId();

    long getCustomerId();

    // Start & Checkin
    long getStartedTime();

    long getCheckinTime();

    long getCheckoutTime();

    long getHasToLeaveBy();

    // Order

    int getPosition();

    // Actions
    @NonNull
    Collection<TaskActionItem> getTopLevelActions();

	@NonNull
    Collection<TaskActionItem> getRemainingMandatoryActions();

    // Status

    int getStatus();

    int getDeliveryConfirmationScan();

    int getDeliveryConfirmationNote();

    int getDeliveryConfirmationSignature();

    int getDeliveryConfirmationForm();

    int getDeliveryConfirmationPicture();

    int getDeliveryConfirmationCash();

    double getLat();

    double getLng();

    boolean isStarted();

    boolean isCheckedIn();

    boolean isDone();

    boolean isSilent();

    boolean isIgnoreAutoCheckout();

    boolean isIgnoreAutoCheckIn();

	boolean isInventoryCommentAdded();

    boolean isMustApproveInventory();

	boolean isAllowEditingInventory();

	boolean isAllowEditingOriginalQuantity();

	boolean isFindMe();

    boolean isPaid();

    boolean isTipCollected();

    // Customer Details
    boolean hasValidPhoneToContact();

    String getPhone();

    String getEmail();

    // Customer address details
    String getAddress();

    String getSecondLineAddress();

    String getTitle();

    String getCompanyName();

    String getBorough();

    String getCity();

    String getState();

    String getZipCode();

    String getDistrict();

    String getStreet();

    String getHouseNumber();

    // TimeWindow

    long getTimeWindowStart();

    long getTimeWindowEnd();

    // ETA
    long getEtaTime();

	// Scheduled AT
	long getScheduledTime();

	/**
	 * A nullable Integer, so unboxing it into an int without a null check throws
	 * NullPointerException.
	 */
	@Nullable
	Integer getPickupDropOffOption();

	/**
	 * These return boxed Booleans that may be null, so unboxing one straight into a boolean throws
	 * NullPointerException; check for null first.
	 */
	@Nullable
	Boolean isAutoCheckIn();

	@Nullable
	Boolean isAutoCheckout();

    @Nullable
    Boolean isAllowEditingPayment();

    // Customer object.
    // NOTE: Can return null
    @Nullable
    Customer getCustomer();

	/**
	 * Unlike getCustomer, these collections are declared non-null, so callers can iterate an empty
	 * result without a check.
	 */
	@NonNull
    Collection<? extends Customer> getExtraCustomers();

    @NonNull
    Collection<? extends Inventory> getInventories();

    @NonNull
    Collection<? extends Inventory> getFlattenedInventoryList();

    // late to start

    boolean isLateToStartForScheduledAt();

    boolean isLateToStartForETA();

    @NonNull
    AddressType getAddressType();

    @NonNull
    String getLocationName();

    @Nullable
    String getName();

    boolean hasNotes();

    boolean isCustomerSmsAllowed();

    boolean hasTimeWindow();

    @NonNull
    String getExtendedAddress();

    @NonNull
    String getCustomerName();

    @NonNull
	WaypointUiData getUiData();
}
