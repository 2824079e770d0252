/*
 * Exercises ReScreen's side panel and status bar. showScreen builds a ReScreen whose init runs a
 * given builder, so a panel or bar exists before the first frames that show draws. The tests then
 * drive clicks, drags and frames, and read several kinds of result: the panel's animated width,
 * widget bounds, pixels from UiTest's image, and the callbacks each button logs to ran.
 */
package beldavex.rescreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.SidePanel;
import beldavex.rescreen.ui.rescreen.StatusBarBuilder;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

class ReScreenJobsTest extends UiTest {
    private final List<String> ran = new ArrayList<>();
    private ReScreen screen;
    private SidePanel panel;

    /**
     * The lambda runs inside init and stores the panel it makes into the field, which is read once
     * show returns.
     */
    private void showScreen(Consumer<ReScreen> build) {
        screen = new ReScreen() {
            @Override
            public void init() {
                build.accept(this);
            }
        };
        show(screen);
    }

    /**
     * Builds a 200-wide panel holding a "Run" button, anchored to the left only when asked. Thirty
     * frames let it finish opening.
     */
    private void showPanel(boolean left) {
        showScreen(s -> {
            panel = s.addSidePanel("tools").width(200)
                    .addWidget(new AnimatedButton.Builder().label("Run").onClick(() -> ran.add("Run")).build());
            if (left) panel.left();
        });
        panel.show();
        frames(30);
    }

    @Test
    void sidePanelOpensAnimatedTakesClicksInsideAndCloses() {
        showScreen(s -> panel = s.addSidePanel("tools").width(200)
                .addWidget(new AnimatedButton.Builder().label("Run").onClick(() -> ran.add("Run")).build()));
        panel.show();
        frames(1);
        // A width strictly between 0 and 200 after one frame shows that the opening is animated.
        assertTrue(panel.getAnimatedWidth() > 0 && panel.getAnimatedWidth() < 200, "opening, not open at once");
        frames(30);
        assertEquals(200, panel.getAnimatedWidth());
        assertTrue(screen.widgets.contains(panel.container()));

        // A right-anchored panel 200 wide spans 280..480, so the point 290,10 falls inside it,
        // where the "Run" button is hit.
        click(290, 10);
        assertEquals(List.of("Run"), ran);

        panel.hide();
        frames(30);
        assertEquals(0, panel.getAnimatedWidth());
        // Once fully closed, the container leaves the screen's widgets.
        assertFalse(screen.widgets.contains(panel.container()));
    }

    @Test
    void draggingTheInnerEdgeResizesBetweenTheMinimumAnd70Percent() {
        showPanel(false);
        // The inner edge of the right panel is at 480 - 200 = 280, and the press at 279 catches
        // it. Moving the edge to x 200 gives a width of 480 - 200 = 280.
        drag(279, 100, 200, 100);
        frames(30);
        assertEquals(280, panel.getAnimatedWidth());

        // Moving the edge to x 20 would give 460. The width stops at 70 percent of 480, which is
        // 336.
        drag(200, 100, 20, 100);
        frames(30);
        assertEquals(WIDTH * 70 / 100, panel.getAnimatedWidth());

        // The edge now lies at 480 - 336 = 144. Dragging it to 470 would leave 10, and the width
        // stops at a minimum of 80.
        drag(144, 100, 470, 100);
        frames(30);
        assertEquals(80, panel.getAnimatedWidth());
    }

    @Test
    void leftAnchoredPanelOpensFromTheLeftEdge() {
        showPanel(true);
        // Left-anchored, the container starts at x 0, so its inner edge is at x 200.
        assertEquals(0, panel.container().getX());

        // On the left side the width follows the edge directly: moving it from 200 to 240 gives
        // 240.
        drag(200, 100, 240, 100);
        frames(30);
        assertEquals(240, panel.getAnimatedWidth());
    }

    @Test
    void rightAnchoredPanelDrawsItsHeaderBandInsideItself() {
        showScreen(s -> {
            ReScreen.HeaderBuilder header = new ReScreen.HeaderBuilder(s);
            header.rightButtons.add(new AnimatedButton.Builder().label("X").onClick(() -> ran.add("X")).build());
            panel = s.addSidePanel("tools").width(200).setHeader(header);
        });
        panel.show();
        frames(30);
        // The panel spans 280..480. The innerBorder color is looked for at its top row and its
        // left column, and must be absent at 250,0 and 100,10, both outside the panel.
        int border = ThemeManager.getColor(ThemeColor.innerBorder);
        assertEquals(border, image.getRGB(300, 0), "the band's top border, in the panel");
        assertEquals(border, image.getRGB(280, 10), "the band's left border, the panel's edge");
        assertTrue(image.getRGB(250, 0) != border && image.getRGB(100, 10) != border, "nothing of the band left of the panel");

        // The point 470 is near the panel's right side, where the header's right button is laid
        // out.
        click(470, 10);
        assertEquals(List.of("X"), ran, "the header's button, laid out inside the panel");
    }

