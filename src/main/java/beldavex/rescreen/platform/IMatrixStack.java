/*
 * Transform stack used by the drawing context: push, pop, translate, scale.
 */
package beldavex.rescreen.platform;

public interface IMatrixStack {
    void push();

    void pop();

    void translate(float x, float y, float z);

    void scale(float x, float y, float z);
}
