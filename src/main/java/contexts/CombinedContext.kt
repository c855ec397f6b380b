/*
 * Stores a context as a left-leaning chain in which each node holds one element plus a left part
 * that is another CombinedContext or a final node. Lookups walk from the outermost element
 * leftward. Fold applies elements innermost first. Removing a key rebuilds only the nodes above
 * the removed element. Equality compares chain sizes, then checks that every element of one chain
 * is found in the other.
 */
package contexts

import app.AppUtils
import java.io.Serializable
import lambdas.ElementFormatter

class CombinedContext(element: ContextElement, left: ContextNode) : ContextNode, Serializable {
    val left: ContextNode
    val element: ContextElement
    
    init {
        this.left = left
        this.element = element
    }
    
    private fun size(): Int {
        // Starts at 2 because this element and the final non-combined left node each count; C(e3,
        // C(e2, e1)) gives 3.
        var count = 2
        var cur: ContextNode = left
        while (cur is CombinedContext) {
            count++
            cur = cur.left
        }
        return count
    }
    
    private fun contains(element: ContextElement): Boolean {
        return get(element.key) == element
    }
    
    // True when every element of the given context is also present here.
    private fun containsAll(context: CombinedContext): Boolean {
        var cur: CombinedContext = context
        while (true) {
            if (!this.contains(cur.element)) {
                return false
            }
            val next = cur.left
            if (next !is CombinedContext) {
                // The final left node is treated as an element here.
                return this.contains(next as ContextElement)
            }
            cur = next
        }
    }
    
    override fun get(key: ContextKey): ContextElement? {
        var cur: ContextNode = this
        while (true) {
            if (cur is CombinedContext) {
                val element = cur.element.get(key)
                if (element != null) {
                    return element
                }
                cur = cur.left
            } else {
                return cur.get(key)
            }
        }
    }
    
    override fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R {
        // Left recurses first, so this element is applied last.
        return operation(this.left.fold(initial, operation), this.element)
    }
    
    override fun minusKey(key: ContextKey): ContextNode {
        if (this.element.get(key) != null) {
            return this.left
        }
        val newContext = this.left.minusKey(key)
        return if (newContext === this.left) {
            // Returns the same instance when the key was absent below.
            this
        } else if (newContext === EmptyContext) {
            // Collapses to the bare element when nothing else remains.
            this.element
        } else {
            CombinedContext(this.element, newContext)
        }
    }
    
    override fun hashCode(): Int {
        // A sum does not depend on order, which matches equals.
        return this.left.hashCode() + this.element.hashCode()
    }
    
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is CombinedContext) {
            return false
        }
        return other.size() == this.size() && other.containsAll(this)
    }
    
    override fun toString(): String {
        return "[" + fold("", ElementFormatter(1)) + "]"
    }
    
    override fun plus(context: ContextNode): ContextNode {
        return AppUtils.plus(this, context)
    }
}
