/*
 * Keeps a row of taskbar buttons in a header in step with the windows of the desktop windows
 * overlay, with one button for each task key that windows share. attach() registers this object as
 * an overlay listener and puts the thumbnails widget on the desktop UI overlay. Each window event
 * then queues refresh(), which regroups the windows, drops stale buttons, updates pinned buttons,
 * inserts new unpinned buttons from insertIndex onward and hides task buttons that would run past
 * the free width. Clicks restore or minimize a lone window, toggle thumbnails for a group, or run
 * a pinned app's launch action when it has no windows. The maps taskButtons and pinnedApps and the
 * field activePreviewKey are shared by all of these paths, and detach() clears them.
 */
package beldavex.rescreen.ui.desktop;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.IntSupplier;

import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;

/**
 * Reusable desktop taskbar integration for {@link ReScreen}-based window apps.
 */
public class DesktopTaskbarHelper implements DesktopWindowsOverlay.DesktopWindowListener {
    private final ReScreen screen;
    private final ReScreen.HeaderBuilder header;
    private final int insertIndex;
    /**
     * Read on every clamp pass, so the reserved right width can change between refreshes; a null
     * supplier is replaced by one that returns 0.
     */
    private final IntSupplier rightReservedWidthSupplier;

    /**
     * Buttons this class creates for unpinned task keys, kept in creation order; refresh() removes
     * any key that has become pinned.
     */
    private final LinkedHashMap<String, IconButton> taskButtons = new LinkedHashMap<>();
    /**
     * Pinned buttons come from the caller and are never inserted into or removed from the header
     * here; only their click and hover wiring is changed.
     */
    private final LinkedHashMap<String, PinnedApp> pinnedApps = new LinkedHashMap<>();
    /**
     * Hover listeners on pinned buttons, kept so detach() can take them off buttons that stay in
     * use afterwards.
     */
    private final LinkedHashMap<IconButton, BiConsumer<AnimatedWidget, Boolean>> pinnedHoverListeners = new LinkedHashMap<>();

    private final DesktopWindowThumbnailsWidget thumbnailsWidget = new DesktopWindowThumbnailsWidget();
    private DesktopWindowsOverlay overlay;
    private Screen desktopUiOverlay;
    /**
     * Task key whose thumbnails were last opened, or null; used to make a second click on the same
     * group close the preview.
     */
    private String activePreviewKey;

    public DesktopTaskbarHelper(
            ReScreen screen,
            ReScreen.HeaderBuilder header,
            int insertIndex
    ) {
        this(screen, header, insertIndex, () -> 0);
    }

    public DesktopTaskbarHelper(
            ReScreen screen,
            ReScreen.HeaderBuilder header,
            int insertIndex,
            IntSupplier rightReservedWidthSupplier
    ) {
        this.screen = Objects.requireNonNull(screen);
        this.header = Objects.requireNonNull(header);
        // A negative index is raised to 0 here, and refresh() caps it at the header's current
        // button count.
        this.insertIndex = Math.max(0, insertIndex);
        this.rightReservedWidthSupplier = rightReservedWidthSupplier != null ? rightReservedWidthSupplier : () -> 0;
    }

    /**
     * Adding the thumbnails widget only when it is absent keeps repeated attach() calls from
     * drawing it twice; the closing refresh() builds the buttons right away.
     */
    public void attach() {
        overlay = ScreenManager.getInstance().getDesktopWindowsOverlay();
        if (overlay != null) {
            overlay.addListener(this);
        }
        desktopUiOverlay = ScreenManager.getInstance().getDesktopUiOverlay();
        if (desktopUiOverlay != null && !desktopUiOverlay.widgets.contains(thumbnailsWidget)) {
            desktopUiOverlay.addDrawableChild(thumbnailsWidget);
        }
        refresh();
    }

    /**
     * A null or blank key or a null button is ignored; pinning an existing key again replaces its
     * entry.
     */
    public void pinApp(
            String key,
            IconButton button,
            Runnable launchAction,
            String baseHint
    ) {
        if (key == null || key.isBlank() || button == null) {
            return;
        }
        // The entry must be stored first, because wireTaskButton() reads the launch action back
        // from pinnedApps.
        pinnedApps.put(key, new PinnedApp(button, launchAction, baseHint));
        wireTaskButton(button, key, true);
        refresh();
    }

