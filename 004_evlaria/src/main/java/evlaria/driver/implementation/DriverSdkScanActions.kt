/*
 * Groups task and inventory scan actions behind one object. Both wrappers are built once at
 * construction with the same login-state provider, and each getter returns that same instance.
 */
package evlaria.driver.implementation

import evlaria.account.LoginStateProvider
import evlaria.controllers.scan.InventoryScanActions
import evlaria.controllers.scan.TaskScanActions
import evlaria.driver.infrastructure.DriverScanActions

internal class DriverSdkScanActions(
    loginStateProvider: LoginStateProvider,
    scanActions: TaskScanActions,
    inventoryScanActions: InventoryScanActions
) : DriverScanActions {

    private val taskScanActions = DriverTaskScanActions(loginStateProvider, scanActions)
    private val inventoryScanActions = DriverInventoryScanActions(loginStateProvider, inventoryScanActions)

    override val task: DriverTaskScanActions
        get() = taskScanActions

    override val inventory: DriverInventoryScanActions
        get() = inventoryScanActions
}
