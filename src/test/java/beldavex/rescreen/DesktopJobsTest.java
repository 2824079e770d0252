/*
 * Drives desktop-mode windows through the headless harness in UiTest and checks what the window
 * overlay does with them: opening, input forwarding, title-bar drags, edge resizes, snapping,
 * maximize, minimize, close and raising. The events list is shared by two writers. Each App screen
 * logs the input it receives in its own coordinates, and the listener registered in showDesktop
 * logs overlay notifications. Assertions compare the interleaved order of both. The open helper
 * clears the log once a window is set up, so each test sees only what its own actions caused.
 */
package beldavex.rescreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.desktop.DesktopWindowBehaviorProvider;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;

class DesktopJobsTest extends UiTest {
    /**
     * Appended to by App's handlers and by the overlay listener alike, so an assertion on it also
     * checks the order of input and notifications.
     */
    private final List<String> events = new ArrayList<>();
    private DesktopWindowsOverlay overlay;

    /**
     * Each handler casts the coordinates it gets to int before logging them, so a test can check
     * the translation from manager to window-local coordinates exactly. Implementing
     * DesktopWindowBehaviorProvider is what lets the window call onDesktopWindowClosing.
     */
    private class App extends Screen implements DesktopWindowBehaviorProvider {
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            events.add("click " + (int) mouseX + "," + (int) mouseY);
            return true;
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
            events.add("wheel " + (int) mouseX + "," + (int) mouseY);
            return true;
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            events.add("key " + keyCode);
            return true;
        }

        @Override
        public boolean charTyped(char chr, int modifiers) {
            events.add("char " + chr);
            return true;
        }

