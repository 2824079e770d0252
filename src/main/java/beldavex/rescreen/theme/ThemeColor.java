/*
 * Keys of the fixed palette colours that ThemeManager.getColor looks up.
 */
package beldavex.rescreen.theme;

public enum ThemeColor {
    innerBackground,
    innerBorder,
    globalOuterBorder,
    text,
    textDark,
    inClickableBackground
}
