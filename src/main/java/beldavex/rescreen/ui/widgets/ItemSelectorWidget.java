/*
 * Shows a list of clickable items under a header that holds a search field, either as a popup
 * opened at a point or embedded in place. Each added item becomes an IconButton with its own
 * search text. applyFilter rebuilds visibleButtons from buttons, ordering them by fuzzy match
 * score, then recomputes contentHeight and resets scrolling. updateButtonPositions stacks the rows
 * below the header using scrollOffset. tick eases scrollOffset toward targetScrollOffset, which
 * the wheel and the scrollbar set. Input goes to the search field first when it has focus, and
 * outside clicks or Escape close the widget unless it is embedded.
 */
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.util.SearchUtils;

/**
 * Searchable, scrollable list of selectable items with a search field header.
 */
public class ItemSelectorWidget extends AnimatedWidget {
    /**
     * Height of the header strip. The content area starts this far below the top, and its visible
     * height is the widget height minus this value.
     */
    private static final int HEADER_HEIGHT = 20;
    private static final int PADDING = 6;
    /**
     * Vertical gap between rows, so row i starts 15 * i pixels below the content top (14 row
     * height plus 1).
     */
    private static final int BUTTON_GAP = 1;
    /**
     * When the scrollbar is needed, this width plus SCROLLBAR_GAP (6 pixels in total) is taken off
     * the right side of the rows.
     */
    private static final int SCROLLBAR_WIDTH = 4;
    private static final int SCROLLBAR_GAP = 2;
    /**
     * Lower bound applied by updateDynamicWidth, so short labels never shrink the list below 150.
     */
    private static final int DEFAULT_WIDTH = 150;

    /**
     * Screen used to hand off focus and to clamp the popup position. It may be null, and each use
     * checks for that.
     */
    private final Screen parent;

    /**
     * Pairs a button with its fuzzy match score so that applyFilter can sort matches before
     * copying them into visibleButtons.
     */
    private static class ScoredButton {
        final IconButton button;
        final double score;

        ScoredButton(IconButton button, double score) {
            this.button = button;
            this.score = score;
        }
    }

    /**
     * Fluent setup around a widget created up front for the given parent. Each setter writes
     * straight into that widget.
     */
    public static class Builder extends AnimatedWidget.Builder<ItemSelectorWidget, Builder> {

        public Builder(Screen parent) {
            super(new ItemSelectorWidget(parent));
        }

        public Builder addItem(String label, Runnable action) {
            widget.addItem(label, action);
            return this;
        }

        public Builder addItem(String label, String hint, String searchTerms, Runnable action) {
            widget.addItem(label, hint, searchTerms, action);
            return this;
        }

        public Builder clearItems() {
            widget.clearItems();
            return this;
        }

        public Builder onClose(Runnable action) {
            widget.onClose = action;
            return this;
        }

        public Builder emptyMessage(String message) {
            widget.emptyMessage = message;
            return this;
        }

        /**
         * Embedded mode also turns off dismissOnSelect. Calling dismissOnSelect(true) afterwards
         * turns it back on, so the order of the calls matters.
         */
        public Builder embedded(boolean embedded) {
            widget.embedded = embedded;
            if (embedded) {
                widget.dismissOnSelect = false;
            }
            return this;
        }

        public Builder dismissOnSelect(boolean dismissOnSelect) {
            widget.dismissOnSelect = dismissOnSelect;
            return this;
        }

