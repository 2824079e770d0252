package beldavex.rescreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import beldavex.rescreen.render.Render;
import beldavex.rescreen.util.SearchUtils;

class FoundationTest {
    @Test
    void fuzzyMatchTakesTheQueryLettersInOrderIgnoringCase() {
        assertTrue(SearchUtils.isFuzzyMatch("Desktop Settings", "DSET"));
        assertTrue(SearchUtils.isFuzzyMatch("Notes", ""));
        assertFalse(SearchUtils.isFuzzyMatch("Notes", "sn"));
        assertFalse(SearchUtils.isFuzzyMatch("Notes", "notess"));
        assertEquals(0, SearchUtils.getMatchScore("Notes", "x"));
    }

    @Test
    void scoreRanksPrefixOverContiguousOverScattered() {
        double prefix = SearchUtils.getMatchScore("Settings", "set");
        double contiguous = SearchUtils.getMatchScore("Reset", "set");
        double tight = SearchUtils.getMatchScore("Sheets", "set");
        double scattered = SearchUtils.getMatchScore("Select text", "set");
        assertTrue(prefix > contiguous, "prefix over contiguous");
        assertTrue(contiguous > tight, "contiguous over scattered");
        assertTrue(tight > scattered, "tighter scattered letters first");
        assertTrue(SearchUtils.getMatchScore("Set", "set") > prefix, "the fuller prefix match first");
    }

    // A bar 100 high over content 400 high: the thumb is 25 high and travels 75 for 300 of scroll.
    @Test
    void scrollBarJumpsOnTheTrackAndDragsTheThumbUntilReleased() {
        UUID id = UUID.randomUUID();
        assertFalse(Render.ScrollBar.handleMousePressed(id, null, 20, 50, 400, 0f, 0, 0, 4, 100), "a press beside the bar");

        assertTrue(Render.ScrollBar.handleMousePressed(id, null, 2, 62, 400, 0f, 0, 0, 4, 100));
        assertFalse(Render.ScrollBar.isDragging(id), "a press on the track jumps");
        assertEquals(200f, Render.ScrollBar.getPendingOffset(id), 0.01f, "the thumb centred on the press");
        assertFalse(Render.ScrollBar.handleMouseReleased());

        Render.ScrollBar.handleMousePressed(id, null, 2, 10, 400, 0f, 0, 0, 4, 100);
        assertTrue(Render.ScrollBar.isDragging(id), "a press on the thumb drags it");
        Render.ScrollBar.handleMouseDragged(id, null, 40, 400, 100);
        assertEquals(120f, Render.ScrollBar.getPendingOffset(id), 0.01f, "the thumb keeps its grip");
        Render.ScrollBar.handleMouseDragged(id, null, 500, 400, 100);
        assertEquals(300f, Render.ScrollBar.getPendingOffset(id), 0.01f, "not past the end");

        assertTrue(Render.ScrollBar.handleMouseReleased());
        assertFalse(Render.ScrollBar.isDragging(id));
        Render.ScrollBar.handleMouseDragged(id, null, 0, 400, 100);
        assertEquals(300f, Render.ScrollBar.getPendingOffset(id), 0.01f, "a drag after the release moves nothing");
    }
}
