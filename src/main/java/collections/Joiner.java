/*
 * Builds one string from any Iterable, where each formatting part can be reset to its default
 * through a bit mask.
 */
package collections;

import java.util.function.Function;

public abstract class Joiner {
    /**
     * Joins the items' strings. A set bit of mask puts a part back at its default: 1 the separator
     * (", "), 2 the prefix, 4 the postfix (both ""), 8 the transform (toString); higher bits are
     * ignored. So 62 keeps only the separator that was passed.
     */
    public static String join(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix,
                              Function<Object, CharSequence> transform, int mask) {
        // Example: with items a and b, separator "-", prefix "[" and postfix "]", mask 0 gives
        // "[a-b]" and mask 6 gives "a-b". No items gives the prefix plus the postfix. A null
        // prefix throws here unless bit 2 is set.
        StringBuilder out = new StringBuilder((mask & 2) != 0 ? "" : prefix);
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                out.append((mask & 1) != 0 ? ", " : separator);
            }
            first = false;
            out.append((mask & 8) != 0 || transform == null ? String.valueOf(item) : transform.apply(item));
        }
        return out.append((mask & 4) != 0 ? "" : postfix).toString();
    }
}
