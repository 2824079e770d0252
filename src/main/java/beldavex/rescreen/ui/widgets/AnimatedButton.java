/*
 * Draws a centred label and, only while active, the inherited background. Each setMessage resizes
 * the width to the label plus 4 px on each side, until a call to setSize turns that off for good.
 */
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;

/**
 * A button with a centred label. Its width follows the label unless it was sized; an inactive
 * one is a plain label.
 */
public class AnimatedButton extends AnimatedWidget {
    private static final int PADDING_X = 4;
    private static final int DEFAULT_HEIGHT = 12;

    private boolean fitToText = true;

    public AnimatedButton() {
        super(0, 0, PADDING_X * 2, DEFAULT_HEIGHT, "");
    }

    @Override
    public void setMessage(String message) {
        super.setMessage(message);
        if (fitToText) {
            // A label 30 px wide gives a width of 38.
            setWidth(TextRenderer.tr.getWidth(message) + PADDING_X * 2);
        }
    }

    @Override
    public void setSize(int width, int height) {
        // Any explicit size, even one set through a builder, stops all later width fitting.
        fitToText = false;
        super.setSize(width, height);
    }

    @Override
    protected void drawBackground(IDrawContext ctx) {
        if (active) {
            super.drawBackground(ctx);
        }
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        String label = getMessage();
        if (label == null || label.isEmpty()) return;
        int textX = getX() + (getWidth() - TextRenderer.tr.getWidth(label)) / 2;
        int textY = getY() + (getHeight() - 9) / 2 + 1;
        ctx.drawText(label, textX, textY, textColor, Config.shadow);
    }

    public static class Builder extends AnimatedWidget.Builder<AnimatedButton, Builder> {
        public Builder() {
            super(new AnimatedButton());
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
