package beldavex.rescreen.config;

public class Config {
    // Seconds the last frame took; ScreenManager sets it before each frame.
    public static float deltaTime = 0f;
    // Rates (per second) at which side panels open and lists scroll toward their targets.
    public static float globalExpandSpeed = 12f;
    public static float globalScrollSpeed = 14f;
    // Screens run inside movable windows with a taskbar.
    public static boolean desktopMode = false;
    public static boolean shadow = false;
}
