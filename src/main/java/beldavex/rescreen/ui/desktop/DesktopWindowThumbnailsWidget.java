/*
 * Shows a row of window previews next to an anchor rectangle, the taskbar button, and turns a
 * click on a preview into a restore of that window. showFor stores the window list, the anchor
 * bounds and the overlay, then sizes and places the widget and makes it visible. drawContent and
 * mouseClicked both locate cells through cellX and indexAt, so drawing and hit testing always
 * agree. showFor must run before a click can do anything, because in this class it alone sets the
 * overlay and makes the widget visible.
 */
package beldavex.rescreen.ui.desktop;

import java.util.List;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;

/**
 * Previews of a taskbar button's windows, each with its title, beside the button. A click on one
 * brings that window up; a click anywhere but the previews and the button hides them.
 */
public class DesktopWindowThumbnailsWidget extends AnimatedWidget {
    /**
     * Cell geometry in scaled pixels: each cell is PREVIEW_W wide, with PADDING between cells and
     * around the row, and TITLE_H of title above PREVIEW_H of preview.
     */
    private static final int PREVIEW_W = 96;
    private static final int PREVIEW_H = 60;
    private static final int TITLE_H = 12;
    private static final int PADDING = 4;

    /**
     * Empty until the first showFor, so drawing and hit tests find no cells.
     */
    private List<ScreenWindowWidget> windows = List.of();
    private DesktopWindowsOverlay overlay;
    /**
     * The button's bounds, kept so that a click on the button itself does not hide the previews.
     */
    private int anchorX, anchorY, anchorW, anchorH;

    public DesktopWindowThumbnailsWidget() {
        super(0, 0, 0, 0, "");
        this.visible = false;
        this.animateElevation = false;
        this.enableHoverColors = false;
        this.roundedCorners = false;
        this.bgColor = ThemeManager.getColor(ThemeColor.innerBackground);
        this.setLayer(700);
    }

    // Above the button when it sits in the lower half of the screen, else below it.
    public void showFor(int x, int y, int width, int height, List<ScreenWindowWidget> windows, DesktopWindowsOverlay overlay) {
        // A copy, so later changes to the caller's list cannot shift cells under the mouse;
        // List.copyOf throws on null elements.
        this.windows = List.copyOf(windows);
        this.overlay = overlay;
        this.anchorX = x;
        this.anchorY = y;
        this.anchorW = width;
        this.anchorH = height;
        ScreenManager manager = ScreenManager.getInstance();
        // With three windows the width is 4 + 3 * 100 = 304, and the height is always 8 + 12 + 60
        // = 80.
        int w = PADDING + windows.size() * (PREVIEW_W + PADDING);
        int h = PADDING * 2 + TITLE_H + PREVIEW_H;
        // Centres the row on the button, then clamps it to the screen. A 304-wide row under a
        // button at x 10 of width 20 gives 10 + 10 - 152 = -132, which clamps to 0. When the row
        // is wider than the screen, the max wins and the left edge stays at 0.
        int px = Math.max(0, Math.min(x + width / 2 - w / 2, manager.getScaledWidth() - w));
        // Compares the button's centre with the middle of the screen and leaves a 2 px gap. On a
        // 240-high screen, a button at y 220 of height 20 has centre 230 > 120, so py = 220 - 80 -
        // 2 = 138.
        int py = y + height / 2 > manager.getScaledHeight() / 2 ? y - h - 2 : y + height + 2;
        setPosition(px, py);
        setSize(w, h);
        this.visible = true;
    }

    public void hide() {
        this.visible = false;
    }

    public boolean isShowing() {
        return visible;
    }

    /**
     * Index 2 starts at getX() + 4 + 200. Cells never overlap, because each one steps by its width
     * plus one PADDING.
     */
    private int cellX(int index) {
        return getX() + PADDING + index * (PREVIEW_W + PADDING);
    }

    /**
     * Returns -1 outside the widget and in the padding gaps between cells. Vertically only
     * isMouseOver is checked, so the top and bottom padding still count as part of a cell.
     */
    private int indexAt(double mouseX, double mouseY) {
        if (!isMouseOver(mouseX, mouseY)) return -1;
        for (int i = 0; i < windows.size(); i++) {
            if (mouseX >= cellX(i) && mouseX < cellX(i) + PREVIEW_W) return i;
        }
        return -1;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // Uses the render-time mouse position, so the highlight follows the pointer without any
        // stored hover state.
        int hovered = indexAt(mouseX, mouseY);
        int y = getY() + PADDING;
        for (int i = 0; i < windows.size(); i++) {
            ScreenWindowWidget window = windows.get(i);
            int x = cellX(i);
            if (i == hovered) {
                // The border spans title and preview together, matching the full cell height.
                Render.drawOuterBorder(ctx, x, y, PREVIEW_W, TITLE_H + PREVIEW_H, accentType.color());
            }
            // Clips a long title to the cell's width and title row, so it cannot run into the next
            // cell.
            ctx.enableScissor(x, y, x + PREVIEW_W, y + TITLE_H);
            ctx.drawText(window.getTitle(), x + 2, y + 2, ThemeManager.getColor(ThemeColor.text), Config.shadow);
            ctx.disableScissor();
            window.renderPreview(ctx, x, y + TITLE_H, PREVIEW_W, PREVIEW_H);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While hidden, clicks pass through untouched.
        if (!visible) return false;
        if (!isMouseOver(mouseX, mouseY)) {
            // A click outside is returned as not handled, so it still reaches what lies beneath. A
            // click on the button leaves the previews showing, and what then happens is up to the
            // button's own handler.
            boolean onAnchor = mouseX >= anchorX && mouseX < anchorX + anchorW && mouseY >= anchorY && mouseY < anchorY + anchorH;
            if (!onAnchor) hide();
            return false;
        }
        // A click in the padding keeps the previews open but is still consumed.
        int index = indexAt(mouseX, mouseY);
        if (index >= 0) {
            overlay.restoreWindow(windows.get(index));
            hide();
        }
        return true;
    }
}
