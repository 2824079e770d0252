/*
 * Shows a Path as a row of text segments joined by " > ", where each segment carries the
 * cumulative path up to it. buildSegments creates the segments and layoutSegments gives each one
 * an x position and width in content coordinates. Each frame, drawContent animates a clip width
 * toward the content width and scissors drawing to it. A shorter path is held in pendingSegments
 * until the clip has shrunk to the new width and is then swapped in. When the content is wider
 * than the visible clip, it is shifted left so its end stays visible, and hitTest uses the same
 * shift. A left click on any segment but the last runs onSegmentClick, then passes that segment's
 * path to onNavigate.
 */
package beldavex.rescreen.ui.widgets;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

public class BreadcrumbWidget extends AnimatedWidget {
    private static final int DEFAULT_HEIGHT = 14;
    private static final int PADDING_X = 3;
    /**
     * The separator is counted between segments only, never after the last one.
     */
    private static final String SEPARATOR = " > ";

    private final List<Segment> segments = new ArrayList<>();
    private Path path;
    private String rootLabel;
    private Path rootPath;
    private int hoveredIndex = -1;
    /**
     * -1 means not yet initialized; setPath then seeds it with the current content width.
     */
    private float clipWidth = -1f;
    private int contentWidth = 0;
    /**
     * A narrower layout waiting for the clip animation; drawContent copies it into segments once
     * the clip reaches its width.
     */
    private List<Segment> pendingSegments;
    private int pendingContentWidth = 0;
    /**
     * A negative value means there is no cap.
     */
    private int maxClipWidth = -1;
    private Runnable onSegmentClick;
    private Consumer<Path> onNavigate;

    public BreadcrumbWidget(int x, int y, int width, int height, Path path) {
        this(x, y, width, height, "", path);
    }

    public BreadcrumbWidget(int x, int y, int width, int height, String message, Path path) {
        super(x, y, width, height, message);
        this.setCursorHoverReactive(true);
        this.path = path;
        this.transparent = true;
        this.flat = true;
        this.animateElevation = false;
        this.entranceAnimationEnabled = false;
        this.enableHoverColors = false;
        // rebuild adopts the content width only when the current width is 0 or less, so an
        // explicit width is kept.
        this.rebuild();
    }

    public BreadcrumbWidget(Path path) {
        this(0, 0, 0, DEFAULT_HEIGHT, path);
    }

    /**
     * A wider or equal path is applied at once. A narrower one is deferred while the clip is still
     * more than half a pixel wider: with current width 120, next 80 and clip 120, the new segments
     * wait until drawContent has animated the clip down to 80.
     */
    public void setPath(Path path) {
        this.path = path;
        List<Segment> nextSegments = buildSegments(path);
        int nextWidth = layoutSegments(nextSegments);
        int currentWidth = contentWidth;

        if (clipWidth < 0f) {
            clipWidth = currentWidth;
        }

        if (nextWidth < currentWidth && clipWidth > nextWidth + 0.5f) {
            pendingSegments = nextSegments;
            pendingContentWidth = nextWidth;
        } else {
            pendingSegments = null;
            pendingContentWidth = 0;
            segments.clear();
            segments.addAll(nextSegments);
            contentWidth = nextWidth;
        }
    }

    public void setRootLabel(String rootLabel, Path rootPath) {
        // A null or blank label is treated as no label.
        String nextLabel = rootLabel != null && !rootLabel.isBlank() ? rootLabel : null;
        if (Objects.equals(this.rootLabel, nextLabel) && Objects.equals(this.rootPath, rootPath)) {
            return;
        }

        this.rootLabel = nextLabel;
        this.rootPath = rootPath;
        // Re-running the current path rebuilds the root segment with the new label.
        if (this.path != null) {
            setPath(this.path);
        } else {
            this.rebuild();
        }
    }

    public Path getPath() {
        return path;
    }

    public int getHoverSegment() {
        return hoveredIndex;
    }

    public Path getSegmentPath(int index) {
        if (index < 0 || index >= segments.size()) {
            return null;
        }
        return segments.get(index).path;
    }

    public BreadcrumbWidget onSegmentClick(Runnable onSegmentClick) {
        this.onSegmentClick = onSegmentClick;
        return this;
    }

    public BreadcrumbWidget onNavigate(Consumer<Path> onNavigate) {
        this.onNavigate = onNavigate;
        return this;
    }

    public void setMaxClipWidth(int maxClipWidth) {
        this.maxClipWidth = maxClipWidth;
    }

    private void rebuild() {
        segments.clear();
        hoveredIndex = -1;

        // A null or blank path leaves no segments and a width of 0.
        if (path == null) {
            setWidth(0);
            return;
        }

        String raw = path.toString();
        if (raw.isBlank()) {
            setWidth(0);
            return;
        }

        segments.addAll(buildSegments(path));
        contentWidth = layoutSegments(segments);

        if (getWidth() <= 0) {
            setWidth(contentWidth);
            clipWidth = contentWidth;
        }
    }

