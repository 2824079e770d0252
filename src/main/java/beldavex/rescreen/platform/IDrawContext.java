package beldavex.rescreen.platform;

import java.awt.image.BufferedImage;

import beldavex.rescreen.util.Identifier;

/**
 * What the host draws with. Drawing goes through the matrix stack; scissor rectangles are in
 * untransformed screen coordinates. enableScissor narrows the current clip and disableScissor
 * undoes the last one; push/popScissorState save and restore the whole clip state.
 */
public interface IDrawContext {
    IMatrixStack getMatrices();

    void pushScissorState();

    void popScissorState();

    void clearScissor();

    void enableScissor(float x1, float y1, float x2, float y2);

    boolean scissorsContains(int x, int y);

    void disableScissor();

    // Fills the rectangle between the corners (x1, y1) and (x2, y2).
    void fill(int x1, int y1, int x2, int y2, int argb);

    void fillGradient(int x1, int y1, int x2, int y2, int color1, int color2);

    void fillGradient(int x1, int y1, int x2, int y2, int color1, int color2, boolean horizontal);

    void fillRoundedRectWithBorders(int x, int y, int width, int height, float roundness, int bgColor, int borderColor, int currentOuterBorderColor);

    void drawAnimatedCornerGradient(float x1, float y1, float x2, float y2, int color);

    void drawText(String text, int x, int y, int color, boolean shadow);

    void drawItem(Object item, int x, int y, int z);

    void drawStyledText(Object text, int x, int y, int color, boolean shadow);

    void drawBufferedImage(BufferedImage image, float x, float y, float width, float height);

    void drawPixelArt(BufferedImage image, float x, float y, float width, float height);

    void drawBufferedImage(Identifier id, float x, float y, float width, float height);

    void drawPixelArt(Identifier id, float x, float y, float width, float height);

    void drawInvertedRect(float x1, float y1, float x2, float y2);

    void beginTextBatch();

    void endTextBatch();
}
