/*
 * Entry point for starting a route optimization that reports back through the given callback.
 */
package evlaria.controllers.routeoptimization;

import androidx.annotation.NonNull;

public interface RouteOptimizerProvider
{
    void optimizeRouteWithBringg(@NonNull final BringgRouteOptimizer.OptimizationDoneCallback callback);
}
