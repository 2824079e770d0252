/*
 * Static drawing helpers. The border methods build 1-px borders from four fills. The scroll bar
 * keeps its state per caller id in a static map. Callers pass the same geometry to render and to
 * the mouse handlers. A press records the track top and either a grab offset, which starts a drag,
 * or a jump target. Each drag then recomputes the target from the pointer, and the caller applies
 * whatever getPendingOffset returns. A single static id marks the bar being dragged, so only one
 * drag runs at a time, and handleMouseReleased clears it.
 */
package beldavex.rescreen.render;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

public class Render {
    // A 1-px border just inside the rectangle.
    public static void drawInnerBorder(IDrawContext ctx, int x, int y, int width, int height, int color) {
        ctx.fill(x, y, x + width, y + 1, color);
        ctx.fill(x, y + height - 1, x + width, y + height, color);
        // The side strips run from y + 1 to y + height - 1, so the corner pixels already filled by
        // the rows are not drawn twice.
        ctx.fill(x, y + 1, x + 1, y + height - 1, color);
        ctx.fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // A 1-px border just outside the rectangle.
    public static void drawOuterBorder(IDrawContext ctx, int x, int y, int width, int height, int color) {
        // Grows the box by one pixel on every side, e.g. x - 1 and width + 2.
        drawInnerBorder(ctx, x - 1, y - 1, width + 2, height + 2, color);
    }

    /**
     * A vertical scroll bar whose state is kept per widget id: a press on the track jumps there,
     * a press on the thumb drags it, and the offset it asks for waits in getPendingOffset.
     */
    public static class ScrollBar {
        /**
         * Lower bound on thumb height, so the thumb stays grabbable over very long content.
         */
        private static final int MIN_THUMB = 8;
        /**
         * Keyed by the caller's widget id; an entry is created on the first press inside that bar.
         */
        private static final Map<UUID, State> states = new HashMap<>();
        /**
         * Id of the bar being dragged, or null. It is shared by all bars.
         */
        private static UUID dragging;

        private static class State {
            /**
             * The last offset this bar asked for, read back through getPendingOffset.
             */
            float pendingOffset;
            /**
             * Track top recorded at press time, because drag events carry no bar position.
             */
            int trackY;
            /**
             * Distance from the thumb top to the press point, so the thumb does not jump under the
             * pointer.
             */
            int grabY;
        }

        public static void render(UUID id, IDrawContext ctx, Object style, int mouseX, int mouseY, int contentHeight,
                                  float scrollOffset, int x, int y, int width, int height) {
            int thumbH = thumbHeight(contentHeight, height);
            int thumbY = y + thumbTop(contentHeight, scrollOffset, height, thumbH);
            // The thumb stays highlighted during its drag even when the pointer leaves it.
            boolean hot = isDragging(id) || (mouseX >= x && mouseX < x + width && mouseY >= thumbY && mouseY < thumbY + thumbH);
            ctx.fill(x, y, x + width, y + height, ThemeManager.getColor(ThemeColor.globalOuterBorder));
            ctx.fill(x, thumbY, x + width, thumbY + thumbH, ThemeManager.getColor(hot ? ThemeColor.textDark : ThemeColor.innerBorder));
        }

        public static boolean handleMousePressed(UUID id, Object style, int mouseX, int mouseY, int contentHeight,
                                                 float scrollOffset, int x, int y, int width, int height) {
            if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) {
                // A press outside the bar returns false, so the caller can hand the click on.
                return false;
            }
            State state = states.computeIfAbsent(id, k -> new State());
            state.trackY = y;
            int thumbH = thumbHeight(contentHeight, height);
            int thumbY = y + thumbTop(contentHeight, scrollOffset, height, thumbH);
            if (mouseY >= thumbY && mouseY < thumbY + thumbH) {
                state.grabY = mouseY - thumbY;
                // A press on the thumb keeps the current offset until the pointer moves.
                state.pendingOffset = scrollOffset;
                dragging = id;
            } else {
                // A press on the track centres the thumb on the pointer. With track 0..100 and
                // content 400, the thumb is 25; a press at 60 gives a thumb top of 48, and 300 *
                // 48 / 75 = 192.
                state.pendingOffset = offsetFor(mouseY - y - thumbH / 2, contentHeight, height, thumbH);
            }
            return true;
        }

        public static void handleMouseDragged(UUID id, Object style, int mouseY, int contentHeight, int visibleHeight) {
            State state = states.get(id);
            // Ignores drags that did not start on this bar's thumb.
            if (!isDragging(id) || state == null) {
                return;
            }
            int thumbH = thumbHeight(contentHeight, visibleHeight);
            // Subtracting grabY keeps the grabbed point under the pointer.
            state.pendingOffset = offsetFor(mouseY - state.grabY - state.trackY, contentHeight, visibleHeight, thumbH);
        }

        // True when the release ended a drag.
        public static boolean handleMouseReleased() {
            boolean wasDragging = dragging != null;
            dragging = null;
            return wasDragging;
        }

        public static boolean isDragging(UUID id) {
            // A null id never matches, even when no drag is active.
            return id != null && id.equals(dragging);
        }

        public static float getPendingOffset(UUID id) {
            State state = states.get(id);
            // A bar that has never been pressed reports 0.
            return state == null ? 0f : state.pendingOffset;
        }

        private static int thumbHeight(int contentHeight, int visibleHeight) {
            if (contentHeight <= visibleHeight) {
                // When the content fits, the thumb fills the whole track.
                return visibleHeight;
            }
            // The thumb is visible squared over content, clamped between MIN_THUMB and the track.
            // For visible 100 and content 2000 that is 5, raised to 8.
            return Math.min(visibleHeight, Math.max(MIN_THUMB, visibleHeight * visibleHeight / contentHeight));
        }

        private static int thumbTop(int contentHeight, float scrollOffset, int visibleHeight, int thumbH) {
            int maxScroll = contentHeight - visibleHeight;
            if (maxScroll <= 0) {
                return 0;
            }
            // Maps the scroll fraction onto the track space below the thumb. For content 400,
            // visible 100, thumb 25 and offset 150, this gives 75 * 0.5 = 37.5, which rounds to
            // 38.
            return Math.round((visibleHeight - thumbH) * Math.clamp(scrollOffset / maxScroll, 0f, 1f));
        }

        private static float offsetFor(int thumbTop, int contentHeight, int visibleHeight, int thumbH) {
            int travel = visibleHeight - thumbH;
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            // There is no travel when the thumb fills the track; returning 0 avoids dividing by
            // zero.
            if (travel <= 0) {
                return 0f;
            }
            // The inverse of thumbTop: the thumb position as a fraction of the travel, times the
            // maximum scroll.
            return maxScroll * Math.clamp((float) thumbTop / travel, 0f, 1f);
        }
    }
}
