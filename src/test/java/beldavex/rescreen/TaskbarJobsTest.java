/*
 * Tests how DesktopTaskbarHelper keeps task buttons on a bottom header in desktop mode. Setup
 * makes the header the taskbar, with one pinned icon button first in leftButtons, attaches the
 * helper and pins the app id "pinned" to a launcher. Windows are then opened with app ids through
 * the App screen. The tests read the buttons that follow the pinned one: their counts, order and
 * visibility, their presence on the desktop UI overlay, and the thumbnails shown for grouped
 * windows.
 */
package beldavex.rescreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.desktop.DesktopTaskbarHelper;
import beldavex.rescreen.ui.desktop.DesktopWindowThumbnailsWidget;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;

class TaskbarJobsTest extends UiTest {
    private ReScreen.HeaderBuilder taskbar;
    private DesktopTaskbarHelper helper;
    private IconButton pinned;
    private DesktopWindowsOverlay overlay;
    /**
     * Read through the supplier given to the helper, so a test can change it between window
     * openings.
     */
    private int reservedRight;

    /**
     * Only the app id differs between instances, and it is what windows are grouped by.
     */
    private static class App extends Screen {
        private final String appId;

        App(String appId) {
            this.appId = appId;
        }

        @Override
        public String getDesktopAppId() {
            return appId;
        }
    }

    @BeforeEach
    void showDesktop() {
        Config.desktopMode = true;
        show(new ReScreen() {
            @Override
            public void init() {
                taskbar = header();
                taskbar.position = HeaderBuilder.Position.BOTTOM;
                pinned = new IconButton.Builder().size(18, 18).imagePath("change.png").autoWidthOnTextChange(true).build();
                taskbar.leftButtons.add(pinned);
                taskbar.build();
                // The supplier is read when the helper needs the reserved width, not once here.
                helper = new DesktopTaskbarHelper(this, taskbar, 1, () -> reservedRight);
                helper.attach();
                // The launcher lambda reads the overlay field, which is assigned only after show
                // returns. It runs only when the pinned button is clicked, and by then the field
                // is set.
                helper.pinApp("pinned", pinned, () -> overlay.openWindow(new App("pinned")), "Pinned");
                statusBar().addLeft("ReScreen");
            }
        });
        overlay = manager.getDesktopWindowsOverlay();
    }

    private ScreenWindowWidget open(String appId) {
        ScreenWindowWidget window = overlay.openWindow(new App(appId));
        frames(40);
        return window;
    }

    /**
     * Index 0 is always the pinned button; task buttons follow it in opening order.
     */
    private AnimatedWidget button(int index) {
        return taskbar.leftButtons.get(index);
    }

    /**
     * Three pixels inside the button, followed by thirty frames so that minimize, restore or
     * thumbnail changes have settled.
     */
    private void clickButton(AnimatedWidget button) {
        click(button.getX() + 3, button.getY() + 3);
        frames(30);
    }

    @Test
    void theTaskbarAndStatusBarStayAboveTheWindows() {
        ScreenWindowWidget window = open("a");
        // The window's top is at 210 and its height reaches past the screen's bottom, under the
        // taskbar.
        window.setPosition(40, HEIGHT - 60);
        window.setSize(300, 100);
        frames(1);
        // At y 260 the pixel still has the taskbar's background, so the band is drawn over the
        // window.
        assertEquals(ThemeManager.getColor(ThemeColor.inClickableBackground), image.getRGB(300, HEIGHT - 10), "the taskbar band over the window");

        // Double-clicking 5 rows below the window's top of 210 hits its title bar and maximizes
        // it.
        click(200, HEIGHT - 55);
        click(200, HEIGHT - 55);
        frames(30);
        // The maximized window ends at 270 - 20 - 14 = 236, where the status bar begins.
        assertEquals(HEIGHT - 20 - 14, window.getY() + window.getHeight(), "a maximized window ends above the status bar");
    }

    @Test
    void oneButtonPerAppGroupsItsWindowsWithACountPastOne() {
        open("a");
        open("b");
        open("a");
        // Opening a, b and a gives the pinned button plus one button for each of the two apps. The
        // "a" button shows "2"; the "b" button, with a single window, shows an empty label.
        assertEquals(3, taskbar.leftButtons.size());
        assertEquals("2", button(1).getMessage());
        assertEquals("", button(2).getMessage());
        assertTrue(manager.getDesktopUiOverlay().widgets.containsAll(taskbar.leftButtons));
        assertTrue(button(1).getX() + button(1).getWidth() < button(2).getX(), "laid out one after the other");
    }

