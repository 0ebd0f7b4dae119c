package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import belsatec.uikit.RxDialog;

import com.taltalor.jicp.JICP;

import torrotor.implant.PlanController;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.STLModelRenderer;
import torrotor.res.ResImg3D;

import ralradex.res.RxText;
import ralradex.tools.FileTools;

import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;

/**
 * Wizard importing a surface (STL) model into the implant plan. The model is placed on the volume
 * by three marker pairs, one marker kind per pair of steps: sphere (steps 0-1), cylinder (2-3) and
 * box (4-6); the model renderer (STLModelRenderer) reads the step and advances it as markers are
 * placed on the model (right click), the volume rendering advances it as the matching marker is
 * placed on the volume surface (left click). OK fits the model to the volume by the three pairs,
 * refines the fit on the bone surface by ICP and adds the model to the plan. Imported surfaces
 * are stored as implants of the manufacturer SURFACE_MANUFACTURER, drawn in DEFAULT_COLOR unless a
 * colour was saved.
 */
public class STLImportDialog extends RxDialog {

	private static final long serialVersionUID = 1L;

	/** Manufacturer name of the implants that stand for imported surfaces. */
	public static final String SURFACE_MANUFACTURER = "Surface scan";
	/** Colour (RGB) of an imported surface without a saved colour. */
	public static final int DEFAULT_COLOR = new Color(230, 215, 180).getRGB();
	/** Last step of the wizard. */
	public static final int LAST_STEP = 6;

	/** Sum of the marker distances (mm) after the fit above which the user is asked. */
	private static final double MAX_MARKER_RESIDUAL = 10.0;
	/** Model vertices and volume surface points used by the ICP refinement. */
	private static final int ICP_MODEL_POINTS = 2000, ICP_VOLUME_POINTS = 30000;

	private Img3DModule m_Module;
	private PlanController m_PlanController;
	private RendererPanelRT m_RendererPanel;
	private ImageController m_ImageController;
	private CImage m_CImage;
	private int m_Step = 0;
	private JLabel m_StepLabel = new JLabel();
	private JButton m_LoadButton;
	/** Shows the model and takes its markers. */
	private STLModelRenderer m_ModelRenderer;
	/** Rendering of the volume that takes the volume markers, or null. */
	private RayTracingPanel m_RayTracingPanel;
	private MouseAdapter m_VolumeMarkerListener;
	private int m_OldBallMode;
	private boolean m_OldCreateBalls;
	private File m_ModelFile;
	private byte[] m_ModelBytes;

