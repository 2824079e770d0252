/*
 * Holds its children in a Container, whose bounds tick copies from the popup each time. The popup
 * overlay calls attachToOverlay with the owner screen and an origin, then drives the popup through
 * the Managed methods. renderManaged ticks, translates the matrix by the origin and renders; each
 * Managed mouse method subtracts the origin before passing coordinates to the content. show and
 * hide go through the overlay rather than toggling the popup directly.
 */
package beldavex.rescreen.ui.widgets;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.screens.PopupOverlay;

/**
 * A panel of child widgets shown above everything by the popup overlay. It lies in its owner
 * screen's coordinates; the overlay gives it the origin of that screen (a window's content origin,
 * or 0,0), and its managed calls take overlay coordinates and hand its children local ones.
 */
public class PopupWidget extends AnimatedWidget {
    public static final List<PopupWidget> activePopups = new CopyOnWriteArrayList<>();

    private final Container content;
    private Screen ownerScreen;
    private boolean managed;
    private int originX;
    private int originY;

    public PopupWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
        // Same bounds as the popup at first; tick keeps them in step afterwards.
        this.content = new Container("Popup", x, y, width, height);
        this.visible = false;
        this.transparent = true;
        this.animateElevation = false;
        this.entranceAnimationEnabled = false;
    }

    public PopupWidget addWidget(AnimatedWidget widget) {
        content.addWidget(widget);
        return this;
    }

    public void show() {
        ScreenManager.getInstance().getPopupOverlay().showPopup(this);
    }

    public void hide() {
        // Uses peek, and does nothing when no overlay is returned.
        PopupOverlay overlay = ScreenManager.getInstance().peekPopupOverlay();
        if (overlay != null) {
            overlay.hidePopup(this);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Screen resolveOwnerScreenForShow() {
        // The owner defaults to whatever screen is current when the popup is shown.
        return ScreenManager.currentScreen;
    }

    public void attachToOverlay(Screen owner, int originX, int originY) {
        this.ownerScreen = owner;
        this.managed = true;
        updateManagedOrigin(originX, originY);
    }

    public void detachFromOverlay() {
        this.ownerScreen = null;
        // Leaves originX and originY as they were.
        this.managed = false;
    }

    public boolean isManagedByOverlay() {
        return managed;
    }

    public Screen getOwnerScreen() {
        return ownerScreen;
    }

    public void updateManagedOrigin(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    @Override
    public void tick() {
        super.tick();
        // The content is synced before it ticks, so its layout uses the popup's current bounds.
        content.setPosition(getX(), getY());
        content.size(getWidth(), getHeight());
        content.tick();
    }

    public void renderManaged(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        tick();
        // The matrix and the wrapped draw context get the same origin, so drawing and clipping are
        // shifted alike; the pop restores the caller's matrix.
        ctx.getMatrices().push();
        ctx.getMatrices().translate(originX, originY, 0);
        render(new ScreenWindowWidget.ScissorOffsetDrawContext(ctx, originX, originY), mouseX, mouseY, delta);
        ctx.getMatrices().pop();
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // The mouse arrives in overlay coordinates. With origin (100, 50), a pointer at (130, 70)
        // reaches the content as (30, 20).
        content.render(ctx, mouseX - originX, mouseY - originY, 0f);
    }

    public void renderManagedHintOverlay(IDrawContext ctx) {
        ctx.getMatrices().push();
        ctx.getMatrices().translate(originX, originY, 0);
        content.renderHintOverlay(new ScreenWindowWidget.ScissorOffsetDrawContext(ctx, originX, originY));
        ctx.getMatrices().pop();
    }

    // Takes overlay coordinates.
    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Because this subtracts the origin, the Managed methods below pass overlay coordinates
        // straight to it.
        return super.isMouseOver(mouseX - originX, mouseY - originY);
    }

    // A click on the popup is taken even where no child is hit.
    public boolean mouseClickedManaged(double mouseX, double mouseY, int button) {
        if (!visible || !isMouseOver(mouseX, mouseY)) return false;
        // The content's result is ignored; any click inside the visible popup is consumed, so it
        // never reaches the screen beneath.
        content.mouseClicked(mouseX - originX, mouseY - originY, button);
        return true;
    }

    public void onReleaseManaged(double mouseX, double mouseY) {
        onRelease(mouseX - originX, mouseY - originY);
    }

    /**
     * Not limited by visibility or bounds, so a press that started inside can finish after the
     * pointer leaves the popup.
     */
    public boolean mouseReleasedManaged(double mouseX, double mouseY, int button) {
        return content.mouseReleased(mouseX - originX, mouseY - originY, button);
    }

    public boolean mouseDraggedManaged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return content.mouseDragged(mouseX - originX, mouseY - originY, button, deltaX, deltaY);
    }

    public boolean mouseScrolledManaged(int mouseX, int mouseY, double amount) {
        // A wheel event inside the popup is consumed even when no child scrolls, so the screen
        // beneath does not scroll.
        if (!visible || !isMouseOver(mouseX, mouseY)) return false;
        content.mouseScrolled(mouseX - originX, mouseY - originY, amount);
        return true;
    }

    public void mouseMovedManaged(double mouseX, double mouseY) {
        content.mouseMoved(mouseX - originX, mouseY - originY);
    }

    /**
     * Keys carry no position and go straight to the content's focused child.
     */
    public boolean keyPressedManaged(int keyCode, int scanCode, int modifiers) {
        return content.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean keyReleasedManaged(int keyCode, int scanCode, int modifiers) {
        return content.keyReleased(keyCode, scanCode, modifiers);
    }

    public boolean charTypedManaged(char chr, int modifiers) {
        return content.charTyped(chr, modifiers);
    }

    public boolean hasFocusedWidget() {
        // True once a child has taken a click and kept focus, until clearFocus or a click on empty
        // space.
        return content.getFocusedWidget() != null;
    }

    @Override
    public void clearFocus() {
        content.clearFocus();
    }
}
