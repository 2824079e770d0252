/*
 * Keeps each widget's bounds twice, as targets and as shown values: the setters move the targets,
 * and tick eases the shown values toward them once layout animation is on and the widget has
 * rendered. render advances the per-frame state from Config.deltaTime (hover, hover time,
 * entrance, elevation), firing hover listeners on a change, then draws background and content
 * inside an optional scissor and a downward entrance offset. The mouse handlers check visibility,
 * activity and isMouseOver, which also respects the scissor region. The Builder sets fields on one
 * widget as it goes and hands that same widget back from build.
 */
package beldavex.rescreen.ui.widgets;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;

/**
 * The base of the toolkit's widgets: bounds that can animate toward their targets, hover with a
 * hint tooltip, an optional scissor region, and a background whose look the flags below shape.
 */
public class AnimatedWidget extends Widget {
    // Rates (per second) at which layout, elevation and the entrance move toward their targets.
    private static final float LAYOUT_SPEED = 14f;
    private static final float ELEVATION_SPEED = 12f;
    private static final float ENTRANCE_SPEED = 6f;
    /**
     * Pixels the widget starts below its place; render shifts it by (1 - entrance) * 6, so at
     * entrance 0.5 it sits 3 px low.
     */
    private static final int ENTRANCE_OFFSET = 6;
    /**
     * Seconds of unbroken hover before renderHintOverlay draws anything.
     */
    private static final float HINT_DELAY = 0.5f;
    private static final int SHADOW_COLOR = 0x66000000;

    public boolean visible = true;
    public boolean active = true;
    public boolean selectable;
    public String hint;

    protected boolean transparent;
    protected boolean flat;
    protected boolean animateElevation = true;
    protected boolean entranceAnimationEnabled = true;
    protected boolean enableHoverColors = true;
    protected boolean animateLayout;
    protected boolean roundedCorners = true;
    protected boolean ignoreScissorRegion;
    /**
     * Set by the first render; until then the setters move the shown bounds at once even with
     * animateLayout, so a widget laid out before its first frame appears in place rather than
     * sliding in from its constructor position.
     */
    protected boolean layoutInitialized;
    protected Accent accentType = ThemeManager.getDefaultAccent();
    protected final UUID uuid = UUID.randomUUID();

    protected int borderColor = ThemeManager.getColor(ThemeColor.innerBorder);
    protected int outerBorderColor = ThemeManager.getColor(ThemeColor.globalOuterBorder);
    protected int bgColor = ThemeManager.getColor(ThemeColor.inClickableBackground);
    protected int textColor = ThemeManager.getColor(ThemeColor.text);

    /**
     * Shown bounds are floats so easing can move by fractions; the getters round them, so 10.5
     * reads as 11.
     */
    protected float animatedX, animatedY, animatedWidth, animatedHeight;
    protected float targetX, targetY, targetWidth, targetHeight;

    private String message;
    private int layer;
    private int priority;
    private int[] scissorRegion;
    private boolean cursorHoverReactive;
    private boolean hovered;
    private float hoverTime;
    private float elevation;
    /**
     * Entrance progress from 0 to 1; it starts at 0, so each new widget slides up as it first
     * renders.
     */
    private float entrance;
    private Runnable onPress;
    private final List<BiConsumer<AnimatedWidget, Boolean>> onHoveredChanged = new CopyOnWriteArrayList<>();

    public AnimatedWidget(int x, int y, int width, int height, String message) {
        this.message = message;
        animatedX = targetX = x;
        animatedY = targetY = y;
        animatedWidth = targetWidth = width;
        animatedHeight = targetHeight = height;
    }

    public int getX() {
        return Math.round(animatedX);
    }

    public int getY() {
        return Math.round(animatedY);
    }

    public int getWidth() {
        return Math.round(animatedWidth);
    }

    public int getHeight() {
        return Math.round(animatedHeight);
    }

    // Setters move the targets; the shown bounds follow at once unless the layout animates.
    public void setPosition(int x, int y) {
        targetX = x;
        targetY = y;
        if (!animatesLayout()) {
            animatedX = x;
            animatedY = y;
        }
    }

    public void setWidth(int width) {
        targetWidth = width;
        if (!animatesLayout()) {
            animatedWidth = width;
        }
    }

    public void setHeight(int height) {
        targetHeight = height;
        if (!animatesLayout()) {
            animatedHeight = height;
        }
    }

    public void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    /**
     * Both flags are needed: animateLayout alone still lets pre-render layout jump into place.
     */
    private boolean animatesLayout() {
        return animateLayout && layoutInitialized;
    }

    public int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    // Clips drawing and hit tests to the rectangle between the two corners.
    public void setScissorRegion(int x1, int y1, int x2, int y2) {
        scissorRegion = new int[]{x1, y1, x2, y2};
    }

