/*
 * Builds a desktop-mode ReScreen and opens it in a host window when run. init fills a left side
 * panel with an embedded item selector, sets up a bottom taskbar with an Apps toggle and a pinned
 * Notes icon, and adds a status bar with a breadcrumb. Choosing Notes opens a NotesScreen in a
 * window through the screen manager's desktop windows overlay. Choosing About shows a small popup
 * near the screen centre.
 */
package beldavex.rescreen.example;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.stub.HostWindow;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.desktop.DesktopAppScreen;
import beldavex.rescreen.ui.desktop.DesktopTaskbarHelper;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.SidePanel;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.ItemSelectorWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;

/**
 * A desktop: the bottom header is the taskbar with the Notes app pinned, the status bar shows a
 * breadcrumb, the Apps side panel lists the apps, and About opens a popup.
 */
public class DesktopExample extends ReScreen {
    public static void main(String[] args) {
        // Set first: ScreenManager.setScreen reads this flag when a screen is shown, and only
        // creates the desktop windows overlay that openNotes uses when it is true.
        Config.desktopMode = true;
        new HostWindow("ReScreen desktop", 1440, 800, 2).show(new DesktopExample());
    }

    @Override
    public void init() {
        // Notes uses a static method so the same action can be handed to the taskbar pin further
        // down.
        ItemSelectorWidget apps = new ItemSelectorWidget.Builder(this)
                .embedded(true)
                .addItem("Notes", DesktopExample::openNotes)
                .addItem("About", this::showAbout)
                .build();
        apps.openEmbedded();
        // The panel is kept so the Apps button can toggle it, and so its height can be fitted once
        // the taskbar and status bar sizes are known.
        SidePanel appsPanel = addSidePanel("apps").left().width(170).addWidget(apps);

        HeaderBuilder taskbar = header();
        // With BOTTOM, ScreenManager.getDesktopWorkArea shortens the window area by the header
        // size but leaves its top at 0.
        taskbar.position = HeaderBuilder.Position.BOTTOM;
        IconButton notesButton = new IconButton.Builder()
                .size(18, 18)
                .iconSize(16)
                .iconPadding(2)
                .autoWidthOnTextChange(true)
                .image(NotesScreen.ICON)
                .build();
        taskbar.leftButtons.add(new AnimatedButton.Builder().label("Apps").onClick(appsPanel::toggle).size(30, 16).build());
        taskbar.leftButtons.add(notesButton);
        taskbar.build();
        // The count is read after both buttons are added, so it is 2 here.
        DesktopTaskbarHelper helper = new DesktopTaskbarHelper(this, taskbar, taskbar.leftButtons.size());
        helper.attach();
        // The id given here is the same one each NotesScreen returns from getDesktopAppId.
        helper.pinApp(NotesScreen.APP_ID, notesButton, DesktopExample::openNotes, "Notes");

        // The callback splits the chosen path on "/", so "Home/Documents" shows the two crumbs
        // Home and Documents.
        statusBar().addLeft("ReScreen").addBreadcrumb(List.of("Home", "Documents", "Notes"),
                path -> statusBar().updateBreadcrumb(List.of(path.split("/"))));
        // The panel spans the space between the two bands: the screen height minus the taskbar and
        // the status bar.
        appsPanel.height(height - taskbar.headerSize - statusBar().getStatusBarSize());
    }

    private static void openNotes() {
        // The overlay getter returns null outside desktop mode, which is why main sets the flag.
        ScreenManager.getInstance().getDesktopWindowsOverlay().openWindow(new NotesScreen());
    }

    private void showAbout() {
        // The x offset is half the 140 width, so the popup is centred horizontally.
        PopupWidget about = new PopupWidget(width / 2 - 70, height / 2 - 30, 140, 44);
        // An inactive button serves as a plain label.
        about.addWidget(new AnimatedButton.Builder().label("ReScreen example").active(false).build());
        // The Close action uses a method reference bound to this popup, so it hides only this
        // popup.
        about.addWidget(new AnimatedButton.Builder().label("Close").onClick(about::hide).build());
        about.show();
    }

    // The app that opens in windows: one note per window.
    static class NotesScreen extends Screen implements DesktopAppScreen {
        static final String APP_ID = "notes";
        /**
         * Drawn once when the class loads, and shared by every Notes window.
         */
        static final BufferedImage ICON = drawIcon();

        @Override
        public void init() {
            TextInputWidget note = new TextInputWidget(8, 8, 160, 14);
            note.placeholder = "Type a note...";
            addDrawableChild(note);
        }

        @Override
        public String getDesktopAppId() {
            return APP_ID;
        }

        @Override
        public String getDesktopAppTitle() {
            return "Notes";
        }

        @Override
        public BufferedImage getDesktopAppIcon() {
            return ICON;
        }

        @Override
        public String getDesktopAppIconPath() {
            // No path is needed, because getDesktopAppIcon already returns an image.
            return null;
        }

        private static BufferedImage drawIcon() {
            // A 16 by 16 image with alpha, so pixels left unpainted stay transparent.
            BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = icon.createGraphics();
            g.setColor(new Color(0xF2C94C));
            g.fillRect(2, 1, 12, 14);
            g.setColor(new Color(0x6B5B2E));
            // Rules go at y = 4, 7, 10 and 13: four 8-pixel lines inside the 12 by 14 page drawn
            // at (2, 1).
            for (int y = 4; y < 14; y += 3) {
                g.fillRect(4, y, 8, 1);
            }
            // Frees the graphics context once drawing is done.
            g.dispose();
            return icon;
        }
    }
}
