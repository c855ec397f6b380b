/*
 * Checks CombinedContext, a chain of context elements keyed by ContextKey. The constructor takes
 * the newest element first and the rest of the chain second, so new CombinedContext(b, a) reads as
 * [a, b]. The test covers these operations: plus replaces an element with the same key and appends
 * it at the end, get returns the element for a key, minusKey removes one, fold runs oldest to
 * newest, and equals ignores order.
 */
package contexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CombinedContextTest {
    static final class Key implements ContextKey {
    }

    static final class Element implements ContextElement {
        final ContextKey key;
        final String name;

        Element(ContextKey key, String name) {
            this.key = key;
            this.name = name;
        }

        public ContextKey getKey() { return key; }
        public String toString() { return name; }
    }

    /**
     * Key does not override equals, so each instance is its own key. a and a2 share ka only
     * because they hold the same instance.
     */
    final Key ka = new Key(), kb = new Key(), kc = new Key();
    final Element a = new Element(ka, "a"), b = new Element(kb, "b"), c = new Element(kc, "c");

    @Test
    public void plusGetMinusKeyFoldEqualsAndToString() {
        ContextNode ab = new CombinedContext(b, a);
        assertEquals("[a, b]", ab.toString());
        assertSame(b, ab.get(kb));
        assertNull(ab.get(kc));

        Element a2 = new Element(ka, "a2");
        // Adding [a2, c] to [a, b] removes a, whose key ka matches a2, and appends a2 and c after
        // b, giving [b, a2, c].
        ContextNode replaced = ((CombinedContext) ab).plus(new CombinedContext(c, a2));
        assertEquals("[b, a2, c]", replaced.toString());
        assertSame(a2, replaced.get(ka));
        assertSame(a2, new CombinedContext(a2, a).get(ka));

        // Removing one of two elements returns the remaining element itself, not a one-element
        // chain. Removing a lone element's key gives EmptyContext.INSTANCE.
        assertSame(a, ab.minusKey(kb));
        assertSame(EmptyContext.INSTANCE, a.minusKey(ka));
        assertEquals("[b, c]", replaced.minusKey(ka).toString());
        // When the key is absent, minusKey returns the same instance and makes no copy.
        assertSame(ab, ab.minusKey(kc));

        assertEquals("abc", new CombinedContext(c, ab).fold("", (acc, e) -> acc + e));
        ContextNode ba = new CombinedContext(a, b);
        assertEquals(ab, ba);
        assertEquals(ab.hashCode(), ba.hashCode());
        assertNotEquals(ab, new CombinedContext(c, a));
    }
}
