package torrotor.surfacescan;

import com.taltalor.jicp.IFittingReporter;
import java.awt.Cursor;
import java.text.DecimalFormat;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import ralradex.tools.RxLogWriter;
import sellemex.types.ImportModel;
import sellemex.types.ProFaceImage;
import sellemex.types.SurfaceModel;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener,
		IFittingReporter {

	public enum FITGroup {
		NONE, A, B
	};

	/* Object properties */
	protected JToggleButton m_WireframeButton;

	protected JToggleButton m_SurfaceButton;

	protected JToggleButton m_DeviationButton;

	private PMCanvas3D m_Canvas;

	private BranchGroup m_Scene;

	private JTree m_OBTree;
	private Runnable m_OBTreeUpdater;

	DecimalFormat m_FitDecFormat = new DecimalFormat("0.000");

	private ControllableShape3D m_DeviationControlCS = null;

	SurfaceDeviationCalculatorF m_SdcF = null;
	SurfaceDeviationCalculator m_Sdc = null;
	SurfaceModel m_SmDeviationA = null;

	/**
	 * Enabled / disables deviation map view
	 */
	public void onShowDeviation() {
		boolean showDeviationMap = m_DeviationButton.isSelected();
		if (showDeviationMap) {
			if (getM_GroupA() != null && getM_GroupB() != null) {
				SurfaceModel<?> smA = (SurfaceModel<?>) getM_GroupA()
						.getUserData();
				SurfaceModel<?> smB = (SurfaceModel<?>) getM_GroupB()
						.getUserData();

				if (smA == null || smB == null)
					return;

				// Deviation is only computed between two models of the same kind. A mixed pair
				// returns without any message, but the tree refresh at the end is also skipped.
				if (!(smA instanceof ProFaceImage && smB instanceof ProFaceImage)
						&& !(smA instanceof ImportModel && smB instanceof ImportModel))
					return;

				m_DeviationControlCS = getM_GroupA();
				smA.setShowColorMap(true);
				// tTime is passed only to the ImportModel calculator; the ProFaceImage branch
				// ignores it.
				long tTime = System.currentTimeMillis();
				if (smA instanceof ProFaceImage
						&& smB instanceof ProFaceImage) {
					Point3d[] free = smA.getMesh();
					Point3d[] total = smB.getMesh();
					Vector3f[] nrmsA = smA.getNormals();
					ProFaceImage _pfm1 = (ProFaceImage) smA;
					ProFaceImage _pfm2 = (ProFaceImage) smB;
					boolean[] disabledV = _pfm2.getDisabledVerticesArray();
					// Work on copies so the world transforms below never change the meshes held by
					// the models. Null entries stay null and keep their index, so positions still
					// match the grid layout given to the calculator.
					Point3d[] free_trans = new Point3d[free.length];
					Point3d[] total_trans = new Point3d[total.length];
					Vector3f[] nrmsA_trans = new Vector3f[nrmsA.length];
					for (int i = 0; i < free.length; i++) {
						if (free[i] != null) {
							free_trans[i] = new Point3d(free[i]);
						}
					}
					for (int i = 0; i < total.length; i++) {
						// disabledV comes from smB and is indexed by total's positions, so it must
						// be at least as long as smB's mesh. Disabled vertices stay null in
						// total_trans and are skipped by every later step.
						if (!disabledV[i]) {
							if (total[i] != null) {
								total_trans[i] = new Point3d(total[i]);
							}
						}
					}
					_pfm2.removeSinglePoints(total_trans);

					for (int i = 0; i < nrmsA.length; i++) {
						if (nrmsA[i] != null) {
							nrmsA_trans[i] = new Vector3f(nrmsA[i]);
						}
					}
					Matrix4d mA = getM_GroupA().getMatrix();
					Matrix4d mB = getM_GroupB().getMatrix();
					for (int i = 0; i < free_trans.length; i++) {
						if (free_trans[i] != null) {
							mA.transform(free_trans[i]);
							// A normal is transformed only where its point is non-null. This
							// assumes nrmsA is at least as long as the mesh of A, and that both
							// share the same indexing.
							mA.transform(nrmsA_trans[i]);
						}
					}
					for (int i = 0; i < total_trans.length; i++) {
						if (total_trans[i] != null)
							mB.transform(total_trans[i]);
					}

					Cursor cr = getCursor();
					try {

						setCursor(Cursor
								.getPredefinedCursor(Cursor.WAIT_CURSOR));
						// The B grid size is passed before the A grid size, which is the reverse
						// of the order of the point arrays. Any change to the calculator's
						// parameters must keep this pairing.
						m_Sdc = new SurfaceDeviationCalculator(
								nrmsA_trans, free_trans, total_trans,
								_pfm2.getGridWidth(), _pfm2.getGridHeight(),
								_pfm1.getGridWidth(), _pfm1.getGridHeight());

					} catch (Exception e) {
						JOptionPane.showMessageDialog(
								m_DialogOwner,
								ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP,
								ResImg3D.MSG_WARNING,
								JOptionPane.INFORMATION_MESSAGE);
						RxLogWriter
								.writeLogMsg(
										"SurfaceScanUI:createFittingControlsPanel() - Failed to calculate deviation map  - "
												+ e.getMessage(), true);
					} finally {
						// Restored in finally, so the wait cursor never stays on when the
						// calculation throws.
						setCursor(cr);
					}
					nrmsA_trans = null;
					free_trans = null;
					total_trans = null;
				}
				if (smA instanceof ImportModel
						&& smB instanceof ImportModel) {
					Point3f[] free = smA.getNodes();
					Point3f[] total = smB.getNodes();
					Vector3f[] nrmsA = smA.getNormals();
					ImportModel _mA = (ImportModel) smA;
					ImportModel _mB = (ImportModel) smB;
					boolean[] disabledVA = _mA.getDisabledVerticesArray();
					boolean[] disabledVB = _mB.getDisabledVerticesArray();
					Point3f[] free_trans = new Point3f[free.length];
					Point3f[] total_trans = new Point3f[total.length];
					for (int i = 0; i < free.length; i++) {
						if (!disabledVA[i] && free[i] != null) {
							free_trans[i] = new Point3f(free[i]);
						}
					}
					for (int i = 0; i < total.length; i++) {
						if (!disabledVB[i] && total[i] != null) {
							total_trans[i] = new Point3f(total[i]);
						}
					}
					Matrix4d mA = getM_GroupA().getMatrix();
					Matrix4d mB = getM_GroupB().getMatrix();
					for (int i = 0; i < free_trans.length; i++) {
						if (free_trans[i] != null) {
							mA.transform(free_trans[i]);
						}
					}
					for (int i = 0; i < total_trans.length; i++) {
						if (total_trans[i] != null)
							mB.transform(total_trans[i]);
					}

					Cursor cr = getCursor();
					try {
						setCursor(Cursor
								.getPredefinedCursor(Cursor.WAIT_CURSOR));
						m_SdcF = new SurfaceDeviationCalculatorF(
								free_trans, total_trans, tTime);
					} catch (Exception e) {
						JOptionPane.showMessageDialog(
								m_DialogOwner,
								ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP,
								ResImg3D.MSG_WARNING,
								JOptionPane.INFORMATION_MESSAGE);
						RxLogWriter
								.writeLogMsg(
										"SurfaceScanUI:createFittingControlsPanel() - Failed to calculate deviation map  - "
												+ e.getMessage(), true);
					} finally {
						setCursor(cr);
					}
					nrmsA = null;
					free_trans = null;
					total_trans = null;
				}
				// Kept for updateDeviationColors, which picks the recoloring path from the type of
				// this model.
				m_SmDeviationA = smA;
			} else {
				JOptionPane.showMessageDialog(m_DialogOwner,
						ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP,
						ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			}
		}
		// This also runs when the map is switched off, so the tree reflects the change in either
		// case.
		if (m_OBTree != null && m_OBTree.isVisible()) {
			SwingUtilities.invokeLater(m_OBTreeUpdater);
		}
	}

	/**
	 * Applies deviation colors while the deviation button is selected. Otherwise it restores the
	 * normal look of the shape recorded by onShowDeviation. A null array with the button selected
	 * does nothing.
	 */
	public void updateDeviationColors(Color3f[] deviation) {
		if (m_DeviationButton.isSelected() && deviation != null) {
			if (m_SmDeviationA instanceof ImportModel) {
				((ImportModel) m_SmDeviationA).setColors(deviation);
				m_Canvas.setDeviationMapCS(getM_GroupA());
			} else if (m_SmDeviationA instanceof ProFaceImage) {
				LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
				ControllableShape3D.recurseAllControlledShapes(m_Scene, csList);
				String oldComment = "";
				// Hide all shapes except group A
				for (ControllableShape3D cs : csList) {
					if (cs == getM_GroupA()) {
						oldComment = cs.getComment();
					} else {
						cs.setVisible(false);
					}
				}
				m_Canvas.setDeviationMapCS(getM_GroupA());
				Transform3D oldTransform = new Transform3D();
				getM_GroupA().getTransform(oldTransform);
				FITGroup whichGroup = FITGroup.A;
				BranchGroup group = null;
				Group _parent = null;
				int _index = 0;
				// The old branch is detached, and its slot index is recorded so the rebuilt branch
				// goes back to the same position in the parent. Failures are ignored, but _parent
				// then stays null and the insert below fails.
				try {
					group = (BranchGroup) getM_GroupA().getParent();
					_parent = (Group) group.getParent();
					_index = _parent.indexOfChild(group);
					_parent.removeChild(group);
				} catch (Exception e) {
				}
				// Read after the removal, so the rebuilt branch keeps A's current selection state.
				boolean select = getM_GroupA().equals(m_Canvas.getCurrentCS());
				_parent.insertChild(
						getImageBranchGroup(m_SmDeviationA, oldTransform,
								deviation, whichGroup, select, oldComment),
						_index);
				if (m_OBTree != null && m_OBTree.isVisible()) {
					SwingUtilities.invokeLater(m_OBTreeUpdater);
				}
			}
		} else {
			if (m_DeviationControlCS != null
					&& m_DeviationControlCS.getUserData() != null
					&& m_DeviationControlCS.getUserData() instanceof SurfaceModel<?>) {
				SurfaceModel<?> sm = (SurfaceModel<?>) m_DeviationControlCS
						.getUserData();
				sm.setShowTexture(!m_SurfaceButton.isSelected());
				sm.setFill(!m_WireframeButton.isSelected());
				sm.setShowColorMap(false);
				// When selection is not drawn as appearance, an empty selection shape replaces the
				// one used during deviation display.
				if (sm.getShowSelectionAsAppearance()) {
					m_DeviationControlCS.getShape().setAppearance(
							sm.getAppearance());
				} else {
					m_DeviationControlCS.setSelectionShape(new Shape3D());
					m_DeviationControlCS.showSelection(false);
				}
			}
		}
	}

	/**
	 * Clears both fitting groups
	 */
	public void onRemoveAllGroupings() {
		// The fields are cleared before removeGrouping runs. A null shape argument is passed, so
		// nothing else depends on the old references.
		this.setM_GroupA(null);
		this.setM_GroupB(null);
		this.removeGrouping(FITGroup.A, null);
		this.removeGrouping(FITGroup.B, null);
	}

	public void onRemoveGrouping(ControllableShape3D cs3d) {
		if (cs3d != null && cs3d.getUserData() != null
				&& cs3d.getUserData() instanceof SurfaceModel<?>) {
			SurfaceModel<?> sm = (SurfaceModel<?>) cs3d.getUserData();
			sm.clearPointSelection();
			if (sm instanceof ImportModel) {
				((ImportModel) sm).resetColors();
			}
			int group = sm.getGroup();
			// The model stores its group as the FITGroup ordinal: 0 is NONE, 1 is A and 2 is B.
			// Reordering the enum would break this mapping, and NONE clears nothing.
			if (group == FITGroup.A.ordinal()) {
				this.setM_GroupA(null);
				this.removeGrouping(FITGroup.A, null);
			} else if (group == FITGroup.B.ordinal()) {
				this.setM_GroupB(null);
				this.removeGrouping(FITGroup.B, null);
			}
		}
	}

	/**
	 * A null snapshot with rendering type 1 chooses its message by mode. Modes below 2 get the
	 * rendering-mode warning, and higher modes get the message about needing CBVT. Any other case
	 * gets the rendering-mode warning.
	 */
	protected void onSaveRenderingSnapshot() {

		ProFaceImage _snapshotPFI = m_RendererPanel.getRenderingSnapshot();

		if (_snapshotPFI != null) {
			saveNewProFaceImage(_snapshotPFI, null, null, true, null, null,
					null, 0);
		} else if (m_RendererPanel != null
				&& m_RendererPanel.getRenderingType() == 1) {
			if (m_RendererPanel.getMode() < 2) {
				JOptionPane.showMessageDialog(m_DialogOwner,
						ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_IN_THIS_RENDERING_MODE,
						ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(m_DialogOwner,
						ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_WITHOUT_CBVT,
						ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			}
		} else {
			JOptionPane
					.showMessageDialog(
							m_DialogOwner,
							ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_IN_THIS_RENDERING_MODE,
							ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Lower scores are better. Each bound is exclusive: for example, a proFaceScore of 0.095 rates
	 * OK, and 0.12 or above is FAIL. The X-ray bounds are about four times tighter. Returns 0 for
	 * Yes, 1 for No, or -1 if the dialog is closed.
	 */
	public int viewCalibrationResult(double proFaceScore, double xRayScore) {
		String proFaceResult = "FAIL";
		String xRayResult = "FAIL";
		if (proFaceScore < 0.09)
			proFaceResult = "Very Good";
		else if (proFaceScore < 0.1)
			proFaceResult = "OK";
		else if (proFaceScore < 0.12)
			proFaceResult = "Bad";

		if (xRayScore < 0.023)
			xRayResult = "Very Good";
		else if (xRayScore < 0.026)
			xRayResult = "OK";
		else if (xRayScore < 0.03)
			xRayResult = "Bad";

		Object[] options = { "Yes", "No" };
		return JOptionPane
				.showOptionDialog(
						m_DialogOwner,
						"Proface Scan Fitting: " + proFaceResult + " ("
								+ m_FitDecFormat.format(proFaceScore) + ")\n"
								+ "Xray Scan Fitting: " + xRayResult + " ("
								+ m_FitDecFormat.format(xRayScore) + ")\n\n"
								+ "Would you like to save the calibration result?",
						"Calibration Result", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options,
						options[0]);

	}
}
