/*
 * Holds the desktop's windows as widgets of this screen, in the order of its widget list, and
 * tracks one active window. openWindow wraps a screen in a ScreenWindowWidget, wires its close and
 * minimized callbacks back into this class, adds it and activates it. activate hands the window to
 * addDrawableChild even when it is already a child, then focuses it and notifies listeners only
 * when the active window changes. Closing, minimizing and activating all update activeWindow,
 * which is the only target for dropped files.
 */
package beldavex.rescreen.ui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;

/**
 * The desktop's windows, in stacking order. A click on a window brings it to the front and makes
 * it the active one; listeners hear of each window opened, closed, activated, minimized and restored.
 */
public class DesktopWindowsOverlay extends Screen {
    public interface DesktopWindowListener {
        void windowOpened(ScreenWindowWidget window);

        void windowClosed(ScreenWindowWidget window);

        void windowActivated(ScreenWindowWidget window);

        void windowMinimized(ScreenWindowWidget window);

        void windowRestored(ScreenWindowWidget window);
    }

    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified; each
     * notification walks a snapshot.
     */
    private final List<DesktopWindowListener> listeners = new CopyOnWriteArrayList<>();
    private ScreenWindowWidget activeWindow;

    public void addListener(DesktopWindowListener listener) {
        // Duplicates are ignored, so each listener hears each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DesktopWindowListener listener) {
        listeners.remove(listener);
    }

    public List<DesktopWindowListener> getListeners() {
        // The live list, not a copy.
        return listeners;
    }

    private void notifyListeners(Consumer<DesktopWindowListener> event) {
        for (DesktopWindowListener listener : listeners) {
            event.accept(listener);
        }
    }

    // Bottom to top.
    public List<ScreenWindowWidget> getWindows() {
        // A new list on each call, filtered from the widgets in their order, so callers can close
        // windows while iterating it.
        List<ScreenWindowWidget> windows = new ArrayList<>();
        for (AnimatedWidget widget : widgets) {
            if (widget instanceof ScreenWindowWidget window) {
                windows.add(window);
            }
        }
        return windows;
    }

    public ScreenWindowWidget getActiveWindow() {
        return activeWindow;
    }

    public ScreenWindowWidget getWindowForScreen(Screen screen) {
        // Linear search; the first window showing this exact screen instance wins, or null if
        // there is none.
        for (ScreenWindowWidget window : getWindows()) {
            if (window.getScreen() == screen) {
                return window;
            }
        }
        return null;
    }

    // Opens the screen in a new window at the front, grouped under the screen's app id.
    public ScreenWindowWidget openWindow(Screen screen) {
        ScreenWindowWidget window = new ScreenWindowWidget(screen, screen.getDesktopAppId());
        window.setOnClose(() -> closeWindow(window));
        // On minimize, the active window is cleared only when it was this one. Restoring only
        // notifies; activation is left to restoreWindow or to a click.
        window.addOnMinimizedChanged((w, minimized) -> {
            if (minimized) {
                if (activeWindow == w) {
                    activeWindow = null;
                }
                notifyListeners(l -> l.windowMinimized(w));
            } else {
                notifyListeners(l -> l.windowRestored(w));
            }
        });
        addDrawableChild(window);
        window.markOpenAnimationPending();
        // Listeners hear of the opening before the activation that follows.
        notifyListeners(l -> l.windowOpened(window));
        activate(window);
        return window;
    }

    private void closeWindow(ScreenWindowWidget window) {
        // Removed before listeners run, so getWindows inside windowClosed no longer includes it.
        remove(window);
        if (activeWindow == window) {
            activeWindow = null;
        }
        // peek does not return an overlay that is absent; when it returns null, there are no owned
        // popups to clear.
        PopupOverlay popups = ScreenManager.getInstance().peekPopupOverlay();
        if (popups != null) {
            popups.clearOwnedPopups(window.getScreen());
        }
        notifyListeners(l -> l.windowClosed(window));
    }

    public void restoreWindow(ScreenWindowWidget window) {
        window.restore();
        activate(window);
    }

    public void minimizeWindow(ScreenWindowWidget window) {
        // This method neither clears activeWindow nor notifies; openWindow's minimized-changed
        // callback does both.
        window.setMinimized(true);
    }

    private void activate(ScreenWindowWidget window) {
        addDrawableChild(window);
        setFocusedWidget(window);
        // Activating the window that is already active fires no event, so repeated clicks on the
        // same window stay silent.
        if (activeWindow != window) {
            activeWindow = window;
            notifyListeners(l -> l.windowActivated(window));
        }
    }

    public void onDesktopResize() {
        for (ScreenWindowWidget window : getWindows()) {
            window.onDesktopResize();
        }
    }

    @Override
    public void filesDropped(List<Path> files) {
        // Files go only to the active window; with none active, the drop is ignored.
        if (activeWindow != null) {
            activeWindow.filesDropped(files);
        }
    }

    @Override
    public void renderBackground(IDrawContext ctx, int mouseX, int mouseY, float delta) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a click that some widget took can activate a window; a minimized window is left
        // inactive.
        if (!super.mouseClicked(mouseX, mouseY, button)) return false;
        if (getFocusedWidget() instanceof ScreenWindowWidget window && !window.isMinimized()) {
            activate(window);
        }
        return true;
    }
}
