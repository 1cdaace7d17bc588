/*
 * The answers to a user state action's questions, paired with the rule that produced them.
 */
package evlaria.actions.user_state_action_data

import evlaria.models.QuestionResult
import evlaria.models.enums.DriverActionRule

data class UserStateActionQuestionData(
        val rule: DriverActionRule,
        val questionsResults: List<QuestionResult>
) : UserStateActionData
