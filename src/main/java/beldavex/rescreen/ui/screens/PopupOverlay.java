/*
 * Keeps every open popup in this screen's widget list, where list order is stacking order and the
 * last entry is frontmost. showPopup appends a popup and attaches it at its owner window's content
 * origin, and hidePopup removes and detaches it; both then recompute the layer numbers. Rendering
 * walks the list front to back, and clicks and scrolls walk it in reverse to find the topmost
 * handler. A clicked popup is captured and receives drag and release events until the button is
 * released, while key and character input go to the active popup. Before an event is forwarded,
 * the popup's origin is refreshed from its owner window's current content position.
 */
package beldavex.rescreen.ui.screens;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.PopupWidget;

/**
 * Single top-level popup manager for all popup widgets.
 */
public class PopupOverlay extends Screen {
    /**
     * The frontmost popup gets exactly this layer, and each popup below it gets one less, so three
     * popups get 798, 799 and 800.
     */
    private static final int POPUP_BASE_LAYER = 800;

    /**
     * Cached keyboard target; getActivePopup revalidates it and falls back to the topmost visible
     * popup.
     */
    private PopupWidget activePopup;
    /**
     * Set by a click that a still-managed popup handled, and cleared on release, so drags keep
     * reaching that popup even after the pointer leaves it.
     */
    private PopupWidget capturedPopup;

    @Override
    public void init() {
    }

    @Override
    public void renderBackground(IDrawContext context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void renderHandler(IDrawContext context, int mouseX, int mouseY, float delta) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        updatePopupLayers();

        // Popup bodies are drawn bottom to top, then hint overlays in a second pass, so a lower
        // popup's hint is not covered by a higher popup's body.
        for (var widget : widgets) {
            if (widget instanceof PopupWidget popup && popup.isVisible()) {
                updatePopupOrigin(popup);
                popup.renderManaged(context, mouseX, mouseY, delta);
            }
        }

        for (var widget : widgets) {
            if (widget instanceof PopupWidget popup && popup.isVisible()) {
                popup.renderManagedHintOverlay(context);
            }
        }
    }

    @Override
    public void removed() {
        clearAllPopups();
    }

    /**
     * Counts every entry in the list, whether visible or not.
     */
    public boolean hasOpenPopups() {
        return !widgets.isEmpty();
    }

    public boolean isCapturingPointer(double mouseX, double mouseY) {
        // While a popup is captured, the pointer is claimed anywhere, not only over a popup.
        return capturedPopup != null || findTopMostPopupAt(mouseX, mouseY) != null;
    }

    public PopupWidget getActivePopup() {
        // The cache is kept only while that popup is still managed by the overlay; otherwise it is
        // replaced by the topmost visible popup, which may be null.
        if (activePopup != null && activePopup.isManagedByOverlay()) {
            return activePopup;
        }

        activePopup = findTopMostPopup();
        return activePopup;
    }

    public void showPopup(PopupWidget popup) {
        if (popup == null) {
            return;
        }

        // The origin is resolved before attaching, so the popup starts at its owner window's
        // content position, or at (0,0) when the owner has no desktop window.
        Screen owner = popup.resolveOwnerScreenForShow();
        OwnerOrigin origin = resolveOwnerOrigin(owner);

        popup.setVisible(true);
        popup.setActive(true);
        // activePopups is a static list shared by all popups; the contains check keeps a re-shown
        // popup from being added twice.
        if (!PopupWidget.activePopups.contains(popup)) {
            PopupWidget.activePopups.add(popup);
        }
        popup.attachToOverlay(owner, origin.x(), origin.y());

        // Removing and then appending moves an already-open popup to the front without duplicating
        // it.
        widgets.remove(popup);
        widgets.add(popup);
        activePopup = popup;

        // If the popup is not managed after attaching, a capture still pointing at it is dropped.
        if (capturedPopup == popup && !popup.isManagedByOverlay()) {
            capturedPopup = null;
        }

        updatePopupLayers();
    }

    public void hidePopup(PopupWidget popup) {
        if (popup == null) {
            return;
        }

        widgets.remove(popup);
        popup.detachFromOverlay();
        popup.setVisible(false);
        popup.setActive(false);
        PopupWidget.activePopups.remove(popup);

        if (capturedPopup == popup) {
            capturedPopup = null;
        }

        if (activePopup == popup) {
            // Focus passes to the new topmost visible popup, or null when none is left.
            activePopup = findTopMostPopup();
        }

        updatePopupLayers();
    }

