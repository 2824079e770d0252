/*
 * Covers the popup layer that manager.peekPopupOverlay returns. The tests check how stacked
 * PopupWidgets share clicks, that clicks outside every popup are swallowed and drop focus, and
 * that a drag begun on a popup stays with it. They also check hiding, and popups that belong to a
 * screen inside a desktop window. Every button made by the button helper logs its label to ran
 * when clicked. A screen-wide "Behind" button therefore shows whether a click got through the
 * layer to the screen.
 */
package beldavex.rescreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.screens.PopupOverlay;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;

class PopupOverlayTest extends UiTest {
    private final List<String> ran = new ArrayList<>();
    /**
     * The "Behind" button covers the whole 480 by 270 screen, so any click the popup layer lets
     * through logs "Behind".
     */
    private final Screen screen = new Screen() {
        @Override
        public void init() {
            addDrawableChild(button("Behind", 0, 0, WIDTH, HEIGHT));
        }
    };

    private AnimatedButton button(String label, int x, int y, int width, int height) {
        AnimatedButton button = new AnimatedButton.Builder().label(label).onClick(() -> ran.add(label)).size(width, height).build();
        button.setPosition(x, y);
        return button;
    }

    /**
     * Every popup is 100 by 60. One frame is drawn after show so the popup is in the layer and
     * laid out before the caller clicks.
     */
    private PopupWidget showPopup(int x, int y, AnimatedWidget child) {
        PopupWidget popup = new PopupWidget(x, y, 100, 60);
        popup.addWidget(child);
        popup.show();
        frames(1);
        return popup;
    }

    @Test
    void laterPopupIsOnTopAndAClickRaisesTheLowerOne() {
        show(screen);
        boolean[] behindHovered = {false};
        // The flag is ORed with every hover change, so a hover at any moment during the test sets
        // it for good.
        screen.widgets.getFirst().addOnHoveredChanged((w, hovered) -> behindHovered[0] |= hovered);
        PopupWidget lower = showPopup(20, 20, button("Lower", 0, 0, 10, 14));
        PopupWidget upper = showPopup(60, 40, button("Upper", 0, 0, 10, 14));
        PopupOverlay overlay = manager.peekPopupOverlay();
        // The layer keeps popups in the order they were shown, with the last one on top.
        assertEquals(List.of(lower, upper), overlay.widgets);

        click(70, 50);
        assertEquals(List.of("Upper"), ran, "the later popup takes the overlap");
        assertFalse(behindHovered[0], "no hover under a popup");

        // The point 30,30 lies in the lower popup, which spans 20..120 by 20..80, and outside the
        // upper one, which starts at 60,40. Clicking there moves the lower popup to the end of the
        // list and makes it active.
        click(30, 30);
        assertEquals(List.of(upper, lower), overlay.widgets);
        assertSame(lower, overlay.getActivePopup());
        click(70, 50);
        assertEquals(List.of("Upper", "Lower"), ran, "the raised popup covers the other's button");
    }

    @Test
    void aClickOutsideIsSwallowedAndClearsTheFocusKeysReachTheFocusedChild() {
        show(screen);
        TextInputWidget field = new TextInputWidget(0, 0, 90, 14);
        showPopup(20, 20, field);
        click(30, 30);
        type("hi");
        // Key 259 is the backspace these tests use. It removes the "i" typed just before and
        // leaves "h".
        key(259);
        assertEquals("h", field.getText());

        // The point 300,200 is outside the popup but on the full-screen "Behind" button. ran stays
        // empty, so the click went no further than the layer.
        click(300, 200);
        assertEquals(List.of(), ran, "swallowed");
        assertFalse(field.isFocused());
        type("x");
        assertEquals("h", field.getText());
    }

