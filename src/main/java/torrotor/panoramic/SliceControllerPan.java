/*
 * Keeps the list of panoramic curves for one volume and a current curve, and turns that curve into
 * the cross-section frames (m_Sections) and the per-key slice, thickness and distance values that
 * the panoramic and cross-section views read. resetData is the entry point that sets the volume
 * sizes, loads or builds the curves, selects the current one and computes the sections; most other
 * methods assume it has run and fall back to empty or zero results while no curve is current.
 * Every state change ends in a SliceChangeEvent. When m_IgnoreDB is false, curves, data range and
 * thickness are also read from or written back to the image controller. Autofit builds a maximum
 * intensity projection, fits control points on a worker thread and adds the result as a new
 * current curve.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.event.SliceChangeEvent;
import torrotor.implant.RotationMatrix;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.Vec3;

import ralradex.tools.RxTimeTools;

import sellemex.types.CView3d;
import sellemex.types.VolumePosition;
import sellemex.typesg.ViewAttrib;

/**
 * Module keys select the behaviour throughout: axial keys map to Z slices, sagittal keys to X
 * slices, panoramic keys to spline indices of the current curve, and cross-section keys to indices
 * into m_Sections.
 */
public class SliceControllerPan extends SliceController {

	public static int PANORAMIC = 1;
	public static int CROSSEC = 2;

	/**
	 * Indices 0 to 2 hold the three standard curves, both when built by createDefaultCurves and
	 * when loaded in resetData; new curves are appended after them, so index order is also the
	 * order shown to the image controller by setCurrentPanoramic.
	 */
	protected LinkedList<PanoramicCurve> m_PanoramicCurves = new LinkedList<PanoramicCurve>();

	/**
	 * Axial slice range in voxels; resetData and setDataRange default it to 0..m_ZSize, and
	 * setDataRange keeps the axial slice inside it.
	 */
	protected int m_DataRangeMin = 0;
	protected int m_DataRangeMax = 0;

	public static final boolean bDebug = false;

	/**
	 * One entry per sample of the current curve's Vec3 spline, copied by calculateSections;
	 * element 0 is the point on the curve and element 1 a second point whose offset from element 0
	 * gives the section direction. A cross-section slice value is an index into this list.
	 */
	protected ArrayList<Vec3[]> m_Sections = new ArrayList<Vec3[]>();

	/**
	 * Null until resetData or createDefaultCurves runs and again after clearData(0); getters then
	 * return empty lists, zero, false or the "PP" default values instead of reading a curve.
	 */
	protected PanoramicCurve m_CurrentPanoramicCurve;
	/**
	 * Views supplied through setViews; viewConnected scans them to decide whether the current
	 * curve may be edited or deleted in place.
	 */
	private LinkedList<CView3d> m_Views;
	private JFrame m_DialogOwner;
	/**
	 * When true, resetData does not read curves or thickness from the image controller and the
	 * adjust methods do not write them back; the first constructor overwrites it, the second keeps
	 * true.
	 */
	protected boolean m_IgnoreDB = true;

	/**
	 * Index into m_Sections chosen by calculateCrossSectionPeak or calculateSteepestCurve; -1
	 * means no section qualified.
	 */
	private int m_CurrentPeakSection = -1;

	// highlight image slice divider when mouse hovers over image
	private int m_HighlitedSection = -1;
	/**
	 * Each highlight is -1 when nothing is highlighted; the setters fire HIGHLIGHT_CHANGE only
	 * when the stored value really changes, so repeated mouse moves over the same divider do not
	 * flood listeners.
	 */
	private int m_HighlitedAxial = -1;
	private int m_HighlitedSagittal = -1;
	private int m_HighlitedPanorama = -1;

	/**
	 * Centric view angle and size are only stored here and reported back; each setter fires
	 * CENTRIC_VIEW_SLICE_CHANGED so listeners can redraw.
	 */
	private double m_ImplantCentricAngle = 0;
	private double m_CentricViewWidth = 0;
	private double m_CentricViewHeight = 0;

	// standard curves shared between instances for the same volume size
	static PanoramicCurve m_standard;
	/**
	 * Because these fields are static, every instance built for a volume of the same X and Y size
	 * holds the very same curve objects, so a change made through one instance to a standard curve
	 * is seen by the others.
	 */
	static PanoramicCurve m_standardV;
	static PanoramicCurve m_standardBox;
	/**
	 * Volume size for which the cached standard curves were built; both start at 0, so the first
	 * call with a real volume always builds new curves.
	 */
	static int m_lastXSize;
	static int m_lastYSize;

	private final boolean Debug = false;
	private final boolean m_PanoramicAutofocusDebug = false;
	
	/**
	 * Registers this controller with every non-null panoramic orientation of the image controller
	 * and works in the first one. m_IgnoreDB is assigned after setDefaultViews, so the views are
	 * created the same way whatever the flag.
	 */
	public SliceControllerPan(ImageController _controller, String _uiKey,
			JFrame _dialogOwner, boolean p_ignoreDB) {
		super(_controller, false, _uiKey);

		m_Orientations = m_ImageController.getPanoramicOrientations();
		for (int i = 0; i < m_Orientations.length; i++) {
			if (m_Orientations[i] == null) continue;
			m_Orientations[i].addSliceController(this);
		}
		m_Orientation = m_Orientations[0];
		
		m_DialogOwner = _dialogOwner;

		setDefaultViews();
		
		m_IgnoreDB = p_ignoreDB;
	}

	/**
	 * Variant for a single given orientation; m_IgnoreDB keeps its initial true value, so this
	 * controller never reads or writes the image controller's stored curves.
	 */
	public SliceControllerPan(ImageController _controller, String _uiKey,
			JFrame _dialogOwner, CubeOrientation _orientation) {
		super(_controller, false, _uiKey);
		m_Orientations = new CubeOrientation[1];
		m_Orientation = _orientation;
		m_Orientations[0] = m_Orientation;
		m_DialogOwner = _dialogOwner;
		setDefaultViews();
	}

	/**
	 * Creates the six views that the key lookups rely on; resetData, setPanoramicFocus and
	 * calculateSections fetch the "CC" view without a null check, so it must exist before they
	 * run.
	 */
	@Override
	protected void setDefaultViews() {
		// The "PA" entry is built with the module key "PA". Code that reads the key back from this
		// view sees "PA".
		SliceView paView = new SliceView("PA");
		m_SliceViews.put("PA", paView);

		SliceView psView = new SliceView("PS");
		m_SliceViews.put("PS", psView);

		SliceView ppView = new SliceView("PP");
		m_SliceViews.put("PP", ppView);

		SliceView caView = new SliceView("CA");
		m_SliceViews.put("CA", caView);

		SliceView cpView = new SliceView("CP");
		m_SliceViews.put("CP", cpView);

		SliceView ccView = new SliceView("CC");
		// Five panels in one row with focus on panel 2, the middle one, so getSecondaryVec3Splines
		// fills two neighbours to each side of the focused section.
		ccView.setGridPanelCnt(5);
		ccView.setGridRowCnt(1);
		ccView.setGridFocus(2);
		m_SliceViews.put("CC", ccView);
	}

	@Override
	public void resetData(String p_moduleKey) {
		// Sizes come from the active orientation, so they are in that orientation's voxel axes
		// rather than the raw volume axes.
		m_PixelSize = m_ImageController.getPixelSizeMM();
		m_XSize = m_Orientation.getSize(CubeOrientation.DIR_X);
		m_YSize = m_Orientation.getSize(CubeOrientation.DIR_Y);
		m_ZSize = m_Orientation.getSize(CubeOrientation.DIR_Z);

		m_DataRangeMin = 0;
		m_DataRangeMax = m_ZSize;

		// m_XSize / 2 is integer division before widening to double: an X size of 401 gives 200.0.
		double halfX = m_XSize / 2;

		// get the data range and calculations from the image controller
		int[] tempDataRange = m_ImageController.getDataRange();
		// A stored data range is used only when the database is not ignored; otherwise the full
		// 0..m_ZSize set above stays.
		if (!m_IgnoreDB && tempDataRange != null) {
			m_DataRangeMin = tempDataRange[0];
			m_DataRangeMax = tempDataRange[1];
		}
		
		// Without any stored range the teeth range replaces the data range even when m_IgnoreDB is
		// true.
		if (tempDataRange == null) {
			// take the teeth range if no data range exists
			int[] teethRange = m_ImageController.getVoxelCubeTeethRange();
			m_DataRangeMin = teethRange[0];
			m_DataRangeMax = teethRange[1];
		}
		// Midpoint of the data range with integer division: a range 40..161 gives 40 + 121 / 2 =
		// 100, the axial slice set below.
		double halfZ = m_DataRangeMin + (m_DataRangeMax - m_DataRangeMin) / 2;

		double distance = 0;
		double width = 0;

		// make sure that the sections are calculated before the thickness
		// values are used!
		if (!m_IgnoreDB) {
			// read the current control points from images
			m_PanoramicCurves = m_ImageController.getPanoramicCurves();
		}
		// Fewer than three curves cannot hold the three standard ones, so the defaults are rebuilt
		// and every default curve gets the "CC" default distance and width; the stored values are
		// scaled by 0.1, so a stored 10 becomes 1.0.
		if (m_PanoramicCurves == null || m_PanoramicCurves.isEmpty()
				|| m_PanoramicCurves.size() < 3) {
			createDefaultCurves(m_ImageController.getVolumePos());

			// get the default distance and width values and put them of the
			// first standard panorama
			distance = 0.1
					* m_ImageController.getDefaultDistanceValue("CC");
			width = 0.1 * m_ImageController.getDefaultWidthValue("CC");
			for (int i = 0; i < m_PanoramicCurves.size(); i++) {
				PanoramicCurve panoramicCurve = m_PanoramicCurves.get(i);
				panoramicCurve.setSectionParameters(distance, width);

			}
		} else {
			// The first three loaded curves are flagged as standard, matching the order
			// createDefaultCurves uses, and curve 0 becomes current with its own saved section
			// distance and width.
			for (int i = 0; i < 3; i++) {
				PanoramicCurve panoramicCurve = m_PanoramicCurves.get(i);
				m_PanoramicCurves.get(i).setAsStandard();
			}

			int curveIndex = 0;
			if (curveIndex < 0) curveIndex = 0;
			if (curveIndex >= 0) {
				m_CurrentPanoramicCurve = m_PanoramicCurves.get(curveIndex);
				distance = m_CurrentPanoramicCurve.getSectionDistance();
				width = m_CurrentPanoramicCurve.getSectionWidth();
			}
		}

		// Sections must be computed before sliceCC and before the cross-section views are updated
		// below; sliceCC uses integer division, so 301 sections give slice 150.
		m_Sections = calculateSections(distance, width);
		calculateCrossSectionPeak(m_Sections);
		double sliceCC = m_Sections.size() / 2;

		if (!m_IgnoreDB) {
			m_ThicknessInVoxels = m_ImageController.getThickness();
		}
		// A negative thickness falls back to 2 voxels; the millimetre value is voxels times pixel
		// size, e.g. 2 × 0.2 mm = 0.4 mm for every view below.
		if (m_ThicknessInVoxels < 0) {
			m_ThicknessInVoxels = 2;
		}
		double thickness = m_ThicknessInVoxels * m_PixelSize;

		// override the preset values for slice and thickness
		for (SliceView sliceView : m_SliceViews.values()) {
			// Each view is classified by its own key: axial views go to the data range midpoint,
			// sagittal views to the X midpoint, and cross-section views to the middle section with
			// the chosen section distance.
			if (Constant3D.axialOfThisModule(sliceView.getModuleKey(), sliceView.getModuleKey())) {
				sliceView.setSlice(halfZ);
				sliceView.setThickness(thickness);
			} else if (Constant3D.sagittalOfThisModule(sliceView.getModuleKey(), sliceView.getModuleKey())) {
				sliceView.setSlice(halfX);
				sliceView.setThickness(thickness);
			} else if (Constant3D.crossSecOfThisModule(sliceView.getModuleKey(), sliceView.getModuleKey())) {
				sliceView.setSlice(sliceCC);
				sliceView.setThickness(thickness);
				sliceView.setDistance(distance);
			}
		}

		// CUBE_CHANGED announces the new sizes and curves first; SECTIONAL_SYSTEM_CHANGE then
		// tells cross-section views to rebuild from the new m_Sections.
		fireSliceChangeEvent(SliceChangeEvent.CUBE_CHANGED, m_UIKey);
		fireSliceChangeEvent(SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE, false);
	}

