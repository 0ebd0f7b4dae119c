/*
 * Declares numbered action-mode codes for panels, together with methods for setting scale,
 * reporting the module key and changing selection state.
 */
package torrotor.ui;

/**
 * IScrollablePanel
 * 
 * Interface for panels supporting drag send method calls
 * 
 *
 */
public interface IScrollablePanel {

	/**
	 * Codes run consecutively from 0 to 24 without gaps, so a new mode needs a value that is not
	 * already in use; names are used exactly as spelled, including SHPERE_ROI_ADDING.
	 */
	public final int BASIC = 0;
	public final int CUBE_EDITING = 1;
	public final int DATA_EDITING = 2;
	public final int ANGLE_MEASURING = 3;
	public final int LENGTH_MEASURING = 4;	
	public final int TEXT_ADDING = 5;
	public final int ARROW_ADDING = 6;				
	public final int SQUARE_ROI_ADDING = 7;	
	public final int CIRCLE_ROI_ADDING = 8;	
	public final int CUBE_ROI_ADDING = 9;
	public final int SHPERE_ROI_ADDING = 10;
	public final int CROP = 11;
	public final int DRAW_LEFT_PA = 12;
	public final int DRAW_RIGHT_PA = 13;
	public final int PANORAMA_DRAWING = 14;
	public final int PANORAMA_EDITING = 15;
	public final int NERVE_DRAWING = 16;
	public final int IMPLANT_ADDING = 17;
	public final int IMPLANT_DRAWING = 18;
	public final int REGION_GROW = 19;
	public final int FREE_REGION_GROW = 20;
	public final int JAW_TRACKING_MARKER_SELECTION = 21;
	public final int JAW_SEGMENTATION_LIMITING = 22;
	public final int JAW_TRACKING_SEED_POINT_ADDING = 23;
	public final int LEVELSET_SEGMENTATION_ACTION_MODE = 24;
	
	public boolean setScale();
	public String getModuleKey();
	public void setSelected(boolean val, boolean uiSelected);
	
}