    @Test
    void theDragAndTheReleaseAfterAPressOnAPopupGoToItNotToTheScreenBeneath() {
        // This screen logs every drag it receives, so a drag leaking past the popup would show in
        // ran.
        show(new Screen() {
            @Override
            public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
                ran.add("screen drag");
                return true;
            }
        });
        showPopup(20, 20, new AnimatedWidget(0, 0, 90, 14, "") {
            @Override
            public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
                ran.add("drag " + (int) mouseX + "," + (int) mouseY);
                return true;
            }

            @Override
            public void onRelease(double mouseX, double mouseY) {
                ran.add("release");
            }
        });
        // The drag helper sends the midpoint first: (30 + 300) / 2 = 165 and (30 + 200) / 2 = 115.
        // It then sends the end point, 300,200, which is outside the popup, followed by the
        // release.
        drag(30, 30, 300, 200);
        assertEquals(List.of("drag 165,115", "drag 300,200", "release"), ran, "even away from the popup");
        // The point 100,70 is inside the popup, which spans 20..120 by 20..80, but past the 90 by
        // 14 child. Nothing is logged by either the child or the screen.
        drag(100, 70, 300, 200);
        assertEquals(3, ran.size(), "a press on the popup's blank part keeps the drag from the screen too");
    }

    @Test
    void aHiddenPopupLeavesTheLayerAndClicksReachTheScreenAgain() {
        show(screen);
        PopupWidget first = showPopup(20, 20, button("First", 0, 0, 10, 14));
        PopupOverlay overlay = manager.peekPopupOverlay();

        first.hide();
        assertTrue(overlay.widgets.isEmpty());
        // Hiding also empties the static PopupWidget.activePopups list, not only this overlay's
        // widgets.
        assertTrue(PopupWidget.activePopups.isEmpty());
        assertNull(overlay.getActivePopup());
        click(300, 200);
        assertEquals(List.of("Behind"), ran, "with no popup open, clicks reach the screen");
    }

    @Test
    void aPopupOfAScreenInAWindowMovesWithItAndGoesWhenItCloses() {
        // Set after UiTest's reset and before show, so that the desktop windows overlay exists for
        // this test.
        Config.desktopMode = true;
        show(screen);
        // The popup is created ahead of the window's screen and shown only by that screen's "Open"
        // button. The screen that is current when show runs is the app.
        PopupWidget popup = new PopupWidget(10, 10, 60, 30);
        popup.addWidget(button("Inside", 0, 0, 10, 14));
        Screen app = new Screen() {
            @Override
            public void init() {
                addDrawableChild(new AnimatedButton.Builder().label("Open").onClick(popup::show).size(40, 14).build());
            }
        };
        ScreenWindowWidget window = manager.getDesktopWindowsOverlay().openWindow(app);
        frames(40);
        // Five pixels into the window's content lands on the 40 by 14 "Open" button at the
        // screen's origin.
        click(window.getContentX() + 5, window.getContentY() + 5);
        assertSame(app, popup.getOwnerScreen());

        // The popup was given 10,10, and the click at content + 15 hits its button. So the popup's
        // coordinates are taken inside the window's content.
        click(window.getContentX() + 15, window.getContentY() + 15);
        assertEquals(List.of("Inside"), ran, "the popup lies in the window's content");

        // The popup layer takes every click while a popup is open, so a title-bar drag would not move it.
        window.setPosition(window.getX() + 40, window.getY() + 30);
        // Two frames let the popup pick up the window's new position before the next click.
        frames(2);
        click(window.getContentX() + 15, window.getContentY() + 15);
        assertEquals(List.of("Inside", "Inside"), ran, "and moves with it");

        PopupWidget other = showPopup(300, 150, button("Other", 0, 0, 10, 14));
        // Only the popup shown from the window's screen goes away; the one shown from outside
        // stays in the layer.
        window.forceFinalizeClose();
        assertFalse(popup.isVisible(), "closing the window takes its popup away");
        assertEquals(List.of(other), manager.peekPopupOverlay().widgets, "and no other");
    }
}
