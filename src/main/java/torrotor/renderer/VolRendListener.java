/*
 * Declares a listener with a no-argument notification and a double-returning calculation.
 */
package torrotor.renderer;

public interface VolRendListener {

    public void eyePtChanged();

    public double calcRenderSize();
}