	/**
	 * Fills m_PanoramicCurves with the three standard curves in a fixed order (standard, V, box)
	 * and makes the first current, reusing the static cache when the volume size matches.
	 */
	protected void createDefaultCurves(VolumePosition volPos) {

		// volume size in voxels
		int xs = volPos.sizeX;
		int ys = volPos.sizeY;

		m_PanoramicCurves = new LinkedList<PanoramicCurve>();

		// Reuse standard panoramic curve
		if ((m_lastXSize == xs) && (m_lastYSize == ys)) {
			// use the standard panoramic curve
			m_PanoramicCurves.add(m_standard);
			m_CurrentPanoramicCurve = m_standard;

			// and add the V and box standard curves
			m_PanoramicCurves.add(m_standardV);
			m_PanoramicCurves.add(m_standardBox);
		} else {
			// remember this for further use
			m_lastXSize = xs;
			m_lastYSize = ys;

			// Standard panoramic curve
			PanoramicCurve standard = new PanoramicCurve(
					"Standard", true, m_PixelSize);
			// All three standard curves get the same thickness, the "PP" default scaled by 0.1.
			double thickness = 0.1
					* m_ImageController.getDefaultThicknessValue("PP");
			standard.setThickness(thickness);
			standard.createPanoramicCurve(PanoramicCurveStandard
					.createStandardCtrlPoints(volPos));
			m_PanoramicCurves.add(standard);
			m_CurrentPanoramicCurve = standard;
			m_standard = standard;

			// V and box standard curves
			PanoramicCurve standardV = new PanoramicCurve(
					"Standard V", true, m_PixelSize);
			standardV.setThickness(thickness);
			standardV.createPanoramicCurve(PanoramicCurveStandard
					.createStandardVCtrlPoints(volPos));
			m_PanoramicCurves.add(standardV);
			m_standardV = standardV;

			PanoramicCurve standardBox = new PanoramicCurve(
					"Standard box", true, m_PixelSize);
			standardBox.setThickness(thickness);
			standardBox.createPanoramicCurve(PanoramicCurveStandard
					.createStandardBoxCtrlPoints(volPos));
			m_PanoramicCurves.add(standardBox);
			m_standardBox = standardBox;
		}
	}

	/**
	 *
	 * @return the list of panoramic curves
	 */
	public LinkedList<PanoramicCurve> getPanoramicCurves() {
		return m_PanoramicCurves;
	}

