package beldavex.rescreen.theme;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import beldavex.rescreen.config.Config;

/**
 * The dark palette, the named accents and small per-id animated values.
 */
public class ThemeManager {
    // Share of the remaining distance an animated value covers per second at speed 1.
    private static final double ANIMATION_RATE = 10.0;

    private static final Map<ThemeColor, Integer> COLORS = new EnumMap<>(Map.of(
            ThemeColor.innerBackground, 0xFF1E1F24,
            ThemeColor.innerBorder, 0xFF3A3D46,
            ThemeColor.globalOuterBorder, 0xFF0C0D10,
            ThemeColor.text, 0xFFE6E8EE,
            ThemeColor.textDark, 0xFF8A8F9C,
            ThemeColor.inClickableBackground, 0xFF2A2C33
    ));
    private static final Accent DEFAULT_ACCENT = new Accent("default", 0xFF7B8CDE);
    private static final Map<String, Accent> ACCENTS = Map.of(
            "nice", new Accent("nice", 0xFF4CAF7A),
            "danger", new Accent("danger", 0xFFE0565B),
            "calm", new Accent("calm", 0xFF5B9BD5)
    );
    private static final Map<Integer, Float> animatedValues = new HashMap<>();

    public static int getColor(ThemeColor color) {
        return COLORS.get(color);
    }

    public static Accent getAccent(String name) {
        return ACCENTS.getOrDefault(name, DEFAULT_ACCENT);
    }

    public static Accent getDefaultAccent() {
        return DEFAULT_ACCENT;
    }

    /**
     * A value kept per id that moves toward the target each frame; the first call starts it there.
     */
    public static float getAnimatedValue(int id, float target, double speed) {
        Float current = animatedValues.get(id);
        float value = target;
        if (current != null) {
            float step = (float) Math.min(1.0, speed * ANIMATION_RATE * Config.deltaTime);
            value = current + (target - current) * step;
        }
        animatedValues.put(id, value);
        return value;
    }

    /**
     * Plain text in the text colour, clickable text tinted with the accent, turning to the accent
     * while hovered (animated per id); selected text takes the accent.
     */
    public static int getTextColor(int id, boolean hovered, boolean selected, boolean clickable, Accent accent) {
        int accentColor = (accent != null ? accent : DEFAULT_ACCENT).color();
        if (selected) {
            return accentColor;
        }
        int text = getColor(ThemeColor.text);
        int base = clickable ? mix(text, accentColor, 0.3f) : text;
        float hover = getAnimatedValue(id, hovered && clickable ? 1f : 0f, 1.0);
        return mix(base, accentColor, hover);
    }

    // Blends two ARGB colours, channel by channel: t = 0 gives a, t = 1 gives b.
    public static int mix(int a, int b, float t) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            result |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return result;
    }
}
