/*
 * A singleton that stacks up to four layers, bottom to top: the shown screen, the desktop windows
 * overlay, the desktop UI overlay and the popup overlay, skipping any that are null. Every call
 * into a layer goes through runAs, which sets the static currentScreen for that call and restores
 * it afterwards. Each frame first runs the tasks queued by execute, then renders the layers. While
 * the popup layer captures the pointer, lower layers get an off-screen pointer instead. Input is
 * offered from the top layer down, and stops at the first layer that handles it.
 */
package beldavex.rescreen.ui.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.ui.screens.PopupOverlay;

/**
 * What the host drives: the shown screen and, above it, the desktop's windows and UI overlay (in
 * desktop mode) and the popup layer. Frames render bottom to top; input goes top to bottom.
 */
public class ScreenManager {
    private static final ScreenManager INSTANCE = new ScreenManager();
    /**
     * Key codes that count as shift for hasShiftDown.
     */
    private static final int KEY_LEFT_SHIFT = 340;
    private static final int KEY_RIGHT_SHIFT = 344;
    /**
     * Pointer coordinates far outside the screen, given to layers under a capturing popup so that
     * none of their widgets sees the pointer.
     */
    private static final int NO_POINTER = -9999;

    // The screen rendering or handling input right now; popups shown meanwhile belong to it.
    public static Screen currentScreen;

    /**
     * A concurrent queue, so execute can add tasks while render is draining them.
     */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Screen screen;
    private DesktopWindowsOverlay desktopWindowsOverlay;
    private Screen desktopUiOverlay;
    private PopupOverlay popupOverlay;
    private int scaledWidth;
    private int scaledHeight;
    private boolean shiftDown;
    private boolean handCursor;

    public record DesktopWorkArea(int x, int y, int width, int height) {
    }

    public static ScreenManager getInstance() {
        return INSTANCE;
    }

    /**
     * Shows a screen in place of the current one. In desktop mode it becomes the desktop's own
     * screen, with a new windows overlay and UI overlay above it.
     */
    public void setScreen(Screen next) {
        if (screen != null) {
            Screen old = screen;
            // Runs as the old screen, so any popup it touches while closing belongs to it.
            runAs(old, old::removed);
        }
        if (popupOverlay != null) {
            // The popup overlay is told it was removed, but the same instance is kept for later
            // use.
            popupOverlay.removed();
        }
        screen = next;
        // Both overlays are dropped even outside desktop mode, so none from the previous screen
        // survive.
        desktopWindowsOverlay = null;
        desktopUiOverlay = null;
        if (next == null) return;
        if (Config.desktopMode) {
            desktopWindowsOverlay = new DesktopWindowsOverlay();
            // Draws the desktop screen's bands instead of the base Screen's opaque fill, so the
            // windows below stay visible.
            desktopUiOverlay = new Screen() {
                @Override
                public void renderBackground(IDrawContext ctx, int mouseX, int mouseY, float delta) {
                    if (next instanceof ReScreen desktop) {
                        desktop.renderBands(ctx);
                    }
                }
            };
        }
        for (Screen layer : layers()) {
            // Layers are sized before init, so init can already read the final width and height.
            layer.resize(scaledWidth, scaledHeight);
        }
        runAs(next, () -> {
            // onDisplayed runs before init.
            next.onDisplayed();
            next.init();
        });
    }

    public void resize(int width, int height) {
        scaledWidth = width;
        scaledHeight = height;
        for (Screen layer : layers()) {
            runAs(layer, () -> layer.resize(width, height));
        }
        if (desktopWindowsOverlay != null) {
            // Windows are adjusted after every layer has its new size.
            desktopWindowsOverlay.onDesktopResize();
        }
    }

    // One frame: deltaTime is in seconds. Tasks queued with execute() run first.
    public void render(IDrawContext ctx, int mouseX, int mouseY, float deltaTime) {
        // Set before tasks and layers run, so anything that animates reads this frame's time.
        Config.deltaTime = deltaTime;
        handCursor = false;
        // The count is taken before the loop, so tasks queued while these run wait for the next
        // frame.
        for (int i = tasks.size(); i > 0; i--) {
            tasks.poll().run();
        }
        boolean popupCaptures = popupOverlay != null && popupOverlay.isCapturingPointer(mouseX, mouseY);
        for (Screen layer : layers()) {
            // The popup layer always gets the real pointer.
            boolean pointer = layer == popupOverlay || !popupCaptures;
            int mx = pointer ? mouseX : NO_POINTER;
            int my = pointer ? mouseY : NO_POINTER;
            runAs(layer, () -> layer.renderHandler(ctx, mx, my, deltaTime));
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return dispatch(layer -> layer.mouseClicked(mouseX, mouseY, button));
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return dispatch(layer -> layer.mouseReleased(mouseX, mouseY, button));
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return dispatch(layer -> layer.mouseDragged(mouseX, mouseY, button, deltaX, deltaY));
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return dispatch(layer -> layer.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount));
    }

