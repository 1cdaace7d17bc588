/*
 * Passes the task id, waypoint id and comment text straight to the API manager on the calling
 * thread, with no result returned to the caller.
 */
package evlaria.contents;

import androidx.annotation.NonNull;

import evlaria.connection.http.api.ApiManager;

/**
 * Sends the driver's comment on a waypoint's address.
 */
public class CommentAddressApiProvider {
    @NonNull
    private final ApiManager api;

    public CommentAddressApiProvider(@NonNull ApiManager api) {
        this.api = api;
    }

    public void sendComment(long taskId, long wayPointId, String comment) {
        api.commentAddress(taskId, wayPointId, comment);
    }
}
