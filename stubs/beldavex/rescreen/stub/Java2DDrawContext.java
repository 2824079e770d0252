/*
 * Each draw call first resets the Graphics2D to the transform captured at construction. It then
 * clips to the top scissor rectangle and applies the current matrix, so matrix pushes and scissors
 * never pile up inside the Graphics2D itself. Scissors form a stack of rectangles that are already
 * intersected. pushScissorState saves a copy of the whole stack, and popScissorState restores it.
 * Images loaded by identifier go into a static map shared by every context. The matrix stack keeps
 * only 2D translation and scaling, and drops z.
 */
package beldavex.rescreen.stub;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.IMatrixStack;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.util.Identifier;

/**
 * Stand-in for the game client's draw context, which is not rebuilt: draws with Java2D on a
 * Graphics2D (a BufferedImage's or a Swing window's). Fills, text and images go through the matrix
 * stack; scissor rectangles are in the untransformed coordinates the context was made with. The
 * font is a small sans-serif with a line height near 9 units; {@link #TEXT} measures that same font.
 */
public class Java2DDrawContext implements IDrawContext {
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    public static final TextRenderer TEXT = new TextRenderer(text -> (int) Math.ceil(FONT.getStringBounds(text, FRC).getWidth()));
    private static final int ASCENT = Math.round(FONT.getLineMetrics("Hg", FRC).getAscent());
    private static final Map<Identifier, BufferedImage> IMAGES = new HashMap<>();

    private final Graphics2D g;
    private final AffineTransform base;
    private final MatrixStack matrices = new MatrixStack();
    private Deque<Rectangle> scissors = new ArrayDeque<>();
    private final Deque<Deque<Rectangle>> savedScissors = new ArrayDeque<>();

