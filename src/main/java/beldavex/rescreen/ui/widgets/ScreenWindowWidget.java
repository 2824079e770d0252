/*
 * Hosts a Screen inside a movable desktop-style window: a 16-pixel title bar with close, maximize
 * and minimize buttons sits above a content area, and the content size is pushed to the screen
 * through resize. Draw calls and mouse events reach the screen with coordinates shifted into
 * content space, and every call into the screen runs with ScreenManager.currentScreen temporarily
 * pointing at it. Dragging the title bar moves the window, dragging the 4-pixel band outside the
 * edges resizes it, and releasing a drag near the work-area edges snaps it to a half, a quarter or
 * the whole area. Minimize, close, maximize, snap and open transitions all start in
 * animateToBounds or animateFromBoundsTo; tick ends a transition once the inherited animated
 * geometry reaches its target, and finishLayoutAnimation then applies a pending minimize or close.
 * Restore bounds keep the normal geometry while the window is maximized, snapped or minimized, and
 * renderPreview draws a scaled copy of the content for thumbnails.
 */
package beldavex.rescreen.ui.widgets;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.IMatrixStack;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.desktop.DesktopTaskbarHelper;
import beldavex.rescreen.ui.desktop.DesktopWindowBehaviorProvider;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.ui.screens.PopupOverlay;
import beldavex.rescreen.util.Identifier;

public class ScreenWindowWidget extends AnimatedWidget {
    /**
     * Height of the title bar; the content area starts this far below getY, and its height is the
     * window height minus this value.
     */
    private static final int TITLE_HEIGHT = 16;
    /**
     * Gap to the right of the close button and between neighbouring title buttons, used both for
     * layout in drawContent and for the close-animation target.
     */
    private static final int TITLE_PADDING = 6;
    private static final int BUTTON_W = 12;
    private static final int BUTTON_H = 8;
    private static final int BUTTON_PAD = 2;
    /**
     * Width of the band outside each window edge that acts as a resize handle; isMouseOver widens
     * the hit area by the same amount so that the band receives events.
     */
    private static final int RESIZE_HANDLE_SIZE = 4;
    /**
     * A drag released within this many pixels of a work-area edge snaps the window to that edge.
     */
    private static final int SNAP_MARGIN = 10;
    /**
     * Clamping keeps the window top at least this far above the work-area bottom, so part of the
     * title bar stays reachable.
     */
    private static final int MIN_VISIBLE_TITLE = 26;
    /**
     * Clamping keeps at least this many pixels of window width inside the scaled screen
     * horizontally.
     */
    private static final int MIN_VISIBLE_SIDE = 40;
    /**
     * Drag and resize moves whose pointer is farther than this outside the scaled screen are
     * swallowed without moving the window.
     */
    private static final int INTERACTION_BOUNDS_MARGIN = 80;
    private static final int GRID_SIZE = 10;
    /**
     * Lower bound for the width and height of the minimize target, and the size of the box the
     * open animation starts from when there is no taskbar anchor.
     */
    private static final int ANIMATION_TARGET_SIZE = 16;
    /**
     * Floor applied to every stored or previewed content size, so the preview scale never divides
     * by a tiny or zero source size.
     */
    private static final int PREVIEW_MIN_CONTENT = 40;
    /**
     * Delay before an open animation starts without a taskbar anchor; tick lowers it by
     * Config.deltaTime, and setting an anchor cuts it to zero.
     */
    private static final float OPEN_ANIMATION_WAIT = 0.8f;
    /**
     * The minimize target is pushed this many pixels below its anchor, so the shrinking window
     * slides past the anchor.
     */
    private static final int MINIMIZE_OVERSHOOT = 40;
    /**
     * Two left clicks on the title bar count as a double click only when they are at most this
     * many milliseconds apart and at most DOUBLE_CLICK_DISTANCE pixels apart on each axis.
     */
    private static final int DOUBLE_CLICK_MS = 320;
    private static final int DOUBLE_CLICK_DISTANCE = 4;
    /**
     * Fraction of the work-area width kept free on each side of a normal, unsnapped window; see
     * getMaxNormalWidth.
     */
    private static final float NORMAL_WINDOW_SIDE_MARGIN_RATIO = 0.2f;

    /**
     * Hosted screen; the constructors accept null, and getDefaultTitle and renderPreview handle
     * that case.
     */
    private Screen screen;
    private String title;
    private final String appId;

    private final AnimatedButton closeButton;
    private final AnimatedButton minimizeButton;
    private final AnimatedButton maximizeButton;

    private Runnable onClose;

    /**
     * Drag state: dragPrepare means the left button went down on the title bar but the pointer has
     * not yet moved a pixel, and the offsets keep the grab point fixed relative to the window
     * corner.
     */
    private boolean isDragging;
    private int dragOffsetX;
    private int dragOffsetY;
    private boolean dragPrepare;
    private int dragStartX;
    private int dragStartY;

    /**
     * Resize state: the edge code chosen at press time, plus the pointer position and window
     * geometry at that moment; every drag step is computed from these origins rather than added up
     * step by step.
     */
    private boolean isResizing;
    private int resizeEdge;
    private int resizeStartX;
    private int resizeStartY;
    private int resizeOriginX;
    private int resizeOriginY;
    private int resizeOriginW;
    private int resizeOriginH;

    /**
     * Layout flags. snapState remembers which layout to return to when the window is un-minimized,
     * while maximized and snapped describe the layout currently shown.
     */
    private boolean minimized;
    private boolean maximized;
    private boolean snapped;
    private SnapState snapState = SnapState.NONE;
    private boolean layoutAnimating;
    /**
     * Set by animateToBounds with minimizeAfter; finishLayoutAnimation turns it into the final
     * minimized state.
     */
    private boolean pendingMinimize;
    private boolean minimizeAnimating;
    /**
     * Set by close; finishLayoutAnimation calls finalizeClose once the shrink into the close
     * button ends.
     */
    private boolean pendingClose;
    private boolean closingAnimating;

    private boolean openAnimationPending;
    /**
     * Bounds of this window's taskbar entry, used as the minimize target and as the open-animation
     * start box while hasTaskbarAnchor is true.
     */
    private boolean hasTaskbarAnchor;
    private int taskbarAnchorX;
    private int taskbarAnchorY;
    private int taskbarAnchorW;
    private int taskbarAnchorH;
    /**
     * Content size last used for the screen's layout, floored at PREVIEW_MIN_CONTENT; it stays
     * frozen during minimize and close animations and feeds the preview, and -1 means unset.
     */
    private int stableContentW = -1;
    private int stableContentH = -1;
    private float openAnimationWait;
    private boolean openingAnimating;
    /**
     * Window size at the start and at the end of the current animation, floored at 1; drawContent
     * uses the widths to fade the title text.
     */
    private int animationStartW;
    private int animationStartH;
    private int animationTargetW;
    private int animationTargetH;
    /**
     * A copy-on-write list, so a listener can add or remove listeners while setMinimized walks the
     * list without a ConcurrentModificationException.
     */
    private final List<BiConsumer<ScreenWindowWidget, Boolean>> onMinimizedChanged = new CopyOnWriteArrayList<>();

    /**
     * Normal geometry saved before maximize, snap or minimize and reapplied when the window leaves
     * those states.
     */
    private int restoreX;
    private int restoreY;
    private int restoreW;
    private int restoreH;

    /**
     * Smallest size a resize drag can produce; other paths such as snapping and clampBounds do not
     * apply these limits.
     */
    private int minWidth = 260;
    private int minHeight = 160;

    private Widget focusedWidget;
    /**
     * Content size last sent to screen.resize; -1 makes the next size update always send a resize.
     */
    private int lastContentW = -1;
    private int lastContentH = -1;
    /**
     * False until ensureInitialized has run onDisplayed and init on the current screen; setScreen
     * resets it.
     */
    private boolean initialized;

    /**
     * Pointer capture: the button that started a press on the window and whether that press began
     * in the content area, so its later drag and release go to the same target even once the
     * pointer leaves the window.
     */
    private boolean mouseCaptured;
    private int mouseCapturedButton = -1;
    private boolean mouseCapturedInContent;
    private long lastTitleClickTime;
    private double lastTitleClickX;
    private double lastTitleClickY;

    /**
     * Creates a window with no app id.
     */
    public ScreenWindowWidget(Screen screen) {
        this(screen, null);
    }