    @Test
    void statusBarLaysOutItsGroupsAboveABottomHeaderAndClipsWhatDoesNotFit() {
        showScreen(s -> {
            s.header().position = ReScreen.HeaderBuilder.Position.BOTTOM;
            s.statusBar().addLeft("Left").addCenter("Center").addRight("Right")
                    .addRight("change.png", () -> ran.add("icon"), "Icon");
        });
        StatusBarBuilder bar = screen.statusBar();
        AnimatedWidget left = bar.leftWidgets.getFirst();
        AnimatedWidget center = bar.centerWidgets.getFirst();
        AnimatedWidget icon = bar.rightWidgets.getLast();
        // The test takes the bottom header as 20 rows high, with the 14-row bar directly above it:
        // 270 - 20 - 14 = 236.
        int barTop = HEIGHT - 20 - 14;
        assertEquals(4, left.getX());
        // Both outer groups keep 4 pixels from the screen's sides.
        assertEquals(WIDTH - 4, icon.getX() + icon.getWidth());
        int rightStart = bar.rightWidgets.getFirst().getX();
        // The gap left of the center group equals the gap right of it, within one pixel, so the
        // center group sits midway between the outer groups.
        assertEquals(center.getX() - (left.getX() + left.getWidth()), rightStart - (center.getX() + center.getWidth()), 1);
        assertTrue(left.getY() >= barTop && left.getY() + left.getHeight() <= barTop + 14);
        // Row 236 belongs to the bar; the bottom row 269 belongs to the header below it.
        assertTrue(bar.isInStatusBarArea(0, barTop) && !bar.isInStatusBarArea(0, HEIGHT - 1), "its strip, not the header's");

        click(icon.getX() + 2, icon.getY() + 2);
        assertEquals(List.of("icon"), ran);

        // A label of about 220 characters in the left group takes more than the bar's width, which
        // forces clipping.
        bar.addLeft(new AnimatedButton.Builder().label("Long label ".repeat(20)).onClick(() -> ran.add("long")).build());
        frames(1);
        click(icon.getX() + 2, icon.getY() + 2);
        assertEquals(List.of("icon", "icon"), ran, "the left group clipped at the right group, which still takes clicks");
        // With the left group running into the right group, the center group is no longer hit by
        // the mouse.
        assertFalse(center.isMouseOver(center.getX() + 1, center.getY() + 1), "no room left for the center group");
    }

    @Test
    void breadcrumbSegmentsCallBackWithTheirPathAndRebuildOnlyOnAChange() {
        List<String> paths = new ArrayList<>();
        // Every clicked segment passes its path, joined with "/", to paths::add.
        showScreen(s -> s.statusBar().addBreadcrumb(List.of("Home", "Docs", "Notes"), paths::add));
        StatusBarBuilder bar = screen.statusBar();
        List<AnimatedWidget> segments = List.copyOf(bar.centerWidgets);
        // Each segment but the last carries its own " > " separator.
        assertEquals(List.of("Home > ", "Docs > ", "Notes"), segments.stream().map(AnimatedWidget::getMessage).toList());

        AnimatedWidget docs = segments.get(1);
        click(docs.getX() + 2, docs.getY() + 2);
        AnimatedWidget last = segments.get(2);
        // The last segment is clicked as well, yet paths gets only the Docs entry, so the last
        // segment calls nothing.
        click(last.getX() + 2, last.getY() + 2);
        assertEquals(List.of("Home/Docs"), paths);

        bar.updateBreadcrumb(List.of("Home", "Docs", "Notes"));
        // An identical list keeps the existing segment widgets.
        assertSame(docs, bar.centerWidgets.get(1), "no change, no rebuild");
        bar.updateBreadcrumb(List.of("Home", "Docs"));
        frames(1);
        assertNotSame(docs, bar.centerWidgets.get(1));
        // A changed list replaces the widgets and takes the old ones off the screen.
        assertFalse(screen.widgets.contains(docs), "the old segments leave the screen");
        click(bar.centerWidgets.getFirst().getX() + 2, bar.centerWidgets.getFirst().getY() + 2);
        assertEquals(List.of("Home/Docs", "Home"), paths, "the rebuilt segments keep the callback");

        bar.clear();
        // The bar's widgets were the only ones on this screen, so clearing the bar leaves it with
        // none.
        assertTrue(screen.widgets.isEmpty());
    }
}
