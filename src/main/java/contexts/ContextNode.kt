/*
 * Defines an immutable chain of keyed elements: get finds an element by key, fold visits the
 * elements, minusKey drops one, and plus merges two chains through AppUtils.plus.
 */
package contexts

import app.AppUtils

// A node of a context chain: a lone element, a CombinedContext or EmptyContext.
interface ContextNode {
    fun get(key: ContextKey): ContextElement?

    fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R

    fun minusKey(key: ContextKey): ContextNode

    fun plus(context: ContextNode): ContextNode = AppUtils.plus(this, context)
}

// Identifies an element; a chain holds at most one element per key.
interface ContextKey

// A chain of one element.
interface ContextElement : ContextNode {
    val key: ContextKey

    /**
     * Keys are compared with equals, so two distinct but equal keys match.
     */
    override fun get(key: ContextKey): ContextElement? = if (this.key == key) this else null

    override fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R = operation(initial, this)

    /**
     * Removing its own key leaves EmptyContext, and any other key leaves the element unchanged.
     */
    override fun minusKey(key: ContextKey): ContextNode = if (this.key == key) EmptyContext else this
}

object EmptyContext : ContextNode, java.io.Serializable {
    override fun get(key: ContextKey): ContextElement? = null

    override fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R = initial

    override fun minusKey(key: ContextKey): ContextNode = this

    /**
     * Adding to the empty chain returns the right side itself and skips the fold.
     */
    override fun plus(context: ContextNode): ContextNode = context

    override fun toString(): String = "EmptyContext"
}