        /**
         * Re-runs the layout so the search field and rows follow the new size.
         */
        @Override
        public Builder size(int width, int height) {
            super.size(width, height);
            widget.updateLayout();
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * Holds every item in insertion order. visibleButtons holds only the filtered subset in
     * display order, and searchText maps each button to the text it is matched against.
     */
    private final List<IconButton> buttons = new CopyOnWriteArrayList<>();
    private final List<IconButton> visibleButtons = new ArrayList<>();
    private final Map<IconButton, String> searchText = new ConcurrentHashMap<>();
    private final TextInputWidget searchField;

    /**
     * scrollOffset is the offset actually drawn, and targetScrollOffset is where tick eases it
     * toward. Only the target is clamped.
     */
    private float scrollOffset = 0f;
    private float targetScrollOffset = 0f;
    /**
     * Total height of all visible rows plus top and bottom padding, set by applyFilter. A
     * scrollbar appears when it exceeds the visible content height.
     */
    private int contentHeight = 0;
    private boolean open = false;
    private String emptyMessage = "No results";
    public Runnable onClose;
    private boolean embedded = false;
    private boolean dismissOnSelect = true;
    /**
     * Label of the selected item. Buttons are highlighted by comparing it to their message text.
     */
    private String selectedItem;

    public ItemSelectorWidget(Screen parent) {
        super(0, 0, 100, 200, "");
        this.setCursorHoverReactive(true);
        this.parent = parent;

        this.searchField = new TextInputWidget(0, 0, 100, 14);
        this.searchField.placeholder = "Search...";
        // Every edit of the search text re-filters the list and resets the scroll position.
        this.searchField.onChange = this::applyFilter;
        this.searchField.onEscape = () -> {
            if (!embedded) {
                hide();
            }
        };
        this.searchField.entranceAnimationEnabled = false;
        this.searchField.animateElevation = false;
        this.searchField.flat = true;

        this.animateElevation = false;
        this.enableHoverColors = false;
        this.animateLayout = false;
        this.setLayer(490);
        this.setPriority(9);

        // Places the search field before the first filter. With empty text, that filter makes
        // every item visible (there are none yet).
        updateLayout();
        applyFilter();
    }

    public void addItem(String label, Runnable action) {
        addItem(label, null, null, action);
    }

    /**
     * The click handler first hides the popup if dismissOnSelect is set, which may run onClose. It
     * then records the selection and runs the action last, so the action already sees the new
     * selected label. Adding an item resizes the widget and re-filters, which scrolls back to the
     * top.
     */
    public void addItem(String label, String hint, String searchTerms, Runnable action) {
        IconButton button = new IconButton.Builder()
                .label(label)
                .onClick(() -> {
                    if (dismissOnSelect) hide();
                    setSelectedItem(label);
                    if (action != null) action.run();
                })
                .autoWidthOnTextChange(true)
                .scissorText(false)
                .build();

        if (hint != null && !hint.isBlank()) {
            button.hint = hint;
        }

        button.entranceAnimationEnabled = false;
        button.animateElevation = false;
        button.selectable = true;
        // Lets an item added after setSelectedItem appear already selected when its label matches.
        button.setSelected(selectedItem != null && selectedItem.equals(label));

        buttons.add(button);
        // The item is matched against its label followed by the extra terms, so it can be found by
        // words not shown in the label.
        searchText.put(button, buildSearchText(label, searchTerms));

        updateDynamicWidth();
        applyFilter();
    }

    /**
     * With no items the widest text is 0, so updateDynamicWidth computes 0 + 12 + 8 = 20 and falls
     * back to DEFAULT_WIDTH.
     */
    public void clearItems() {
        buttons.clear();
        visibleButtons.clear();
        searchText.clear();

        updateDynamicWidth(); // reset size
        applyFilter();
    }

    /**
     * Stores the label and refreshes the highlight on all buttons, including those filtered out.
     */
    public void setSelectedItem(String label) {
        selectedItem = label;
        updateSelectedState(); // refresh visuals
    }

    public String getSelectedItem() {
        return selectedItem;
    }

    /**
     * Opens in place at the current position without focusing the search field. It also forces the
     * mode in which selection and hide keep the widget open.
     */
    public void openEmbedded() {
        this.embedded = true;
        this.dismissOnSelect = false;
        this.open = true;
        this.visible = true;
        this.active = true;
        this.searchField.setFocused(false);
        applyFilter();
        updateLayout();
    }

    public boolean isEmbedded() {
        return embedded;
    }

    /**
     * Width is the widest label plus 12 pixels of side padding and 8 for the icon and gap, with
     * DEFAULT_WIDTH as the floor. For example, a widest label of 200 gives 220, and one of 100
     * gives 120, which is raised to 150. setWidth then re-runs the layout.
     */
    private void updateDynamicWidth() {
        int maxTextWidth = 0;

        for (IconButton button : buttons) {
            int textWidth = TextRenderer.tr.getWidth(
                    button.getMessage()
            );
            if (textWidth > maxTextWidth) {
                maxTextWidth = textWidth;
            }
        }

        int paddingX = PADDING * 2;
        int iconAndGap = 8;
        int newWidth = maxTextWidth + paddingX + iconAndGap;

        newWidth = Math.max(newWidth, DEFAULT_WIDTH);
        this.setWidth(newWidth);
    }

    /**
     * Clears the previous query before filtering, so every item is shown. clampToScreen moves the
     * widget through super.setPosition, which skips the layout, so updateLayout must run after it.
     */
    public void show(int x, int y) {
        this.open = true;
        this.visible = true;
        this.active = true;
        this.searchField.setText("");
        this.searchField.setFocused(true);
        applyFilter();
        this.setPosition(x, y);
        clampToScreen();
        updateLayout();
        if (parent != null) {
            parent.setFocusedWidget(this);
        }
    }

    /**
     * In embedded mode hiding only drops search focus, and the widget stays open and visible.
     * Otherwise it closes, releases the parent's focus only if this widget held it, and then runs
     * onClose.
     */
    public void hide() {
        if (embedded) {
            this.open = true;
            this.visible = true;
            this.active = true;
            this.searchField.setFocused(false);
            return;
        }
        this.open = false;
        this.visible = false;
        this.active = false;
        this.searchField.setFocused(false);
        if (parent != null && parent.getFocusedWidget() == this) {
            parent.setFocusedWidget(null);
        }
        if (onClose != null) {
            onClose.run();
        }
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Any change to position or size re-lays out the search field and rows.
     */
    @Override
    public void setPosition(int x, int y) {
        super.setPosition(x, y);
        updateLayout();
    }

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        updateLayout();
    }

    @Override
    public void setHeight(int height) {
        super.setHeight(height);
        updateLayout();
    }

    /**
     * Theme colors are re-read every tick, so a theme change shows without rebuilding the widget.
     */
    @Override
    public void tick() {
        super.tick();
        borderColor = ThemeManager.getColor(ThemeColor.innerBorder);
        outerBorderColor = ThemeManager.getColor(ThemeColor.globalOuterBorder);
        bgColor = ThemeManager.getColor(ThemeColor.innerBackground);
        textColor = ThemeManager.getColor(ThemeColor.text);

        // Each tick closes a fixed fraction of the remaining distance. For example, with a target
        // of 100 and a speed-times-delta of 0.2, the offset goes 0, 20, 36, and so on, snapping to
        // the target once within 0.5.
        scrollOffset += (targetScrollOffset - scrollOffset) * Config.globalScrollSpeed * Config.deltaTime;
        if (Math.abs(targetScrollOffset - scrollOffset) < 0.5f) {
            scrollOffset = targetScrollOffset;
        }
        clampScroll();
        // Rows are repositioned every tick because scrollOffset changes during the easing.
        updateButtonPositions();
        for (IconButton button : visibleButtons) {
            button.tick();
        }
    }

    /**
     * Draws the header and search field first. Everything below the header is clipped to the
     * content area, and nothing more is drawn when the height leaves no room below the header.
     */
    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        if (!open) return;

        int headerBgColor = ThemeManager.getColor(ThemeColor.inClickableBackground);
        int headerBorderColor = ThemeManager.getColor(ThemeColor.innerBorder);
        int textDarkColor = ThemeManager.getColor(ThemeColor.textDark);

        ctx.fill(getX(), getY(), getX() + getWidth(), getY() + HEADER_HEIGHT, headerBgColor);
        Render.drawInnerBorder(ctx, getX(), getY(), getWidth(), HEADER_HEIGHT, headerBorderColor);

        searchField.render(ctx, mouseX, mouseY, 0f);

        int contentY = getY() + HEADER_HEIGHT;
        int contentHeightVisible = getHeight() - HEADER_HEIGHT;
        if (contentHeightVisible <= 0) return;

        boolean needsScrollbar = contentHeight > contentHeightVisible;

        ctx.enableScissor(getX(), contentY, getX() + getWidth(), contentY + contentHeightVisible);

        if (visibleButtons.isEmpty()) {
            int textWidth = TextRenderer.tr.getWidth(emptyMessage);
            int textX = getX() + (getWidth() - textWidth) / 2;
            // Centres the empty message vertically, using a fixed text height of 9.
            int textY = contentY + (contentHeightVisible - 9) / 2 + 1;
            ctx.drawText(emptyMessage, textX, textY, textDarkColor, Config.shadow);
        } else {
            int contentTop = contentY + PADDING - (int) scrollOffset;
            int buttonHeight = getButtonHeight();

            for (int i = 0; i < visibleButtons.size(); i++) {
                IconButton button = visibleButtons.get(i);
                int buttonY = contentTop + i * (buttonHeight + BUTTON_GAP);
                // Skips rows lying entirely above or below the clipped area.
                if (buttonY + buttonHeight < contentY || buttonY > contentY + contentHeightVisible) continue;
                if (!button.isVisible()) continue;
                button.render(ctx, mouseX, mouseY, 0f);
            }
        }

        if (needsScrollbar) {
            // The scrollbar sits flush right, inside the same clip as the rows.
            int scrollbarX = getX() + getWidth() - SCROLLBAR_WIDTH - SCROLLBAR_GAP;
            Render.ScrollBar.render(uuid, ctx, null, mouseX, mouseY,
                    contentHeight, scrollOffset, scrollbarX, contentY,
                    SCROLLBAR_WIDTH, contentHeightVisible);
        }

        ctx.disableScissor();
    }