	/**
	 * Linear scan returning the first curve with the given id, or -1 when none matches; a null id
	 * throws NullPointerException from equals.
	 */
	public int getPanoramicCurveIndex(String p_id) {
		// find the index of the panoramic curve
		int index = 0;
		int curveIndex = -1;
		for (PanoramicCurve panoramicCurve : m_PanoramicCurves) {
			if (p_id.equals(panoramicCurve.getId())) {
				curveIndex = index;
				break;
			}
			index++;
		}
		return curveIndex;
	}
	/**
	 * Switches the current curve by id. With no current curve, or when the id is already current,
	 * nothing happens and no event fires.
	 */
	public void setCurrentPanoramic(String p_curve) {
		if (m_CurrentPanoramicCurve == null) {
			// do nothing, data not yet set!
			return;
		}
		if (p_curve.equals(m_CurrentPanoramicCurve.getId())) {
			// do nothing, index is already set!
			return;
		}
		// save the current spline index
		int splineIndex = m_CurrentPanoramicCurve.getCurrentSplineIndex();

		// get the new curve
		int index = 0; // start with standard
		// If no curve matches, the current curve stays as it was and index stays 0, but the steps
		// below still run, re-applying the spline index and firing the change events.
		for (int curveIndex = 0; curveIndex < m_PanoramicCurves.size(); curveIndex++) {
			if (p_curve.equals(m_PanoramicCurves.get(curveIndex).getId())) {
				index = curveIndex;
				m_CurrentPanoramicCurve = m_PanoramicCurves.get(index);
				break;
			}
		}

		// do everything what needs to be done for a changed panoramic curve
		if (m_CurrentPanoramicCurve != null) {
			m_CurrentPanoramicCurve.setSpline(splineIndex);
			fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_SYSTEM_CHANGE, false);

			// Only cross-section modules rebuild sections, move the "CC" slice to the middle
			// section and store the selection index in the image controller.
			if (Constant3D.crossSecModule(m_UIKey)) {
				m_Sections = calculateSections(m_CurrentPanoramicCurve.getSectionDistance(), m_CurrentPanoramicCurve.getSectionWidth());
				calculateCrossSectionPeak(m_Sections);
				sliceChange(m_Sections.size() / 2, "CC", false);
				fireSliceChangeEvent(SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE, false);			
				if (!m_IgnoreDB) {
					// set the current spline to the image controller
					m_ImageController.setCurrentPanoramic(index);
				}
			}
		}
	}

	public int getSplineCount() {
		return (m_CurrentPanoramicCurve != null) ? m_CurrentPanoramicCurve.getSplineCount() : 0;
	}

	public Point2d[] getContourPoints() {
		return (m_CurrentPanoramicCurve != null) ? m_CurrentPanoramicCurve.getContourPoints() : new Point2d[0];
	}
	
	/**
	 * With autofocus on, the width is the segment count of the first of the nine offset splines
	 * built by getVec3Spline3D, or 0 when it yields none; otherwise the curve reports its own
	 * width.
	 */
	public int getPanoramicWidth(int splineIndex) {

		if (m_CurrentPanoramicCurve != null) {
			if (getPanoramicAutofocus()) {
				ArrayList<ArrayList<Vec3[]>> vec3Spline3D = getVec3Spline3D(splineIndex);
				return vec3Spline3D.isEmpty() ? 0 : vec3Spline3D.get(0).size();
			}
			return m_CurrentPanoramicCurve.getPanoramicWidth(splineIndex);
		}

		return 0;
	}

	public int getPointsPerVoxel() {
		return (m_CurrentPanoramicCurve != null) ? m_CurrentPanoramicCurve.getPointsPerVoxel() : 0;
	}

	public ArrayList<Point2d> getSplinePoints(int splineIndex) {
		return (m_CurrentPanoramicCurve != null) ? m_CurrentPanoramicCurve.getSplinePoints(splineIndex) : new ArrayList<Point2d>();
	}

	public ArrayList<Vec3[]> getRotatedVec3Spline(boolean inCubeOrientation, int splineIndex) {
		return getRotatedVec3Spline(inCubeOrientation, getVec3Spline(splineIndex));
	}

	/**
	 * When the orientation has no rotation the input list itself is returned, so callers must not
	 * assume they received a copy.
	 */
	public ArrayList<Vec3[]> getRotatedVec3Spline(boolean inCubeOrientation, ArrayList<Vec3[]> vec3s) {

		ArrayList<Vec3[]> rotVec3s = vec3s;

		if (m_Orientation.rotationSet()) {
			if (inCubeOrientation) {
				rotVec3s = m_Orientation.getRotationMatrix().rotateVecPoints(vec3s);
			} else {
				rotVec3s = m_Orientation.getRotationMatrix().unrotateVecPoints(vec3s);
			}
		}

		return rotVec3s;
	}

	public ArrayList<ArrayList<Vec3[]>> getRotatedVec3Spline3D(boolean inCubeOrientation, int splineIndex) {
		return getRotatedVec3Spline3D(inCubeOrientation, getVec3Spline3D(splineIndex));
	}

	/**
	 * Applies getRotatedVec3Spline to each layer, keeping layer order; the outer list is always
	 * new.
	 */
	public ArrayList<ArrayList<Vec3[]>> getRotatedVec3Spline3D(boolean inCubeOrientation, ArrayList<ArrayList<Vec3[]>> vec3Spline3D) {

		ArrayList<ArrayList<Vec3[]>> rotVec3Spline3D = new ArrayList<ArrayList<Vec3[]>>();

		for (ArrayList<Vec3[]> spline : vec3Spline3D) {
			rotVec3Spline3D.add(getRotatedVec3Spline(inCubeOrientation, spline));
		}

		return rotVec3Spline3D;
	}

	public ArrayList<Vec3[]> getCurrentVec3Spline() {
		return (m_CurrentPanoramicCurve == null) ? new ArrayList<Vec3[]>() : m_CurrentPanoramicCurve.getVec3Spline();
	}

	public ArrayList<Vec3[]> getVec3Spline(int splineIndex) {
		return (m_CurrentPanoramicCurve == null) ? new ArrayList<Vec3[]>() : m_CurrentPanoramicCurve.getVec3Spline(splineIndex);
	}

	public ArrayList<ArrayList<Vec3[]>> getCurrentVec3Spline3D() {
		return (m_CurrentPanoramicCurve == null) ? new ArrayList<ArrayList<Vec3[]>>() :
									getVec3Spline3D(m_CurrentPanoramicCurve.getCurrentSplineIndex());
	}

	/**
	 * Always builds the nine offset splines when a curve is current, whereas getVec3Spline3D
	 * returns an empty list while autofocus is off.
	 */
	public ArrayList<ArrayList<Vec3[]>> calcVec3Spline3D(int splineIndex) {
		ArrayList<ArrayList<Vec3[]>> spline = new ArrayList<ArrayList<Vec3[]>>();
		if (m_CurrentPanoramicCurve != null) {
			spline = getVec3Splines3D(m_CurrentPanoramicCurve, splineIndex, 9);
		}
		return spline;
	}
	
	/**
	 * Goes through getVec3Spline3D, so it is empty while autofocus is off, like
	 * getCurrentVec3Spline3D.
	 */
	public ArrayList<ArrayList<Vec3[]>> calcCurrentVec3Spline3D() {
		return (m_CurrentPanoramicCurve == null) ? new ArrayList<ArrayList<Vec3[]>>() :
									getVec3Spline3D(m_CurrentPanoramicCurve.getCurrentSplineIndex());
	}

	public ArrayList<ArrayList<Vec3[]>> getVec3Spline3D(int splineIndex) {
		ArrayList<ArrayList<Vec3[]>> spline = new ArrayList<ArrayList<Vec3[]>>();
		if (getPanoramicAutofocus() && (m_CurrentPanoramicCurve != null)) {
			spline = getVec3Splines3D(m_CurrentPanoramicCurve, splineIndex, 9);
		}
		return spline;
	}

	/**
	 * Builds num copies of spline splineIndex, each offset from the curve by a multiple of the
	 * curve's spline distance converted to voxels, and turns every contour segment into a
	 * three-vertex frame.
	 */
	public ArrayList<ArrayList<Vec3[]>> getVec3Splines3D(PanoramicCurve pc, int splineIndex, int num) {

		double splineDistanceMM = pc.getSplineDistance();
		double stepInVoxels = splineDistanceMM / m_PixelSize;
		double center = 0;

		ArrayList<ArrayList<Vec3[]>> vec3Spline3D = new ArrayList<ArrayList<Vec3[]>>();

		// For odd num the middle slot is never written and stays at center (0); for num = 9 and a
		// step of 2 voxels the offsets are -8, -6, -4, -2, 0, 2, 4, 6, 8.
		int halfNum = num / 2;

		double[] distances = new double[num] ;

		// distances placed symmetrically around the center, one spline step apart
		for (int i = 0; i < halfNum; i++) {

			double dist1 = (halfNum - i) * stepInVoxels;
			
			distances[i] = center - dist1;
			distances[num - i - 1] = center + dist1;
		}

		for (int j = 0; j < distances.length; j++) {
			double focusPosDelta = distances[j];
			// Each offset is shifted by two steps before the contour is requested, so with a step
			// of 2 the nine requested positions run from -4 to 12.
			double scaleDeltaY = 2 * stepInVoxels;
			double yScaleCtr = focusPosDelta + scaleDeltaY;

			ArrayList<Vec3[]> vec3Spline = new ArrayList<Vec3[]>();

			Point2d[] p2Spline = pc.calculateContourPoints(splineIndex, yScaleCtr);
			// Contours with two or fewer points produce an empty layer, which is still added so
			// layer indices keep matching the offsets.
			if (p2Spline.length > 2) {
				Point2d pLast = p2Spline[0];
				for (int i = 1; i < p2Spline.length; i++) {
					Point2d pCurr = p2Spline[i];
					Vec3[] vertices = new Vec3[3];
					vertices[0] = new Vec3(pLast.x, pLast.y, 0);
					// Vertex 1 is vertex 0 plus the segment direction rotated by 90 degrees, (dx,
					// dy) becoming (-dy, dx); vertex 2 is vertex 0 lifted to z = 1, giving the
					// frame's in-plane normal and height axis.
					vertices[1] = new Vec3(pLast.x - (pCurr.y - pLast.y),
										   pLast.y + (pCurr.x - pLast.x), 0);
					vertices[2] = new Vec3(pLast.x, pLast.y, 1);
					// The first contour point object serves as the running previous point and is
					// overwritten with each current point's coordinates.
					pLast.set(pCurr);
					vec3Spline.add(vertices);
				}
			}
			vec3Spline3D.add(vec3Spline);
		}

		return vec3Spline3D;
	}

	/**
	 * Unlike getRotatedVec3Spline, the rendering rotation is applied without checking whether a
	 * rotation is set.
	 */
	public ArrayList<Vec3[]> getRendRotatedVec3Spline(ArrayList<Vec3[]> vec3s) {
		return m_Orientation.getRotationMatrix().rendRotateVecPoints(vec3s);
	}

	public ArrayList<ArrayList<Vec3[]>> getRendRotatedVec3Spline3D(ArrayList<ArrayList<Vec3[]>> vec3Spline3D) {
		return m_Orientation.getRotationMatrix().rotateVecPoints3D(vec3Spline3D, RotationMatrix.Operation.REND_ROTATE);
	}
	
	public RotationMatrix getRotationMatrix() {
		return m_Orientation.getRotationMatrix();
	}
	
	/**
	 * The autofocus setters and getters below only forward to the current curve; without one,
	 * setters do nothing and getters return an empty list.
	 */
	public void setPanoramicAutofocusSlices(ArrayList<ArrayList<Vec3[]>> slices) {
		if (m_CurrentPanoramicCurve != null) {
            m_CurrentPanoramicCurve.setPanoramicAutofocusSlices(slices);
		}
	}

	public ArrayList<ArrayList<Vec3[]>> getPanoramicAutofocusSlices() {
		return (m_CurrentPanoramicCurve == null) ? new ArrayList<ArrayList<Vec3[]>>() :
												   m_CurrentPanoramicCurve.getPanoramicAutofocusSlices();
	}

	public void setPanoramicAutofocusCurve(ArrayList<ArrayList<Vec3[]>> curve) {
		if (m_CurrentPanoramicCurve != null) {
            m_CurrentPanoramicCurve.setPanoramicAutofocusCurve(curve);
		}
	}

	public ArrayList<ArrayList<Vec3[]>> getPanoramicAutofocusCurve() {
		return (m_CurrentPanoramicCurve == null) ? new ArrayList<ArrayList<Vec3[]>>() :
												   m_CurrentPanoramicCurve.getPanoramicAutofocusCurve();
	}

	public void setPanoramicAutofocusCurveRendRotated(ArrayList<ArrayList<Vec3[]>> curve) {
		if (m_CurrentPanoramicCurve != null) {
            m_CurrentPanoramicCurve.setPanoramicAutofocusCurveRendRotated(curve);
		}
	}

	public ArrayList<ArrayList<Vec3[]>> getPanoramicAutofocusCurveRendRotated() {
		return (m_CurrentPanoramicCurve == null) ? new ArrayList<ArrayList<Vec3[]>>() :
												   m_CurrentPanoramicCurve.getPanoramicAutofocusCurveRendRotated();
	}

	/**
	 * Returns the neighbouring splines shown beside the focused one in the grid of the given view,
	 * ordered left to right, without the focused spline itself.
	 */
	public ArrayList<ArrayList<Vec3[]>> getSecondaryVec3Splines(String p_moduleKey) {
		ArrayList<ArrayList<Vec3[]>> secondaryVec3Splines = new ArrayList<ArrayList<Vec3[]>>();
		if (m_CurrentPanoramicCurve == null) {
			return secondaryVec3Splines;
		}

		// access information about secondary panoramic curves data
		SliceView sliceView = getSliceView(p_moduleKey);
		int nGridCells = sliceView.getGridPanelCnt();
		int focusCell = sliceView.getGridFocus();

		// access the common distances between two neighboring curves
		int splineIndex = m_CurrentPanoramicCurve.getCurrentSplineIndex();
        double splineDistanceMM = m_CurrentPanoramicCurve.getSplineDistance();
		// Spline distance in millimetres becomes a step in spline indices: 1 mm at 0.25 mm pixels
		// gives 4.
		double stepInVoxels = splineDistanceMM / m_PixelSize;

		// filling to left
		for (int i = 1; i < (focusCell + 1); i++) {
			// Offsets are rounded half up before truncation; with current index 100, step 4 and
			// focus cell 2 the left indices are 96 and 92, each inserted at the front so the list
			// reads 92, 96.
			int secondarySplineIndex = splineIndex - (int) (i * stepInVoxels + 0.5);
			ArrayList<Vec3[]> vec3Spline = m_CurrentPanoramicCurve.getVec3Spline(secondarySplineIndex);
			adjustSpline(vec3Spline, new Vec3(1, 1, secondarySplineIndex)); // need to transform vec points to correct location
			secondaryVec3Splines.add(0, vec3Spline);
		}

		// filling to right
		int nGridCellsToRight = nGridCells - focusCell;
		for (int i = 1; i < nGridCellsToRight; i++) {
			int secondarySplineIndex = splineIndex + (int) (i * stepInVoxels + 0.5);
			ArrayList<Vec3[]> vec3Spline = m_CurrentPanoramicCurve.getVec3Spline(secondarySplineIndex);
			adjustSpline(vec3Spline, new Vec3(1, 1, secondarySplineIndex)); // need to transform vec points to correct location
			secondaryVec3Splines.add(vec3Spline);
		}

		return secondaryVec3Splines;
	}

	/**
	 * Scales the first vertex of each segment in place, so the caller's list is modified; vertices
	 * 1 and 2 are left unchanged.
	 */
	public void adjustSpline(ArrayList<Vec3[]> vec3Spline, Vec3 scale) {
		for (Vec3[] vertices : vec3Spline) {
			vertices[0].x *= scale.x;
			vertices[0].y *= scale.y;
			vertices[0].z *= scale.x;
		}
	}

	public LinkedList<Point> getCtrlPoints() {
		return (m_CurrentPanoramicCurve != null) ? m_CurrentPanoramicCurve.getCtrlPoints() : new LinkedList<Point>();
	}

	public LinkedList<Point> getCtrlPoints(int splineIndex) {
		return (m_CurrentPanoramicCurve != null) ? m_CurrentPanoramicCurve.getCtrlPoints(splineIndex) : new LinkedList<Point>();
	}

	public int getMaxSagittal() {
		return m_XSize;
	}

	public int getCurrentPanoramic() {
		return (m_CurrentPanoramicCurve != null) ? m_CurrentPanoramicCurve.getCurrentSplineIndex() : 0;
	}

	/**
	 * Returns -1 both when no curve is current and when the current curve is not in the list.
	 */
	public int getCurrentPanoramicCurveIndex() {
		if (m_CurrentPanoramicCurve == null) {
			return -1;
		}
		return m_PanoramicCurves.indexOf(m_CurrentPanoramicCurve);
	}
	
	/**
	 * "Standard" is the id createDefaultCurves gives the first standard curve, so the fallback
	 * names the curve setDefaultState selects.
	 */
	public String getCurrentPanoramicId() {
		return (m_CurrentPanoramicCurve == null) ? "Standard" : m_CurrentPanoramicCurve.getId();
	}

	@Override
	public double getThickness(String moduleKey) {

		// Panoramic keys take the thickness from the current curve; all other keys use the base
		// class value.
		if (Constant3D.panoramicOfThisModule(moduleKey, moduleKey)) {
			return getPanoramicThickness();
		}

		return super.getThickness(moduleKey);
	}

	@Override
	public double getThickness(int viewIndex, String moduleKey) {
		// A per-view override in the sub view's attribute 45 wins if it is finite and greater than
		// Double.MIN_VALUE, which rejects zero and negative values; otherwise the module-wide
		// thickness is used.
		SliceViewOptions sliceViewOptions = getSubSliceViewOptions(viewIndex, moduleKey);

		if (sliceViewOptions != null) {
			Double thickness = sliceViewOptions.getViewAttrib(45);
			if (thickness != null && !thickness.isNaN() && !thickness.isInfinite() 
					&& thickness > Double.MIN_VALUE && thickness < Double.MAX_VALUE) {
				return thickness; 
			}
		}

		return getThickness(moduleKey);
	}

	/**
	 * Without a curve the "PP" default thickness is scaled by 0.1, the same scaling
	 * createDefaultCurves uses.
	 */
	public double getPanoramicThickness() {
		return (m_CurrentPanoramicCurve != null) ?
				m_CurrentPanoramicCurve.getThickness() :
				0.1 * m_ImageController.getDefaultThicknessValue("PP");
	}

	@Override
	public void clearData(int clearType) {
		// Only clear type 0 drops the curves, the current curve, the filter flags and per-view
		// options; every type still fires CUBE_CLEARED with its type so views can react.
		if (clearType == 0) {
			m_PanoramicCurves = new LinkedList<PanoramicCurve>();
			m_CurrentPanoramicCurve = null;
			setPanoramicAutofocus(false);
			setPanoramicAutoAdjust(false);
			for (SliceView sliceView : m_SliceViews.values()) {
				sliceView.clearSliceViewOptions();
			}
		}

		// inform all views that the data was cleared
		fireSliceChangeEvent(SliceChangeEvent.CUBE_CLEARED, clearType);
	}

	@Override
	public void setDefaultState() {
		// default settings:
		// distance, width of curves in mm, thickness of the current panoramic curve in mm
		double distance = 0.1 * m_ImageController.getDefaultDistanceValue("CC");
		double width = 0.1 * m_ImageController.getDefaultWidthValue("CC");
		double thickness = 0.1 * m_ImageController.getDefaultThicknessValue(Constant3D.getPanoramicOfThisModule(m_UIKey));

		// The standard curve is selected first so the thickness and section changes below apply to
		// it rather than to a user curve.
		setCurrentPanoramic("Standard");

		setDataRange(0, m_ZSize);
		adjustPanoramaThickness(thickness, false, Constant3D.getPanoramicOfThisModule(m_UIKey));
		adjustSections(distance, width, false);

		// Unlike resetData, the axial slice goes to the middle of the whole Z size, since the data
		// range was just reset to 0..m_ZSize.
		double halfX = m_XSize / 2;
		double halfZ = m_ZSize / 2;
		sliceChange(halfZ, Constant3D.getAxialOfThisModule(m_UIKey), false);
		// Sagittal slices are moved only for panoramic modules.
		if (Constant3D.keyOfPanoramic(m_UIKey)) {
			sliceChange(halfX, Constant3D.getSagittalOfThisModule(m_UIKey), false);
		}

		// Cropping is reset to the whole volume, origin 0 and size equal to the volume size on
		// each axis.
		m_CropOriginX = 0;
		m_CropOriginY = 0;
		m_CropOriginZ = 0;

		m_CropX = m_XSize;
		m_CropY = m_YSize;
		m_CropZ = m_ZSize;

		clearSliceViewOptions();
		setPanoramicAutofocus(false);
		setPanoramicAutoAdjust(false);
		fireSliceChangeEvent(SliceChangeEvent.DEFAULT_STATE, m_UIKey);
	}

	public void setDataRange(int dataRangeMin, int dataRangeMax) {
		// Equal bounds mean "no range" and reset to the full volume: (50, 50) becomes (0,
		// m_ZSize). The order of the bounds is not checked.
		if (dataRangeMin == dataRangeMax) {
			// reset to default values
			dataRangeMin = 0;
			dataRangeMax = m_ZSize;
		}

		m_DataRangeMin = dataRangeMin;
		m_DataRangeMax = dataRangeMax;

		SliceView _view = m_SliceViews.get(Constant3D.getAxialOfThisModule(m_UIKey));

		double oldSlice = _view.getSlice();
		// An axial slice outside the new range moves to its midpoint: range 40..160 with slice 20
		// becomes 40 + 120 / 2 = 100; a slice inside the range is kept.
		if ((m_DataRangeMin > oldSlice) || (m_DataRangeMax < oldSlice)) {
			int halfWay = m_DataRangeMin + (m_DataRangeMax - m_DataRangeMin)/2;
			_view.setSlice(halfWay);
		}
		fireSliceChangeEvent(SliceChangeEvent.CUBE_RANGE_CHANGED, m_UIKey);

		// update the image controller
		if (!m_IgnoreDB) {
			m_ImageController.setDataRange(m_DataRangeMin, m_DataRangeMax);
		}
	}

	@Override
	public int getDataRangeMin() {
		return m_DataRangeMin;
	}

	@Override
	public int getDataRangeMax() {
		return m_DataRangeMax;
	}

	/**
	 * Number of valid positions for a key: Z size for axial, X size for sagittal, spline count for
	 * panoramic, section count for cross-section; other keys throw UnsupportedOperationException,
	 * which also reaches sliceChange callers.
	 */
	@Override
	public int getDataRange(String moduleKey) {
		int range = Integer.MAX_VALUE;

		if (Constant3D.axialOfThisModule(moduleKey, m_UIKey)) {
			range = m_ZSize;
		} else if (Constant3D.sagittalOfThisModule(moduleKey, m_UIKey)) {
			range = m_XSize;
		} else if (Constant3D.panoramicOfThisModule(moduleKey, m_UIKey)) {
			range = getSplineCount();
		} else if (Constant3D.crossSecOfThisModule(moduleKey, m_UIKey)) {
			range = m_Sections.size();
		} else {
			// throw an UnsupportedOperationException
			String message = "ModuleKey " + moduleKey + " not supported for" + " module " + m_UIKey + "!";
			throw new UnsupportedOperationException(message);
		}
		return range;
	}

	@Override
	public double getCurrentSlice(String moduleKey) {
		if (Constant3D.panoramicOfThisModule(moduleKey, m_UIKey)) {
			return getCurrentPanoramic();
		}

		return super.getCurrentSlice(moduleKey);
	}
	
	/**
	 * Returns the segment count of the given spline for the two panoramic keys; other keys throw.
	 * The final throw is reached only when the spline list is null.
	 */
	@Override
	public int getSliceWidth(int splineIndex, String moduleKey) {
		if (!moduleKey.equals("PP") && !moduleKey.equals("CP")) {
			// throw an UnsupportedOperationException
			String message = "ModuleKey " + moduleKey + " not supported!";
			throw new UnsupportedOperationException(message);
		}
		
        ArrayList<Vec3[]> vec3s = getVec3Spline(splineIndex);
        if (vec3s != null) {
           return vec3s.size();
        }

		// throw an UnsupportedOperationException
		String message = "ModuleKey " + moduleKey + " not supported!";
		throw new UnsupportedOperationException(message);
	}

	@Override
	public void sliceChange(double slice, String moduleKey,
							boolean notifyViews) {
		// The upper bound is inclusive: with 300 sections a slice of 300 is accepted. Out-of-range
		// values are dropped silently without any event.
		if (slice < 0 || slice > getDataRange(moduleKey)) {
			return;
		}
		if (Constant3D.panoramicOfThisModule(moduleKey, m_UIKey)) {
			// Panoramic slices are spline indices, so the value is truncated to int: 12.8 selects
			// spline 12.
			setPanoramicFocus((int) slice, notifyViews);
		} else {

			SliceView sliceView = m_SliceViews.get(moduleKey);
			// Views for keys not created by setDefaultViews are added on first use.
			if (sliceView == null) {
				sliceView = new SliceView(moduleKey);
				m_SliceViews.put(moduleKey, sliceView);
			}
			sliceView.setSlice(slice);

			// Cross-section slices fire SECTIONAL_FOCUS_CHANGE without the key; all other views
			// fire FOCUS_CHANGE carrying their key.
			if (Constant3D.crossSecOfThisModule(moduleKey, m_UIKey)) {
				fireSliceChangeEvent(SliceChangeEvent.SECTIONAL_FOCUS_CHANGE, notifyViews);
			} else { // central module
				fireSliceChangeEvent(SliceChangeEvent.FOCUS_CHANGE, notifyViews, moduleKey);
			}
		}
	}

	public void setCentricViewAngle (double angle)
	{
		m_ImplantCentricAngle = angle;
	    fireSliceChangeEvent(SliceChangeEvent.CENTRIC_VIEW_SLICE_CHANGED, false);		
	}
	
	public double getCentricViewAngle ()
	{
	    return m_ImplantCentricAngle;	
	}
	
	public void setCentricViewDimensions (double width, double height)
	{
		m_CentricViewWidth  = width;	
		m_CentricViewHeight = height;
	    fireSliceChangeEvent(SliceChangeEvent.CENTRIC_VIEW_SLICE_CHANGED, false);		
	}
	
	public double[] getCentricViewDimensions ()
	{
		double[] dims = new double[2];
		dims[0] = m_CentricViewWidth; 	
		dims[1] = m_CentricViewHeight;
		
	    return dims;	
	}
	
	public double getCentricViewWidth ()
	{
	    return m_CentricViewWidth;	
	}
	
	public double getCentricViewHeight ()
	{
	    return m_CentricViewHeight;
	}
	
	/**
	 * Moves the axial slice to the focus depth, then selects the section whose start point is
	 * nearest in the XY plane. Ties keep the lower index, and with no sections index 0 is used.
	 */
	@Override
	public void setSliceFocus(String moduleKey, Point3d focusPosition) {
		String axialModule = Constant3D.getAxialOfThisModule(moduleKey);
		sliceChange(focusPosition.z, axialModule, false);

		Point2d mousePoint = new Point2d(focusPosition.x, focusPosition.y);

		int minDistanceIndex = 0;
		double minDistance = Double.MAX_VALUE;
		int index = 0;
		for (Vec3[] vec3s : m_Sections) {
			Vec3 vec3 = vec3s[0];
			Point2d sectionPoint = new Point2d(vec3.x, vec3.y);
			double distance = sectionPoint.distance(mousePoint);
			if (distance < minDistance) {
				minDistance = distance;
				minDistanceIndex = index;
			}
			index++;
		}
		String crossSectionModule = Constant3D.getCrossSectionOfThisModule(moduleKey);
		sliceChange(minDistanceIndex, crossSectionModule, false);
	}

	/**
	 * Selects spline p_slice on the current curve. With notifyViews true only a focus event fires,
	 * and only if the curve reports that the spline changed; with false the sections are rebuilt
	 * for the new spline.
	 */
	public void setPanoramicFocus(int p_slice, boolean notifyViews) {
		if (m_CurrentPanoramicCurve == null) {
			return;
		}
		boolean panoramicSet = m_CurrentPanoramicCurve.setSpline(p_slice);

		if (panoramicSet && notifyViews) {
			fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_FOCUS_CHANGE, notifyViews);
		}

		if (!notifyViews) {

			ArrayList<Vec3[]> spline = m_CurrentPanoramicCurve.getVec3Spline();
			// Last valid segment index; a spline with 250 segments gives 249, and a "CC" slice
			// beyond it is clamped before the sections are replaced.
			int endOffset = spline.size() - 1;

			SliceView ccView = m_SliceViews.get("CC");
			double oldSection = ccView.getSlice();
			// The section distance comes from the "CC" view and the width from the curve, so both
			// survive the rebuild.
			double sectionDistance = ccView.getDistance();
			double sectionWidth = m_CurrentPanoramicCurve.getSectionWidth();

			if (oldSection > endOffset) {
				ccView.setSlice(endOffset);
			}
			m_Sections = calculateSections(sectionDistance, sectionWidth);// redo the sections
			calculateCrossSectionPeak(m_Sections);
			fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_FOCUS_CHANGE, notifyViews);
			fireSliceChangeEvent(SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE, false);// everything must be recalculated
		}
	}

	/**
	 * Appends without making the curve current and without firing events or persisting.
	 */
	public void addPanoramicCurve(PanoramicCurve panoramicCurve) {
		m_PanoramicCurves.add(panoramicCurve);
	}

	public void createNewPanoramicCurve(LinkedList<Point> p_ctrlPoints) {
		createNewPanoramicCurve(p_ctrlPoints, "");		
	}
		
	/**
	 * Fewer than two control points are ignored, so an empty autofit result creates nothing.
	 * Points are reordered left to right before the curve is built.
	 */
	public void createNewPanoramicCurve(LinkedList<Point> p_ctrlPoints, String prefix) {
		if (p_ctrlPoints.size() > 1) {
			checkPointOrientation(p_ctrlPoints);
			String name = new String();// current time stamp as name
			if (prefix == null) {
				prefix = new String();
			}
			String timeStamp = RxTimeTools.getTimeStamp();
			
			// check for name duplication
			int idx = 2;
			// The name is prefix plus time stamp; if taken, suffixes _2, _3 and so on are tried up
			// to _99, and after that the last candidate is used even if it already exists.
			name = prefix + timeStamp;
			int maxNamesCheck = 100;
			while ((getPanoramicCurveIndex(name) > -1) && (idx < maxNamesCheck)) {
				name = String.format("%s%s_%s", prefix, timeStamp, Integer.toString(idx));
				idx++;
			}

			PanoramicCurve panoramicCurve = new PanoramicCurve(name, false, m_PixelSize);
			double thickness = 0.1 * m_ImageController.getDefaultThicknessValue("PP");
			panoramicCurve.setThickness(thickness);
			panoramicCurve.createPanoramicCurve(p_ctrlPoints);
			m_PanoramicCurves.addLast(panoramicCurve);
			m_CurrentPanoramicCurve = panoramicCurve;
			// The new curve becomes current before the event so listeners read the new curve.
			fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_SYSTEM_CHANGE, false);
			// Only cross-section modules give the curve default section parameters, centre the
			// "CC" slice and persist; the stored current index is the last one because the curve
			// was appended at the end.
			if (Constant3D.crossSecModule(m_UIKey)) {
				// get the default distance and width values
				double distance = 0.1 * m_ImageController.getDefaultDistanceValue("CC");
				double width = 0.1 * m_ImageController.getDefaultWidthValue("CC");
				m_Sections = calculateSections(distance, width);
				m_CurrentPanoramicCurve.setSectionParameters(distance, width);
				sliceChange(m_Sections.size() / 2, "CC", false);
				calculateCrossSectionPeak(m_Sections);
				fireSliceChangeEvent(SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE, false);
				
				if (!m_IgnoreDB) {
					// The curves are persisted for cross-section modules that use the image
					// controller.
					m_ImageController.setPanoramicCurves(m_PanoramicCurves);
					m_ImageController.setCurrentPanoramic(m_PanoramicCurves.size() - 1);
				}
			}
		}
	}

	public void editCurrentPanoramic(LinkedList<Point> p_ctrlPoints) {

		if (m_CurrentPanoramicCurve == null) {
			return;
		}
		
		// Standard curves and curves shown in an active 3D view are not changed; the edit becomes
		// a new curve instead. The false argument suppresses the warning dialog.
		if (m_CurrentPanoramicCurve.isStandardSpline() || viewConnected(false)) {
			System.out.println("editCurrentPanoramic is standardSpline, create a new instead");
			createNewPanoramicCurve(p_ctrlPoints); // no modification in standard 3d views
		} else {
			System.out.println("editCurrentPanoramic is not standard, update control points");
			checkPointOrientation(p_ctrlPoints);
			m_CurrentPanoramicCurve.createPanoramicCurve(p_ctrlPoints);
			fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_SYSTEM_CHANGE, false);
			if (Constant3D.keyOfCrossSec(m_UIKey)) {
				// get the default distance and width values
				double distance = 0.1 * m_ImageController.getDefaultDistanceValue("CC");
				double width = 0.1 * m_ImageController.getDefaultWidthValue("CC");
				// The curve's section parameters are reset to the "CC" defaults and the sections
				// rebuilt from them before the peak and the middle slice are recomputed.
				m_Sections = calculateSections(distance, width);
				m_CurrentPanoramicCurve.setSectionParameters(distance, width);
				m_Sections = calculateSections(m_CurrentPanoramicCurve
						.getSectionDistance(), m_CurrentPanoramicCurve
						.getSectionWidth());
				calculateCrossSectionPeak(m_Sections);
                sliceChange(m_Sections.size() / 2, "CC", false);
                fireSliceChangeEvent(SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE, false);
			}
		}
		
		// The curve list is persisted after either branch, including when a new curve was created
		// instead.
		if (!m_IgnoreDB) {
			m_ImageController.setPanoramicCurves(m_PanoramicCurves);
		}
	}

	/**
	 * Reverses the list in place when the first point lies right of the last, so curves always run
	 * from low to high X; equal X keeps the order. A snapshot array is needed because set
	 * overwrites entries still to be read.
	 */
	public void checkPointOrientation(LinkedList<Point> p_points) {
		if (p_points.size() > 1) {
			int pIndexFirst = 0;
			int pIndexLast = p_points.size() - 1;
			int x0 = (int) p_points.get(pIndexFirst).getX();
			int x1 = (int) p_points.get(pIndexLast).getX();

			if (x0 > x1) {
				Object[] r = p_points.toArray();
				for (int i = 0; i < r.length; i++) {
					// Example: points with X 30, 20, 10 become 10, 20, 30, element i taking the
					// snapshot's element from the other end.
					p_points.set(i, (Point) r[pIndexLast - i]);
				}
			}
		}
	}

	/**
	 * Returns false only for a standard current curve. Views tied to the curve are removed from
	 * the image controller before the connection check, and true is returned even when a connected
	 * view keeps the curve in the list.
	 */
	public boolean deleteCurrentPanoramic() {
		if (standardCurve()) {
			return false; // no modification in standard 3d views
		}

		// delete the related views which are not in the standard panoramas
		m_ImageController.removePanoramaRelatedVoxelCubeViews(getCurrentPanoramicId());

		int curveIndex = getCurrentPanoramicCurveIndex();
		// A current curve missing from the list makes the last curve the one removed.
		if (curveIndex == -1) {
			// panoramic curve is not in the list... remove last
			curveIndex = m_PanoramicCurves.size() - 1;
		}
		if (!m_CurrentPanoramicCurve.isStandardSpline() && !viewConnected(true)) {
			m_PanoramicCurves.remove(curveIndex);
			// After removal the curve that moved into the freed index becomes current, or the new
			// last curve when the removed one was last.
			if (curveIndex > (m_PanoramicCurves.size() - 1)) {
				curveIndex = m_PanoramicCurves.size() - 1; // remove last curve
				// in list
			}
			setCurrentPanoramic(m_PanoramicCurves.get(curveIndex).getId());
		}
		// the image controller has to be still informed after the deletion!
		m_ImageController.setPanoramicCurves(getPanoramicCurves());

		return true;
	}

	/**
	 * Reports whether any view of type 4 or 1 with status 1 has attribute 1 equal to the current
	 * curve's id; the scan stops at the first match and the dialog is shown only when requested.
	 */
	private boolean viewConnected(boolean showForbidOnDelete) {
		boolean viewFound = false;

		if (m_Views != null) {
			for (CView3d view : m_Views) {
				// check all 3d views
				int viewType = view.getViewType();

				if (viewType != 4
						&& viewType != 1) {
					// do not consider non 3d views
					continue;
				}

				ViewAttrib viewAttrib = view
						.getViewAttribute(1);
				// an active view showing the current panoramic curve is connected
				if (viewAttrib != null
						&& viewAttrib.getStringValue().equals(m_CurrentPanoramicCurve.getId())
						&& view.getStatus() == 1) {
					viewFound = true;
					System.out.println("  ******** View connected "
							+ view.getViewName() + " "
							+ view.getStatus() + " delete status "
							+ 3);
					break;
				}
			}
		}
		if (viewFound && showForbidOnDelete) {
			JOptionPane
					.showMessageDialog(m_DialogOwner,
							ResImg3D.MSG_PANORAMA_VIEW_CONNECTED,
							ResImg3D.MSG_PANORAMA_IN_USE,
							JOptionPane.INFORMATION_MESSAGE);
		}

		return viewFound;
	}

	public void setViews(LinkedList<CView3d> _views) {
		m_Views = _views;
	}

	/**
	 * False when no curve is current, so deleteCurrentPanoramic goes on to its own checks in that
	 * case.
	 */
	public boolean standardCurve() {
		return (m_CurrentPanoramicCurve != null) ? m_CurrentPanoramicCurve.isStandardSpline() : false;
	}

	/**
	 * The thickness is stored on the slice view and the curve, and persisted only when m_IgnoreDB
	 * is false.
	 */
	public void adjustPanoramaThickness(double thickness,
										boolean notifyViews,
										String type) {
		if (m_CurrentPanoramicCurve == null) {
			return;
		}

		// The view for the given key is created if missing so the thickness is always stored on a
		// view as well as on the curve.
		SliceView panoramicView = m_SliceViews.get(type);
		if (panoramicView == null) {
			panoramicView = new SliceView(type);
			m_SliceViews.put(type, panoramicView);
		}
		panoramicView.setThickness(thickness);
		m_CurrentPanoramicCurve.setThickness(thickness);
		fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_THICKNESS_CHANGE, notifyViews);

		if (!m_IgnoreDB) {
			m_ImageController.setPanoramicCurves(m_PanoramicCurves);
		}
	}

	/**
	 * Stores a thickness for one sub view slot through the base class and tells listeners which
	 * key and slot changed; nothing is persisted.
	 */
	public void adjustPanoramaSubThickness(double thickness, boolean notifyViews
			, int slicePos, String type) {

		setSubThickness(thickness, slicePos, type);
		fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_THICKNESS_CHANGE, notifyViews, type, slicePos);
	}	
	
	/**
	 * Keeps the distance of this module's cross-section view and replaces only the width.
	 */
	@Override
	public void adjustSectionWidth(String moduleKey, double adjust, boolean notifyViews) {
		// retrieve the current distance
		double sectionDistance = m_SliceViews.get(Constant3D.getCrossSectionOfThisModule(m_UIKey)).getDistance();
		adjustSections(sectionDistance, adjust, notifyViews);
	}
	
	@Override
	public void adjustDistance(String moduleKey, double distance, boolean notifyViews) {

		// Panoramic keys change the spacing between splines; cross-section keys change the section
		// distance while keeping the current width, which needs a current curve; other keys use
		// the base class.
		if (moduleKey.equals("PP") || moduleKey.equals("CP")) {
			adjustPanoramicDistance(moduleKey, distance, notifyViews);
		} else if (Constant3D.crossSecModule(moduleKey)) {
			adjustSections(distance, m_CurrentPanoramicCurve.getSectionWidth(), notifyViews);
		} else {
			super.adjustDistance(moduleKey, distance, notifyViews);
		}
	}

	@Override
	public void adjustThickness(double value, boolean notifyViews, String moduleKey) {

		// Panoramic keys fire THICKNESS_CHANGE after the PANORAMIC_THICKNESS_CHANGE fired by
		// adjustPanoramaThickness.
		if (Constant3D.panoramicOfThisModule(moduleKey, moduleKey)) {
			adjustPanoramaThickness(value, notifyViews, moduleKey);
			fireSliceChangeEvent(SliceChangeEvent.THICKNESS_CHANGE, notifyViews, moduleKey);
		} else {
			super.adjustThickness(value, notifyViews, moduleKey);
		}
	}

	public void adjustPanoramicSharpen(boolean b) {
		if (m_CurrentPanoramicCurve != null) {
			m_CurrentPanoramicCurve.setSharpen(b);
			fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_THICKNESS_CHANGE, false);
		}
	}

	public void adjustPanoramicAutoLevels(boolean b) {
		if (m_CurrentPanoramicCurve != null) {
			m_CurrentPanoramicCurve.setAutoLevels(b);
			fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_THICKNESS_CHANGE, false);
		}
	}
	
	/**
	 * Switches auto levels, noise reduction and sharpening together, then fires an event;
	 * setPanoramicAutoAdjust below does the same without firing, for callers that send their own
	 * event.
	 */
	public void adjustPanoramicAutoAdjust(boolean b) {
		setPanoramicAutoAdjust(b);
		fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_THICKNESS_CHANGE, false);
	}

	public void setPanoramicAutoAdjust(boolean b) {
		if (m_CurrentPanoramicCurve != null) {
			m_CurrentPanoramicCurve.setAutoLevels(b);
			m_CurrentPanoramicCurve.setNoiseReduction(b);
			m_CurrentPanoramicCurve.setSharpen(b);
		}
	}
	
	public void adjustPanoramicNoiseReduction(boolean b) {
		if (m_CurrentPanoramicCurve != null) {
			m_CurrentPanoramicCurve.setNoiseReduction(b);
			fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_THICKNESS_CHANGE, false);
		}
	}
	
	/**
	 * Persistence happens only when updateSlice is false, the same rule adjustSections follows.
	 */
	public void adjustPanoramicDistance(String moduleKey, double value, boolean updateSlice) {
		if (m_CurrentPanoramicCurve != null) {
			m_CurrentPanoramicCurve.setSplineDistance(value);
			fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_DISTANCE_CHANGE, updateSlice, moduleKey);

			if (!updateSlice && !m_IgnoreDB) {
				// also update the data for the panoramic curves
				m_ImageController.setPanoramicCurves(m_PanoramicCurves);
			}
		}
	}

	/**
	 * Needs a current curve; the key variant below returns 0 instead when none is set.
	 */
	public double getSectionWidth() {
		return m_CurrentPanoramicCurve.getSectionWidth();
	}
	
	@Override
	public double getSectionWidth(String moduleKey) {
		if (Constant3D.crossSecOfThisModule(moduleKey, m_UIKey)) {
			return (m_CurrentPanoramicCurve == null) ? 0 : m_CurrentPanoramicCurve.getSectionWidth();
		} else {
			// throw an UnsupportedOperationException
			String message = "ModuleKey " + moduleKey
					+ " not supported!";
			throw new UnsupportedOperationException(message);
		}
	}

	public boolean getPanoramicSharpen() {
		return (m_CurrentPanoramicCurve == null) ? false : m_CurrentPanoramicCurve.getSharpen();
	}
	
	public boolean getPanoramicNoiseReduction() {
		return (m_CurrentPanoramicCurve == null) ? false : m_CurrentPanoramicCurve.getNoiseReduction();
	}
	
	public boolean getPanoramicAutoLevels() {
		return (m_CurrentPanoramicCurve == null) ? false : m_CurrentPanoramicCurve.getAutoLevels();
	}
	
	public double getPanoramicDistance() {
		return (m_CurrentPanoramicCurve == null) ? 0.1 * m_ImageController.getDefaultDistanceValue("PP") : m_CurrentPanoramicCurve.getSplineDistance();
	}

	public int getPanoramicIndex() {
		return (m_CurrentPanoramicCurve == null) ? 0 : m_CurrentPanoramicCurve.getCurrentSplineIndex();
	}
	
	/**
	 * Converts voxels to millimetres before applying to both keys: 3 voxels at 0.3 mm give 0.9 mm.
	 */
	@Override
	public void setThicknessInVoxels(int m_ThicknessInVoxels) {
		this.m_ThicknessInVoxels = m_ThicknessInVoxels;
		adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "PA");
		adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "PS");
	}
	
	@Override
	public double getDistance(String moduleKey) {
		if (Constant3D.panoramicOfThisModule(moduleKey, moduleKey)) {
			return getPanoramicDistance();
		}
		return super.getDistance(moduleKey);
	}

	/**
	 * Same rotation rule as getRotatedVec3Spline: without a rotation the stored section list
	 * itself is returned.
	 */
	public ArrayList<Vec3[]> getRotatedSections(boolean inCubeOrientation) {
		if (m_Orientation.rotationSet()) {
			if (inCubeOrientation) {
				return m_Orientation.getRotationMatrix()
						.rotateVecPoints(m_Sections);
			} else {
				return m_Orientation.getRotationMatrix().unrotateVecPoints(
						m_Sections);
			}
		} else {
			return m_Sections;
		}
	}

	public ArrayList<Vec3[]> getSections() {
		return m_Sections;
	}

	public ArrayList<Vec3[]> getRendRotatedSections() {
		return m_Orientation.getRotationMatrix().rendRotateVecPoints(m_Sections);
	}

	/**
	 * The index must be within m_Sections; ArrayList throws IndexOutOfBoundsException otherwise.
	 */
	public Vec3[] getSection(int index) {
		return m_Sections.get(index);
	}

	@Override
	public void setHighlightedIndex(String p_moduleKey, int _highlitedIndex) {
		// "PA" and "CA" share the axial highlight and "PP" and "CP" share the panorama highlight;
		// unknown keys are ignored.
		if (p_moduleKey.equals("PA") || p_moduleKey.equals("CA")) {
			if (m_HighlitedAxial != _highlitedIndex) {
				m_HighlitedAxial = _highlitedIndex;
				fireSliceChangeEvent(SliceChangeEvent.HIGHLIGHT_CHANGE, false);
			}
		} else if (p_moduleKey.equals("PS")) {
			if (m_HighlitedSagittal != _highlitedIndex) {
				m_HighlitedSagittal = _highlitedIndex;
				fireSliceChangeEvent(SliceChangeEvent.HIGHLIGHT_CHANGE, false);
			}
		} else if (p_moduleKey.equals("PP") || p_moduleKey.equals("CP")) {
			if (m_HighlitedPanorama != _highlitedIndex) {
				m_HighlitedPanorama = _highlitedIndex;
				fireSliceChangeEvent(SliceChangeEvent.HIGHLIGHT_CHANGE, false);
			}
		} else if (p_moduleKey.equals("CC")) {
			if (m_HighlitedSection != _highlitedIndex) {
				m_HighlitedSection = _highlitedIndex;
				fireSliceChangeEvent(SliceChangeEvent.HIGHLIGHT_CHANGE, false);
			}
		}
	}
	public void setHighlitedSection(int _highlightedSection) {
		if (m_HighlitedSection != _highlightedSection) {
			m_HighlitedSection = _highlightedSection;
			fireSliceChangeEvent(SliceChangeEvent.HIGHLIGHT_CHANGE, false);
		}
	}

	public void setHighlitedAxial(int _highlightedAxial) {
		if (m_HighlitedAxial != _highlightedAxial) {
			m_HighlitedAxial = _highlightedAxial;
			fireSliceChangeEvent(SliceChangeEvent.HIGHLIGHT_CHANGE, false);
		}
	}

	public void setHighlitedSagittal(int _highlightedSagittal) {
		if (m_HighlitedSagittal != _highlightedSagittal) {
			m_HighlitedSagittal = _highlightedSagittal;
			fireSliceChangeEvent(SliceChangeEvent.HIGHLIGHT_CHANGE, false);
		}
	}

	public void setHighlitedPanorama(int _highlightedPanorama) {
		if (m_HighlitedPanorama != _highlightedPanorama) {
			m_HighlitedPanorama = _highlightedPanorama;
			fireSliceChangeEvent(SliceChangeEvent.HIGHLIGHT_CHANGE, false);
		}
	}

	public int getHighlitedSection() {
		return m_HighlitedSection;
	}

	public int getHighlitedAxial() {
		return m_HighlitedAxial;
	}

	public int getHighlitedSagittal() {
		return m_HighlitedSagittal;
	}

	public int getHighlitedPanorama() {
		return m_HighlitedPanorama;
	}

	/**
	 * Stores the section spacing on the curve and on this module's cross-section view, which must
	 * exist; m_Sections itself is not rebuilt here.
	 */
	public void adjustSections(double Distance, double Width,
			boolean updateSlice) {
		if (m_CurrentPanoramicCurve == null) {
			return;
		}

		m_CurrentPanoramicCurve.setSectionParameters(Distance, Width);
		SliceView _ccview = m_SliceViews.get(Constant3D.getCrossSectionOfThisModule(m_UIKey));
		_ccview.setDistance(Distance);
		fireSliceChangeEvent(SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE, updateSlice);

		if (!updateSlice && !m_IgnoreDB) {
			// update the panoramic curves data
			m_ImageController.setPanoramicCurves(m_PanoramicCurves);
		}
	}

	/**
	 * Needs a current curve and this module's cross-section view; the section parameters are set
	 * on the curve before its spline is read.
	 */
	protected ArrayList<Vec3[]> calculateSections(double p_sectionDistance, double p_sectionWidth) {
		// get the Vec3's from the panoramic curve
		ArrayList<Vec3[]> sections = new ArrayList<Vec3[]>();

		// recalculate area for imaginary section line
		SliceView _view = m_SliceViews.get(Constant3D.getCrossSectionOfThisModule(m_UIKey));
		_view.setDistance(p_sectionDistance);

        m_CurrentPanoramicCurve.setSectionParameters(p_sectionDistance, p_sectionWidth);
		ArrayList<Vec3[]> vec3Spline = m_CurrentPanoramicCurve.getVec3Spline();

		// clone the vec3-spline into the sections because the calculations
		// should not influence the data of the panoramic curve
		for (int i = 0; i < vec3Spline.size(); i++) {
			Vec3 section[] = vec3Spline.get(i);
			// Only the arrays are copied: the Vec3 objects inside stay shared with the list
			// returned by getVec3Spline, so replacing an element is local but changing a Vec3 in
			// place is not.
			sections.add(section.clone());
		}

		return sections;
	}

	// finds the section with the sharpest change of direction near the extreme points of the curve
    protected void calculateSteepestCurve(ArrayList<Vec3[]> sections) {

    	if (sections == null) return;
    	
        double xLevel = 0;
        double xMaxLevel = 0;
        // Minimum levels start at the volume size and maximum levels at 0, so a position has to
        // lie inside those bounds to become an extreme.
        double xMinLevel = m_Orientation.getSize(CubeOrientation.DIR_X);
        double yLevel = 0;
        double yMaxLevel = 0;
        double yMinLevel = m_Orientation.getSize(CubeOrientation.DIR_Y);
        Vec3 pos = null;
        Vec3 dir = null;
        double length = 0;

        int xMinSectionIndex = 0;
        int xMaxSectionIndex = 0;
        int yMinSectionIndex = 0;
        int yMaxSectionIndex = 0;

        Vec3 vecs[] = new Vec3[sections.size()];
        for (int i = 0; i < sections.size(); i++) {
            Vec3 section[] = sections.get(i);

            pos = section[0];
            dir = section[1];

            dir = dir.sub(pos);
            length = dir.len();
            dir = dir.scale(1 / length);

            // get the min and max values of the panoramic curve
            // coordinates
            xLevel = pos.x;
            yLevel = pos.y;
            vecs[i] = new Vec3(dir);

            // set minimum point
            if (xMinLevel > xLevel) {
                xMinLevel = xLevel;
                xMinSectionIndex = i;
            }

            // set maximum point
            if (xMaxLevel < xLevel) {
                xMaxLevel = xLevel;
                xMaxSectionIndex = i;
            }

            // set minimum point
            if (yMinLevel > yLevel) {
                yMinLevel = yLevel;
                yMinSectionIndex = i;
            }

            // set maximum point
            if (yMaxLevel < yLevel) {
                yMaxLevel = yLevel;
                yMaxSectionIndex = i;
            }
        }

		double cosAngle = 0;
		double minCos = 1.0;
		int minDevIndex = -1;
		int DELTA_SECTIONS = 5;
        // Extremes at the first or last section are skipped, as is any neighbour index at either
        // end.
        if ((xMinSectionIndex > 0) && (xMinSectionIndex < (vecs.length - 1))) {
        	// find the pair of neighbouring vectors with the largest angle and take the latter one
        	Vec3 vecPrev = null;
        	for (int i = -DELTA_SECTIONS; i < DELTA_SECTIONS+1; i++) {
        		int idx = xMinSectionIndex + i;
				if ((idx <= 0) || (idx >= (vecs.length - 1)))
					continue;
        		Vec3 vecCurr = vecs[idx];
        		if (vecPrev != null) {
        			// For unit vectors the dot product is the cosine of the angle between
        			// consecutive directions: (1,0) followed by (0,1) gives 0, a 90 degree turn,
        			// which beats any smaller turn.
        			cosAngle = vecPrev.dot(vecCurr);
                	if (cosAngle < minCos) {
                		minCos = cosAngle;
                		minDevIndex = idx;
                	}
        		}
        		vecPrev = vecCurr;
        	}
        }
		if ((xMaxSectionIndex > 0) && (xMaxSectionIndex < (vecs.length - 1))) {
			// find the pair of neighbouring vectors with the largest angle
			// and take the latter one
			Vec3 vecPrev = null;
			for (int i = -DELTA_SECTIONS; i < DELTA_SECTIONS + 1; i++) {
				int idx = xMaxSectionIndex + i;
				if ((idx <= 0) || (idx >= (vecs.length - 1)))
					continue;
				Vec3 vecCurr = vecs[idx];
				if (vecPrev != null) {
					cosAngle = vecPrev.dot(vecCurr);
					if (cosAngle < minCos) {
						minCos = cosAngle;
						minDevIndex = idx;
					}
				}
				vecPrev = vecCurr;
			}
		}
		if ((yMinSectionIndex > 0) && (yMinSectionIndex < (vecs.length - 1))) {
			// find the pair of neighbouring vectors with the largest angle
			// and take the latter one
			Vec3 vecPrev = null;
			for (int i = -DELTA_SECTIONS; i < DELTA_SECTIONS + 1; i++) {
				int idx = yMinSectionIndex + i;
				if ((idx <= 0) || (idx >= (vecs.length - 1)))
					continue;
				Vec3 vecCurr = vecs[idx];
				if (vecPrev != null) {
					cosAngle = vecPrev.dot(vecCurr);
					if (cosAngle < minCos) {
						minCos = cosAngle;
						minDevIndex = idx;
					}
				}
				vecPrev = vecCurr;
			}
		}
		if ((yMaxSectionIndex > 0) && (yMaxSectionIndex < (vecs.length - 1))) {
			// find the pair of neighbouring vectors with the largest angle
			// and take the latter one
			Vec3 vecPrev = null;
			for (int i = -DELTA_SECTIONS; i < DELTA_SECTIONS + 1; i++) {
				int idx = yMaxSectionIndex + i;
				if ((idx <= 0) || (idx >= (vecs.length - 1)))
					continue;
				Vec3 vecCurr = vecs[idx];
				if (vecPrev != null) {
					cosAngle = vecPrev.dot(vecCurr);
					if (cosAngle < minCos) {
						minCos = cosAngle;
						minDevIndex = idx;
					}
				}
				vecPrev = vecCurr;
			}
		}

		// The index of the sharpest turn over all four scans, or -1 when no pair of neighbours was
		// compared.
		m_CurrentPeakSection = minDevIndex;
    }

	/**
	 * Picks the section whose start point has the smallest Y; the search starts at the volume's Y
	 * size, so only points below it count, ties keep the first index, and an empty list gives -1.
	 */
	protected void calculateCrossSectionPeak(ArrayList<Vec3[]> sections) {
		if (sections == null)
			return;

		double yLevel = 0;
		double yMinLevel = m_Orientation.getSize(CubeOrientation.DIR_Y);
		Vec3 pos;

		int yMinSectionIndex = -1;

		Vec3 vecs[] = new Vec3[sections.size()];
		for (int i = 0; i < sections.size(); i++) {
			Vec3 section[] = sections.get(i);

			pos = section[0];

			// get the y coordinate of the panoramic curve
			yLevel = pos.y;

			// set minimum point
			if (yMinLevel > yLevel) {
				yMinLevel = yLevel;
				yMinSectionIndex = i;
			}
		}
		m_CurrentPeakSection = yMinSectionIndex;
	}

	public int getCurrentPeakSection() {
		return m_CurrentPeakSection;
	}

	@Override
	public void cubeExplored(int viewIndex) {
		// Only forwards the exploration as a CUBE_EXPLORED event.
		fireSliceChangeEvent(SliceChangeEvent.CUBE_EXPLORED, false);
	}
	
	// DEBUG
	public static void dumpVecSpline(ArrayList<Vec3[]> vec3Spline, String msg) {
		System.out.println(msg);
		for (Vec3 vec3[] : vec3Spline) {
			System.out.println(vec3);
		}
		System.out.println("---------------------------------");
	}
	
	/**
	 * Fits control points with generator mode 2 on the projection; the Z range is only printed. An
	 * empty list is returned when fewer than four points are found.
	 */
	public LinkedList<Point> getPanoramicAutofitLinear(short[] mip) {
		System.out.println("getPanoramicAutofitLinear for " + m_ImageController.getVolumePos());		
		
		int[] zRange = m_ImageController.getTeethRange(40);
		System.out.println("getMIProjection - Z range [" + zRange[0] + "," + zRange[1] + "]");	
		
		int xs = m_ImageController.getSizeX();
		int ys = m_ImageController.getSizeY();
		Rectangle volumeSize = new Rectangle(0, 0, xs, ys);
		LinkedList<Point> pts = new LinkedList<Point>();
		LinkedList<Point> cpts = PanoramicFit.generateCurve(mip, xs, ys, m_ImageController.getTeethThresholdCoeff()[0],
					2);
		
		if (cpts.size() > 3) {			
			
			LinkedList<Point> acpts = PanoramicFit.cutControlPoints(cpts, volumeSize);
			LinkedList<Point> an = acpts;
			
			int numberOfPoints = 9;
			int step = 2;
			int maxTries = 100;
			if (PanoramicCurveStandard.isWideVolume(m_ImageController.getVolumePos())) {
				numberOfPoints = 16;
			}
			
			System.out.println("Control points number before sparse: " + an.size());
			// The step grows by 2 each round, 4, 6, 8 and so on, until at most 9 points remain (16
			// for wide volumes) or 100 rounds have passed; each round thins the original cut list,
			// not the previous result.
			while ((an.size() > numberOfPoints) && (maxTries > 0)) {
				step += 2;
				an = PanoramicFit.sparseOut(acpts, step);
				maxTries--;
			}
			System.out.println("Control points number: " + an.size());

			LinkedList<Point> scpts = an;
			PanoramicFit.sortByX(scpts);

			// Points are cut to the volume again after sorting, and only non-wide volumes are
			// extended toward the volume edges.
			LinkedList<Point> scpts2 = PanoramicFit.cutControlPoints(scpts, volumeSize);
			if (!PanoramicCurveStandard.isWideVolume(m_ImageController.getVolumePos())) {
				scpts2 = PanoramicFit.extendControlPoints(scpts2, volumeSize);
			}
			PanoramicFit.sortByX(scpts);
			PanoramicFit.sortByX(scpts2);		
			
			pts = scpts2;
		} else {
			System.out.println("PanoramicFit Linear failed");
		}
		
		return pts;
	}
	
	/**
	 * Fits with generator mode 3, adds extension points for this volume, cuts and smooths them,
	 * thins them like the linear fit, and realigns the result to the fitted curve's lowest-Y
	 * point.
	 */
	public LinkedList<Point> getPanoramicAutofitPoly(short[] mip) {
		
		int xs = m_ImageController.getSizeX();
		int ys = m_ImageController.getSizeY();
		int zs = m_ImageController.getSizeZ();
		double pixSz = m_ImageController.getPixelSizeMM();
		
		Rectangle volumeSize = new Rectangle(0, 0, xs, ys);
		LinkedList<Point> pts = new LinkedList<Point>();
		LinkedList<Point> cpts = PanoramicFit.generateCurve(mip, xs, ys, m_ImageController.getTeethThresholdCoeff()[0],
					3);
		
		if (cpts.size() > 3) {			
			
			LinkedList<Point> acpts = PanoramicFit.cutControlPoints(cpts, volumeSize);
			LinkedList<Point> ccpts = PanoramicCurveStandard.addExtCurvePoints(acpts, m_ImageController.getVolumePos());
			LinkedList<Point> ccpts2 = PanoramicFit.cutControlPoints(ccpts, xs);
			ccpts = PanoramicFit.triangleSmooth(ccpts2, 1); // make it smooth after adding
			
			// The lowest-Y point is taken before thinning so its Y can be restored after thinning
			// and smoothing have moved the points.
			Point md = PanoramicFit.getMinYPoint(ccpts);
			LinkedList<Point> an = ccpts;
			
			int numberOfPoints = 9;
			int step = 2;
			int maxTries = 100;
			if (PanoramicCurveStandard.isWideVolume(m_ImageController.getVolumePos())) {
				numberOfPoints = 16;
			}
			
			System.out.println("Control points number before sparse: " + an.size());
			while ((an.size() > numberOfPoints) && (maxTries > 0)) {
				step += 2;
				an = PanoramicFit.sparseOut(ccpts, step);
				maxTries--;
			}
			
			System.out.println("Control points number: " + an.size());
			an = PanoramicFit.triangleSmooth(an, 1);
			
			LinkedList<Point> anPeaks = an;
			Point mdn = PanoramicFit.getMinYPoint(anPeaks);
			
			// The thinned curve is aligned so that its own lowest-Y point sits at the Y recorded
			// before thinning, keeping that point's X.
			LinkedList<Point> psnaligned = PanoramicCurveStandard.alignToPoint(anPeaks, new Point(mdn.x, md.y));

			LinkedList<Point> scpts = psnaligned;
			PanoramicFit.sortByX(scpts);

			LinkedList<Point> scpts2 = PanoramicFit.cutControlPoints(scpts, volumeSize);
			if (!PanoramicCurveStandard.isWideVolume(m_ImageController.getVolumePos())) {
				scpts2 = PanoramicFit.extendControlPoints(scpts2, volumeSize);
			}
			PanoramicFit.sortByX(scpts2);
			
			pts = scpts2;

		} else {
			System.out.println("PanoramicFit Poly failed");
		}
		
		return pts;
	}

	/**
	 * Scores each point list over 10 mm boxes in the slice; at 0.25 mm pixels boxSize is 40 and a
	 * box holds 41 × 41 = 1681 values.
	 */
	public LinkedList<Point> getPanoramicAutofocusBestFit(LinkedList<Point> p1, LinkedList<Point> p2,
			short slice[], int th) {

		int xs = m_ImageController.getSizeX();
		int ys = m_ImageController.getSizeY();
		
		boolean condTh1 = false;
		boolean condTh2 = false;
		int condCnt1 = 0;
		int condCnt2 = 0;
		double mU = 0;
		double pC = 0;
		
		int SQ_SMART_SMALL_SIZE_MM = 10;
		int boxSize = (int) (SQ_SMART_SMALL_SIZE_MM / m_ImageController.getPixelSizeMM());
		short[] tmp = new short[(boxSize + 1) * (boxSize + 1)];
		for (Point p : p1) {
			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = 0;
			}
			mU += PanoramicSmartPan.getMean(slice, xs, ys, p.y, p.x, boxSize, boxSize);
			PanoramicSmartPan.getNeighboursSquare(slice, tmp, p.x, p.y, boxSize, ys, xs);
			for(int i = 0; i < tmp.length; i++) {
				condTh1 = tmp[i] > th;
				if(condTh1) {
					condCnt1++;
				}
			}
		}
		// When the count is non-zero, mean times count below gives back the summed box means, so
		// each score is the distance of th from that sum.
		mU /= (double) condCnt1;
		
		for (Point p : p2) {
			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = 0;
			}
			pC += PanoramicSmartPan.getMean(slice, xs, ys, p.y, p.x, boxSize, boxSize);
			PanoramicSmartPan.getNeighboursSquare(slice, tmp, p.x, p.y, boxSize, ys, xs);
			for(int i = 0; i < tmp.length; i++) {
				condTh2 = tmp[i] > th;
				if(condTh2) {
					condCnt2++;
				}
			}
		}
		pC /= (double) condCnt2;
		
		int diffTh1 = (int) Math.abs(th - mU*condCnt1);
		int diffTh2 = (int) Math.abs(th - pC*condCnt2);
		
		System.out.format("getPanoramicAutofocusFinetune: Linear: cnt=%d mean=%f, Poly: cnt=%d mean=%f \n",
												condCnt1, mU, condCnt2, pC);
		
		// The smaller distance wins; ties go to p2.
		return diffTh1 < diffTh2 ? p1 : p2;
	}
	
	/**
	 * Builds temporary curves from both point lists with the current panoramic thickness and
	 * counts values above th in 2 mm boxes along each spline; at 0.25 mm pixels that is boxSize 8
	 * and 81 values per box.
	 */
	public LinkedList<Point> getPanoramicAutofocusBestFit2(LinkedList<Point> p1, LinkedList<Point> p2,
			short slice[], int th) {

		int xs = m_ImageController.getSizeX();
		int ys = m_ImageController.getSizeY();
		
		boolean condTh1 = false;
		boolean condTh2 = false;
		int condCnt1 = 0;
		int condCnt2 = 0;
		double mU = 0;
		double pC = 0;
		
		PanoramicCurve linearBezier = new PanoramicCurve("1", false, m_ImageController.getPixelSizeMM());
		linearBezier.setThickness(getPanoramicThickness());
		linearBezier.createPanoramicCurve(p1);
		
		PanoramicCurve polyBezier = new PanoramicCurve("2", false, m_ImageController.getPixelSizeMM());
		polyBezier.setThickness(getPanoramicThickness());
		polyBezier.createPanoramicCurve(p2);
		
		ArrayList<Point2d> linearPoints = linearBezier.getSplinePoints(linearBezier.getCurrentSplineIndex());
		ArrayList<Point2d> polyPoints = polyBezier.getSplinePoints(polyBezier.getCurrentSplineIndex());
		
		int boxSize = (int) (2 / m_ImageController.getPixelSizeMM());
		short[] tmp = new short[(boxSize + 1) * (boxSize + 1)];
		for (Point2d p : linearPoints) {
			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = 0;
			}
			mU += PanoramicSmartPan.getMean(slice, xs, ys, (int) p.y, (int) p.x, boxSize, boxSize);
			PanoramicSmartPan.getNeighboursSquare(slice, tmp, (int) p.x, (int) p.y, boxSize, ys, xs);
			for(int i = 0; i < tmp.length; i++) {
				condTh1 = tmp[i] > th;
				if(condTh1) {
					condCnt1++;
				}
			}
		}
		mU /= (double) condCnt1;
		
		for (Point2d p : polyPoints) {
			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = 0;
			}
			pC += PanoramicSmartPan.getMean(slice, xs, ys, (int) p.y, (int) p.x, boxSize, boxSize);
			PanoramicSmartPan.getNeighboursSquare(slice, tmp, (int) p.x, (int) p.y, boxSize, ys, xs);
			for(int i = 0; i < tmp.length; i++) {
				condTh2 = tmp[i] > th;
				if(condTh2) {
					condCnt2++;
				}
			}
		}
		pC /= (double) condCnt2;
		
		// The ratio is only printed; the choice below uses the counts alone.
		double POLY_score = (double) condCnt2 / condCnt1;
		
		System.out.format("getPanoramicAutofocusFinetune: Linear: cnt=%d mean=%f, Poly: cnt=%d mean=%f, POLY_score: %f \n",
												condCnt1, mU, condCnt2, pC, POLY_score);
		
		// p1 is chosen only when both counts are positive and p1's is strictly larger; every other
		// case returns p2.
		return ((condCnt1 > 0) && (condCnt2 > 0) && (condCnt1 > condCnt2)) ? p1 : p2;
	}
	
	public void setPanoramicAutofit(String moduleKey) {
		int[] threshold = m_ImageController.getTeethThresholdCoeff();
		int[] zRange = m_ImageController.getTeethRange(40);
		System.out.println("getMIProjection - Z range [" + zRange[0] + "," + zRange[1] + "]");	
		
		
		// The projection covers the teeth Z range and uses the teeth thresholds.
		short mip[] = m_ImageController.getMIProjection(threshold, zRange[0], zRange[1]);
		
		LinkedList<Point> pts = new LinkedList<Point>();
		
		// Small volumes use the linear fit, all others the polynomial fit.
		if (PanoramicCurveStandard.isSmallVolume(m_ImageController.getVolumePos())) {
			System.out.println("Small volume, use linear approximation");

			AutofitWorker worker = new AutofitWorker(mip) {
				@Override
				public void run() {
					m_points = getPanoramicAutofitLinear(m_mipSlice);
				}
			};

			Thread autofitThread = new Thread(worker);
			autofitThread.start();

			try {
				// join blocks until the worker ends, so the call is synchronous and the result is
				// visible after it; after an interrupt the stack trace is printed and whatever the
				// worker holds, at least the initial empty list, is used.
				autofitThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			pts = worker.getResults();
		} else {

			AutofitWorker worker = new AutofitWorker(mip) {
				@Override
				public void run() {
					m_points = getPanoramicAutofitPoly(m_mipSlice);
				}
			};

			Thread autofitThread = new Thread(worker);
			autofitThread.start();

			try {
				autofitThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			pts = worker.getResults();
		}
		
		// place autofit curve
		createNewPanoramicCurve(pts, "Autofit_");
		
		int[] teethRange = m_ImageController.getTeethRange();
		System.out.println("PanActionController::setDefaultView to [" + teethRange [0] + "," + teethRange [1] + "]");
		setDataRange(teethRange [0], teethRange [1]);

		System.out.println("Set Thinckness to 20 and AutoLevels");
		// The 20.0 thickness is applied to the given key and to the current curve.
		adjustPanoramaThickness(20.0, true, moduleKey);
		adjustPanoramicAutoLevels(true);
	}

	/**
	 * Carries the projection into the worker thread and the fitted points back; run does nothing
	 * here, the anonymous subclasses above override it, and m_points starts as an empty list so
	 * getResults never returns null.
	 */
	private class AutofitWorker implements Runnable {
		protected LinkedList<Point> m_points = new LinkedList<Point>();
		protected short[]			m_mipSlice = null;
		
		AutofitWorker(short[] _slice) {
			m_mipSlice = _slice;
		}
		public LinkedList<Point> getResults() {
			return m_points;
		}
		@Override
		public void run() {
		}
	}
}