    public void detach() {
        if (overlay != null) {
            overlay.removeListener(this);
        }
        overlay = null;
        if (desktopUiOverlay != null) {
            desktopUiOverlay.remove(thumbnailsWidget);
        }
        thumbnailsWidget.hide();

        // Created buttons leave both their drawing host and the header, while pinned buttons stay
        // in the header.
        for (IconButton b : taskButtons.values()) {
            removeTaskButtonFromHost(b);
            header.leftButtons.remove(b);
        }
        desktopUiOverlay = null;
        for (PinnedApp p : pinnedApps.values()) {
            // Gives each pinned button back its plain launch action in place of the taskbar click
            // handler.
            p.button().setOnClick(p.launchAction());
        }
        pinnedHoverListeners.forEach(IconButton::removeOnHoveredChanged);
        pinnedHoverListeners.clear();
        taskButtons.clear();
        pinnedApps.clear();
        header.requestLayoutUpdate();
    }

    /**
     * The desktop UI overlay hosts new buttons when it is known; otherwise the screen does.
     */
    private void addTaskButtonToHost(IconButton button) {
        if (button == null) return;
        if (desktopUiOverlay != null) {
            desktopUiOverlay.addDrawableChild(button);
            return;
        }
        screen.addDrawableChild(button);
    }

    private void removeTaskButtonFromHost(IconButton button) {
        if (button == null) return;
        // Both hosts are checked because the host in use depends on whether the desktop UI overlay
        // was known when the button was added.
        if (desktopUiOverlay != null && desktopUiOverlay.widgets.contains(button)) {
            desktopUiOverlay.remove(button);
        }
        if (screen.widgets.contains(button)) {
            screen.remove(button);
        }
    }

    /**
     * Each event hands refresh() to ScreenManager.execute instead of running it inside the
     * overlay's notification.
     */
    @Override public void windowOpened(ScreenWindowWidget window) { ScreenManager.getInstance().execute(this::refresh); }
    @Override public void windowClosed(ScreenWindowWidget window) { ScreenManager.getInstance().execute(this::refresh); }
    @Override public void windowActivated(ScreenWindowWidget window) { ScreenManager.getInstance().execute(this::refresh); }
    @Override public void windowMinimized(ScreenWindowWidget window) { ScreenManager.getInstance().execute(this::refresh); }
    @Override public void windowRestored(ScreenWindowWidget window) { ScreenManager.getInstance().execute(this::refresh); }

    private void refresh() {
        // When the overlay was not available at attach time, it is looked up and listened to here,
        // so buttons appear once it exists.
        if (overlay == null) {
            overlay = ScreenManager.getInstance().getDesktopWindowsOverlay();
            if (overlay != null) {
                overlay.addListener(this);
            }
        }
        if (overlay == null) return;

        // The LinkedHashMap keeps the overlay's window order, so groups and new buttons follow the
        // order in which each key first appears.
        Map<String, List<ScreenWindowWidget>> grouped = new LinkedHashMap<>();
        for (ScreenWindowWidget window : overlay.getWindows()) {
            String key = getTaskKey(window);
            grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(window);
        }

        // Keys are gathered first and removed afterwards, since removing while iterating keySet
        // would throw ConcurrentModificationException.
        List<String> removedKeys = new ArrayList<>();
        for (String key : taskButtons.keySet()) {
            if (!grouped.containsKey(key) || pinnedApps.containsKey(key)) {
                removedKeys.add(key);
            }
        }
        for (String key : removedKeys) {
            IconButton b = taskButtons.remove(key);
            if (b != null) {
                removeTaskButtonFromHost(b);
                header.leftButtons.remove(b);
            }
        }

        for (var e : pinnedApps.entrySet()) {
            String key = e.getKey();
            PinnedApp pinned = e.getValue();
            // Pinned buttons are updated even with no windows, so the empty list clears their
            // count label and selected state.
            List<ScreenWindowWidget> windows = grouped.getOrDefault(key, List.of());
            updateTaskButton(pinned.button(), key, windows, true);
        }

        // Existing buttons move the cursor forward so new ones land after them; for example, with
        // insertIndex 2 and one header button, the cursor starts at 1, an existing group moves it
        // to 2, and a new group's button goes in at 2.
        int currentInsert = Math.min(insertIndex, header.leftButtons.size());
        for (var e : grouped.entrySet()) {
            String key = e.getKey();
            List<ScreenWindowWidget> windows = e.getValue();
            if (pinnedApps.containsKey(key)) continue;

            IconButton btn = taskButtons.get(key);
            if (btn == null) {
                btn = createTaskButton(key, windows);
                taskButtons.put(key, btn);
                header.leftButtons.add(currentInsert++, btn);
                addTaskButtonToHost(btn);
            } else {
                currentInsert++;
            }
            updateTaskButton(btn, key, windows, false);
        }

        // The preview is closed when its group no longer has any windows.
        if (activePreviewKey != null && !grouped.containsKey(activePreviewKey)) {
            activePreviewKey = null;
            thumbnailsWidget.hide();
        }

        clampTaskButtonsToAvailableSpace();
        header.requestLayoutUpdate();
    }

