package evlaria.controllers.diagnostics

import evlaria.SDKExecutors
import evlaria.connection.NetworkConnectivityLiveData

/**
 * The diagnostics of the SDK's connections to its servers, run while the device has a network.
 */
class ApiHealthChecker(
    diagnoseRunner: BringgApiDiagnoseRunner,
    logger: BringgDiagnoseLogger,
    networkConnectivityLiveData: NetworkConnectivityLiveData,
    executors: SDKExecutors
) : DiagnoseManager(diagnoseRunner, logger, { networkConnectivityLiveData.hasActiveConnection() == true }, executors)
