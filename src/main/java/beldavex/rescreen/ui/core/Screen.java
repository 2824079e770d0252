/*
 * Holds a screen's widgets in a copy-on-write list that addDrawableChild keeps sorted, so
 * rendering walks the stored order and input walks a reversed copy. A click records the widget
 * that took it; that widget alone then receives drags and the release. The click also moves
 * keyboard focus to that widget, unless the widget changed focus itself. Key and character events
 * go only to the focused widget. Removing a widget clears it from the focus and press state. As a
 * UiHost, the screen reports its size to side panels and takes its initial height from
 * ScreenManager.
 */
package beldavex.rescreen.ui.core;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.UiHost;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

/**
 * A screen of widgets, kept in drawing order (layer, then priority, then order added). Each frame
 * ticks and draws them, then their hint overlays; input goes to the top-most widget that takes it.
 */
public class Screen implements UiHost {
    /**
     * Copy-on-write, so widgets can be added or removed during the render loops without a
     * ConcurrentModificationException; each loop walks the snapshot it started with.
     */
    public final List<AnimatedWidget> widgets = new CopyOnWriteArrayList<>();
    public int width;
    public int height;
    /**
     * The last pointer position passed to renderHandler.
     */
    public int mouseX;
    public int mouseY;

    /**
     * Receives key and character events; changed only through setFocusedWidget, so setFocused
     * stays in step.
     */
    private AnimatedWidget focusedWidget;
    /**
     * The widget that took the last click; it receives drags and the matching release.
     */
    private AnimatedWidget pressedWidget;

    public void init() {
    }

    public void onDisplayed() {
    }

    public void removed() {
    }

    // Sets the size only: a screen is initialised once, by whoever shows it.
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void renderBackground(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        ctx.fill(0, 0, width, height, ThemeManager.getColor(ThemeColor.innerBackground));
    }

    public void renderHandler(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        renderBackground(ctx, mouseX, mouseY, delta);
        // Every widget ticks before any widget renders, and hint overlays come after all renders,
        // so hints sit above every widget.
        for (AnimatedWidget widget : widgets) {
            widget.tick();
        }
        for (AnimatedWidget widget : widgets) {
            widget.render(ctx, mouseX, mouseY, delta);
        }
        for (AnimatedWidget widget : widgets) {
            widget.renderHintOverlay(ctx);
        }
    }

    public void addDrawableChild(AnimatedWidget widget) {
        // Removing first means adding a widget again re-sorts it instead of duplicating it.
        widgets.remove(widget);
        int index = widgets.size();
        // Walks back only past widgets strictly above the new one, so equal layer and priority
        // keep the order added. With layers [0, 0, 1], a new layer-0 widget goes in at index 2.
        while (index > 0 && isAbove(widgets.get(index - 1), widget)) {
            index--;
        }
        widgets.add(index, widget);
    }

    private static boolean isAbove(AnimatedWidget a, AnimatedWidget b) {
        // Layer decides first; priority only breaks ties within a layer.
        return a.getLayer() != b.getLayer() ? a.getLayer() > b.getLayer() : a.getPriority() > b.getPriority();
    }

    public void remove(AnimatedWidget widget) {
        widgets.remove(widget);
        if (focusedWidget == widget) {
            setFocusedWidget(null);
        }
        if (pressedWidget == widget) {
            pressedWidget = null;
        }
    }

    private List<AnimatedWidget> topDown() {
        // A reversed snapshot, so the top-most widget is tried first and changes during dispatch
        // do not disturb the walk.
        return List.copyOf(widgets).reversed();
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        AnimatedWidget focusBefore = focusedWidget;
        for (AnimatedWidget widget : topDown()) {
           
            // Invisible widgets never take a click, even if they are on top.
            if (widget.isVisible() && widget.mouseClicked(mouseX, mouseY, button)) {
                pressedWidget = widget;
                // A widget that moved the focus itself while handling the click keeps it that way.
                if (focusedWidget == focusBefore) {
                    setFocusedWidget(widget);
                }
                return true;
            }
        }
        // A click no widget takes clears focus, unless a widget changed the focus while declining
        // the click.
        if (focusedWidget == focusBefore) {
            setFocusedWidget(null);
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        AnimatedWidget pressed = pressedWidget;
        // Cleared before the call, so a release reaches the pressed widget at most once, whatever
        // that widget returns.
        pressedWidget = null;
        return pressed != null && pressed.mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drags go only to the pressed widget, wherever the pointer is.
        return pressedWidget != null && pressedWidget.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (AnimatedWidget widget : topDown()) {
            // Coordinates are truncated to int, and only the vertical amount is passed on.
            if (widget.isVisible() && widget.mouseScrolled((int) mouseX, (int) mouseY, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    public void mouseMoved(double mouseX, double mouseY) {
        for (AnimatedWidget widget : topDown()) {
            // Every widget is told, whatever its visibility, and the walk never stops early.
            widget.mouseMoved(mouseX, mouseY);
        }
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return focusedWidget != null && focusedWidget.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return focusedWidget != null && focusedWidget.keyReleased(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char chr, int modifiers) {
        return focusedWidget != null && focusedWidget.charTyped(chr, modifiers);
    }

    // Files dropped on the window; screens that take files override this.
    public void filesDropped(List<Path> files) {
    }

    public void setFocusedWidget(AnimatedWidget widget) {
        // Returning early avoids turning the same widget's focus off and on again.
        if (focusedWidget == widget) return;
        if (focusedWidget != null) {
            focusedWidget.setFocused(false);
        }
        focusedWidget = widget;
        if (widget != null) {
            widget.setFocused(true);
        }
    }

    public AnimatedWidget getFocusedWidget() {
        return focusedWidget;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getInitialHeight() {
        // Uses the manager's scaled height, because this screen's own height stays 0 until resize
        // is called.
        return ScreenManager.getInstance().getScaledHeight();
    }

    // The id that groups this screen's desktop windows; null for the screen's class.
    public String getDesktopAppId() {
        return null;
    }

    /**
     * Null here; desktop app screens override it.
     */
    public String getDesktopAppTitle() {
        return null;
    }
}
