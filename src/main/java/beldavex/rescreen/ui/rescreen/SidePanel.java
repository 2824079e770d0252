package beldavex.rescreen.ui.rescreen;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.UiHost;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.rescreen.ReScreen.HeaderBuilder;

/**
 * Collapsible panel docked to the left or right edge of the host. Its width eases toward a target,
 * and its inner container is added to or removed from the host as the panel opens or closes.
 */
public class SidePanel {
    private final UiHost host;
    private final String id;
    private final Container innerContainer;

    // Anchor side for the panel. By default it's attached to the right edge of the screen
    // ({@link Anchor#RIGHT}). Can be switched to {@link Anchor#LEFT} via chainable setters.
    public enum Anchor { LEFT, RIGHT }

    // Visibility and target (desired) width of the panel. When `visible` is false the panel
    // collapses (target width = 0) but `desiredWidth` stores the last-set width so it can
    // be restored when shown again.
    private boolean visible = false;
    private int desiredWidth = 200;

    private float animatedWidth = 0f;
    private boolean isResizing = false;
    private final int minWidth = 80;
    private final int maxWidthRatio = 70; // percent of host width

    // Y offset
    private int yPos = 0;
    // Panel total height (outer). Default fits the host screen.
    private int panelHeight;
    private int heightOffset; // stores offset relative to host height when the height is redefined
    private boolean relativeToScreenHeight = false; // when true, we keep panelHeight = hostHeight + heightOffset


    private final Runnable onWidthChange;

    private HeaderBuilder header;
    private static final int HEADER_PADDING = 0;

    // Position and size
    private int panelX, panelY;

    private int headerHeight;


    private Anchor anchor = Anchor.RIGHT; // default

    // --- Constructor ---
    public SidePanel(UiHost host, String id, Runnable onWidthChange) {
        this.host = host;
        this.id = id;
        // A null callback becomes a no-op, so updateAnimation can call run() without checking.
        this.onWidthChange = onWidthChange == null ? () -> {} : onWidthChange;
        // initialize panel height to the host screen height (if available) or its initial height
        int baseHeight = host.getHeight() > 0 ? host.getHeight() : host.getInitialHeight();
        this.panelHeight = Math.max(0, baseHeight);

        this.innerContainer = new Container("SidePanel Container: " + id, 0, 0, 0, 0);
        // This flag tracks whether the container is currently registered with the host. update()
        // relies on it so the container is never added or removed twice.
        this.innerContainer.visible = false;

        // mark that by default the panel is relative to the host screen height so that when the window resizes, the bar keeps the same offset
        if (baseHeight > 0) {
            this.relativeToScreenHeight = true;
        }
    }

    // --- Fluent Setters ---
    public String id() {
        return id;
    }

    public SidePanel width(int width) {
        // Width is clamped to at least 80 px and at most 70% of the host width. For a 400 px host,
        // width(500) gives 280 and width(50) gives 80. When 70% is below 80, the minimum of 80
        // wins.
        this.desiredWidth = Math.max(minWidth, Math.min(width, host.getWidth() * maxWidthRatio / 100));
        return this;
    }

    /**
     * Set the side to which the panel is anchored.
     * Prefer using the convenience methods {@link #left()} or {@link #right()}.
     */
    public SidePanel anchor(Anchor anchor) {
        // A null anchor falls back to the default right edge.
        this.anchor = (anchor == null) ? Anchor.RIGHT : anchor;
        return this;
    }

    /**
     * Attach the panel to the left edge of the screen.
     */
    public SidePanel left() { return anchor(Anchor.LEFT); }

    /**
     * Attach the panel to the right edge of the screen.
     */
    public SidePanel right() { return anchor(Anchor.RIGHT); }

    // --- Size/Position ---
    public SidePanel y(int y) {
        this.yPos = y;
        return this;
    }

    public SidePanel height(int h) {
        this.panelHeight = Math.max(0, h);
        // Automatically reference the reference height (the current host or its initial height)
        int baseHeight = host.getHeight() > 0 ? host.getHeight() : host.getInitialHeight();
        if (baseHeight > 0) {
            // Stores the height as an offset from the host height so it survives window resizes.
            // On a 300 px host, height(280) gives an offset of -20, which becomes 480 once the
            // host grows to 500.
            this.heightOffset = this.panelHeight - baseHeight;
            this.relativeToScreenHeight = true;
        } else {
            this.heightOffset = 0;
            this.relativeToScreenHeight = false;
        }
        return this;
    }

