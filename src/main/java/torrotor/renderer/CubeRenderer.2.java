package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.Vector;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.PickRay;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import torrotor.module.ImageController;
import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.CoordAttr;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.DoubleAttr;
import torrotor.renderer.attributes.IntAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.renderer.attributes.ToggleAttr;
import torrotor.ui.Vec3;

/**
 * The CubeRenderer class provides methods to display reformatted image data in a regular volume
 * grid ('voxel map') in 3D in a Java3D environment.
 */
public class CubeRenderer implements VolRendListener, MouseBehaviorCallback {
	Volume m_Volume;

	Axis2DRenderer m_Axis2DRenderer;

	/**
	 * Switches for drawing to volume.
	 */
	RxSwitch m_ImplantSwitch;

	RxSwitch m_IOScanSwitch;

	/**
	 * Collection of all controlled shapes (implants)
	 */
	Vector<ControlledShape3D> m_ControlledImplants = new Vector<ControlledShape3D>();

	ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;

	ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;

	Point m_Anchor = new Point(-1, -1);

	boolean m_Controlled = true;

	/**
	 * Canvas for volume rendering.
	 */
	public Canvas3D canvas;

	OffScreenCanvas3D offScreenCanvas3D;

	/**
	 * Context providing data access and selection method registry.
	 */
	Context m_Context;

	ToggleAttr coordSysAttr;

	ToggleAttr voiBoxAttr;

	ToggleAttr perspectiveAttr;

	private boolean m_ShowMeasurements;

	private boolean m_ShowNerves;

	private boolean m_ShowImplants;

	public ToggleAttr pseudoAttr;

	public ToggleAttr showOverlayListAttr;

	DoubleAttr transparencyAttr;

	CoordAttr viewPtAttr;

	IntAttr m_ThresholdAttr;

	IntAttr m_Threshold2Attr;

	IntAttr m_MaxGreyAttr;

	public PlanarShapeAttr m_XPlaneValueAttr;

	public PlanarShapeAttr m_YPlaneValueAttr;

	public PlanarShapeAttr m_ZPlaneValueAttr;

	public PlanarShapeAttr m_CXPlaneValueAttr;

	public PlanarShapeAttr m_CYPlaneValueAttr;

	public PlanarShapeAttr m_CZPlaneValueAttr;

	public PlanarShapeAttr m_SagittalPlaneValueAttr;

	public PlanarShapeAttr m_AxialPAPlaneValueAttr;

	public PlanarShapeAttr m_AxialCAPlaneValueAttr;

	public PanoramicShapeAttr m_PanoramicPlaneValueAttr;

	public CrossSecShapeAttr m_CrossSecPlaneValueAttr;

	public CrossSecShapeAttr m_TangentCrossSecPlaneValueAttr;

	public CrossSecShapeAttr m_ImplantCentricPlaneValueAttr;

	public CrossSecShapeAttr m_ImplantCentricTangentPlaneValueAttr;

	public PlanarShapeAttr m_AxialTMJPlaneValueAttr;

	public CrossSecShapeAttr m_RightPAPlaneValueAttr;

	public CrossSecShapeAttr m_LeftPAPlaneValueAttr;
	
	public CrossSecShapeAttr m_RightCrossPlaneValueAttr;
	
	public CrossSecShapeAttr m_LeftCrossPlaneValueAttr;

	Point m_PreviousMousePoint = null;

	/**
	 * current rotation angle around vertical axis
	 */
	double m_Rotation;

	/**
	 * current rotation angle around horizontal axis
	 */
	double m_Tilt;

	/**
	 * current scale factor for all coordinates
	 */
	double m_Scale = 1.0;

	/**
	 * current translation (cut depth in x)
	 */
	Vector3d m_Trans = new Vector3d(-0.8, 0.0, 0.0);

	MouseWheelListener m_MouseWL = null;

	MouseAdapter m_MouseListener = null;

	MouseMotionAdapter m_MouseMotionListener = null;

	/**
	 * consumer of input data
	 */
	private ImageController m_ImageController;

