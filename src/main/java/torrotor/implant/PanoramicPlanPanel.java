package torrotor.implant;

import java.awt.Color;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramicPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;

/**
 * A panoramic slice of the implant planning views. It is the panoramic panel (which draws the
 * plan's implants and nerves along the curve), made with the argument order of the planning
 * scroll panel.
 */
public class PanoramicPlanPanel extends PanoramicPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * @param imageController source of the slices
	 * @param orientation cube orientation of the module
	 * @param parent the UI the panel is shown in
	 * @param controller action controller of the module
	 * @param selectColor colour of the panel's selection
	 * @param panelColor colour of the panel's border
	 * @param position offset of the panel from the focus panel
	 * @param key module key of the panel
	 */
	public PanoramicPlanPanel(ImageController imageController, CubeOrientation orientation, AbstractUI parent, ActionController controller,
			Color selectColor, Color panelColor, int position, String key) {
		// Only reorders the arguments: imageController moves from first to fourth place for
		// PanoramicPanel. All drawing is the superclass's.
		super(orientation, parent, controller, imageController, selectColor, panelColor, position, key);
	}
}
