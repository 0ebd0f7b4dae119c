/*
 * Subclasses supply repaintScreen to redraw the display when it is called.
 */
package torrotor.module;

public abstract class LevelSetScreenRepaintCallback {
	public abstract void repaintScreen();
}
