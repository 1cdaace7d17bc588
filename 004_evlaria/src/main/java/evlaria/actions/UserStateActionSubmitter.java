/*
 * Sends the results of driver actions (images, question answers and form values) to
 * UserActionsApi, tagging each with the shift id that ShiftStatusProvider resolves for the
 * action's rule. Question and form submissions call the API directly on the caller's thread.
 * Images are wrapped in UserStateActionImageData and handed to the disk executor, where they are
 * compressed, passed to ImageStorage and then uploaded.
 */
package evlaria.actions;

import app.form.FormSubmitResponseCallback;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.actions.user_state_action_data.UserStateActionFormData;
import evlaria.actions.user_state_action_data.UserStateActionImageData;
import evlaria.actions.user_state_action_data.UserStateActionQuestionData;
import evlaria.connection.http.api.UserActionsApi;
import evlaria.models.QuestionResult;
import evlaria.models.configuration.forms.FormField;
import evlaria.models.enums.DriverActionRule;
import evlaria.models.enums.ImageType;
import evlaria.shift.ShiftStatusProvider;
import evlaria.util.Executors;

import java.util.List;
import java.util.Map;

public class UserStateActionSubmitter implements UserStateActionsSubmitter {

    @NonNull
    public final UserActionsApi userActionsApi;

    @NonNull
    public final ImageStorage imageStorage;

    @NonNull
    public final ShiftStatusProvider shiftStatusProvider;

    @NonNull
    public final Executors executors;

    public UserStateActionSubmitter(@NonNull UserActionsApi userActionsApi, @NonNull ImageStorage imageStorage, @NonNull ShiftStatusProvider shiftStatusProvider, @NonNull Executors executors) {
        this.executors = executors;
        this.userActionsApi = userActionsApi;
        this.imageStorage = imageStorage;
        this.shiftStatusProvider = shiftStatusProvider;
    }

    /**
     * In the form-field variant, the form group UUID travels with the image so the upload can be
     * tied to its form.
     */
    @Override
    public void submitImage(long actionId, @NonNull String formGroupUUID, @NonNull ImageType imageType, @NonNull Bitmap signatureBitmap, @Nullable String imageUri, @NonNull FormField formField, @NonNull DriverActionRule actionRule) {
        UserStateActionImageData userStateActionImageData = new UserStateActionImageData(actionRule, imageType, signatureBitmap, formGroupUUID, actionId);
        enqueueImage(userStateActionImageData);
    }

    /**
     * For a stand-alone image, the form group UUID is null in the queued data and reaches the API
     * as null.
     */
    @Override
    public void submitImage(long actionId, @NonNull ImageType imageType, @NonNull Bitmap bitmap, @Nullable String imagePath, @NonNull DriverActionRule actionRule) {
        UserStateActionImageData userStateActionImageData = new UserStateActionImageData(actionRule, imageType, bitmap, null, actionId);
        enqueueImage(userStateActionImageData);
    }

    @Override
    public void submitQuestionResults(@NonNull List<QuestionResult> questionsResults, @NonNull DriverActionRule rule) {
        UserStateActionQuestionData userStateActionQuestionData = new UserStateActionQuestionData(rule, questionsResults);
        userActionsApi.submitQuestionResultsOnDriverActionFlow(shiftStatusProvider.getShiftIdByRule(userStateActionQuestionData.getRule()), userStateActionQuestionData.getQuestionsResults(), userStateActionQuestionData.getRule());
    }

    @Override
    public void submitFormValues(@NonNull Map<String, Object> formValues, @Nullable String formGroupUUID, long actionId, @NonNull DriverActionRule driverActionRule) {
        UserStateActionFormData userStateActionFormData = new UserStateActionFormData(driverActionRule, formValues, formGroupUUID, actionId);
        // The shift id is resolved at submission time, on the calling thread, from the rule
        // carried in the form data.
        userActionsApi.submitFormOnDriverActionFlow(shiftStatusProvider.getShiftIdByRule(userStateActionFormData.getRule()), userStateActionFormData.getValues(), userStateActionFormData.getFormGroupUUID(), userStateActionFormData.getActionId(), userStateActionFormData.getRule(), new FormSubmitResponseCallback(this));
    }

    /**
     * Returns at once. The bitmap is held in the queued data, and all encoding and network work
     * happens later on the disk executor thread, so recycling the bitmap before that task runs
     * would leave nothing to encode.
     */
    public final void enqueueImage(@NonNull UserStateActionImageData userStateActionImageData) {
        executors.disk().execute(()->{
            uploadImageData(userStateActionImageData);
        });
    }

    private void uploadImageData(UserStateActionImageData userStateActionImageData) {
        // Compression falls back to raw pixel bytes, so bytes is never null here, and the same
        // bytes go to storage and to the upload.
        final byte[] bytes = ImageUtil.getBitmapCompressionBytes(userStateActionImageData.getBitmap());
        imageStorage.storeBytesToFileIfNeeded(userStateActionImageData.getImageType(), bytes);

        final ImageType imageType = userStateActionImageData.getImageType();
        final String formGroupUUID = userStateActionImageData.getFormGroupUUID();
        final long actionId = userStateActionImageData.getActionId();
        final DriverActionRule rule = userStateActionImageData.getRule();
        // The shift id is looked up when the task runs, not when the image was enqueued, so a
        // shift change in between is reflected in the upload.
        final long shiftId = shiftStatusProvider.getShiftIdByRule(rule);

        // Only SIGNATURE and PHOTO are uploaded; any other image type is still offered to
        // ImageStorage but reaches no API call.
        if (imageType == ImageType.SIGNATURE) {
            userActionsApi.uploadSignatureOnDriverActionFlow(shiftId ,bytes, formGroupUUID, actionId, rule);

        } else if (imageType == ImageType.PHOTO) {
            userActionsApi.uploadImageOnDriverActionFlow(shiftId ,bytes, formGroupUUID, actionId, rule);
        }
    }
}
