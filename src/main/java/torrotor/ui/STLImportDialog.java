package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import belsatec.uikit.RxDialog;

import torrotor.implant.PlanController;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.RendererPanelRT;

import sellemex.types.CImage;

/**
 * Wizard importing a surface (STL) model into the implant plan. The model is placed on the volume
 * by three marker pairs, one marker kind per pair of steps: sphere (steps 0-1), cylinder (2-3) and
 * box (4-6); the model renderer (STLModelRenderer) reads the step and advances it as markers are
 * placed. Imported surfaces are stored as implants of the manufacturer SURFACE_MANUFACTURER, drawn
 * in DEFAULT_COLOR unless a colour was saved.
 */
public class STLImportDialog extends RxDialog {

	private static final long serialVersionUID = 1L;

	/** Manufacturer name of the implants that stand for imported surfaces. */
	public static final String SURFACE_MANUFACTURER = "Surface scan";
	/** Colour (RGB) of an imported surface without a saved colour. */
	public static final int DEFAULT_COLOR = new Color(230, 215, 180).getRGB();
	/** Last step of the wizard. */
	public static final int LAST_STEP = 6;

	private Img3DModule m_Module;
	private PlanController m_PlanController;
	private RendererPanelRT m_RendererPanel;
	private ImageController m_ImageController;
	private CImage m_CImage;
	private int m_Step = 0;
	private JLabel m_StepLabel = new JLabel();

	/**
	 * @param module the 3D module
	 * @param planController plan the surface is added to
	 * @param rendererPanel the 3D rendering the markers are placed in
	 * @param imageController image controller of the volume
	 * @param image the volume
	 * @param owner owner frame
	 * @param title dialog title
	 * @param modal true for a modal dialog
	 */
	public STLImportDialog(Img3DModule module, PlanController planController, RendererPanelRT rendererPanel, ImageController imageController,
			CImage image, Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		m_Module = module;
		m_PlanController = planController;
		m_RendererPanel = rendererPanel;
		m_ImageController = imageController;
		m_CImage = image;
		m_StepLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(m_StepLabel, BorderLayout.CENTER);
		updateStepLabel();
		addOkCancelPanel();
		pack();
	}

	/** @return the wizard step, 0 to LAST_STEP */
	public int getStep() {
		return m_Step;
	}

	/** Goes on to the next step (not past the last). */
	public void nextStep() {
		if (m_Step < LAST_STEP)
			m_Step++;
		updateStepLabel();
	}

	private void updateStepLabel() {
		m_StepLabel.setText(getTitle() + " " + (m_Step + 1) + "/" + (LAST_STEP + 1));
	}

	@Override
	protected void onOK() {
		// The marker placement and fitting of the model are not part of this build.
		JOptionPane.showMessageDialog(this, "Surface import is not available.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
