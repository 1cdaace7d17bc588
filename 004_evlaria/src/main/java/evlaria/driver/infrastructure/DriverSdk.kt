package evlaria.driver.infrastructure

import evlaria.content.announcements.AdminMessageRepository
import evlaria.content.runs.RunActions
import evlaria.history.payments.PaymentsHistoryApi

/**
 * The driver SDK as the host app uses it, from `DriverSdkProvider.driverSdk()`.
 */
interface DriverSdk {
    /** What the host observes: login, user, shift, tasks, clusters, homes, extras. */
    val data: DriverLiveData
    val authentication: DriverAuthenticationActions
    val shift: DriverShiftActions
    val task: DriverTaskActions
    val inventory: DriverInventoryActions
    val scan: DriverScanActions
    val actions: DriverActionSubmitter

    /** The runs the driver may choose, and choosing one. */
    val runs: RunActions

    /** The driver's earnings per day, week and month (worker thread calls). */
    val paymentsHistory: PaymentsHistoryApi

    /** The dispatcher's messages to the driver. */
    val adminMessages: AdminMessageRepository
}
