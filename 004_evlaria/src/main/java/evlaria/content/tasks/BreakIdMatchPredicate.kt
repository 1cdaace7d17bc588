package evlaria.content.tasks

import evlaria.models.Break

/**
 * Predicate for finding breaks by their ID.
 *
 * @param breakToCompare - break with existing ID
 */
internal class BreakIdMatchPredicate(private val breakToCompare: Break) : (Break) -> Boolean {

    /**
     * Only ids are compared, so an updated copy of a break matches its older copy.
     */
    override fun invoke(breakModel: Break): Boolean {
        return breakModel.id == breakToCompare.id
    }
}