    public void clearOwnedPopups(Screen owner) {
        if (owner == null) {
            return;
        }

        // Iterates backwards because hidePopup removes entries from widgets, and this keeps the
        // indices not yet visited valid.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget popup && popup.getOwnerScreen() == owner) {
                hidePopup(popup);
            }
        }
    }

    public void clearAllPopups() {
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget popup) {
                hidePopup(popup);
            }
        }

        // Also drops any non-popup widgets and resets both references, even though hidePopup has
        // already cleared those matching a popup.
        widgets.clear();
        activePopup = null;
        capturedPopup = null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Returns false with no popups so the click reaches screens below; once any popup is open,
        // every click is consumed, even one outside all popups.
        if (!hasOpenPopups()) {
            return false;
        }

        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget popup && popup.isVisible()) {
                updatePopupOrigin(popup);
                if (popup.mouseClickedManaged(mouseX, mouseY, button)) {
                    // A popup still managed after handling the click is raised and captured; one
                    // that detached itself while handling it passes focus to the topmost remaining
                    // popup and is not captured.
                    if (popup.isManagedByOverlay()) {
                        bringToFront(popup);
                        activePopup = popup;
                        capturedPopup = popup;
                    } else {
                        activePopup = findTopMostPopup();
                        capturedPopup = null;
                    }
                    return true;
                }
            }
        }

        // A click that no popup handled clears focus in the active popup.
        var popup = getActivePopup();
        if (popup != null) {
            popup.clearFocus();
        }

        capturedPopup = null;
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!hasOpenPopups()) {
            return false;
        }

        // Only the captured popup hears the release, first through onReleaseManaged and then
        // through mouseReleasedManaged.
        if (capturedPopup != null) {
            var popup = capturedPopup;
            updatePopupOrigin(popup);
            popup.onReleaseManaged(mouseX, mouseY);
            popup.mouseReleasedManaged(mouseX, mouseY, button);
            capturedPopup = null;
            activePopup = findTopMostPopup();
            return true;
        }

        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!hasOpenPopups()) {
            return false;
        }

        if (capturedPopup != null) {
            updatePopupOrigin(capturedPopup);
            capturedPopup.mouseDraggedManaged(mouseX, mouseY, button, deltaX, deltaY);
        }

        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!hasOpenPopups()) {
            return false;
        }

        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget popup && popup.isVisible()) {
                updatePopupOrigin(popup);
                // Coordinates are truncated to int, and only the vertical amount is passed on.
                if (popup.mouseScrolledManaged((int) mouseX, (int) mouseY, verticalAmount)) {
                    return true;
                }
            }
        }

        return true;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (!hasOpenPopups()) {
            return;
        }

        // A captured popup receives movement even outside its bounds; otherwise only the topmost
        // popup under the pointer does.
        var popup = capturedPopup != null ? capturedPopup : findTopMostPopupAt(mouseX, mouseY);
        if (popup != null) {
            updatePopupOrigin(popup);
            popup.mouseMovedManaged(mouseX, mouseY);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        var popup = getActivePopup();
        if (popup == null) {
            return false;
        }

        updatePopupOrigin(popup);
        // Without a focused widget the key is still consumed, so it does not reach the screen
        // beneath.
        if (popup.hasFocusedWidget()) {
            return popup.keyPressedManaged(keyCode, scanCode, modifiers);
        }

        return true;
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        var popup = getActivePopup();
        if (popup == null) {
            return false;
        }

        updatePopupOrigin(popup);
        if (popup.hasFocusedWidget()) {
            return popup.keyReleasedManaged(keyCode, scanCode, modifiers);
        }

        return true;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        var popup = getActivePopup();
        if (popup == null) {
            return false;
        }

        updatePopupOrigin(popup);
        if (popup.hasFocusedWidget()) {
            return popup.charTypedManaged(chr, modifiers);
        }

        return true;
    }

    private void bringToFront(PopupWidget popup) {
        // A popup that is not in the list is ignored rather than added.
        if (!widgets.remove(popup)) {
            return;
        }

        widgets.add(popup);
        updatePopupLayers();
    }

    private PopupWidget findTopMostPopup() {
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget popup && popup.isVisible()) {
                return popup;
            }
        }

        return null;
    }

    private PopupWidget findTopMostPopupAt(double mouseX, double mouseY) {
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget popup && popup.isVisible()) {
                // The origin is refreshed before the hit test because isMouseOver depends on where
                // the owner window currently is.
                updatePopupOrigin(popup);
                if (popup.isMouseOver(mouseX, mouseY)) {
                    return popup;
                }
            }
        }

        return null;
    }

    private void updatePopupLayers() {
        int total = widgets.size();
        for (int i = 0; i < total; i++) {
            if (widgets.get(i) instanceof PopupWidget popup) {
                // Offset is the distance from the end of the list: with 3 entries, index 0 gets
                // offset 2 and layer 798.
                int offset = total - 1 - i;
                popup.setLayer(POPUP_BASE_LAYER - offset);
            }
        }
    }

    private void updatePopupOrigin(PopupWidget popup) {
        // Popups not managed by the overlay keep their own position.
        if (popup == null || !popup.isManagedByOverlay()) {
            return;
        }

        OwnerOrigin origin = resolveOwnerOrigin(popup.getOwnerScreen());
        popup.updateManagedOrigin(origin.x(), origin.y());
    }

    private OwnerOrigin resolveOwnerOrigin(Screen owner) {
        // A null owner, a missing windows overlay, or an owner without a window all map to the
        // screen origin (0,0).
        if (owner == null) {
            return new OwnerOrigin(0, 0);
        }

        var windowsOverlay = ScreenManager.getInstance().getDesktopWindowsOverlay();
        if (windowsOverlay != null) {
            var window = windowsOverlay.getWindowForScreen(owner);
            if (window != null) {
                return new OwnerOrigin(window.getContentX(), window.getContentY());
            }
        }

        return new OwnerOrigin(0, 0);
    }

    private record OwnerOrigin(int x, int y) {
    }
}
