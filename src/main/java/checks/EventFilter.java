/*
 * A reusable test for log fields: a string passes only if it is non-null, at least minLength long,
 * and made entirely of letters, digits, underscores and commas.
 */
package checks;

import java.util.regex.Pattern;

/**
 * Lets only plain tokens into the diagnostics log: event names, outcomes, exception class names
 * and comma-joined summaries. Anything else (spaces, URLs, message text) is rejected, so no free
 * text or personal data reaches the file.
 */
public final class EventFilter {
    /**
     * The + needs at least one character, so an empty string fails even when minLength is 0.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_,]+");
    public final int minLength;

    public EventFilter(int minLength) {
        this.minLength = minLength;
    }

    public boolean accepts(String text) {
        return text != null && text.length() >= minLength && TOKEN.matcher(text).matches();
    }
}
