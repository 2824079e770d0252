package beldavex.rescreen.render;

import java.util.function.ToIntFunction;

/**
 * Text metrics. The host hands its measurer in by setting {@link #tr} before any widget is made.
 */
public class TextRenderer {
    public static TextRenderer tr;

    private final ToIntFunction<String> measurer;

    public TextRenderer(ToIntFunction<String> measurer) {
        this.measurer = measurer;
    }

    public int getWidth(String text) {
        return text == null || text.isEmpty() ? 0 : measurer.applyAsInt(text);
    }
}