	/**
	 * @param module the 3D module
	 * @param planController plan the surface is added to
	 * @param rendererPanel the 3D rendering the markers are placed in
	 * @param imageController image controller of the volume
	 * @param image the volume
	 * @param owner owner frame
	 * @param title dialog title
	 * @param modal not used: the dialog is modeless, since a modal one would block the module's
	 *            rendering that takes the volume markers
	 */
	public STLImportDialog(Img3DModule module, PlanController planController, RendererPanelRT rendererPanel, ImageController imageController,
			CImage image, Frame owner, String title, boolean modal) {
		super(owner, title, false);
		m_Module = module;
		m_PlanController = planController;
		m_RendererPanel = rendererPanel;
		m_ImageController = imageController;
		m_CImage = image;

		m_LoadButton = new JButton(RxText.L_SELECT + "...");
		m_LoadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadModel();
			}
		});
		JButton backButton = new JButton("\u2190");
		backButton.setToolTipText(ResImg3D.TIP_STLIMPORT_GO_BACK);
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				goBack();
			}
		});
		JPanel stepPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		stepPanel.add(m_LoadButton);
		stepPanel.add(m_StepLabel);
		stepPanel.add(backButton);

		m_ModelRenderer = new STLModelRenderer(m_ImageController, this);
		m_ModelRenderer.init();
		m_ModelRenderer.setPreferredSize(new Dimension(450, 450));

		JPanel main = new JPanel(new BorderLayout());
		main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		main.add(stepPanel, BorderLayout.NORTH);
		main.add(m_ModelRenderer, BorderLayout.CENTER);
		add(main);
		updateStepLabel();
		addOkCancelPanel();
		// This changes the shared volume rendering. Every way out (onOK after the import,
		// onCancel) must call stopVolumeMarkers to give the rendering its mode back.
		startVolumeMarkers();
		pack();
	}

	/** @return the wizard step, 0 to LAST_STEP */
	public int getStep() {
		return m_Step;
	}

	/** Goes on to the next step (not past the last). */
	public void nextStep() {
		// At LAST_STEP the step stays; only the label is refreshed.
		if (m_Step < LAST_STEP)
			m_Step++;
		updateStepLabel();
	}

	private void updateStepLabel() {
		// The step is shown 1-based: step 0 reads 1/7 and step 6 reads 7/7.
		m_StepLabel.setText(getTitle() + " " + (m_Step + 1) + "/" + (LAST_STEP + 1));
		// A new model only before the first marker, so markers never mix two models.
		m_LoadButton.setEnabled(m_Step == 0);
	}

	/** Lets the volume rendering take markers (left click on the surface) while the dialog is open. */
	private void startVolumeMarkers() {
		m_RayTracingPanel = m_RendererPanel == null ? null : m_RendererPanel.getRayTracingPanel();
		if (m_RayTracingPanel == null)
			return;
		// Saved for stopVolumeMarkers to restore.
		m_OldBallMode = m_RayTracingPanel.m_BallMode;
		m_OldCreateBalls = m_RayTracingPanel.m_CreateBalls;
		// Markers left from an earlier import would otherwise be taken as this import's pairs.
		m_RayTracingPanel.m_BallBackupsCoordsVolumeImport.clear();
		m_RayTracingPanel.m_STLImportDialog = this;
		m_RayTracingPanel.m_BallMode = 1;
		m_RayTracingPanel.m_CreateBalls = true;
		m_VolumeMarkerListener = new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				onVolumeMarker();
			}
		};
		m_RayTracingPanel.addMouseListener(m_VolumeMarkerListener);
	}

	/** Gives the volume rendering back its own mouse handling and drops the volume markers. */
	private void stopVolumeMarkers() {
		if (m_RayTracingPanel == null)
			return;
		m_RayTracingPanel.removeMouseListener(m_VolumeMarkerListener);
		m_RayTracingPanel.m_BallBackupsCoordsVolumeImport.clear();
		m_RayTracingPanel.m_STLImportDialog = null;
		m_RayTracingPanel.m_BallMode = m_OldBallMode;
		m_RayTracingPanel.m_CreateBalls = m_OldCreateBalls;
		m_RayTracingPanel.m_NeedToTrace = true;
		// the module's update after the dialog returns has run already (modeless)
		m_RendererPanel.updateSwitches();
		m_RayTracingPanel = null;
	}

	/**
	 * Runs after a click on the volume, when the rendering may have added a marker. Pair k
	 * (0 sphere, 1 cylinder, 2 box) takes its volume marker once its model marker is placed (odd
	 * step, or the last step); a second click replaces it, a click before the model marker is
	 * dropped. The first volume marker of a pair advances the wizard.
	 */
	private void onVolumeMarker() {
		if (m_RayTracingPanel == null)
			return;
		LinkedList<double[]> vol = m_RayTracingPanel.m_BallBackupsCoordsVolumeImport;
		// Steps 4 to 6 all map to the box pair. The allowed volume markers for steps 0 to 6 are 0,
		// 1, 1, 2, 2, 3, 3.
		int pair = Math.min(m_Step / 2, 2);
		boolean modelPlaced = m_Step % 2 == 1 || m_Step == LAST_STEP;
		int allowed = modelPlaced ? pair + 1 : pair;
		// The click added one marker too many, so the newest is taken off and any further surplus
		// dropped. With the model marker placed, it replaces the pair's marker; otherwise it is
		// lost. At step 6 with three markers, a fourth click moves the box marker.
		if (vol.size() > allowed) {
			double[] hit = vol.removeLast();
			while (vol.size() > allowed)
				vol.removeLast();
			if (modelPlaced) {
				vol.removeLast();
				vol.add(hit);
			}
		} else if (vol.size() == allowed && modelPlaced && m_Step < LAST_STEP) {
			nextStep();
		}
		// Redrawn so that removed markers disappear.
		m_RayTracingPanel.m_NeedToDrawSurface = true;
		m_RayTracingPanel.repaint();
	}

	/** Undoes the last marker: the model marker of an open pair, else the last volume marker. */
	private void goBack() {
		if (m_Step == 0)
			return;
		// On an odd step the newest marker is the open pair's model marker. On an even step it is
		// the volume marker that closed the previous pair.
		if (m_Step % 2 == 1)
			m_ModelRenderer.revertBall();
		else if (m_RayTracingPanel != null)
			m_RayTracingPanel.revertBall();
		m_Step--;
		updateStepLabel();
	}

	/** Lets the user pick an STL file and shows it for the markers. */
	private void loadModel() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("STL", "stl"));
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		try {
			// On a read failure the earlier model stays shown but its bytes are dropped, so OK
			// refuses until a file is read.
			m_ModelBytes = FileTools.readAsBytes(file);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			m_ModelBytes = null;
			return;
		}
		m_ModelFile = file;
		CImplantLib lib = new CImplantLib(0, 0, 0, 0, new Color(DEFAULT_COLOR));
		lib.getImplantLib().setSourceFile(file.getAbsolutePath());
		m_ModelRenderer.updateImplant(lib, null, null);
	}

	@Override
	protected void onOK() {
		LinkedList<double[]> modelCoords = m_ModelRenderer.m_BallBackupsCoords;
		LinkedList<double[]> volumeCoords = m_RayTracingPanel == null ? null : m_RayTracingPanel.m_BallBackupsCoordsVolumeImport;
		// Exactly three pairs are required; more or fewer leave the dialog open.
		if (m_ModelBytes == null || modelCoords == null || volumeCoords == null || modelCoords.size() != 3 || volumeCoords.size() != 3) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_STLIMPORT_INVALID_LANDMARKS, ResImg3D.L_STLIMPORT_INVALID_LANDMARKS,
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The model renderer stores its markers z, y, x; the stored surface is placed by
		// R * (x, z, y) + t (STLObjectJ3D.makeIOImportAdjustments swaps y and z first), in mm from
		// the volume corner with z up, which is how the rendering gives the volume markers.
		Point3d[] model = new Point3d[3];
		Point3d[] volume = new Point3d[3];
		for (int i = 0; i < 3; i++) {
			double[] m = modelCoords.get(i);
			double[] v = volumeCoords.get(i);
			// For example, a stored model marker {1, 2, 3} (z, y, x) becomes the point (3, 1, 2).
			model[i] = new Point3d(m[2], m[0], m[1]);
			volume[i] = new Point3d(v[0], v[1], v[2]);
		}
		Matrix4d fit = fitMarkers(model, volume);
		// For example, three markers each 4 mm off sum to 12 mm and the user is asked. "Use
		// anyway" imports the marker fit without ICP. "Retry", or closing the question, keeps the
		// dialog open with its markers.
		if (markerResidual(fit, model, volume) > MAX_MARKER_RESIDUAL) {
			Object[] options = { ResImg3D.L_STLIMPORT_INVALID_USE_ANYWAY, ResImg3D.L_STLIMPORT_INVALID_RETRY };
			int n = JOptionPane.showOptionDialog(this, ResImg3D.MSG_STLIMPORT_INVALID_LANDMARKS, ResImg3D.L_STLIMPORT_INVALID_LANDMARKS,
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			if (n != 0)
				return;
		} else {
			fit = refineOnVolume(fit, model, volume);
		}
		importModel(fit);
		m_ReturnValue = IDOK;
		stopVolumeMarkers();
		m_ModelRenderer.destroy();
		dispose();
	}

	@Override
	protected void onCancel() {
		stopVolumeMarkers();
		m_ModelRenderer.destroy();
		super.onCancel();
	}

	/** Adds the model, placed by fit, to the plan as a surface of SURFACE_MANUFACTURER. */
	private void importModel(Matrix4d fit) {
		Implant imp = new Implant();
		imp.setName(m_ModelFile.getName());
		imp.setSourceFile(m_ModelFile.getAbsolutePath());
		imp.setImplantText("STL Import");
		imp.setManufacturer(SURFACE_MANUFACTURER);
		imp.setModel(SURFACE_MANUFACTURER);
		imp.setImplantType(4);
		imp.setColor(DEFAULT_COLOR);
		CImplant implant = new CImplant(imp);
		implant.setVisible(true);

		ImplantAttrib translation = new ImplantAttrib();
		translation.setAttribType(2);
		// The translation is stored as "x;y;z" from column 3. The rotation follows as nine values
		// row by row; the identity gives "1.0;0.0;0.0;0.0;1.0;0.0;0.0;0.0;1.0".
		translation.setStringValue(fit.m03 + ";" + fit.m13 + ";" + fit.m23);
		implant.setImplantAttrib(translation);
		ImplantAttrib rotation = new ImplantAttrib();
		rotation.setAttribType(3);
		rotation.setStringValue(fit.m00 + ";" + fit.m01 + ";" + fit.m02 + ";" + fit.m10 + ";" + fit.m11 + ";" + fit.m12 + ";"
				+ fit.m20 + ";" + fit.m21 + ";" + fit.m22);
		implant.setImplantAttrib(rotation);

		m_PlanController.addSTLImplant(implant, m_ModelBytes);
	}

	/**
	 * Refines the marker fit by ICP of the model's vertices on the volume's surface voxels (at the
	 * rendering threshold) near the fitted model. The refined fit is kept only while the markers
	 * still agree with it as well as the marker fit requires.
	 */
	private Matrix4d refineOnVolume(Matrix4d fit, Point3d[] model, Point3d[] volume) {
		try {
			Point3d[] vertices = m_ModelRenderer.m_STLObject == null ? null : m_ModelRenderer.m_STLObject.getVertices();
			short[][] data = m_RayTracingPanel.getData();
			int sx = m_ImageController.getSizeX(), sy = m_ImageController.getSizeY(), sz = m_ImageController.getSizeZ();
			double mm = m_ImageController.getPixelSizeMM();
			// The volume must come as sz slices of sx*sy voxels. Otherwise, or with fewer than
			// three vertices, the marker fit is kept.
			if (vertices == null || vertices.length < 3 || data == null || data.length != sz || data[0] == null || data[0].length != sx * sy)
				return fit;

			// For example, 9000 vertices give stride 4 and 2250 points. Up to 3999 vertices give
			// stride 1, so all are used.
			int stride = Math.max(1, vertices.length / ICP_MODEL_POINTS);
			Point3d[] p = new Point3d[(vertices.length + stride - 1) / stride];
			double[] min = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
			double[] max = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
			for (int i = 0; i < p.length; i++) {
				Point3d v = vertices[i * stride];
				// This is the same y/z swap as for the model markers, so the points share the
				// fit's frame.
				p[i] = new Point3d(v.x, v.z, v.y);
				Point3d q = new Point3d(p[i]);
				fit.transform(q);
				double[] c = { q.x, q.y, q.z };
				for (int k = 0; k < 3; k++) {
					min[k] = Math.min(min[k], c[k]);
					max[k] = Math.max(max[k], c[k]);
				}
			}
			// Surface voxels in the fitted model's box and 3 mm around it: at or above the
			// threshold with a face neighbour below it. Slices are stored top down.
			int threshold = m_RayTracingPanel.getThreshold();
			int[] lo = new int[3], hi = new int[3], size = { sx, sy, sz };
			for (int k = 0; k < 3; k++) {
				// Clamped to 1..size-2 so that the face neighbours read below stay in range. For
				// example, 0.5 mm voxels and a min of 10 mm give lo = floor(7 / 0.5) = 14.
				lo[k] = Math.max(1, (int) Math.floor((min[k] - 3) / mm));
				hi[k] = Math.min(size[k] - 2, (int) Math.ceil((max[k] + 3) / mm));
			}
			LinkedList<Point3d> surface = new LinkedList<Point3d>();
			for (int z = lo[2]; z <= hi[2]; z++) {
				// z counts from the bottom, so z = 0 is data[sz - 1]. "up" is slice z + 1 and
				// "down" is slice z - 1.
				short[] s = data[sz - 1 - z], up = data[sz - 2 - z], down = data[sz - z];
				if (s == null || up == null || down == null)
					continue;
				for (int y = lo[1]; y <= hi[1]; y++) {
					for (int x = lo[0]; x <= hi[0]; x++) {
						int i = y * sx + x;
						if (s[i] >= threshold && (s[i - 1] < threshold || s[i + 1] < threshold || s[i - sx] < threshold
								|| s[i + sx] < threshold || up[i] < threshold || down[i] < threshold))
							surface.add(new Point3d(x * mm, y * mm, z * mm));
					}
				}
			}
			// For example, 90005 surface points give stride 3 and 30001 targets, and the points
			// past the last full stride are dropped.
			int xStride = Math.max(1, surface.size() / ICP_VOLUME_POINTS);
			Point3d[] x = new Point3d[surface.size() / xStride];
			int n = 0;
			for (Point3d q : surface) {
				if (n / xStride < x.length && n % xStride == 0)
					x[n / xStride] = q;
				n++;
			}
			// Fewer surface points than model points keeps the marker fit; an empty surface ends
			// here too.
			if (x.length < p.length)
				return fit;
			Matrix4d refined = new Matrix4d();
			new JICP(50, 0.01).doICP(p, x, fit, refined, 0.8);
			// ICP may drift from the markers, so the refined fit must meet the same residual
			// limit.
			return markerResidual(refined, model, volume) <= MAX_MARKER_RESIDUAL ? refined : fit;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return fit;
		}
	}

	/** @return the sum of the distances between the fitted model markers and the volume markers */
	static double markerResidual(Matrix4d fit, Point3d[] model, Point3d[] volume) {
		// This is a sum, not a mean, so the limit applies to all three distances together.
		double sum = 0;
		for (int i = 0; i < model.length; i++) {
			Point3d p = new Point3d(model[i]);
			fit.transform(p);
			sum += p.distance(volume[i]);
		}
		return sum;
	}

	/**
	 * Least squares rigid fit (rotation and translation, no scaling) of paired points: the
	 * transform T minimising the sum of |T model[i] - volume[i]|^2 (SVD of the cross covariance,
	 * with the reflection case turned into a rotation).
	 *
	 * @param model points on the model, at least three not on one line
	 * @param volume the matching points on the volume, same order
	 * @return the transform from model to volume coordinates
	 */
	public static Matrix4d fitMarkers(Point3d[] model, Point3d[] volume) {
		int n = model.length;
		Point3d pc = new Point3d(), qc = new Point3d();
		for (int i = 0; i < n; i++) {
			pc.add(model[i]);
			qc.add(volume[i]);
		}
		// With no points the centroids become NaN.
		pc.scale(1.0 / n);
		qc.scale(1.0 / n);
		// H is the sum of p q^T over the centred pairs, with p from the model and q from the
		// volume.
		Matrix h = new Matrix(3, 3);
		for (int i = 0; i < n; i++) {
			double[] p = { model[i].x - pc.x, model[i].y - pc.y, model[i].z - pc.z };
			double[] q = { volume[i].x - qc.x, volume[i].y - qc.y, volume[i].z - qc.z };
			for (int r = 0; r < 3; r++)
				for (int c = 0; c < 3; c++)
					h.set(r, c, h.get(r, c) + p[r] * q[c]);
		}
		SingularValueDecomposition svd = h.svd();
		Matrix u = svd.getU(), v = svd.getV();
		Matrix d = Matrix.identity(3, 3);
		// A reflection (det -1) is turned into the nearest rotation by flipping the direction of
		// the smallest singular value, which is Jama's last column.
		if (v.times(u.transpose()).det() < 0)
			d.set(2, 2, -1);
		// R = V D U^T maps centred model points onto centred volume points.
		Matrix rot = v.times(d).times(u.transpose());

		Matrix4d fit = new Matrix4d();
		fit.setIdentity();
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				fit.setElement(r, c, rot.get(r, c));
		// fit has no translation yet, so this gives R * pc. Then t = qc - R * pc puts the model
		// centroid on the volume centroid.
		Point3d t = new Point3d(pc);
		fit.transform(t);
		fit.setElement(0, 3, qc.x - t.x);
		fit.setElement(1, 3, qc.y - t.y);
		fit.setElement(2, 3, qc.z - t.z);
		return fit;
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
