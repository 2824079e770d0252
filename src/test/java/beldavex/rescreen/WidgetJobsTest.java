/*
 * Tests ItemSelectorWidget and BreadcrumbWidget through the shared harness. It checks how typing
 * filters and ranks items, when a selector closes, the empty message, and scrolling by wheel and
 * scroll bar. For the breadcrumb it checks segment layout, clipping and navigation. Most checks
 * read the text recorded during the last frame, so a frame must be drawn after each change before
 * asserting.
 */
package beldavex.rescreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.widgets.BreadcrumbWidget;
import beldavex.rescreen.ui.widgets.ItemSelectorWidget;

class WidgetJobsTest extends UiTest {
    private static final int KEY_ESCAPE = 256;
    private static final List<String> ITEMS = List.of("Notes", "Select text", "Reset", "Settings", "Sheets", "Set");

    private final List<String> ran = new ArrayList<>();
    private ItemSelectorWidget selector;
    private Screen screen;

    /**
     * Every item logs its own label to ran when chosen. The selector is 150 by 120 and shown at
     * 10,10 during init.
     */
    private void showSelector(boolean embedded, List<String> items) {
        show(screen = new Screen() {
            @Override
            public void init() {
                ItemSelectorWidget.Builder builder = new ItemSelectorWidget.Builder(this).embedded(embedded).size(150, 120);
                for (String item : items) {
                    builder.addItem(item, () -> ran.add(item));
                }
                selector = builder.build();
                addDrawableChild(selector);
                selector.show(10, 10);
            }
        });
    }

    private List<String> drawnItems() {
        // Keeps only item labels: those in ITEMS, or starting with "Item" for the long list. It
        // drops other text such as "No results".
        return texts.stream().filter(t -> t.startsWith("Item") || ITEMS.contains(t)).toList();
    }

    @Test
    void typingNarrowsAndRanksTheItemsAndClickingOneRunsIt() {
        showSelector(false, ITEMS);
        assertEquals(ITEMS, drawnItems());

        type("set");
        // With "set", Set and Settings match as prefixes and Reset as a contiguous run. Sheets and
        // Select text match only scattered letters. Sheets has the letters at positions 0, 2 and
        // 4, a span of 5; Select text has them at 0, 1 and 5, a span of 6. Notes drops out, since
        // its only s is last.
        assertEquals(List.of("Set", "Settings", "Reset", "Sheets", "Select text"), drawnItems(),
                "prefix, the fuller first; then contiguous; then scattered, the tighter first");

        click(40, 40);
        assertEquals(List.of("Set"), ran);
        assertEquals("Set", selector.getSelectedItem());
        assertFalse(selector.isOpen(), "a selector that is not embedded closes on a choice");
        assertNull(screen.getFocusedWidget());
    }

    @Test
    void escapeOrAClickOutsideClosesTheSelectorButNotAnEmbeddedOne() {
        showSelector(false, ITEMS);
        // After escape closes the selector, it is shown again so that the click-outside case
        // starts open.
        key(KEY_ESCAPE);
        assertFalse(selector.isOpen());
        showSelector(false, ITEMS);
        click(300, 200);
        assertFalse(selector.isOpen());

        showSelector(true, ITEMS);
        key(KEY_ESCAPE);
        // The embedded selector is still open after escape, and this click chooses its first item,
        // "Notes".
        click(40, 40);
        assertTrue(selector.isOpen());
        assertEquals(List.of("Notes"), ran);
    }

    @Test
    void nothingMatchingShowsTheEmptyMessage() {
        showSelector(false, ITEMS);
        type("zz");
        assertEquals(List.of(), drawnItems());
        assertTrue(texts.contains("No results"));

        key(259);
        // Two backspaces remove both typed letters.
        key(259);
        assertEquals(ITEMS, drawnItems(), "Backspace widens the filter again");
    }

    @Test
    void theWheelAndTheScrollBarScrollALongList() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            items.add("Item " + i);
        }
        showSelector(false, items);
        assertEquals("Item 0", drawnItems().getFirst());

        manager.mouseScrolled(40, 60, 0, -3);
        frames(20);
        // As the assertion message puts it, 60 is scrolled, with rows of 15 after 6 of padding.
        // Row 3's top is then at 6 + 45 - 60 = -9, still partly drawn, while row 2 ends at -9, out
        // of view.
        assertEquals("Item 3", drawnItems().getFirst(), "60 scrolled: rows of 15 below a 6 padding");

        manager.mouseScrolled(40, 60, 0, 10);
        frames(20);
        // Scrolling up 10 would pass the top, so the offset stops at 0.
        assertEquals("Item 0", drawnItems().getFirst(), "not above the top");

        drag(155, 35, 155, 69);
        frames(20);
        // About 105 pixels scrolled puts row 6's top at 6 + 90 - 105 = -9, still partly drawn,
        // while row 5 ends at -9.
        assertEquals("Item 6", drawnItems().getFirst(), "the thumb moved half its travel: half of 211 scrolled");
    }

    @Test
    void breadcrumbShowsThePathOrItsEndWhenClippedAndNavigatesToAClickedSegment() {
        List<Path> navigated = new ArrayList<>();
        BreadcrumbWidget[] crumb = new BreadcrumbWidget[1];
        show(new Screen() {
            @Override
            public void init() {
                // The builder is given a width of 0 and a height of 20. The height assertion below
                // checks that the 20 is kept.
                crumb[0] = new BreadcrumbWidget.Builder().size(0, 20).path(Path.of("/home/user/docs")).onNavigate(navigated::add).build();
                crumb[0].setPosition(10, 10);
                addDrawableChild(crumb[0]);
            }
        });
        List<String> segments = texts.stream().filter(t -> !t.equals(" > ")).toList();
        assertEquals(List.of("/", "home", "user", "docs"), segments);
        assertEquals(20, crumb[0].getHeight(), "the builder's settings kept");

        // The test takes the root segment as its text width plus 6, followed by the separator's
        // width. The added 4 then lands 4 pixels into "home".
        int homeX = 10 + TextRenderer.tr.getWidth("/") + 6 + TextRenderer.tr.getWidth(" > ") + 4;
        click(homeX, 15);
        assertEquals(List.of(Path.of("/home")), navigated);

        // Three pixels from the widget's right side is on the last segment, which does not
        // navigate.
        click(crumb[0].getX() + crumb[0].getWidth() - 3, 15);
        assertEquals(1, navigated.size(), "the last segment is where we are");

        crumb[0].setRootLabel("Disk", null);
        frames(1);
        assertEquals("Disk", texts.getFirst());
        // The point 12 is on the root segment, now labelled "Disk", and it navigates to the root
        // path "/".
        click(12, 15);
        assertEquals(Path.of("/"), navigated.getLast());

        // The allowed width is "user", " > " and "docs" plus 12, so only the end of the path fits.
        crumb[0].setMaxClipWidth(TextRenderer.tr.getWidth("user") + TextRenderer.tr.getWidth(" > ")
                + TextRenderer.tr.getWidth("docs") + 12);
        frames(10);
        assertEquals(List.of("user", " > ", "docs"), texts, "clipped to its maximum width, the path's end shown");
        click(12, 15);
        // With clipping, the leftmost segment drawn is "user", so a click at 12 navigates to
        // /home/user.
        assertEquals(Path.of("/home/user"), navigated.getLast(), "a click on a segment still shown");

        crumb[0].setPath(null);
        frames(10);
        assertEquals(List.of(), texts, "no path, nothing shown");
    }
}