    public void clearScissorRegion() {
        scissorRegion = null;
    }

    // Hovering such a widget asks the host for a hand cursor.
    public void setCursorHoverReactive(boolean cursorHoverReactive) {
        this.cursorHoverReactive = cursorHoverReactive;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setOnClick(Runnable onClick) {
        this.onPress = onClick;
    }

    public void addOnHoveredChanged(BiConsumer<AnimatedWidget, Boolean> listener) {
        onHoveredChanged.add(listener);
    }

    public void removeOnHoveredChanged(BiConsumer<AnimatedWidget, Boolean> listener) {
        onHoveredChanged.remove(listener);
    }

    protected boolean isHovered() {
        return hovered;
    }

    public void tick() {
        if (animatesLayout()) {
            // Share of the remaining distance covered this frame, capped at 1 so a long frame
            // lands on the target instead of overshooting; at 60 fps (dt about 0.0167) the step is
            // about 0.23.
            float step = Math.min(1f, LAYOUT_SPEED * Config.deltaTime);
            animatedX = approach(animatedX, targetX, step);
            animatedY = approach(animatedY, targetY, step);
            animatedWidth = approach(animatedWidth, targetWidth, step);
            animatedHeight = approach(animatedHeight, targetHeight, step);
        }
    }

    /**
     * Snaps to the target once the next value is within half a pixel, so easing ends; from 0
     * toward 10 with step 0.5 it goes 5, 7.5, 8.75, 9.375 and then 10, since 9.6875 is only 0.3125
     * away.
     */
    private static float approach(float value, float target, float step) {
        float next = value + (target - value) * step;
        return Math.abs(target - next) < 0.5f ? target : next;
    }

    /**
     * Hover, hover time, entrance and elevation only advance here, so a widget that isn't rendered
     * each frame keeps stale state and never shows its hint.
     */
    public void render(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        layoutInitialized = true;
        // Hover listeners therefore fire during drawing, with the draw call's mouse position.
        setHovered(isMouseOver(mouseX, mouseY));

        float dt = Config.deltaTime;
        // Hover time drops to 0 on the first frame without hover, so the hint delay restarts each
        // time.
        hoverTime = hovered ? hoverTime + dt : 0f;
        // At speed 6 the entrance takes about a sixth of a second; with the animation off it stays
        // at 1, meaning no offset.
        entrance = entranceAnimationEnabled ? Math.min(1f, entrance + ENTRANCE_SPEED * dt) : 1f;
        float lift = animateElevation && hovered && active ? 1f : 0f;
        // Elevation eases toward 1 while hovered and active and back toward 0 otherwise, with the
        // same capped step as the layout.
        elevation += (lift - elevation) * Math.min(1f, ELEVATION_SPEED * dt);
        if (cursorHoverReactive && hovered && active) {
            ScreenManager.getInstance().requestHandCursor();
        }

        // Worked out once so the disableScissor below pairs with exactly the enableScissor made
        // here.
        boolean clip = scissorRegion != null && !ignoreScissorRegion;
        if (clip) {
            ctx.enableScissor(scissorRegion[0], scissorRegion[1], scissorRegion[2], scissorRegion[3]);
        }
        // The push and pop keep the entrance shift to this widget's own drawing.
        ctx.getMatrices().push();
        ctx.getMatrices().translate(0, (1f - entrance) * ENTRANCE_OFFSET, 0);
        drawBackground(ctx);
        drawContent(ctx, mouseX, mouseY);
        ctx.getMatrices().pop();
        if (clip) {
            ctx.disableScissor();
        }
    }

    private void setHovered(boolean hovered) {
        // Returning early means listeners only hear real changes, not every frame.
        if (this.hovered == hovered) return;
        this.hovered = hovered;
        // Iterating the copy-on-write list lets a listener add or remove listeners mid-loop
        // without a concurrent modification error.
        for (var listener : onHoveredChanged) {
            listener.accept(this, hovered);
        }
    }

    protected void drawBackground(IDrawContext ctx) {
        if (transparent) return;
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // Shadow offset of 0 to 2 px taken from elevation; elevation 0.7 gives round(1.4) = 1 px.
        int shadow = Math.round(elevation * 2);
        if (shadow > 0) {
            ctx.fill(x + shadow, y + shadow, x + w + shadow, y + h + shadow, SHADOW_COLOR);
        }
        // Hovering blends the background 30% toward the accent colour.
        int bg = enableHoverColors && hovered && active ? ThemeManager.mix(bgColor, accentType.color(), 0.3f) : bgColor;
        if (roundedCorners) {
            // A flat rounded widget passes its background as the border colour and 0 as the outer
            // border, so no border line stands out.
            ctx.fillRoundedRectWithBorders(x, y, w, h, 3f, bg, flat ? bg : borderColor, flat ? 0 : outerBorderColor);
            return;
        }
        ctx.fill(x, y, x + w, y + h, bg);
        if (!flat) {
            Render.drawInnerBorder(ctx, x, y, w, h, borderColor);
            Render.drawOuterBorder(ctx, x, y, w, h, outerBorderColor);
        }
    }

    // What a subclass draws over the background.
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
    }

