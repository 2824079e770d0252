/*
 * Edits a one-line string with a caret index between characters, from 0 to the text's length. Keys
 * and typed characters only act while the field is focused; drawContent clips to the field, draws
 * the placeholder or the text, and places a blinking caret by measuring the text before it with
 * TextRenderer.tr.
 */
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

/**
 * A one-line text field: typing inserts at the caret, Backspace deletes before it, Left and Right
 * move it, Escape runs onEscape. onChange runs after each edit.
 */
public class TextInputWidget extends AnimatedWidget {
    static final int KEY_ESCAPE = 256;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int PADDING_X = 3;
    /**
     * The caret shows in alternate 500 ms slices of wall-clock time, not of frame time.
     */
    private static final long CARET_BLINK_MS = 500;

    public String placeholder = "";
    public Runnable onChange;
    public Runnable onEscape;

    private String text = "";
    private int caret;

    public TextInputWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
        // A plain rectangle whose colour doesn't change under the mouse.
        this.enableHoverColors = false;
        this.roundedCorners = false;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // The caret moves to the end; onChange is not run for this.
        this.caret = text.length();
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int textX = getX() + PADDING_X;
        // Centres a 9 px text line; a field 20 high puts the text 6 px below its top.
        int textY = getY() + (getHeight() - 9) / 2 + 1;
        ctx.enableScissor(getX(), getY(), getX() + getWidth(), getY() + getHeight());
        // The placeholder only shows while unfocused, so a focused empty field shows just the
        // caret.
        if (text.isEmpty() && !isFocused()) {
            ctx.drawText(placeholder, textX, textY, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
        } else {
            ctx.drawText(text, textX, textY, textColor, Config.shadow);
        }
        if (isFocused() && (System.currentTimeMillis() / CARET_BLINK_MS) % 2 == 0) {
            // The caret sits after the measured prefix: with "abc" and caret 2 it is placed after
            // the width of "ab".
            int caretX = textX + TextRenderer.tr.getWidth(text.substring(0, caret));
            ctx.fill(caretX, textY - 1, caretX + 1, textY + 9, textColor);
        }
        ctx.disableScissor();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused()) return false;
        // Handled keys return true, others false so the host can route them on; Escape counts as
        // handled even without onEscape.
        switch (keyCode) {
            case KEY_ESCAPE -> {
                if (onEscape != null) onEscape.run();
            }
            case KEY_BACKSPACE -> {
                if (caret > 0) {
                    // Removes the character before the caret: "abc" with caret 2 becomes "ac" with
                    // caret 1.
                    text = text.substring(0, caret - 1) + text.substring(caret);
                    caret--;
                    changed();
                }
            }
            // Caret moves are clamped to the text and don't run onChange.
            case KEY_LEFT -> caret = Math.max(0, caret - 1);
            case KEY_RIGHT -> caret = Math.min(text.length(), caret + 1);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        // Control characters are refused, so only printable input edits the text.
        if (!isFocused() || Character.isISOControl(chr)) return false;
        text = text.substring(0, caret) + chr + text.substring(caret);
        caret++;
        changed();
        return true;
    }

    private void changed() {
        if (onChange != null) onChange.run();
    }
}
