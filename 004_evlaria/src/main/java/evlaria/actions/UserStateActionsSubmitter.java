/*
 * Declares the calls that submit driver-action results: images, either tied to a form field or
 * stand-alone, question results, and form values. Each call names the DriverActionRule the result
 * belongs to. The two submitImage overloads differ in whether a form id and a FormField are given.
 */
package evlaria.actions;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.QuestionResult;
import evlaria.models.configuration.forms.FormField;
import evlaria.models.enums.DriverActionRule;
import evlaria.models.enums.ImageType;

import java.util.List;
import java.util.Map;

public interface UserStateActionsSubmitter {
    /**
     * Upload image of a form field
     */
    void submitImage(long actionId, @NonNull String formId, @NonNull ImageType imageType, @NonNull Bitmap bitmap, @Nullable String imageUri, @NonNull FormField formField, @NonNull DriverActionRule parentRule);

    /**
     * Upload image
     */
    void submitImage(long actionId, @NonNull ImageType imageType, @NonNull Bitmap bitmap, @Nullable String imageUri, @NonNull DriverActionRule parentRule);

    /**
     * Upload question results
     */
    void submitQuestionResults(@NonNull List<QuestionResult> questionsResults, @NonNull DriverActionRule rule);

    /**
     * Upload form values
     */
    void submitFormValues(@NonNull Map<String, Object> formData, @Nullable String formGroupUUID, long actionId, @NonNull DriverActionRule parentRule);
}
