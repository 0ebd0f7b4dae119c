package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JSplitPane;

import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

/**
 * The volume reslicer: a modeless dialog with the reslicer's axial view (key RCA), where the
 * reslice curve is drawn, over its cross-sectional views (key RCC). Its slice controller is
 * registered under the reslicer key RS. Closing the dialog releases the button that opened it.
 */
public class ReslicerDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	private AbstractButton m_SourceButton;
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
		super(owner, ResImg3D.L_VOLUME_RESLICER, false);
		m_SourceButton = sourceButton;

		CubeOrientation orientation = imageController.getNewCubeOrientation(0, false);
		SliceControllerReslice slices = new SliceControllerReslice(imageController, orientation,
				owner instanceof JFrame ? (JFrame) owner : null, false);
		controller.addSliceController("RS", slices);

		m_AxialPanel = new AxialScrollPanelReslice(orientation, ui, imageController, controller, "RCA", this);
		m_SectionalPanel = new SectionalScrollPanelReslice(orientation, ui, imageController, controller, "RCC", this);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_AxialPanel, m_SectionalPanel);
		split.setResizeWeight(0.5);
		getContentPane().add(split, BorderLayout.CENTER);
		setSize(900, 800);
		setLocationRelativeTo(owner);
	}

	@Override
	public void dispose() {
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
