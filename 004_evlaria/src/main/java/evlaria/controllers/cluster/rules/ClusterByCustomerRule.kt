/*
 * Allows two waypoints to be clustered unless the rule type applies to the other task and waypoint
 * and their customers share nothing; when the rule does not apply, the pair is always allowed.
 */
package evlaria.controllers.cluster.rules

import evlaria.models.configuration.ClusterRuleType
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint

import java.util.LinkedList

class ClusterByCustomerRule(val ruleType:ClusterRuleType):ClusterSplitRule {

    override fun isValidForClustering(task: Task, waypoint: Waypoint, otherTask: Task, otherWayPoint: Waypoint):Boolean {

        if (ruleType.isApplicable(otherTask,otherWayPoint))
        {
            //validate that a customer of the other waypoint matches one of this waypoint's customers
            val customers = LinkedList(waypoint.extraCustomers)
            waypoint.customer?.let {
                customers.addFirst(it)
            }

            val otherCustomers = LinkedList(otherWayPoint.extraCustomers)
            otherWayPoint.customer?.let {
                otherCustomers.addFirst(it)
            }

            // Customers match if equal, if they share an id above 0, or if their external ids are
            // equal; ids 0 and 0 do not match by id.
            val matching = customers.any { customer -> otherCustomers.any { otherCustomer ->
                customer == otherCustomer ||
                        (customer.id > 0 && customer.id == otherCustomer.id)||
                        customer.externalId == otherCustomer.externalId}}
            if (!matching)
                return false
        }

        return true
    }
}