    /**
     * A click outside closes a popup but returns false so the click can reach what lies beneath.
     * Header clicks go to the search field, and any other click inside is consumed even when it
     * hits no row.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!open || !visible || !active) return false;

        if (!isMouseOver(mouseX, mouseY)) {
            if (!embedded) hide();
            return false;
        }

        int contentY = getY() + HEADER_HEIGHT;
        int contentHeightVisible = getHeight() - HEADER_HEIGHT;
        boolean needsScrollbar = contentHeight > contentHeightVisible;
        int scrollbarX = getX() + getWidth() - SCROLLBAR_WIDTH - SCROLLBAR_GAP;

        if (mouseY < contentY) {
            searchField.mouseClicked(mouseX, mouseY, button);
            searchField.setFocused(true);
            return true;
        }

        searchField.setFocused(false);

        // The hit test checks only x, so the whole strip from scrollbarX to the right edge counts
        // as scrollbar. The helper's resulting offset becomes the new scroll target.
        if (needsScrollbar && mouseX >= scrollbarX) {
            Render.ScrollBar.handleMousePressed(uuid, null, (int) mouseX, (int) mouseY,
                    contentHeight, scrollOffset, scrollbarX, contentY,
                    SCROLLBAR_WIDTH, contentHeightVisible);
            targetScrollOffset = Render.ScrollBar.getPendingOffset(uuid);
            return true;
        }

        // Rows are tested last to first, and only the first row under the pointer receives the
        // click.
        for (int i = visibleButtons.size() - 1; i >= 0; i--) {
            IconButton btn = visibleButtons.get(i);
            if (!btn.isVisible()) continue;
            if (btn.isMouseOver(mouseX, mouseY)) {
                btn.mouseClicked(mouseX, mouseY, button);
                return true;
            }
        }

        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!open) return false;

        // A focused search field gets the first chance at drags. Otherwise an active scrollbar
        // drag keeps updating the scroll target.
        if (searchField.isFocused()) {
            if (searchField.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        }

        if (Render.ScrollBar.isDragging(uuid)) {
            Render.ScrollBar.handleMouseDragged(uuid, null, (int) mouseY,
                    contentHeight, getHeight() - HEADER_HEIGHT);
            targetScrollOffset = Render.ScrollBar.getPendingOffset(uuid);
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!open) return false;

        // When the scrollbar helper reports that it handled the release, its final pending offset
        // is taken as the target.
        if (Render.ScrollBar.handleMouseReleased()) {
            targetScrollOffset = Render.ScrollBar.getPendingOffset(uuid);
            return true;
        }

        return false;
    }

    /**
     * Only wheel events over the content area count. Each unit moves 20 pixels, and a positive
     * amount scrolls up: an amount of -1 raises the target by 20. The event is left unhandled when
     * the content already fits.
     */
    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double verticalAmount) {
        if (!open) return false;

        int contentY = getY() + HEADER_HEIGHT;
        int contentHeightVisible = getHeight() - HEADER_HEIGHT;
        if (mouseX < getX() || mouseX > getX() + getWidth()) return false;
        if (mouseY < contentY || mouseY > contentY + contentHeightVisible) return false;

        if (contentHeight > contentHeightVisible) {
            targetScrollOffset -= verticalAmount * 20;
            clampScroll();
            return true;
        }

        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!open) return false;

