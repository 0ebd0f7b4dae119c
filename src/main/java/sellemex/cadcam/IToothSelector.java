/*
 * Lets other code select a tooth area or tooth on a view, then repaint it.
 */
package sellemex.cadcam;

public interface IToothSelector {
	public void setSelectedToothArea(int toothArea);
	public void setSelectedTooth(Tooth tooth, boolean selected);
	public void repaintToothArea();
}