    @Test
    void aSingleWindowsButtonMinimizesAndRestoresItAndGoesWhenItCloses() {
        ScreenWindowWidget window = open("b");
        AnimatedWidget button = button(1);
        clickButton(button);
        assertTrue(window.isMinimized());
        clickButton(button);
        assertFalse(window.isMinimized());
        assertSame(window, overlay.getActiveWindow());

        // The close button lies 16 pixels left of the window's right side and 5 rows below its
        // top.
        click(window.getX() + window.getWidth() - 16, window.getY() + 5);
        frames(30);
        assertEquals(List.of(pinned), taskbar.leftButtons, "closing its last window takes the button away");
        assertFalse(manager.getDesktopUiOverlay().widgets.contains(button), "and off the overlay");
    }

    @Test
    void withMoreWindowsTheButtonShowsThumbnailsAndOneBringsItsWindowUp() {
        ScreenWindowWidget first = open("a");
        ScreenWindowWidget second = open("a");
        // The thumbnails widget is looked up on the desktop UI overlay by its type.
        DesktopWindowThumbnailsWidget thumbnails = (DesktopWindowThumbnailsWidget) manager.getDesktopUiOverlay().widgets.stream()
                .filter(w -> w instanceof DesktopWindowThumbnailsWidget).findFirst().orElseThrow();
        moveTo(button(1).getX() + 3, button(1).getY() + 3);
        assertTrue(thumbnails.isShowing(), "hovering the button shows its windows");
        clickButton(button(1));
        assertFalse(thumbnails.isShowing(), "a click on the button toggles them");
        clickButton(button(1));
        assertTrue(thumbnails.isShowing());
        assertTrue(thumbnails.getY() + thumbnails.getHeight() <= button(1).getY(), "above a bottom taskbar");
        // Toggling the thumbnails leaves the last opened window active.
        assertSame(second, overlay.getActiveWindow());

        // This point inside the thumbnails chooses the first window. The first window becomes
        // active, moves to the end of the windows list and so on top, and the thumbnails close.
        click(thumbnails.getX() + 20, thumbnails.getY() + 40);
        assertSame(first, overlay.getActiveWindow());
        assertSame(first, overlay.getWindows().getLast());
        assertFalse(thumbnails.isShowing());

        // The hover shows the thumbnails again, so the following click far away is what hides
        // them.
        moveTo(button(1).getX() + 3, button(1).getY() + 3);
        click(200, 5);
        assertFalse(thumbnails.isShowing(), "a click elsewhere hides them");
    }

    @Test
    void aPinnedAppLaunchesWithoutAWindowAndThenGroupsItsWindows() {
        clickButton(pinned);
        assertEquals(1, overlay.getWindows().size());
        assertEquals("pinned", overlay.getWindows().getFirst().getAppId());
        // The launched window adds no task button; its count goes to the pinned button instead.
        assertEquals(List.of(pinned), taskbar.leftButtons, "the pinned button stands for its windows");

        open("pinned");
        assertEquals("2", pinned.getMessage());

        // The "a" window adds a task button at index 1. Pinning "a" with a new icon button and no
        // launcher removes that task button.
        open("a");
        IconButton a = new IconButton.Builder().imagePath("change.png").build();
        taskbar.leftButtons.add(a);
        helper.pinApp("a", a, null, "A");
        assertEquals(List.of(pinned, a), taskbar.leftButtons, "pinning an open app takes its task button away");
    }

    @Test
    void buttonsThatDoNotFitAreHiddenUntilThereIsRoomAndDetachTakesThemAway() {
        // With 420 of the 480 pixels reserved, only 60 remain. The first task button fits there
        // and the second does not.
        reservedRight = WIDTH - 60;
        open("a");
        open("b");
        assertTrue(button(1).visible);
        assertFalse(button(2).visible, "past the reserved width");

        reservedRight = 0;
        // Opening another window triggers a new layout that reads the reserved width of 0 again.
        open("c");
        assertTrue(button(2).visible && button(3).visible, "shown again once there is room");

        AnimatedWidget taskButton = button(1);
        // Detaching takes away every task button but leaves the pinned button working. Its launch
        // makes four windows: a, b, c and the new one.
        helper.detach();
        frames(1);
        assertEquals(List.of(pinned), taskbar.leftButtons);
        assertFalse(manager.getDesktopUiOverlay().widgets.contains(taskButton));
        clickButton(pinned);
        assertEquals(4, overlay.getWindows().size(), "the pinned button launches again");
    }
}