        // Escape is always consumed while open, even in embedded mode where it does not close
        // anything.
        if (keyCode == TextInputWidget.KEY_ESCAPE) {
            if (!embedded) hide();
            return true;
        }

        if (searchField.isFocused()) {
            return searchField.keyPressed(keyCode, scanCode, modifiers);
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (!open) return false;

        if (searchField.isFocused()) {
            return searchField.charTyped(chr, modifiers);
        }

        return super.charTyped(chr, modifiers);
    }

    /**
     * Mirrors this widget's focus into the search field, but only grants it while the widget is
     * open.
     */
    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) {
            searchField.setFocused(false);
        } else if (open) {
            searchField.setFocused(true);
        }
    }

    /**
     * Drops focus from the search field only and leaves this widget's own focus as it was.
     */
    @Override
    public void clearFocus() {
        searchField.setFocused(false);
    }

    /**
     * An empty or whitespace query shows all items in insertion order. Otherwise only fuzzy
     * matches are kept, sorted by descending score. List.sort is stable, so equal scores keep
     * their insertion order.
     */
    private void applyFilter() {
        String query = searchField.getText().trim();
        visibleButtons.clear();

        if (query.isEmpty()) {
            visibleButtons.addAll(buttons);
        } else {
            List<ScoredButton> matches = new ArrayList<>();
            for (IconButton button : buttons) {
                // Falls back to the button's current text if it has no stored search text.
                String searchable = searchText.getOrDefault(button, button.getMessage());
                if (SearchUtils.isFuzzyMatch(searchable, query)) {
                    matches.add(new ScoredButton(button, SearchUtils.getMatchScore(searchable, query)));
                }
            }
            matches.sort(Comparator.<ScoredButton>comparingDouble(match -> match.score).reversed());
            for (ScoredButton match : matches) {
                visibleButtons.add(match.button);
            }
        }

        int buttonHeight = getButtonHeight();
        // For n rows the height is n * 14 + (n - 1) * 1. With 3 rows that is 44, and adding 12 of
        // padding gives a contentHeight of 56. An empty list still gets 12.
        int totalButtonHeight = visibleButtons.size() > 0
                ? visibleButtons.size() * buttonHeight + (visibleButtons.size() - 1) * BUTTON_GAP
                : 0;
        contentHeight = totalButtonHeight + PADDING * 2;

        // Every re-filter jumps back to the top, without easing.
        targetScrollOffset = 0f;
        scrollOffset = 0f;

        clampScroll();
        updateButtonPositions();
        updateSelectedState(); // keep selection accurate
    }

    private String buildSearchText(String label, String searchTerms) {
        if (searchTerms == null || searchTerms.isBlank()) {
            return label;
        }
        return label + " " + searchTerms;
    }

    /**
     * Draws hint overlays for rows currently in view after the widget's own overlay.
     */
    @Override
    public void renderHintOverlay(IDrawContext context) {
        if (!open || !visible) return;
        super.renderHintOverlay(context);
        for (IconButton button : visibleButtons) {
            if (button.isVisible()) {
                button.renderHintOverlay(context);
            }
        }
    }

    /**
     * Goes over every button, not only visible ones, so rows hidden by the filter are already
     * correct when they reappear.
     */
    private void updateSelectedState() {
        for (IconButton button : buttons) {
            boolean isSelected = selectedItem != null && selectedItem.equals(button.getMessage());
            button.selectable = true;
            button.setSelected(isSelected);
        }
    }

    /**
     * Fixed row height, matching the search field height.
     */
    private int getButtonHeight() {
        return 14;
    }

    private void updateButtonPositions() {
        int contentY = getY() + HEADER_HEIGHT;
        int contentHeightVisible = getHeight() - HEADER_HEIGHT;
        boolean needsScrollbar = contentHeight > contentHeightVisible;
        int scrollbarInset = needsScrollbar ? SCROLLBAR_WIDTH + SCROLLBAR_GAP : 0;
        int buttonX = getX() + PADDING;
        // Rows span from the left padding to the right padding, minus the scrollbar strip when one
        // is shown. For example, a width of 150 with a scrollbar gives rows 150 - 6 - 6 - 6 = 132
        // pixels wide.
        int itemAreaRight = getX() + getWidth() - PADDING - scrollbarInset;
        int contentTop = contentY + PADDING - (int) scrollOffset;
        int buttonWidth = itemAreaRight - buttonX;
        int buttonHeight = getButtonHeight();

        for (int i = 0; i < visibleButtons.size(); i++) {
            IconButton button = visibleButtons.get(i);
            int buttonY = contentTop + i * (buttonHeight + BUTTON_GAP);
            button.setPosition(buttonX, buttonY);
            button.setWidth(buttonWidth);
            button.setHeight(buttonHeight);
            // Partly visible rows count as in view. The scissor region then trims them to the
            // content area.
            boolean inView = buttonY + buttonHeight > contentY && buttonY < contentY + contentHeightVisible;
            button.setVisible(inView);
            button.setScissorRegion(getX(), contentY, getX() + getWidth(), contentY + contentHeightVisible);
        }
    }

    private void updateLayout() {
        int searchHeight = 14;
        // The search field keeps 6 pixels of padding on each side, with a minimum width of 20. For
        // example, a width of 150 gives a 138-wide field, and the header leaves (20 - 14) / 2 = 3
        // pixels above it.
        int searchWidth = Math.max(20, getWidth() - PADDING * 2);
        int searchX = getX() + (getWidth() - searchWidth) / 2;
        int searchY = getY() + (HEADER_HEIGHT - searchHeight) / 2;

        searchField.setPosition(searchX, searchY);
        searchField.setSize(searchWidth, searchHeight);

        // A new size can shrink the scroll range, so the target is clamped again before the rows
        // are placed.
        clampScroll();
        updateButtonPositions();
    }

    /**
     * The maximum scroll is the content height minus the visible height, floored at 0. When the
     * content fits, the target is forced to 0.
     */
    private void clampScroll() {
        int contentHeightVisible = getHeight() - HEADER_HEIGHT;
        int maxScroll = Math.max(0, contentHeight - contentHeightVisible);
        targetScrollOffset = Math.max(0, Math.min(targetScrollOffset, maxScroll));
    }

    /**
     * Shifts the widget left and up so it fits inside the parent, then floors both coordinates at
     * 0. A widget larger than the parent therefore keeps its top-left corner on screen.
     */
    private void clampToScreen() {
        if (parent == null) return;

        int newX = getX();
        int newY = getY();

        if (newX + getWidth() > parent.getWidth()) {
            newX = parent.getWidth() - getWidth();
        }
        if (newY + getHeight() > parent.getHeight()) {
            newY = parent.getHeight() - getHeight();
        }

        newX = Math.max(0, newX);
        newY = Math.max(0, newY);
        super.setPosition(newX, newY);
    }
}
