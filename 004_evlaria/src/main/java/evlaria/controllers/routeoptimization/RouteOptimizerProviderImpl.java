/*
 * Starts a route optimization from the last known location, building a new optimizer for each call
 * and handing the callback to its background task.
 */
package evlaria.controllers.routeoptimization;

import android.location.Location;

import androidx.annotation.NonNull;

import evlaria.connection.http.api.ApiManager;
import evlaria.controllers.LastLocationProvider;

public class RouteOptimizerProviderImpl implements RouteOptimizerProvider
{
	@NonNull
	public final ApiManager apiManager;
	@NonNull
	public final LastLocationProvider locationProvider;

	public RouteOptimizerProviderImpl(@NonNull final ApiManager apiManager,
									  @NonNull final LastLocationProvider locationProvider)
	{
		this.apiManager = apiManager;
		this.locationProvider = locationProvider;
	}

	@Override
	public void optimizeRouteWithBringg(@NonNull final BringgRouteOptimizer.OptimizationDoneCallback callback)
	{
		BringgRouteOptimizer routeOptimizer = new BringgRouteOptimizer(apiManager);
		Location lastLocation = locationProvider.getLastLocation();
		// The optimizer was just created, so its task field is still null here and every call
		// starts a new task. Calls are not merged across invocations.
		if (routeOptimizer.optimizationTask == null)
		{
			routeOptimizer.optimizationTask = routeOptimizer.new RouteOptimizationTask(callback, lastLocation);
			routeOptimizer.optimizationTask.execute();

		}
	}
}
