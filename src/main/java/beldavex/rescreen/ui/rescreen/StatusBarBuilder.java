/*
 * Lays out and draws a status bar along the bottom of a ReScreen, with left, center and right
 * groups of widgets and an optional breadcrumb trail that fills the center group. Each widget goes
 * to the screen, or to the desktop UI overlay when desktop mode applies to this screen, and
 * removal checks both hosts. build() and render() recompute positions. The left group fills
 * rightwards but leaves room for the whole right group, the right group grows leftwards until it
 * meets the left group, and the center group is centered in what remains. Widgets that overflow
 * are clipped with scissor regions instead of being removed.
 */
package beldavex.rescreen.ui.rescreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.BreadcrumbWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.Identifier;

/**
 * Builder for status bar at the bottom of the screen
 * Supports breadcrumbs
 */
public class StatusBarBuilder {
    /**
     * Source of the width and height used for layout, and the default host for widgets.
     */
    private final ReScreen screen;
    /**
     * List order is layout order. The left and center lists flow left to right, while the right
     * list is laid out from its last element backwards, so its last element sits against the right
     * edge.
     */
    public final List<AnimatedWidget> leftWidgets = new ArrayList<>();
    public final List<AnimatedWidget> centerWidgets = new ArrayList<>();
    public final List<AnimatedWidget> rightWidgets = new ArrayList<>();
    /**
     * Bar height in pixels, also used to center each widget vertically: a 10-pixel widget gets y +
     * (14 - 10) / 2 = y + 2.
     */
    private int statusBarSize = 14;
    private boolean visible = true;

    /**
     * One entry per path segment; each holds the center widget built for it.
     */
    private final List<BreadcrumbSegment> breadcrumbs = new ArrayList<>();

    /**
     * Set only in the constructor and build(), so render() uses whatever value build() last
     * computed.
     */
    private int yOffset = 0; // calculated offset if there's a header at the bottom

    public StatusBarBuilder(ReScreen screen) {
        this.screen = screen;
        // The header must already be set on the screen for this first offset to account for it.
        updateYOffset();
    }

    public StatusBarBuilder size(int size) {
        this.statusBarSize = size;
        return this;
    }

    public StatusBarBuilder visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * All three conditions must hold; otherwise widgets are registered on the screen itself.
     */
    private boolean shouldUseDesktopUiOverlay() {
        if (!Config.desktopMode) return false;
        ScreenManager mgr = ScreenManager.getInstance();
        if (!mgr.isDesktopSuperScreen(screen)) return false;
        return mgr.getDesktopUiOverlay() != null;
    }