    public SidePanel show() {
        this.visible = true;
        return this;
    }

    public SidePanel hide() {
        this.visible = false;
        return this;
    }

    /**
     * Only flips the target. animatedWidth eases toward it on the following update() calls.
     */
    public void toggle() {
        this.visible = !visible;
    }

    // --- Accessors for Renderer / ReScreen ---
    public boolean isVisible() {
        return visible;
    }

    /**
     * Returns the raw animated width value (in pixels) for the panel.
     */
    public float getAnimatedWidth() {
        return animatedWidth;
    }

    /**
     * Returns the target (desired) width for the panel as an integer number of pixels. When
     * the panel is visible this is the stored `desiredWidth`; when hidden it returns 0.
     */
    public int getDesiredWidth() {
        return visible ? desiredWidth : 0;
    }

    public boolean isLeftAnchored() { return anchor == Anchor.LEFT; }

    public Container container() {
        return innerContainer;
    }

    public SidePanel addWidget(AnimatedWidget... widget) {
        for(AnimatedWidget w : widget) {
            innerContainer.addWidget(w);
        }
        return this;
    }

    public SidePanel setHeader(HeaderBuilder header) {
        this.header = header;
        return this;
    }

    public void rebuildWidgets() {
    }

    public void renderHeader(IDrawContext context) {
        if (header == null || !header.visible) return;
        // Below 1 px the panel counts as closed, the same threshold update() and the input
        // handlers use.
        if (animatedWidth <= 1) return;

        int innerBackgroundColor = ThemeManager.getColor(ThemeColor.innerBackground);
        int innerBorderColor = ThemeManager.getColor(ThemeColor.innerBorder);

        context.fill(panelX, panelY, panelX + (int) animatedWidth, panelY + headerHeight, innerBackgroundColor);
        context.fill(panelX, panelY, panelX + (int) animatedWidth, panelY + 1, innerBorderColor); // Top border
        context.fill(panelX, panelY + headerHeight - 1, panelX + (int) animatedWidth, panelY + headerHeight, innerBorderColor); // Bottom border
        context.fill(panelX, panelY, panelX + 1, panelY + headerHeight, innerBorderColor); // Left border
        context.fill(panelX + (int) animatedWidth - 1, panelY, panelX + (int) animatedWidth, panelY + headerHeight, innerBorderColor); // Right border
    }

    private void updateAnimation() {
        // Easing step: the width moves toward the target by a fraction equal to speed times
        // deltaTime. With a factor of 0.1, going from 0 toward 200 gives 20, then 38, and so on.
        // Within 0.5 px it snaps to the target, so the callback stops firing once the animation
        // settles.
        float targetWidth = visible ? desiredWidth : 0;
        float oldWidth = animatedWidth;
        animatedWidth += (targetWidth - animatedWidth) * Config.globalExpandSpeed * Config.deltaTime;
        if (Math.abs(animatedWidth - targetWidth) < 0.5f) animatedWidth = targetWidth;

        if (oldWidth != animatedWidth) {
            onWidthChange.run();
        }
    }

    public void updateContainerBounds() {
        if (relativeToScreenHeight) {
            // relative mode: keep the offset relative to the host screen height while the window resizes
            panelHeight = host.getHeight() + heightOffset;
        }

        // A right-anchored panel's left edge is the host width minus the current width, so the
        // panel slides in from the edge. With an 800 px host and a 200 px width, the left edge is
        // at 600.
        panelX = (anchor == Anchor.LEFT) ? 0 : (host.getWidth() - (int) animatedWidth);
        panelY = yPos;

        // Clamp height so the panel doesn't go beyond the visible area
        int availableFromTop = Math.max(0, host.getHeight() - panelY);
        panelHeight = Math.clamp(panelHeight, 0, availableFromTop);

        // A hidden header takes no height. HEADER_PADDING applies whenever a header exists, even a
        // hidden one.
        headerHeight = (header != null && header.visible) ? header.headerSize : 0;
        int innerContainerY = panelY + headerHeight + (header == null ? 0 : HEADER_PADDING);
        // Kept non-negative for when the header is taller than the panel.
        int innerContainerHeight = Math.max(0, panelHeight - headerHeight - (header == null ? 0 : HEADER_PADDING));

        innerContainer.setPosition(panelX, innerContainerY);
        innerContainer.size((int) animatedWidth, innerContainerHeight);

        if (header != null && header.visible) {
            updateHeaderButtonPositions();
        }
    }

