/*
 * Shows one panel of a panoramic grid: a curved slice through the volume, sampled along a spline
 * and drawn scaled with rulers, axial and sagittal cursor lines, projections of implants, nerves
 * and surface overlays, and 2D annotations. Controller events copy spline, range, distance and
 * thickness data into fields and call regenerate, which hands a parameter bundle to the slicer.
 * Finished images reach the panel through setLastImage, which scales them and rebuilds the cached
 * panel-sized copy that paintPanel draws. Events that arrive while the panel is not in generation
 * state only set a pending flag, and a later REGENERATE event does the deferred work. Mouse
 * handlers turn screen points into data columns and rows through m_Xoffset, m_Yoffset,
 * m_ScaleFactor and m_MinZ, which setScale keeps current.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.Implant2D;
import torrotor.implant.PlanController;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.RendPreset;
import torrotor.renderer.RendererRendParams;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPopupMenuButtons;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.RenderMode;
import torrotor.ui.SimpleStoppable;
import torrotor.ui.SlicePanelToolPopup;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.Vec3;

import cyrerex.RomexisLookAndFeel;

import sellemex.tools.ImageTools;

/**
 * Primary view for panoramic image preview
 */
public class PanoramicPanel extends AbstractSlicePanel implements ActionModeChangeListener, SliceChangeListener, AnnotationChangeListener, ModelChangeListener, IScrollablePanel, IPopupMenuButtons, PanoramicPanelSlicerObserver {

	/**
	 * First and one-past-last volume rows shown. Data rows are offset by m_MinZ, so image row 0 is
	 * volume row m_MinZ, and once a controller range is applied m_Height is m_MaxZ - m_MinZ.
	 */
	protected int 				m_MinZ;
	protected int 				m_MaxZ;
	protected int				m_SplineCnt = 0;

	/**
	 * Spline sample points, one array per image column. The rotated list follows the cube
	 * orientation and feeds the slicer and the column bounds checks; m_SplineVec supplies the
	 * unrotated x,y used for hover lookup, sagittal crossings and model projections.
	 */
	protected ArrayList<Vec3[]> m_SplineVecRotated;
	protected ArrayList<Vec3[]> m_SplineVec;
	public volatile boolean regenInProgress;

	/**
	 * Axial cursor row, stored relative to m_MinZ so it can be multiplied by the scale and placed
	 * directly; the distance is in voxels (millimetres divided by pixel size).
	 */
	protected int 				m_AxialSlice;
	protected int 				m_VisibleAxialCnt;
	protected int				m_FocusAxial;
	protected double			m_AxialDistance;

	/**
	 * Data-space pixel under the last zoom wheel step. -1 means no wheel zoom has happened yet,
	 * which makes setScale centre the image instead of keeping this point under the cursor.
	 */
	protected int m_WheelZoomCenterX = -1;
	protected int m_WheelZoomCenterY = -1;

	/**
	 * Additional highlited lines by hover on mouse.
	 */
	protected int 				m_HighlightedAxial = -1;
	/**
	 * Additional highlited lines by hover on mouse.
	 */
	protected int				m_HighlightedSagittal = -1;

	private int 				m_SagittalSlice;
	private int[]				m_SagittalLines = new int[0];
	/**
	 * Crossing columns for each visible sagittal slice, ordered left to right; rebuilt by
	 * calcSagittalIntersections and read by paintSagittals on every paint.
	 */
	private Vector<SagittalSection> 	m_SagittalLineCache = new Vector<>();
	/**
	 * Number of sagittal panels and index of the focused one, taken from the sagittal grid;
	 * together they bound how many sections calcSagittalIntersections caches.
	 */
	protected int 				m_VisibleSagittalCnt;
	protected int				m_FocusSagittal;
	protected double			m_SagittalDistance;

	/**
	 * Display toggles set by action mode events. When a full-line flag is off, the cursor is drawn
	 * only as short ticks at both edges of the image.
	 */
	protected boolean 			m_ShowSagittal = true;
	protected boolean			m_ShowAllSagittal = true;
	protected boolean 			m_ShowHorizontal = true;
	protected boolean 			m_ShowAxial = true;
	protected boolean			m_ShowAllAxial = true;

	protected ROI2D				m_CurrentROI = null;
	/**
	 * Side label, set to L or R by setOrientation and returned by getOrientationInfo.
	 */
	protected String			m_OrientationLabel = "L";

	/**
	 * Upper bound applied to the slice index in setSlice.
	 */
	protected int 				m_DepthRange = 99;

	/**
	 * Last unscaled image delivered to setLastImage. Zoom and resize rescale it instead of asking
	 * the slicer for a new image.
	 */
	private BufferedImage		m_LastImage;

	/**
	 * Rendering preset for this panel; getPreset and setRenderValue create it from the slicer when
	 * it is null.
	 */
	protected RendererRendParams m_RenderUserParams;
	protected PanoramicPanelSlicer m_Slicer;

	/**
	 * Panel-sized copy with the scaled image, rulers and curve id drawn in. Null means paintPanel
	 * or getImage rebuilds it before use.
	 */
	private BufferedImage 		m_ScaleCopy = null;

	/**
	 * Passed to the slicer as m_dataInvalid; set whenever spline, range or orientation data
	 * change.
	 */
	private boolean				m_OldDataInvalid = true;
    volatile boolean 			m_RegenBusy = false;
    /**
     * Stop handle passed to the slicer with every parameter bundle and to the rendered-image
     * update.
     */
    private SimpleStoppable		m_Stop = SimpleStoppable.create();

	/**
	 * Constructor to create panel.
	 * 
	 * @param ctrl
	 *            Action controller for actions performed by this panel.
	 * @param src
	 *            ImageController reference for the slice data.
	 * @param color
	 *            Color key for this view panel.
	 * @param position
	 *            Position of the panel in the whole view.
	 * @param key
	 *            Primary view key as view position.
	 * @see ActionController
	 * @see ImageController
	 */
	public PanoramicPanel(CubeOrientation orient, AbstractUI parent, ActionController ctrl, ImageController src, Color color,	Color borderColor, int position, String key) {
		super(ctrl, src, key, parent, position, orient, false);
		m_ActionController = ctrl;
		m_Color = color;
		m_MinZ = 0;
		// Until a controller range arrives, the full volume depth is shown.
		m_MaxZ = m_ImageController.getSizeZ();
		m_Height = m_MaxZ;
		m_ShowNerves = true;
		m_ShowImplants = true;
		// The slicer is built on this module's panoramic slice controller; its id is the grid
		// position, and the panel registers itself as observer before the first preset is read.
		m_Slicer = new PanoramicPanelSlicer((SliceControllerPan)m_ActionController.getSliceController(m_ModuleKey), m_ImageController);
		m_Slicer.setId(Integer.valueOf(getPosition()).toString());
		m_Slicer.setObserver(this);
		m_RenderUserParams = m_Slicer.getRenderImagePreset(m_ImageOpts);
	}

	public void setSlicer(PanoramicPanelSlicer slicer) {
		this.m_Slicer = slicer;
	}