    public int getStatusBarSize() {
        return statusBarSize;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Reset first so that a header which moved away from the bottom no longer shifts the bar up.
     */
    private void updateYOffset() {
        yOffset = 0;
        if (screen.headerBuilder != null &&
            screen.headerBuilder.position == ReScreen.HeaderBuilder.Position.BOTTOM) {
            yOffset = -screen.headerBuilder.headerSize;
        }
    }

    /**
     * Falls back to the screen whenever the overlay conditions fail.
     */
    private void registerWidget(AnimatedWidget widget) {
        if (shouldUseDesktopUiOverlay()) {
            Screen overlay = ScreenManager.getInstance().getDesktopUiOverlay();
            if (overlay != null) {
                overlay.addDrawableChild(widget);
                return;
            }
        }
        screen.addDrawableChild(widget);
    }

    /**
     * The widget joins the host for drawing and input, and the list for layout.
     */
    public StatusBarBuilder addLeft(AnimatedWidget widget) {
        registerWidget(widget);
        leftWidgets.add(widget);
        return this;
    }

    public StatusBarBuilder addCenter(AnimatedWidget widget) {
        registerWidget(widget);
        centerWidgets.add(widget);
        return this;
    }

    public StatusBarBuilder addRight(AnimatedWidget widget) {
        registerWidget(widget);
        rightWidgets.add(widget);
        return this;
    }

    /**
     * Inactive buttons serve as plain, non-clickable text labels.
     */
    public StatusBarBuilder addLeft(String text) {
        AnimatedButton widget = new AnimatedButton.Builder().label(text).active(false).build();
        return addLeft(widget);
    }

    public StatusBarBuilder addCenter(String text) {
        AnimatedButton widget = new AnimatedButton.Builder().label(text).active(false).build();
        return addCenter(widget);
    }

    public StatusBarBuilder addRight(String text) {
        AnimatedButton widget = new AnimatedButton.Builder().label(text).active(false).build();
        return addRight(widget);
    }

    /**
     * The image path is resolved through Identifier.icon, and the action runs when the button is
     * clicked.
     */
    public StatusBarBuilder addLeft(String imagePath, Runnable action, String hint) {
        SquareButtonWidget button = new SquareButtonWidget.Builder()
            .identifier(Identifier.icon(imagePath)).hint(hint).onClick(action).build();
        return addLeft(button);
    }

    public StatusBarBuilder addCenter(String imagePath, Runnable action, String hint) {
        SquareButtonWidget button = new SquareButtonWidget.Builder()
            .identifier(Identifier.icon(imagePath)).hint(hint).onClick(action).build();
        return addCenter(button);
    }

    public StatusBarBuilder addRight(String imagePath, Runnable action, String hint) {
        SquareButtonWidget button = new SquareButtonWidget.Builder()
            .identifier(Identifier.icon(imagePath)).hint(hint).onClick(action).build();
        return addRight(button);
    }

    /**
     * Add breadcrumb to status bar (always centered)
     * @param segments List of folder segments
     * @param onClickSegment Callback when a segment is clicked, returns full path up to that segment
     */
    public StatusBarBuilder addBreadcrumb(List<String> segments, Consumer<String> onClickSegment) {
        // Remove the previous breadcrumb buttons before their segments are dropped
        for (BreadcrumbSegment old : breadcrumbs) {
            if (old.widget != null) removeFromHost(old.widget);
        }
        breadcrumbs.clear();
        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            boolean isLast = (i == segments.size() - 1);
            // Path up to and including this segment; for segments [a, b, c] at i = 1 this gives
            // "a/b".
            String fullPath = String.join("/", segments.subList(0, i + 1));
            breadcrumbs.add(new BreadcrumbSegment(segment, fullPath, isLast, onClickSegment));
        }
        // The rebuild also removes every existing center widget, so anything added earlier with
        // addCenter is dropped.
        rebuildBreadcrumbs();
        return this;
    }

    public StatusBarBuilder updateBreadcrumb(List<String> segments) {
        // A different segment count forces a full rebuild that reuses the first old segment's
        // callback; with no previous breadcrumbs the callback is null and the new segments do
        // nothing when clicked.
        if (breadcrumbs.size() != segments.size()) {
            // Rebuild with same callback
            return addBreadcrumb(segments, breadcrumbs.isEmpty() ? null : breadcrumbs.getFirst().onClick);
        }

        // Rebuild only if a segment text changed
        for (int i = 0; i < segments.size(); i++) {
            if (!breadcrumbs.get(i).text.equals(segments.get(i))) {
                return addBreadcrumb(segments, breadcrumbs.getFirst().onClick);
            }
        }
        // When the segments are identical, the existing widgets and their layout are kept
        // untouched.
        return this;
    }

    private void rebuildBreadcrumbs() {
        // Remove old breadcrumb buttons
        for (BreadcrumbSegment breadcrumb : breadcrumbs) {
            if (breadcrumb.widget != null) screen.remove(breadcrumb.widget);
        }
        // Breadcrumb widgets also live in centerWidgets, so this loop removes them from either
        // host as well.
        for (AnimatedWidget w : centerWidgets) removeFromHost(w);
        centerWidgets.clear();

        // Add new breadcrumb buttons
        breadcrumbs.forEach((breadcrumb) -> {
            // Only the last segment has no " > " separator and no click handler; the separator
            // counts toward the other labels' widths.
            if (breadcrumb.isLast) {
                // Last segment: just text, not clickable
                AnimatedButton widget = new AnimatedButton.Builder()
                    .label(breadcrumb.text)
                    .active(false)
                    .build();
                breadcrumb.widget = widget;
                addCenter(widget);
            } else {
                // Other segments: clickable buttons with separator
                AnimatedButton widget = new AnimatedButton.Builder()
                    .label(breadcrumb.text + " > ")
                    .onClick(() -> {
                        // Guards against the null callback that updateBreadcrumb can pass along.
                        if (breadcrumb.onClick != null) {
                            breadcrumb.onClick.accept(breadcrumb.fullPath);
                        }
                    })
                    .build();
                breadcrumb.widget = widget;
                addCenter(widget);
            }
        });
    }

    /**
     * Clear all content from status bar
     */
    public void clear() {
        // Breadcrumb widgets are already removed through centerWidgets; visibility, size and
        // offset stay unchanged.
        clearWidgets();
        breadcrumbs.clear();
    }

