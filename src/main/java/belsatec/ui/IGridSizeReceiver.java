package belsatec.ui;

/**
 * Interface marking elements that get notified about image matrix grid sizes (matrix of rows and columns, indicating how many 
 * images a matrix could display) and whether a mouse-over effect for affected matrix cells is set or not.   
 */
public interface IGridSizeReceiver {

	/**
	 * Tells this element that a grid size has been set, and that there is a matrix of grid elements of that
	 * number of rows and columns to be displayed.
	 * 
	 * @param row The number of rows.
	 * @param col The number of columns.
	 */
	public void setGridSize(int row, int col);
	
	/**
	 * Tells this element to set the glass pane visibility.
	 * 
	 * @param isVisible The visibility flag, true to make the glass pane visible, false to make invisible.
	 */
	public void setGlassPanelVisible(boolean isVisible);
}