    /**
     * Left buttons are laid out from the left edge and right buttons from the right edge, both
     * with 5 px spacing. Hidden buttons take no space, and each button is centred vertically in
     * the header.
     */
    private void updateHeaderButtonPositions() {
        int padding = 5;
        int leftX = panelX + padding;
        for (AnimatedWidget widget : header.leftButtons) {
            if (widget.visible) {
                widget.setPosition(leftX, panelY + (headerHeight - widget.getHeight()) / 2);
                leftX += widget.getWidth() + padding;
            }
        }

        int rightX = panelX + (int) animatedWidth - padding;
        for (AnimatedWidget widget : header.rightButtons) {
            if (widget.visible) {
                rightX -= widget.getWidth();
                widget.setPosition(rightX, panelY + (headerHeight - widget.getHeight()) / 2);
                rightX -= padding;
            }
        }
    }

    public void update() {
        // The animation must run first so that bounds and the open/closed test below use this
        // frame's width.
        updateAnimation();
        updateContainerBounds();

        // The container is registered and the header is built when the width rises above 1 px.
        // Both are undone when it falls back, and otherwise only the header buttons are
        // repositioned.
        if (animatedWidth > 1 && !innerContainer.visible) {
            host.addDrawableChild(innerContainer);
            innerContainer.visible = true;
            if (header != null && header.visible) {
                header.build();
            }
        } else if (animatedWidth <= 1 && innerContainer.visible) {
            host.remove(innerContainer);
            innerContainer.visible = false;
            if (header != null) {
                header.clearHeaderWidgets();
            }
        } else if (animatedWidth > 1 && header != null && header.visible) {
            header.updateButtonPositions();
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (animatedWidth > 1) {
            // The resize grip sits on the inner edge. For a left panel that is its right side; for
            // a right panel it is one pixel left of panelX. A press counts if it lands within 5 px
            // of that line.
            int resizeAreaX = (anchor == Anchor.LEFT) ? panelX + (int) animatedWidth : panelX - 1;
            if (Math.abs(mouseX - resizeAreaX) < 5 && mouseY >= panelY && mouseY <= panelY + panelHeight) {
                // Only the primary button starts a resize. Other buttons fall through to normal
                // container handling.
                if (button == 0) {
                    isResizing = true;
                    return true;
                }
            }
            if (isMouseOver(mouseX, mouseY)) {
                return innerContainer.mouseClicked(mouseX, mouseY, button);
            }
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing the primary button ends a resize and consumes the event.
        if (button == 0 && isResizing) {
            isResizing = false;
            return true;
        }
        if (animatedWidth > 1) {
            return innerContainer.mouseReleased(mouseX, mouseY, button);
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (isResizing && button == 0) {
            // For a right panel, the width is the distance from the mouse to the host's right
            // edge. On a 1000 px host, a mouse at 700 gives 300. The same clamp as width() then
            // applies.
            int newWidth = (anchor == Anchor.LEFT) ? ((int) mouseX - panelX) : (host.getWidth() - (int) mouseX);
            desiredWidth = Math.max(minWidth, Math.min(newWidth, host.getWidth() * maxWidthRatio / 100));
            return true;
        }
        if (animatedWidth > 1) {
            return innerContainer.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
        if (animatedWidth > 1 && isMouseOver(mouseX, mouseY)) {
            return innerContainer.mouseScrolled((int) mouseX, (int) mouseY, verticalAmount);
        }
        return false;
    }

    /**
     * Both edges are inclusive.
     */
    public boolean isMouseOver(double mouseX, double mouseY) {
        return animatedWidth > 1 &&
               mouseX >= panelX &&
               mouseX <= panelX + (int) animatedWidth &&
               mouseY >= panelY &&
               mouseY <= panelY + panelHeight;
    }
}