    public void clearWidgets() {
        // Remove widgets from the Screen so they are not rendered/updated after clearing
        for (AnimatedWidget w : leftWidgets) removeFromHost(w);
        for (AnimatedWidget w : centerWidgets) removeFromHost(w);
        for (AnimatedWidget w : rightWidgets) removeFromHost(w);

        leftWidgets.clear();
        centerWidgets.clear();
        rightWidgets.clear();
    }

    /**
     * Both hosts are checked, and each contains() test limits removal to a host that actually
     * holds the widget.
     */
    private void removeFromHost(AnimatedWidget widget) {
        if (widget == null) return;
        if (shouldUseDesktopUiOverlay()) {
            Screen overlay = ScreenManager.getInstance().getDesktopUiOverlay();
            if (overlay != null && overlay.widgets.contains(widget)) {
                overlay.remove(widget);
            }
        }
        if (screen.widgets.contains(widget)) {
            screen.remove(widget);
        }
    }

    /**
     * Build and position all widgets
     */
    public void build() {
        // A hidden bar is not repositioned, and its offset is not refreshed.
        if (!visible) return;

        updateYOffset();
        updateWidgetPositions();
    }

    private void updateWidgetPositions() {
        final int gap = 4;
        // Top edge of the bar; for a height of 240, a size of 14 and a 20-pixel bottom header, y =
        // 240 - 14 - 20 = 206.
        final int y = screen.height - statusBarSize + yOffset;
        final int leftBoundary = 4;
        final int rightBoundary = screen.width - gap;

        // -----------------------
        // Calculate left group (fills from left boundary), leaving room for the right group
        // -----------------------
        final int rightTotal = getTotalWidth(rightWidgets);
        // Reserves the right group's full width; with width 320, rightBoundary is 316, and a
        // 60-pixel right group caps the left group at 256.
        final int maxLeftEndPos = Math.max(leftBoundary, rightBoundary - rightTotal);
        int currentX = leftBoundary;

        for (AnimatedWidget widget : leftWidgets) {
            if (!widget.visible) continue;

            int widgetY = y + (statusBarSize - widget.getHeight()) / 2;

            final int remaining = Math.max(0, maxLeftEndPos - currentX);

            // If breadcrumb, limit clipping width
            if (widget instanceof BreadcrumbWidget b) b.setMaxClipWidth(remaining);

            // A zero-size scissor hides the widget while it stays registered with its host.
            if (remaining <= 0) {
                // Nothing more can be drawn for the left group
                widget.setScissorRegion(0, 0, 0, 0);
                continue;
            }

            final int drawWidth = Math.min(widget.getWidth(), remaining);

            widget.setPosition(currentX, widgetY);

            // For example, at currentX 240 with 16 pixels remaining, a 30-pixel widget is clipped
            // to 240..256.
            if (drawWidth < widget.getWidth()) {
                widget.setScissorRegion(currentX, widgetY, currentX + drawWidth, widgetY + widget.getHeight());
            } else {
                widget.clearScissorRegion();
            }

            currentX += drawWidth + gap;
        }

        // -----------------------
        // Calculate right group (grows leftwards from the right boundary), stopping at the left group
        // -----------------------
        final int minRightStartPos = Math.max(leftBoundary, currentX + gap);
        int currentRight = rightBoundary;
        // Iterates backwards so the last list element lands against rightBoundary.
        for (int i = rightWidgets.size() - 1; i >= 0; i--) {
            AnimatedWidget widget = rightWidgets.get(i);
            if (!widget.visible) continue;

            int widgetY = y + (statusBarSize - widget.getHeight()) / 2;

            final int remaining = Math.max(0, currentRight - minRightStartPos);
            if (remaining <= 0) {
                // Nothing more for the right group
                widget.setScissorRegion(0, 0, 0, 0);
                continue;
            }

            final int allocatedWidth = Math.min(widget.getWidth(), remaining);

            // The widget is placed at its full width and its left part is clipped: currentRight
            // 316, width 50 and 30 remaining give x 266 and a scissor over 286..316.
            final int widgetX = currentRight - widget.getWidth();
            widget.setPosition(widgetX, widgetY);

            if (allocatedWidth < widget.getWidth()) {
                // Clip from left side so the rightmost part remains visible
                final int scissorX = currentRight - allocatedWidth;
                widget.setScissorRegion(scissorX, widgetY, scissorX + allocatedWidth, widgetY + widget.getHeight());
            } else {
                widget.clearScissorRegion();
            }

            currentRight -= allocatedWidth + gap;
        }

        // -----------------------
        // Center group: centered between the (possibly clipped) left and right groups, clipped horizontally if needed.
        // -----------------------
        int centerGroupLeftBoundary = currentX + gap;
        // Both boundaries add one more gap to the space the side groups already take.
        int centerGroupRightBoundary = currentRight - gap;

        // If boundaries invalid (no room), ensure they at least do not invert
        if (centerGroupRightBoundary < centerGroupLeftBoundary) centerGroupRightBoundary = centerGroupLeftBoundary;

        final int centerTotal = getTotalWidth(centerWidgets);
        // Offsets the group by half the free space; bounds 100..220 with a 60-pixel group start it
        // at 130, and a group wider than the space starts at the left boundary.
        int currentCenterX = centerGroupLeftBoundary
            + Math.max(0, (centerGroupRightBoundary - centerGroupLeftBoundary - centerTotal) / 2);
        if (currentCenterX < centerGroupLeftBoundary) currentCenterX = centerGroupLeftBoundary;

        for (AnimatedWidget widget : centerWidgets) {
            if (!widget.visible) continue;

            int widgetY = y + (statusBarSize - widget.getHeight()) / 2;

            // Center widgets flow rightwards and are clipped at the right boundary.
            final int remaining = Math.max(0, centerGroupRightBoundary - currentCenterX);
            if (remaining <= 0) {
                // Nothing left for center group
                widget.setScissorRegion(0, 0, 0, 0);
                continue;
            }

            final int allocatedWidth = Math.min(widget.getWidth(), remaining);

            widget.setPosition(currentCenterX, widgetY);

            if (allocatedWidth < widget.getWidth()) {
                // Clip the part that overflows the available center area
                widget.setScissorRegion(currentCenterX, widgetY, currentCenterX + allocatedWidth, widgetY + widget.getHeight());
            } else {
                widget.clearScissorRegion();
            }

            currentCenterX += allocatedWidth + gap;
        }
    }

