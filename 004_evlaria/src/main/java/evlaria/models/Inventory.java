/*
 * Declares the read-only view of a task's inventory item: quantities, scan state, pricing,
 * dimensions, questions and a tree of sub-items. Items nest through getSubInventory and
 * getParentInventoryId, and flatten returns such a tree as one list. Only signatures appear here,
 * so each rule linking the quantities belongs to the implementing class.
 */
package evlaria.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

/**
 * An inventory item of a task as the host app sees it.
 */
@Keep
public interface Inventory {
    int getCurrentQuantity();
    int getOriginalQuantity();
    /**
     * The wildcard return type lets an implementation hand back a list of its own subtype.
     */
    List<? extends Inventory> getSubInventory();
    String getTitle();
    boolean isRoot();
    boolean belongsToWayPoint();
    boolean isPending();
    long getTaskId();
    long getWayPointId();
    long getId();
    long getInventoryId();
    String getScanString();
    String getName();
    long getActionsConfigurationId();
    boolean hasActions();
    boolean isScannable();
    boolean wasScannedOrHasAssignedScan();
    boolean wasScanned();
    boolean hasSubInventory();
    boolean isPartiallyAccepted();
    boolean allSubInventoriesFullyApplied();
    long getParentInventoryId();
    int getQuantityBeforeChange();
    int getOriginalQuantityBeforeChange();
    String getNote();
    /**
     * Boxed Integer, so unlike the int getters this one may return null.
     */
    Integer getCOCType();
    String getSku();
    String getExternalId();
    String getAssignedScanString();
    boolean hasAssignedScan();
    int getRejectedQuantity();
    int getTargetQuantity();
    int getRemainingQuantity();
    /**
     * Like getSubInventory, this is typed with a wildcard so implementations can return their own
     * subtype.
     */
    List<? extends Inventory> flatten();
    boolean isQuestionDone(long actionId);
    Set<Long> getDoneQuestionIds();
    boolean isDropOffInventoryRejectedByPickupItem();
    BigDecimal getPrice();
    boolean hasGroupUUID();
    BigDecimal getCost();
    String getImage();
    boolean hasImage();
    int getSubItemsCount();
    int getRemainingSubItemsCount();
    boolean mustApprove();
    int getLevel();
    float getWidth();
    float getHeight();
    float getLength();
    String getGroupUUID();
    float getWeight();
    BigDecimal getPricingOnRejection();
    boolean hasRemainingQty();
    boolean isFullyApplied();
    boolean isFullyAccepted();
    boolean isFullyRejected();
    boolean hasAnyAppliedQty();
}