	/**
	 * Creates panel for panoramic view panel (includes popup object only for panoramic view).
	 */
	@Override
	protected void createSlicePanePopup() {
		m_ToolPopup = new SlicePanelToolPopup();
		m_ToolPopup.setPixelSize(m_PixelSize_mm);
		m_ToolPopup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Popup action id 1 carries a thickness change and id 2 a render mode change;
				// other ids are ignored.
				switch (e.getID()) {
				case 1:
					if (m_ToolPopup.getThickness() != m_Thickness) {
						m_Thickness = m_ToolPopup.getThickness();
						// With a single panel the whole panorama thickness changes through the
						// controller. In a grid only this position's sub thickness changes, so the
						// panel recomputes its crossings and regenerates itself right away.
						if (m_VisibleCnt == 1) {
							m_ActionController.adjustPanoramaThickness(m_Thickness, false, m_ModuleKey);
						} else {
							m_ActionController.adjustPanoramaSubThickness(m_Thickness, false, m_Position, m_ModuleKey);
							calcSagittalIntersections();
							regenerate(true, false);
						}
					}
					break;
				case 2:
					// The mode is sent as its ordinal together with this panel's position.
					m_ActionController.setPanoramicRenderingMode(m_ModuleKey, m_ToolPopup.getRenderMode().ordinal(), m_Position);
					break;
				}
			}
		});
	}

	//
	// EVENT HANDLING
	//

	public void handleMouseEntering() {
		m_MouseOn = true;
		// Highlight index is the absolute grid index, focus plus this panel's position.
		m_ActionController.setHighlightedIndex(m_Position+m_Focus, m_ModuleKey);
	}

	public void handleMouseExiting() {
		m_MouseOn = false;
		// -1 clears the highlight for the module.
		m_ActionController.setHighlightedIndex(-1, m_ModuleKey);
		m_Painter.repaint();
	}

	public void handleMouseMove(UserActionAdapter adapter) {
		if (m_ImageController.imageAvailable() && m_SplineVec != null) {
			Point point = adapter.getPoint();
			// Screen to data: subtract the image offset, divide by the scale and add m_MinZ to
			// rows. Point (250, 130) with offsets (50, 30), scale 2 and m_MinZ 40 gives column 100
			// and row 90.
			int x = (int) ((point.x - m_Xoffset) / m_ScaleFactor);
			int z = (int) ((point.y - m_Yoffset) / m_ScaleFactor) + m_MinZ;
			if (m_MouseOn && x >= 0 && x < m_SplineVec.size() && z >= m_MinZ && z < m_MaxZ) {
				// The column picks a spline point whose x,y together with row z form a panel
				// coordinate; rotatePoint maps it into volume space before the 3x3 HU sample.
				Vec3 vec = m_SplineVec.get(x)[0];
				Point3d p = m_Orientation.rotatePoint(new Point3d(vec.x, vec.y, z));
				m_HU  = m_ImageController.getHU3x3(p, CubeOrientation.DIR_Z);
				m_Painter.repaint();
			} else {
				// -1000 HU (air) marks the cursor as off the image.
				m_HU = -1000;
				m_Painter.repaint();
			}
		}
	}

	public boolean handleMousePress(UserActionAdapter adapter) {
		boolean eventConsumed = false;

		Point point = adapter.getPoint();
		// Kept as doubles so annotation points get sub-pixel positions; _x is rounded only for the
		// column bounds check.
		double x = (point.x - m_Xoffset) / m_ScaleFactor;
		double y = (point.y - m_Yoffset) / m_ScaleFactor + m_MinZ;
		String text;

		// Presses outside the image are reported as consumed so no other handler acts on them.
		if (!pointInsideImage(x,y))
			return true;

		int _x = (int)(x + 0.5);
		if (m_CurrentActionMode == LENGTH_MEASURING) {
			if (_x < 0 || _x >= m_SplineVecRotated.size())
				return false;
			// While measuring, a right click or double click ends the length and stores it, and
			// any other press adds a vertex. A new length starts only on a left press.
			if (m_MeasuringOn) {
				if (adapter.isRightDown() || adapter.getClickCount() > 1) {
					m_ActionController.storeLength(m_CubeContainer.getUIKey());
					m_MeasuringOn = false;
				}
				else if (m_CurrentLength != null)
					m_CurrentLength.addPoint(x, y, null);
				eventConsumed = true;
			} else if (adapter.isLeftDown()) {
				// Data dimensions include m_MinZ so the annotation can map its rows back to the
				// displayed range.
				m_CurrentLength = m_ActionController.newLength(m_ModuleKey, m_Slice, m_PolyLength);
				m_CurrentLength.setDataDimensions(m_Width, m_Height, m_MinZ);
				m_CurrentLength.addPoint(x, y, null);
				m_Lengths.add(m_CurrentLength);
				m_MeasuringOn = true;
				eventConsumed = true;
			}
			m_Painter.repaint();
		} else if (m_CurrentActionMode == ANGLE_MEASURING) {
			if (_x < 0 || _x >= m_SplineVecRotated.size())
				return false;

			if (m_MeasuringOn) {
				// Angles keep adding points on each press; handleMouseRelease stores the angle
				// once done() reports it complete.
				m_CurrentAngle.addPoint(x, y, null);
				eventConsumed = true;
			} else if (adapter.isLeftDown()) {
				m_CurrentAngle = m_ActionController.newAngle(m_ModuleKey, m_Slice);
				m_CurrentAngle.setDataDimensions(m_Width, m_Height, m_MinZ);
				m_CurrentAngle.addPoint(x, y, null);
				m_Angles.add(m_CurrentAngle);
				m_MeasuringOn = true;
				eventConsumed = true;
			}
			m_Painter.repaint();
		} else if (m_CurrentActionMode == TEXT_ADDING || m_CurrentActionMode == ARROW_ADDING) {
			// Text and arrows need the dialog; a cancelled or blank entry stores nothing, but the
			// press is still consumed.
			if (x >= 0 && x < m_Width && y >= 0 && y < (m_Height + m_MinZ)) {
				Object[] options = null;
				text = new String();
				text = (String)JOptionPane.showInputDialog(m_Painter, null, ImagingLabels.L_AnnotationText, JOptionPane.INFORMATION_MESSAGE, null, options, text);

				if (text != null && !text.trim().equals("")) {
					m_CurrentText = m_ActionController.newText(m_ModuleKey, m_Slice, m_CurrentActionMode == TEXT_ADDING ? Model2D.TEXT : Model2D.ARROW);
					m_CurrentText.setValue(text);
					m_CurrentText.setDataDimensions(m_Width, m_Height, m_MinZ);
					m_CurrentText.addPoint(x,y,null);
					m_ActionController.storeText(m_ModuleKey, m_CurrentActionMode == TEXT_ADDING);
				}
				m_Painter.repaint();
			}
			eventConsumed = true;
		} else if (m_CurrentActionMode == SQUARE_ROI_ADDING || m_CurrentActionMode == CIRCLE_ROI_ADDING) {
			// The first press creates the ROI anchored at the rounded point; a press while
			// measuring adds its next corner.
			if (m_MeasuringOn) {
				m_CurrentROI.addPoint((int)(x+0.5), (int)(y+0.5));
			} else {
				m_CurrentROI = m_ActionController.new2DROI(m_ModuleKey, m_Slice, m_CurrentActionMode == SQUARE_ROI_ADDING ? Model2D.SQUARE_ROI : Model2D.CIRCLE_ROI);
				m_CurrentROI.setDataDimensions(m_Width, m_Height, m_MinZ);
				m_CurrentROI.addPoint((int)(x+0.5), (int)(y+0.5));
				m_2DROIs.add(m_CurrentROI);
				m_MeasuringOn = true;
			}
			m_Painter.repaint();
			eventConsumed = true;
		}

		return eventConsumed;
	}

	/**
	 * Handles presses without a measuring tool: a double click on the attached object opens its
	 * edit dialog, a right click on an activated object changes its color, otherwise the object
	 * under the cursor is activated.
	 */
	public boolean handleModelessPress(UserActionAdapter adapter) {
		boolean eventConsumed = false;
		Point point = adapter.getPoint();
		// Only the offsets are removed here; contains receives the scale factor itself, unlike the
		// data-space conversion in the measuring handlers.
		point.x = point.x - m_Xoffset;
		point.y = point.y - m_Yoffset;
		// A double click on the attached object detaches it and opens its text editor.
		if (m_AttachedObject != null && m_AttachedObject.contains(point, m_ScaleFactor, 0)) {
			if (adapter.getClickCount() > 1) {
				m_AttachedObject.setAttached(false);
				m_Painter.repaint();
				openDialog();
				eventConsumed=true;
			}
		}
		// A right click on an activated object opens the color change for any type but the spline;
		// every other press re-runs activation at the point.
		if (adapter.isRightDown() && m_AttachedObject != null && m_AttachedObject.activated()) {
			if (m_AttachedObject.getType() != Model2D.SPLINE) {
				eventConsumed = true;
				colorChangeAction(m_ActionController);
			}
		} else {
			activateObject(point, adapter.isShiftDown());
			// The cross-hair cursor shows that the newly activated object can be dragged.
			if (m_Attached) {
				m_Painter.setCursor(crossHairCursor);
				eventConsumed = true;
			}
		}
		return eventConsumed;
	}

	public void openDialog() {
		// Only arrows and texts have an edit dialog. A cancelled dialog returns null and keeps the
		// old text, while an empty entry is stored.
		int type = m_AttachedObject.getType();
		if (type == Model2D.ARROW || type == Model2D.TEXT) {
			String inputValue = null;
			Object[] options = null;
			String initialText = ((Text2D)m_AttachedObject).getValue();
			inputValue = (String)JOptionPane.showInputDialog(m_Painter, null,
					ImagingLabels.L_AnnotationText, JOptionPane.INFORMATION_MESSAGE, null,
					options, initialText);
			if (inputValue != null) {
				((Text2D)m_AttachedObject).setValue(inputValue);
				m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D)m_AttachedObject);
			}
		}
	}

	/**
	 * Activates the hit object chosen by findTarget and deactivates the other hit objects.
	 * Updates the current region ROI and the current model of the cube container.
	 */
	public void activateObject(Point p, boolean shiftDown) {
		Model2D activeObject = null;
		// Hit test in screen space using the scale factor and m_MinZ; findTarget picks one index
		// from the hits, given the current attachment and the shift state.
		Vector hitObjects = gatherHitObjects(p, m_ScaleFactor, m_MinZ, 1, 1, false);
		if (hitObjects.size() > 0) {
			int toActOn = findTarget(m_AttachedObject, hitObjects, shiftDown);
			for (int i = 0; i < hitObjects.size(); i++) {
				Model2D obj = (Model2D) hitObjects.get(i);
				// Exactly one hit is activated and attached and the others are deactivated, so
				// repeated presses can cycle through overlapping objects.
				if (i == toActOn) {
					obj.setActivated(true);
					m_AttachedObject = obj;
					activeObject = obj;
					m_Attached = true;
					if (obj.isROI3D()) m_ActionController.repaintROI3D(Constant3D.getUIKey(m_ModuleKey));
				} else {
					obj.setActivated(false);
				}
			}
		}

		// No hit clears the current region ROI (-1); a cube or sphere region ROI becomes current
		// by its annotation number; other types leave it unchanged. The container's current model
		// follows in every case.
		if (activeObject == null) {
			m_ActionController.setCurrentRegionROI(Constant3D.getUIKey(m_ModuleKey), -1);
		} else if (activeObject.getType() == Model2D.CUBE_REGION_ROI || activeObject.getType() == Model2D.SPHERE_REGION_ROI) {
			m_ActionController.setCurrentRegionROI(Constant3D.getUIKey(m_ModuleKey), activeObject.getAnnotationNumber());
		}
		m_CubeContainer.setCurrentModel2D(activeObject);
		m_Painter.repaint();
	}

	/**
	 * Handles pops up menu on rightclick.
	 */
	@Override
	public void handlePopUp(MouseEvent e) {
		// The tool popup is offered only when nothing is attached and popups are allowed, at the
		// point converted to screen coordinates.
		if (!m_Attached && m_AllowToolPop) {
			Point point = e.getPoint();
			SwingUtilities.convertPointToScreen(point, m_Painter);
			m_CubeContainer.showPopup(point, this);
		}
	}

	public boolean handleMouseDrag(UserActionAdapter adapter) {
		boolean eventConsumed = false;

		Point point = adapter.getPoint();
		// Drag points are rounded to whole data pixels and include m_MinZ; points outside the
		// image are swallowed.
		point.x = (int) ((point.x - m_Xoffset) / m_ScaleFactor + 0.5);
		point.y = (int) ((point.y - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ;
		int x = point.x;
		if (!pointInsideImage(point))
			return true;

		// Measuring drags move the last point like a rubber band, limited to valid spline columns.
		if (m_CurrentActionMode == LENGTH_MEASURING) {
			if (m_CurrentLength != null && x >= 0 && x < m_SplineVecRotated.size()) {
				m_CurrentLength.replaceLastPnt(point);
				m_Painter.repaint();
			}
			eventConsumed = true;
		} else if (m_CurrentActionMode == ANGLE_MEASURING) {
			if (m_CurrentAngle != null && x >= 0 && x < m_SplineVecRotated.size()) {
				m_CurrentAngle.replaceLastPnt(point);
				m_Painter.repaint();
			}
			eventConsumed = true;
		} else if (m_CurrentActionMode == SQUARE_ROI_ADDING || m_CurrentActionMode == CIRCLE_ROI_ADDING) {
			if (m_CurrentROI != null) {
				m_CurrentROI.replaceLastPnt(point);
				m_Painter.repaint();
				eventConsumed = true;
			}
		} else if (m_Attached && m_AttachedObject != null) {
			m_Drag = true;
			m_AttachedObject.move(point);
			m_Painter.repaint();
			eventConsumed = true;
		}

		return eventConsumed;
	}

	public void handleMouseRelease(UserActionAdapter adapter) {
		// Release completes the current tool where it can: angles once done, lengths at exactly
		// two control points when poly mode is off, ROIs once done after their HU statistics are
		// computed.
		if (m_CurrentActionMode == ANGLE_MEASURING) {
			if (m_CurrentAngle != null && m_CurrentAngle.done()) {
				m_ActionController.storeAngle(Constant3D.getUIKey(m_ModuleKey));
				m_MeasuringOn = false;
				m_Painter.repaint();
			}
		} else if (m_CurrentActionMode == LENGTH_MEASURING && !m_PolyLength) {
			if (m_CurrentLength != null && m_CurrentLength.getCtrlCnt() == 2) {
				m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
				m_MeasuringOn = false;
			}
		} else if (m_CurrentActionMode == SQUARE_ROI_ADDING || m_CurrentActionMode == CIRCLE_ROI_ADDING) {
			if (m_CurrentROI != null && m_CurrentROI.done()) {
				calculateHUStatistics(m_CurrentROI);
				m_ActionController.storeROI(m_ModuleKey, m_CurrentActionMode == SQUARE_ROI_ADDING);
				m_MeasuringOn = false;
			}
		} else if (m_Attached) {
			// Moved objects are written back through the controller; the casts show ids 3 length,
			// 4 angle, 5 and 6 text, 7 and 8 ROI.
			if (m_AttachedObject.moved())
				switch (m_AttachedObject.getType()) {
				case 3:
					m_ActionController.updateLength(m_CubeContainer.getUIKey(), (Length2D)m_AttachedObject);
					break;
				case 4:
					m_ActionController.updateAngle(m_CubeContainer.getUIKey(), (Angle2D)m_AttachedObject);
					break;
				case 5:
				case 6:
					m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D)m_AttachedObject);
					break;
				case 7:
				case 8:
					// ROI statistics are recomputed for any movement other than the translation
					// value.
					if (m_AttachedObject.getMovement() != Model2D.VALUE_TRANSLATION)
						calculateHUStatistics((ROI2D)m_AttachedObject);
					m_ActionController.updateROI(m_CubeContainer.getUIKey(), (ROI2D)m_AttachedObject);
					break;
				}

			m_AttachedObject.setAttached(false);
			m_Painter.setCursor(DEFAULT_CURSOR);
			m_Painter.repaint();
		}

		// Reset on every release so the next press starts without attachment or drag.
		m_Attached = false;
		m_Drag = false;
	}

	public void setSagittalSlice(int slice) {
		m_SagittalSlice = slice;
		// Crossings are recomputed only when image data exists; the slice value is stored either
		// way.
		if (m_ImageController.imageAvailable()) {
			calcSagittalIntersections();
			m_Painter.repaint();
		}
	}

    public void setDefaultSize(){
		// Restores the full volume depth before rescaling.
		m_Height = m_ImageController.getSizeZ();
		setScale();
	}
	@Override
	protected void setSlice(double slice) {
		// Outside slice mode, in any rendering mode, the index is fixed to the focus slice and the
		// requested position offset is ignored.
		if (!isSliceMode()) slice = (int)m_FocusSlice;
		if (slice < 0) slice = 0;
		double sliceDistance = m_Distance/m_PixelSize_mm;
		// Print position counts whole slice distances, 1-based: distance 1 mm at pixel 0.25 mm
		// gives a step of 4, and slice 10 gives (10 - 2) / 4 + 1 = 3. It is computed before the
		// clamp to m_DepthRange.
		m_FullRangePrintPosition = (int)Math.rint((slice - slice % sliceDistance)/sliceDistance) + 1;
		if (slice > m_DepthRange) slice = m_DepthRange;
		m_Slice = (int)slice;
	}

    public boolean setScale() {
    	// The fit scale is the smaller of the width and height ratios, both multiplied by the
    	// zoom, so the whole image fits: a 600x300 image in an 800x500 panel with zoom 1 and no
    	// border gives 1.33 and 1.67, so 1.33 is used.
    	double oldScaleFactor = m_ScaleFactor;
    	boolean scaleChanged = false;
		Dimension dim = m_Painter.getSize();
		// Panels of 10 pixels or less keep the previous scale and offsets, and false is returned.
		if (dim.getHeight() > 10 && dim.getWidth() > 10) {
			double widthFactor = (dim.width * m_ZoomFactor - 2 * BORDER) / ((double) m_Width);
			double heightFactor = (dim.height * m_ZoomFactor - 2 * BORDER) / ((double) m_Height);

			if (widthFactor >= heightFactor) {
				if (m_ScaleFactor != heightFactor) {
					m_ScaleFactor = heightFactor;
					scaleChanged = true;
				}
			} else {
				if (m_ScaleFactor != widthFactor) {
					m_ScaleFactor = widthFactor;
					scaleChanged = true;
				}
			}

		    // After a wheel zoom each offset shifts by how far the zoom point moved on screen, so
		    // it stays under the cursor; an axis smaller than the available space is centred
		    // instead.
		    if (m_WheelZoomCenterX >= 0) {
				double zoomOffsetX = m_WheelZoomCenterX * m_ScaleFactor - m_WheelZoomCenterX * oldScaleFactor;
				double zoomOffsetY = m_WheelZoomCenterY * m_ScaleFactor - m_WheelZoomCenterY * oldScaleFactor;
				int availWidth = dim.width - 2 * BORDER;
				int availHeight = dim.height - 2 * BORDER;
				int scaledWidth = (int) (m_Width * m_ScaleFactor);
				int scaledHeight = (int) (m_Height * m_ScaleFactor);
				if (scaledWidth < availWidth) {
					m_Xoffset = (int) (dim.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
				} else {
					m_Xoffset = (int) (m_Xoffset - zoomOffsetX);
					// An offset that becomes positive is pinned to 0, and a negative one is pulled
					// back so the image's far edge leaves no gap inside the panel.
					if (m_Xoffset < 0) {
						if (scaledWidth + m_Xoffset < availWidth)
							m_Xoffset += availWidth - (scaledWidth + m_Xoffset);
					} else
						m_Xoffset = 0;
				}

				if (scaledHeight < availHeight) {
					m_Yoffset = (int) (dim.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
				} else {
					m_Yoffset = (int) (m_Yoffset - zoomOffsetY);
					if (m_Yoffset < 0) {
						if (scaledHeight + m_Yoffset < availHeight)
							m_Yoffset += availHeight - (scaledHeight + m_Yoffset);
					} else
						m_Yoffset = 0;
				}
		    } else {
				// Without wheel zoom the image is centred, leaving at least BORDER on each side.
				m_Xoffset = (int) (dim.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
				m_Yoffset = (int) (dim.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
		    }
		}
		// Callers use the result to decide whether a cached scaled image is stale.
		return scaleChanged;
	}

	/**
	 * Sets the selection and generation state of this panel.
	 */
	@Override
	public void setSelected(boolean selected, boolean state) {
		m_Selected = selected;
		m_GenerationState = state;
	}
    
	/**
	 * Generates the slice data, creates a new BufferedImage for that data. Triggered by action event on
	 * SliceControllerPan with a new neutral spline or other panoramic thickness.
	 * 
	 * @param e SliceControllerPan whose contents are copied to local data structures.
	 * @param regen whether the image is regenerated afterwards
	 */
	protected void generate(Object e, boolean regen) {
		// Runs only once the painter has a size; otherwise nothing changes and the caller's
		// pending flag remains set.
		if (m_Painter.getWidth() > 0 && m_Painter.getHeight() > 0) {
			SliceControllerPan source = (SliceControllerPan) e;
			m_PixelSize_mm = source.getPixelSize();
			m_Thickness = source.getPanoramicThickness();
			m_Distance = source.getPanoramicDistance();
			// The range is read before the axial slice, which is stored relative to m_MinZ.
			m_MinZ = source.getDataRangeMin();
			m_MaxZ = source.getDataRangeMax();
			m_Height = m_MaxZ - m_MinZ;
			SliceView sliceView = source.getSliceView(m_ModuleKey);
			m_Focus = sliceView.getGridFocus();
			m_VisibleCnt = sliceView.getGridPanelCnt();
			m_FocusSlice = source.getCurrentPanoramic();
			SliceViewOptions sliceViewOptions = source.getSubSliceViewOptions(m_Position, m_ModuleKey);
			if (sliceViewOptions != null) {
				setSliceViewOptions(sliceViewOptions);
				m_RenderUserParams = m_Slicer.getRenderImagePreset(sliceViewOptions);
			}
			// Slice index is the focus plus this position times the panorama distance in voxels,
			// rounded: focus 20, position 2, distance 1 mm and pixel 0.25 mm give 28. Spline and
			// width are read afterwards because they depend on m_Slice.
			setSlice(m_FocusSlice + (int) ((m_Position * (m_Distance / m_PixelSize_mm)) + 0.5));
			m_SplineVecRotated = source.getRotatedVec3Spline(true, m_Slice);
			m_Width = source.getPanoramicWidth(m_Slice);
			m_SplineVec = source.getVec3Spline(m_Slice);
			m_SplineCnt = source.getSplineCount();
			m_AxialSlice = (int) source.getCurrentSlice(Constant3D.getAxialOfThisModule(m_ModuleKey)) - m_MinZ;
			m_AxialDistance = source.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
			// PS is the key of the sagittal grid; its current slice is an x position compared with
			// spline x values.
			m_SagittalSlice = (int) source.getCurrentSlice("PS");
			m_SagittalDistance = source.getDistance("PS") / m_PixelSize_mm;
			// Slice buffers are cleared before crossings and orientation are recomputed from the
			// new spline.
			m_Slicer.clearSliceBuffers();
			calcSagittalIntersections();
			setOrientation();
			// Zoom resets to fit before the new scale is computed; the pending flag is cleared
			// even when regen is false.
			m_ZoomFactor = 1.0;
			setScale();
			if (regen) regenerate(true, false);
			m_SliceGenerationNeeded = false;
		}
	}

	/**
	 * Calculates the intersections for the current sagittal slice and all sagittal slices
	 * within the visible sagittal space. For efficient rendering of sagittal slices each
	 * slice is stored in a vector with its line data for a fast retrieval.
	 */
	protected void calcSagittalIntersections() {
		// Without spline data nothing is computed and the previous cache stays in place.
		if (m_SplineVec == null || m_SplineVec.size() == 0) return;
		m_SagittalLineCache = new Vector<>();
		Vector<Integer> positions = new Vector<>();

		// -------    left of current sagittal initialization  --- // ------
		for (int i = 0; i < m_FocusSagittal+1; i++) {
			int currentSagittalSlice = m_SagittalSlice - i*(int)(m_SagittalDistance+0.5);
			SagittalSection section = new SagittalSection(currentSagittalSlice, m_FocusSagittal-i+1);
			for(int j=0; j<m_SplineVec.size(); j++) {
				// A column counts as a crossing when its spline x lies within one voxel of the
				// sagittal slice; runs of neighbouring columns collapse through optimizeLines.
				if(Math.abs(m_SplineVec.get(j)[0].x-currentSagittalSlice) < 1) positions.add(new Integer(j));
			}
			positions = optimizeLines(positions);
			int[] lines = new int[positions.size()];
			for(int j=0; j<positions.size(); j++) lines[j] = positions.get(j);
			section.setSagittalLines(lines);
			m_SagittalLineCache.add(0, section);
			positions.clear();
		}

		// -------    right of current sagittal initialization  --- // ------
		int visibleCheck = m_VisibleSagittalCnt-m_FocusSagittal;
		for (int i = 1; i < visibleCheck; i++) {
			int currentSagittalSlice = m_SagittalSlice + i*(int)(m_SagittalDistance+0.5);
			SagittalSection section = new SagittalSection(currentSagittalSlice, m_FocusSagittal+i+1);
			for(int j=0; j<m_SplineVec.size(); j++) {
				if(Math.abs(m_SplineVec.get(j)[0].x-currentSagittalSlice) < 1) positions.add(new Integer(j));
			}
			positions = optimizeLines(positions);
			int[] lines = new int[positions.size()];
			for(int j=0; j<positions.size(); j++) lines[j] = positions.get(j);
			section.setSagittalLines(lines);
			m_SagittalLineCache.add(section);
			positions.clear();
		}
	}

	/**
	 * Determines the orientation label (L or R) of this view from the spline end points.
	 */
	protected void setOrientation() {
		// The label is kept when there is no spline.
		if (m_SplineVecRotated == null || m_SplineVecRotated.isEmpty()) return;
		Vec3 startVec = m_SplineVecRotated.get(0)[0];
		Vec3 endVec = m_SplineVecRotated.get(m_SplineVecRotated.size()-1)[0];
		Vec3 origin = new Vec3(m_Orientation.getCenter());
		startVec = startVec.sub(origin);
		endVec = endVec.sub(origin);

		// Start and end points are taken relative to the cube centre; a start angle not above the
		// end angle gives R, otherwise L.
		double startAngle = m_Orientation.getLeftAngle(startVec);
		double endAngle = m_Orientation.getLeftAngle(endVec);
		if (startAngle <= endAngle) {
			m_OrientationLabel = "R";
		} else {
			m_OrientationLabel = "L";
		}
	}

	/**
	 * Reduces the number of line indices to draw by identifying continuous series of numbers and
	 * taking the average index as imaginary one, in result a zigzag sawtooth line is replaced by
	 * filling in the holes of the other axis.
	 * 
	 * @param intersect saw tooth like number vector
	 * @return flat number vector
	 */
	private Vector<Integer> optimizeLines(Vector<Integer> intersect) {
		int count, number, previous, next;
		Vector<Integer> list = new Vector<>();
		if (intersect.size()==0 || intersect==null) return list;
		if (intersect.size()==1) return intersect;
		// Runs of indices that differ by at most one are averaged with integer division: [3, 4, 5,
		// 9, 10] gives 12 / 3 = 4 and 19 / 2 = 9, so [4, 9]. A single entry is returned as the
		// input vector itself.
		previous = (int) intersect.get(0);
		number = previous;
		count = 1;
		for (int i = 1; i < intersect.size(); i++) {
			next = (int) intersect.get(i);
			if (next==previous+1 || next==previous-1 || next==previous) {
				number += next;
				count += 1;
			} else {
				number /= count;
				list.add(new Integer(number));
				number = next;
				count = 1;
			}
			previous = next;
		}
		number /= count;
		list.add(new Integer(number));
		return list;
	}

	public void actionModeChangePerformed(ActionModeChangeEvent e) {
		// The base handler runs first; ids not listed below still lead to the repaint at the end.
		super.actionModeChangePerformed(e);
		int id = e.getID();
		boolean state = e.on();
		switch (id) {
		case ActionModeChangeEvent.DEFAULT_STATE:
		case ActionModeChangeEvent.CUBE_EDITING:
			// Default and cube editing drop any tool and clear the attached object's activation.
			m_CurrentActionMode = BASIC;
			m_PreviousActionMode = m_CurrentActionMode;
			m_Painter.setCursor(DEFAULT_CURSOR);
			if(m_AttachedObject != null)
				m_AttachedObject.setActivated(false);
			break;

		case ActionModeChangeEvent.DRAW_PANORAMIC:
		case ActionModeChangeEvent.EDIT_PANORAMIC:
			// Panoramic drawing or editing resets the tool only when switched on.
			if (state)
				m_CurrentActionMode = BASIC;
			break;

		case ActionModeChangeEvent.SAGITTAL_SHOW:
			m_ShowSagittal = state;
			break;

		case ActionModeChangeEvent.ALL_SAGITTAL_SHOW:
			m_ShowAllSagittal = state;
			break;

		case ActionModeChangeEvent.AXIAL_SHOW:
			// The axial toggle drives both the horizontal and the axial line flag.
			m_ShowHorizontal = state;
			m_ShowAxial = state;
			break;

		case ActionModeChangeEvent.ALL_AXIAL_SHOW:
			m_ShowAllAxial = state;
			break;

		case ActionModeChangeEvent.RULER_SHOW:
			// Ruler flags flush the cache first because rulers are drawn into the scaled copy.
			flushScaleCopyCache();
			m_ShowRulers = state;
			break;

		case ActionModeChangeEvent.RULER_SHOW_IN_MM:
			flushScaleCopyCache();
			m_ShowRulersInMM = state;
			break;

		case ActionModeChangeEvent.CLEAR_VIEW:
			m_ClearView = state;
			flushScaleCopyCache();
			m_Painter.repaint();
			break;

		case ActionModeChangeEvent.NUMBER_SHOW:
			m_ShowNumbers = state;
			break;

		case ActionModeChangeEvent.FULL_PRINT:
			// Full print is handled only by the panel at position 0; switching it off resets the
			// printed position.
			if (m_Position == 0) {
				if (state)
					m_GenerationState = state;
				else
					m_FullRangePosition = 0;
				m_FullRangePrint = state;
			}
			break;

		case ActionModeChangeEvent.QUICKSHOT:
			// Quickshot, the inverted display, applies only to the selected panel of the event's
			// module.
			if (m_Selected && m_ModuleKey.equals(e.getModuleKey()))
				m_Quickshot = state;
			break;

		case ActionModeChangeEvent.ALLOW_TOOL_POPUP:
			m_AllowToolPop = state;
			break;
		case ActionModeChangeEvent.CENTRIC_VIEW_MODE:
			m_ImplantCentricMode = state;
			break;
		} 

		m_Painter.repaint();
	}

	protected void inactivateImplants() {
		// Called after projections are replaced so no implant or surface overlay stays selected.
		if (m_I2d != null) {
			for (int i = 0; i < m_I2d.size(); i++) {
				m_I2d.get(i).setActivated(false);
			}
		}
		if (m_SI2d != null) {
			for (int i = 0; i < m_SI2d.size(); i++) {
				m_SI2d.get(i).setActivated(false);
			}
		}
	}
	public void sliceChangePerformed(SliceChangeEvent e) {
		super.sliceChangePerformed(e);
		int id = e.getID();
		boolean changeState = e.getChangeState();
		// Most cases follow one pattern: in generation state copy controller data and regenerate,
		// otherwise set m_SliceGenerationNeeded so the REGENERATE case later calls generate.
		switch (id) {
		case SliceChangeEvent.REGENERATE:
			// Deferred work runs only when generation is allowed and a change was missed.
			if (isGenerationState() && m_SliceGenerationNeeded) {
				generate(e.getSource(), true);
			}
			break;

		case SliceChangeEvent.PANORAMIC_SYSTEM_CHANGE:
		case SliceChangeEvent.PANORAMIC_DISTANCE_CHANGE:
		case SliceChangeEvent.PANORAMIC_THICKNESS_CHANGE:
		case SliceChangeEvent.DEFAULT_STATE:
			// Same refresh as generate without pixel size and range. Zoom is kept only for a
			// thickness change; a change still in progress (changeState) regenerates without
			// interpolation, a final one with it.
			if (isGenerationState()) {
				SliceControllerPan source = (SliceControllerPan)e.getSource();
				m_Thickness = source.getPanoramicThickness();
				m_Distance = source.getPanoramicDistance();
				m_FocusSlice = source.getCurrentPanoramic();
				SliceViewOptions sliceViewOptions = source.getSubSliceViewOptions(m_Position, m_ModuleKey);
				if (sliceViewOptions != null) {
					setSliceViewOptions(sliceViewOptions);
					m_ImageOpts.setRenderMode(sliceViewOptions.getRenderMode());
				}
				setSlice(m_FocusSlice + (int) ((m_Position * (m_Distance / m_PixelSize_mm)) + 0.5));
				m_SplineVecRotated = source.getRotatedVec3Spline(true, m_Slice);
				m_Width = source.getPanoramicWidth(m_Slice);
				m_SplineVec = source.getVec3Spline(m_Slice);
				m_SplineCnt = source.getSplineCount();
				m_AxialSlice = (int) source.getCurrentSlice(Constant3D.getAxialOfThisModule(m_ModuleKey)) - m_MinZ;
				m_AxialDistance = source.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
				m_SagittalSlice = (int) source.getCurrentSlice("PS");
				m_SagittalDistance = source.getDistance("PS") / m_PixelSize_mm;
				calcSagittalIntersections();
				setOrientation();
				if (id != SliceChangeEvent.PANORAMIC_THICKNESS_CHANGE) m_ZoomFactor = 1.0;
				setScale();
				m_OldDataInvalid = true;
				if (changeState) {
					regenerate(false, false);
				} else {
					regenerate(true, false);
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;

		case SliceChangeEvent.CUBE_TURNED:
			// In implant centric mode the turn is ignored entirely; otherwise only the rotated
			// spline, label and image change.
			if(m_ImplantCentricMode) {
				return;
			} if (isGenerationState()) {
				m_SplineVecRotated = ((SliceControllerPan)e.getSource()).getRotatedVec3Spline(true, m_Slice);
				setOrientation();
				m_OldDataInvalid = true;
				m_Slicer.clearSliceBuffers();
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;

		case SliceChangeEvent.CUBE_CHANGED:
			// A new cube refreshes everything, including pixel size and range, and rebuilds the
			// render preset from the image options.
			if (isGenerationState()) {
				SliceControllerPan source = (SliceControllerPan)e.getSource();
				m_PixelSize_mm = source.getPixelSize();
				m_Thickness = source.getPanoramicThickness();
				m_Distance = source.getPanoramicDistance();
				m_FocusSlice = source.getCurrentPanoramic();
				setSlice(m_FocusSlice + (int) ((m_Position * (m_Distance / m_PixelSize_mm)) + 0.5));
				m_SplineVecRotated = source.getRotatedVec3Spline(true, m_Slice);
				m_Width = source.getPanoramicWidth(m_Slice);
				m_SplineVec = source.getVec3Spline(m_Slice);
				m_MinZ = source.getDataRangeMin();
				m_MaxZ = source.getDataRangeMax();
				m_Height = m_MaxZ - m_MinZ;
				m_AxialSlice = (int) source.getCurrentSlice(Constant3D.getAxialOfThisModule(m_ModuleKey)) - m_MinZ;
				m_AxialDistance = source.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
				m_SagittalSlice = (int) source.getCurrentSlice("PS");
				m_SagittalDistance = source.getDistance("PS") / m_PixelSize_mm;
				calcSagittalIntersections();
				setOrientation();
				m_ZoomFactor = 1.0;
				setScale();
				m_OldDataInvalid = true;
				m_Slicer.clearSliceBuffers();
				m_RenderUserParams = m_Slicer.getRenderImagePreset(m_ImageOpts);
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;

		case SliceChangeEvent.FOCUS_CHANGE:
			String key = e.getKey();
			// Axial and sagittal focus changes only move cursor lines, so they repaint without
			// regenerating the image.
			if (Constant3D.axialOfThisModule(key, m_ModuleKey)) {
				if (isGenerationState()) {
					SliceControllerPan source = (SliceControllerPan)e.getSource();
					m_AxialSlice = (int) source.getCurrentSlice(Constant3D.getAxialOfThisModule(m_ModuleKey)) - m_MinZ;
					m_AxialDistance = source.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
					m_Painter.repaint();
				} else {
					m_SliceGenerationNeeded = true;
				}
			}

			if (Constant3D.sagittalOfThisModule(key, m_ModuleKey)) {
				if (isGenerationState()) {
					SliceControllerPan source = (SliceControllerPan)e.getSource();
					m_SagittalSlice = (int) source.getCurrentSlice("PS");
					m_SagittalDistance = source.getDistance("PS") / m_PixelSize_mm;
					calcSagittalIntersections();
					m_Painter.repaint();
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
			break;

		case SliceChangeEvent.CUBE_RANGE_CHANGED:
			// A range change keeps the spline but changes the rows, so zoom resets and the image
			// regenerates.
			if (isGenerationState()) {
				SliceControllerPan source = (SliceControllerPan)e.getSource();
				m_MinZ = source.getDataRangeMin();
				m_MaxZ = source.getDataRangeMax();
				m_Height = m_MaxZ - m_MinZ;
				m_AxialSlice = (int) source.getCurrentSlice(Constant3D.getAxialOfThisModule(m_ModuleKey)) - m_MinZ;
				m_AxialDistance = source.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
				m_ZoomFactor = 1.0;
				setScale();
				m_OldDataInvalid = true;
				m_Slicer.clearSliceBuffers();
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;

		case SliceChangeEvent.PANORAMIC_FOCUS_CHANGE:
			if (isGenerationState()) {
				SliceControllerPan source = (SliceControllerPan) e.getSource();
				// While the focus is being moved only position 0 updates, without interpolation or
				// crossings; a final change updates every panel with interpolation.
				if (changeState) {
					if (m_Position == 0) {
						m_Thickness = source.getPanoramicThickness();
						m_Distance = source.getPanoramicDistance();
						m_FocusSlice = source.getCurrentPanoramic();
						setSlice(m_FocusSlice + (int) ((m_Position * (m_Distance / m_PixelSize_mm)) + 0.5));
						m_SplineVecRotated = source.getRotatedVec3Spline(true, m_Slice);
						m_Width = source.getPanoramicWidth(m_Slice);
						m_SplineVec = source.getVec3Spline(m_Slice);
						setScale();
						m_OldDataInvalid = true;
						regenerate(false, false);
					}
				} else {
					m_Thickness = source.getPanoramicThickness();
					m_Distance = source.getPanoramicDistance();
					m_FocusSlice = source.getCurrentPanoramic();
					setSlice(m_FocusSlice + (int) ((m_Position * (m_Distance / m_PixelSize_mm)) + 0.5));
					m_SplineVecRotated = source.getRotatedVec3Spline(true, m_Slice);
					m_Width = source.getPanoramicWidth(m_Slice);
					m_SplineVec = source.getVec3Spline(m_Slice);
					calcSagittalIntersections();
					setScale();
					regenerate(true, false);
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;

		case SliceChangeEvent.PANEL_RESIZED:
			// Resize always flushes the cache. When the scale changed the last image is rescaled,
			// and the slicer is asked only if no image exists.
			flushScaleCopyCache();
			if (isGenerationState()) {
				if (setScale()) {
					if(m_LastImage != null) {
						m_Image = scaleImage(m_LastImage, true,false);
						generateScaleCopy();
						m_Painter.repaint();
					} else {
						regenerate(true, true);
					}
				} else {
					m_Painter.repaint();
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;

		case SliceChangeEvent.GRID_CHANGE:
			SliceControllerPan source = (SliceControllerPan)e.getSource();
			key = e.getKey();
			m_ZoomFactor = 1.0;

            flushScaleCopyCache();
            // A grid change on this module refreshes focus, count and slice. When it drops to one
            // panel while not generating, slicer buffers, renderer and preset are released. PA
            // changes axial cursors only for module PP; PS changes sagittal crossings.
            if (m_ModuleKey.equals(key)) {
                SliceView sliceView = source.getSliceView(key);
                if (isGenerationState()) {
					m_RenderUserParams = m_Slicer.getRenderImagePreset(m_ImageOpts);
                    m_Focus = sliceView.getGridFocus();
                    m_VisibleCnt = sliceView.getGridPanelCnt();
                    m_Distance = source.getPanoramicDistance();
                    m_FocusSlice = source.getCurrentPanoramic();
                    setSlice(m_FocusSlice + (int) ((m_Position * (m_Distance/ m_PixelSize_mm)) + 0.5));
                    setScale();
                    regenerate(true, true);
                } else {
                    m_SliceGenerationNeeded = true;
                    if (sliceView.getGridPanelCnt() == 1) {
                        m_Slicer.clearSliceBuffers();
                        m_Slicer.m_Renderer.clear();
                        m_Slicer.m_Renderer.deletePanel();
						clearRenderPreset();
                    }
                }
            } else if (key.equals("PA") && m_ModuleKey.equals("PP")) {
                SliceView sliceView = source.getSliceView(key);
                m_VisibleAxialCnt = sliceView.getGridPanelCnt();
                m_FocusAxial = sliceView.getGridFocus();
                if (isGenerationState()) m_Painter.repaint();
            } else if (key.equals("PS")) {
                SliceView sliceView = source.getSliceView(key);
                m_VisibleSagittalCnt = sliceView.getGridPanelCnt();
                m_FocusSagittal = sliceView.getGridFocus();
                calcSagittalIntersections();
                if (isGenerationState()) m_Painter.repaint();
            }
            break;

		case SliceChangeEvent.DISTANCE_CHANGE:
			key = e.getKey();
			if (Constant3D.axialOfThisModule(key, m_ModuleKey)) {
				if (isGenerationState()) {
					source = (SliceControllerPan) e.getSource();
					m_AxialDistance = source.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
					m_Painter.repaint();
				} else {
					m_SliceGenerationNeeded = true;
				}
			} else if (Constant3D.sagittalOfThisModule(key, m_ModuleKey)) {
				if (isGenerationState()) {
					source = (SliceControllerPan) e.getSource();
					m_SagittalDistance = source.getDistance("PS") / m_PixelSize_mm;
					calcSagittalIntersections();
					m_Painter.repaint();
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
			break;

		case SliceChangeEvent.CUBE_CLEARED:
			// Only cube 0 clears the panel, which then stays out of generation state until set
			// again.
			if (e.getCubeId() == 0) {
				m_Image = null;
				m_LastImage = null;
				flushScaleCopyCache();
				m_Slicer.clearSliceBuffers();
				m_Painter.repaint();
				m_GenerationState = false;
			}
			break;

		case SliceChangeEvent.LOOKUP_TABLE_CHANGE:
			if (isGenerationState()) {
				RenderMode renderMode = m_ImageOpts.getRenderMode();
				// The lookup table affects only slice and autofocus modes; rendered modes use
				// their own preset.
				if (renderMode == RenderMode.REND_NOREND || renderMode == RenderMode.REND_AUTOFOCUS)
					regenerate(true, true);
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;

		case SliceChangeEvent.PANORAMIC_TYPE_CHANGE:
			if (!m_ModuleKey.equals(e.getKey())) return;
			 if (isGenerationState()) {
	                clearRenderPreset();
					source = (SliceControllerPan)e.getSource();
	                SliceViewOptions sliceViewOptions = source.getSubSliceViewOptions(m_Position, m_ModuleKey);
	                if (sliceViewOptions != null) {
	                    // A render mode change rereads spline and preset and regenerates; the same
	                    // mode with different adjustments only updates the rendered image.
	                    if (m_ImageOpts.getRenderMode() != sliceViewOptions.getRenderMode()) {
	                    	m_ImageOpts.setRenderMode(sliceViewOptions.getRenderMode());
							m_FocusSlice = source.getCurrentPanoramic();
							setSlice(m_FocusSlice + (int) ((m_Position * (m_Distance / m_PixelSize_mm)) + 0.5));
							m_SplineVecRotated = source.getRotatedVec3Spline(true, m_Slice);
							m_Width = source.getPanoramicWidth(m_Slice);
							m_SplineVec = source.getVec3Spline(m_Slice);
							m_SplineCnt = source.getSplineCount();
							m_RenderUserParams = m_Slicer.getRenderImagePreset(m_ImageOpts);
	                        setScale();
	                        regenerate(true, false);
	                    } else if (!m_ImageOpts.renderingIsEqual(sliceViewOptions)) {
	                        updateRendAdjustment(sliceViewOptions);
	                    }
	                }
	            } else {
	                m_SliceGenerationNeeded = true;
	            }
			break;

		case SliceChangeEvent.HIGHLIGHT_CHANGE:
			if (isGenerationState()) {
				source = (SliceControllerPan) e.getSource();
				boolean requestRepaint = false;
				// Highlights only matter with more than one axial or sagittal panel.
				if (m_VisibleAxialCnt>1) {
					m_HighlightedAxial = source.getHighlitedAxial();
					requestRepaint = true;
				}
				if (m_VisibleSagittalCnt>1) {
					m_HighlightedSagittal = source.getHighlitedSagittal();
					requestRepaint = true;
				}
				if (requestRepaint) m_Painter.repaint();
			}
			break;
		}
	}

	public void modelChangePerformed(ModelChangeEvent e) {
		Object source = e.getSource();
		int id = e.getID();
		switch (id) {
		case ModelChangeEvent.IMPLANT_MODEL_CHANGED:
			if (isGenerationState()) {
				// Projections take this slice, the unrotated spline, m_MaxZ and the thickness in
				// whole voxels, truncated.
				m_I2d = ((PlanController) source).getPanoramicImplantProjection(m_ModuleKey, m_Slice, m_SplineVec, m_MaxZ, (int) (m_Thickness / m_PixelSize_mm), false);
				inactivateImplants();
				m_Painter.repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
			break;

		case ModelChangeEvent3D.STL_IMPLANT_MODEL_CHANGED:
			if (isGenerationState()) {
				m_SI2d =  m_SI2d = ((PlanController) source).getPanoramicSTLImplantProjection(m_ModuleKey, m_Slice, m_SplineVec, m_MaxZ, (int) (m_Thickness / m_PixelSize_mm), false);
				inactivateImplants();
				m_Painter.repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
			break;

		case ModelChangeEvent3D.IMPLANT_PLAN_2D_VIEWPOINT_CHANGED:
			String key =((ModelChangeEvent3D)e).getModuleKey();
			// Viewpoint changes are accepted for this module's UI key or its module key.
			if (!key.equals(Constant3D.getUIKey(m_ModuleKey)) && !key.equals(m_ModuleKey))
				return;

			if (isGenerationState()) {
				PlanController controller = (PlanController) source;
				System.out.println("[" + m_Position + "]  Panel  VIEWPOINT_CHANGED getPanoramicImplantProjection m_Slice: " + m_Slice);
				m_I2d = controller.getPanoramicImplantProjection(m_ModuleKey, m_Slice, m_SplineVec, m_MaxZ, (int) (m_Thickness / m_PixelSize_mm), false);
				 m_SI2d = controller.getPanoramicSTLImplantProjection(m_ModuleKey, m_Slice, m_SplineVec, m_MaxZ, (int) (m_Thickness / m_PixelSize_mm), false);
				m_N2d = controller.getPanoramicNerveProjection(m_ModuleKey, m_Slice, m_SplineVec, (int) (m_Thickness / m_PixelSize_mm));
				inactivateImplants();
				m_Painter.repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
			break;

		case ModelChangeEvent3D.NERVE_MODEL_CHANGED:
			if (isGenerationState()) {
				System.out.println("[" + m_Position + "]  Panel  NERVE_MODEL_CHANGED getPanoramicImplantProjection m_Slice: " + m_Slice);
				m_N2d = ((PlanController) source).getPanoramicNerveProjection(m_ModuleKey, m_Slice, m_SplineVec, (int) (m_Thickness / m_PixelSize_mm));
				m_Painter.repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
			break;  

		case ModelChangeEvent3D.IOSCAN_VISIBILITY_CHANGED:
		case ModelChangeEvent3D.TOOTH_VISIBILITY_CHANGED:
			if (isGenerationState()) {
				// Visibility changes rebuild surface overlays with the last argument true.
				m_SI2d = ((PlanController) source).getPanoramicSTLImplantProjection(m_ModuleKey, m_Slice, m_SplineVec,
						m_MaxZ, (int) (m_Thickness / m_PixelSize_mm), true);
				m_Painter.repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
			break;
		case ModelChangeEvent3D.REGENERATE:
			String moduleKey = e.getModuleKey();
			// Deferred projections are rebuilt once for this module's UI key, then the flag
			// clears.
			if (isGenerationState() && m_ModelGenerationNeeded && moduleKey.equals(Constant3D.getUIKey(m_ModuleKey))) {
				System.out.println("[" + m_Position + "]  Panel "+ " MODEL REGENERATE getPanoramicImplantProjection m_Slice: " + m_Slice);
				PlanController controller = (PlanController) source;
				m_I2d = controller.getPanoramicImplantProjection(m_ModuleKey, m_Slice, m_SplineVec, m_MaxZ, (int) (m_Thickness / m_PixelSize_mm), false);
				m_SI2d = controller.getPanoramicSTLImplantProjection(m_ModuleKey, m_Slice, m_SplineVec, m_MaxZ, (int) (m_Thickness / m_PixelSize_mm), false);
				m_N2d = controller.getPanoramicNerveProjection(m_ModuleKey, m_Slice, m_SplineVec, (int) (m_Thickness / m_PixelSize_mm));
				inactivateImplants();
				m_Painter.repaint();
				m_ModelGenerationNeeded = false;
			}
			break;
		}
	}

	public boolean isSliceMode() {
		// Slice mode means no rendering; autofocus and rendered modes are not slice mode.
		if (m_ImageOpts.getRenderMode() == RenderMode.REND_NOREND)
			return true;
		return false;
	}
	public void annotationChangePerformed(AnnotationChangeEvent e) {
		AnnotationController source = (AnnotationController) e.getSource();
		String key = e.getModuleKey();
		int id = e.getID();

		// REGENERATE is handled before the module key check, so it applies whatever key the event
		// carries; for other ids unmatched keys are ignored.
		if (id == AnnotationChangeEvent.REGENERATE) {
			if (isGenerationState() && m_AnnoGenerationNeeded) { 
				m_Angles = source.getAngles(m_ModuleKey, m_Slice);
				m_Lengths = source.getLengths(m_ModuleKey, m_Slice);
				m_Texts = source.getTexts(m_ModuleKey, m_Slice);
				m_2DROIs = source.getROIs(m_ModuleKey, m_Slice);
			} else {
				m_AnnoGenerationNeeded = true;
			}
			return;
		}

		if (!key.equals(m_ModuleKey)) return;

		switch (id) {
		case AnnotationChangeEvent.VIEWPOINT_CHANGED:
		case AnnotationChangeEvent.MODEL_CHANGED:
			// Reloads all annotation lists for this slice and makes the controller's activated
			// annotation the container's current model.
			if (isGenerationState()) {
				m_Angles = source.getAngles(m_ModuleKey, m_Slice);
				m_Lengths = source.getLengths(m_ModuleKey, m_Slice);
				m_Texts = source.getTexts(m_ModuleKey, m_Slice);
				m_2DROIs = source.getROIs(m_ModuleKey, m_Slice);
				Model2D activatedAnnotation = source.getActivatedAnnotation();
				m_CubeContainer.setCurrentModel2D(activatedAnnotation);
			} else {
				m_AnnoGenerationNeeded = true;
			}
			break;

		case AnnotationChangeEvent.ANGLE_MODEL_CHANGED:
			if (isGenerationState()) {
				m_Angles = source.getAngles(m_ModuleKey,m_Slice);
			} else {
				m_AnnoGenerationNeeded = true;
			}
			break;

		case AnnotationChangeEvent.LEGTH_MODEL_CHANGED:
			if (isGenerationState()) {
				m_Lengths = source.getLengths(m_ModuleKey,m_Slice);
			} else {
				m_AnnoGenerationNeeded = true;
			}
			break;

		case AnnotationChangeEvent.TEXT_MODEL_CHANGED:
			if (isGenerationState()) {
				m_Texts = source.getTexts(m_ModuleKey,m_Slice);
			} else {
				m_AnnoGenerationNeeded = true;
			}
			break;

		case AnnotationChangeEvent.ROI_MODEL_CHANGED:
			if (isGenerationState()) {
				m_2DROIs = source.getROIs(m_ModuleKey,m_Slice);
			} else {
				m_AnnoGenerationNeeded = true;
			}
			break;

		case AnnotationChangeEvent.ANGLE_INTERRUPTED:
			// Interrupted measurements end measuring mode whether or not the panel is generating.
			m_MeasuringOn = false;
			if (isGenerationState()) {
				m_Angles = source.getAngles(m_ModuleKey,m_Slice);
			} else {
				m_AnnoGenerationNeeded = true;
			}
			break;

		case AnnotationChangeEvent.LEGTH_INTERRUPTED:
			m_MeasuringOn = false;
			if (isGenerationState()) {
				m_Lengths = source.getLengths(m_ModuleKey,m_Slice);
			} else {
				m_AnnoGenerationNeeded = true;
			}
			break;
		}
		if (isGenerationState()) m_Painter.repaint();
	}


	public void setLayerAdjMode() {
		// All wheel listeners are removed so only the layer listener, created once and reused,
		// stays attached.
		MouseWheelListener[] mouse = m_Painter.getMouseWheelListeners();
		for (MouseWheelListener mwl : mouse) {
			m_Painter.removeMouseWheelListener(mwl);
		}
		if (m_LayerMouseWheelListener == null) {
			m_LayerMouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent e) {
					// Each notch requests the focus slice plus or minus 4 through the controller
					// instead of changing m_Slice here.
					if (e.getWheelRotation() > 0) {
						int slice = (int) (m_FocusSlice + 4.0);
						if (slice>=0) m_ActionController.sliceChange(m_ModuleKey, slice, false);
					} else {
						int slice = (int) (m_FocusSlice - 4.0);
						if (slice<m_SplineCnt) m_ActionController.sliceChange(m_ModuleKey, slice, false);
					}
				}
			};
		}
		m_MouseWheelListener = m_LayerMouseWheelListener;
		m_Painter.addMouseWheelListener(m_MouseWheelListener);
	}

	public void setZoomMode() {
		MouseWheelListener[] mouse = m_Painter.getMouseWheelListeners();
		for (MouseWheelListener mwl : mouse) {
			m_Painter.removeMouseWheelListener(mwl);
		}
		if (m_ZoomMouseWheelListener == null) {
			m_ZoomMouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent e) {
					Point zoomPoint = e.getPoint();
					// Zoom centre in data pixels, clamped to the image so setScale keeps a real
					// pixel fixed.
					m_WheelZoomCenterX = (int) ((zoomPoint.x - m_Xoffset) / m_ScaleFactor);
					m_WheelZoomCenterY = (int) ((zoomPoint.y - m_Yoffset) / m_ScaleFactor);
					if(m_WheelZoomCenterX < 0) m_WheelZoomCenterX = 0;
					if(m_WheelZoomCenterY < 0) m_WheelZoomCenterY = 0;
					if(m_WheelZoomCenterX > m_Width-1) m_WheelZoomCenterX = m_Width-1;
					if(m_WheelZoomCenterY > m_Height-1) m_WheelZoomCenterY = m_Height-1;

					// Each notch multiplies or divides the zoom by 0.95, clamped to 0.4 to 4.0;
					// the strict check then drops a step that reached a limit. Ctrl sends the zoom
					// through the controller for the module, otherwise only this panel zooms.
					double newZoom = m_ZoomFactor;
					if (e.getWheelRotation() > 0) {
						newZoom *= 0.95;
					} else {
						newZoom /= 0.95;
					}
					if (newZoom > 4.0) {
						newZoom = 4.0;
					}
					if (newZoom < 0.4) {
						newZoom = 0.4;
					}
					if (0.4 < newZoom && newZoom < 4.0) {
						if (e.isControlDown()) {
							m_ActionController.zoomChanged(m_ModuleKey, newZoom);
						} else {
							setZoom(newZoom);
						}
					}
				}
			};
		}
		m_MouseWheelListener = m_ZoomMouseWheelListener;
		m_Painter.addMouseWheelListener(m_MouseWheelListener);
	}

	public void setZoom(double zoom) {
		// The last image is rescaled when one exists; the slicer is asked only when none has been
		// delivered.
		m_ZoomFactor = zoom;
		setScale();
		if (m_LastImage != null) {
			flushScaleCopyCache();
			m_Image = scaleImage(m_LastImage, true,false);
			m_Painter.repaint();
		} else {
			regenerate(true, true);
		}
	}

	/**
	 * Returns the module key for this panoramic panel.
	 */
	public String getModuleKey() {
		return m_ModuleKey;
	}

	/**
	 * Returns the theme color of this panoramic panel.
	 */
	public Color getColor() {
		return m_Color;
	}

	/**
	 * Renders the scaled image with rulers and curve id into a panel sized cache image.
	 */
	protected void generateScaleCopy() {
		// Needs a sized panel and a scaled image, otherwise the cache stays null. The image is
		// drawn at the current offsets; rulers and curve id are baked in unless clear view is on.
		int width = m_Painter.getWidth();
		int height = m_Painter.getHeight();
		if (width>0 && height>0 && m_Image!=null) {
			m_ScaleCopy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = m_ScaleCopy.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
			g.drawImage(m_Image, m_Xoffset, m_Yoffset, null);
			if (!m_ClearView) {
				paintScale(g, m_ScaleFactor, BORDER, false, true);
				paintPanoramicCurveId(g, width, height);
			}
			g.dispose();
		}
	}

	/**
	 * Sets the current scaled copy in the paint graphics object of this DICOM image control.
	 * Also recreates the scaled copy image if a generation or repaint did occur.
	 */
	public void paintPanel(Graphics g) {
		Graphics2D g2D = (Graphics2D) g;
		// The panel is cleared to black first; nothing more is drawn without image data or
		// generation state.
		g2D.setColor(Color.BLACK);
		g2D.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());
		if (m_Image == null || !m_ImageController.imageAvailable() || !isGenerationState()) return;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		g2D.setFont(RomexisLookAndFeel.getFont());
		// The cached copy is reused between paints while overlays, cursors, numbers and labels are
		// drawn fresh each time; quickshot draws an inverted copy.
		if (m_ScaleCopy != null) {
			g2D.drawImage(m_Quickshot? ImageTools.invertImage(m_ScaleCopy): m_ScaleCopy, 0,0, null);
		} else {
			generateScaleCopy();
			g2D.drawImage(m_Quickshot? ImageTools.invertImage(m_ScaleCopy): m_ScaleCopy, 0,0, null);
		}
		if (m_Painter.getWidth()>0 && m_Painter.getHeight()>0) {
			paintAccessories(g2D, m_Xoffset, m_Yoffset, false, true);
			paintCursors(g2D,m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
			if (m_ShowNumbers && !m_ClearView) CubeOrientation.paintScaleText(g2D, m_ScaleFactor, 10, 17);
		    paintOrientationLabels(g2D, 0, 0, m_Painter.getWidth(), m_Painter.getHeight(), true, true);
		}
		g2D.setColor(Color.WHITE);
	}

	/**
	 * Draws the horizontal and vertical rulers in millimeters or centimeters,
	 * and a border around the image when isScaled is set.
	 */
	public void paintScale(Graphics2D g, double scaleFactor, int border, boolean isScaled, boolean isColored) {
		// With isScaled a frame is drawn around the unscaled image size, offset by the border.
		if (m_ClearView || !m_ShowRulers) return;
		g.setStroke(new BasicStroke(1.0f));
		if (isColored) g.setColor(m_Color); else g.setColor(Color.WHITE);
		if (isScaled) {
			int height = m_Height;
			int width = m_Width;

			int top = border-1;
			int bottom = height + border-1;
			int left = border-1;
			int right = width + border-1;
			g.drawLine(left, top, left, bottom);   			//left
			g.drawLine(left, top, right, top);				//top
			g.drawLine(right, top, right, bottom);  		//right
			g.drawLine(left, bottom, right, bottom);		//bottom
		}

		// pixelScale is screen pixels per millimetre: pixel size 0.2 mm at scale 2 gives 10. A
		// zero or tiny pixel size skips the rulers.
		double pixelScale = -1;
		if (m_PixelSize_mm > 0.000001) {
			pixelScale = (1.0/m_PixelSize_mm)*m_ScaleFactor;
		}
		if (pixelScale > 0.0 && m_Image!=null) {
			double mmX, mmY;
			int mmXint;
			int mmYint;
			int pixYint;
			int _width = m_Image.getWidth();
			int _height = m_Image.getHeight();

			// A negative offset means the image starts left of the panel, so the ruler starts at
			// the hidden millimetre and the fractional remainder shifts the ticks.
			if (m_Xoffset < 0) {
				// for small scaleFactor
				mmX = (-1 * m_Xoffset)/pixelScale;
				mmXint = (int)(mmX+0.5);
				pixYint = (int)((mmXint-mmX)*10);
				paintScaleX(g, mmXint, pixYint, m_Painter.getHeight() - 2 * BORDER, _width, pixelScale, getColor(), m_ShowRulersInMM);
			} else {
				paintScaleX(g, 0, m_Xoffset, m_Painter.getHeight() - 2 * BORDER, _width, pixelScale, getColor(), m_ShowRulersInMM);
			}
			// The vertical ruler counts down from the full height in mm; a negative top offset
			// subtracts the hidden part.
			double pixMaxY = this.m_Height*m_PixelSize_mm;
			if (m_Yoffset < 0) {
				mmY = pixMaxY + m_Yoffset/pixelScale;
				mmYint = (int)(mmY+0.5);
				pixYint = (int)((mmY-mmYint)*10);
				paintScaleY(g, mmYint, BORDER, pixYint, m_Painter.getHeight() - 2 * BORDER, pixelScale, getColor(), m_ShowRulersInMM);
			} else {
				mmYint = (int)(pixMaxY+0.5);
				paintScaleY(g, mmYint, BORDER, m_Yoffset, _height, pixelScale, getColor(), m_ShowRulersInMM);
			}
		}
	}

	public void paintCursors(Graphics2D g2D, double scale, int xStart, int yStart, boolean forPrint, boolean colored, boolean[] printOptions) {
		// Cursor lines are hidden in clear view and during full range print.
		if (!m_ClearView && !m_FullRangePrint) {
			g2D.setStroke(new BasicStroke(1.0f));
			paintAxials(g2D, scale, xStart, yStart, forPrint, colored);
			paintSagittals(g2D, scale, xStart, yStart, forPrint, colored);
		}
	}

	protected void paintAxials(Graphics2D g2D, double scale, int xStart, int yStart, boolean forPrint, boolean colored) {
	// Also skipped in implant centric mode.
	if (m_FullRangePrint || m_ImplantCentricMode) return;

		Color main = null;
		Color secondary = null;
		Color text = null;
		if (!colored) {
			main = Color.WHITE;
			text = Color.DARK_GRAY;
		} else {
			main = CubeOrientation.AXIAL;
			text = CubeOrientation.AXIAL;
		}
		int lastPosY = -1;

		int xEnd;
		int y;
		int tickSize = 30;
		int sliceNumber;

		g2D.setStroke(new BasicStroke(1.0f));
		g2D.setColor(m_HighlightedAxial == m_FocusAxial ? Color.WHITE : main);
		// For print, lines span the scaled image and ticks are a sixteenth of the scaled volume
		// height; on screen they span the panel width less 2 pixels each side.
		if (forPrint) {
			xEnd = (int) (this.m_Width * scale) + xStart;
			tickSize = (int)((m_ImageController.getSizeZ()) * scale / 16.0 + 0.5);
		} else {
			xStart = 2;
			xEnd = m_Painter.getWidth()-2;
		}
		sliceNumber = m_AxialSlice;
		// The row is already relative to m_MinZ, so scale and yStart place it directly.
		y = (int) (sliceNumber * scale) + yStart;
		if (m_ShowAxial) {
			g2D.drawLine(xStart, y, xEnd, y);
		} else {
			g2D.drawLine(xStart, y, xStart + tickSize, y);
			g2D.drawLine(xEnd - tickSize, y, xEnd, y);
		}
		// The focus line label is drawn only with more than one axial panel, numbered 1-based.
		if (m_ShowNumbers && m_VisibleAxialCnt>1) {
			if (paintAxialLabel(g2D, m_FocusAxial+1, xEnd, y, lastPosY, text))
				lastPosY = y+4;
		}

		if (!colored) {
			secondary = Color.LIGHT_GRAY;
		} else if (!forPrint){
			secondary = CubeOrientation.SECONDARY_AXIAL;
		} else {
			secondary = main;
		}
		// Neighbour lines step by the rounded axial distance; each turns white when highlighted
		// and is labelled with its 1-based grid index.
		for (int i = 1; i < m_FocusAxial+1; i++) {
			sliceNumber = m_AxialSlice - i * ((int)(m_AxialDistance + 0.5));
			if (sliceNumber > 0 && sliceNumber < m_ImageController.getSizeX()) {
				g2D.setColor(m_HighlightedAxial == m_FocusAxial-i ? Color.WHITE : secondary);
				y = (int) (sliceNumber * scale) + yStart;
				if (m_ShowAllAxial && m_ShowAxial) {
					g2D.drawLine(xStart, y, xEnd, y);
				} else {
					g2D.drawLine(xStart, y, xStart + tickSize, y);
					g2D.drawLine(xEnd - tickSize, y, xEnd, y);
				}
				if (m_ShowNumbers) {
					if (paintAxialLabel(g2D, m_FocusAxial-i+1, xEnd, y, lastPosY, text))
						lastPosY = y+4;
				}
			}
		}
		int visibleCheck = m_VisibleAxialCnt-m_FocusAxial;
		for (int i = 1; i < visibleCheck; i++) {
			sliceNumber = m_AxialSlice + i * ((int)(m_AxialDistance + 0.5));
			if (sliceNumber < m_ImageController.getSizeX()) {
				g2D.setColor(m_HighlightedAxial == m_FocusAxial+i ? Color.WHITE : secondary);
				y = (int) (sliceNumber * scale) + yStart;
				if (m_ShowAllAxial && m_ShowAxial) {
					g2D.drawLine(xStart, y, xEnd, y);
				} else {
					g2D.drawLine(xStart, y, xStart + tickSize, y);
					g2D.drawLine(xEnd - tickSize, y, xEnd, y);
				}
				if (m_ShowNumbers) {
					if (paintAxialLabel(g2D, m_FocusAxial+i+1, xEnd, y, lastPosY, text))
						lastPosY = y+4;
				}
			}
		}
	}

	private boolean paintAxialLabel(Graphics2D g2D, int number, int x, int y, int lastYpos, Color color) {
		// A label is drawn unless it falls within 10 pixels of the previous one; the result lets
		// the caller record its position. The text is right-aligned 4 pixels before x.
		boolean result = false;
		String value = "" + number;
		if(lastYpos < 0) {
			result = true;
		} else {
			if(Math.abs(lastYpos-y) > 10) result = true;
		}
		if(result) {
			CubeOrientation.paintOrdinalText(g2D, value, x - 4 - g2D.getFontMetrics().stringWidth(value), y+4, color);
		}
		return result;
	}

	private void paintSagittals(Graphics2D g, double scaleFactor, int xStart, int yStart, boolean forPrint, boolean colored) {
		// Sections come from the cache; the one whose 1-based position matches the focus uses the
		// main colour, the others the secondary colour.
		Color main;
		Color secondary;
		Color text;
		if (!colored) {
			main = Color.WHITE;
			text = Color.DARK_GRAY;
			secondary = Color.LIGHT_GRAY;
		} else {
			main = CubeOrientation.SAGITTAL;
			text = CubeOrientation.SAGITTAL;
			if (forPrint) secondary = main; else secondary = CubeOrientation.SECONDARY_SAGITTAL;
		}
		int lastPosX = -1;
		int tickSize = 30;
		int lineStartY = yStart;
		int lineEndY;

		boolean highlightLine;
		g.setStroke(new BasicStroke(1.0f));
		// Print places lines with its own scale and rounding down to the image height; the screen
		// path uses m_ScaleFactor and the full panel height, and also whitens the highlighted
		// section.
		if (forPrint) {
			tickSize = (int) (m_ImageController.getSizeZ() * scaleFactor / 16.0 + 0.5);
			lineEndY = (int) (m_Height * scaleFactor + 0.5) + yStart;
			for(SagittalSection section:m_SagittalLineCache) {
				int[] lines = section.getSagittalLines();
				int slicePos = section.getPosition();
				if (slicePos-1 == m_FocusSagittal) {
					highlightLine = true;
					g.setColor(main);
				} else {
					g.setColor(secondary);
					highlightLine = false;
				}
				for(int i = 0; i < lines.length; i++) {
					int lineX = (int) (lines[i] * scaleFactor + 0.5) + xStart;
					if (highlightLine) {
						if (m_ShowSagittal) {
							g.drawLine(lineX, lineStartY, lineX, lineEndY);
						} else {
							g.drawLine(lineX, lineStartY, lineX, lineStartY + tickSize);
							g.drawLine(lineX, lineEndY - tickSize, lineX, lineEndY);
						}
					} else {
						if (m_ShowSagittal && m_ShowAllSagittal) {
							g.drawLine(lineX, lineStartY, lineX, lineEndY);
						} else {
							g.drawLine(lineX, lineStartY, lineX, lineStartY + tickSize);
							g.drawLine(lineX, lineEndY - tickSize, lineX, lineEndY);
						}
					}
					if(m_ShowNumbers && m_VisibleSagittalCnt>1) {
						if(paintSagittalLabel(g, slicePos, lineX, lineStartY, lastPosX, text)) {
							if (slicePos==0) lastPosX = lineX+4;
						}
					}
				}
			}
		} else {
			lineEndY = m_Painter.getHeight();
			for(SagittalSection section:m_SagittalLineCache) {
				int[] lines = section.getSagittalLines();
				int slicePos = section.getPosition();
				if (m_FocusSagittal == slicePos-1) {
					highlightLine = true;
					g.setColor(main);
				} else {
					g.setColor(secondary);
					highlightLine = false;
				}
				if (m_HighlightedSagittal +1 == slicePos) g.setColor(Color.WHITE);
				for(int i = 0; i<lines.length; i++) {
					int lineX = (int) (lines[i] * m_ScaleFactor) + xStart;
					if (highlightLine) {
						if (m_ShowSagittal) {
							g.drawLine(lineX, lineStartY, lineX, lineEndY);
						} else {
							g.drawLine(lineX, lineStartY, lineX, lineStartY + tickSize);
							g.drawLine(lineX, lineEndY - tickSize, lineX, lineEndY);
						}
					} else {
						if (m_ShowSagittal && m_ShowAllSagittal) {
							g.drawLine(lineX, lineStartY, lineX, lineEndY);
						} else {
							g.drawLine(lineX, lineStartY, lineX, lineStartY + tickSize);
							g.drawLine(lineX, lineEndY - tickSize, lineX, lineEndY);
						}
					}
					if(m_ShowNumbers && m_VisibleSagittalCnt>1) {
						if(paintSagittalLabel(g, slicePos, lineX, lineStartY, lastPosX, text)) {
							if (slicePos==0) lastPosX = lineX+4;
						}
					}
				}
			}
		}
	}

	private boolean paintSagittalLabel(Graphics2D g2D, int number, int x, int y, int lastXpos, Color color) {
		// Same spacing rule as axial labels with a 9 pixel gap; the text sits just below the top
		// of the line.
		boolean result = false;
		String value = "" + number;
		if(lastXpos < 0) {
			result = true;
		} else {
			if(Math.abs(lastXpos-x) > 9) result = true;
		}
		if(result) {
			CubeOrientation.paintOrdinalText(g2D, value, x-3, y+15, color);
		}
		return result;
	}

	public void paintAccessories(Graphics2D g, int border, int offsetY, boolean forPrint, boolean colored) {
		boolean measuring = false;
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		double scaleFactor = m_ScaleFactor;
		// Print swaps m_ScaleFactor to the print scale because the paint helpers read the field;
		// it is restored at the end.
		if(forPrint) m_ScaleFactor = AbstractSlicePanel.m_PrintScale;
		
		if (m_CurrentActionMode == ANGLE_MEASURING || m_CurrentActionMode == LENGTH_MEASURING) measuring = true; 
		
		if (m_ShowNumbers && !m_ClearView) {
			if(!forPrint) {
				// The HU readout appears only on screen while the mouse is over a thin slice,
				// under 4 voxels, in slice mode.
				if (m_MouseOn && m_Thickness/m_PixelSize_mm < 4 && isSliceMode()) {
					CubeOrientation.paintHUText(g, m_HU, m_Painter.getWidth() - 61, m_Painter.getHeight() - 31);
				}
			}
			// Panel number is the print position during full range print, otherwise the 1-based
			// grid index.
			if(m_VisibleCnt > 1 || m_FullRangePrint) {
				String n;
				if (m_FullRangePrint) {
					n = "" + m_FullRangePrintPosition;
				} else
					n = "" + (m_Focus + m_Position + 1);

				int strWidth = g.getFontMetrics().stringWidth(n);
				int strSize = g.getFont().getSize();

				int x, y;
				if(forPrint) {
					x = (int) (m_Width * AbstractSlicePanel.m_PrintScale) + border - 8;
					y = (offsetY + strSize + 3);
				} else {
					x = m_Painter.getWidth() - 8;
					y = strSize + 3;
				}
				CubeOrientation.paintOrdinalText(g, n, x - strWidth, y, colored ? CubeOrientation.PANORAMA : Color.DARK_GRAY);
			}
		}
		if (!m_ClearView || measuring) {
			// Overlays are painted into m_PlanImage, which covers rows 0 to m_MaxZ at scale; an
			// image of matching size is cleared to transparent and reused. Only rows from m_MinZ
			// are copied to the screen, aligned with the image.
			int _mainWidth = (int) (m_Width * m_ScaleFactor + 0.5);
			int _mainHeight = (int) (m_MaxZ * m_ScaleFactor + 0.5);
			if (m_PlanImage != null && _mainWidth == m_PlanImage.getWidth() && _mainHeight == m_PlanImage.getHeight()) {
				Arrays.fill(((DataBufferInt) m_PlanImage.getRaster().getDataBuffer()).getData(), 0);
			} else {
				m_PlanImage = new BufferedImage(_mainWidth, _mainHeight, BufferedImage.TYPE_INT_ARGB);
			}
			int yStart = (int) (m_ScaleFactor * m_MinZ);
			int yEnd = (int) (m_ScaleFactor * m_MaxZ);
			int altT = 0;

			if (yStart > 0) altT = -yStart;
			if (m_ShowNerves) paintNerves(forPrint, colored);
			if (m_ShowImplants) paintImplants(forPrint, colored);
			paintSurfaceOverlays(forPrint, colored);
			if (m_ShowAnnotations) paintAnnotations(forPrint, colored);
			g.drawImage(m_PlanImage.getSubimage(0, yStart, m_PlanImage.getWidth(), (int) (yEnd - yStart - 0.5)), border, offsetY, null);
		}
		if (forPrint) m_ScaleFactor = scaleFactor;
	}

	public Object[] getOrientationInfo() {
		// Two elements: the orientation first, then its label.
		Object[] orientationInfo = new Object[2];
		orientationInfo[0] = m_Orientation;
		orientationInfo[1] = m_OrientationLabel;
		return orientationInfo;
	}

	/**
	 * Paints the orientation label with a shadow, ending at the given point.
	 */
	public void paintOrientationLabels(Graphics2D g2D, int rectX, int rectY) {
		if(!m_ClearView){
			// A black copy drawn 2 pixels lower and 1 to the right forms the shadow under the
			// white label; the font is restored afterwards.
			Font font = g2D.getFont();
			g2D.setFont(font.deriveFont(Font.BOLD, m_OrientationLabelSize));
			g2D.setColor(Color.BLACK);
			int size = g2D.getFont().getSize();
			g2D.drawString(m_OrientationLabel, rectX-size, rectY-4);
			g2D.setColor(Color.WHITE);
			g2D.drawString(m_OrientationLabel, rectX-(size+1), rectY-6);
			g2D.setFont(font);
		}
	}
	
	public void paintPanoramicCurveId(Graphics2D g, int offsetX, int offsetY) {
	}

	public void paintNerves(boolean printMode, boolean colored) {
		// Each projection draws onto the shared plan image, cached per projection, with the drag
		// state passed through.
		if (m_N2d != null && m_PlanImage != null) {
			for (int i = 0; i < m_N2d.size(); i++) {
				m_N2d.get(i).drawOnImageShinyCached(m_PlanImage, m_Drag, printMode, colored, m_ScaleFactor);
			}
		}
	}

	public void paintImplants(boolean printMode, boolean colored) {
		if (m_PlanImage != null && m_I2d != null) {
			for (int i = 0; i < m_I2d.size(); i++) {
				m_I2d.get(i).drawOnImage(m_PlanImage, printMode, colored, m_ScaleFactor, m_MinZ, m_MaxZ, true);
			}
		}
	}

	public void paintSurfaceOverlays(boolean printMode, boolean colored) {
		if(m_PlanImage != null && m_SI2d != null) {
			// Surface overlays draw only when visible, with the last flag false where implants
			// pass true.
			for (int i = 0; i < m_SI2d.size(); i++) {
				Implant2D o = m_SI2d.get(i);
				if(o.isVisible()) o.drawOnImage(m_PlanImage, printMode, colored, m_ScaleFactor, m_MinZ, m_MaxZ, false);
			}
		}
	}
	
	protected void paintAnnotations(boolean printMode, boolean colored) {
		// Drawn in the order lengths, angles, texts, ROIs, so later ones cover earlier ones in the
		// plan image.
		if (m_Lengths != null) {
			for (int i = 0; i < m_Lengths.size(); i++) {
				m_Lengths.get(i).drawOnImage(m_PlanImage, printMode, m_ScaleFactor, colored, false);
			}
		}
		if (m_Angles != null) {
			for (int i = 0; i < m_Angles.size(); i++) {
				m_Angles.get(i).drawOnImage(m_PlanImage, printMode, m_ScaleFactor, colored, false);
			}
		}
		if (m_Texts != null) {
			for (int i = 0; i < m_Texts.size(); i++) {
				m_Texts.get(i).drawOnImage(m_PlanImage, printMode, m_ScaleFactor, colored, false);
			}
		}
		for (int i = 0; i < m_2DROIs.size(); i++) {
			m_2DROIs.get(i).drawOnImage(m_PlanImage, printMode, m_ScaleFactor, colored, false);
		}
	}

	protected void calculateHUStatistics(ROI2D roi) {
		// The mean is computed first because the deviation uses it; results are stored as mean,
		// deviation, minimum, maximum.
		if (roi.getType() == Model2D.SQUARE_ROI) {
			int[] hu = getRectangularHU(roi);
			double std = getRectangularHUStd(roi, hu[0]);
			roi.setStatistics(hu[0], std, hu[1], hu[2]);
		} else if (roi.getType() == Model2D.CIRCLE_ROI) {
			int[] hu = getEllipticalHU(roi);
			double std = getEllipticalHUStd(roi, hu[0]);
			roi.setStatistics(hu[0], std, hu[1], hu[2]);
		}
	}

	/**
	 * Calculates the mean HU for the specified 2D region of interest.
	 * This does not take into account the rotational grid orientation
	 * and aims to calculate the HU statistics over the displayed image bounds.
	 * 
	 * @param roi Region of interest whose HU is to be analyzed.
	 * @return The mean, minimum and maximum HU of the region, or -1000 values when no slice data is available.
	 */
	protected int[] getRectangularHU(ROI2D roi) {
		// The slice buffer is row-major with one column per rotated spline point; ROI rows are
		// shifted by m_MinZ into buffer rows.
		short[] data = m_Slicer.getSliceBuffer();
		int dataWidth = m_SplineVecRotated.size();
		double roiX = roi.getX();
		double roiY = roi.getY() - m_MinZ;
		double roiWidth = roi.getWidth();
		double roiHeight = roi.getHeight();
		int count = 0, sum=0, min=0, max=0;
		boolean firstSet = true;

		// Without a buffer all three values are -1000.
		if (data == null) return new int[] { -1000, -1000, -1000 };

		for (int i=0; i<roiWidth; i++) {
			for (int j=0; j<roiHeight; j++) {
				int dataIndex = (int)(roiX + i) + ((int)(roiY + j))*dataWidth;
				// Out-of-range pixels are skipped for sum and extremes but still counted.
				if (dataIndex >= 0 && dataIndex <= data.length - 1) {
					int d = data[dataIndex]; sum += d;
					if (firstSet) {
						min=d; max=d;
						firstSet=false;
					} else {
						if (d < min) {min=d;}
						if (d > max) {max=d;}
					}
				}
				count++;
			}
		}
		// Stored values carry a +1000 offset: raw 1100, 1200 and 1300 give mean 1200 - 1000 = 200,
		// minimum 100, maximum 300.
		int mean = sum/count - 1000;
		return new int[]{mean, min-1000, max-1000};
	}

	protected double getRectangularHUStd(ROI2D roi, double meanHu) {
		short[] data = m_Slicer.getSliceBuffer();
		int dataWidth = m_SplineVecRotated.size();
		double roiX = roi.getX();
		double roiY = roi.getY() - m_MinZ;
		double roiWidth = roi.getWidth();
		double roiHeight = roi.getHeight();
		int count = 0;
		double sum = 0;

		if (data == null) return 0.0;
		for (int i=0; i<roiWidth; i++) {
			for (int j=0; j<roiHeight; j++) {
				double hu;
				int dataIndex = (int)(roiX + i) + ((int)(roiY + j))*dataWidth;
				// Out-of-range pixels count as -1000 HU (air) in the deviation.
				if (dataIndex < 0 || dataIndex > data.length - 1) {
					hu = -1000.0 - meanHu;
				} else {
					hu = (double)(data[dataIndex] - 1000) - meanHu ;
				}
				sum += hu * hu;
				count++;
			}
		}
		// Sum is a double, so squared deviations are accumulated without truncation. Count minus
		// one gives the sample deviation; a one-pixel region reports zero.
		return count > 1 ? Math.sqrt(sum / (count - 1 )) : 0.0;
	}

	/**
	 * Calculates the mean HU for the elliptical 2D region of interest inscribed in the region bounds.
	 * This does not take into account the rotational grid orientation
	 * and aims to calculate the HU statistics over the displayed image bounds.
	 * 
	 * @param roi Region of interest whose HU is to be analyzed.
	 * @return The mean (zero for an empty region), minimum and maximum HU of the region,
	 *         or -1000 values when no slice data is available.
	 */
	protected int[] getEllipticalHU(ROI2D roi) {
		short[] data = m_Slicer.getSliceBuffer();
		int dataWidth = m_SplineVecRotated.size();
		double roiX = roi.getX();
		double roiY = roi.getY()-m_MinZ;
		double roiWidth = roi.getWidth();
		double roiHeight = roi.getHeight();
		int count = 0, sum=0, d, min=0, max=0;
		boolean firstSet = true;
		// Ellipse inscribed in the bounding box: a 4x4 region has a2 = b2 = 4 and centre (2, 2);
		// corner (0, 0) scores 2 and is skipped, (2, 0) scores 1 and is kept.
		double a2 = 1/4.0*roiWidth*roiWidth;
		double b2 = 1/4.0*roiHeight*roiHeight;
		double x0 = 1/2.0*roiWidth;
		double y0 = 1/2.0*roiHeight;

		if (data == null) return new int[] { -1000, -1000, -1000 };

		for (int i=0; i<roiWidth; i++) {
			for (int j=0; j<roiHeight; j++) {
				double ellipseFunc = (i-x0)*(i-x0)/a2 + (j-y0)*(j-y0)/b2;
				if (ellipseFunc > 1.0) continue;
				int dataIndex = (int)(roiX + i) + ((int)(roiY + j))*dataWidth;
				if (dataIndex >= 0 && dataIndex <= data.length - 1) {
					d = data[dataIndex]; sum += d;
					if (firstSet) {
						min=d; max=d;
						firstSet=false;
					} else {
						if (d < min) {min=d;}
						if (d > max) {max=d;}
					}
				}
				count++;
			}
		}
		// The mean is zero when no pixel was inside; minimum and maximum then read -1000.
		return new int[]{count==0? 0:sum/count - 1000, min-1000, max-1000};
	}

	protected double getEllipticalHUStd(ROI2D roi, double meanHu) {
		short[] data = m_Slicer.getSliceBuffer();
		int dataWidth = m_SplineVecRotated.size();
		double roiX = roi.getX();
		double roiY = roi.getY()-m_MinZ;
		double roiWidth = roi.getWidth();
		double roiHeight = roi.getHeight();
		int count = 0;
		double sum = 0;
		double a2 = 1/4.0*roiWidth*roiWidth;
		double b2 = 1/4.0*roiHeight*roiHeight;
		double x0 = 1/2.0*roiWidth;
		double y0 = 1/2.0*roiHeight;

		if (data == null) return 0.0;
		for (int i=0; i<roiWidth; i++) {
			for (int j=0; j<roiHeight; j++) {
				// Same mask and out-of-range rule as the mean and the rectangular deviation.
				double ellipseFunc = (i-x0)*(i-x0)/a2 + (j-y0)*(j-y0)/b2;
				if (ellipseFunc > 1.0) continue;
				double hu;
				int dataIndex = (int)(roiX + i) + ((int)(roiY + j))*dataWidth;
				if (dataIndex < 0 || dataIndex > data.length - 1) {
					hu = -1000.0 - meanHu;
				} else {
					hu = (double)(data[dataIndex] - 1000) - meanHu ;
				}
				sum += hu * hu;
				count++;
			}
		}
		return count > 1 ? Math.sqrt(sum / (count - 1)) : 0.0;
	}

	public int getSlice() {
		return m_Slice;
	}

	public BufferedImage getImage(boolean wysiwyg) {
		// WYSIWYG copies the cached panel image and draws overlays on top, building the cache
		// first if needed; otherwise the unscaled last image is returned, or an interpolated slice
		// when none exists.
		if (wysiwyg == true) {
			if (m_ScaleCopy == null) generateScaleCopy();
			BufferedImage img = new BufferedImage(m_ScaleCopy.getWidth(), m_ScaleCopy.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.drawImage(m_ScaleCopy, 0,0, null);

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			if (!m_ClearView) {
				paintScale(g, m_ScaleFactor, BORDER,false, true);
				paintPanoramicCurveId(g, m_Painter.getWidth(), m_Painter.getHeight());
			}
			paintAccessories(g, m_Xoffset, m_Yoffset,false, true);
			paintCursors(g, m_ScaleFactor, m_Xoffset, m_Yoffset,false, true, null);
		    paintOrientationLabels(g, 0, 0, m_Painter.getWidth(), m_Painter.getHeight(), true, true);
			
			g.dispose();
			System.out.format("getImage() ret wysiwyg image %dx%d\n", img.getWidth(), img.getHeight());
			return img;
		}
		System.out.println("[" + m_Position + "] PanoramicPanel:getImage()");
		BufferedImage img = m_LastImage;
		if(img == null) {
			img = getSliceAsBufferedImage(true);
			System.out.format("\tgetImage() ret getSliceAsBufferedImage %dx%d\n",img.getWidth(), img.getHeight());
		} else {
			System.out.format("\tgetImage() ret LastImage %dx%d\n", img.getWidth(), img.getHeight());
		}
		return img;
	}

	public BufferedImage getImage16(boolean wysiwyg) {
		// The slice is taken as 16-bit shorts; WYSIWYG draws it stretched into the displayed image
		// rectangle of a panel-sized 12-bit grayscale image, with uncoloured rulers and overlays.
		VolumeSlicerParams ssp = getVolumeSlicerParams(true);
		ssp.m_slicerOpts.m_getShorts = true;
		BufferedImage img16 = getSliceAsBufferedImage(ssp);

		if (wysiwyg) {
			int w = m_Painter.getWidth();
			int h = m_Painter.getHeight();
			int cropWidth = m_Image.getWidth();
			int cropHeight = m_Image.getHeight();
			BufferedImage img = ImageTools.createGrayscaleImage(w, h, 12);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img16, m_Xoffset, m_Yoffset, cropWidth, cropHeight, null);
			paintScale(g, m_ScaleFactor, BORDER,false, false);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			paintCursors(g, m_ScaleFactor, m_Xoffset, m_Yoffset,false, false, null);
			paintAccessories(g, m_Xoffset, m_Yoffset,false, false);
		    paintOrientationLabels(g, 0, 0, m_Painter.getWidth(), m_Painter.getHeight(), true, true);
			g.dispose();
			return img;
		}
		return img16;
	}
	
	public BufferedImage getFullSizeFastImage() {
		// Whole volume depth without interpolation, thickness rounded to voxels, sampled along the
		// rotated spline.
		boolean interpolate = false;
		int width =  m_SplineVecRotated.size();
		int height = m_ImageController.getSizeZ();
		int thickness = (int) (m_Thickness / m_PixelSize_mm + 0.5);
		short[] arr2D = new short[width * height];
		arr2D = m_ImageController.getPanoramicPixels(m_SplineVecRotated, true, 0, height, thickness, interpolate, arr2D);
		return m_Slicer.createBufferedImage24(arr2D, width, height);
	}

	public BufferedImage getSliceAsBufferedImage(boolean interpolate) {
		return getSliceAsBufferedImage(getVolumeSlicerParams(interpolate));
	}

	public BufferedImage getSliceAsBufferedImage(VolumeSlicerParams ssp) {
		BufferedImage imageResult = null;
		// Slice mode reads raw slice data, autofocus uses its own path, and any other mode renders
		// with the preset and a separate stop instance.
		switch (ssp.m_ImageOpts.getRenderMode()) {
			case REND_NOREND: {
				VolumeSliceData slicePx16 = m_Slicer.getSliceAsData(ssp);
				imageResult = m_Slicer.getSliceAsImage(slicePx16, ssp.m_ImageOpts);
			}
			break;

			case REND_AUTOFOCUS: {
				VolumeSliceData px32 = m_Slicer.getSliceAsDataAutofocus(ssp);
				imageResult = m_Slicer.getSliceAsImage(px32, ssp.m_ImageOpts);
			}
			break;

			default: {
				VolumeSliceData slicePx32 = m_Slicer.getSliceAsDataRendered(ssp);
				imageResult = m_Slicer.getSliceAsImageRend(slicePx32, ssp.m_ImageOpts, ssp.m_RendOpts, SimpleStoppable.instance());
			}
		}
		return imageResult;
	}

	public RendPreset getPreset() {
		// The preset is created on demand before it is logged and returned.
		if(m_RenderUserParams == null) m_RenderUserParams = m_Slicer.getRenderImagePreset(m_ImageOpts);
		System.out.println("["+getPosition()+"] getPreset()" + m_RenderUserParams.m_preset.valuesToString());
		return m_RenderUserParams.m_preset;
	}

	/**
	 *  Get full scaled image.
	 *  @param crop if true, only the part of the image inside the border window is scaled
	 */
	public BufferedImage scaleImage(BufferedImage tiSrc, boolean highQuality, boolean crop) {
		// A non-positive scale returns the source unscaled.
		if (m_ScaleFactor <= 0.0) {
			return tiSrc;
		}

		BufferedImage toScale = tiSrc;
		// Crop trims the same number of source pixels from both sides, from the offset size minus
		// BORDER divided by the scale: 200 pixels at scale 2 trims 100 columns per side.
		if (m_ScaleFactor >= 1.0 && crop) {
			int x = (int) ((Math.abs(m_Xoffset) - BORDER)/m_ScaleFactor);
			int y = (int) ((Math.abs(m_Yoffset) - BORDER)/m_ScaleFactor);
			toScale = tiSrc.getSubimage(x, y, tiSrc.getWidth() - 2*x, tiSrc.getHeight() - 2*y);
		}
		return ImageTools.scaleImage(toScale, m_ScaleFactor, highQuality ? 2 : 1);
	}

	protected Point3d convertTo3D(Point p) {
		Point3d coords = new Point3d();
		// The column picks the unrotated spline x, y; the row is used as z unchanged.
		Vec3 vec3d = m_SplineVec.get(p.x)[0];
		coords.set(vec3d.x, vec3d.y, p.y);	
		return coords;
	}

	public double getFullRangeInMM(){
		// Depth range converted to millimetres by the pixel size.
		return m_DepthRange*m_PixelSize_mm;
	}

	protected void flushScaleCopyCache() {
		m_ScaleCopy = null;
		// The plan image is dropped too, so the next paint allocates one at the new size.
		m_PlanImage = null;
	}

	@Override
	public LinkedList<Object> getPopupMenuButtons() {
		// The popup is synced to current thickness, pixel size and mode before its buttons are
		// returned.
		m_ToolPopup.setThickness(m_Thickness);
		m_ToolPopup.setPixelSize(m_PixelSize_mm);
		m_ToolPopup.setRenderMode(m_ImageOpts.getRenderMode());
		return m_ToolPopup.getPopupMenuButtons();
	}

	protected VolumeSlicerOptions getVolumeSliceOptions(boolean interpolate) {
		VolumeSlicerOptions ooo = new VolumeSlicerOptions();
		ooo.m_Width = m_Width;
		ooo.m_MaxZ = m_MaxZ;
		ooo.m_MinZ = m_MinZ;
		ooo.m_Height = m_MaxZ - m_MinZ;
		ooo.m_SizeX = m_ImageController.getSizeX();
		ooo.m_SizeY = m_ImageController.getSizeY();
		ooo.m_SizeZ = m_ImageController.getSizeZ();
		// Distance and thickness are rounded to voxels: 5 mm at 0.3 mm gives 16.67 + 0.5, so 17.
		ooo.m_Distance = (int) (m_Distance / m_PixelSize_mm + 0.5);
		ooo.m_Thickness = (int) (m_Thickness / m_PixelSize_mm + 0.5);
		ooo.m_Slice = m_Slice;
		ooo.m_interpolate = interpolate;
		ooo.m_PixelSize_mm = m_PixelSize_mm;
		System.out.println("setVolumeSliceOptions pixelSize: "+ooo.m_PixelSize_mm);
		ooo.m_dataInvalid = m_OldDataInvalid;
		return ooo;
	}

	public int getPanelTitleNumber() {
		int number = 0;
		// Title number is the print position during full range print once it is positive,
		// otherwise the 1-based grid index.
		if (m_FullRangePrint && m_FullRangePosition>0) {
			number = m_FullRangePosition;
		} else {
			number = m_Focus + m_Position+1;
		}
		return number;
	}
	public String getPanelTitle() {
		return String.format("Panoramic %d", getPanelTitleNumber());
	}

	protected void regenerate(boolean interpolate, boolean newFrame) {
		long startTime = System.currentTimeMillis();
		System.out.println("\n["+m_Position+"] regenerate()  module_"+m_ModuleKey);

		// The slicer works from a parameter snapshot; the logged time covers only the hand-off to
		// regenerateAsync.
		VolumeSlicerParams ssp = getVolumeSlicerParams(interpolate);
		m_Slicer.regenerateAsync(ssp);

		System.out.println("["+m_Position+"] regenerate()  module_"+m_ModuleKey+" done in "+(System.currentTimeMillis()-startTime)/1000.0+" sec \n");
	}

	public BufferedImage getFullSizeImage() {
		System.out.println("["+m_Position+"] getFullSizeImage");
		VolumeSlicerParams ssp = getVolumeSlicerParams(true);
		// Same parameters, but the Z size is set to the full volume.
		ssp.m_slicerOpts.m_SizeZ = m_ImageController.getSizeZ();
		return getSliceAsBufferedImage(ssp);
	}

	public boolean setRenderValue(int type, double value) {
		boolean needUpdate = false;
		if(m_RenderUserParams == null) m_RenderUserParams = m_Slicer.getRenderImagePreset(m_ImageOpts);
		// Type 48 is brightness, 49 contrast, 50 gamma, 51 threshold, 52 transparency; all but
		// gamma are truncated to int before comparing. Returns true only when the preset changed.
		switch (type) {
		case 49:
			if (m_RenderUserParams.m_preset.getContrast() != (int)value) {
				m_RenderUserParams.m_preset.setContrast((int)value);
				needUpdate = true;
			}
			break;

		case 48:
			if (m_RenderUserParams.m_preset.getBrightness() != (int)value) {
				m_RenderUserParams.m_preset.setBrightness((int)value);
				needUpdate = true;
			}
			break;

		case 50: 
			if (m_RenderUserParams.m_preset.getGamma() != value) {
				m_RenderUserParams.m_preset.setGamma(value);
				needUpdate = true;
			}
			break;

		case 51:
			if (m_RenderUserParams.m_preset.getThreshold() != (int)value) {
				m_RenderUserParams.m_preset.setThreshold((int)value);
				needUpdate = true;
			}
			break;

		case 52:
			if (m_RenderUserParams.m_preset.getTransparency() != (int)value) {
				m_RenderUserParams.m_preset.setTransparency((int)value);
				needUpdate = true;
			}
			break;

		default:
			System.out.println("setRenderValue - unknown type: " + type);
			break;
		}
		return needUpdate;
	}

	public void updateRendAdjustment(SliceViewOptions sliceViewOptions) {
		boolean needUpdate = false;

		// Gamma is not read here; the image updates only when at least one value changed, and is
		// deferred when the panel is not generating.
		Double brightnessParam = sliceViewOptions.getViewAttrib(48);
		if (brightnessParam != null && setRenderValue(48, brightnessParam)) {
			needUpdate = true;
		}

		Double contrastParam = sliceViewOptions.getViewAttrib(49);
		if (contrastParam != null && setRenderValue(49, contrastParam)) {
			needUpdate = true;
		}

		Double thresholdParam = sliceViewOptions.getViewAttrib(51);
		if (thresholdParam != null && setRenderValue(51, thresholdParam)) {
			needUpdate = true;
		}

		Double transparencyParam = sliceViewOptions.getViewAttrib(52);
		if (transparencyParam != null && setRenderValue(52, transparencyParam)) {
			needUpdate = true;
		}

		if (needUpdate) {
			if (isGenerationState()) {
				updateRendImage();
			} else {
				m_SliceGenerationNeeded = true;
			}
		}
	}

	public void updateRendImage() {
		// Runs only after the renderer is initialised; the re-rendered image is passed through
		// setLastImage.
		if (m_Slicer.m_Renderer.isInitDone()) {
			getVolumeSlicerParams(true);
			setLastImage(m_Slicer.getUpdatedRenderedImage(false, m_ImageOpts, m_RenderUserParams, m_Stop));
		}
	}

	public void setLastImage(final BufferedImage img) {
		if (img != null) {
			// Work runs on the Swing event thread, so callers on other threads are served; m_Width
			// and m_Height follow the delivered image before rescaling and rebuilding the cache. A
			// null image leaves the panel unchanged.
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					flushScaleCopyCache();
					System.out.format("setLastImage() image %dx%d\n", img.getWidth(), img.getHeight());
					m_LastImage = img;
					m_Width = img.getWidth();
					m_Height = img.getHeight();
					setScale();
					m_Image = scaleImage(img, true,false);
					generateScaleCopy();
					m_Painter.repaint();
				}
			});
		} else {
			System.out.println("regenerate - getSliceAsBufferedImage ret NULL\n");
		}
	}

	public RenderMode getRendMode() {
		System.out.println("["+m_Position+"] getRendMode ret "+ m_ImageOpts.getRenderMode());
		return m_ImageOpts.getRenderMode();
	}

	public boolean isFocusPanel() {
		// Position 0 is the focus panel of the grid.
		return m_Position == 0 ;
	}

	public void clearRenderPreset() {
		m_Slicer.clearRenderPreset();

		// Same four ids as updateRendAdjustment; gamma (50) stays set.
		int[] params = {48, 49, 51, 52};
		for (int p : params) {
			m_ImageOpts.clear(p);
		}
	}

	public void debugPanel(String string) {
	}

	/**
	 * Collects the slice options, image and render options, spline points and stop handle
	 * for the slicer.
	 * 
	 * @param interpolate whether the slice data is interpolated
	 * @return the slicer parameters
	 */
	public VolumeSlicerParams getVolumeSlicerParams(boolean interpolate) {
		// Image options, preset and stop handle are assigned by reference, so the slicer sees
		// later changes to those objects.
		VolumeSlicerParams params = new VolumeSlicerParams(getVolumeSliceOptions(interpolate));
		params.m_ImageOpts = m_ImageOpts;
		params.m_panPnts = m_SplineVecRotated;
		params.m_RendOpts = m_RenderUserParams;
		params.m_Stop = m_Stop;
		return params;
	}

	protected boolean pointInsideImage(Point p) {
		// Rows are in data space including m_MinZ, valid from m_MinZ to m_MinZ + m_Height - 1.
		if(p.x < 0 || p.x >= m_Width || p.y < m_MinZ || p.y >= m_Height + m_MinZ)
			return false;
		return true;
	}

	protected boolean pointInsideImage(double x, double y) {
		if (x < 0 || x >= m_Width || y < m_MinZ || y >= m_Height + m_MinZ)
			return false;
		return true;
	}

	/**
	 * One cached sagittal slice: its volume x position, its 1-based grid position and the image
	 * columns where it crosses the spline.
	 */
	protected class SagittalSection {
		int m_Slice;
		int m_Position;
		int[] m_SagittalLines;

		SagittalSection(int slice, int position) {
			this.m_Slice = slice;
			this.m_Position = position;
		}

		public void setSagittalLines(int[] lines) {
			m_SagittalLines = lines;
		}

		public int[] getSagittalLines() {
			return m_SagittalLines;
		}

		public int getSlice() {
			return m_Slice;
		}

		public int getPosition() {
			return m_Position;
		}

	}
}