    /**
     * Sums the visible widths with a 4-pixel gap between each pair; widths 30 and 20 give 54, and
     * an empty or all-hidden list gives 0.
     */
    private int getTotalWidth(List<AnimatedWidget> widgets) {
        int total = 0;
        for (AnimatedWidget w : widgets) {
            if (w.visible) total += w.getWidth() + 4;
        }
        return Math.max(0, total - 4);
    }

    /**
     * Render status bar with inner borders matching panel style
     */
    public void render(IDrawContext context) {
        if (!visible) return;

        // Positions are recomputed every frame, so changes in widget width or visibility show up
        // without calling build().
        updateWidgetPositions();

        final int innerBackgroundColor = ThemeManager.getColor(ThemeColor.innerBackground);
        final int innerBorderColor = ThemeManager.getColor(ThemeColor.innerBorder);

        int y = screen.height - statusBarSize + yOffset;

        // Draw inner border (same style as side panels)
        Render.drawInnerBorder(context, 0, y, screen.width, statusBarSize, innerBorderColor);
        Render.drawOuterBorder(context, 0, y, screen.width, statusBarSize, innerBackgroundColor);
        context.fill(0, y, 1, y - 1, innerBorderColor);
        context.fill(screen.width, y, screen.width - 1, y - 1, innerBorderColor);
        // Fills the background between the top and bottom border rows.
        context.fill(0, y + 1, screen.width, y + statusBarSize - 1, innerBackgroundColor);

    }

    public boolean isInStatusBarArea(double mouseX, double mouseY) {
        if (!visible) return false;

        // Only the vertical band is tested, so any x along the width counts; both ends are
        // inclusive.
        return mouseY >= screen.height - statusBarSize + yOffset && mouseY <= screen.height + yOffset;
    }

    /**
     * The widget field is assigned by rebuildBreadcrumbs. Every segment from one addBreadcrumb
     * call shares the same callback, which receives that segment's fullPath.
     */
    private static class BreadcrumbSegment {
        final String text;
        final String fullPath;
        final boolean isLast;
        final Consumer<String> onClick;
        AnimatedWidget widget;

        BreadcrumbSegment(String text, String fullPath, boolean isLast, Consumer<String> onClick) {
            this.text = text;
            this.fullPath = fullPath;
            this.isLast = isLast;
            this.onClick = onClick;
        }
    }
}
