/*
 * A Swing panel that runs the frame loop and input for ScreenManager. A 16 ms timer asks for
 * repaints. Each paint takes the time since the last frame, capped at 0.1 s, and renders with the
 * graphics scaled by the GUI scale. Mouse positions are integer-divided by that scale and kept in
 * fields for rendering and drag deltas. The button from the last press is remembered so drags can
 * report it; with no press recorded (-1), a drag reports button 0.
 */
package beldavex.rescreen.stub;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;

import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;

/**
 * Stand-in for the game client that loads ReScreen, which is not rebuilt: a Swing window that
 * plays the host's part and no more. It hands in the text measurer, drives ScreenManager with a
 * frame loop (real delta time), resizes it in GUI-scaled units, and feeds it the mouse (buttons
 * 0 left, 1 right, 2 middle), the wheel, keys as GLFW codes, typed characters and dropped files.
 */
public class HostWindow extends JPanel {
    private static final int FRAME_MS = 16;
    private static final int GLFW_MOD_SHIFT = 1;
    private static final int GLFW_MOD_CONTROL = 2;
    private static final int GLFW_MOD_ALT = 4;

    private final ScreenManager manager = ScreenManager.getInstance();
    private final int guiScale;
    private long lastFrame = System.nanoTime();
    private int mouseX;
    private int mouseY;
    private int pressedButton = -1;

    public HostWindow(String title, int width, int height, int guiScale) {
        this.guiScale = guiScale;
        TextRenderer.tr = Java2DDrawContext.TEXT;
        setPreferredSize(new Dimension(width, height));
        setFocusable(true);
        setFocusTraversalKeysEnabled(false);
        manager.resize(width / guiScale, height / guiScale);

        MouseAdapter mouse = new Mouse();
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);
        addKeyListener(new Keys());
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                manager.resize(getWidth() / guiScale, getHeight() / guiScale);
            }
        });
        setTransferHandler(new FileDrop());

        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(this);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        requestFocusInWindow();
        new Timer(FRAME_MS, e -> repaint()).start();
    }

    // Shows the first screen on the event thread, where every frame and input event runs.
    public void show(Screen screen) {
        SwingUtilities.invokeLater(() -> manager.setScreen(screen));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        long now = System.nanoTime();
        float delta = Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        Graphics2D g = (Graphics2D) graphics.create();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.scale(guiScale, guiScale);
        manager.render(new Java2DDrawContext(g), mouseX, mouseY, delta);
        g.dispose();
        setCursor(Cursor.getPredefinedCursor(manager.isHandCursor() ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    private static int button(MouseEvent e) {
        return switch (e.getButton()) {
            case MouseEvent.BUTTON3 -> 1;
            case MouseEvent.BUTTON2 -> 2;
            default -> 0;
        };
    }

    private static int modifiers(InputEvent e) {
        return (e.isShiftDown() ? GLFW_MOD_SHIFT : 0) | (e.isControlDown() ? GLFW_MOD_CONTROL : 0) | (e.isAltDown() ? GLFW_MOD_ALT : 0);
    }

    private class Mouse extends MouseAdapter {
        private void track(MouseEvent e) {
            mouseX = e.getX() / guiScale;
            mouseY = e.getY() / guiScale;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            requestFocusInWindow();
            track(e);
            pressedButton = button(e);
            manager.mouseClicked(mouseX, mouseY, pressedButton);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            track(e);
            pressedButton = -1;
            manager.mouseReleased(mouseX, mouseY, button(e));
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            int lastX = mouseX;
            int lastY = mouseY;
            track(e);
            manager.mouseDragged(mouseX, mouseY, Math.max(0, pressedButton), mouseX - lastX, mouseY - lastY);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            track(e);
            manager.mouseMoved(mouseX, mouseY);
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            track(e);
            manager.mouseScrolled(mouseX, mouseY, 0, -e.getPreciseWheelRotation());
        }
    }

    private class Keys extends KeyAdapter {
        // Swing key codes as GLFW ones: letters, digits and space share their codes.
        private static int glfw(KeyEvent e) {
            return switch (e.getKeyCode()) {
                case KeyEvent.VK_ESCAPE -> 256;
                case KeyEvent.VK_ENTER -> 257;
                case KeyEvent.VK_TAB -> 258;
                case KeyEvent.VK_BACK_SPACE -> 259;
                case KeyEvent.VK_DELETE -> 261;
                case KeyEvent.VK_RIGHT -> 262;
                case KeyEvent.VK_LEFT -> 263;
                case KeyEvent.VK_DOWN -> 264;
                case KeyEvent.VK_UP -> 265;
                case KeyEvent.VK_SHIFT -> e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT ? 344 : 340;
                default -> e.getKeyCode();
            };
        }

        @Override
        public void keyPressed(KeyEvent e) {
            manager.keyPressed(glfw(e), e.getKeyCode(), modifiers(e));
        }

        @Override
        public void keyReleased(KeyEvent e) {
            manager.keyReleased(glfw(e), e.getKeyCode(), modifiers(e));
        }

        @Override
        public void keyTyped(KeyEvent e) {
            if (!Character.isISOControl(e.getKeyChar())) {
                manager.charTyped(e.getKeyChar(), modifiers(e));
            }
        }
    }

    private class FileDrop extends TransferHandler {
        @Override
        public boolean canImport(TransferSupport support) {
            return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
        }

        @Override
        public boolean importData(TransferSupport support) {
            try {
                @SuppressWarnings("unchecked")
                List<File> files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                manager.filesDropped(files.stream().map(File::toPath).toList());
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
