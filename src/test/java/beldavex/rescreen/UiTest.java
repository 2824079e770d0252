/*
 * Each test gets a headless host around ScreenManager. Every frame is rendered into an ARGB image
 * through a Java2DDrawContext that also records the text it draws. The input helpers pass events
 * to the manager the way a host would and then draw a frame, so assertions see the state after the
 * event. startHost resets the text renderer, desktop mode and size before each test, so tests do
 * not depend on the settings an earlier test left.
 */
package beldavex.rescreen;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.stub.Java2DDrawContext;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;

/**
 * Drives ScreenManager as the host does, headless: frames drawn on an image, input events.
 */
abstract class UiTest {
    static final int WIDTH = 480;
    static final int HEIGHT = 270;
    /**
     * Each frame advances animations by 0.05 seconds, so thirty frames are 1.5 seconds and forty
     * are two.
     */
    static final float FRAME_SECONDS = 0.05f;

    final ScreenManager manager = ScreenManager.getInstance();
    final BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
    // The text drawn in the last frame, in drawing order.
    final List<String> texts = new ArrayList<>();
    /**
     * Passed to render as the mouse position. It starts at -1,-1, outside the image, until a
     * helper moves it.
     */
    int mouseX = -1;
    int mouseY = -1;

    @BeforeEach
    void startHost() {
        TextRenderer.tr = Java2DDrawContext.TEXT;
        Config.desktopMode = false;
        manager.resize(WIDTH, HEIGHT);
    }

    void show(Screen screen) {
        manager.setScreen(screen);
        // Two frames after setScreen let the screen's init and first layout run before the test
        // acts.
        frames(2);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Cleared at the start of every frame, so after frames returns the list holds only the
            // last frame's text.
            texts.clear();
            manager.render(new Java2DDrawContext(image.createGraphics()) {
                @Override
                public void drawText(String text, int x, int y, int color, boolean shadow) {
                    texts.add(text);
                    super.drawText(text, x, y, color, shadow);
                }
            }, mouseX, mouseY, FRAME_SECONDS);
        }
    }

    void moveTo(int x, int y) {
        mouseX = x;
        mouseY = y;
        manager.mouseMoved(x, y);
        frames(1);
    }

    void click(int x, int y) {
        moveTo(x, y);
        // A press and a release at one point, with no drag events between them.
        manager.mouseClicked(x, y, 0);
        manager.mouseReleased(x, y, 0);
        frames(1);
    }

    void drag(int fromX, int fromY, int toX, int toY) {
        moveTo(fromX, fromY);
        manager.mouseClicked(fromX, fromY, 0);
        // Two drag events are sent, each with half of the total delta. For example, from 30,30 to
        // 300,200 the first goes to 165,115 with a delta of 135,85, and the second goes to 300,200
        // with the same delta.
        manager.mouseDragged((fromX + toX) / 2, (fromY + toY) / 2, 0, (toX - fromX) / 2.0, (toY - fromY) / 2.0);
        manager.mouseDragged(toX, toY, 0, (toX - fromX) / 2.0, (toY - fromY) / 2.0);
        manager.mouseReleased(toX, toY, 0);
        // Updated only after the release, so the frame drawn afterwards hovers at the drop point.
        mouseX = toX;
        mouseY = toY;
        frames(1);
    }

    void type(String text) {
        for (char c : text.toCharArray()) {
            // Each character is sent alone, with no modifiers.
            manager.charTyped(c, 0);
        }
        frames(1);
    }

    void key(int keyCode) {
        manager.keyPressed(keyCode, 0, 0);
        manager.keyReleased(keyCode, 0, 0);
        frames(1);
    }
}