    private List<Segment> buildSegments(Path path) {
        List<Segment> result = new ArrayList<>();
        if (path == null) return result;
        Path built = null;

        Path root = path.getRoot();
        // With a label, the root segment uses the path's own root, or rootPath for a relative
        // path; a relative path without rootPath gets no root segment.
        if (rootLabel != null && !rootLabel.isBlank()) {
            Path targetRoot = root != null ? root : rootPath;
            if (targetRoot != null) {
                built = targetRoot;
                result.add(new Segment(built, rootLabel));
            }
        } else if (root != null) {
            built = root;
            result.add(new Segment(built, formatRootLabel(root)));
        }

        // Iterating a Path yields name elements without the root, and each one resolves against
        // the previous result: rootPath /home with path docs/x gives (/home), docs (/home/docs)
        // and x (/home/docs/x).
        for (Path part : path) {
            String label = part.toString();
            if (label.isBlank()) {
                continue;
            }
            // With no root yet, the first element starts the chain on its own.
            built = built == null ? Paths.get(label) : built.resolve(label);
            result.add(new Segment(built, label));
        }

        return result;
    }

    /**
     * Each segment is its text width plus PADDING_X on both sides. With text widths 10 and 20 and
     * a separator of 15, segment 0 is at 0 with width 16, segment 1 is at 31 with width 26, and
     * the total is 57.
     */
    private int layoutSegments(List<Segment> segments) {
        int x = 0;
        int separatorWidth = TextRenderer.tr.getWidth(SEPARATOR);
        for (int i = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            segment.startX = x;
            segment.width = TextRenderer.tr.getWidth(segment.label) + PADDING_X * 2;
            x += segment.width;
            if (i < segments.size() - 1) {
                x += separatorWidth;
            }
        }
        return x;
    }

    /**
     * Backslashes become slashes and trailing slashes are trimmed while a lone "/" is kept, so a
     * root of C:\ is shown as C:.
     */
    private String formatRootLabel(Path root) {
        String label = root.toString();
        if (label.isBlank()) {
            return "/";
        }
        label = label.replace('\\', '/');
        while (label.endsWith("/") && label.length() > 1) {
            label = label.substring(0, label.length() - 1);
        }
        if (label.equals("/")) {
            return "/";
        }
        return label;
    }

