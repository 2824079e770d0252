package beldavex.rescreen.ui.desktop;

/**
 * Implemented by a screen that wants to know when its desktop window starts closing.
 */
public interface DesktopWindowBehaviorProvider {
    void onDesktopWindowClosing();
}
