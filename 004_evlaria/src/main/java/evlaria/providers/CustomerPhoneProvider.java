/*
 * Resolves the phone number to dial for a waypoint and hands it to a ResultCallback.
 * getCustomerPhone takes one of three routes. If the waypoint has no phone and the configuration
 * asks for masking, it fetches a masked number on the network executor. If a template is
 * configured, it builds the number from that template on the main thread. Otherwise it returns the
 * waypoint's own phone at once. Every route passes the number through sanitizePhoneNumber, which
 * depends on dialerSettings, before the callback receives it.
 */
package evlaria.providers;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.SDKExecutors;
import evlaria.content.ResultCallback;
import evlaria.content.TaskPropertiesInjector;
import evlaria.content.infrastracture.PhoneNumberValidator;
import evlaria.logging.BringgLog;
import evlaria.models.configuration.Configuration;
import evlaria.models.tasks.Waypoint;
import evlaria.settings.DialerSettings;
import evlaria.util.ext.StringExtensions;

public class CustomerPhoneProvider {

    private static final String TAG = "CustomerPhoneProvider";
    @NonNull
    public final MaskedPhoneProvider maskedPhoneProvider;
    @NonNull
    public final DialerSettings dialerSettings;
    @NonNull
    public final SDKExecutors sdkExecutors;
    @NonNull
    public final ConfigProvider configurationProvider;
    @NonNull
    public final PhoneNumberValidator phoneNumberValidator;

    public CustomerPhoneProvider(@NonNull MaskedPhoneProvider maskedPhoneProvider, @NonNull ConfigProvider configurationProvider, @NonNull PhoneNumberValidator phoneNumberValidator,
                                 @NonNull DialerSettings dialerSettings, @NonNull SDKExecutors sdkExecutors) {
        this.maskedPhoneProvider = maskedPhoneProvider;
        this.dialerSettings = dialerSettings;
        this.sdkExecutors = sdkExecutors;
        this.configurationProvider = configurationProvider;
        this.phoneNumberValidator = phoneNumberValidator;
    }

    /**
     * Sanitizes the raw masked number just before delivery; fetchMaskedPhone posts this call to
     * the main thread, so the callback runs there.
     */
    private void postPhoneToCallback(ResultCallback<String> callback, String result) {
        callback.onResult(sanitizePhoneNumber(result));
    }

    /**
     * Same body as postPhoneToCallback; the template route uses it after its result has already
     * been posted to the main thread.
     */
    private void postPhoneToCallbackOnMain(ResultCallback<String> callback, String result) {
        callback.onResult(sanitizePhoneNumber(result));
    }

    /**
     * Calculates the customer phone for the given {@link Waypoint waypoint}. Supplies it to the given {@link ResultCallback callback}.
     * <p>
     * The result is delivered either directly on the calling thread or later on the main thread.
     *
     * @param destination    the waypoint to calculate the phone for
     * @param resultCallback the callback to supply the customer phone for the given waypoint to
     */
    public void getCustomerPhone(@NonNull Waypoint destination, @NonNull ResultCallback<String> resultCallback) {

        long taskId = destination.getTaskId();
        long waypointId = destination.getId();
        String customerPhone;

        customerPhone = destination.getPhone();

        Configuration config = configurationProvider.getConfiguration();
        // Masking applies only when the waypoint has no phone of its own; a non-empty phone skips
        // the masked fetch even when masking is on.
        if (TextUtils.isEmpty(customerPhone) && config.maskPhoneNumbers()) {
            fetchMaskedPhone(destination, resultCallback);
        } else {
            final String customerPhoneTemplate;
            // With no template, the waypoint phone is delivered synchronously on the calling
            // thread, even when it is empty or null (the masking-off case), since
            // sanitizePhoneNumber passes such values through unchanged.
            if (TextUtils.isEmpty(customerPhoneTemplate = config.getCustomerPhoneNumberTemplate())) {
                BringgLog.info(TAG, "phone=" + customerPhone + ", validPhoneNumber=" + phoneNumberValidator.isValidPhoneNumber(customerPhone) + ", taskId=" + taskId + ", waypointId=" + waypointId);
                resultCallback.onResult(sanitizePhoneNumber(customerPhone));
            } else {
                // The template route ignores the waypoint phone and fills the template from task
                // properties. The filled string is posted back to the main thread before delivery,
                // so the callback runs there whatever thread the injector answers on.
                sdkExecutors.mainThread().execute(() -> {
                    BringgLog.info(TAG, "creating phone number using template [" + customerPhoneTemplate + "] , taskId=" + taskId + ", waypointId=" + waypointId);
                    TaskPropertiesInjector.INSTANCE.ofTask(taskId).with(customerPhoneTemplate).into((ResultCallback<String>) template -> sdkExecutors.mainThread().execute(() -> postPhoneToCallbackOnMain(resultCallback, template)));
                });
            }
        }
    }

    public final void fetchMaskedPhone(@NonNull Waypoint destination, @NonNull ResultCallback<String> resultCallback) {
        // The lookup runs on the network executor, so getMaskedPhoneNumber may block; the logged
        // value is the unsanitized number.
        sdkExecutors.network().execute(() -> {
            long taskId = destination.getTaskId();
            long waypointId = destination.getId();
            String maskedPhoneNumber = maskedPhoneProvider.getMaskedPhoneNumber(taskId, waypointId);
            BringgLog.info(TAG, "maskedPhoneNumber=" + maskedPhoneNumber + ", validPhoneNumber=" +
                    phoneNumberValidator.isValidPhoneNumber(maskedPhoneNumber) + ", taskId=" + taskId + ", waypointId=" + waypointId);
            // Stores the sanitized masked number on the waypoint, from the network thread and
            // before the callback is posted. A later getCustomerPhone call then finds a non-empty
            // phone and skips the fetch.
            destination.setPhone(sanitizePhoneNumber(maskedPhoneNumber));
            // The raw number is passed here; postPhoneToCallback sanitizes it on the main thread.
            sdkExecutors.mainThread().execute(() -> postPhoneToCallback(resultCallback, maskedPhoneNumber));
        });
    }

    /**
     * Returns the input unchanged when StringExtensions.nonEmpty rejects it or the dialer setting
     * is off. Otherwise it swaps every ',' for 'P' and every ';' for 'W', so "555,12;3" becomes
     * "555P12W3".
     */
    public final String sanitizePhoneNumber(@Nullable String number) {
        String sanitizePhoneNumber = number;
        if (StringExtensions.nonEmpty(sanitizePhoneNumber) && dialerSettings.getReplacePunctuationsToCharacters()) {
            sanitizePhoneNumber = sanitizePhoneNumber.replace(',', 'P').replace(';', 'W');
        }
        return sanitizePhoneNumber;
    }
}