        @Override
        public void onDesktopWindowClosing() {
            events.add("closing");
        }
    }

    @BeforeEach
    void showDesktop() {
        // JUnit runs UiTest's @BeforeEach first, and that resets desktop mode to false, so it has
        // to be switched on again here before the first screen is shown.
        Config.desktopMode = true;
        show(new Screen());
        overlay = manager.getDesktopWindowsOverlay();
        overlay.addListener(new DesktopWindowsOverlay.DesktopWindowListener() {
            @Override public void windowOpened(ScreenWindowWidget window) { events.add("opened"); }
            @Override public void windowClosed(ScreenWindowWidget window) { events.add("closed"); }
            @Override public void windowActivated(ScreenWindowWidget window) { events.add("activated"); }
            @Override public void windowMinimized(ScreenWindowWidget window) { events.add("minimized"); }
            @Override public void windowRestored(ScreenWindowWidget window) { events.add("restored"); }
        });
    }

    /**
     * Runs 40 frames, two seconds of frame time at FRAME_SECONDS, after opening and before fixing
     * the bounds to 280 by 180. The events from opening are then cleared.
     */
    private ScreenWindowWidget open(int x, int y) {
        ScreenWindowWidget window = overlay.openWindow(new App());
        frames(40);
        window.setPosition(x, y);
        window.setSize(280, 180);
        frames(1);
        events.clear();
        return window;
    }

    private static List<Integer> bounds(ScreenWindowWidget window) {
        return List.of(window.getX(), window.getY(), window.getWidth(), window.getHeight());
    }

    @Test
    void aWindowOpensAndItsScreenTakesKeysTheWheelAndClicksInItsOwnCoordinates() {
        ScreenWindowWidget window = overlay.openWindow(new App());
        // Both notifications arrive from openWindow itself, before any frame is drawn.
        assertEquals(List.of("opened", "activated"), events);
        assertSame(window, overlay.getActiveWindow());
        frames(40);
        window.setPosition(40, 30);
        window.setSize(300, 180);
        frames(1);
        assertEquals(300, window.getScreen().width);
        // The screen keeps the window's full width, but 16 rows less height. Its origin is 16 rows
        // below the window's top.
        assertEquals(180 - 16, window.getScreen().height);

        key(65);
        type("a");
        manager.mouseScrolled(60, 76, 0, -1);
        click(60, 76);
        // The first two entries are the opened and activated pair from opening. The point 60,76
        // becomes 20,30 in the screen: 60 - 40 and 76 - 30 - 16.
        assertEquals(List.of("key 65", "char a", "wheel 20,30", "click 20,30"), events.subList(2, events.size()));
    }

    @Test
    void theTitleBarDragsTheWindowAndAnEdgeResizesItNotBelowTheMinimum() {
        ScreenWindowWidget window = open(40, 30);
        // The press at y 35 is 5 rows into a window whose top is 30. The drag of +30,+20 moves it
        // from 40,30 to 70,50 and leaves its size alone.
        drag(100, 35, 130, 55);
        assertEquals(List.of(70, 50, 280, 180), bounds(window));

        // After the move the right edge is 70 + 280 = 350, so the press at 351 catches the edge.
        // Dragging it 40 to the right gives a width of 320.
        drag(351, 120, 391, 120);
        assertEquals(320, window.getWidth());
        // The bottom edge is at 50 + 180 = 230. Dragging it from 232 up to 100 would leave 50
        // rows, but the height stops at 160.
        drag(70, 232, 70, 100);
        assertEquals(List.of(70, 50, 320, 160), bounds(window), "the bottom edge stops at the minimum height");
        assertEquals(160 - 16, window.getScreen().height);
    }

    @Test
    void droppingOnTheLeftEdgeSnapsToTheLeftHalfAndOnTheTopEdgeMaximizes() {
        ScreenWindowWidget window = open(100, 60);
        // The drop point x 3 lies against the screen's left side. The thirty frames that follow
        // let the snap finish, leaving 240 by 270 at the origin.
        drag(200, 65, 3, 120);
        frames(30);
        assertEquals(List.of(0, 0, WIDTH / 2, HEIGHT), bounds(window));

        // After the snap the window's top is 0, so y 5 is on its title bar. Dropping at y 5 lies
        // on the top edge.
        drag(100, 5, 250, 5);
        frames(30);
        assertEquals(List.of(0, 0, WIDTH, HEIGHT), bounds(window));
    }

    @Test
    void theMaximizeButtonOrADoubleClickOnTheTitleMaximizesAndAgainRestores() {
        ScreenWindowWidget window = open(40, 30);
        // The title-bar buttons are found from the right edge minus 6 minus 12: close there,
        // maximize 18 to its left, minimize 36 to its left. The +2 lands inside a button, here at
        // 40 + 280 - 36 + 2 = 286.
        click(40 + 280 - 6 - 12 - 18 + 2, 35);
        frames(30);
        assertEquals(List.of(0, 0, WIDTH, HEIGHT), bounds(window));
        // Maximized, the right edge is WIDTH, so the same button is now at 480 - 36 + 2 = 446 on a
        // title bar at the top.
        click(WIDTH - 6 - 12 - 18 + 2, 5);
        frames(30);
        assertEquals(List.of(40, 30, 280, 180), bounds(window));

        // Two clicks at one point on the title bar make the double click. Each click draws a frame
        // of its own in between.
        click(100, 35);
        click(100, 35);
        frames(30);
        assertEquals(List.of(0, 0, WIDTH, HEIGHT), bounds(window));
        // Maximized, the title bar starts at y 0, so the double click moves to y 5.
        click(100, 5);
        click(100, 5);
        frames(30);
        assertEquals(List.of(40, 30, 280, 180), bounds(window));
    }

    @Test
    void minimizeHidesTheWindowAndRestoreBringsItBack() {
        ScreenWindowWidget window = open(40, 30);
        click(40 + 280 - 6 - 12 - 36 + 2, 35);
        frames(30);
        assertTrue(window.isMinimized());
        assertNull(overlay.getActiveWindow());
        // Minimizing logs only the minimized notification; no notification announces the loss of
        // the active window.
        assertEquals(List.of("minimized"), events);

        overlay.restoreWindow(window);
        frames(30);
        assertFalse(window.isMinimized());
        assertEquals(List.of(40, 30, 280, 180), bounds(window));
        assertSame(window, overlay.getActiveWindow());
        // Restoring reports restored first and then activated.
        assertEquals(List.of("minimized", "restored", "activated"), events);
    }

    @Test
    void closeRunsTheScreensClosingHookAndTakesTheWindowAway() {
        ScreenWindowWidget window = open(40, 30);
        click(40 + 280 - 6 - 12 + 2, 35);
        // The screen's closing hook runs during the click itself. The closed notification and the
        // removal come only after the frames that follow.
        assertEquals(List.of("closing"), events);
        frames(30);
        assertFalse(overlay.getWindows().contains(window));
        assertNull(overlay.getActiveWindow());
        assertEquals(List.of("closing", "closed"), events);
    }

    @Test
    void aClickOnABackWindowBringsItToTheFrontAndMakesItActive() {
        ScreenWindowWidget back = open(20, 20);
        ScreenWindowWidget front = open(150, 60);
        // getWindows lists the windows from back to front.
        assertEquals(List.of(back, front), overlay.getWindows());
        // The back window spans 20..300 by 20..200 and the front one starts at 150,60. The point
        // 30,58 is two rows above the front window's top and left of it, so only the back window
        // is under it.
        click(30, 58);
        assertEquals(List.of(front, back), overlay.getWindows(), "a click level with the front window's top edge, away from it");
        assertSame(back, overlay.getActiveWindow());
        assertTrue(events.contains("activated"));
    }
}
