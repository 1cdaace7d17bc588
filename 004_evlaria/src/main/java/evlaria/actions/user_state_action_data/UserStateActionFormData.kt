/*
 * A form submission for a user state action, holding its rule, the entered values keyed by name,
 * an optional form group UUID and the action ID.
 */
package evlaria.actions.user_state_action_data

import evlaria.models.enums.DriverActionRule

data class UserStateActionFormData(
        val rule: DriverActionRule,
        val values: Map<String, Any>,
        val formGroupUUID: String?,
        val actionId: Long
) : UserStateActionData
