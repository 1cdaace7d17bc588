/*
 * Common marker type for the data records that describe a user state action.
 */
package evlaria.actions.user_state_action_data

interface UserStateActionData {

}
