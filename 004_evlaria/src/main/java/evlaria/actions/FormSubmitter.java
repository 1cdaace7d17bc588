/*
 * Base for sending a filled form. Subclasses supply how values, images and answered questions are
 * sent, and submit drives them on the computation executor in order: values, photos, signatures,
 * then questions. Progress goes to the main thread as FormProgressStep runnables built with this
 * submitter, followed by one FormSubmitLoop. completedSteps and totalSteps are the counters shared
 * with those runnables.
 */
package evlaria.actions;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import app.form.FormProgressStep;
import app.form.FormSubmitLoop;
import evlaria.SDKExecutors;
import evlaria.content.ResultCallback;
import evlaria.driver.model.result.NoteResult;
import evlaria.logging.BringgLog;
import evlaria.models.QuestionResult;
import evlaria.models.configuration.forms.FormField;
import evlaria.models.enums.ImageType;

/**
 * Sends a filled form field by field: the values together, each image and signature on its own,
 * then the answered questions. Each submitted field counts one progress step on the form's
 * callback, and the callback hears onFormSubmitted once all are handed on.
 */
public abstract class FormSubmitter {
    private static final String TAG = "FormSubmitter";

    /** The form, which also holds the callback. */
    @NonNull
    public final FormData callbackProvider;
    @NonNull
    public final ImageStorage imageStorage;
    @NonNull
    public final SDKExecutors executors;
    /**
     * Both counters are reset by submit, to zero and to the number of submitted fields.
     */
    public int completedSteps;
    public int totalSteps;

    protected FormSubmitter(@NonNull FormData formData, @NonNull ImageStorage imageStorage, @NonNull SDKExecutors executors) {
        this.callbackProvider = formData;
        this.imageStorage = imageStorage;
        this.executors = executors;
    }

    public abstract void submitValues(@NonNull Map<String, Object> values);

    public abstract void submitImage(@NonNull Bitmap bitmap, @NonNull ImageType imageType, @Nullable String path,
                                     @NonNull FormField formField, @Nullable String note,
                                     @NonNull ResultCallback<NoteResult> callback);

    public abstract void submitDoneQuestions(@NonNull ArrayList<QuestionResult> questionResults);

    /**
     * totalSteps is taken on the calling thread before the background work starts, so it is fixed
     * by the time the first step runs.
     */
    protected final void submit() {
        FormData formData = callbackProvider;
        completedSteps = 0;
        totalSteps = formData.getSubmittedFields().size();
        executors.computation().execute(() -> {
            // Values are keyed by each field's key, and LinkedHashMap keeps the form's order. Two
            // fields with the same key collapse into one entry with the last value. One step is
            // posted per map entry, so three distinct keys give three steps.
            if (!formData.getValues().isEmpty()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (Map.Entry<FormField, String> entry : formData.getValues().entrySet()) {
                    values.put(entry.getKey().getKey(), entry.getValue());
                }
                submitValues(values);
                for (int i = 0; i < values.size(); i++) {
                    executors.mainThread().execute(new FormProgressStep(this));
                }
            }
            // Every non-null bitmap of a field is sent as a PHOTO with its path, but only one step
            // is posted per field. A field with two photos gives two uploads and one step, and a
            // field whose bitmaps are all null still gives a step.
            for (Map.Entry<FormField, Collection<ImageContentResolver>> entry : formData.getImages().entrySet()) {
                for (ImageContentResolver image : entry.getValue()) {
                    Bitmap bitmap = image.getBitmap();
                    if (bitmap != null) {
                        submitImage(bitmap, ImageType.PHOTO, image.getPath(), entry.getKey(), null, this::logImageResult);
                    }
                }
                executors.mainThread().execute(new FormProgressStep(this));
            }
            // Signatures are sent with their note and no path; a null bitmap is skipped but its
            // step is still posted.
            for (Map.Entry<FormField, FormFieldImageProvider> entry : formData.getSignatures().entrySet()) {
                Bitmap bitmap = entry.getValue().getBitmap();
                if (bitmap != null) {
                    submitImage(bitmap, ImageType.SIGNATURE, null, entry.getKey(), entry.getValue().getNote(), this::logImageResult);
                }
                executors.mainThread().execute(new FormProgressStep(this));
            }
            // Answered questions go out in a single call and post no progress step.
            if (!formData.getQuestionResults().isEmpty()) {
                submitDoneQuestions(formData.getQuestionResults());
            }
            // FormSubmitLoop is posted after all the step runnables. Image upload results may
            // still arrive later through logImageResult.
            executors.mainThread().execute(new FormSubmitLoop(this));
        });
    }

    /**
     * A failed upload is only logged; it changes neither the counters nor the fields sent after
     * it.
     */
    private void logImageResult(@NonNull NoteResult result) {
        if (!result.getSuccess()) {
            BringgLog.error(TAG, "form image upload failed, result=" + result);
        }
    }
}