	private void makeMouseListeners() {
		// mouse wheel zooms the volume in steps
		m_MouseWL = new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Clicks outside the visible bounds of the canvas are ignored. The check is only
				// made when the event source is a Canvas3D. The event point and the canvas origin
				// are both converted to screen coordinates so they can be compared in one space.
				if (e.getSource() instanceof Canvas3D) {
					Canvas3D c = (Canvas3D) e.getSource();
					Point p = e.getPoint();
					SwingUtilities.convertPointToScreen(p, e.getComponent());
					Rectangle b = canvas.getBounds();
					Point b1 = new Point(b.x, b.y);
					SwingUtilities.convertPointToScreen(b1,
							canvas.getParent());
					b.x = b1.x;
					b.y = b1.y;

					if (!b.contains(p)) {
						return; // pointer out of active canvas
					}
				}

				// Each wheel notch scales by a constant factor: down gives 1.1, up gives 0.9. The
				// clamp keeps the scale in [0.3, 1.5]. For example, 1.0 * 1.1^5 ≈ 1.61 becomes
				// 1.5.
				if (e.getWheelRotation() > 0) {
					m_Scale *= 1.1;
				} else {
					m_Scale *= 0.9;
				}
				if (m_Scale < 0.3) {
					m_Scale = 0.3;
				}
				if (m_Scale > 1.5) {
					m_Scale = 1.5;
				}
				// The controller is told the new scale before the view is rebuilt. Controlled
				// shapes are refreshed afterwards so they follow the new scale.
				m_ImageController.setRendScale(m_Scale);
				changeView();
				refreshControlledShapes();
			}
		};

		m_MouseListener = new MouseAdapter() {
			boolean isInMoveMode = true;

			@Override
			public void mousePressed(MouseEvent e) {
				// This clears the rotation reference so the first drag after a press produces a
				// zero delta instead of a jump from the last drag position.
				m_PreviousMousePoint = null;
				m_Anchor.x = e.getX();
				m_Anchor.y = e.getY();

				// Picking runs only while the implant switch or the intra-oral scan switch has
				// visible children. Otherwise the press only records the anchor.
				if (!(m_ImplantSwitch.hasVisibleChildren() || m_IOScanSwitch
						.hasVisibleChildren()))
					return;

				ControlledShape3D pickedShape = null;
				PickRay pickRays = createPickRay(canvas, e.getX(), e.getY());
				// This is a one-element array that isAxisPicked fills with the hit distance; a
				// negative value means no axis was hit.
				double[] axisPicked = new double[1];
				double minimalDistanceToShape = Double.MAX_VALUE;
				double previousDistanceToShape = 0.0;
				boolean showPickCursor = false;
				Point3d origin = new Point3d();
				Vector3d direction = new Vector3d();
				pickRays.get(origin, direction);

				// In SWING mode, control points of selected shapes are tested first. Every shape's
				// bounding box is tested as well, and the nearest box hit with distance >= 0 is
				// kept as the picked shape.
				if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
					// first check if some control point was picked
					for (int i = 0; i < m_ControlledImplants.size(); i++) {
						if (isInMoveMode
								&& m_ControlledImplants.get(i).isSelected()) {
							m_SwingDragPoint = m_ControlledImplants.get(i)
									.isSwingControlPicked(origin, direction);
							if (m_SwingDragPoint != ControlledShape3D.PickedControl.NONE) {
								m_ControlledImplants
										.get(i)
										.setControlPointReference(
												m_SwingDragPoint, e.getX(),
												e.getY());
								showPickCursor = true;
							}
						}
						previousDistanceToShape = m_ControlledImplants.get(i)
								.isBoundingBoxPicked(origin, direction);
						if (previousDistanceToShape >= 0
								&& previousDistanceToShape < minimalDistanceToShape) {
							minimalDistanceToShape = previousDistanceToShape;
							pickedShape = m_ControlledImplants.get(i);
						}
					}
				} else {
					for (int i = 0; i < m_ControlledImplants.size(); i++) {
						// isInMoveMode is always true here, so only the else branch runs. That
						// branch tests the axes of the selected shape and then finds the nearest
						// bounding box.
						if (!isInMoveMode) {
							previousDistanceToShape = m_ControlledImplants
									.get(i).isBoundingBoxPicked(origin,
											direction);
							if (previousDistanceToShape >= 0
									&& previousDistanceToShape < minimalDistanceToShape) {
								minimalDistanceToShape = previousDistanceToShape;
								pickedShape = m_ControlledImplants.get(i);
							}
						} else {
							// check if one of the axes was picked
							if (m_ControlledImplants.get(i).isSelected()) {
								ControlledShape3D.PickedAxis temp = m_ControlledImplants.get(i)
										.isAxisPicked(origin, direction,
												axisPicked);
								// An axis hit lowers the minimal distance. A bounding box is then
								// picked only if it is strictly closer than the axis hit.
								if (axisPicked[0] >= 0) {
									minimalDistanceToShape = axisPicked[0];
									showPickCursor = true;
								}
								// The drag direction is overwritten for every selected shape, so
								// with several selected shapes the last one tested decides it.
								m_AxisDragDirection = temp;
							}
							previousDistanceToShape = m_ControlledImplants
									.get(i).isBoundingBoxPicked(origin,
											direction);
							if (previousDistanceToShape >= 0
									&& previousDistanceToShape < minimalDistanceToShape) {
								minimalDistanceToShape = previousDistanceToShape;
								pickedShape = m_ControlledImplants.get(i);
							}
						}
					}
				}
				// Selection changes only when a shape box was hit and no control point or axis was
				// grabbed. Grabbing a handle keeps the current selection so the drag acts on it.
				if (pickedShape != null && !showPickCursor) {
					// turn off all other shapes and select the picked one
					for (int i = 0; i < m_ControlledImplants.size(); i++) {
						m_ControlledImplants.get(i).setSelected(false);
					}
					pickedShape.setSelected(true);
				} else if (!isInMoveMode && pickedShape == null) {
					// clicked on nothing, turn off all
					for (int i = 0; i < m_ControlledImplants.size(); i++) {
						m_ControlledImplants.get(i).setSelected(false);
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (!(m_ImplantSwitch.hasVisibleChildren() || m_IOScanSwitch
						.hasVisibleChildren())) {
					return;
				}
				// Slices are updated only on release, not during the drag. Only
				// ControlledImplant3D shapes are updated.
				for (int i = 0; i < m_ControlledImplants.size(); i++) {
					if (m_ControlledImplants.get(i).isSelected()
							&& m_ControlledImplants.get(i) instanceof ControlledImplant3D) {
						((ControlledImplant3D) m_ControlledImplants.get(i))
								.updateSlices();
					}

				}

				m_Controlled = false;
			}
		};

		m_MouseMotionListener = new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				double deltaX = 0.0;
				double deltaY = 0.0;

				// Alt-drag only refreshes the shapes. It neither rotates the view nor moves
				// shapes, and it leaves the anchor unchanged.
				if (e.isAltDown()) {
					refreshControlledShapes();
					return;
				}

				// Shift+Ctrl drag edits the selected shapes instead of the view. xa and ya are the
				// pixel offsets from the previous drag point, since the anchor is reset at the end
				// of each drag event. The y offset is negated so that dragging upward gives a
				// positive value.
				if (e.isShiftDown() && e.isControlDown()) {
					if (m_ImplantSwitch.hasVisibleChildren() || m_IOScanSwitch
							.hasVisibleChildren()) {
						m_Controlled = true;
						// The cast to short wraps offsets outside -32768..32767. Ordinary
						// per-event mouse offsets stay far below that range.
						short xa = (short) (m_Anchor.x - e.getX());
						double ya = -1 * (m_Anchor.y - e.getY());

						if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
							for (int i = 0; i < m_ControlledImplants.size(); i++) {
								if (m_ControlledImplants.get(i) != null
										&& m_ControlledImplants.get(i).isSelected()) {
									// In SWING mode, m_SwingDragPoint chosen on press decides the
									// action. BCP and TCP rotate the bottom or top control point
									// toward the mouse, and BOUNDING_BOX translates the shape.
									// NONE does nothing.
									if (m_SwingDragPoint == ControlledShape3D.PickedControl.BCP) {
										m_ControlledImplants.get(i)
												.rotateBottomControlPoint(e.getX(),
														e.getY());
									} else if (m_SwingDragPoint == ControlledShape3D.PickedControl.TCP) {
										m_ControlledImplants.get(i)
												.rotateTopControlPoint(e.getX(),
														e.getY());
									} else if (m_SwingDragPoint == ControlledShape3D.PickedControl.BOUNDING_BOX) {
										m_ControlledImplants.get(i).translateCP(
												(int) xa, (int) ya);
									}
								}
							}
						} else {
							for (int i = 0; i < m_ControlledImplants.size(); i++) {
								if (m_ControlledImplants.get(i) != null
										&& m_ControlledImplants.get(i).isSelected()) {
									// In axis mode, the left button translates along
									// m_AxisDragDirection and any other button rotates around it.
									if (SwingUtilities.isLeftMouseButton(e)) {
										m_ControlledImplants.get(i)
												.translatePixels((int) xa, (int) ya,
														m_AxisDragDirection);
									} else {
										m_ControlledImplants.get(i).rotatePixels(
												(int) xa, (int) ya,
												m_AxisDragDirection);
									}
								}
							}
						}
					}
				} else {
					if (m_PreviousMousePoint != null) {
						deltaX = e.getX() - m_PreviousMousePoint.getX();
						deltaY = e.getY() - m_PreviousMousePoint.getY();
					}
					m_PreviousMousePoint = e.getPoint();
					// constant pixel rate of rotation and translation does not
					// always make sense

					if (SwingUtilities.isLeftMouseButton(e)) {
						// The view rotates 0.01 rad per pixel of drag, so 100 px is 1 rad. Tilt is
						// clamped to ±89° so the view never reaches straight up or down.
						m_Rotation += -deltaX / 100.0;
						m_Tilt += -deltaY / 100.0;
						if (m_Tilt > Math.toRadians(89.0)) {
							m_Tilt = Math.toRadians(89.0);
						}
						if (m_Tilt < Math.toRadians(-89.0)) {
							m_Tilt = Math.toRadians(-89.0);
						}
					} else if (SwingUtilities.isRightMouseButton(e)) {
						// A right drag moves the cut depth by 1/200 per pixel vertically. It is
						// clamped to [-2.0, -0.8], where -0.8 is the initial value and also the
						// shallowest cut.
						m_Trans.x += deltaY / 200.0;
						if (m_Trans.x > -0.8) {
							m_Trans.x = -0.8;
						}
						if (m_Trans.x < -2.0) {
							m_Trans.x = -2.0;
						}
					}
					m_ImageController.setRendRotation(m_Rotation);
					m_ImageController.setRendTilt(m_Tilt);
					m_ImageController.setRendCut(m_Trans.x);
				}
				// Storing the current point as the anchor makes the next Shift+Ctrl drag use a
				// per-event offset.
				m_Anchor.x = e.getX();
				m_Anchor.y = e.getY();
				refreshControlledShapes();
				changeView();
			}
		};
	}

	public void refreshControlledShapes() {
		for (int i = 0; i < m_ControlledImplants.size(); i++) {
			m_ControlledImplants.get(i).refresh();
		}
	}

	public void resetAxisRenderer() {
		m_Axis2DRenderer.reset();
	}

	public BufferedImage getCanvasImage() {
		// The offscreen canvas is placed at the on-screen canvas position before rendering.
		Point loc = canvas.getLocationOnScreen();
		offScreenCanvas3D.setOffScreenLocation(loc);

		Dimension dim = canvas.getSize();
		// Level of detail Factor
		int factor = 1;
		dim.width = factor * dim.width;
		dim.height = factor * dim.height;
		// A canvas with zero size, for example one not laid out yet, returns a 1x1 RGB image
		// instead of calling the offscreen render.
		if (dim.width > 0 && dim.height > 0) {
			return offScreenCanvas3D.doRender(dim.width, dim.height);
		} else {
			return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		}
	}

	void initContext() {
		coordSysAttr = new ToggleAttr("Coord Sys", true);
		m_Context.addAttr(coordSysAttr);
		voiBoxAttr = new ToggleAttr("Volume boundaries", false);
		m_Context.addAttr(voiBoxAttr);
		perspectiveAttr = new ToggleAttr("Perspective", false);
		m_Context.addAttr(perspectiveAttr);

		pseudoAttr = new ToggleAttr("Pseudo", false);
		m_Context.addAttr(pseudoAttr);

		showOverlayListAttr = new ToggleAttr("Show Overlay list", false);
		m_Context.addAttr(showOverlayListAttr);

		m_ShowMeasurements = true;
		m_ShowNerves = true;
		m_ShowImplants = true;
		transparencyAttr = new DoubleAttr("Transparency", 5.0);
		m_Context.addAttr(transparencyAttr);
		viewPtAttr = new CoordAttr("View Pt", new Point3d());
		m_Context.addAttr(viewPtAttr);
		// These are the default thresholds, 1024 and 2048, and the maximum grey value, 255,
		// registered in the context.
		m_ThresholdAttr = new IntAttr("Threshold", 1024);
		m_Context.addAttr(m_ThresholdAttr);
		m_Threshold2Attr = new IntAttr("Threshold2", 2048);
		m_Context.addAttr(m_Threshold2Attr);
		m_MaxGreyAttr = new IntAttr("MaxGreyValue", 255);
		m_Context.addAttr(m_MaxGreyAttr);

		// colors for XYZ planes
		m_XPlaneValueAttr = new PlanarShapeAttr("X Values", new Color(210,
				0, 0, 50), new Vec3(0.5, 0, 1), new Vec3(0, 0, 1), new Vec3(0,
				1, 0));
		m_YPlaneValueAttr = new PlanarShapeAttr("Y Values", new Color(0,
				210, 0, 50), new Vec3(0, 0.5, 1), new Vec3(0, 0, 1), new Vec3(
						1, 0, 0));
		m_ZPlaneValueAttr = new PlanarShapeAttr("Z Values", new Color(30,
				60, 200, 50), new Vec3(0, 0, 0.5), new Vec3(0, 1, 0), new Vec3(
						1, 0, 0));
		m_CXPlaneValueAttr = new PlanarShapeAttr("CX Values", new Color(210,
				0, 0, 50), new Vec3(0.5, 0, 1), new Vec3(0, 0, 1), new Vec3(0,
				1, 0));
		m_CYPlaneValueAttr = new PlanarShapeAttr("CY Values", new Color(0,
				210, 0, 50), new Vec3(0, 0.5, 1), new Vec3(0, 0, 1), new Vec3(
						1, 0, 0));
		m_CZPlaneValueAttr = new PlanarShapeAttr("CZ Values", new Color(30,
				60, 200, 50), new Vec3(0, 0, 0.5), new Vec3(0, 1, 0), new Vec3(
						1, 0, 0));
		m_SagittalPlaneValueAttr = new PlanarShapeAttr("Sagittal Values",
				new Color(210, 0, 0, 50), new Vec3(0.5, 0, 1), new Vec3(0, 0,
						1), new Vec3(0, 1, 0));
		m_AxialPAPlaneValueAttr = new PlanarShapeAttr("Axial Values PA",
				new Color(30, 60, 200, 50), new Vec3(0, 0, 0.5),
				new Vec3(0, 1, 0), new Vec3(1, 0, 0));
		m_AxialCAPlaneValueAttr = new PlanarShapeAttr("Axial Values CA",
				new Color(30, 60, 200, 50), new Vec3(0, 0, 0.5),
				new Vec3(0, 1, 0), new Vec3(1, 0, 0));
		// The panoramic and cross-section attributes start with a null shape and zero values. They
		// are not added to the context here.
		m_PanoramicPlaneValueAttr = new PanoramicShapeAttr("Panoramic Values",
				new Color(0, 210, 0, 50), null, 0, 0, 0.0);
		m_CrossSecPlaneValueAttr = new CrossSecShapeAttr("Cross Sec Values",
				new Color(210, 0, 0, 50), null, 0.0, 0, 0, 0.0);
		m_TangentCrossSecPlaneValueAttr = new CrossSecShapeAttr(
				"Tangent Cross Sec Values", new Color(255, 0, 255, 50), null,
				0.0, 0, 0, 0.0);
		m_ImplantCentricPlaneValueAttr = new CrossSecShapeAttr(
				"Implant centric Values", new Color(210, 0, 0, 50), null, 0.0,
				0, 0, 0.0);
		m_ImplantCentricTangentPlaneValueAttr = new CrossSecShapeAttr(
				"Implant centric tangent Values", new Color(0, 204, 255, 50),
				null, 0.0, 0, 0, 0.0);
		m_AxialTMJPlaneValueAttr = new PlanarShapeAttr("Axial TMJ Values",
				new Color(30, 60, 200, 50), new Vec3(0, 0, 0.5),
				new Vec3(0, 1, 0), new Vec3(1, 0, 0));
		m_RightPAPlaneValueAttr = new CrossSecShapeAttr("Right PA Values",
				new Color(0, 210, 0, 50), null, 0.0, 0, 0, 0.0);
		m_LeftPAPlaneValueAttr = new CrossSecShapeAttr("Left PA Values",
				new Color(0, 210, 0, 50), null, 0.0, 0, 0, 0.0);
		m_RightCrossPlaneValueAttr = new CrossSecShapeAttr(
				"Right Cross Values", new Color(210, 0, 0, 50), null, 0.0, 0,
				0, 0.0);
		m_LeftCrossPlaneValueAttr = new CrossSecShapeAttr("Left Cross Values",
				new Color(210, 0, 0, 50), null, 0.0, 0, 0, 0.0);
		m_Context.setColorLookupTable(defcolors);


		// An existing volume is reset and reused, so the reference held by other objects stays
		// valid. A new volume is created only on the first initialisation.
		if (m_Volume != null) {
			if (m_Volume.hasData()) {
			}
			m_Volume.resetData();
		} else {
			m_Volume = new Volume(m_Context);
		}
	}

	public Axis2DRenderer getAxis2DRenderer() {
		return m_Axis2DRenderer;
	}

	public Volume getVolume() {
		return m_Volume;
	}

	public Context getContext() {
		return m_Context;
	}
}
