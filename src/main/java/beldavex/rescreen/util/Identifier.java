package beldavex.rescreen.util;

/**
 * Names an image resource on the classpath; the host loads and draws it.
 */
public record Identifier(String path) {
    public static Identifier icon(String path) {
        return new Identifier("rescreen/icons/" + path);
    }
}
