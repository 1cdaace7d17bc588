/*
 * Contract for deposit data: cached, open and done deposit lists, next-deposit amounts, and
 * submitting or updating a deposit.
 */
package evlaria.providers;

import androidx.annotation.WorkerThread;

import evlaria.models.Deposit;
import evlaria.models.tasks.NextDepositData;

import java.util.List;

public interface DepositsProvider {

    @WorkerThread
    List<Deposit> getCachedDeposits();

    @WorkerThread
    List<Deposit> fetchOpenDeposits();

    @WorkerThread
    List<Deposit> fetchDoneDeposits();

    @WorkerThread
    NextDepositData fetchNextDepositData();

    /**
     * The submission result comes back through SubmitDepositCallback, not through a return value.
     */
    void submitDeposit(long id, float amount, List<Long> taskIds, byte[] slipImage, SubmitDepositCallback callback);

    void updateDeposit(Deposit deposit);
}
