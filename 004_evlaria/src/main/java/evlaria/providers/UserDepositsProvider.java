/*
 * Serves deposit data by asking the server through DepositsApi first and falling back to
 * DepositStorage when the server gives nothing usable. A successful fetch replaces the matching
 * cached set, so storage follows the last server answer for open and done deposits. A submission
 * updates storage before the network call and reports back on the main thread through Executors.
 * parseDeposits turns server JSON into Deposit models and returns null to mean "nothing usable".
 */
package evlaria.providers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import evlaria.connection.http.api.DepositsApi;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.logging.BringgLog;
import evlaria.models.Deposit;
import evlaria.models.tasks.NextDepositData;
import evlaria.models.tasks.Task;
import evlaria.storage.db.DepositStorage;
import evlaria.util.Executors;
import evlaria.util.TimeUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDepositsProvider implements DepositsProvider {
    private static final String TAG = "UserDepositsProvider";
    @NonNull
    public final DepositStorage depositStorage;
    @NonNull
    public final DepositsApi depositsApi;
    @NonNull
    public final Executors executors;

    public UserDepositsProvider(@NonNull DepositStorage depositStorage, @NonNull DepositsApi depositsApi, @NonNull Executors executors) {
        this.depositStorage = depositStorage;
        this.depositsApi = depositsApi;
        this.executors = executors;
    }

    @WorkerThread
    @Override
    public List<Deposit> fetchOpenDeposits() {
        List<Deposit> deposits;
        JSONArray jsonArray = depositsApi.fetchOpenDeposits();
        // parseDeposits returns null for a null or empty array, so an empty server list falls back
        // to the stored open deposits instead of clearing them.
        deposits = parseDeposits(jsonArray);
        if (deposits != null) {
            BringgLog.info(TAG, "from server: " + deposits.size());
            // Clears the stored open deposits before adding, so rows from an earlier fetch do not
            // remain beside the new ones.
            depositStorage.clearOpenDeposits();
            depositStorage.addDeposits(deposits);
        } else {
            deposits = depositStorage.getOpenDeposits();
            BringgLog.info(TAG, "from db: " + deposits.size());
        }
        return deposits;
    }

    @Override
    public List<Deposit> fetchDoneDeposits() {
        List<Deposit> deposits;
        JSONArray jsonArray = depositsApi.fetchDoneDeposits();
        deposits = parseDeposits(jsonArray);
        if (deposits != null) {
            BringgLog.info(TAG, "from server: " + deposits.size());
            depositStorage.clearDoneDeposits();
            depositStorage.addDeposits(deposits);
        } else {
            deposits = depositStorage.getDoneDeposits();
            BringgLog.info(TAG, "from db: " + deposits.size());
        }
        return deposits;
    }

    @Override
    public NextDepositData fetchNextDepositData() {

        NextDepositData fetchedNextDepositData;
        JSONObject jsonObject = depositsApi.fetchNextDepositAmounts();
        // A null response triggers the local computation below; any non-null object goes to the
        // NextDepositData constructor.
        fetchedNextDepositData = jsonObject == null ? null : new NextDepositData(jsonObject);

        NextDepositData nextDepositData;

        if (fetchedNextDepositData == null) {
            List<Long> ids = new ArrayList<>();
            BigDecimal amount = BigDecimal.ZERO;
            // Sums getLeftToBePaid over the stored deposit-eligible tasks with BigDecimal. For
            // example, tasks owing 10.50 and 4.25 give 14.75 with both ids; no tasks give ZERO
            // with an empty id list.
            for (Task task : depositStorage.getTasksAvailableForDeposit()) {
                amount = amount.add(task.getLeftToBePaid());
                ids.add(task.getId());
            }
            nextDepositData = new NextDepositData(amount, ids);
            BringgLog.info(TAG, "from local; amount: " + nextDepositData.amount);
        } else {
            nextDepositData = fetchedNextDepositData;
            BringgLog.info(TAG, "from server; amount: " + nextDepositData.amount);
        }

        return nextDepositData;
    }

    @Override
    public List<Deposit> getCachedDeposits() {
        // Returns every stored deposit without contacting the server.
        return depositStorage.getAllDeposits();
    }

    @Override
    public void submitDeposit(long id, float amount, List<Long> taskIds, byte[] image, SubmitDepositCallback callback) {
        // Records the amount and the current time locally before the request, so storage shows the
        // submission even if the request later fails.
        depositStorage.updateDeposit(id, amount, TimeUtil.getDateAsServerFormat(System.currentTimeMillis()));
        depositsApi.submitDeposit(id, amount, taskIds, image, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (callback != null) {
                    // Both outcomes are posted to the main thread, and a null callback simply
                    // drops the result. On success only the response's "deposit" object is passed
                    // on, which is null if absent.
                    executors.mainThread().execute(() -> callback.onDepositSubmitted(response.optJSONObject("deposit")));
                }
            }

            @Override
            public void onError(int responseCode, int statusCode, String errorMessage) {
                BringgLog.error("submitDeposit", "Error submitting deposit id [" + id + "], statusCode=" + statusCode + ", responseCode=" + responseCode + ", message=" + errorMessage);
                if (callback != null) {
                    // Passes responseCode, not the HTTP statusCode, as the error code.
                    executors.mainThread().execute(() -> callback.onDepositSubmitError(id, responseCode));
                }
            }
        });
    }

    @Override
    public void updateDeposit(Deposit deposit) {
        // Rounds the amount half-up to two decimals before narrowing to float, so 12.345 becomes
        // 12.35; the float may still not hold that value exactly.
        depositStorage.updateDeposit(deposit.getId(), deposit.getAmount().setScale(2, RoundingMode.HALF_UP).floatValue(), deposit.getDepositedAt());
    }

    @Nullable
    public final List<Deposit> parseDeposits(@Nullable JSONArray depositsJson) {
        List<Deposit> deposits;
        if (depositsJson != null && depositsJson.length() > 0) {
            deposits = new ArrayList<>(depositsJson.length());
            for (int i = 0; i < depositsJson.length(); i++) {
                Deposit depositModel;
                JSONObject jsonObject = depositsJson.optJSONObject(i);
                if (jsonObject != null) {
                    depositModel = new Deposit(jsonObject);
                    deposits.add(depositModel);
                }
            }
        } else {
            deposits = null;
        }
        return deposits;
    }
}