    /**
     * Starts at 520 by 300, takes its title from the screen, builds the three title buttons and
     * centres itself in the desktop work area.
     */
    public ScreenWindowWidget(Screen screen, String appId) {
        super(0, 0, 520, 300, "");
        this.screen = screen;
        this.appId = appId;
        this.title = getDefaultTitle(screen);

        // Turns off the inherited animation effects; animateLayout is switched on only for the
        // duration of a layout animation started by this class.
        this.animateLayout = false;
        this.enableHoverColors = false;
        this.animateElevation = false;
        this.entranceAnimationEnabled = false;
        this.flat = false;
        this.roundedCorners = false;
        this.setLayer(500);
        this.setPriority(9);

        // Accents are looked up by name from the theme, so the button colours follow the active
        // theme.
        Accent danger = ThemeManager.getAccent("danger");
        Accent nice = ThemeManager.getAccent("nice");
        Accent calm = ThemeManager.getAccent("calm");

        this.closeButton = new AnimatedButton.Builder()
                .onClick(this::close)
                .accentType(danger)
                .animateElevation(false)
                .size(BUTTON_W, BUTTON_H)
                .hint("Close")
                .build();
        // The minimize button toggles, so it also restores a window that is already minimized.
        this.minimizeButton = new AnimatedButton.Builder()
                .onClick(() -> setMinimized(!minimized))
                .accentType(calm)
                .animateElevation(false)
                .size(BUTTON_W, BUTTON_H)
                .hint("Minimize")
                .build();
        this.maximizeButton = new AnimatedButton.Builder()
                .onClick(this::toggleMaximize)
                .accentType(nice)
                .animateElevation(false)
                .size(BUTTON_W, BUTTON_H)
                .hint("Maximize")
                .build();

        // Runs after the default size is set, because centring depends on getWidth and getHeight.
        centerOnScreen();
    }

    public Screen getScreen() {
        return screen;
    }

