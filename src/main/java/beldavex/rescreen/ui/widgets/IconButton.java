/*
 * Draws an optional underline in the accent colour, an icon vertically centred at the left, and
 * the label after the icon. When both an in-memory image and an icon resource are set, the image
 * is drawn. When autoWidthOnTextChange is on, each setMessage refits the width to the icon and
 * text, never narrower than the height. The builder writes fields directly, so settings such as
 * icon size change no width until the next setMessage.
 */
package beldavex.rescreen.ui.widgets;

import java.awt.image.BufferedImage;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.util.Identifier;

/**
 * A button with an icon (an image, or an image resource) and an optional label after it. When
 * selectable and selected it is drawn in its accent.
 */
public class IconButton extends AnimatedWidget {
    private static final int TEXT_PADDING = 4;
    private static final int DEFAULT_HEIGHT = 14;

    private BufferedImage image;
    private Identifier icon;
    private int iconSize = 12;
    private int iconPadding = 2;
    /**
     * Off by default, so the width stays at the square DEFAULT_HEIGHT unless it is set otherwise.
     */
    private boolean autoWidthOnTextChange;
    private boolean scissorText;
    private boolean selected;

    public IconButton() {
        super(0, 0, DEFAULT_HEIGHT, DEFAULT_HEIGHT, "");
    }

    @Override
    public void setMessage(String message) {
        super.setMessage(message);
        if (autoWidthOnTextChange) {
            setWidth(fittedWidth());
        }
    }

    private boolean hasIcon() {
        return image != null || icon != null;
    }

    private int fittedWidth() {
        // With a 12 px icon and padding 2, the icon part is 16. A 30 px label then adds 34 for a
        // total of 50. The same label with no icon gives 38. An icon alone gives max(14, 16) = 16,
        // and with neither the width is the height, 14.
        int iconPart = hasIcon() ? iconSize + iconPadding * 2 : 0;
        int textWidth = TextRenderer.tr.getWidth(getMessage());
        // With an icon, the text gets one TEXT_PADDING after it, since iconPadding already
        // separates it from the icon; without an icon it is padded on both sides.
        int textPart = textWidth > 0 ? textWidth + TEXT_PADDING * (hasIcon() ? 1 : 2) : 0;
        return Math.max(getHeight(), iconPart + textPart);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setAccent(Accent accent) {
        this.accentType = accent;
    }

    protected void setIcon(Identifier icon) {
        this.icon = icon;
    }

    protected void setIconLayout(int iconSize, int iconPadding) {
        this.iconSize = iconSize;
        this.iconPadding = iconPadding;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        boolean showSelected = selectable && selected;
        // The selection mark is a 1 px line one pixel above the bottom edge, inset 1 px from each
        // side. It is drawn only when the button is also selectable.
        if (showSelected) {
            ctx.fill(getX() + 1, getY() + getHeight() - 2, getX() + getWidth() - 1, getY() + getHeight() - 1, accentType.color());
        }

        // Without an icon, the text starts TEXT_PADDING from the left edge.
        int textX = getX() + TEXT_PADDING;
        if (hasIcon()) {
            int iconX = getX() + iconPadding;
            int iconY = getY() + (getHeight() - iconSize) / 2;
            if (image != null) {
                ctx.drawBufferedImage(image, iconX, iconY, iconSize, iconSize);
            } else {
                ctx.drawBufferedImage(icon, iconX, iconY, iconSize, iconSize);
            }
            // With the defaults, the text starts at getX() + 2 + 12 + 2 = getX() + 16.
            textX = iconX + iconSize + iconPadding;
        }

        String label = getMessage();
        // An icon-only button stops here, after drawing its icon.
        if (label == null || label.isEmpty()) return;
        // Clipping to the button is optional, so a label longer than the button overflows unless
        // scissorText is set.
        if (scissorText) {
            ctx.enableScissor(getX(), getY(), getX() + getWidth(), getY() + getHeight());
        }
        // The colour depends on the hover, selected and active states and the accent, and is keyed
        // by the hash of this widget's uuid.
        int color = ThemeManager.getTextColor(uuid.hashCode(), isHovered(), showSelected, active, accentType);
        ctx.drawText(label, textX, getY() + (getHeight() - 9) / 2 + 1, color, Config.shadow);
        if (scissorText) {
            ctx.disableScissor();
        }
    }

    public static class Builder extends AnimatedWidget.Builder<IconButton, Builder> {
        public Builder() {
            super(new IconButton());
        }

        @Override
        protected Builder self() {
            return this;
        }

        /**
         * These setters change fields only; none of them refits the width.
         */
        public Builder iconSize(int iconSize) {
            widget.iconSize = iconSize;
            return this;
        }

        public Builder iconPadding(int iconPadding) {
            widget.iconPadding = iconPadding;
            return this;
        }

        public Builder autoWidthOnTextChange(boolean autoWidth) {
            widget.autoWidthOnTextChange = autoWidth;
            return this;
        }

        public Builder scissorText(boolean scissorText) {
            widget.scissorText = scissorText;
            return this;
        }

        public Builder image(BufferedImage image) {
            widget.image = image;
            return this;
        }

        public Builder imagePath(String path) {
            widget.icon = Identifier.icon(path);
            return this;
        }
    }
}
