package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import belsatec.uikit.RxDialog;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;
import sellemex.types.RawImage;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import valroro.types.CWorklistEntry;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageParam;
import valroro.pmdicom.PMDcmTools;

/**
 * Modal dialog that joins several volumes of the patient into one (side by side, or one above the
 * other in vertical mode). The chosen stitch runs in m_StitchThread, which the caller starts after
 * the dialog closes; m_StitchReturnCode is negative when it failed, and getSavedImage gives the
 * stored result. The thread stays null when the dialog closes without a stitch.
 * <p>
 * Each next volume is joined to the result at the overlap (along the join axis, with a small lateral
 * shift) where the normalised cross-correlation of the overlapping slabs is highest, on either side;
 * the overlap is blended linearly. The join axis is the slices when vertical, otherwise columns or
 * rows, as the volumes' positions (image params 601, 602) differ most.
 * <p>
 * interpBIL, the trilinear sampling of a 16-bit volume, is shared with the volume resampling code.
 */
public class StitchDialog extends RxDialog {

	private static final long serialVersionUID = 1L;
	/** Largest lateral shift, in voxels, tried across the join axis. */
	static final int MAX_SHIFT = 4;
	/** About this many voxels of the overlapping slabs are compared for each candidate. */
	private static final int NCC_SAMPLES = 8192;

	/** The stitch to run after the dialog closes, or null. */
	public static Thread m_StitchThread = null;
	/** Result of the last stitch: negative on failure. */
	public static int m_StitchReturnCode = 0;

