package beldavex.rescreen.platform;

import beldavex.rescreen.ui.widgets.AnimatedWidget;

/**
 * What a side panel needs of the screen it sits on.
 */
public interface UiHost {
    int getWidth();

    int getHeight();

    // The height the host will have once laid out, for parts made before that.
    int getInitialHeight();

    void addDrawableChild(AnimatedWidget widget);

    void remove(AnimatedWidget widget);
}
