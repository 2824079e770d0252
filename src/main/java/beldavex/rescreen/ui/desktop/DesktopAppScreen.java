package beldavex.rescreen.ui.desktop;

import java.awt.image.BufferedImage;

/**
 * What an app's screen tells the desktop: its title and its taskbar icon, as an image or as an
 * icon path (the image wins when both are given).
 */
public interface DesktopAppScreen {
    String getDesktopAppTitle();

    BufferedImage getDesktopAppIcon();

    String getDesktopAppIconPath();
}