    public Java2DDrawContext(Graphics2D g) {
        this.g = g;
        this.base = g.getTransform();
        g.setFont(FONT);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    private Graphics2D prepare(int argb) {
        g.setTransform(base);
        g.setClip(scissors.peek());
        g.transform(matrices.current);
        g.setColor(new Color(argb, true));
        return g;
    }

    @Override
    public IMatrixStack getMatrices() {
        return matrices;
    }

    @Override
    public void pushScissorState() {
        savedScissors.push(new ArrayDeque<>(scissors));
    }

    @Override
    public void popScissorState() {
        if (!savedScissors.isEmpty()) {
            scissors = savedScissors.pop();
        }
    }

    @Override
    public void clearScissor() {
        scissors.clear();
    }

    // Narrows the clip to the part of the rectangle inside the current one.
    @Override
    public void enableScissor(float x1, float y1, float x2, float y2) {
        int left = Math.round(Math.min(x1, x2));
        int top = Math.round(Math.min(y1, y2));
        Rectangle rect = new Rectangle(left, top, Math.round(Math.max(x1, x2)) - left, Math.round(Math.max(y1, y2)) - top);
        Rectangle current = scissors.peek();
        scissors.push(current == null ? rect : current.intersection(rect));
    }

    @Override
    public boolean scissorsContains(int x, int y) {
        Rectangle current = scissors.peek();
        return current == null || current.contains(x, y);
    }

    @Override
    public void disableScissor() {
        scissors.poll();
    }

    @Override
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        prepare(argb).fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    @Override
    public void fillGradient(int x1, int y1, int x2, int y2, int color1, int color2) {
        fillGradient(x1, y1, x2, y2, color1, color2, false);
    }

    @Override
    public void fillGradient(int x1, int y1, int x2, int y2, int color1, int color2, boolean horizontal) {
        Graphics2D g = prepare(color1);
        g.setPaint(new GradientPaint(x1, y1, new Color(color1, true), horizontal ? x2 : x1, horizontal ? y1 : y2, new Color(color2, true)));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    @Override
    public void fillRoundedRectWithBorders(int x, int y, int width, int height, float roundness, int bgColor, int borderColor, int currentOuterBorderColor) {
        int arc = Math.round(roundness * 2);
        prepare(currentOuterBorderColor).fillRoundRect(x - 1, y - 1, width + 2, height + 2, arc + 2, arc + 2);
        prepare(borderColor).fillRoundRect(x, y, width, height, arc, arc);
        prepare(bgColor).fillRoundRect(x + 1, y + 1, width - 2, height - 2, arc, arc);
    }

    // The colour fading from the first corner toward the opposite one.
    @Override
    public void drawAnimatedCornerGradient(float x1, float y1, float x2, float y2, int color) {
        Graphics2D g = prepare(color);
        g.setPaint(new GradientPaint(x1, y1, new Color(color, true), x2, y2, new Color(color & 0x00FFFFFF, true)));
        g.fill(new Rectangle(Math.round(Math.min(x1, x2)), Math.round(Math.min(y1, y2)), Math.round(Math.abs(x2 - x1)), Math.round(Math.abs(y2 - y1))));
    }

    // y is the top of the line.
    @Override
    public void drawText(String text, int x, int y, int color, boolean shadow) {
        if (text == null || text.isEmpty()) return;
        if (shadow) {
            prepare((color & 0xFF000000) | ((color & 0xFCFCFC) >> 2)).drawString(text, x + 1, y + 1 + ASCENT);
        }
        prepare(color).drawString(text, x, y + ASCENT);
    }

    // The host's item renderer is not rebuilt: an item shows as a plain 16-unit tile.
    @Override
    public void drawItem(Object item, int x, int y, int z) {
        fill(x, y, x + 16, y + 16, 0xFF555A66);
    }

    @Override
    public void drawStyledText(Object text, int x, int y, int color, boolean shadow) {
        drawText(String.valueOf(text), x, y, color, shadow);
    }

    @Override
    public void drawBufferedImage(BufferedImage image, float x, float y, float width, float height) {
        drawImage(image, x, y, width, height, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    @Override
    public void drawPixelArt(BufferedImage image, float x, float y, float width, float height) {
        drawImage(image, x, y, width, height, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    @Override
    public void drawBufferedImage(Identifier id, float x, float y, float width, float height) {
        drawBufferedImage(load(id), x, y, width, height);
    }

    @Override
    public void drawPixelArt(Identifier id, float x, float y, float width, float height) {
        drawPixelArt(load(id), x, y, width, height);
    }

    private void drawImage(BufferedImage image, float x, float y, float width, float height, Object interpolation) {
        if (image == null) return;
        Graphics2D g = prepare(0);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        g.translate(x, y);
        g.scale(width / image.getWidth(), height / image.getHeight());
        g.drawImage(image, 0, 0, null);
    }

    // Images by identifier come from the classpath; a missing one draws nothing.
    private static BufferedImage load(Identifier id) {
        return IMAGES.computeIfAbsent(id, key -> {
            try (InputStream in = Java2DDrawContext.class.getResourceAsStream("/" + key.path())) {
                return in == null ? null : ImageIO.read(in);
            } catch (IOException e) {
                return null;
            }
        });
    }

    @Override
    public void drawInvertedRect(float x1, float y1, float x2, float y2) {
        Graphics2D g = prepare(0xFFFFFFFF);
        g.setXORMode(Color.BLACK);
        g.fill(new Rectangle(Math.round(Math.min(x1, x2)), Math.round(Math.min(y1, y2)), Math.round(Math.abs(x2 - x1)), Math.round(Math.abs(y2 - y1))));
        g.setPaintMode();
    }

    // Java2D draws text at once; there is nothing to batch.
    @Override
    public void beginTextBatch() {
    }

    @Override
    public void endTextBatch() {
    }

    private static class MatrixStack implements IMatrixStack {
        private final Deque<AffineTransform> stack = new ArrayDeque<>();
        private AffineTransform current = new AffineTransform();

        @Override
        public void push() {
            stack.push(new AffineTransform(current));
        }

        @Override
        public void pop() {
            current = stack.pop();
        }

        @Override
        public void translate(float x, float y, float z) {
            current.translate(x, y);
        }

        @Override
        public void scale(float x, float y, float z) {
            current.scale(x, y);
        }
    }
}
