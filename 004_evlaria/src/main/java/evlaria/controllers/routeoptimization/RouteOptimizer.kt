package evlaria.controllers.routeoptimization

import androidx.lifecycle.LiveData

import evlaria.driver.model.result.OptimizeRouteResult

/**
 * Exposes route optimization as observable results.
 */
interface RouteOptimizer {
    /**
     * Optimizes the route and returns the result as a LiveData object.
     *
     * @return LiveData object containing the optimized route result.
     */
    fun optimizeRoute(): LiveData<OptimizeRouteResult?>

    /**
     * The route optimization result as a LiveData object.
     *
     * @return LiveData object containing the result of the route optimization.
     */
    val optimizationResult: LiveData<OptimizeRouteResult>
}
