package beldavex.rescreen.util;

import java.util.Locale;

/**
 * Case-insensitive fuzzy matching: the query's letters must appear in the text in order.
 */
public class SearchUtils {
    public static boolean isFuzzyMatch(String text, String query) {
        return matchSpan(text.toLowerCase(Locale.ROOT), query.toLowerCase(Locale.ROOT)) >= 0;
    }

    /**
     * Ranks a match: a prefix (above 3) over a contiguous match (above 2) over scattered letters
     * (up to 2, tighter is better); within a rank, the query covering more of the text wins. 0 for no match.
     */
    public static double getMatchScore(String text, String query) {
        String t = text.toLowerCase(Locale.ROOT);
        String q = query.toLowerCase(Locale.ROOT);
        int span = matchSpan(t, q);
        if (span < 0 || t.isEmpty()) {
            return 0;
        }
        double coverage = (double) q.length() / t.length();
        if (t.startsWith(q)) {
            return 3 + coverage;
        }
        if (t.contains(q)) {
            return 2 + coverage;
        }
        return 1 + (double) q.length() / span;
    }

    // Length of the text from the first to the last letter matched in order, or -1 when the query doesn't match.
    private static int matchSpan(String text, String query) {
        int matched = 0;
        int first = -1;
        for (int i = 0; i < text.length() && matched < query.length(); i++) {
            if (text.charAt(i) == query.charAt(matched)) {
                if (matched++ == 0) {
                    first = i;
                }
                if (matched == query.length()) {
                    return i - first + 1;
                }
            }
        }
        return query.isEmpty() ? 0 : -1;
    }
}