    public void mouseMoved(double mouseX, double mouseY) {
        dispatch(layer -> {
            layer.mouseMoved(mouseX, mouseY);
            return false;
        });
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_LEFT_SHIFT || keyCode == KEY_RIGHT_SHIFT) {
            shiftDown = true;
        }
        return dispatch(layer -> layer.keyPressed(keyCode, scanCode, modifiers));
    }

    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_LEFT_SHIFT || keyCode == KEY_RIGHT_SHIFT) {
            shiftDown = false;
        }
        return dispatch(layer -> layer.keyReleased(keyCode, scanCode, modifiers));
    }

    public boolean charTyped(char chr, int modifiers) {
        return dispatch(layer -> layer.charTyped(chr, modifiers));
    }

    // Dropped files go to the active desktop window, else to the screen.
    public void filesDropped(List<Path> files) {
        Screen target = desktopWindowsOverlay != null && desktopWindowsOverlay.getActiveWindow() != null
                ? desktopWindowsOverlay : screen;
        if (target != null) {
            runAs(target, () -> target.filesDropped(files));
        }
    }

    private boolean dispatch(Predicate<Screen> event) {
        // Reversed, so popups get input first, then the desktop UI, the windows and finally the
        // screen.
        for (Screen layer : layers().reversed()) {
            // A one-slot array lets the lambda hand its result back out.
            boolean[] handled = new boolean[1];
            runAs(layer, () -> handled[0] = event.test(layer));
            if (handled[0]) return true;
        }
        return false;
    }

    private static void runAs(Screen layer, Runnable action) {
        Screen prev = currentScreen;
        currentScreen = layer;
        try {
            action.run();
        } finally {
            // Restored in finally, so nested runAs calls unwind correctly even when an action
            // throws.
            currentScreen = prev;
        }
    }

    private List<Screen> layers() {
        List<Screen> layers = new ArrayList<>(4);
        // The order of this array sets both the drawing order and, reversed, the input order.
        for (Screen layer : new Screen[]{screen, desktopWindowsOverlay, desktopUiOverlay, popupOverlay}) {
            if (layer != null) layers.add(layer);
        }
        return layers;
    }

    // Runs the action at the start of the next frame.
    public void execute(Runnable action) {
        tasks.add(action);
    }

    public int getScaledWidth() {
        return scaledWidth;
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    // The part of the screen windows may fill: all of it but the desktop screen's header band and status bar.
    public DesktopWorkArea getDesktopWorkArea() {
        int top = 0;
        int band = 0;
        // Bands count only in desktop mode and only for a ReScreen.
        if (desktopWindowsOverlay != null && screen instanceof ReScreen rs) {
            if (rs.headerBuilder != null && rs.headerBuilder.visible) {
                band = rs.headerBuilder.headerSize;
                // Only a top header moves the area down; a bottom one just shortens it. With a
                // bottom header of 20, a status bar of 12 and a height of 400, the area is y 0 and
                // height 368.
                if (rs.headerBuilder.position == ReScreen.HeaderBuilder.Position.TOP) {
                    top = band;
                }
            }
            if (rs.statusBar != null && rs.statusBar.isVisible()) {
                band += rs.statusBar.getStatusBarSize();
            }
        }
        // Math.max keeps the height from going negative.
        return new DesktopWorkArea(0, top, scaledWidth, Math.max(0, scaledHeight - band));
    }

    public DesktopWindowsOverlay getDesktopWindowsOverlay() {
        return desktopWindowsOverlay;
    }

    public Screen getDesktopUiOverlay() {
        return desktopUiOverlay;
    }

    public boolean isDesktopSuperScreen(Screen candidate) {
        // True only in desktop mode, and only for the screen currently shown.
        return desktopWindowsOverlay != null && candidate != null && candidate == screen;
    }

    public PopupOverlay peekPopupOverlay() {
        // Unlike getPopupOverlay, this never creates the overlay.
        return popupOverlay;
    }

    // The popup layer, made on first use.
    public PopupOverlay getPopupOverlay() {
        if (popupOverlay == null) {
            popupOverlay = new PopupOverlay();
            // Sized when it is created, since it was not in the layer list during earlier resize
            // calls.
            popupOverlay.resize(scaledWidth, scaledHeight);
        }
        return popupOverlay;
    }

    public boolean hasShiftDown() {
        return shiftDown;
    }

    public void requestHandCursor() {
        // Reset at the start of every frame in render, so a request lasts a single frame.
        handCursor = true;
    }

    // Whether a hovered widget asked for a hand cursor during the last frame.
    public boolean isHandCursor() {
        return handCursor;
    }
}
