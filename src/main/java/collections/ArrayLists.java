/*
 * Copies a string array into an ArrayList that can grow; a null array throws.
 */
package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ArrayLists {
    // A modifiable copy, so later changes don't write through to the array.
    public static List<String> asList(String[] items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
