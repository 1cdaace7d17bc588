/*
 * Two outcomes for rejected items: replace them or reject them.
 */
package evlaria.content.inventory

enum class ReplacementItemResult{
    REPLACE_REJECTED_ITEMS,
    REJECT_ITEMS
}
