/*
 * Declares storage for deposits, split into open and done lists that are read and cleared
 * separately, plus the tasks they relate to. getAllDeposits and both task queries return non-null
 * lists, so an empty result comes back as an empty list.
 */
package evlaria.storage.db;

import androidx.annotation.NonNull;

import evlaria.models.Deposit;
import evlaria.models.tasks.Task;

import java.util.List;

public interface DepositStorage {

    void addDeposits(List<Deposit> deposit);
    @NonNull List<Deposit> getOpenDeposits();
    @NonNull List<Deposit> getDoneDeposits();
    @NonNull List<Task> getTasksWithPendingCash();
    @NonNull List<Task> getTasksAvailableForDeposit();
    /**
     * A deposit is changed in place by its id, with only the amount and comment passed in.
     */
    void updateDeposit(long depositId, float depositAmount, String depositComment);
    void clearDoneDeposits();
    void clearOpenDeposits();
    @NonNull List<Deposit> getAllDeposits();
}