    public String getAppId() {
        return appId;
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Swaps the hosted screen while keeping the window bounds. The old screen loses its owned
     * popups and gets removed(); the new one starts uninitialized, with focus, snap and maximize
     * state and cached sizes reset. The minimized flag is left as it is.
     */
    public void setScreen(Screen screen) {
        // Passing the screen already hosted returns at once, so the live screen is not removed and
        // reset.
        if (this.screen == screen) {
            return;
        }
        PopupOverlay popupOverlay = ScreenManager.getInstance().peekPopupOverlay();
        if (this.screen != null) {
            if (popupOverlay != null) {
                popupOverlay.clearOwnedPopups(this.screen);
            }
            this.screen.removed();
        }
        this.screen = screen;
        this.title = getDefaultTitle(screen);
        // With initialized false, the next draw or click runs onDisplayed and init for the new
        // screen.
        this.initialized = false;
        this.focusedWidget = null;
        this.snapState = SnapState.NONE;
        this.snapped = false;
        this.maximized = false;
        // Resetting the cached sizes to -1 makes the following size update send a resize to the
        // new screen even when the window size is unchanged.
        this.stableContentW = -1;
        this.stableContentH = -1;
        this.lastContentW = -1;
        this.lastContentH = -1;

        if (this.screen != null) {
            this.screen.setFocusedWidget(null);
        }

        // Sends the current content size to the new screen through resize; its init follows later
        // in ensureInitialized.
        updateChildSize();
    }

    public boolean isMinimized() {
        return minimized;
    }

    /**
     * Lets every DesktopTaskbarHelper among the desktop overlay's listeners update this window's
     * anchor; with no overlay the current anchor is kept.
     */
    public void updateTaskbarAnchorFromOverlay() {
        DesktopWindowsOverlay overlay = ScreenManager.getInstance().getDesktopWindowsOverlay();
        if (overlay == null) {
            return;
        }
        for (DesktopWindowsOverlay.DesktopWindowListener listener : overlay.getListeners()) {
            if (listener instanceof DesktopTaskbarHelper helper) {
                helper.updateAnchorForWindow(this);
            }
        }
    }

    public void addOnMinimizedChanged(BiConsumer<ScreenWindowWidget, Boolean> listener) {
        // Null listeners are ignored, so the notification loop never has to check for them.
        if (listener == null) return;
        onMinimizedChanged.add(listener);
    }

    /**
     * Minimizing freezes the content size, drops all interaction state and animates the window
     * into its taskbar anchor; restoring animates back to the layout recorded in snapState or to
     * the restore bounds. A call that does not change the state does nothing and notifies no one.
     */
    public void setMinimized(boolean minimized) {
        if (this.minimized == minimized) {
            return;
        }

        // Restore bounds are saved only from a normal, visible layout. A maximized or snapped
        // window is brought back through snapState instead, so its earlier normal bounds stay
        // intact.
        if (!maximized && !snapped && !this.minimized) {
            storeRestoreBounds();
        }

        this.minimized = minimized;
        if (this.minimized) {
            // The anchor is refreshed before getMinimizeTargetBounds reads it below.
            updateTaskbarAnchorFromOverlay();
            // Freezes the content size at its current value, floored at 40, so the screen keeps
            // its layout and the preview keeps its proportions while the window shrinks.
            stableContentW = Math.max(PREVIEW_MIN_CONTENT, getContentWidth());
            stableContentH = Math.max(PREVIEW_MIN_CONTENT, getContentHeight());
            // Cancels drags, resizes, pointer capture and focus, both in the window and in the
            // screen, so no interaction carries over into the minimized state.
            this.active = false;
            isDragging = false;
            isResizing = false;
            mouseCaptured = false;
            mouseCapturedButton = -1;
            mouseCapturedInContent = false;
            setFocusedWidget(null);
            if (screen != null) {
                withScreenAsCurrent(() -> screen.setFocusedWidget(null));
            }
            // minimized is already true here, but the window stays visible while animating;
            // finishLayoutAnimation completes the minimize when the target is reached.
            minimizeAnimating = true;
            animateToBounds(getMinimizeTargetBounds(), true);
        } else {
            // Clears all minimize animation state and any remaining open-animation wait before
            // animating back out.
            this.visible = true;
            this.active = true;
            minimizeAnimating = false;
            pendingMinimize = false;
            openAnimationWait = 0f;
            // MAXIMIZED returns to the whole work area, other snap states return to their region
            // of the current work area, and NONE returns to the restore bounds clamped to the work
            // area.
            if (snapState == SnapState.MAXIMIZED) {
                maximized = true;
                snapped = false;
                animateToBounds(getSnapBounds(ScreenManager.getInstance().getDesktopWorkArea(), snapState), false);
            } else if (snapState != SnapState.NONE) {
                maximized = false;
                snapped = true;
                animateToBounds(getSnapBounds(ScreenManager.getInstance().getDesktopWorkArea(), snapState), false);
            } else {
                maximized = false;
                snapped = false;
                animateToBounds(clampBounds(restoreX, restoreY, restoreW, restoreH), false);
            }
        }

        // Listeners run after the state change and the animation start; any exception is swallowed
        // so that one listener cannot stop the rest or break the minimize.
        for (var listener : onMinimizedChanged) {
            try {
                listener.accept(this, this.minimized);
            } catch (Exception ignored) {
            }
        }
    }

    public void restore() {
        setMinimized(false);
    }

    /**
     * Draws the content scaled to fit inside the given box, centred, and clipped to the box.
     * Example: a stable size of 520 by 284 in a 200 by 100 box gives scale min(0.385, 0.352) =
     * 0.352, a drawn size of about 183 by 100, and ox = x + round(8.45) = x + 8.
     */
    public void renderPreview(IDrawContext ctx, int x, int y, int width, int height) {
        if (screen == null) return;
        // The preview may be the first thing to draw this screen, so it runs init first if needed.
        ensureInitialized();

        // Uses the frozen content size, so a minimized window, whose real size is tiny, still
        // previews at its full layout.
        int srcW = Math.max(PREVIEW_MIN_CONTENT, getStableContentWidth());
        int srcH = Math.max(PREVIEW_MIN_CONTENT, getStableContentHeight());
        float scale = Math.min((float) width / srcW, (float) height / srcH);
        // A zero or negative box width or height gives a scale of zero or less, and nothing is
        // drawn.
        if (scale <= 0f) return;

        float renderW = srcW * scale;
        float renderH = srcH * scale;
        int ox = x + Math.round((width - renderW) / 2f);
        int oy = y + Math.round((height - renderH) / 2f);

        // The scissor clips to the preview box, the matrix places and scales the drawing, and the
        // wrapped context applies the same offset and scale to any scissor rectangles the screen
        // sets.
        ctx.pushScissorState();
        ctx.enableScissor(x, y, x + width, y + height);

        ctx.getMatrices().push();
        ctx.getMatrices().translate(ox, oy, 0);
        ctx.getMatrices().scale(scale, scale, 1f);

        IDrawContext wrapped = new ScaledScissorOffsetDrawContext(ctx, ox, oy, scale);
        // Passes a pointer position far outside the content, so the preview is drawn with nothing
        // hovered.
        withScreenAsCurrent(() -> screen.renderHandler(wrapped, -9999, -9999, Config.deltaTime));

        // Pops in the reverse order of the pushes above, so the caller's matrix and scissor state
        // come back unchanged.
        ctx.getMatrices().pop();
        ctx.disableScissor();
        ctx.popScissorState();
    }

    /**
     * Uses the screen's desktop title when it is non-blank, otherwise the screen's simple class
     * name, and "Window" when there is no screen.
     */
    private String getDefaultTitle(Screen screen) {
        if (screen == null) return "Window";
        String t = screen.getDesktopAppTitle();
        if (t != null && !t.isBlank()) {
            return t;
        }
        return screen.getClass().getSimpleName();
    }

    /**
     * Centres horizontally and places the window a fifth of the free height below the work-area
     * top. Example: a 0,0,800,450 area and a 520 by 300 window give x = 140 and y = 30; Math.max
     * keeps a window larger than the area at the area's left or top edge.
     */
    private void centerOnScreen() {
        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
        int x = area.x() + Math.max(0, (area.width() - getWidth()) / 2);
        int y = area.y() + Math.max(0, (area.height() - getHeight()) / 5);
        this.setPosition(x, y);
    }

    /**
     * Runs once per hosted screen. The content size is pushed first so that init already sees the
     * real size, and onDisplayed runs before init, both with this screen as current.
     */
    public void ensureInitialized() {
        if (initialized) {
            return;
        }
        updateChildSize();
        withScreenAsCurrent(() -> {
            screen.onDisplayed();
            screen.init();
        });
        this.initialized = true;
    }


    /**
     * Keeps the screen's layout in step with the window size, except while the window is fully
     * minimized or in a minimize or close animation, when the layout is kept as it was.
     */
    private void updateChildSize() {
        int cw = getContentWidth();
        int ch = getContentHeight();
        // A window no taller than the title bar has no content area, so there is nothing to lay
        // out.
        if (cw <= 0 || ch <= 0) return;

        // A finished minimize leaves the window at taskbar size; resizing the screen to that would
        // collapse its layout.
        if (minimized && !minimizeAnimating) {
            return;
        }

        // While shrinking for minimize or close, only an unset stable size is filled in; the
        // screen keeps the layout it had before the animation.
        if (shouldFreezeContentLayout()) {

            if (stableContentW <= 0 || stableContentH <= 0) {
                stableContentW = Math.max(PREVIEW_MIN_CONTENT, cw);
                stableContentH = Math.max(PREVIEW_MIN_CONTENT, ch);
            }
            return;
        }

        // Refreshes the stable size and sends a resize only when the content size changed since
        // the last one.
        updateChildSizeOnly();

        if (cw > 0 && ch > 0) {
            stableContentW = Math.max(PREVIEW_MIN_CONTENT, cw);
            stableContentH = Math.max(PREVIEW_MIN_CONTENT, ch);
        }

        if (cw != lastContentW || ch != lastContentH) {
            withScreenAsCurrent(() -> screen.resize(cw, ch));
            lastContentW = cw;
            lastContentH = ch;
            onContentResize();
        }
    }

    /**
     * Same size sync without the minimize and freeze checks; onDesktopResize uses it after
     * returning early for minimized windows.
     */
    private void updateChildSizeOnly() {
        int cw = getContentWidth();
        int ch = getContentHeight();
        if (cw <= 0 || ch <= 0) return;

        stableContentW = Math.max(PREVIEW_MIN_CONTENT, cw);
        stableContentH = Math.max(PREVIEW_MIN_CONTENT, ch);

        // Only a real change triggers screen.resize and the tab relayout, so calling this every
        // frame costs nothing when the size is steady.
        if (cw != lastContentW || ch != lastContentH) {
            withScreenAsCurrent(() -> screen.resize(cw, ch));
            lastContentW = cw;
            lastContentH = ch;
            onContentResize();
        }
    }

    /**
     * For a ReScreen with a tabs manager, the tabs are laid out again after every content resize.
     */
    private void onContentResize() {
        if (screen instanceof ReScreen rs && rs.tabsManager != null) {
            rs.tabsManager.updateLayout();
        }
    }

    /**
     * True while the window geometry is animating toward a minimize or close target, which is not
     * a size the content should be laid out for.
     */
    private boolean shouldFreezeContentLayout() {
        return minimizeAnimating || closingAnimating;
    }

    public int getContentX() {
        return getX();
    }

    public int getContentY() {
        return getY() + TITLE_HEIGHT;
    }

    /**
     * The content spans the full window width, with no side borders.
     */
    public int getContentWidth() {
        return getWidth();
    }

    /**
     * Never negative, even when an animation makes the window shorter than the title bar.
     */
    public int getContentHeight() {
        return Math.max(0, getHeight() - TITLE_HEIGHT);
    }

    /**
     * Falls back to the live content size, floored at 40, when no stable size has been recorded
     * yet.
     */
    private int getStableContentWidth() {
        if (stableContentW <= 0) {
            return Math.max(PREVIEW_MIN_CONTENT, getContentWidth());
        }
        return stableContentW;
    }

    private int getStableContentHeight() {
        if (stableContentH <= 0) {
            return Math.max(PREVIEW_MIN_CONTENT, getContentHeight());
        }
        return stableContentH;
    }

    /**
     * Inclusive on all edges and covers the title buttons as well; mouseClicked tests the buttons
     * first, so button clicks never start a drag.
     */
    private boolean isInTitleBar(double mouseX, double mouseY) {
        return mouseX >= getX() && mouseX <= getX() + getWidth() && mouseY >= getY() && mouseY <= getY() + TITLE_HEIGHT;
    }

    private void storeRestoreBounds() {
        restoreX = getX();
        restoreY = getY();
        restoreW = getWidth();
        restoreH = getHeight();
    }

    /**
     * Applies the restore bounds at once, without animation; used when a drag pulls the window out
     * of maximize or snap.
     */
    private void restoreBounds() {
        setPosition(restoreX, restoreY);
        setSize(restoreW, restoreH);
    }

    /**
     * Un-maximizing animates back to the stored restore bounds as they are, without clamping.
     * Maximizing saves the current bounds, sets minimized to false directly and animates to the
     * whole work area.
     */
    private void toggleMaximize() {
        if (maximized) {
            maximized = false;
            snapped = false;
            snapState = SnapState.NONE;
            animateToBounds(restoreX, restoreY, restoreW, restoreH, false);
            return;
        }
        if (!maximized) {
            storeRestoreBounds();
        }
        maximized = true;
        minimized = false;
        snapped = false;
        snapState = SnapState.MAXIMIZED;
        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
        animateToBounds(area.x(), area.y(), area.width(), area.height(), false);
    }

    /**
     * Asks a DesktopWindowBehaviorProvider screen to prepare first. An invisible window that is
     * not minimizing closes at once; otherwise it shrinks into the close button, and
     * finishLayoutAnimation finalizes the close.
     */
    private void close() {
        // Repeated close requests during the close animation are ignored, so finalizeClose runs
        // only once.
        if (closingAnimating) {
            return;
        }
        if (screen instanceof DesktopWindowBehaviorProvider provider) {
            provider.onDesktopWindowClosing();
        }

        if (!visible && !minimizeAnimating) {
            finalizeClose();
            return;
        }
        active = false;
        closingAnimating = true;
        pendingClose = true;
        animateToBounds(getCloseTargetBounds(), false);
    }

    /**
     * Hides the window, lets the screen tear down through removed() with itself as current, and
     * then notifies the owner through onClose.
     */
    private void finalizeClose() {
        visible = false;
        active = false;
        if (screen != null) {
            withScreenAsCurrent(screen::removed);
        }
        if (onClose != null) {
            onClose.run();
        }
    }

    /**
     * Skips any running close animation. Clearing pendingClose keeps finishLayoutAnimation from
     * finalizing a second time when that animation ends later.
     */
    public void forceFinalizeClose() {
        closingAnimating = false;
        pendingClose = false;
        finalizeClose();
    }

    // Edge codes: 1 left, 2 right, 3 top, 4 bottom, 5 bottom-right, 6 bottom-left, 7 top-right, 8 top-left.
    private int getResizeEdge(double mouseX, double mouseY) {
        if (maximized || minimized || !isMouseOver(mouseX, mouseY)) return 0;
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        int handle = RESIZE_HANDLE_SIZE;

        boolean onLeft = mouseX >= x - handle && mouseX < x;
        boolean onRight = mouseX >= x + w && mouseX <= x + w + handle;
        boolean onTop = mouseY >= y - handle && mouseY < y;
        boolean onBottom = mouseY >= y + h && mouseY <= y + h + handle;

        if (onLeft && onTop) return 8;
        if (onRight && onTop) return 7;
        if (onLeft && onBottom) return 6;
        if (onRight && onBottom) return 5;
        if (onLeft) return 1;
        if (onRight) return 2;
        if (onTop) return 3;
        if (onBottom) return 4;
        return 0;
    }

    /**
     * Skipped while a layout animation runs, because the position then holds the animation target.
     * Example: with a width of 520 and a scaled width of 800, x is kept between -480 and 760, so
     * at least 40 pixels stay visible; the top may rise 14 pixels above the work area, leaving 2
     * pixels of title bar inside.
     */
    private void clampToScreen() {
        if (layoutAnimating) {
            return;
        }
        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
        int sw = ScreenManager.getInstance().getScaledWidth();
        int minX = -getWidth() + MIN_VISIBLE_SIDE;
        int maxX = sw - MIN_VISIBLE_SIDE;
        int minY = area.y() - TITLE_HEIGHT + 2;
        int maxY = area.y() + area.height() - MIN_VISIBLE_TITLE;

        int nx = Math.max(minX, Math.min(getX(), maxX));
        int ny = Math.max(minY, Math.min(getY(), maxY));
        setPosition(nx, ny);
    }

    /**
     * Rounds to the nearest multiple of 10; for example 134 becomes 130 and 135 becomes 140.
     */
    private int snapToGrid(int value) {
        return (int) (Math.round(value / (double) GRID_SIZE) * GRID_SIZE);
    }

    private boolean isMouseInInteractionBounds(double mouseX, double mouseY) {
        int sw = ScreenManager.getInstance().getScaledWidth();
        int sh = ScreenManager.getInstance().getScaledHeight();
        return mouseX >= -INTERACTION_BOUNDS_MARGIN
                && mouseY >= -INTERACTION_BOUNDS_MARGIN
                && mouseX <= sw + INTERACTION_BOUNDS_MARGIN
                && mouseY <= sh + INTERACTION_BOUNDS_MARGIN;
    }

    /**
     * Corners are tested before edges; a top edge alone maximizes through toggleMaximize, and a
     * bottom edge alone does nothing. Right and bottom parts get the remainder, so odd sizes are
     * covered fully: with aw = 801 the left half is 400 wide and the right half starts at 400 with
     * a width of 401.
     */
    private void snapIfNeeded(double mouseX, double mouseY) {
        if (maximized || minimized) return;
        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
        int ax = area.x();
        int ay = area.y();
        int aw = area.width();
        int ah = area.height();

        boolean nearLeft = mouseX <= ax + SNAP_MARGIN;
        boolean nearRight = mouseX >= ax + aw - SNAP_MARGIN;
        boolean nearTop = mouseY <= ay + SNAP_MARGIN;
        boolean nearBottom = mouseY >= ay + ah - SNAP_MARGIN;

        if (nearTop && nearLeft) {
            storeRestoreBounds();
            maximized = false;
            minimized = false;
            snapped = true;
            snapState = SnapState.TOP_LEFT;
            animateToBounds(ax, ay, aw / 2, ah / 2, false);
        } else if (nearTop && nearRight) {
            storeRestoreBounds();
            maximized = false;
            minimized = false;
            snapped = true;
            snapState = SnapState.TOP_RIGHT;
            animateToBounds(ax + aw / 2, ay, aw - aw / 2, ah / 2, false);
        } else if (nearBottom && nearLeft) {
            storeRestoreBounds();
            maximized = false;
            minimized = false;
            snapped = true;
            snapState = SnapState.BOTTOM_LEFT;
            animateToBounds(ax, ay + ah / 2, aw / 2, ah - ah / 2, false);
        } else if (nearBottom && nearRight) {
            storeRestoreBounds();
            maximized = false;
            minimized = false;
            snapped = true;
            snapState = SnapState.BOTTOM_RIGHT;
            animateToBounds(ax + aw / 2, ay + ah / 2, aw - aw / 2, ah - ah / 2, false);
        } else if (nearTop) {
            toggleMaximize();
        } else if (nearLeft) {
            storeRestoreBounds();
            maximized = false;
            minimized = false;
            snapped = true;
            snapState = SnapState.LEFT;
            animateToBounds(ax, ay, aw / 2, ah, false);
        } else if (nearRight) {
            storeRestoreBounds();
            maximized = false;
            minimized = false;
            snapped = true;
            snapState = SnapState.RIGHT;
            animateToBounds(ax + aw / 2, ay, aw - aw / 2, ah, false);
        }
    }

    /**
     * Moves the focus flag from the old widget to the new one; choosing the widget that already
     * has focus does nothing.
     */
    private void setFocusedWidget(Widget widget) {
        if (focusedWidget == widget) {
            return;
        }
        if (focusedWidget != null) {
            focusedWidget.setFocused(false);
        }
        focusedWidget = widget;
        if (focusedWidget != null) {
            focusedWidget.setFocused(true);
        }
    }

    /**
     * Reapplies the layout to the new work area at once, without animation. A maximized window
     * fills the area, a snapped window fills its region again, and a normal window is shrunk to
     * the allowed size and pulled back on screen. A minimized window is left untouched until it is
     * restored.
     */
    public void onDesktopResize() {
        if (minimized) return;
        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
        updateChildSizeOnly();
        // The snapState test also catches a window that was un-maximized by state but still
        // records MAXIMIZED, and marks it as maximized again.
        if (maximized || snapState == SnapState.MAXIMIZED) {
            maximized = true;
            snapped = false;
            snapState = SnapState.MAXIMIZED;
            setPosition(area.x(), area.y());
            setSize(area.width(), area.height());
            updateChildSizeOnly();
            return;
        }
        if (snapState != SnapState.NONE) {
            maximized = false;
            snapped = true;
            applySnap(area, snapState);
            updateChildSizeOnly();
            return;
        }
        clampSizeToWorkArea();
        clampToScreen();
        updateChildSizeOnly();
    }

    /**
     * Sets the same geometry that getSnapBounds computes, but directly rather than through an
     * animation; NONE leaves the window as it is.
     */
    private void applySnap(ScreenManager.DesktopWorkArea area, SnapState state) {
        int ax = area.x();
        int ay = area.y();
        int aw = area.width();
        int ah = area.height();
        switch (state) {
            case LEFT -> {
                setPosition(ax, ay);
                setSize(aw / 2, ah);
            }
            case RIGHT -> {
                setPosition(ax + aw / 2, ay);
                setSize(aw - aw / 2, ah);
            }
            case TOP_LEFT -> {
                setPosition(ax, ay);
                setSize(aw / 2, ah / 2);
            }
            case TOP_RIGHT -> {
                setPosition(ax + aw / 2, ay);
                setSize(aw - aw / 2, ah / 2);
            }
            case BOTTOM_LEFT -> {
                setPosition(ax, ay + ah / 2);
                setSize(aw / 2, ah - ah / 2);
            }
            case BOTTOM_RIGHT -> {
                setPosition(ax + aw / 2, ay + ah / 2);
                setSize(aw - aw / 2, ah - ah / 2);
            }
            case MAXIMIZED -> {
                setPosition(ax, ay);
                setSize(aw, ah);
            }
            default -> {
            }
        }
    }

    /**
     * Layout the window returns to after minimize: two halves, four quarters, the whole work area,
     * or NONE for free placement.
     */
    private enum SnapState {
        NONE,
        LEFT,
        RIGHT,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        MAXIMIZED
    }

    private record SnapBounds(int x, int y, int width, int height) {
    }

    /**
     * Target rectangle for a snap state in the given work area; NONE returns the window's current
     * bounds.
     */
    private SnapBounds getSnapBounds(ScreenManager.DesktopWorkArea area, SnapState state) {
        int ax = area.x();
        int ay = area.y();
        int aw = area.width();
        int ah = area.height();
        return switch (state) {
            case LEFT -> new SnapBounds(ax, ay, aw / 2, ah);
            case RIGHT -> new SnapBounds(ax + aw / 2, ay, aw - aw / 2, ah);
            case TOP_LEFT -> new SnapBounds(ax, ay, aw / 2, ah / 2);
            case TOP_RIGHT -> new SnapBounds(ax + aw / 2, ay, aw - aw / 2, ah / 2);
            case BOTTOM_LEFT -> new SnapBounds(ax, ay + ah / 2, aw / 2, ah - ah / 2);
            case BOTTOM_RIGHT -> new SnapBounds(ax + aw / 2, ay + ah / 2, aw - aw / 2, ah - ah / 2);
            case MAXIMIZED -> new SnapBounds(ax, ay, aw, ah);
            default -> new SnapBounds(getX(), getY(), getWidth(), getHeight());
        };
    }

    /**
     * Computes the result of clampSizeToWorkArea and then clampToScreen without moving the window.
     * The width lies between 1 and the allowed normal width, and the height lies between 17 and
     * the work-area height, so at least 1 pixel of content remains.
     */
    private SnapBounds clampBounds(int x, int y, int width, int height) {
        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
        width = Math.max(1, Math.min(width, getMaxNormalWidth(area)));
        height = Math.max(TITLE_HEIGHT + 1, Math.min(height, area.height()));
        int sw = ScreenManager.getInstance().getScaledWidth();
        int minX = -width + MIN_VISIBLE_SIDE;
        int maxX = sw - MIN_VISIBLE_SIDE;
        int minY = area.y() - TITLE_HEIGHT + 2;
        int maxY = area.y() + area.height() - MIN_VISIBLE_TITLE;
        int nx = Math.max(minX, Math.min(x, maxX));
        int ny = Math.max(minY, Math.min(y, maxY));
        return new SnapBounds(nx, ny, width, height);
    }

    /**
     * Shrinks only, and calls setSize only when the size actually changes.
     */
    private void clampSizeToWorkArea() {
        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
        int targetWidth = Math.max(1, Math.min(getWidth(), getMaxNormalWidth(area)));
        int targetHeight = Math.max(TITLE_HEIGHT + 1, Math.min(getHeight(), area.height()));
        if (targetWidth != getWidth() || targetHeight != getHeight()) {
            setSize(targetWidth, targetHeight);
        }
    }

    /**
     * Example: a work-area width of 1000 gives a margin of 200 on each side and a maximum width of
     * 600; the result is never below 1.
     */
    private int getMaxNormalWidth(ScreenManager.DesktopWorkArea area) {
        int margin = Math.max(0, Math.round(area.width() * NORMAL_WINDOW_SIDE_MARGIN_RATIO));
        return Math.max(1, area.width() - margin * 2);
    }

    /**
     * With an anchor, the target is the anchor size capped by the window size and at least 16 on
     * each side, centred on the anchor and moved 40 down. Example: anchor 300,430,24,20 gives
     * 300,470,24,20. Without an anchor, a box of 16 to 18 pixels is centred at the bottom of the
     * work area, also 40 lower.
     */
    private SnapBounds getMinimizeTargetBounds() {
        int targetW;
        int targetH;
        int targetX;
        int targetY;

        if (hasTaskbarAnchor) {

            targetW = Math.max(ANIMATION_TARGET_SIZE, Math.min(taskbarAnchorW, getWidth()));
            targetH = Math.max(ANIMATION_TARGET_SIZE, Math.min(taskbarAnchorH, getHeight()));

            targetX = taskbarAnchorX + (taskbarAnchorW - targetW) / 2;
            targetY = taskbarAnchorY + (taskbarAnchorH - targetH) / 2 + MINIMIZE_OVERSHOOT;
        } else {

            ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
            targetW = Math.max(ANIMATION_TARGET_SIZE, Math.min(18, getWidth()));
            targetH = Math.max(ANIMATION_TARGET_SIZE, Math.min(18, getHeight()));

            targetX = area.x() + (area.width() - targetW) / 2;
            targetY = area.y() + area.height() - targetH + MINIMIZE_OVERSHOOT;
        }

        return new SnapBounds(targetX, targetY, targetW, targetH);
    }

    /**
     * A 23 by 17 box centred on the close button. Example: x = 100 and w = 520 place the button's
     * centre at 608, y + 7, so the box starts at 597, y - 1.
     */
    private SnapBounds getCloseTargetBounds() {

        int closeX = getX() + getWidth() - TITLE_PADDING - BUTTON_W + BUTTON_W / 2;
        int closeY = getY() + 3 + BUTTON_H / 2;
        int targetW = 23;
        int targetH = 17;
        int targetX = closeX - targetW / 2;
        int targetY = closeY - targetH / 2;
        return new SnapBounds(targetX, targetY, targetW, targetH);
    }

    private void animateToBounds(SnapBounds bounds, boolean minimizeAfter) {
        animateToBounds(bounds.x, bounds.y, bounds.width, bounds.height, minimizeAfter);
    }

    /**
     * Copies the current geometry into the inherited animated fields as the starting point and
     * then sets the destination; tick ends the animation once the animated values are within half
     * a unit of the targets. Start and target sizes are floored at 1 for the title fade.
     */
    private void animateToBounds(int x, int y, int width, int height, boolean minimizeAfter) {
        pendingMinimize = minimizeAfter;
        layoutAnimating = true;
        animateLayout = true;
        layoutInitialized = true;
        animatedX = getX();
        animatedY = getY();
        animatedWidth = getWidth();
        animatedHeight = getHeight();
        animationStartW = Math.max(1, getWidth());
        animationStartH = Math.max(1, getHeight());
        animationTargetW = Math.max(1, width);
        animationTargetH = Math.max(1, height);

        setPosition(x, y);
        setWidth(width);
        setHeight(height);

        // A window animating into its minimize target must stay visible, or nothing would be drawn
        // during the shrink.
        if (minimizeAfter) {
            visible = true;
        }
    }

    /**
     * Cancels any running minimize or close and plays an open animation from an explicit start
     * rectangle. The window is first placed at the start bounds with animateLayout off, then the
     * animated fields are seeded with the same start before the final bounds are set.
     */
    private void animateFromBoundsTo(
            int fromX,
            int fromY,
            int fromW,
            int fromH,
            int toX,
            int toY,
            int toW,
            int toH
    ) {

        pendingMinimize = false;
        pendingClose = false;
        minimizeAnimating = false;
        closingAnimating = false;
        openingAnimating = true;
        animateLayout = false;

        setPosition(fromX, fromY);
        setWidth(fromW);
        setHeight(fromH);

        layoutAnimating = true;
        animateLayout = true;
        layoutInitialized = true;
        animatedX = fromX;
        animatedY = fromY;
        animatedWidth = fromW;
        animatedHeight = fromH;
        animationStartW = Math.max(1, fromW);
        animationStartH = Math.max(1, fromH);
        animationTargetW = Math.max(1, toW);
        animationTargetH = Math.max(1, toH);

        setPosition(toX, toY);
        setWidth(toW);
        setHeight(toH);
    }

    /**
     * Starts the open animation only once it is requested, the wait has run out, no other
     * animation is running, and the window is shown and not minimized. It grows from the taskbar
     * anchor's minimize target, or else from a 16 by 16 box at the window centre.
     */
    private void tryStartOpenAnimation() {
        if (!openAnimationPending || layoutAnimating || minimized || !visible) return;

        if (openAnimationWait > 0f) return;
        openAnimationPending = false;

        int toX = getX();
        int toY = getY();
        int toW = getWidth();
        int toH = getHeight();

        SnapBounds from = hasTaskbarAnchor
                ? getMinimizeTargetBounds()
                : new SnapBounds(toX + (toW / 2), toY + (toH / 2), ANIMATION_TARGET_SIZE, ANIMATION_TARGET_SIZE);

        animateFromBoundsTo(from.x, from.y, from.width, from.height, toX, toY, toW, toH);
    }

    /**
     * Commits the rounded target geometry. A pending minimize becomes a finished, inactive but
     * visible minimize, and a pending close finalizes and returns before any resize. In every
     * other case the screen is resized to the final size.
     */
    private void finishLayoutAnimation() {
        animateLayout = false;
        layoutAnimating = false;
        setPosition(Math.round(targetX), Math.round(targetY));
        setWidth(Math.round(targetWidth));
        setHeight(Math.round(targetHeight));
        if (pendingMinimize) {
            pendingMinimize = false;
            minimizeAnimating = false;
            minimized = true;
            active = false;
            visible = true;
        }
        if (pendingClose) {
            pendingClose = false;
            closingAnimating = false;
            finalizeClose();
            return;
        }
        openingAnimating = false;
        updateChildSize();
    }

    /**
     * Width and height are floored at 1. When an open animation is waiting, the wait is cleared so
     * it can start on the next tick.
     */
    public void setTaskbarAnchor(int x, int y, int width, int height) {
        taskbarAnchorX = x;
        taskbarAnchorY = y;
        taskbarAnchorW = Math.max(1, width);
        taskbarAnchorH = Math.max(1, height);
        hasTaskbarAnchor = true;
        if (openAnimationPending) {
            openAnimationWait = 0f;
        }
    }

    public void clearTaskbarAnchor() {
        hasTaskbarAnchor = false;
    }

    /**
     * Waits OPEN_ANIMATION_WAIT for an anchor unless one is already set, and tries to start
     * immediately in case nothing blocks it.
     */
    public void markOpenAnimationPending() {
        openAnimationPending = true;
        openAnimationWait = OPEN_ANIMATION_WAIT;
        if (hasTaskbarAnchor) {
            openAnimationWait = 0f;
        }
        tryStartOpenAnimation();
    }

    /**
     * Sets the anchor and clears the wait; the animation itself starts on a later tick through
     * tryStartOpenAnimation.
     */
    public void markOpenAnimationPendingWithAnchor(int x, int y, int width, int height) {
        setTaskbarAnchor(x, y, width, height);
        openAnimationPending = true;
        openAnimationWait = 0f;
    }

    /**
     * Refreshes theme colours every tick so that theme changes show up at once, advances the
     * buttons and the open-animation wait, and ends a finished layout animation.
     */
    @Override
    public void tick() {
        super.tick();
        this.borderColor = ThemeManager.getColor(ThemeColor.innerBorder);
        this.outerBorderColor = ThemeManager.getColor(ThemeColor.globalOuterBorder);
        this.bgColor = ThemeManager.getColor(ThemeColor.innerBackground);

        closeButton.tick();
        minimizeButton.tick();
        maximizeButton.tick();


        if (openAnimationWait > 0f) {
            openAnimationWait = Math.max(0f, openAnimationWait - Config.deltaTime);
        }
        tryStartOpenAnimation();


        // Checks completion only for animations this class started, and only while the inherited
        // layout animation is still enabled.
        if (layoutAnimating && animateLayout) {
            boolean done = Math.abs(animatedX - targetX) < 0.5f
                    && Math.abs(animatedY - targetY) < 0.5f
                    && Math.abs(animatedWidth - targetWidth) < 0.5f
                    && Math.abs(animatedHeight - targetHeight) < 0.5f;
            if (done) {
                finishLayoutAnimation();
            }
        }
    }

    /**
     * The title bar is drawn clipped to its own rectangle, with a top border and side borders. The
     * buttons are laid out from the right in steps of 18 pixels: with x = 100 and w = 520 the
     * close button sits at 602, maximize at 584 and minimize at 566. The content is drawn
     * afterwards and only when it is not fully minimized.
     */
    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        if (!visible) return;

        int headerBg = ThemeManager.getColor(ThemeColor.inClickableBackground);
        int border = ThemeManager.getColor(ThemeColor.innerBorder);
        int text = ThemeManager.getColor(ThemeColor.text);

        // Fades the title text with the width progress of the animation. Example: shrinking from
        // 520 to 23 gives a denominator of 497, and an animated width of 271.5 gives t = 0.5, so
        // the text is drawn at half alpha.
        if (closingAnimating || pendingClose || minimizeAnimating || pendingMinimize) {
            float denom = Math.max(1f, animationStartW - animationTargetW);
            float t = Math.min(1f, Math.max(0f, (animationStartW - animatedWidth) / denom));
            text = applyAlpha(text, 1f - t);
        }

        ctx.pushScissorState();
        ctx.enableScissor(getX(), getY(), getX() + getWidth(), getY() + TITLE_HEIGHT);
        ctx.fill(getX(), getY(), getX() + getWidth(), getY() + TITLE_HEIGHT, headerBg);
        ctx.fill(getX(), getY(), getX() + getWidth(), getY() + 1, border);
        ctx.fill(getX(), getY(), getX() + 1, getY() + TITLE_HEIGHT, border);
        ctx.fill(getX() + getWidth() - 1, getY(), getX() + getWidth(), getY() + TITLE_HEIGHT, border);

        ctx.drawText(title, getX() + 4, getY() + 4, text, Config.shadow);

        int nextButtonX = getX() + getWidth() - TITLE_PADDING - BUTTON_W;
        closeButton.setPosition(nextButtonX, getY() + 3);
        closeButton.render(ctx, mouseX, mouseY, 0);
        nextButtonX -= (BUTTON_W + TITLE_PADDING);
        maximizeButton.setPosition(nextButtonX, getY() + 3);
        maximizeButton.render(ctx, mouseX, mouseY, 0);
        nextButtonX -= (BUTTON_W + TITLE_PADDING);
        minimizeButton.setPosition(nextButtonX, getY() + 3);
        minimizeButton.render(ctx, mouseX, mouseY, 0);
        ctx.disableScissor();
        ctx.popScissorState();

        // A finished minimize draws the title bar only; the content keeps its frozen layout for
        // previews.
        if (minimized && !minimizeAnimating) {
            return;
        }

        // The inherited scissor flag is set for the whole screen draw and restored at the end,
        // even when the content is skipped.
        boolean prevIgnoreScissor = this.ignoreScissorRegion;
        this.ignoreScissorRegion = true;

        // Lazy init and a per-frame size sync; the sync sends a resize only when the size changed.
        ensureInitialized();
        updateChildSize();

        int clipX = getX();
        int clipY = getY();
        int clipW = Math.max(0, getWidth());
        int clipH = Math.max(0, getHeight());

        int cx = getContentX();
        int cy = getContentY();
        int cw = getContentWidth();
        int ch = getContentHeight();

        // Intersection of the window rectangle and the content rectangle; when the window is no
        // taller than the title bar it is empty and the screen is not drawn.
        int scissorX1 = Math.max(clipX, cx);
        int scissorY1 = Math.max(clipY, cy);
        int scissorX2 = Math.min(clipX + clipW, cx + cw);
        int scissorY2 = Math.min(clipY + clipH, cy + ch);

        if (scissorX2 > scissorX1 && scissorY2 > scissorY1) {
            ctx.pushScissorState();
            ctx.enableScissor(scissorX1, scissorY1, scissorX2, scissorY2);

            ctx.getMatrices().push();
            // The screen draws in local coordinates starting at 0,0. The matrix moves its drawing,
            // the wrapped context moves its scissor rectangles by the same offset, and the pointer
            // position is converted to local coordinates.
            ctx.getMatrices().translate(cx, cy, 0);

            IDrawContext wrapped = new ScissorOffsetDrawContext(ctx, cx, cy);
            final int lx = mouseX - cx;
            final int ly = mouseY - cy;
            withScreenAsCurrent(() -> screen.renderHandler(wrapped, lx, ly, Config.deltaTime));

            ctx.getMatrices().pop();
            ctx.disableScissor();
            ctx.popScissorState();
        }

        this.ignoreScissorRegion = prevIgnoreScissor;
    }