    // The hint tooltip, after a short hover: below the widget, or above it near the screen's bottom.
    public void renderHintOverlay(IDrawContext ctx) {
        // Nothing is drawn for an empty or blank hint, or before HINT_DELAY seconds of hover.
        if (!visible || !hovered || hint == null || hint.isBlank() || hoverTime < HINT_DELAY) return;
        // Three pixels of padding on each side of the text, and a fixed 13 px height.
        int w = TextRenderer.tr.getWidth(hint) + 6;
        int h = 13;
        Screen screen = ScreenManager.currentScreen;
        // With no current screen the tooltip is kept inside the scaled window size instead.
        int right = screen != null ? screen.width : ScreenManager.getInstance().getScaledWidth();
        int bottom = screen != null ? screen.height : ScreenManager.getInstance().getScaledHeight();
        // Shifted left so it ends at the right edge; with right 200, width 50 and getX 180 the
        // tooltip starts at 150.
        int x = Math.min(getX(), right - w);
        int y = getY() + getHeight() + 3;
        // Flipped above the widget when it would pass the bottom edge.
        if (y + h > bottom) {
            y = getY() - h - 3;
        }
        ctx.fill(x, y, x + w, y + h, ThemeManager.getColor(ThemeColor.innerBackground));
        Render.drawInnerBorder(ctx, x, y, w, h, ThemeManager.getColor(ThemeColor.innerBorder));
        ctx.drawText(hint, x + 3, y + 3, ThemeManager.getColor(ThemeColor.text), Config.shadow);
    }

    public void onClick(double mouseX, double mouseY, int button) {
        // Only button 0 runs the press action, though mouseClicked still reports other buttons
        // over the widget as handled.
        if (button == 0 && onPress != null) {
            onPress.run();
        }
    }

    public void onRelease(double mouseX, double mouseY) {
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any button over a visible, active widget counts as handled.
        if (!visible || !active || !isMouseOver(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY, button);
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Reports handled for every release, wherever the mouse is.
        onRelease(mouseX, mouseY);
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        return false;
    }

    public void mouseMoved(double mouseX, double mouseY) {
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean charTyped(char chr, int modifiers) {
        return false;
    }

    public void clearFocus() {
        setFocused(false);
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        if (!visible) return false;
        // Ranges are half-open, so a point on the region's right or bottom edge counts as outside.
        if (scissorRegion != null && !ignoreScissorRegion
                && (mouseX < scissorRegion[0] || mouseX >= scissorRegion[2] || mouseY < scissorRegion[1] || mouseY >= scissorRegion[3])) {
            return false;
        }
        // Tests against the rounded shown bounds, so during layout animation the hit area follows
        // what is drawn, not the target.
        return mouseX >= getX() && mouseX < getX() + getWidth() && mouseY >= getY() && mouseY < getY() + getHeight();
    }

    // The colour with its alpha scaled by the factor (0 to 1).
    protected static int applyAlpha(int argb, float alpha) {
        // Scales only the alpha byte; alpha 204 with factor 0.5 becomes 102, and factors outside 0
        // to 1 are clamped first.
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.clamp(alpha, 0f, 1f));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    public boolean hasShiftDown() {
        return ScreenManager.getInstance().hasShiftDown();
    }

    /**
     * The self-typed parameter lets chained calls keep the subclass's builder type; each subclass
     * returns itself from self, and every call changes the widget straight away.
     */
    public abstract static class Builder<W extends AnimatedWidget, B extends Builder<W, B>> {
        protected final W widget;

        protected Builder(W widget) {
            this.widget = widget;
        }

        protected abstract B self();

        public W build() {
            return widget;
        }

        /**
         * Goes through setSize, so the same rule applies: before the first render the size takes
         * effect at once.
         */
        public B size(int width, int height) {
            widget.setSize(width, height);
            return self();
        }

        public B label(String label) {
            widget.setMessage(label);
            return self();
        }

        public B active(boolean active) {
            widget.active = active;
            return self();
        }

        public B onClick(Runnable onClick) {
            widget.setOnClick(onClick);
            return self();
        }

        public B accentType(Accent accent) {
            widget.accentType = accent;
            return self();
        }

        public B animateElevation(boolean animateElevation) {
            widget.animateElevation = animateElevation;
            return self();
        }

        public B hint(String hint) {
            widget.hint = hint;
            return self();
        }
    }
}
