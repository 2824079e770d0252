package beldavex.rescreen.theme;

/**
 * A named accent colour (ARGB) that widgets use for hover, selection and emphasis.
 */
public record Accent(String name, int color) {
}