    /**
     * Walks the header from x = 5 with a 5-pixel gap, hiding created task buttons whose right edge
     * would pass the free width; other visible widgets always take space. With width 200 and 50
     * reserved the limit is 145, so 18-pixel buttons start at 5, 28, 51, 74, 97 and 120, and the
     * next one, at 143, is hidden. Pinned buttons are not in taskButtons, so this method never
     * hides them.
     */
    private void clampTaskButtonsToAvailableSpace() {
        int reservedRight = Math.max(0, rightReservedWidthSupplier.getAsInt());
        int availableRightX = screen.getWidth() - 5 - reservedRight;
        if (availableRightX <= 0) return;

        int gap = 5;
        int leftX = 5;
        for (int i = 0; i < header.leftButtons.size(); i++) {
            AnimatedWidget widget = header.leftButtons.get(i);

            if (widget instanceof IconButton btn && taskButtons.containsValue(btn)) {
                boolean fits = leftX + widget.getWidth() <= availableRightX;
                widget.visible = fits;
                // A button that does not fit leaves leftX unchanged, so a later, narrower task
                // button can still show.
                if (fits) {
                    leftX += widget.getWidth() + gap;
                }
                continue;
            }
            if (!widget.visible) continue;

            leftX += widget.getWidth() + gap;
        }
    }

    /**
     * The icon is taken from a BufferedImage first, then from a path; getAppIconPath() only
     * returns null for an empty list, so the literal fallback applies only then.
     */
    private IconButton createTaskButton(String key, List<ScreenWindowWidget> windows) {
        String title = getAppTitle(windows);
        BufferedImage icon = getAppIcon(windows);
        String iconPath = icon == null ? getAppIconPath(windows) : null;
        IconButton.Builder b = new IconButton.Builder()
                .size(18, 18)
                .iconSize(16)
                .iconPadding(2)
                .autoWidthOnTextChange(true)
                .scissorText(true)
                .hint(title)
                .onClick(() -> onTaskButtonClicked(key, null));
        if (icon != null) {
            b.image(icon);
        } else {
            b.imagePath(iconPath != null ? iconPath : "change.png");
        }
        IconButton btn = b.build();
        // A new lone window is anchored to the button and set to run its open animation from it.
        if (windows != null && windows.size() == 1) {
            ScreenWindowWidget w = windows.getFirst();
            if (w != null) {
                w.setTaskbarAnchor(btn.getX(), btn.getY(), btn.getWidth(), btn.getHeight());
                w.markOpenAnimationPendingWithAnchor(btn.getX(), btn.getY(), btn.getWidth(), btn.getHeight());
            }
        }

        wireTaskButton(btn, key, false);
        return btn;
    }