    private int hitTest(double mouseX, double mouseY, double visibleWidth, float offset) {
        if (segments.isEmpty()) {
            return -1;
        }
        if (mouseX < getX() || mouseX >= getX() + getWidth()) {
            return -1;
        }
        if (mouseY < getY() || mouseY >= getY() + getHeight()) {
            return -1;
        }
        // A negative visibleWidth turns off the clip check; otherwise, points right of the visible
        // part miss.
        if (visibleWidth >= 0 && mouseX >= getX() + visibleWidth) {
            return -1;
        }

        // Adding the offset turns a screen x into a content x, matching the shift applied when
        // drawing.
        double relX = mouseX - getX() + offset;
        for (int i = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            if (relX >= segment.startX && relX < segment.startX + segment.width) {
                // The last segment is never reported, so the current location can be neither
                // hovered nor clicked.
                if (i >= segments.size() - 1) {
                    return -1;
                }
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int baselineY = getY() + (getHeight() - 9) / 2 + 1;
        // Animation keys come from this widget's identity plus fixed offsets, giving the clip and
        // limit animations separate channels per widget.
        int baseId = hashCode() + uuid.hashCode();
        float targetWidth = pendingSegments != null ? pendingContentWidth : contentWidth;
        clipWidth = ThemeManager.getAnimatedValue(baseId + 9142, targetWidth, 1.0);
        if (clipWidth < 0f) {
            clipWidth = 0f;
        }

        // Snapping within half a pixel lets the exact equality check below succeed.
        if (Math.abs(clipWidth - targetWidth) < 0.5f) {
            clipWidth = targetWidth;
        }

        float clipLimit = maxClipWidth;
        if (clipLimit >= 0) {
            clipLimit = ThemeManager.getAnimatedValue(baseId + 9144, clipLimit, 1.0);
            if (Math.abs(clipLimit - maxClipWidth) < 0.5f) {
                clipLimit = maxClipWidth;
            }
        }

        float visibleClipWidth = clipLimit >= 0 ? Math.min(clipWidth, clipLimit) : clipWidth;
        boolean animatingWidth = Math.abs(clipWidth - targetWidth) >= 0.5f;

        // While animating, the widget stays as wide as the larger of the target and the current
        // clip, so shrinking content still fits inside its bounds.
        int desiredLayoutWidth = (int) Math.ceil(Math.max(targetWidth, clipWidth));
        if (desiredLayoutWidth != getWidth()) {
            setWidth(desiredLayoutWidth);
        }

        // Once the animation has settled, pending segments are swapped in and the width is snapped
        // to the target.
        if (clipWidth == targetWidth) {
            if (pendingSegments != null) {
                segments.clear();
                segments.addAll(pendingSegments);
                contentWidth = pendingContentWidth;
                pendingSegments = null;
                pendingContentWidth = 0;
            }
            if (getWidth() != (int) targetWidth) {
                setWidth((int) targetWidth);
            }
        }

        ctx.enableScissor(getX(), getY(), getX() + visibleClipWidth, getY() + getHeight());

        float contentOffset = 0f;
        // The shift is applied only when not animating: with content 200 and visible 150, the
        // offset is 50 and the first 50 pixels scroll out on the left.
        if (!animatingWidth && visibleClipWidth >= 0 && contentWidth > visibleClipWidth) {
            contentOffset = contentWidth - visibleClipWidth;
        }

        hoveredIndex = hitTest(mouseX, mouseY, visibleClipWidth, contentOffset);

        for (int i = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            boolean isLast = i == segments.size() - 1;
            boolean isHover = i == hoveredIndex;
            int segmentX = Math.round(getX() + segment.startX - contentOffset);
            // Segments entirely left of the widget are skipped, and drawing stops at the first
            // segment starting beyond the clip.
            if (segmentX + segment.width <= getX()) {
                continue;
            }
            if (segmentX >= getX() + visibleClipWidth) {
                break;
            }

            int textX = segmentX + PADDING_X;
            // Each segment gets its own color key, based on its index times 31, and is passed its
            // hover state and whether it is not the last segment.
            int segmentColor = ThemeManager.getTextColor(baseId + i * 31, isHover, false, !isLast, accentType);
            ctx.drawText(segment.label, textX, baselineY, segmentColor, false);

            if (!isLast) {
                int separatorX = segmentX + segment.width;
                ctx.drawText(SEPARATOR, separatorX, baselineY, ThemeManager.getColor(ThemeColor.textDark), false);
            }
        }

        ctx.disableScissor();
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button != 0 /* GLFW.GLFW_MOUSE_BUTTON_LEFT */) {
            return;
        }

        // The visible width is recomputed from stored state because a click arrives outside
        // drawing; this uses maxClipWidth directly instead of the animated limit.
        float effectiveClipWidth = clipWidth < 0 ? getWidth() : Math.min(clipWidth, getWidth());
        if (maxClipWidth >= 0) {
            effectiveClipWidth = Math.min(effectiveClipWidth, maxClipWidth);
        }
        int targetContentWidth = pendingSegments != null ? pendingContentWidth : contentWidth;
        boolean animatingWidth = Math.abs(clipWidth - targetContentWidth) >= 0.5f;
        float contentOffset = 0f;
        if (!animatingWidth && effectiveClipWidth >= 0 && contentWidth > effectiveClipWidth) {
            contentOffset = contentWidth - effectiveClipWidth;
        }

        int index = hitTest(mouseX, mouseY, effectiveClipWidth, contentOffset);
        if (index < 0) {
            return;
        }

        // hoveredIndex is set first so getHoverSegment reports the clicked segment inside the
        // callbacks, and onSegmentClick runs before onNavigate.
        hoveredIndex = index;
        if (onSegmentClick != null) {
            onSegmentClick.run();
        }
        if (onNavigate != null) {
            onNavigate.accept(segments.get(index).path);
        }
    }

    public static class Builder extends AnimatedWidget.Builder<BreadcrumbWidget, Builder> {
        private Path path;
        private Runnable onSegmentClick;
        private Consumer<Path> onNavigate;

        public Builder() {
            // The widget is created with a null path and filled in by build.
            super(new BreadcrumbWidget(0, 0, 0, DEFAULT_HEIGHT, null));
        }

        public Builder path(Path path) {
            this.path = path;
            return this;
        }

        public Builder onClick(Runnable onSegmentClick) {
            this.onSegmentClick = onSegmentClick;
            return this;
        }

        public Builder onNavigate(Consumer<Path> onNavigate) {
            this.onNavigate = onNavigate;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public BreadcrumbWidget build() {
            BreadcrumbWidget w = widget;
            // Setting path directly and calling rebuild skips the pending-width animation in
            // setPath; the width becomes the content width only if it is still 0 or less.
            w.path = path;
            w.rebuild();
            w.onSegmentClick = this.onSegmentClick;
            w.onNavigate = this.onNavigate;
            return w;
        }
    }

    /**
     * startX and width are written by layoutSegments and are relative to the start of the content.
     */
    private static class Segment {
        final Path path;
        final String label;
        int startX;
        int width;

        Segment(Path path, String label) {
            this.path = path;
            this.label = label;
        }
    }
}