    /**
     * Decides in a fixed order: title buttons first, then the title bar for dragging and double
     * clicks, then the resize band, then a minimized body, which swallows the click, and finally
     * the content. Every branch that handles the click captures the pointer and restores the
     * scissor flag before returning.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) return false;
        boolean prevIgnoreScissor = this.ignoreScissorRegion;
        this.ignoreScissorRegion = true;

        if (closeButton.isMouseOver(mouseX, mouseY)) {
            closeButton.mouseClicked(mouseX, mouseY, button);
            this.ignoreScissorRegion = prevIgnoreScissor;
            return true;
        }
        if (maximizeButton.isMouseOver(mouseX, mouseY)) {
            maximizeButton.mouseClicked(mouseX, mouseY, button);
            this.ignoreScissorRegion = prevIgnoreScissor;
            return true;
        }
        if (minimizeButton.isMouseOver(mouseX, mouseY)) {
            minimizeButton.mouseClicked(mouseX, mouseY, button);
            this.ignoreScissorRegion = prevIgnoreScissor;
            return true;
        }

        // A title-bar press captures the pointer for the window itself, not the content, so its
        // release is not forwarded to the screen.
        if (isInTitleBar(mouseX, mouseY) && resizeEdge == 0) {
            mouseCaptured = true;
            mouseCapturedButton = button;
            mouseCapturedInContent = false;
            if (button == 0) {
                // Ends any running animation so that the drag starts from the final geometry
                // rather than a position partway through.
                if (layoutAnimating) {

                    finishLayoutAnimation();
                }
                long now = System.currentTimeMillis();
                // Example: a first click at 200,60 and a second one 250 ms later at 202,61 toggle
                // maximize. Resetting the time to 0 keeps a third quick click from counting as
                // another double click.
                if (now - lastTitleClickTime <= DOUBLE_CLICK_MS
                        && Math.abs(mouseX - lastTitleClickX) <= DOUBLE_CLICK_DISTANCE
                        && Math.abs(mouseY - lastTitleClickY) <= DOUBLE_CLICK_DISTANCE) {
                    lastTitleClickTime = 0L;
                    toggleMaximize();
                    this.ignoreScissorRegion = prevIgnoreScissor;
                    return true;
                }
                lastTitleClickTime = now;
                lastTitleClickX = mouseX;
                lastTitleClickY = mouseY;

                // The drag is only prepared here; mouseDragged starts moving after the pointer has
                // travelled at least one pixel, so a plain click never unsnaps a window.
                isDragging = true;
                dragPrepare = true;
                dragStartX = (int) mouseX;
                dragStartY = (int) mouseY;
                dragOffsetX = (int) (mouseX - getX());
                dragOffsetY = (int) (mouseY - getY());
            }
            this.ignoreScissorRegion = prevIgnoreScissor;
            return true;
        }

        // The edge is stored for any button, but only a left press starts a resize.
        resizeEdge = getResizeEdge(mouseX, mouseY);
        if (resizeEdge != 0 && button == 0) {
            mouseCaptured = true;
            mouseCapturedButton = button;
            mouseCapturedInContent = false;
            if (layoutAnimating) {

                finishLayoutAnimation();
            }
            isResizing = true;
            resizeStartX = (int) mouseX;
            resizeStartY = (int) mouseY;
            resizeOriginX = getX();
            resizeOriginY = getY();
            resizeOriginW = getWidth();
            resizeOriginH = getHeight();
            this.ignoreScissorRegion = prevIgnoreScissor;
            return true;
        }

        // A minimized window swallows clicks on itself without passing them to the screen.
        if (minimized) {
            if (isMouseOver(mouseX, mouseY)) {
                mouseCaptured = true;
                mouseCapturedButton = button;
                mouseCapturedInContent = false;
                this.ignoreScissorRegion = prevIgnoreScissor;
                return true;
            }
            this.ignoreScissorRegion = prevIgnoreScissor;
            return false;
        }

        if (!isMouseOver(mouseX, mouseY)) {
            this.ignoreScissorRegion = prevIgnoreScissor;
            return false;
        }
        // A content click is forwarded in local coordinates. Example: a window at 100,50 has its
        // content at 100,66, so a click at 150,80 reaches the screen as 50,14.
        mouseCaptured = true;
        mouseCapturedButton = button;
        mouseCapturedInContent = true;
        ensureInitialized();
        int cx = getContentX();
        int cy = getContentY();
        final int lx = (int) mouseX - cx;
        final int ly = (int) mouseY - cy;
        withScreenAsCurrent(() -> screen.mouseClicked(lx, ly, button));
        this.ignoreScissorRegion = prevIgnoreScissor;
        return true;
    }
    
    @Override
    public void renderHintOverlay(IDrawContext context) {
        super.renderHintOverlay(context);
        // Title-button hints are shown only while the window is visible and not minimized.
        if (!visible || minimized) return;
        closeButton.renderHintOverlay(context);
        minimizeButton.renderHintOverlay(context);
        maximizeButton.renderHintOverlay(context);
    }

    /**
     * Drag and resize state is cleared on every release, whatever the button. The end of a resize
     * only clamps the position, while the end of a left drag clamps and then checks for an edge
     * snap at the pointer position. The release of the captured button reaches the screen only
     * when its press began in the content; other releases are forwarded only when over the window.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean prevIgnoreScissor = this.ignoreScissorRegion;
        this.ignoreScissorRegion = true;

        boolean wasDragging = isDragging;
        isDragging = false;
        dragPrepare = false;

        if (isResizing) {
            isResizing = false;
            resizeEdge = 0;
            clampToScreen();
            this.ignoreScissorRegion = prevIgnoreScissor;
            return true;
        }

        if (wasDragging && button == 0) {
            clampToScreen();
            // The snap test uses the pointer position, not the window bounds, so dropping near an
            // edge snaps wherever the window itself ended up.
            snapIfNeeded(mouseX, mouseY);
        }

        if (!visible) {
            this.ignoreScissorRegion = prevIgnoreScissor;
            return false;
        }

        if (mouseCaptured && button == mouseCapturedButton) {
            mouseCaptured = false;
            mouseCapturedButton = -1;

            boolean capturedInContent = mouseCapturedInContent;
            mouseCapturedInContent = false;

            if (!capturedInContent) {
                this.ignoreScissorRegion = prevIgnoreScissor;
                return true;
            }
        } else {
            if (!isMouseOver(mouseX, mouseY)) {
                this.ignoreScissorRegion = prevIgnoreScissor;
                return false;
            }
        }

        // A minimized window never forwards releases; it only reports whether the pointer is over
        // it.
        if (minimized) {
            boolean hit = isMouseOver(mouseX, mouseY);
            this.ignoreScissorRegion = prevIgnoreScissor;
            return hit;
        }

        int cx = getContentX();
        int cy = getContentY();
        final int lx = (int) mouseX - cx;
        final int ly = (int) mouseY - cy;
        withScreenAsCurrent(() -> screen.mouseReleased(lx, ly, button));
        this.ignoreScissorRegion = prevIgnoreScissor;
        return true;
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        // Ends any drag or resize when the base widget reports a release.
        super.onRelease(mouseX, mouseY);
        isDragging = false;
        dragPrepare = false;
        isResizing = false;
        resizeEdge = 0;
    }

    /**
     * Moves or resizes the window for a left-button drag that mouseClicked started; otherwise it
     * forwards the drag to the screen when the pointer is over the window or the press began in
     * the content.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!visible) return false;
        boolean prevIgnoreScissor = this.ignoreScissorRegion;
        this.ignoreScissorRegion = true;

        if (isDragging && button == 0) {
            if (!isMouseInInteractionBounds(mouseX, mouseY)) {
                this.ignoreScissorRegion = prevIgnoreScissor;
                return true;
            }
            if (dragPrepare) {
                if (Math.abs(mouseX - dragStartX) >= 1.0d || Math.abs(mouseY - dragStartY) >= 1.0d) {
                    dragPrepare = false;
                    // Leaving maximize restores the normal size and places the window so the
                    // pointer is at its horizontal centre, with the top at the work-area top.
                    // Example: restoreW 520, an area from 0 to 800 and a pointer at x = 700 give
                    // rx = max(0, min(440, 280)) = 280.
                    if (maximized) {
                        maximized = false;
                        snapped = false;
                        snapState = SnapState.NONE;
                        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
                        int rx = Math.max(area.x(), Math.min((int) mouseX - restoreW / 2, area.x() + area.width() - restoreW));
                        int ry = area.y();
                        restoreBounds();
                        setPosition(rx, ry);
                        dragOffsetX = (int) (mouseX - getX());
                        dragOffsetY = (int) (mouseY - getY());
                    } else if (snapped) {
                        snapped = false;
                        snapState = SnapState.NONE;
                        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
                        int rx = Math.max(area.x(), Math.min((int) mouseX - restoreW / 2, area.x() + area.width() - restoreW));
                        int ry = Math.max(area.y(), Math.min((int) mouseY - TITLE_HEIGHT / 2, area.y() + area.height() - restoreH));
                        restoreBounds();
                        setPosition(rx, ry);
                        dragOffsetX = (int) (mouseX - getX());
                        dragOffsetY = (int) (mouseY - getY());
                    }
                } else {
                    this.ignoreScissorRegion = prevIgnoreScissor;
                    return true;
                }
            }
            // The grab offset keeps the same point of the title bar under the pointer; holding
            // Shift rounds the corner to the 10-pixel grid.
            int nx = (int) mouseX - dragOffsetX;
            int ny = (int) mouseY - dragOffsetY;
            if (hasShiftDown()) {
                nx = snapToGrid(nx);
                ny = snapToGrid(ny);
            }
            setPosition(nx, ny);
            this.ignoreScissorRegion = prevIgnoreScissor;
            return true;
        }

        if (isResizing && button == 0) {
            if (!isMouseInInteractionBounds(mouseX, mouseY)) {
                this.ignoreScissorRegion = prevIgnoreScissor;
                return true;
            }
            int dx = (int) mouseX - resizeStartX;
            int dy = (int) mouseY - resizeStartY;

            int newX = resizeOriginX;
            int newY = resizeOriginY;
            int newW = resizeOriginW;
            int newH = resizeOriginH;

            // Left and top edges move the origin and shrink the size by the same amount, so the
            // opposite edge stays fixed; right and bottom edges change only the size.
            if (resizeEdge == 1 || resizeEdge == 6 || resizeEdge == 8) {
                newX = resizeOriginX + dx;
                newW = resizeOriginW - dx;
            }
            if (resizeEdge == 2 || resizeEdge == 5 || resizeEdge == 7) {
                newW = resizeOriginW + dx;
            }
            if (resizeEdge == 3 || resizeEdge == 7 || resizeEdge == 8) {
                newY = resizeOriginY + dy;
                newH = resizeOriginH - dy;
            }
            if (resizeEdge == 4 || resizeEdge == 5 || resizeEdge == 6) {
                newH = resizeOriginH + dy;
            }

            // At the minimum size, a left or top edge is pinned so the opposite edge does not
            // move. Example: origin x 100 and width 300 dragged 100 to the right would give 200,
            // so the width becomes 260 and x becomes 140, keeping the right edge at 400.
            if (newW < minWidth) {
                if (resizeEdge == 1 || resizeEdge == 6 || resizeEdge == 8) {
                    newX = resizeOriginX + (resizeOriginW - minWidth);
                }
                newW = minWidth;
            }
            if (newH < minHeight) {
                if (resizeEdge == 3 || resizeEdge == 7 || resizeEdge == 8) {
                    newY = resizeOriginY + (resizeOriginH - minHeight);
                }
                newH = minHeight;
            }

            setPosition(newX, newY);
            // Grid rounding can go below the minimum, so the minimum is applied again after
            // rounding.
            if (hasShiftDown()) {
                newW = Math.max(minWidth, snapToGrid(newW));
                newH = Math.max(minHeight, snapToGrid(newH));
                setSize(newW, newH);
            } else {
                setSize(newW, newH);
            }
            // The screen is resized live during the drag, not only on release.
            updateChildSize();
            this.ignoreScissorRegion = prevIgnoreScissor;
            return true;
        }

        if (minimized) {
            boolean hit = isMouseOver(mouseX, mouseY);
            this.ignoreScissorRegion = prevIgnoreScissor;
            return hit;
        }

        // A drag that began in the content keeps reaching the screen even after the pointer leaves
        // the window.
        boolean allowDrag = isMouseOver(mouseX, mouseY)
                || (mouseCaptured && mouseCapturedInContent && button == mouseCapturedButton);
        if (!allowDrag) {
            this.ignoreScissorRegion = prevIgnoreScissor;
            return false;
        }
        int cx = getContentX();
        int cy = getContentY();
        // A one-element array carries the result out of the lambda, which cannot assign a local
        // variable.
        boolean[] handled = new boolean[]{false};
        final int lx = (int) mouseX - cx;
        final int ly = (int) mouseY - cy;
        withScreenAsCurrent(() -> handled[0] = screen.mouseDragged(lx, ly, button, deltaX, deltaY));
        // Drags over the window are reported as handled even when the screen ignores them, so they
        // do not reach widgets underneath.
        boolean result = handled[0] || isMouseOver(mouseX, mouseY);
        this.ignoreScissorRegion = prevIgnoreScissor;
        return result;
    }

    /**
     * Forwards wheel input in local coordinates with a horizontal amount of 0; scrolls over the
     * window count as handled even when the screen ignores them.
     */
    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        if (!visible || minimized) return false;
        boolean prevIgnoreScissor = this.ignoreScissorRegion;
        this.ignoreScissorRegion = true;
        if (!isMouseOver(mouseX, mouseY)) {
            this.ignoreScissorRegion = prevIgnoreScissor;
            return false;
        }
        int cx = getContentX();
        int cy = getContentY();
        boolean[] handled = new boolean[]{false};
        final int lx = mouseX - cx;
        final int ly = mouseY - cy;
        withScreenAsCurrent(() -> handled[0] = screen.mouseScrolled(lx, ly, 0, amount));
        boolean result = handled[0] || isMouseOver(mouseX, mouseY);
        this.ignoreScissorRegion = prevIgnoreScissor;
        return result;
    }

    /**
     * Key input goes to the screen whenever the window is visible, wherever the pointer is and
     * even while minimized.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible) return false;
        boolean[] handled = new boolean[]{false};
        withScreenAsCurrent(() -> handled[0] = screen.keyPressed(keyCode, scanCode, modifiers));
        return handled[0];
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (!visible) return false;
        boolean[] handled = new boolean[]{false};
        withScreenAsCurrent(() -> handled[0] = screen.keyReleased(keyCode, scanCode, modifiers));
        return handled[0];
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (!visible) return false;
        boolean[] handled = new boolean[]{false};
        withScreenAsCurrent(() -> handled[0] = screen.charTyped(chr, modifiers));
        return handled[0];
    }

    /**
     * Dropped files reach the screen only when the window is shown, not minimized, and the list is
     * non-empty.
     */
    public void filesDropped(List<Path> files) {
        if (!visible || minimized || files == null || files.isEmpty()) return;
        withScreenAsCurrent(() -> screen.filesDropped(files));
    }

    /**
     * Moves are forwarded in local coordinates and only while the pointer is over the window or
     * its resize band.
     */
    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (!visible || minimized) return;
        if (!isMouseOver(mouseX, mouseY)) return;
        int cx = getContentX();
        int cy = getContentY();
        final int lx = (int) mouseX - cx;
        final int ly = (int) mouseY - cy;
        withScreenAsCurrent(() -> screen.mouseMoved(lx, ly));
    }

    /**
     * Makes the hosted screen current for the call and restores the previous one afterwards, even
     * when the action throws. If the action itself switched to another screen, that switch is
     * kept.
     */
    private void withScreenAsCurrent(Runnable action) {
        Screen prev = ScreenManager.currentScreen;
        ScreenManager.currentScreen = this.screen;
        try {
            action.run();
        } finally {
            if (ScreenManager.currentScreen == this.screen) {
                ScreenManager.currentScreen = prev;
            }
        }
    }

    /**
     * Half-open bounds that include the 4-pixel resize band on every side, so handle presses reach
     * this widget; an invisible window is never hit.
     */
    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        if (!visible) return false;
        int left = getX() - RESIZE_HANDLE_SIZE;
        int top = getY() - RESIZE_HANDLE_SIZE;
        int right = getX() + getWidth() + RESIZE_HANDLE_SIZE;
        int bottom = getY() + getHeight() + RESIZE_HANDLE_SIZE;
        return mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
    }

    /**
     * Shifts only scissor rectangles and scissor tests by the content offset; every drawing call
     * passes through unchanged and relies on the matrix translation. Example: a scissor of
     * 0,0,100,50 with content at 100,66 becomes 100,66,200,116.
     */
    record ScissorOffsetDrawContext(IDrawContext delegate, int dx, int dy) implements IDrawContext {
        @Override
        public IMatrixStack getMatrices() {
            return delegate.getMatrices();
        }

        @Override
        public void pushScissorState() {
            delegate.pushScissorState();
        }

        @Override
        public void popScissorState() {
            delegate.popScissorState();
        }

        @Override
        public void clearScissor() {
            delegate.clearScissor();
        }

        @Override
        public void enableScissor(float x1, float y1, float x2, float y2) {
            delegate.enableScissor(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
        }

        @Override
        public boolean scissorsContains(int x, int y) {
            return delegate.scissorsContains(x + dx, y + dy);
        }

        @Override
        public void disableScissor() {
            delegate.disableScissor();
        }

        @Override
        public void fill(int x1, int y1, int x2, int y2, int argb) {
            delegate.fill(x1, y1, x2, y2, argb);
        }

        @Override
        public void fillGradient(int x1, int y1, int x2, int y2, int color1, int color2) {
            delegate.fillGradient(x1, y1, x2, y2, color1, color2);
        }

        @Override
        public void fillGradient(int x1, int y1, int x2, int y2, int color1, int color2, boolean horizontal) {
            delegate.fillGradient(x1, y1, x2, y2, color1, color2, horizontal);
        }

        @Override
        public void fillRoundedRectWithBorders(int x, int y, int width, int height, float roundness, int bgColor, int borderColor, int currentOuterBorderColor) {
            delegate.fillRoundedRectWithBorders(x, y, width, height, roundness, bgColor, borderColor, currentOuterBorderColor);
        }

        @Override
        public void drawAnimatedCornerGradient(float x1, float y1, float x2, float y2, int color) {
            delegate.drawAnimatedCornerGradient(x1, y1, x2, y2, color);
        }

        @Override
        public void drawText(String text, int x, int y, int color, boolean shadow) {
            delegate.drawText(text, x, y, color, shadow);
        }

        @Override
        public void drawItem(Object item, int x, int y, int z) {
            delegate.drawItem(item, x, y, z);
        }

        @Override
        public void drawStyledText(Object text, int x, int y, int color, boolean shadow) {
            delegate.drawStyledText(text, x, y, color, shadow);
        }

        @Override
        public void drawBufferedImage(BufferedImage image, float x, float y, float width, float height) {
            delegate.drawBufferedImage(image, x, y, width, height);
        }

        @Override
        public void drawPixelArt(BufferedImage image, float x, float y, float width, float height) {
            delegate.drawPixelArt(image, x, y, width, height);
        }

        @Override
        public void drawBufferedImage(Identifier id, float x, float y, float width, float height) {
            delegate.drawBufferedImage(id, x, y, width, height);
        }

        @Override
        public void drawPixelArt(Identifier id, float x, float y, float width, float height) {
            delegate.drawPixelArt(id, x, y, width, height);
        }

        @Override
        public void drawInvertedRect(float x1, float y1, float x2, float y2) {
            delegate.drawInvertedRect(x1, y1, x2, y2);
        }

        @Override
        public void beginTextBatch() {
            delegate.beginTextBatch();
        }

        @Override
        public void endTextBatch() {
            delegate.endTextBatch();
        }
    }

    /**
     * Maps scissor rectangles from content space into preview space as value times scale plus
     * offset; drawing calls pass through and rely on the scaled matrix. Example: scale 0.25 and dx
     * 8 turn x = 100 into 33.
     */
    private record ScaledScissorOffsetDrawContext(IDrawContext delegate, int dx, int dy, float scale) implements IDrawContext {
        @Override
        public IMatrixStack getMatrices() {
            return delegate.getMatrices();
        }

        @Override
        public void pushScissorState() {
            delegate.pushScissorState();
        }

        @Override
        public void popScissorState() {
            delegate.popScissorState();
        }

        @Override
        public void clearScissor() {
            delegate.clearScissor();
        }

        @Override
        public void enableScissor(float x1, float y1, float x2, float y2) {
            delegate.enableScissor(x1 * scale + dx, y1 * scale + dy, x2 * scale + dx, y2 * scale + dy);
        }

        @Override
        public boolean scissorsContains(int x, int y) {
            // Scissor tests take integers, so the mapped point is rounded to the nearest pixel.
            int sx = Math.round(x * scale + dx);
            int sy = Math.round(y * scale + dy);
            return delegate.scissorsContains(sx, sy);
        }

        @Override
        public void disableScissor() {
            delegate.disableScissor();
        }

        @Override
        public void fill(int x1, int y1, int x2, int y2, int argb) {
            delegate.fill(x1, y1, x2, y2, argb);
        }

        @Override
        public void fillGradient(int x1, int y1, int x2, int y2, int color1, int color2) {
            delegate.fillGradient(x1, y1, x2, y2, color1, color2);
        }

        @Override
        public void fillGradient(int x1, int y1, int x2, int y2, int color1, int color2, boolean horizontal) {
            delegate.fillGradient(x1, y1, x2, y2, color1, color2, horizontal);
        }

        @Override
        public void fillRoundedRectWithBorders(int x, int y, int width, int height, float roundness, int bgColor, int borderColor, int currentOuterBorderColor) {
            delegate.fillRoundedRectWithBorders(x, y, width, height, roundness, bgColor, borderColor, currentOuterBorderColor);
        }

        @Override
        public void drawAnimatedCornerGradient(float x1, float y1, float x2, float y2, int color) {
            delegate.drawAnimatedCornerGradient(x1, y1, x2, y2, color);
        }

        @Override
        public void drawText(String text, int x, int y, int color, boolean shadow) {
            delegate.drawText(text, x, y, color, shadow);
        }

        @Override
        public void drawItem(Object item, int x, int y, int z) {
            delegate.drawItem(item, x, y, z);
        }

        @Override
        public void drawStyledText(Object text, int x, int y, int color, boolean shadow) {
            delegate.drawStyledText(text, x, y, color, shadow);
        }

        @Override
        public void drawBufferedImage(BufferedImage image, float x, float y, float width, float height) {
            delegate.drawBufferedImage(image, x, y, width, height);
        }

        @Override
        public void drawPixelArt(BufferedImage image, float x, float y, float width, float height) {
            delegate.drawPixelArt(image, x, y, width, height);
        }

        @Override
        public void drawBufferedImage(Identifier id, float x, float y, float width, float height) {
            delegate.drawBufferedImage(id, x, y, width, height);
        }

        @Override
        public void drawPixelArt(Identifier id, float x, float y, float width, float height) {
            delegate.drawPixelArt(id, x, y, width, height);
        }

        @Override
        public void drawInvertedRect(float x1, float y1, float x2, float y2) {
            delegate.drawInvertedRect(x1, y1, x2, y2);
        }

        @Override
        public void beginTextBatch() {
            delegate.beginTextBatch();
        }

        @Override
        public void endTextBatch() {
            delegate.endTextBatch();
        }
    }
}