    /**
     * The hint comes from the window title, then the pinned base hint, then the current hint; the
     * label shows the count only for two or more windows (three windows give "3").
     */
    private void updateTaskButton(IconButton btn, String key, List<ScreenWindowWidget> windows, boolean pinned) {
        String title = (windows != null && !windows.isEmpty()) ? getAppTitle(windows) : null;
        // Callers pass pinned as true only for keys present in pinnedApps, so get(key) is not null
        // here.
        String baseHint = pinned ? pinnedApps.get(key).baseHint() : null;
        btn.setHint(title != null ? title : (baseHint != null ? baseHint : btn.hint));
        String label = "";
        if (windows != null && windows.size() > 1) {
            label = String.valueOf(windows.size());
        }
        btn.setMessage(label);
        ScreenWindowWidget active = overlay != null ? overlay.getActiveWindow() : null;
        // The button is selected only when the overlay's active window belongs to this group and
        // is visible and not minimized.
        boolean selected = active != null && windows != null && windows.contains(active) && active.isVisible() && !active.isMinimized();
        btn.setSelected(selected);
        btn.selectable = true;
        btn.setAccent(selected ? ThemeManager.getAccent("nice") : ThemeManager.getDefaultAccent());
        if (windows != null && windows.size() == 1) {
            ScreenWindowWidget w = windows.getFirst();
            if (w != null) {
                w.setTaskbarAnchor(btn.getX(), btn.getY(), btn.getWidth(), btn.getHeight());
            }
        }
    }

    /**
     * Pinned buttons take precedence over created buttons when choosing where a window animates
     * to.
     */
    public void updateAnchorForWindow(ScreenWindowWidget window) {
        if (overlay == null || window == null) return;
        String key = getTaskKey(window);
        IconButton btn = pinnedApps.containsKey(key) ? pinnedApps.get(key).button() : taskButtons.get(key);
        if (btn == null) return;
        window.setTaskbarAnchor(btn.getX(), btn.getY(), btn.getWidth(), btn.getHeight());
    }

    private void wireTaskButton(IconButton button, String key, boolean pinned) {
        // The windows are looked up again on each hover instead of being captured, so the preview
        // always reflects the overlay's current contents.
        BiConsumer<AnimatedWidget, Boolean> onHovered = (w, hovered) -> {
            if (!hovered) return;
            if (overlay == null) return;
            List<ScreenWindowWidget> windows = getWindowsForKey(key);
            if (windows.isEmpty()) return;
            activePreviewKey = key;
            thumbnailsWidget.showFor(button.getX(), button.getY(), button.getWidth(), button.getHeight(), windows, overlay);
        };
        button.addOnHoveredChanged(onHovered);

        if (pinned) {
            pinnedHoverListeners.put(button, onHovered);
            PinnedApp p = pinnedApps.get(key);
            // The PinnedApp is captured when the button is wired, so its launch action stays fixed
            // until the key is pinned again.
            button.setOnClick(() -> onTaskButtonClicked(key, p.launchAction()));
        } else {
            button.setOnClick(() -> onTaskButtonClicked(key, null));
        }
    }

    /**
     * Scans all overlay windows on each call, using the same key rule as refresh().
     */
    private List<ScreenWindowWidget> getWindowsForKey(String key) {
        if (overlay == null) return List.of();
        List<ScreenWindowWidget> windows = new ArrayList<>();
        for (ScreenWindowWidget w : overlay.getWindows()) {
            if (key.equals(getTaskKey(w))) {
                windows.add(w);
            }
        }
        return windows;
    }

    /**
     * A group with no windows runs the pinned launch action; unpinned buttons pass null, so
     * nothing happens for them.
     */
    private void onTaskButtonClicked(String key, Runnable pinnedLaunchAction) {
        if (overlay == null) return;
        List<ScreenWindowWidget> windows = getWindowsForKey(key);
        if (windows.isEmpty()) {
            if (pinnedLaunchAction != null) pinnedLaunchAction.run();
            return;
        }

        IconButton anchor = pinnedApps.containsKey(key) ? pinnedApps.get(key).button() : taskButtons.get(key);
        if (anchor == null) return;

        // A lone window is minimized when it is the active one and restored otherwise; the anchor
        // is set first so the animation targets the button.
        if (windows.size() == 1) {
            ScreenWindowWidget w = windows.getFirst();
            ScreenWindowWidget active = overlay.getActiveWindow();
            if (w.isMinimized()) {
                w.setTaskbarAnchor(anchor.getX(), anchor.getY(), anchor.getWidth(), anchor.getHeight());
                overlay.restoreWindow(w);
            } else if (active == w) {
                w.setTaskbarAnchor(anchor.getX(), anchor.getY(), anchor.getWidth(), anchor.getHeight());
                overlay.minimizeWindow(w);
            } else {
                w.setTaskbarAnchor(anchor.getX(), anchor.getY(), anchor.getWidth(), anchor.getHeight());
                overlay.restoreWindow(w);
            }
            thumbnailsWidget.hide();
            activePreviewKey = null;
            return;
        }

        // Clicking the same group again while its thumbnails are showing closes them.
        if (thumbnailsWidget.isShowing() && Objects.equals(activePreviewKey, key)) {
            thumbnailsWidget.hide();
            activePreviewKey = null;
            return;
        }

        activePreviewKey = key;
        thumbnailsWidget.showFor(anchor.getX(), anchor.getY(), anchor.getWidth(), anchor.getHeight(), windows, overlay);
    }

