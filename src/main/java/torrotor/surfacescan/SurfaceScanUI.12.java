package torrotor.surfacescan;

import com.taltalor.jicp.IFittingReporter;
import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedList;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.MatrixOp;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.ProfaceObjectBrowserGroup;
import ralradex.tools.RxLogWriter;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.ImportModel;
import sellemex.types.ProFaceImage;
import sellemex.types.ProFaceImageReader;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import sellemex.typesg.SurfaceParams;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener,
        IFittingReporter {

	protected ProFaceImageControl m_ProfaceImageControl = null;

	private int m_Contrast = 0;
	private int m_Brightness = 0;
	private int m_Sharpen = 0;

	private boolean m_ImageChanged = false;

	private boolean m_DoSnap;

	protected JToggleButton m_WireframeButton;
	protected JToggleButton m_SurfaceButton;

	private PMCanvas3D m_Canvas;
	private View m_View;
	private TransformGroup m_RootTG; // Transformation Group, where canvas objects
										// are "hung"
	private TransformGroup m_ControlInWorldTfxGrp = null;
	private JTree m_OBTree;
	private Runnable m_OBTreeUpdater;

	CImage m_CurrentScan;

	private TransformGroup m_VpTG;

	/**
	 * Calculate overlay offset for the image pair from the group matrices and the
	 * transform matrix obtained by automatic superimposition. The given matrix is
	 * inverted in place.
	 * 
	 * @param auto_mat The transform matrix
	 * @return the offset, or null if either group is undefined
	 */
	public Matrix4d getOverlayOffset(Matrix4d auto_mat) {
		// Both groups are needed because the offset is built from their two matrices; with either
		// missing there is nothing to compute.
		if ((getM_GroupA() == null) || (getM_GroupB() == null)) {
			return null;
		}

		// get source and target matrices
		Matrix4d m_matA = getM_GroupA().getMatrix();
		Matrix4d m_matB = getM_GroupB().getMatrix();

		Object m_AUserData = getM_GroupA().getUserData();
		// When group A holds the CBVT snapshot the roles are swapped, so the snapshot's matrix
		// always ends up as the target side of the offset.
		if (m_AUserData instanceof SurfaceModel && ((SurfaceModel) m_AUserData).isCBVTSnapshot()) {
			m_matB = getM_GroupA().getMatrix();
			m_matA = getM_GroupB().getMatrix();
		}

		// This inverts the caller's matrix itself, so the caller must not reuse auto_mat expecting
		// its original value.
		auto_mat.invert();
		m_matB.mul(auto_mat);

		// Result is A * (B * auto^-1)^-1 = A * auto * B^-1; for example, with B and auto both
		// identity the offset is simply A.
		m_matB.invert();
		m_matA.mul(m_matB, m_matA);

		return m_matA;
	}

	/**
	 * Saves the calculated overlay offsets to overlays
	 */
	public void saveOverlayOffset() {

		if ((getM_GroupA() == null) || (getM_GroupB() == null)) {
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_GROUPS_HAVE_TO_BE_DEFINED, ResImg3D.MSG_ERROR,
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// get source and target matrices
		Matrix4d m_matA = getM_GroupA().getMatrix();
		Matrix4d m_matB = getM_GroupB().getMatrix();

		// tmp variable;
		Vector3d rot = new Vector3d();

		// Selected Overlays
		int alignA = 0;
		// Image IDs of the two overlays to align; 0 is kept when group A carries no surface
		// params, so no overlay ID matches unless one is 0.
		int alignB = 0;

		SurfaceModel m_AUserData = null;

		if (getM_GroupA().getUserData() != null && getM_GroupA().getUserData() instanceof SurfaceModel) {
			m_AUserData = (SurfaceModel) getM_GroupA().getUserData();
			if (m_AUserData.getSurfaceParams() != null) {
				alignA = m_AUserData.getSurfaceParams().getImageID();
				alignB = ((SurfaceModel) getM_GroupB().getUserData()).getSurfaceParams().getImageID();
			}

			// Same role swap as in getOverlayOffset: the snapshot is moved to side B, and the
			// image IDs are swapped with the matrices so they stay paired.
			if (m_AUserData.isCBVTSnapshot()) {
				m_matB = getM_GroupA().getMatrix();
				m_matA = getM_GroupB().getMatrix();
				alignA = ((SurfaceModel) getM_GroupB().getUserData()).getSurfaceParams().getImageID();
				alignB = m_AUserData.getSurfaceParams().getImageID();
			}

		}

		// Do alignment
		if (m_ImageController != null) {

			HashMap<Integer, ProfaceObjectBrowserGroup.ProfaceElement> profaceElements = m_ImageController
					.getProfaceElements();
			// Transform m_matB to "normal" position
			for (Integer i : profaceElements.keySet()) {
				// Deform images only, skip CBVT-snapshot
				if (profaceElements.get(i).getOverlay().getPfImageID() == alignB) {
					CImage cimage = m_ImageController.getProFaceCImage(profaceElements.get(i).getOverlay());
					if (cimage.getImageSubType() != 110) {
						Matrix4d imageMatrix = getResetOffsetFromCImage(cimage,
								profaceElements.get(i).getOverlay());

						// Multiplying by the inverted reset offset takes B back to its stored,
						// unshifted pose before A is expressed relative to it.
						imageMatrix.invert();
						m_matB.mul(imageMatrix);
					}
				}
			}

			// transform m_matA based on invert matrix of m_matB
			// so that m_matB goes into identity position
			// (which is the position of saved overlay offsets)
			m_matB.invert();
			// After this A is given in B's frame, so B sits at identity, which is the frame the
			// saved overlay offsets use.
			m_matA.mul(m_matB, m_matA);

			Overlay align_A_overlay = null;
			// Every overlay whose image ID equals alignA is updated, not just the first one,
			// because the reference is cleared again after each write.
			for (Integer i : profaceElements.keySet()) {
				if (profaceElements.get(i).getOverlay().getPfImageID() == alignA) {
					align_A_overlay = profaceElements.get(i).getOverlay();
				}

				if (align_A_overlay != null) {
					// The overlay stores translation from the last column of the matrix and
					// rotation as Euler angles, the same form that Transform3D.setEuler reads back
					// in saveNewProFaceImage and addCImage.
					MatrixOp.getEulerAngles(m_matA, rot);
					align_A_overlay.setX(m_matA.m03);
					align_A_overlay.setY(m_matA.m13);
					align_A_overlay.setZ(m_matA.m23);
					align_A_overlay.setRotX(rot.x);
					align_A_overlay.setRotY(rot.y);
					align_A_overlay.setRotZ(rot.z);
					updateProfaceOverlay(0, align_A_overlay, true);
					// Overlays are refreshed after each write, so the view follows every overlay
					// that changed.
					m_ImageController.updateOverlays(1);
					align_A_overlay = null;
				}
			}

		} else {
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_RENDERING_IMAGE_HAS_NO_OVERLAY,
					ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE);
		}

	}

	/**
	 * Saves a ProFace image or an imported model as a new image
	 */
	public CImage saveNewProFaceImage(ProFaceImage profaceImage, ImportModel importModel, CImage parentCI,
			boolean showInView, String name, String operator, String view, int parentSeriesId) {
		ImageInfo iInfo = new ImageInfo();

		iInfo.setPatientID(m_Img3DModule.m_CPatient.getPerson().getPersonID());
		if (m_Img3DModule.getCUser() != null) {
			iInfo.setUpdatedBy(m_Img3DModule.getCUser().getPersonID());
			iInfo.setOperatorID(m_Img3DModule.getCUser().getPersonID());
		}

		byte[] imageByteArray = null;
		int gridWidth;
		int gridHeight;

		boolean fileIsNew = false;

		// A null profaceImage means an imported model is being saved; importModel must then be
		// non-null, because its data and grid size are read without a check.
		if (profaceImage == null) {
			fileIsNew = true;
		}

		iInfo.setImageType(8);
		// The subtype tells the two kinds apart: 111 for a new imported model, 110 for a ProFace
		// image, and addCImage tests 110 to mark the CBVT snapshot.
		iInfo.setImageSubType(fileIsNew ? 111 : 110);
		iInfo.setBitDepth(8);
		iInfo.setImageFormat("pro");
		if (parentCI != null) {
			iInfo.setImageSource(parentCI.getImageInfo().getImageSource());
			iInfo.setPixelSize(parentCI.getImageInfo().getPixelSize());
		} else {
			iInfo.setImageSource(7);
		}
		CImage newImage = null;
		// image params
		LinkedList m_ImgParamList = null;
		if (fileIsNew) {
			imageByteArray = ProFaceImageWriter.getImageAsByteArray(importModel);
			gridWidth = importModel.getGridWidth();
			gridHeight = importModel.getGridHeight();
		} else {
			imageByteArray = ProFaceImageWriter.getImageAsByteArray(profaceImage);
			gridWidth = profaceImage.getGridWidth();
			gridHeight = profaceImage.getGridHeight();
		}

		try {
			if (parentCI == null) {
				m_ImgParamList = new LinkedList<>();
			} else {
				m_ImgParamList = parentCI.getImageParams();
			}

			// Creating new image-object
			newImage = new CImage(iInfo, null);
			newImage.setSurfaceScanImage(imageByteArray);
			newImage.setImageParams(m_ImgParamList);
			if (parentCI != null) {
				newImage.setAttributes(parentCI.getAttributes());
			}

			// Set grid width & height based on model values
			newImage.replaceAttribute(600, gridWidth);
			newImage.replaceAttribute(601, gridHeight);
			if (operator != null) {
				newImage.replaceAttribute(2, operator);
			}

			if (view != null) {
				newImage.replaceAttribute(740, view);
			}

			// An empty name is skipped, so the attribute keeps whatever was copied from the
			// parent.
			if (name != null && !name.isEmpty())
				newImage.replaceAttribute(1000, name);

			Matrix4d themat = new Matrix4d();
			themat.setIdentity();
			Vector3d euler = new Vector3d();

			// Set Scan position attributes based on saved offsets (overlays)
			if (!fileIsNew) {
				// The saved overlay holds the scan's placement; it is inverted so the stored
				// position undoes that placement and becomes the model's reset offset.
				Overlay overlay = m_ImageController.getOverlay(1);
				if (overlay != null) {
					Transform3D tf3d = new Transform3D();
					tf3d.setEuler(new Vector3d(overlay.getRotX(), overlay.getRotY(), overlay.getRotZ()));
					tf3d.setTranslation(new Vector3d(overlay.getX(), overlay.getY(), overlay.getZ()));
					tf3d.get(themat);

					// Translation and angles are read only after the inversion, so attributes 301
					// to 306 and the surface params describe the inverse pose.
					themat.invert();
					MatrixOp.getEulerAngles(themat, euler);

					newImage.replaceAttribute(301, themat.m03);
					newImage.replaceAttribute(302, themat.m13);
					newImage.replaceAttribute(303, themat.m23);
					newImage.replaceAttribute(304, euler.x);
					newImage.replaceAttribute(305, euler.y);
					newImage.replaceAttribute(306, euler.z);
					profaceImage.setResetOffset(themat);
				}
			}

			Matrix4d resetOffsetMatrix = new Matrix4d();
			resetOffsetMatrix.setIdentity();

			// Set importModel offset from shape center
			if (fileIsNew) {
				Shape3D shape3D = importModel.getShape3D();

				BoundingBox bb = new BoundingBox(shape3D.getBounds());
				Point3d lower = new Point3d();
				Point3d upper = new Point3d();
				bb.getLower(lower);
				bb.getUpper(upper);

				// The reset offset is the centre of the bounding box; for example, lower x 2 and
				// upper x 10 give centre x 6. Rotation attributes stay 0 because only a
				// translation is applied.
				double centerx = lower.x + (upper.x - lower.x) / 2.0;
				double centery = lower.y + (upper.y - lower.y) / 2.0;
				double centerz = lower.z + (upper.z - lower.z) / 2.0;
				resetOffsetMatrix.m03 = centerx;
				resetOffsetMatrix.m13 = centery;
				resetOffsetMatrix.m23 = centerz;

				newImage.replaceAttribute(301, resetOffsetMatrix.m03);
				newImage.replaceAttribute(302, resetOffsetMatrix.m13);
				newImage.replaceAttribute(303, resetOffsetMatrix.m23);
				newImage.replaceAttribute(304, 0);
				newImage.replaceAttribute(305, 0);
				newImage.replaceAttribute(306, 0);

				importModel.setResetOffset(resetOffsetMatrix);
			}

			// Attach operator id to attribute
			if (m_Img3DModule.getCUser() != null) {
				newImage.replaceAttribute(23, m_Img3DModule.getCUser().getPersonID());
			}

			if (parentSeriesId > 0) {
				newImage.replaceAttribute(625, parentSeriesId);
			}

			if (m_Img3DModule.m_ImagingProxy != null) {

				// Add image in integration layer
				newImage = m_Img3DModule.insertImage(newImage);

				if (!fileIsNew && profaceImage.getThumbnail() != null)
					m_Img3DModule.updateProFaceThumbnail(newImage, profaceImage.getThumbnail());
			}

			// Restore the scan data on the image
			newImage.setSurfaceScanImage(imageByteArray);

			SurfaceParams surfaceParams = new SurfaceParams();

			if (fileIsNew) {
				surfaceParams.setX(resetOffsetMatrix.m03);
				surfaceParams.setY(resetOffsetMatrix.m13);
				surfaceParams.setZ(resetOffsetMatrix.m23);
			} else {
				surfaceParams.setX(themat.m03);
				surfaceParams.setY(themat.m13);
				surfaceParams.setZ(themat.m23);
				surfaceParams.setRotX(euler.x);
				surfaceParams.setRotY(euler.y);
				surfaceParams.setRotZ(euler.z);
			}

			surfaceParams.setImageID(newImage.getImageID());
			surfaceParams.setName("");
			if (m_CurrentScan != null) {
				surfaceParams.setRefImageID(m_CurrentScan.getImageID());
				m_CurrentScan.addSurfaceParams(surfaceParams);
			}
			// The snap flag is raised only for imported models.
			if (fileIsNew)
				m_DoSnap = true;

			// show the snapshot in the view
			if (showInView) {
				if (fileIsNew)
					addCImage(newImage, surfaceParams, fileIsNew, importModel);
				else
					addCImage(newImage, surfaceParams, fileIsNew, profaceImage);
			} else {
				// When the image is not shown, the already parsed model is attached and the raw
				// bytes are dropped, so the data is held only once.
				if (fileIsNew)
					newImage.setSurfaceModel(importModel);
				else
					newImage.setSurfaceModel(profaceImage);

				newImage.setSurfaceScanImage(null);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			RxLogWriter.writeLogMsg(
					"SurfaceScanUI:saveRenderingSnapshot() - Failed to save rendering snapshot  - " + e.getMessage(),
					true);
		}
		return newImage;
	}

	/**
	 * Refresh view and remove all loaded SurfaceScans
	 */
	public void clearAllSurfaceScans() {

		if (m_CurrentScan != null) {

			// Reset shape controls and store camera and view settings in the scan's
			// attributes
			ControllableShape3D.setMovable(false);
			ControllableShape3D.setShowCoordSys(false);

			// Camera, view and adjustment values are written into the scan before they are reset,
			// so a later addCImage can restore contrast, brightness and sharpen from attributes
			// 730 to 732.
			if (m_Canvas != null) {
				m_CurrentScan.replaceAttribute(310, m_Canvas.getCamPan());
				m_CurrentScan.replaceAttribute(311, m_Canvas.getCamTilt());
				m_CurrentScan.replaceAttribute(312, m_Canvas.getCamDist());
				m_CurrentScan.replaceAttribute(313, m_Canvas.getCamFOV());
				m_CurrentScan.replaceAttribute(314, m_Canvas.getCamZoom());
				m_CurrentScan.replaceAttribute(315, m_Canvas.getCOI_X());
				m_CurrentScan.replaceAttribute(316, m_Canvas.getCOI_Y());
				m_CurrentScan.replaceAttribute(317, m_Canvas.getCOI_Z());
				m_CurrentScan.replaceAttribute(730, m_Contrast);
				m_Contrast = 0;
				m_CurrentScan.replaceAttribute(731, m_Brightness);
				m_Brightness = 0;
				m_CurrentScan.replaceAttribute(732, m_Sharpen);
				m_Sharpen = 0;

				if (m_ProfaceImageControl != null) {
					this.remove(m_ProfaceImageControl);
				}

				m_ImageChanged = true;
			}
			// Handles transaction commit of ProFaceImage view related info

			boolean doTrxUpdate = m_CurrentScan.isDirty();

			SurfaceModel sModel = null;

			// empty measurements
			ControllableShape3D tmpObj = m_Canvas.getCurrentCS();

			// measurements
			if (tmpObj != null && tmpObj.getUserData() != null && tmpObj.getUserData() instanceof SurfaceModel) {
				sModel = (SurfaceModel) tmpObj.getUserData();
				LinkedList<CAnnotation> mlist = sModel.getMeasurements();
				// The model's measurements are moved, not copied: the model gets an empty list,
				// and only annotations not already on the scan are added, so repeated clears add
				// no duplicates.
				sModel.setMeasurements(new LinkedList<CAnnotation>());

				LinkedList<CAnnotation> mlist2 = m_CurrentScan.getCAnnotations();
				if (mlist != null && mlist2 != null) {
					// The list is locked while it is walked, so that other code locking on the
					// same list cannot change it meanwhile.
					synchronized (mlist) {
						for (CAnnotation m : mlist) {
							if (!mlist2.contains(m)) {
								mlist2.add(m);
								doTrxUpdate = true;
							}
						}
					}
				}
			}

			if (doTrxUpdate) {
				try {
					// an imported model is dropped from the scan before the update
					if (m_CurrentScan.getSurfaceModel() instanceof ImportModel)
						m_CurrentScan.setSurfaceModel(null);

					m_Img3DModule.m_ImagingProxy.updateImage(m_CurrentScan);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The scan is released even when the update failed, since the exception is only
			// printed.
			m_CurrentScan = null;
		}

		// All shapes are removed and the camera is reset on every call, whether or not a scan was
		// loaded.
		m_RootTG.removeAllChildren();

		m_Canvas.resetCamera();

		if (m_OBTree != null && m_OBTree.isVisible()) {
			SwingUtilities.invokeLater(m_OBTreeUpdater);
		}

	}

	/**
	 * Adds CImage to canvas
	 * 
	 * @param ci
	 * @param sp
	 */
	public void addCImage(CImage ci, SurfaceParams sp, boolean isNew, SurfaceModel sModel) {
		// Images without surface scan data are ignored.
		if (!ci.isSurfaceScanImage())
			return;

		// A model passed in is used as is; only without one are the bytes parsed, as an import
		// model when isNew and as a ProFace image otherwise.
		if (sModel == null) {
			ProFaceImageReader profaceReader = new ProFaceImageReader(ci.getSurfaceScanImage());

			if (isNew) {
				sModel = profaceReader.getImportModel();
			} else {
				sModel = profaceReader.getProFaceImage();
			}

		}

		System.out.println("SurfaceScanUI:addCImage:" + sModel.getClass().getName());
		sModel.setName(ci.getImageDateTime());
		sModel.setSurfaceParams(sp);
		sModel.setResetOffset(getResetOffsetFromCImage(ci, null));
		sModel.m_ImageID = ci.getImageID();

		// load disabled triangle data
		ProFaceImage profaceImage = null;
		ImportModel importModel = null;

		if (sModel instanceof ProFaceImage) {
			profaceImage = (ProFaceImage) sModel;
			// Subtype 110 marks the CBVT snapshot, which the overlay code swaps to side B.
			profaceImage.setIsCBVTSnapshot((ci.getImageSubType() == 110));

			byte[] disabledTriangles = null;
			try {
				// The disabled triangle file is optional; when it is missing or cannot be read the
				// model keeps its current triangle state, and the failure is only logged.
				disabledTriangles = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(ci, 300);

				if (disabledTriangles != null) {

					boolean[] disabledTriangleArray = ProFaceImageReader.getDisabledTriangleArray(
							profaceImage.getGridWidth(), profaceImage.getGridHeight(), disabledTriangles);

					if (disabledTriangleArray != null) {
						profaceImage.setDisabledTriangleArray(disabledTriangleArray);
					}
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
				RxLogWriter
						.writeLogMsg("SurfaceScanUI:addCImage() - Failed to load disabled triangle array  - "
								+ e.getMessage(), true);
			}
		}

		BranchGroup TG = new BranchGroup();
		TG.setCapability(14);
		TG.setCapability(17);

		sModel.setShowTexture(!m_SurfaceButton.isSelected());
		sModel.setFill(!m_WireframeButton.isSelected());
		sModel.setColor(Color.BLACK);

		Shape3D sShape = sModel.getShape3D();

		if (sModel instanceof ImportModel) {
			importModel = (ImportModel) sModel;
			// The triangle count is taken from the model's current array, so the loaded file is
			// decoded to the same length.
			int numTriangles = importModel.getDisabledTriangleArray().length;

			byte[] disabledTriangles = null;
			try {
				disabledTriangles = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(ci, 300);

				if (disabledTriangles != null) {

					boolean[] disabledTriangleArray = ProFaceImageReader.getDisabledTriangleArray(numTriangles,
							disabledTriangles);

					if (disabledTriangleArray != null) {
						importModel.setDisabledTriangleArray(disabledTriangleArray);
						// rebuild the shape with the disabled triangles applied
						sShape = sModel.getShape3D();
					}
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
				RxLogWriter
						.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array  - "
								+ e.getMessage(), true);
			}

		}

		ControllableShape3D box = new ControllableShape3D(m_View, m_Canvas, m_VpTG, m_ControlInWorldTfxGrp, sShape,
				sModel.getName(), Color.DARK_GRAY, sModel instanceof ImportModel);

		box.setComment(ci.getStringAttrib(2));

		// User data follows isNew, not the model's actual type, so the two must agree or the box
		// holds null.
		if (!isNew) {
			box.setUserData(profaceImage);
		} else {
			box.setUserData(importModel);
		}

		box.setSkipControlVolume(true);

		boolean visibility = true;

		if (sModel.getSurfaceParams() != null) {
			// A visible value of 0 means shown; any other value hides the box and its tree entry
			// starts unchecked.
			visibility = (sModel.getSurfaceParams().getVisible() == 0) ? true : false;
			if (!visibility) {
				box.setVisible(false);
			}
		}

		if (!isNew) {
			int contrast = 0;
			int brightness = 0;
			int sharpen = 0;

			// An attribute value of -1 is treated as absent and the default of 0 is kept.
			if (ci.getIntAttrib(730) != -1)
				contrast = ci.getIntAttrib(730);
			if (ci.getIntAttrib(731) != -1)
				brightness = ci.getIntAttrib(731);
			if (ci.getIntAttrib(732) != -1)
				sharpen = ci.getIntAttrib(732);

			Appearance attributes = sModel.getAppearance();

			// if appearance got attributes (texture), set them.
			if (attributes != null && (box.getShape() != null) && sModel.getTextureSupport()) {
				box.getShape().setAppearance(attributes);
				m_ImageChanged = true;
			}

		}

		createOBTreeLeafPanel(box, sModel.getName(), Color.GRAY, visibility, box.getComment());

		// Without surface params the box keeps its default transform.
		if (sp != null) {
			Transform3D tf3d = new Transform3D();
			tf3d.setEuler(new Vector3d(sp.getRotX(), sp.getRotY(), sp.getRotZ()));
			tf3d.setTranslation(new Vector3d(sp.getX(), sp.getY(), sp.getZ()));
			box.setTransform(tf3d);
		}

		TG.addChild(box);
		// The group is compiled only after its child is added, so all changes to the box must be
		// made before this point.
		TG.compile();
		m_RootTG.addChild(TG);

		if (m_OBTree != null && m_OBTree.isVisible()) {
			SwingUtilities.invokeLater(m_OBTreeUpdater);
		}
	}

	/**
	 * Creates a branch group holding the given model as a controllable shape
	 * 
	 * @param name
	 * @param element
	 * @param tf3d
	 * @return the compiled branch group
	 */
	private BranchGroup addObjectToView(String name, SurfaceModel element, Transform3D tf3d) {

		// Import models are flagged to the controllable shape the same way as in addCImage.
		boolean rendering = element instanceof ImportModel;

		BranchGroup TG = new BranchGroup();
		TG.setCapability(14);
		TG.setCapability(17);

		element.setShowTexture(!m_SurfaceButton.isSelected());
		element.setFill(!m_WireframeButton.isSelected());

		ControllableShape3D box = new ControllableShape3D(m_View, m_Canvas, m_VpTG, m_ControlInWorldTfxGrp,
				element.getShape3D(), name, Color.DARK_GRAY, rendering);

		box.setUserData(element);

		box.setSkipControlVolume(true);

		if (tf3d != null) {
			box.setTransform(tf3d);
		}

		boolean visibility = true;
		if (element.getSurfaceParams() != null) {
			visibility = (element.getSurfaceParams().getVisible() == 0) ? true : false;
			if (!visibility) {
				box.setVisible(false);
			}
		}

		createOBTreeLeafPanel(box, name, Color.GRAY, visibility, null);

		TG.addChild(box);
		TG.compile();
		return TG;
	}
}
