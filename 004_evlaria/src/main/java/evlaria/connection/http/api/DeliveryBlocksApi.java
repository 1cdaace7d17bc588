package evlaria.connection.http.api;

import org.json.JSONObject;

public interface DeliveryBlocksApi {

    String DELIVERY_BLOCKS_PATH = "/delivery_blocks/";
    /**
     * The %d placeholder is filled with the block ID through String.format, so a block with ID 42
     * is sent to /delivery_blocks/42/assign.
     */
    String ASSIGN_DELIVERY_BLOCKS_PATH = "/delivery_blocks/%d/assign";
    String UNASSIGN_DELIVERY_BLOCKS_PATH = "/delivery_blocks/%d/unassign";
    /**
     * This posts to the analytics endpoint rather than under /delivery_blocks, so it is reported
     * separately from assignment.
     */
    String PATH_REPORT_DELIVERY_BLOCKS_INVITE = "/analytics/delivery_blocks_invite";

    String KEY_DISPLAYED_IN_APP_AT = "displayed_in_app_at";
    String KEY_DID_SHOW = "did_show";

    /**
     * exposed API function: acquire delivery blocks
     *
     * @return JSON object acquired in network request, or null if request failed
     */
    JSONObject getDeliveryBlocks();

    /**
     * exposed API function: assign user to a delivery block
     *
     * @param deliveryBlockId delivery block ID to assign to
     * @return JSON object with results
     */
    JSONObject assignToDeliveryBlock(long deliveryBlockId);

    /**
     * exposed API function: unassign user to a delivery block
     *
     * @param deliveryBlockId delivery block ID to unassign to
     * @return JSON object with results
     */
    JSONObject unassignToDeliveryBlock(long deliveryBlockId);

    /**
     * Reports when the invite appeared in the app and whether it was actually shown, under the two
     * keys above.
     */
    JSONObject reportAnalyticsDeliveryBlocksInvite(long displayedInAppAt, boolean didShow);
}
