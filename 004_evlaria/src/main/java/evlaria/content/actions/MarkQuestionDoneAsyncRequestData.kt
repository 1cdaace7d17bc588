/*
 * Holds an action's data together with the question results that go with it.
 */
package evlaria.content.actions

import evlaria.actions.ActionData
import evlaria.models.QuestionResult

class MarkQuestionDoneAsyncRequestData(
    val actionData: ActionData,
    val questionResults: List<QuestionResult>
)
