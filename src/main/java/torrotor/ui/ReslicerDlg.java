package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JSplitPane;

import belsatec.uikit.RxDialog;

import torrotor.event.ActionModeChangeEvent;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.AnnotationControllerPan;
import torrotor.res.ResImg3D;

/**
 * The volume reslicer: a modeless dialog with the reslicer's axial view (key RCA), where the
 * reslice curve is drawn, over its cross-sectional views (key RCC). Its slice controller is
 * registered under the reslicer key RS with an annotation controller, as each UI of the module has
 * (a slice change concludes the annotation being drawn in its UI). Once the dialog is shown, the
 * views generate their slices, as a UI's slices do while it is shown, and the reslicer takes the
 * volume. Closing the dialog turns the generation off and releases the button that opened it.
 */
public class ReslicerDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	private AbstractButton m_SourceButton;
	private ActionController m_Controller;
	private AxialScrollPanelReslice m_AxialPanel;
	private SectionalScrollPanelReslice m_SectionalPanel;

	/**
	 * @param owner owner frame
	 * @param ui the UI the reslicer was opened from
	 * @param module the 3D module
	 * @param sourceButton button that opened the dialog, released on closing
	 * @param imageController image controller of the volume
	 * @param controller action controller of the module
	 */
	public ReslicerDlg(Frame owner, AbstractUI ui, Img3DModule module, AbstractButton sourceButton, ImageController imageController,
			ActionController controller) {
		// False makes the dialog modeless, so the module stays usable while the reslicer is open.
		super(owner, ResImg3D.L_VOLUME_RESLICER, false);
		m_SourceButton = sourceButton;
		m_Controller = controller;

		// a view of its own on the volume, centred as the module's views are when a volume is loaded
		CubeOrientation orientation = imageController.getNewCubeOrientation(0, false);
		// The reslicer's own orientation is reset before the panels read it.
		orientation.resetView(false);
		SliceControllerReslice slices = new SliceControllerReslice(imageController, orientation,
				owner instanceof JFrame ? (JFrame) owner : null, false);
		// its axial view, the implant module's, reads the panoramic sagittal slice as well: a view of it, shown nowhere here
		slices.createSliceView("PS");
		// Both controllers are registered under RS before the panels are built on the same
		// controller.
		controller.addSliceController("RS", slices);
		controller.addAnnotationController("RS", new AnnotationControllerPan(imageController, slices, "RS"));

		m_AxialPanel = new AxialScrollPanelReslice(orientation, ui, imageController, controller, "RCA", this);
		m_SectionalPanel = new SectionalScrollPanelReslice(orientation, ui, imageController, controller, "RCC", this);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_AxialPanel, m_SectionalPanel);
		split.setResizeWeight(0.5);
		getContentPane().add(split, BorderLayout.CENTER);
		setSize(900, 800);
		setLocationRelativeTo(owner);

		// the wheel zooms, as in the module's views
		controller.setZoomMode("RS", true);
	}

	/**
	 * Shows the dialog. Once shown, its views are laid out: their generation is turned on (for all
	 * cubes, as the reslicer is no slice module the controller regenerates by its key), then the
	 * reslicer takes the volume's sizes, default curves and sections and the default view (the
	 * axial slice in the middle of the data range), which the views and their scroll bars follow.
	 */
	@Override
	public void setVisible(boolean visible) {
		// The dialog is shown first because the layout below needs the views on screen.
		// setVisible(false) leaves generation on; only dispose turns it off.
		super.setVisible(visible);
		if (visible) {
			// Generation is turned on before the reset and the default view, so the slices they
			// request are generated.
			m_Controller.setGenerationState("RS", true, ActionModeChangeEvent.ALL_CUBES);
			m_Controller.resetData("RS");
			m_Controller.setDefaultView("RS");
		}
	}

	@Override
	public void dispose() {
		// This also runs when the dialog is closed through onOK.
		m_Controller.setGenerationState("RS", false, ActionModeChangeEvent.ALL_CUBES);
		// The dialog may be opened without a button.
		if (m_SourceButton != null)
			m_SourceButton.setSelected(false);
		super.dispose();
	}

	@Override
	protected void onOK() {
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
