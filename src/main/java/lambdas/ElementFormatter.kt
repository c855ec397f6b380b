/*
 * Example with spaces 1: "" followed by A gives "A", and "A" followed by B gives "A, B".
 */
package lambdas

import contexts.ContextElement

// CombinedContext.toString's fold step: elements joined by a comma and the given number of spaces.
class ElementFormatter(val spaces: Int) : (String, ContextElement) -> String {
    override fun invoke(acc: String, element: ContextElement): String =
        if (acc.isEmpty()) element.toString() else acc + "," + " ".repeat(spaces) + element
}
