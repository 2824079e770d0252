/*
 * Arranges its visible children in one vertical column with padding and gaps, stretches each child
 * to the inner width and clips all of them to its own bounds. Layout is recomputed on every add,
 * every tick and every scroll, so children that change visibility or height are placed again
 * without further calls. A click goes to the top-most child first; the child that takes it becomes
 * both the pressed child and the focused child. Release and drag events then go only to the
 * pressed child, while key and character events go only to the focused child. The scroll offset is
 * clamped whenever layout runs.
 */
package beldavex.rescreen.ui.rescreen;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

/**
 * Lays its widgets out in a column inside its bounds and clips them there; mouse events and the
 * keys of the focused child are handed on, and the wheel scrolls the column when it overflows.
 */
public class Container extends AnimatedWidget {
    private static final int PADDING = 4;
    private static final int GAP = 4;
    private static final int SCROLL_STEP = 20;

    /**
     * Copy-on-write, so adding a widget while tick, render or event loops iterate cannot throw;
     * those loops see a snapshot.
     */
    private final List<AnimatedWidget> children = new CopyOnWriteArrayList<>();
    private AnimatedWidget focusedChild;
    /**
     * The child that took the last click. Release and drag go only to it, even after the mouse has
     * left it.
     */
    private AnimatedWidget pressedChild;
    /**
     * How far the column is shifted up, in pixels, kept between 0 and the overflow by
     * layoutChildren.
     */
    private float scroll;

    public Container(String name, int x, int y, int width, int height) {
        super(x, y, width, height, name);
        this.animateElevation = false;
        this.entranceAnimationEnabled = false;
        this.enableHoverColors = false;
        this.roundedCorners = false;
        this.bgColor = ThemeManager.getColor(ThemeColor.innerBackground);
    }

    public Container addWidget(AnimatedWidget widget) {
        children.add(widget);
        layoutChildren();
        return this;
    }

    public void size(int width, int height) {
        setSize(width, height);
    }

    public AnimatedWidget getFocusedWidget() {
        return focusedChild;
    }

    private int contentHeight() {
        // Starts at 2 * PADDING - GAP, so n visible children add n - 1 gaps. For heights 20 and 30
        // this gives 8 - 4 + 24 + 34 = 62 = 4 + 20 + 4 + 30 + 4. With no visible child the result
        // is 4.
        int total = PADDING * 2 - GAP;
        for (AnimatedWidget child : children) {
            if (child.visible) total += child.getHeight() + GAP;
        }
        return total;
    }

    private void layoutChildren() {
        // The overflow is the content height minus the container height. For content 62 in a
        // 40-high container, scroll stays within 0..22. When the content fits, the upper bound is
        // 0, so scroll resets to the top.
        scroll = Math.clamp(scroll, 0f, Math.max(0, contentHeight() - getHeight()));
        int y = getY() + PADDING - Math.round(scroll);
        for (AnimatedWidget child : children) {
            if (!child.visible) continue;
            // Invisible children are skipped and keep their old positions. Each child's height is
            // its own; only the width and x are set here.
            child.setPosition(getX() + PADDING, y);
            child.setWidth(Math.max(0, getWidth() - PADDING * 2));
            // The clip is the whole container including padding, so a child scrolled partly out of
            // view is cut at the container edge.
            child.setScissorRegion(getX(), getY(), getX() + getWidth(), getY() + getHeight());
            y += child.getHeight() + GAP;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Layout runs before the children tick, so they tick at their current positions, and
        // visibility changes are picked up every tick.
        layoutChildren();
        for (AnimatedWidget child : children) {
            child.tick();
        }
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        for (AnimatedWidget child : children) {
            // Drawn in list order, so later children paint over earlier ones. This is the reverse
            // of the order in which clicks are tried.
            child.render(ctx, mouseX, mouseY, 0f);
        }
    }

    @Override
    public void renderHintOverlay(IDrawContext ctx) {
        super.renderHintOverlay(ctx);
        for (AnimatedWidget child : children) {
            child.renderHintOverlay(ctx);
        }
    }

    private void focusChild(AnimatedWidget child) {
        // Re-focusing the same child is a no-op, so it never sees a false and then a true.
        if (focusedChild == child) return;
        if (focusedChild != null) {
            focusedChild.setFocused(false);
        }
        focusedChild = child;
        if (child != null) {
            child.setFocused(true);
        }
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        // When the container loses focus, its focused child loses focus too.
        if (!focused) {
            focusChild(null);
        }
    }

    @Override
    public void clearFocus() {
        focusChild(null);
    }

    // A click inside is taken; the top-most child that takes it gets the focus.
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !isMouseOver(mouseX, mouseY)) return false;
        // A snapshot reversed, so the last-added child, which is drawn on top, is offered the
        // click first.
        for (AnimatedWidget child : List.copyOf(children).reversed()) {
            if (child.isVisible() && child.mouseClicked(mouseX, mouseY, button)) {
                pressedChild = child;
                focusChild(child);
                return true;
            }
        }
        // A click on empty space clears child focus but is still consumed, because it was inside
        // the container.
        focusChild(null);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        AnimatedWidget pressed = pressedChild;
        // Cleared before forwarding, so a release without a preceding click goes to no child. A
        // release outside the container still reaches the child that was pressed.
        pressedChild = null;
        return pressed != null && pressed.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return pressedChild != null && pressedChild.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        if (!visible || !isMouseOver(mouseX, mouseY)) return false;
        // Children get the wheel first, so a nested scrolling child scrolls before the column
        // does.
        for (AnimatedWidget child : children) {
            if (child.isVisible() && child.mouseScrolled(mouseX, mouseY, amount)) return true;
        }
        // When nothing overflows, the wheel is left unhandled so an outer widget can use it.
        if (contentHeight() <= getHeight()) return false;
        // A positive amount lowers the scroll and moves the content down, 20 px per unit. From
        // scroll 10, an amount of 1 gives -10, which layoutChildren clamps to 0.
        scroll -= (float) (amount * SCROLL_STEP);
        layoutChildren();
        return true;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Move events go to every child, whatever its visibility or bounds.
        for (AnimatedWidget child : children) {
            child.mouseMoved(mouseX, mouseY);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return focusedChild != null && focusedChild.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return focusedChild != null && focusedChild.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        return focusedChild != null && focusedChild.charTyped(chr, modifiers);
    }
}
