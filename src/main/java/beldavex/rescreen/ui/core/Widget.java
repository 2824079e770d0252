package beldavex.rescreen.ui.core;

/**
 * The base of every widget: whether it has the keyboard focus.
 */
public abstract class Widget {
    private boolean focused;

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }
}