	private Img3DModule m_Module;
	private LinkedList<ImageInfo> m_Images;
	private LinkedList<?> m_CheckedImages;
	private boolean m_Vertical;
	private CImage m_SavedImage = null;
	private CPatient m_Patient;
	private CUser m_User;
	private CWorklistEntry m_WorklistEntry;
	private JList m_List;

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
		m_Patient = patient;
		m_User = user;
		m_WorklistEntry = worklistEntry;
		// The thread and return code are static and shared by every dialog, so they are cleared
		// here. Otherwise a thread or result left from an earlier stitch would still be visible.
		m_StitchThread = null;
		m_StitchReturnCode = 0;
		int count = checkedImages != null ? checkedImages.size() : 0;
		JLabel text = new JLabel(ResImg3D.MSG_STITCHING_IMAGE + " (" + count + ")");
		text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(text, BorderLayout.NORTH);
		// The volumes to stitch, named as in the module's selector; the checked ones (image ids) are
		// selected, each id once, in the patient's list order.
		int n = images != null ? images.size() : 0;
		String[] names = new String[n];
		LinkedList<Object> ids = checkedImages != null ? new LinkedList<Object>(checkedImages) : new LinkedList<Object>();
		LinkedList<Integer> selected = new LinkedList<Integer>();
		for (int i = 0; i < n; i++) {
			ImageInfo info = images.get(i);
			// Assumes the selector lists the volumes in the same order as images. Rows past the
			// end of the selector show the image id instead.
			names[i] = imageList != null && i < imageList.getItemCount() ? String.valueOf(imageList.getItemAt(i)) : String.valueOf(info.getImageID());
			// Integer.valueOf makes this remove(Object), which removes the id itself. With an int
			// argument it would remove by index. Removing the id means that a second volume with
			// the same id is not selected.
			if (ids.remove(Integer.valueOf(info.getImageID())))
				selected.add(i);
		}
		m_List = new JList(names);
		m_List.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		int[] sel = new int[selected.size()];
		for (int i = 0; i < sel.length; i++)
			sel[i] = selected.get(i);
		m_List.setSelectedIndices(sel);
		getContentPane().add(new JScrollPane(m_List), BorderLayout.CENTER);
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
		final int[] chosen = m_List.getSelectedIndices();
		// Stitching needs at least two volumes. With fewer, the dialog beeps and stays open.
		if (chosen.length < 2) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		m_StitchReturnCode = 0;
		m_SavedImage = null;
		// The thread is only created here, not started. The caller starts it after the dialog is
		// disposed, and it writes its result into the static return code.
		m_StitchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				m_StitchReturnCode = stitchVolumes(chosen);
			}
		}, "Stitch");
		dispose();
	}

	/**
	 * Loads the chosen volumes, joins them and stores the result as a new volume of the patient.
	 * 
	 * @param chosen indices into the patient's volumes
	 * @return 0 when stored; -1 when a volume could not be loaded, -2 when the join failed, -3 when
	 *         the result could not be stored
	 */
	private int stitchVolumes(int[] chosen) {
		CImage[] volumes = new CImage[chosen.length];
		for (int i = 0; i < chosen.length; i++) {
			volumes[i] = m_Module.readImageDataForStitching(m_Images.get(chosen[i]));
			if (volumes[i] == null || volumes[i].getRawImage() == null || volumes[i].getRawImage().getData16() == null) {
				RxLogWriter.writeLogMsg("StitchDialog: volume " + m_Images.get(chosen[i]).getImageID() + " could not be loaded");
				return -1;
			}
		}
		RawImage result;
		try {
			int axis = 2;
			if (!m_Vertical) {
				ImageParam x0 = volumes[0].getImageParam(601), x1 = volumes[1].getImageParam(601);
				ImageParam y0 = volumes[0].getImageParam(602), y1 = volumes[1].getImageParam(602);
				// Rows are chosen only when all four position params exist and the 602 positions
				// differ more. Otherwise the join is along the columns. Only the first two volumes
				// decide the axis for every join.
				boolean rows = x0 != null && x1 != null && y0 != null && y1 != null
						&& Math.abs(y1.getDoubleValue() - y0.getDoubleValue()) > Math.abs(x1.getDoubleValue() - x0.getDoubleValue());
				axis = rows ? 1 : 0;
			}
			double pixelSize = volumes[0].getPixelSize_mm();
			result = volumes[0].getRawImage();
			for (int i = 1; i < volumes.length; i++) {
				RawImage next = volumes[i].getRawImage();
				double ps = volumes[i].getPixelSize_mm();
				// Each next volume is scaled to the first one's pixel size. For example, with ps
				// 0.2 and pixelSize 0.1, f is 2, so a 100-column volume becomes 200 columns.
				// Volumes are left as they are when either size is not positive or the sizes agree
				// within 1e-6.
				if (pixelSize > 0 && ps > 0 && Math.abs(ps - pixelSize) > 1e-6)
					next = resample(next, ps / pixelSize);
				// The result grows with each join, and every next volume is matched against the
				// whole result so far.
				result = stitch(result, next, axis);
			}
		} catch (Throwable ex) {
			RxLogWriter.writeLogMsg("StitchDialog: stitch failed", ex);
			return -2;
		}
		try {
			// The new volume takes the first one's info, params and attributes, without its id,
			// file and instance UID.
			CImage first = volumes[0];
			ImageInfo info = new ImageInfo(first.getImageInfo());
			info.setImageID(0);
			if (m_Patient != null)
				info.setPatientID(m_Patient.getPersonID());
			LinkedList<ImageParam> params = new LinkedList<ImageParam>();
			if (first.getImageParams() != null)
				for (ImageParam ip : first.getImageParams()) {
					ImageParam copy = new ImageParam(ip);
					copy.setImageID(0);
					params.add(copy);
				}
			LinkedList<ImageAttrib> attribs = new LinkedList<ImageAttrib>();
			if (first.getAttributes() != null)
				for (ImageAttrib at : first.cloneAttributes())
					if (at.getAttribType() != 1 && at.getAttribType() != 3) {
						at.setImageID(0);
						attribs.add(at);
					}
			CImage ci = new CImage(info, params, attribs);
			ci.setRawImage(result);
			if (m_User != null)
				ci.replaceAttribute(23, m_User.getPersonID());
			if (m_WorklistEntry != null)
				PMDcmTools.addWorklistInfo(ci, m_WorklistEntry);
			// If insertImage returns null, the call below throws, and the stitch reports -3.
			m_SavedImage = m_Module.insertImage(ci, m_Patient);
			// The stored image is given the voxel data so that getSavedImage returns the data
			// together with the image.
			m_SavedImage.setRawImage(result);
		} catch (Throwable ex) {
			RxLogWriter.writeLogMsg("StitchDialog: storing the stitched volume failed", ex);
			return -3;
		}
		return 0;
	}

	/**
	 * Joins two volumes along an axis at their overlap: b is tried after a and before a, with every
	 * overlap from a tenth to three quarters of the shorter length along the axis and lateral shifts
	 * up to MAX_SHIFT, and the placement whose overlapping slabs correlate best (normalised
	 * cross-correlation) is taken. In the overlap the values pass linearly from the first volume to
	 * the second; voxels neither volume covers are 0.
	 * 
	 * @param a the first volume
	 * @param b the volume to join to it
	 * @param axis 0 to join side by side along the columns, 1 along the rows, 2 along the slices
	 * @return the joined volume
	 */
	public static RawImage stitch(RawImage a, RawImage b, int axis) {
		double[] ab = findOverlap(a, b, axis), ba = findOverlap(b, a, axis);
		// -2 means neither order found any candidate with variance in both slabs. A real
		// correlation is never below -1.
		if (ab[0] < -1 && ba[0] < -1)
			throw new IllegalArgumentException("no overlap of the volumes correlates");
		// On equal correlation, b is placed after a.
		return ab[0] >= ba[0] ? join(a, b, axis, (int) ab[1], (int) ab[2], (int) ab[3])
				: join(b, a, axis, (int) ba[1], (int) ba[2], (int) ba[3]);
	}

	private static int[] dims(RawImage r) {
		return new int[] { r.getWidth(), r.getHeight(), r.getNumFrames() };
	}

	/** @return {best correlation (-2 when none), overlap, lateral shift 1, lateral shift 2} of q after p */
	private static double[] findOverlap(RawImage p, RawImage q, int axis) {
		int[] dp = dims(p), dq = dims(q), pc = new int[3], qc = new int[3];
		short[][] sp = p.getData16(), sq = q.getData16();
		// l1 and l2 are the other two axes taken cyclically. For axis 2 (slices) they are 0 and 1.
		int l1 = (axis + 1) % 3, l2 = (axis + 2) % 3, n = Math.min(dp[axis], dq[axis]);
		double[] best = { -2, 0, 0, 0 };
		// Overlaps run from n/10 to 3n/4, but never below 2 and never above n. For n = 100 that is
		// 10 to 75. For n below 2 nothing is tried.
		for (int o = Math.max(2, n / 10); o <= Math.max(2, n * 3 / 4) && o <= n; o++)
			for (int d1 = -MAX_SHIFT; d1 <= MAX_SHIFT; d1++)
				for (int d2 = -MAX_SHIFT; d2 <= MAX_SHIFT; d2++) {
					// q is shifted by d1 within p. The window covers the positions of p that q
					// also covers. For example, dp 100, dq 90 and d1 -4 give 0 to 86.
					int lo1 = Math.max(0, d1), hi1 = Math.min(dp[l1], dq[l1] + d1);
					int lo2 = Math.max(0, d2), hi2 = Math.min(dp[l2], dq[l2] + d2);
					if (hi1 - lo1 < 2 || hi2 - lo2 < 2)
						continue;
					// The step keeps the sample count near NCC_SAMPLES. For o 40 and a 100 by 100
					// window, cbrt(400000 / 8192) is about 3.7, so the step is 4 and about 6250
					// voxels are compared.
					int step = (int) Math.max(1, Math.ceil(Math.cbrt((double) o * (hi1 - lo1) * (hi2 - lo2) / NCC_SAMPLES)));
					double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
					int cnt = 0;
					for (int u = 0; u < o; u += step)
						for (int v = lo1; v < hi1; v += step)
							for (int w = lo2; w < hi2; w += step) {
								// The last o slabs of p are compared with the first o slabs of q.
								pc[axis] = dp[axis] - o + u;
								qc[axis] = u;
								pc[l1] = v;
								qc[l1] = v - d1;
								pc[l2] = w;
								qc[l2] = w - d2;
								double x = sp[pc[2]][pc[1] * dp[0] + pc[0]], y = sq[qc[2]][qc[1] * dq[0] + qc[0]];
								sx += x;
								sy += y;
								sxx += x * x;
								syy += y * y;
								sxy += x * y;
								cnt++;
							}
					double den = (sxx - sx * sx / cnt) * (syy - sy * sy / cnt);
					// A constant slab gives a non-positive product. It is skipped instead of
					// dividing by zero.
					if (den <= 0)
						continue;
					double ncc = (sxy - sx * sy / cnt) / Math.sqrt(den);
					// A later candidate must be better by more than 1e-9. On a tie, the smaller
					// overlap and the more negative shifts are kept.
					if (ncc > best[0] + 1e-9)
						best = new double[] { ncc, o, d1, d2 };
				}
		return best;
	}

	/** Joins q after p along the axis with the given overlap and lateral shifts of q. */
	private static RawImage join(RawImage p, RawImage q, int axis, int overlap, int d1, int d2) {
		int[] dp = dims(p), dq = dims(q), po = new int[3], qo = new int[3], out = new int[3];
		short[][] sp = p.getData16(), sq = q.getData16();
		int l1 = (axis + 1) % 3, l2 = (axis + 2) % 3;
		// po[axis] stays 0, so q starts overlap voxels before p ends along the axis.
		qo[axis] = dp[axis] - overlap;
		// A negative shift moves p instead of q, so that every offset stays non-negative.
		po[l1] = Math.max(0, -d1);
		qo[l1] = Math.max(0, d1);
		po[l2] = Math.max(0, -d2);
		qo[l2] = Math.max(0, d2);
		for (int k = 0; k < 3; k++)
			out[k] = Math.max(po[k] + dp[k], qo[k] + dq[k]);
		short[][] data = new short[out[2]][out[0] * out[1]];
		int[] c = new int[3];
		for (c[2] = 0; c[2] < out[2]; c[2]++)
			for (c[1] = 0; c[1] < out[1]; c[1]++)
				for (c[0] = 0; c[0] < out[0]; c[0]++) {
					int px = c[0] - po[0], py = c[1] - po[1], pz = c[2] - po[2];
					int qx = c[0] - qo[0], qy = c[1] - qo[1], qz = c[2] - qo[2];
					boolean inP = px >= 0 && py >= 0 && pz >= 0 && px < dp[0] && py < dp[1] && pz < dp[2];
					boolean inQ = qx >= 0 && qy >= 0 && qz >= 0 && qx < dq[0] && qy < dq[1] && qz < dq[2];
					double v = 0;
					if (inP && inQ) {
						// t runs over the overlap at voxel centres. With overlap 4 it takes the
						// values 0.125, 0.375, 0.625 and 0.875, so it never reaches 0 or 1.
						double t = (c[axis] - qo[axis] + 0.5) / overlap;
						v = (1 - t) * sp[pz][py * dp[0] + px] + t * sq[qz][qy * dq[0] + qx];
					} else if (inP)
						v = sp[pz][py * dp[0] + px];
					else if (inQ)
						v = sq[qz][qy * dq[0] + qx];
					data[c[2]][c[1] * out[0] + c[0]] = (short) Math.round(v);
				}
		return new RawImage(out[0], out[1], out[2], data, null);
	}

	/** Resamples a volume by a scale factor on every axis (trilinear, through interpBIL). */
	private static RawImage resample(RawImage r, double f) {
		int w = r.getWidth(), h = r.getHeight();
		// Sizes are rounded and kept at least 1. For example, 101 columns with f 0.5 give 51.
		int nw = Math.max(1, (int) Math.round(w * f)), nh = Math.max(1, (int) Math.round(h * f));
		int nf = Math.max(1, (int) Math.round(r.getNumFrames() * f));
		short[][] data = new short[nf][nw * nh];
		for (int z = 0; z < nf; z++)
			for (int y = 0; y < nh; y++)
				for (int x = 0; x < nw; x++)
					data[z][y * nw + x] = (short) Math.round(interpBIL(x / f, y / f, z / f, w, h, r.getData16()));
		return new RawImage(nw, nh, nf, data, null);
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
		// The fractions are taken before clamping, so they stay in [0, 1). At a clamped edge both
		// neighbours are the same voxel, so the fraction has no effect.
		double fx = x - x0, fy = y - y0, fz = z - z0;
		x0 = Math.max(0, Math.min(sizeX - 1, x0));
		y0 = Math.max(0, Math.min(sizeY - 1, y0));
		// The slice count comes from data.length, because no sizeZ is passed.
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
