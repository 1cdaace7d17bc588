package evlaria.models.configuration

import evlaria.models.ServicePlan
import evlaria.providers.ServicePlanProvider

/**
 * The merchant's service plans, from the task configuration.
 */
class ServicePlansConfig(val servicePlans: List<ServicePlan> = emptyList()) : ServicePlanProvider {
    override fun getServicePlan(servicePlanId: Long): ServicePlan? = servicePlans.firstOrNull { it.id == servicePlanId }
}
