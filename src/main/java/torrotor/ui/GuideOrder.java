package torrotor.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

/**
 * Dialog ordering a surgical guide for the planned implants (export type 0) or for the volume
 * alone (export type 1). The order is sent to the guide service over FTP, whose progress
 * FTPDataXferListener reports into m_ProgressMonitor. No guide service is connected here: the
 * dialog shows the order and tells so instead of sending.
 */
public class GuideOrder extends RxDialog {

	private static final long serialVersionUID = 1L;

	/** Bytes of the order sent so far. */
	long m_FTPSent = 0;
	/** Bytes of the whole order. */
	long m_FTPSize = 0;
	/** Progress of the upload. */
	ProgressMonitor m_ProgressMonitor;
	/** Upload state: 0 not started, 1 started, -1 completed, -2 aborted, -3 failed. */
	int m_FTPTransferStatus = 0;

	private Img3DModule m_Module;
	private ImageController m_ImageController;
	private int m_ExportType;

	/**
	 * @param module the 3D module
	 * @param imageController image controller holding the planned volume
	 * @param exportType 0 guide for the implants, 1 volume only
	 */
	public GuideOrder(Img3DModule module, ImageController imageController, int exportType) {
		super(module.m_App.getMainFrame(), ResImg3D.L_ORDER_GUIDE, true);
		m_Module = module;
		m_ImageController = imageController;
		m_ExportType = exportType;
		JLabel text = new JLabel(ResImg3D.L_ORDER_GUIDE + (m_ImageController.getCImage() != null ? ": " + m_ImageController.getCImage().getImageDateTime() : ""));
		text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(text, BorderLayout.CENTER);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(getOwner());
	}

	@Override
	protected void onOK() {
		if (m_ImageController.getCImage() == null && m_ExportType == 1) {
			JOptionPane.showMessageDialog(this, ResImg3D.L_GUIDE_ORDER_SEND_NO_VOLUME, ResImg3D.L_ORDER_GUIDE, JOptionPane.WARNING_MESSAGE);
			return;
		}
		m_FTPTransferStatus = -3;
		JOptionPane.showMessageDialog(this, "No guide order service is connected.", ResImg3D.L_ORDER_GUIDE, JOptionPane.INFORMATION_MESSAGE);
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
