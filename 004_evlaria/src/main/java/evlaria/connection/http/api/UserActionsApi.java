/*
 * Declares the submit calls of the driver-action flow, each for a resource under a
 * DriverActionRule: question answers, a form map with optional group uuid and callback, and image
 * or signature bytes tagged with an api key and action id.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.models.QuestionResult;
import evlaria.models.enums.DriverActionRule;
import java.util.List;
import java.util.Map;

/**
 * The actions of the driver (not of a task): answers, forms, images.
 */
public interface UserActionsApi {
    void submitQuestionResultsOnDriverActionFlow(long resourceId, @NonNull List<QuestionResult> questionResults, @NonNull DriverActionRule rule);

    void submitFormOnDriverActionFlow(long resourceId, @NonNull Map<String, Object> data, @Nullable String formGroupUuid, long actionId, @NonNull DriverActionRule rule, @Nullable ResponseCallback callback);

    void uploadImageOnDriverActionFlow(long resourceId, @NonNull byte[] imageByteArray, String apiKey, long actionId, @NonNull DriverActionRule rule);

    /**
     * Same parameters as uploadImageOnDriverActionFlow; only the method chosen marks the bytes as
     * a signature.
     */
    void uploadSignatureOnDriverActionFlow(long resourceId, @NonNull byte[] imageByteArray, String apiKey, long actionId, @NonNull DriverActionRule rule);
}