    /**
     * Keys come from the window's app id, then the screen's desktop app id, then the screen's
     * class name, then "window"; windows of one screen class without ids therefore share a button.
     */
    private String getTaskKey(ScreenWindowWidget window) {
        if (window == null) return "null";
        String id = window.getAppId();
        if (id != null && !id.isBlank()) return id;
        if (window.getScreen() != null) {
            String aid = window.getScreen().getDesktopAppId();
            if (aid != null && !aid.isBlank()) return aid;
            return window.getScreen().getClass().getName();
        }
        return "window";
    }

    /**
     * The title comes from DesktopAppScreen, then a reflective getDesktopAppTitle() on any screen,
     * then the window title, then "App". A null screen makes getClass() throw, and the ignored
     * catch lets it fall through to the window title.
     */
    private String getAppTitle(List<ScreenWindowWidget> windows) {
        if (windows == null || windows.isEmpty()) return "App";
        ScreenWindowWidget w = windows.getFirst();

        if (w.getScreen() instanceof DesktopAppScreen app) {
            String t = app.getDesktopAppTitle();
            if (t != null && !t.isBlank()) return t;
        }

        try {
            var m = w.getScreen().getClass().getMethod("getDesktopAppTitle");
            Object result = m.invoke(w.getScreen());
            if (result instanceof String t && !t.isBlank()) return t;
        } catch (Exception ignored) {}

        String fallback = w.getTitle();
        return (fallback != null && !fallback.isBlank()) ? fallback : "App";
    }

    /**
     * The same interface-then-reflection order applies, and exceptions from either call are
     * ignored, so a failure yields null.
     */
    private BufferedImage getAppIcon(List<ScreenWindowWidget> windows) {
        if (windows == null || windows.isEmpty()) return null;
        ScreenWindowWidget w = windows.getFirst();

        if (w.getScreen() instanceof DesktopAppScreen app) {
            try {
                BufferedImage img = app.getDesktopAppIcon();
                if (img != null) return img;
            } catch (Exception ignored) {}
        }

        try {
            var m = w.getScreen().getClass().getMethod("getDesktopAppIcon");
            Object result = m.invoke(w.getScreen());
            if (result instanceof BufferedImage img) return img;
        } catch (Exception ignored) {}

        return null;
    }

    /**
     * A blank interface path also reaches the reflective call, and any non-String result, blank
     * string or failure gives "change.png"; only an empty or null list returns null.
     */
    private String getAppIconPath(List<ScreenWindowWidget> windows) {
        if (windows == null || windows.isEmpty()) return null;
        ScreenWindowWidget w = windows.getFirst();

        if (w.getScreen() instanceof DesktopAppScreen app) {
            String path = app.getDesktopAppIconPath();
            if (path != null && !path.isBlank()) {
                return path;
            }
        }

        try {
            var m = w.getScreen().getClass().getMethod("getDesktopAppIconPath");
            Object result = m.invoke(w.getScreen());
            if (result instanceof String path) {
                return path.isBlank() ? "change.png" : path;
            }
            return "change.png";
        } catch (Exception ignored) {}

        return "change.png";
    }

    /**
     * Pairs a pinned button with the action and hint it was pinned with, so detach() can restore
     * the action.
     */
    private record PinnedApp(IconButton button, Runnable launchAction, String baseHint) {}
}
