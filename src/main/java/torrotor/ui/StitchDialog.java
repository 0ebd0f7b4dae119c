package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import belsatec.uikit.RxDialog;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import sellemex.types.CImage;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import valroro.types.CWorklistEntry;
import sellemex.typesg.ImageInfo;

/**
 * Modal dialog that joins several volumes of the patient into one (side by side, or one above the
 * other in vertical mode). The chosen stitch runs in m_StitchThread, which the caller starts after
 * the dialog closes; m_StitchReturnCode is negative when it failed, and getSavedImage gives the
 * stored result. The thread stays null when the dialog closes without a stitch.
 * <p>
 * interpBIL, the trilinear sampling of a 16-bit volume, is shared with the volume resampling code.
 */
public class StitchDialog extends RxDialog {

	private static final long serialVersionUID = 1L;

	/** The stitch to run after the dialog closes, or null. */
	public static Thread m_StitchThread = null;
	/** Result of the last stitch: negative on failure. */
	public static int m_StitchReturnCode = 0;

	private Img3DModule m_Module;
	private LinkedList<ImageInfo> m_Images;
	private LinkedList<?> m_CheckedImages;
	private boolean m_Vertical;
	private CImage m_SavedImage = null;

	/**
	 * @param module the 3D module
	 * @param owner owner frame
	 * @param images the patient's volumes
	 * @param imageList the module's image selector
	 * @param patient the patient
	 * @param user the user
	 * @param worklistEntry the worklist entry of the study, or null
	 * @param deviceID id of this workstation
	 * @param checkedImages the volumes chosen for stitching
	 * @param vertical true to stitch one above the other
	 */
	public StitchDialog(Img3DModule module, Frame owner, LinkedList<ImageInfo> images, JComboBox imageList, CPatient patient, CUser user,
			CWorklistEntry worklistEntry, int deviceID, LinkedList<?> checkedImages, boolean vertical) {
		super(owner, ResImg3D.MSG_STITCHING_IMAGE, true);
		m_Module = module;
		m_Images = images;
		m_CheckedImages = checkedImages;
		m_Vertical = vertical;
		m_StitchThread = null;
		m_StitchReturnCode = 0;
		int count = checkedImages != null ? checkedImages.size() : 0;
		JLabel text = new JLabel(ResImg3D.MSG_STITCHING_IMAGE + " (" + count + ")");
		text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(text, BorderLayout.CENTER);
		addOkCancelPanel();
		pack();
	}

	/**
	 * @return the stitched volume as stored, or null
	 */
	public CImage getSavedImage() {
		return m_SavedImage;
	}

	@Override
	protected void onOK() {
		// The stitching computation is not part of this build: no stitch is started.
		m_StitchThread = null;
		JOptionPane.showMessageDialog(this, "Stitching is not available.", ResImg3D.MSG_STITCHING_IMAGE, JOptionPane.INFORMATION_MESSAGE);
		dispose();
	}

	@Override
	protected void onCancel() {
		m_StitchThread = null;
		super.onCancel();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Trilinear sample of a 16-bit volume stored as slices data[z][y * sizeX + x]; neighbours past
	 * the last column, row or slice are taken from the edge.
	 * 
	 * @param x column position
	 * @param y row position
	 * @param z slice position
	 * @param sizeX columns of a slice
	 * @param sizeY rows of a slice
	 * @param data the slices
	 * @return the interpolated value
	 */
	public static double interpBIL(double x, double y, double z, int sizeX, int sizeY, short[][] data) {
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
		double fx = x - x0, fy = y - y0, fz = z - z0;
		x0 = Math.max(0, Math.min(sizeX - 1, x0));
		y0 = Math.max(0, Math.min(sizeY - 1, y0));
		z0 = Math.max(0, Math.min(data.length - 1, z0));
		int x1 = Math.min(sizeX - 1, x0 + 1);
		int y1 = Math.min(sizeY - 1, y0 + 1);
		int z1 = Math.min(data.length - 1, z0 + 1);
		short[] s0 = data[z0], s1 = data[z1];
		double c00 = s0[y0 * sizeX + x0] * (1 - fx) + s0[y0 * sizeX + x1] * fx;
		double c10 = s0[y1 * sizeX + x0] * (1 - fx) + s0[y1 * sizeX + x1] * fx;
		double c01 = s1[y0 * sizeX + x0] * (1 - fx) + s1[y0 * sizeX + x1] * fx;
		double c11 = s1[y1 * sizeX + x0] * (1 - fx) + s1[y1 * sizeX + x1] * fx;
		double c0 = c00 * (1 - fy) + c10 * fy;
		double c1 = c01 * (1 - fy) + c11 * fy;
		return c0 * (1 - fz) + c1 * fz;
	}
}
