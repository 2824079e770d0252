/*
 * Fixes a button at 12 by 12 units and calls setIconLayout(10, 1) at construction. Its Builder
 * starts from a new instance, sets the icon from an Identifier, and returns itself so calls chain.
 */
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.util.Identifier;

/**
 * A small square button showing an icon resource.
 */
public class SquareButtonWidget extends IconButton {
    private static final int SIZE = 12;

    public SquareButtonWidget() {
        setSize(SIZE, SIZE);
        setIconLayout(SIZE - 2, 1);
    }

    public static class Builder extends AnimatedWidget.Builder<SquareButtonWidget, Builder> {
        public Builder() {
            super(new SquareButtonWidget());
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder identifier(Identifier identifier) {
            widget.setIcon(identifier);
            return this;
        }
    }
}
