package beldavex.rescreen.ui.rescreen;

import java.util.ArrayList;
import java.util.List;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

/**
 * A screen built from a header band, a status bar and side panels. It makes, lays out, draws and
 * feeds them; side panels see each mouse event before the rest of the screen.
 */
public class ReScreen extends Screen {
    public HeaderBuilder headerBuilder;
    public TabsManager tabsManager;

    public StatusBarBuilder statusBar;
    private final List<SidePanel> sidePanels = new ArrayList<>();

    public interface TabsManager {
        void updateLayout();
    }

    // The header band, made on first use; its build() puts its buttons on the screen.
    public HeaderBuilder header() {
        if (headerBuilder == null) {
            headerBuilder = new HeaderBuilder(this);
        }
        return headerBuilder;
    }

    // The status bar, made on first use; it sits above a bottom header band.
    public StatusBarBuilder statusBar() {
        if (statusBar == null) {
            statusBar = new StatusBarBuilder(this);
        }
        return statusBar;
    }

    public SidePanel addSidePanel(String id) {
        SidePanel panel = new SidePanel(this, id, null);
        sidePanels.add(panel);
        return panel;
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        if (headerBuilder != null) {
            headerBuilder.requestLayoutUpdate();
        }
    }

    @Override
    public void renderHandler(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        for (SidePanel panel : sidePanels) {
            panel.update();
        }
        if (headerBuilder != null) {
            headerBuilder.updateButtonPositions();
        }
        if (statusBar != null) {
            statusBar.build();
        }
        super.renderHandler(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void renderBackground(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        super.renderBackground(ctx, mouseX, mouseY, delta);
        if (!ScreenManager.getInstance().isDesktopSuperScreen(this)) {
            renderBands(ctx);
        }
        for (SidePanel panel : sidePanels) {
            panel.renderHeader(ctx);
        }
    }

    // The header band and the status bar; the desktop's own screen has them drawn above its windows.
    public void renderBands(IDrawContext ctx) {
        if (headerBuilder != null && headerBuilder.visible) {
            int y = headerBuilder.bandY();
            ctx.fill(0, y, width, y + headerBuilder.headerSize, ThemeManager.getColor(ThemeColor.inClickableBackground));
            Render.drawInnerBorder(ctx, 0, y, width, headerBuilder.headerSize, ThemeManager.getColor(ThemeColor.innerBorder));
        }
        if (statusBar != null) {
            statusBar.render(ctx);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (SidePanel panel : sidePanels) {
            if (panel.mouseClicked(mouseX, mouseY, button)) {
                setFocusedWidget(panel.container());
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        for (SidePanel panel : sidePanels) {
            if (panel.mouseReleased(mouseX, mouseY, button)) return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        for (SidePanel panel : sidePanels) {
            if (panel.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (SidePanel panel : sidePanels) {
            if (panel.mouseScrolled(mouseX, mouseY, verticalAmount)) return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * A band of buttons at the top or bottom of its screen, or the header of a side panel, which
     * lays those buttons out itself.
     */
    public static class HeaderBuilder {
        private static final int PADDING = 5;

        public enum Position { TOP, BOTTOM }

        private final ReScreen screen;
        public Position position = Position.TOP;
        public int headerSize = 20;
        public boolean visible = true;
        public final List<AnimatedWidget> leftButtons = new ArrayList<>();
        public final List<AnimatedWidget> rightButtons = new ArrayList<>();
        private boolean layoutRequested = true;

        public HeaderBuilder(ReScreen screen) {
            this.screen = screen;
        }

        int bandY() {
            return position == Position.BOTTOM ? screen.height - headerSize : 0;
        }

        public void requestLayoutUpdate() {
            layoutRequested = true;
        }

        // The desktop's own screen keeps its header buttons on the desktop UI overlay, above the windows.
        private Screen host() {
            ScreenManager manager = ScreenManager.getInstance();
            Screen overlay = manager.getDesktopUiOverlay();
            return manager.isDesktopSuperScreen(screen) && overlay != null ? overlay : screen;
        }

        // Puts the buttons on the screen.
        public void build() {
            Screen host = host();
            for (AnimatedWidget button : buttons()) {
                if (!host.widgets.contains(button)) {
                    host.addDrawableChild(button);
                }
            }
            requestLayoutUpdate();
        }

        public void clearHeaderWidgets() {
            Screen host = host();
            for (AnimatedWidget button : buttons()) {
                host.remove(button);
            }
        }

        private List<AnimatedWidget> buttons() {
            List<AnimatedWidget> all = new ArrayList<>(leftButtons);
            all.addAll(rightButtons);
            return all;
        }

        // Lays the buttons out in the screen's band when asked to; a side panel's header is left to its panel.
        public void updateButtonPositions() {
            if (!layoutRequested || screen.headerBuilder != this) return;
            layoutRequested = false;
            int y = bandY();
            int leftX = PADDING;
            for (AnimatedWidget widget : leftButtons) {
                if (widget.visible) {
                    widget.setPosition(leftX, y + (headerSize - widget.getHeight()) / 2);
                    leftX += widget.getWidth() + PADDING;
                }
            }
            int rightX = screen.width - PADDING;
            for (AnimatedWidget widget : rightButtons) {
                if (widget.visible) {
                    rightX -= widget.getWidth();
                    widget.setPosition(rightX, y + (headerSize - widget.getHeight()) / 2);
                    rightX -= PADDING;
                }
            }
        }
    }
}
