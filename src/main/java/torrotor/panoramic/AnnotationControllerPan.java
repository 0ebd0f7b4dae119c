/*
 * Keeps 2D annotation models (lengths, angles, texts or arrows, square or circular ROIs) for
 * panoramic, cross-section, axial and sagittal slice views in step with the 3D annotations stored
 * on the image. setAnnotations and the slice and action-mode listeners call updatePlanarModels,
 * updatePanoramicModels and updateCrossSectionModels. Each one clears its share of the per-module
 * storages, keeps only annotation views whose stored axes, panoramic id or slice match the current
 * display, and passes each match to convertTo2D. The store and update methods go the other way:
 * convertTo3D maps control points and label positions back to cube coordinates, the result is
 * written to the image as a CAnnotation, and a voxel cube view is added or updated whose
 * colon-separated name carries module key, value and statistics. m_Orientation, m_SliceController
 * and the mode flags are shared by both directions, so a change to any of them changes both
 * mappings.
 */
package torrotor.panoramic;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.RxMathTools3D;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * Listens for slice and action-mode events and turns them into model rebuilds plus
 * AnnotationChangeEvents for each module key.
 */
public class AnnotationControllerPan
extends AnnotationController
implements SliceChangeListener, ActionModeChangeListener
{
	/**
	 * Same object that the constructor hands to the superclass, held with its panoramic type so
	 * spline, section, centric-view and panoramic-id queries can be made on it.
	 */
	private SliceControllerPan m_SliceController;
	/**
	 * When false, rebuilds asked for by slice events are skipped and only m_GenerationNeeded is
	 * set. Both GENERATION_STATE and FULL_PRINT events write it.
	 */
	private boolean m_GenerationState     = true;
	/**
	 * Records that at least one rebuild was skipped while generation was off; it is cleared only
	 * after the deferred full rebuild in actionModeChangePerformed.
	 */
	private boolean m_GenerationNeeded    = false;
	/**
	 * Only read when cross-section view attributes are built, where it becomes attribute 25 as 1
	 * or 0.
	 */
	private boolean m_FullArcMode         = false;
	/**
	 * Only read when cross-section view attributes are built, where it becomes attribute 60 as 1
	 * or 0.
	 */
	private boolean m_ShowTangentMode     = false;
	/**
	 * Switches the cross-section geometry to a synthetic section through the image centre, selects
	 * the linked orientation for the axial "CA" key, converts module keys between centric and
	 * non-centric form, and adds attributes 56 to 59 to stored views.
	 */
	private boolean m_CentricViewMode     = false;
	
	/**
	 * The panoramic controller is passed both to the superclass and kept in m_SliceController, so
	 * both see the same slice state.
	 */
	public AnnotationControllerPan(ImageController imgController, SliceControllerPan sliceController, String sliceViewKey)
	{
		super(imgController, sliceController, sliceViewKey);
		// All geometry in this class is measured against the first panoramic orientation of the
		// image, or against its linked orientation where a branch asks for it.
		m_Orientation      = m_ImageController.getPanoramicOrientations()[0];
		m_SliceController  = sliceController;
	}
	
	/**
	 * Stored vertices are integers in thousandths of a cube unit, so each coordinate is divided by
	 * 1000; a vertex (12500, 3000, 40250) becomes (12.5, 3.0, 40.25). Order is kept, and an empty
	 * list yields an empty vector.
	 */
	private Vector<Point3d> convertVertices(LinkedList <AnnotationVertex> vertices)
	{
		Vector <Point3d> ret = new Vector <Point3d> ();
		
		for(AnnotationVertex vertex : vertices)
		{
			Point3d pnt = new Point3d();
			
			// Dividing by the double 1000.0 keeps the fraction; integer division would drop it.
			pnt.set(vertex.getX()/1000.0, vertex.getY()/1000.0, vertex.getZ()/1000.0);
			ret.add(pnt);
		}
		return ret;
	}
	
	/**
	 * Maps a 3D point into panoramic 2D coordinates: x becomes the index of the nearest spline
	 * point in the XY plane and y keeps the z value. Example: pnt (10.05, 5, 30) and spline[7] =
	 * (10, 5) give distance 0.05, so the result is (7, 30) if no spline point is nearer.
	 */
	private Point2d convertPanoramicPoint(Point3d pnt, ArrayList <Point2d> spline)
	{
		// the spline points are given in unrotated cube coordinates
		if(m_Orientation.rotationSet())
			pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
			
		// Stays -1 when no spline point lies closer than the starting threshold, which makes the
		// method return null.
		int  idx      = -1;
		double x      = pnt.x;
		double y      = pnt.y;
		// Starting threshold: a spline point must be strictly nearer than 0.1 to be chosen, so a
		// point 0.1 or more from every spline point cannot be mapped.
		double mindst =  0.1;
		double dst;
		Point2d splinePnt;
		
		for(int csp = 0; csp < spline.size(); csp++)
		{
			splinePnt = spline.get(csp);
			dst       = distance(splinePnt.x, splinePnt.y, x, y);
			// An exact hit cannot be beaten, so the search stops at once.
			if(dst == 0.0)
			{
				idx = csp;
				break;
			}
			// Strict comparison means that among equally near spline points the one with the
			// lowest index wins.
			if(dst < mindst)
			{
				mindst = dst;
				idx    = csp;
			}
		}
		Point2d ret = null;
		// The index is stored as a double x; z passes through unchanged as the panoramic y.
		if(idx != -1) ret = new Point2d(idx, pnt.z);
		return ret;
	}
	
	/**
	 *  @param  fx  x-coordinate of first point
	 *  @param  fy  y-coordinate of first point
	 *  @param  tx  x-coordinate of second point
	 *  @param  ty  y-coordinate of second point
	 */
	private double distance(double fx, double fy, double tx, double ty)
	{
		// Euclidean distance in the plane only; convertPanoramicPoint carries z separately.
		double dx = fx - tx;
		double dy = fy - ty;
		return Math.sqrt(dx*dx + dy*dy);
	}
	
	/**
   *	@param  moduleKey	key of the reslice module
   *	@return true if a point could not be mapped onto the panoramic spline
   */
	protected boolean convertTo2D(String moduleKey, double slice, CAnnotation companion, String measures)
	{
		// Only the panoramic length and angle branches set this flag; the panoramic ROI and text
		// branches drop an unmappable annotation without flagging it, and every other branch
		// returns false.
		boolean errorOnConversion   = false;
		int    type                 = companion.getAnnotation().getAnnotationType();
		int    annoNumber           = companion.getAnnotationNumber();
		LinkedList <AnnotationVertex> vertices = companion.getVertices();
		Label2D label               = null;
		Vector <Point3d> points3d   = null;
		Point2d  point2d            = null;
		int      sizeX              = 0;
		int      sizeY              = 0;
		
		// These sizes serve the axial and sagittal branch further down; the panoramic branch
		// replaces them and the cross-section branch sets its own width and height. For any other
		// key they stay 0.
		if(Constant3D.sagittalModule(moduleKey))
		{
			sizeX	= m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_X));
			sizeY	= m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_X));
		}
		else if(Constant3D.axialModule(moduleKey))
		{
			sizeX	= m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_Z));
			sizeY	= m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
		}
		
		// Panoramic branch: every point is snapped to the spline of the current slice, so the 2D
		// width equals the number of spline points.
		if(Constant3D.panoramicModule(moduleKey))
		{
			// The slice is rounded to the nearest spline index, for example 3.6 gives 4.
			ArrayList <Point2d> spline = m_SliceController.getSplinePoints((int)(slice+0.5));

			// With an empty spline no model is built and the method returns false.
			if(spline.size() > 0)
			{
				// Height is the cube size along the height direction of the Z axis, width the
				// spline length; a spline of 400 points yields a 400-wide image.
				sizeY = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
				sizeX = spline.size();
				// Type 20 is the code this class pairs with Length2D, as storeLength shows by
				// creating annotations with it.
				if(type == 20)
				{
					Length2D length2D = new Length2D(
																						m_Stroke, 
																						companion.getColor(), 
																						true, 
																						m_ImageController.getPixelSizeMM(),
																						moduleKey
																						);
					
					length2D.setDataDimensions(sizeX,sizeY,-1);
					length2D.setSlice(slice);
					length2D.setAnnotationNumber(annoNumber);
					length2D.setEditColor(m_EditColor);
					
					// Labels are matched to vertices by index; vertex pidx uses label pidx when
					// one exists.
					Vector <Point3d> labels = convertLabels(companion);
					points3d = convertVertices(vertices);
					
					// An unmappable vertex is skipped but marks the whole length as failed, so it
					// is not stored. When there are fewer labels than vertices, label keeps the
					// value set for an earlier vertex.
					for(int pidx = 0; pidx < points3d.size(); pidx++)
					{
						point2d = convertPanoramicPoint(points3d.get(pidx), spline);
						if(point2d == null)
						{
							errorOnConversion = true;
							continue;
						}
						if(labels != null && labels.size() > pidx)
						{
							Point2d labels2D = convertPanoramicPoint(labels.get(pidx), spline);
							if(labels2D != null)
							{
								label = new Label2D(Label2D.LENGTH, pidx, moduleKey);
								label.set(labels2D.x, labels2D.y);
							}
							else label = null;
						}
						length2D.addPoint(point2d.x, point2d.y, label);
					}
					// finish() is called before storing so the length is complete when it reaches
					// m_LengthStorage.
					if(!errorOnConversion)
					{
						length2D.updateLabelPositions();
						length2D.finish();
						m_LengthStorage.get(moduleKey).add(length2D);
					}
				}
				else if(type == 21)
				{
					// Type 21 pairs with Angle2D. One label, taken from index 0, is shared by
					// every vertex of the angle.
					Vector <Point3d> labels = convertLabels(companion);
					Label2D labelCanvas = null;
					
					if(labels != null && labels.size() != 0) 
					{
						Point2d labels2D = convertPanoramicPoint(labels.get(0), spline);
						if(labels2D == null) labelCanvas = null; 
						else
						{
							labelCanvas = new Label2D(Label2D.ANGLE, 1, moduleKey);
							labelCanvas.set(labels2D.x, labels2D.y);
						}
					}
					// The angle is built even if its label cannot be mapped; labelCanvas then
					// stays null.
					Angle2D angle = new Angle2D(
																			m_Stroke, 
																			companion.getColor(), 
																			true, 
																			m_ImageController.getPixelSizeMM(),
																			moduleKey
																			);
					angle.setDataDimensions(sizeX,sizeY,-1);
					angle.setSlice(slice);
					angle.setAnnotationNumber(annoNumber);
					angle.setEditColor(m_EditColor);
					
					points3d = convertVertices(vertices);
					for(int pidx = 0; pidx < points3d.size(); pidx++) 
					{
						point2d = convertPanoramicPoint(points3d.get(pidx), spline);
						if(point2d == null) 
						{
							errorOnConversion = true;
							continue;
						}
						angle.addPoint(point2d.x, point2d.y, labelCanvas);
					}
					if(!errorOnConversion)
					{
						angle.updateLabelPositions();
						m_AngleStorage.get(moduleKey).add(angle);
					}
				}
								
				else if(type == 16 || type == 15)
				{
					// Types 16 and 15 pair with square and circular ROI models. The label, if
					// mappable, goes with the first added point only.
					Vector <Point3d> labels = convertLabels(companion);
					Label2D labelCanvas = null;
					
					if(labels != null && labels.size() != 0)
					{
						Point2d labels2D = convertPanoramicPoint(labels.get(0), spline);
						if(labels2D != null)
						{
							labelCanvas = new Label2D(Label2D.TEXT, 0, moduleKey);
							labelCanvas.set(labels2D.x, labels2D.y);
						}
					}
					ROI2D roi = new ROI2D(
																m_Stroke, 
																companion.getColor(), 
																true, 
																m_ImageController.getPixelSizeMM(),
																moduleKey,
																type == 16 ? Model2D.SQUARE_ROI : Model2D.CIRCLE_ROI
																);
					roi.setDataDimensions(sizeX,sizeY,-1);
					roi.setSlice(slice);
					roi.setAnnotationNumber(annoNumber);
					roi.setEditColor(m_EditColor);
					
					points3d        = convertVertices(vertices);
					boolean success = true;
					
					// Walks every second vertex, so for four stored vertices only indices 0 and 2
					// are turned into ROI points. One unmappable point drops the whole ROI without
					// setting the error flag.
					for(int pidx = 0; pidx < vertices.size(); pidx+= 2) 
					{
						point2d = convertPanoramicPoint( points3d.get(pidx), spline);
						if(point2d == null) 
						{
							success = false;
							break;
						}
						// Only the first added point gets the label; later points get null.
						roi.addPoint(point2d.x, point2d.y, pidx == 0 ? labelCanvas : null);
					}
					if(success)
					{
						roi.updateLabelPositions();
						// measures holds four fields separated by tab or space; going by the view
						// name built in storeROI they are mean, standard deviation, minimum and
						// maximum, parsed as two doubles and two integers. Example: "12.5 3.1 0
						// 255" gives 12.5, 3.1, 0, 255.
						String[] splits = measures.split("[\t ]");
						roi.setStatistics(Double.valueOf(splits[0]),Double.valueOf(splits[1]),Integer.valueOf(splits[2]),Integer.valueOf(splits[3]));
						m_2DROIStorage.get(moduleKey).add(roi);
					}
					
				}
				else if(type == 2 || type == 11)
				{
					// Types 11 and 2 pair with Model2D.TEXT and Model2D.ARROW. Here the label is
					// created even when its position cannot be mapped, in which case it keeps its
					// default position.
					Vector <Point3d> labels = convertLabels( companion );
					Label2D labelCanvas = null;
					if(labels != null && labels.size() != 0) {
						Point2d labels2D = convertPanoramicPoint(labels.get(0), spline);
						labelCanvas = new Label2D(Label2D.TEXT, 1, moduleKey);
						if(labels2D != null) { labelCanvas.set(labels2D.x, labels2D.y); }
					}
					Text2D text = new Text2D(m_Stroke, companion.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey, type == 11 ? Model2D.TEXT : Model2D.ARROW);
					text.setDataDimensions(sizeX,sizeY,-1);
					text.setSlice(slice);
					text.setAnnotationNumber(annoNumber);
					text.setEditColor(m_EditColor);
					text.setValue(measures);
					// A text annotation has a single anchor, point 1 of the companion, read in
					// thousandths like the vertices. If it cannot be mapped the text is not stored
					// and no error is reported.
					point2d = convertPanoramicPoint(new Point3d(companion.getX1(1.0)/1000.0, companion.getY1(1.0)/1000.0, companion.getZ1(1.0)/1000.0), spline);
					if(point2d != null)
					{
						text.addPoint(point2d.x, point2d.y, labelCanvas);
						text.updateLabelPositions();
						m_TextStorage.get(moduleKey).add(text);
					}
				}			
			}
		}
		
		else if(Constant3D.crossSecOfThisModule(moduleKey, "C"))
		{
			// Cross sections are measured in the linked orientation when one exists; convertTo3D
			// makes the same choice so both directions agree.
			CubeOrientation orientation	= m_Orientation.hasLinkedOrientation() ? m_Orientation.getLinkedOrientation() : m_Orientation;
			Vec3[] crossSection         = null;
			double width                = 0;
			
			// In centric mode the key is converted to its non-centric form so the model lands in
			// the same storage as non-centric ones, and the image size gives width and height
			// instead of the section width.
			if(m_CentricViewMode)
			{
				moduleKey					= Constant3D.convertToNonCentric(moduleKey);
				double arcAngle	  = m_SliceController.getCentricViewAngle();
				width             = m_ImageController.getSizeX();
				sizeY             = m_ImageController.getSizeY();

				// Picks the stored section whose first point is nearest, in the XY plane, to the
				// rotated image centre. The start value of 9,999,999 lets any section closer than
				// that win; with no sections csalign stays null.
				ArrayList <Vec3[]> cpyCentricSections = m_SliceController.getSections();
				Vec3[]   crossSec = new Vec3[3];
				double cx         = 0.5 * m_ImageController.getSizeX();
				double cy         = 0.5 * m_ImageController.getSizeY();

				double mindst     = 10*1000*1000 - 1;
				Vec3[]  csalign   = null;
				double  dst       = 0.0;

				if(cpyCentricSections != null) 
				{
					Point3d pnt3d = orientation.getRotationMatrix().rotatePnt( new Point3d(cx, cy, 0.0));
					for(Vec3[] vecPnts : cpyCentricSections) 
					{
						dst = RxMathTools3D.distBetweenPoints( pnt3d.x, pnt3d.y, 0.0, vecPnts[0].x, vecPnts[0].y, 0.0);
						if(mindst > dst) {
							csalign = vecPnts;
							mindst = dst;
						}
					}
				}

				/**
				 *  if an alternate cross-section is displayed, rotate the
				 *  coordinate system accordingly
				 */
				double piHalf = 0.5*Math.PI;
				// Base direction is the centric view angle minus a quarter turn. If a stored
				// section was found, the angle of its unrotated horizontal direction is added,
				// taken by acos of its normalized x, so only the x component decides that angle (0
				// to pi).
				double radianAngle = arcAngle-piHalf;
				if(csalign != null)
				{
					Vec3[] unrot  = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set( orientation.getRotationMatrix().unrotateVecPoint( csalign), false);
					Vec3   xDirUrot = new Vec3(unrot[1]);
					xDirUrot.z  = 0.0;
					radianAngle += Math.acos(xDirUrot.normalize().x);
				}

				// Builds a three-point section through the image centre: origin, one unit along
				// (cos, sin) in the XY plane, one unit up in z. Example: arcAngle pi/2 with no
				// stored section gives radianAngle 0, so the direction is +x.
				double cs = Math.cos(radianAngle);
				double sn = Math.sin(radianAngle);

				crossSec[0] = new Vec3(cx,        cy,        0.0);
				crossSec[1] = new Vec3(cx + cs,   cy + sn,   0.0);
				crossSec[2] = new Vec3(cx,        cy,        1.0);
				crossSection = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set(crossSec, false);
			}
			else
			{
				// Outside centric mode the section for the rounded slice comes from the slice
				// controller, and the section width in millimetres divided by pixel size gives the
				// width in pixels, e.g. 40 mm / 0.2 = 200.
				Vec3[] allVertices = m_SliceController.getSection((int)(slice+0.5));
				sizeY              = orientation.getSize(orientation.getHeightDir(CubeOrientation.DIR_Z));
				width              = m_SliceController.getSectionWidth("CC") / m_SliceController.getPixelSize();
				crossSection       = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set(allVertices, false);
			}
			
			// Pixel width, rounded to nearest; used as the upper clamp for every 2D x computed
			// below.
			int widthPx     = (int)(width+0.5);
			Vec3 vec_origin = crossSection[0];
			Vec3 vec_zero   = crossSection[1];
			Vec3 vec_1      = crossSection[2];
			Vec3 vecOffset;
			
			// Tangent modules measure along the fourth vector of the section set instead of the
			// second.
			if(Constant3D.isTangent(moduleKey)) vec_zero = crossSection[3];
				
			// The left edge of the 2D image: half the width back from the origin along the
			// measuring direction. Every 2D x below is a distance from this point.
			Vec3 vec_startPos = vec_origin.add(vec_zero.scale(-0.5*width));	// vec of 2D X-Z in 3D space
			
			if(type == 20)
			{
				Vector <Point3d> labels      = convertLabels(companion);
				Length2D length              = new Length2D(m_Stroke, companion.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey);
				length.setDataDimensions((int)(width+0.5), sizeY, -1);
				label                        = null;
				for(int pidx = 0; pidx < vertices.size(); pidx++) 
				{
					AnnotationVertex vertex = vertices.get(pidx);
					Point3d          pnt3D  = new Point3d(vertex.getX()/1000.0,vertex.getY()/1000.0,vertex.getZ()/1000.0);
					if(orientation.rotationSet()) pnt3D = orientation.getRotationMatrix().unrotatePnt(pnt3D);
					if(labels != null && labels.size() > pidx) 
					{
						Point3d lbl  = labels.get(pidx);
						if(orientation.rotationSet()) lbl = orientation.getRotationMatrix().unrotatePnt(lbl);
						
						label = new Label2D(Label2D.LENGTH, pidx, moduleKey);
						
						// The 2D x is the straight-line XY distance from the start point, not the
						// projection onto the direction, so an off-line point lands further out.
						// Example: start (0,100), direction (1,0), label at (150,130): length is
						// about 152.97, giving x 153.
						vecOffset   = new Vec3(lbl.x, lbl.y, 0.0).sub(vec_startPos);
						int labelPosX;
						// If the offset points away from the direction by an angle above 1.0, the
						// point is taken as lying before the start, and its distance is made
						// negative.
						if(vec_zero.angle(vecOffset) > 1.0) 
							labelPosX = (int)( -1.0*vecOffset.len() - 0.5);
						else
							labelPosX = (int)( vecOffset.len() + 0.5);
						// Only the upper end is clamped, to the last pixel column; negative values
						// are kept. With width 200 a point 250 away gets x 199.
						if(labelPosX >= widthPx-1) labelPosX = widthPx-1;
						label.set(labelPosX,lbl.z);
					}
					vecOffset    = new Vec3(pnt3D.x, pnt3D.y, 0.0).sub(vec_startPos);
					
					int labelPosX;
					if(vec_zero.angle(vecOffset) > 1.0) labelPosX = (int)( -1.0*vecOffset.len() - 0.5);
					else labelPosX = (int)( vecOffset.len() + 0.5);
					if(labelPosX >= widthPx-1) labelPosX = widthPx-1;
					length.addPoint(labelPosX, pnt3D.z, label);
				}
				length.updateLabelPositions();
				length.setSlice(slice);
				length.setAnnotationNumber(annoNumber);
				length.setEditColor(m_EditColor);
				length.finish();
				// Unlike the panoramic branch, every vertex gets a point here; whether the model
				// is stored depends only on done().
				if(length.done()) m_LengthStorage.get(moduleKey).add(length);
			}
			else if(type == 21)
			{
				// Angle in a cross section: one label at index 0, positioned with the same
				// distance rule as the vertices and shared by all of them.
				Vector <Point3d> labels = convertLabels(companion);
				Label2D labelCanvas = null;
				if(labels != null && labels.size() != 0) {
					Point3d labels2D = labels.get(0);
					if(orientation.rotationSet()) labels2D = orientation.getRotationMatrix().unrotatePnt(labels2D);
					labelCanvas = new Label2D(Label2D.ANGLE, 1, moduleKey);
					
					vecOffset    = new Vec3(labels2D.x,labels2D.y, 0.0).sub(vec_startPos);
					int labelPosX;
					if(vec_zero.angle(vecOffset) > 1.0) labelPosX = (int)( -1.0*vecOffset.len() - 0.5);
					else labelPosX = (int)( vecOffset.len() + 0.5);
					if(labelPosX >= widthPx-1) labelPosX = widthPx-1;
					
					labelCanvas.set(labelPosX,labels2D.z);
				}
				Angle2D angle = new Angle2D(m_Stroke, companion.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey);
				angle.setDataDimensions((int)(width+0.5),sizeY,-1);
				for(int pidx = 0; pidx < vertices.size(); pidx++) 
				{
					AnnotationVertex vertex = vertices.get(pidx);
					Point3d          pnt3D  = new Point3d(vertex.getX()/1000.0,vertex.getY()/1000.0,vertex.getZ()/1000.0);
					if(orientation.rotationSet()) pnt3D = orientation.getRotationMatrix().unrotatePnt(pnt3D);
					vecOffset = new Vec3(pnt3D.x, pnt3D.y, 0.0).sub(vec_startPos);
					int labelPosX;
					if(vec_zero.angle(vecOffset) > 1.0) labelPosX = (int)( -1.0*vecOffset.len() - 0.5);
					else labelPosX = (int)( vecOffset.len() + 0.5);
					if(labelPosX >= widthPx-1) labelPosX = widthPx-1;
					angle.addPoint(labelPosX, pnt3D.z, labelCanvas);
				}
				angle.updateLabelPositions();
				angle.setSlice(slice);
				angle.setAnnotationNumber(annoNumber);
				angle.setEditColor(m_EditColor);
				// The angle is stored only if done() reports it complete.
				if(angle.done()) m_AngleStorage.get(moduleKey).add(angle);
			}
			else if(type == 2 || type == 11)
			{
				Vector <Point3d> labels = convertLabels( companion );
				Label2D labelCanvas = null;
				if(labels != null && labels.size() != 0) 
				{
					Point3d labels2D = labels.get(0);
					if(orientation.rotationSet()) labels2D = orientation.getRotationMatrix().unrotatePnt(labels2D);
					labelCanvas = new Label2D(Label2D.TEXT, 1, moduleKey);
					
					
					vecOffset    = new Vec3(labels2D.x, labels2D.y, 0.0).sub(vec_startPos);
					int labelPosX;
					if(vec_zero.angle(vecOffset) > 1.0) labelPosX = (int)( -1.0*vecOffset.len() - 0.5);
					else labelPosX = (int)( vecOffset.len() + 0.5);
					if(labelPosX >= widthPx-1) labelPosX = widthPx-1;
					
					labelCanvas.set(labelPosX,labels2D.z);
				}
				
				Text2D text = new Text2D(m_Stroke, companion.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey, type == 11 ? Model2D.TEXT : Model2D.ARROW);
				text.setDataDimensions((int)(width+0.5), sizeY, -1);
				Point3d pnt3D = new Point3d(companion.getX1(1.0)/1000.0,companion.getY1(1.0)/1000.0,companion.getZ1(1.0)/1000.0);
				if(orientation.rotationSet()) pnt3D = orientation.getRotationMatrix().unrotatePnt(pnt3D);
				vecOffset    = new Vec3(pnt3D.x, pnt3D.y, 0.0).sub(vec_startPos);
				int labelPosX;
				if(vec_zero.angle(vecOffset) > 1.0) labelPosX = (int)( -1.0*vecOffset.len() - 0.5);
				else labelPosX = (int)( vecOffset.len() + 0.5);
				if(labelPosX >= widthPx-1) labelPosX = widthPx-1;
				
				text.addPoint(labelPosX, pnt3D.z, labelCanvas);
				text.updateLabelPositions();
				text.setSlice(slice);
				text.setAnnotationNumber(annoNumber);
				text.setEditColor(m_EditColor);
				text.setValue(measures);
				// Text and arrow models in a cross section are stored only when done() is true;
				// their value is the measures string.
				if(text.done()) m_TextStorage.get(moduleKey).add(text);
			}
			else if(type == 16 || type == 15)
			{
				Vector <Point3d> labels = convertLabels(companion);
				Label2D labelCanvas = null;
				if(labels != null && labels.size() != 0) 
				{
					Point3d labels2D = labels.get(0);
					if(orientation.rotationSet()) labels2D = orientation.getRotationMatrix().unrotatePnt(labels2D);
					labelCanvas = new Label2D(Label2D.TEXT, 0, moduleKey);
					
					vecOffset    = new Vec3(labels2D.x, labels2D.y, 0.0).sub(vec_startPos);
					int labelPosX;
					if(vec_zero.angle(vecOffset) > 1.0) labelPosX = (int)( -1.0*vecOffset.len() - 0.5);
					else labelPosX = (int)( vecOffset.len() + 0.5);
					if(labelPosX >= widthPx-1) labelPosX = widthPx-1;
					labelCanvas.set(labelPosX,labels2D.z);
				}
				
				ROI2D roi = new ROI2D(m_Stroke, companion.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey, type == 16 ? Model2D.SQUARE_ROI : Model2D.CIRCLE_ROI);
				roi.setDataDimensions((int)(width+0.5), sizeY, -1);
				for(int pidx = 0; pidx < vertices.size(); pidx+= 2) 
				{
					AnnotationVertex vertex = vertices.get(pidx);
					Point3d          pnt3D  = new Point3d(vertex.getX()/1000.0,vertex.getY()/1000.0,vertex.getZ()/1000.0);
					if(orientation.rotationSet()) pnt3D = orientation.getRotationMatrix().unrotatePnt(pnt3D);
					
					vecOffset    = new Vec3(pnt3D.x,pnt3D.y, 0.0).sub(vec_startPos);
					int labelPosX;
					if(vec_zero.angle(vecOffset) > 1.0) labelPosX = (int)( -1.0*vecOffset.len() - 0.5);
					else labelPosX = (int)( vecOffset.len() + 0.5);
					if(labelPosX >= widthPx-1) labelPosX = widthPx-1;
					roi.addPoint(labelPosX, pnt3D.z, pidx == 0 ? labelCanvas : null);
				}
				roi.updateLabelPositions();
				roi.setSlice(slice);
				roi.setAnnotationNumber(annoNumber);
				roi.setEditColor(m_EditColor);
				// Statistics are parsed only for a completed ROI, so an incomplete one never
				// touches measures.
				if(roi.done())
				{
					String[] splits = measures.split("[\t ]");
					roi.setStatistics(Double.valueOf(splits[0]),Double.valueOf(splits[1]),Integer.valueOf(splits[2]),Integer.valueOf(splits[3]));
					m_2DROIStorage.get(moduleKey).add(roi);
				}
			}
		}
		
		else if(Constant3D.axialModule(moduleKey) || Constant3D.sagittalModule(moduleKey))
		{
			// For axial "CA", the linked orientation is used only in centric mode. convertTo3D
			// follows the same rule.
			CubeOrientation orientation	= 
					m_Orientation.hasLinkedOrientation() && moduleKey.equals("CA") && m_CentricViewMode 
					? m_Orientation.getLinkedOrientation() : m_Orientation; 

			// The orientation choice above tests the key as passed in, before the centric key is
			// converted to non-centric form in the next step.
			Label2D label2D;
							
			// The converted key selects the storage and the axis rules, so centric and non-centric
			// planar annotations share models.
			if(m_CentricViewMode)
			{
				moduleKey 	= Constant3D.convertToNonCentric(moduleKey);
			}
			
			// Planar views map sagittal points to (y, z) and axial points to (x, y) of the
			// unrotated point; the 2D size is the one computed at the top for the key as passed
			// in.
			if(type == 20)
			{
				Vector <Point3d> labels = convertLabels( companion );
				Length2D length2D       = new Length2D(m_Stroke, companion.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey);
				length2D.setDataDimensions(sizeX,sizeY,-1);
				label2D = null;
				
				for(int pidx = 0; pidx < vertices.size(); pidx++) 
				{
					AnnotationVertex vertex = vertices.get(pidx);
					Point3d          pnt3D  = new Point3d(vertex.getX()/1000.0,vertex.getY()/1000.0,vertex.getZ()/1000.0);
					if(orientation.rotationSet()) pnt3D = orientation.getRotationMatrix().unrotatePnt(pnt3D);
					if(labels != null && labels.size() > pidx) 
					{
						Point3d lbl = labels.get(pidx);
						if(orientation.rotationSet()) lbl = orientation.getRotationMatrix().unrotatePnt(lbl);
						label2D = new Label2D(Label2D.LENGTH, pidx, moduleKey);
						// For sagittal the label is placed at (y, z), for axial at (x, y); the
						// length label stays at its previous value for vertices without their own
						// label.
						if(Constant3D.sagittalModule(moduleKey))
							label2D.set(lbl.y, lbl.z);
						else if(Constant3D.axialModule(moduleKey))
							label2D.set(lbl.x, lbl.y);
							
					}
					if(Constant3D.sagittalModule(moduleKey))
						length2D.addPoint(pnt3D.y, pnt3D.z, label2D);
					else if(Constant3D.axialModule(moduleKey)) 
						length2D.addPoint(pnt3D.x, pnt3D.y, label2D);
				}
				length2D.updateLabelPositions();
				length2D.setSlice(slice);
				length2D.setAnnotationNumber(annoNumber);
				length2D.setEditColor(m_EditColor);
				length2D.finish();
				// Planar lengths are added after finish() without a done() check, unlike
				// cross-section ones.
				m_LengthStorage.get(moduleKey).add(length2D);
			}
			else if(type == 21)
			{
				Vector <Point3d> labels = convertLabels(companion);
				label2D = null;
				if(labels != null && labels.size() != 0) 
				{
					Point3d pnt3D = labels.get(0);
					if(orientation.rotationSet()) pnt3D = orientation.getRotationMatrix().unrotatePnt(pnt3D);
					label2D = new Label2D(Label2D.ANGLE, 1, moduleKey);
					if(Constant3D.sagittalModule(moduleKey)) 
						label2D.set(pnt3D.y, pnt3D.z);
					else if(Constant3D.axialModule(moduleKey)) label2D.set(pnt3D.x, pnt3D.y);
				}
				
				Angle2D angle = new Angle2D(m_Stroke, companion.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey);
				angle.setDataDimensions(sizeX,sizeY,-1);
				for(int pidx = 0; pidx < vertices.size(); pidx++) 
				{
					AnnotationVertex vertex = vertices.get(pidx);
					Point3d          pnt3D  = new Point3d(vertex.getX()/1000.0,vertex.getY()/1000.0,vertex.getZ()/1000.0);
					if(orientation.rotationSet()) pnt3D = orientation.getRotationMatrix().unrotatePnt(pnt3D);
					if(Constant3D.sagittalModule(moduleKey))
						angle.addPoint(pnt3D.y, pnt3D.z, label2D);
					else if(Constant3D.axialModule(moduleKey))
						angle.addPoint(pnt3D.x, pnt3D.y, label2D);
				}
				angle.updateLabelPositions();
				angle.setSlice(slice);
				angle.setAnnotationNumber(annoNumber);
				angle.setEditColor(m_EditColor);
				// Planar angles are added without a done() check.
				m_AngleStorage.get(moduleKey).add(angle);
			}
			
			else if(type == 2 || type == 11)
			{
				Vector <Point3d> labels = convertLabels(companion);
				label2D = null;
				
				if(labels != null && labels.size() != 0) 
				{
					Point3d pnt3D = labels.get(0);
					if(orientation.rotationSet()) pnt3D = orientation.getRotationMatrix().unrotatePnt(pnt3D);
					label2D = new Label2D(Label2D.TEXT, 1, moduleKey);
					if(Constant3D.sagittalModule(moduleKey)) 
						label2D.set(pnt3D.y, pnt3D.z);
					else if(Constant3D.axialModule(moduleKey)) 
						label2D.set(pnt3D.x, pnt3D.y);
				}
				Text2D text = new Text2D(m_Stroke, companion.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey, type == 11 ? Model2D.TEXT : Model2D.ARROW);
				text.setDataDimensions(sizeX,sizeY,-1);
				
				Point3d pnt3D = new Point3d(companion.getX1(1.0)/1000.0,companion.getY1(1.0)/1000.0,companion.getZ1(1.0)/1000.0);
				if(orientation.rotationSet()) pnt3D = orientation.getRotationMatrix().unrotatePnt(pnt3D);
				
				if(Constant3D.sagittalModule(moduleKey)) 
					text.addPoint(pnt3D.y, pnt3D.z, label2D);
				else if(Constant3D.axialModule(moduleKey)) 
					text.addPoint(pnt3D.x, pnt3D.y, label2D);
				
				text.updateLabelPositions();
				text.setSlice(slice);
				text.setAnnotationNumber(annoNumber);
				text.setEditColor(m_EditColor);
				text.setValue(measures);
				// Planar text is always added; its single anchor is point 1 of the companion.
				m_TextStorage.get(moduleKey).add(text);
			}
			else if(type == 16 || type == 15)
			{
				Vector <Point3d> labels = convertLabels(companion);
				label2D = null;
				if(labels != null && labels.size() != 0) 
				{
					Point3d pnt3D = labels.get(0);
					if(orientation.rotationSet()) pnt3D = orientation.getRotationMatrix().unrotatePnt(pnt3D);
					label2D = new Label2D(Label2D.TEXT, 0, moduleKey);
					if(Constant3D.sagittalModule(moduleKey)) 
						label2D.set(pnt3D.y, pnt3D.z);
					else if(Constant3D.axialModule(moduleKey)) 
						label2D.set(pnt3D.x, pnt3D.y);
				}
				ROI2D roi = new ROI2D(m_Stroke, companion.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey, type == 16 ? Model2D.SQUARE_ROI : Model2D.CIRCLE_ROI);
				roi.setDataDimensions(sizeX,sizeY,-1);
				for(int pidx = 0; pidx < vertices.size(); pidx+= 2) 
				{
					AnnotationVertex vertex = vertices.get(pidx);
					Point3d          pnt3D  = new Point3d(vertex.getX()/1000.0,vertex.getY()/1000.0,vertex.getZ()/1000.0);
					if(orientation.rotationSet()) pnt3D = orientation.getRotationMatrix().unrotatePnt(pnt3D);
					if(Constant3D.sagittalModule(moduleKey)) 
						roi.addPoint(pnt3D.y, pnt3D.z, pidx == 0 ? label2D : null);
					else if(Constant3D.axialModule(moduleKey)) 
						roi.addPoint(pnt3D.x, pnt3D.y, pidx == 0 ? label2D : null);
				}
				roi.updateLabelPositions();
				roi.setSlice(slice);
				roi.setAnnotationNumber(annoNumber);
				roi.setEditColor(m_EditColor);
				// Planar ROIs always parse the four statistics fields, so measures must hold them
				// when this branch runs.
				String[] splits = measures.split("[\t ]");
				roi.setStatistics(Double.valueOf(splits[0]),Double.valueOf(splits[1]),Integer.valueOf(splits[2]),Integer.valueOf(splits[3]));
				m_2DROIStorage.get(moduleKey).add(roi);
			}
		}
		// True only when a panoramic length or angle had an unmappable vertex;
		// updatePanoramicModels removes such views.
		return errorOnConversion;
	}
	
	/**
	 * Maps 2D points of the given module and slice back into 3D cube coordinates.
	 */	
	protected Point3d[] convertTo3D(Vector <Point3d> points, String moduleKey, double slice)
	{
		// One entry per input point; entries stay null if the key matches no branch or the
		// panoramic spline is empty.
		Point3d[] ret = new Point3d[points.size()];
		
		if(Constant3D.panoramicModule(moduleKey))
		{
			// Same rounding of slice to spline index as convertTo2D, so both directions use the
			// same spline.
			ArrayList <Point2d> spline = m_SliceController.getSplinePoints((int)(slice+0.5));
			if(spline.size() > 0)
			{
				Point3d pnt;
				Point3d retpnt;
				int idx;
				for(int splitIdx = 0; splitIdx < points.size(); splitIdx++)
				{
					pnt= points.get(splitIdx);
					// Inverse of convertPanoramicPoint: the 2D x is rounded and clamped to the
					// spline range. With 10 spline points, x = -0.3 gives index 0 and x = 12.6
					// gives index 9.
					idx = (int)(pnt.x + 0.5);
					if(idx < 0) idx = 0;
					if(idx > spline.size() - 1) idx = spline.size() - 1;
					
					Point2d spntLeftRight = spline.get(idx);
					retpnt = new Point3d();
					// The spline point gives x and y, the 2D y becomes z; the point is then
					// rotated back because the spline is in unrotated cube coordinates.
					retpnt.set( spntLeftRight.x, spntLeftRight.y, pnt.y);
					if(m_Orientation.rotationSet()) retpnt = m_Orientation.getRotationMatrix().rotatePnt(retpnt);
					ret[splitIdx] = retpnt;
				}
			}
		}
		else if(Constant3D.crossSecModule(moduleKey))
		{
			// This block rebuilds the same section frame as convertTo2D so a point mapped there
			// maps back to the same line.
			CubeOrientation orientation	= m_Orientation.hasLinkedOrientation() ? m_Orientation.getLinkedOrientation() : m_Orientation;
			double width                = 0;
			Vec3[] crossSection         = null;
			
			// Centric mode uses the synthetic section through the image centre; the key is not
			// converted here since it is only used for the tangent test.
			if(m_CentricViewMode)
			{
				double arcAngle	  = m_SliceController.getCentricViewAngle();
				width             = m_ImageController.getSizeX();

				ArrayList <Vec3[]> cpyCentricSections = m_SliceController.getSections();
				Vec3[]   crossSec = new Vec3[3];
				double cx         = 0.5 * m_ImageController.getSizeX();
				double cy         = 0.5 * m_ImageController.getSizeY();

				double mindst     = 10*1000*1000 - 1;
				Vec3[]  csalign   = null;
				double  dst       = 0.0;

				if(cpyCentricSections != null) 
				{
					Point3d pnt3d = orientation.getRotationMatrix().rotatePnt( new Point3d(cx, cy, 0.0));
					for(Vec3[] vecPnts : cpyCentricSections) 
					{
						dst = RxMathTools3D.distBetweenPoints( pnt3d.x, pnt3d.y, 0.0, vecPnts[0].x, vecPnts[0].y, 0.0);
						if(mindst > dst) {
							csalign = vecPnts;
							mindst = dst;
						}
					}
				}

				/**
				 *  if an alternate cross-section is displayed, rotate the
				 *  coordinate system accordingly
				 */
				double piHalf = 0.5*Math.PI;
				double radianAngle = arcAngle-piHalf;
				if(csalign != null)
				{
					Vec3[] unrot  = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set( orientation.getRotationMatrix().unrotateVecPoint( csalign), false);
					Vec3   xDirUrot = new Vec3(unrot[1]);
					xDirUrot.z  = 0.0;
					radianAngle += Math.acos(xDirUrot.normalize().x);
				}

				double cs = Math.cos(radianAngle);
				double sn = Math.sin(radianAngle);

				crossSec[0] = new Vec3(cx,        cy,        0.0);
				crossSec[1] = new Vec3(cx + cs,   cy + sn,   0.0);
				crossSec[2] = new Vec3(cx,        cy,        1.0);
				crossSection = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set(crossSec, false);
			}
			else
			{
				Vec3[] allVertices = m_SliceController.getSection((int)(slice+0.5));
				width              = m_SliceController.getSectionWidth("CC") / m_SliceController.getPixelSize();
				crossSection       = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set(allVertices, false);
			}
		
			// origin, direction and up vector of the section in the unit-vector form produced by
			// convertCrossSecPointSetToUnitVec3Set.
			Vec3 vec_origin = crossSection[0];
			Vec3 vec_zero   = crossSection[1];
			Vec3 vec_1      = crossSection[2];
			
			if(Constant3D.isTangent(moduleKey)) vec_zero = crossSection[3];
			// Start point is half the width back along the direction, the same left edge used by
			// convertTo2D.
			Vec3 vec_startPos = vec_origin.add(vec_zero.scale(-0.5*width));	// vec of 2D X-Z in 3D space
			Point3d  pnt;
			Vec3 startPntVec, retVec;
			for(int splitIdx = 0; splitIdx < points.size(); splitIdx++)
			{
				pnt            = points.get(splitIdx);
				// 2D x is scaled along the direction from the start, so the result always lies on
				// the section line; a negative x lands before the start. Example: start (0,100),
				// direction (1,0), x 153 gives (153, 100).
				startPntVec    = vec_startPos.add(vec_zero.scale(pnt.x));
				retVec         = new Vec3(startPntVec.x, startPntVec.y, pnt.y);
				Point3d retPnt = new Point3d(retVec.x, retVec.y, retVec.z);
				if(orientation.rotationSet()) retPnt = orientation.getRotationMatrix().rotatePnt(retPnt);
				ret[splitIdx] = retPnt;
			}
		} // cross-section
			
		else if(Constant3D.axialModule(moduleKey))
		{
			// Matches convertTo2D: only the axial "CA" key in centric mode uses the linked
			// orientation.
			CubeOrientation orientation	= 
					m_Orientation.hasLinkedOrientation() && moduleKey.equals("CA") && m_CentricViewMode 
					? m_Orientation.getLinkedOrientation() : m_Orientation; 
			Point3d pnt;
			Point3d retPnt;
			for(int splitIdx = 0; splitIdx < points.size(); splitIdx++)
			{
				pnt  = points.get(splitIdx);
				// Axial 2D (x, y) becomes (x, y, slice) in unrotated cube coordinates, then is
				// rotated into the cube.
				retPnt = new Point3d(pnt.x, pnt.y, slice);
				if(orientation.rotationSet()) retPnt = orientation.getRotationMatrix().rotatePnt(retPnt);
				
				ret[splitIdx] = retPnt; 
			}
		}
		else if(Constant3D.sagittalModule(moduleKey))
		{
			Point3d pnt;
			Point3d retPnt;
			for(int splitIdx = 0; splitIdx < points.size(); splitIdx++)
			{
				pnt    = points.get(splitIdx);
				// Sagittal 2D (x, y) becomes (slice, x, y); sagittal always uses the main
				// orientation.
				retPnt = new Point3d(slice, pnt.x, pnt.y);
				if(m_Orientation.rotationSet()) retPnt = m_Orientation.getRotationMatrix().rotatePnt(retPnt);
				ret[splitIdx] = retPnt; 
			}
		}
		return ret;
	}
	
	/**
	 * Sends one VIEWPOINT_CHANGED event per module key, in list order.
	 */
	public void viewPointChanged()
	{
		for(int keyIdx = 0; keyIdx < m_ModuleKeys.size(); keyIdx++)
			viewPointChanged(m_ModuleKeys.get(keyIdx)); 
	}
	
	/**
	 * Only notifies listeners; no model is rebuilt.
	 */
	public void viewPointChanged(String moduleKey)
	{
		fireAnnotationChangeEvent(AnnotationChangeEvent.VIEWPOINT_CHANGED, moduleKey);
	}
	
	
	/**
	 * The new map replaces the old one; planar models are rebuilt in every case, panoramic and
	 * cross-section ones only when a slice controller exists.
	 */
	public void setAnnotations(Hashtable <CView3d, CAnnotation> annotations)
	{
		m_Annotations = annotations;
		
		// Rebuilds must come before the events so listeners read the new models.
		updatePlanarModels();
		
		if(m_SliceController != null)
		{
			updatePanoramicModels();
			updateCrossSectionModels();
		}
		for(int keyIdx = 0; keyIdx < m_ModuleKeys.size(); keyIdx++)
			fireAnnotationChangeEvent(AnnotationChangeEvent.MODEL_CHANGED, m_ModuleKeys.get(keyIdx)); 
	}
	
	/**
	 * Rebuilds models for every key that is neither panoramic nor cross-section, choosing for each
	 * annotation whether its stored frame matches the current axial or sagittal display.
	 */
	protected void updatePlanarModels()
	{
		int        typeAnno;
		double     slice            = 0;
		String     measures         = null;
		
		// Each planar key gets a fresh empty list; panoramic and cross-section lists are left
		// untouched.
		Set <String> keySet = m_AngleStorage.keySet();
		for (String key : keySet) {
			if(!Constant3D.panoramicModule(key) && !Constant3D.crossSecModule(key))
				m_AngleStorage.put(key, new Vector <Angle2D>());
		}
		
		keySet = m_LengthStorage.keySet();
		for (String key : keySet) {
			if(!Constant3D.panoramicModule(key) && !Constant3D.crossSecModule(key))
				m_LengthStorage.put(key, new Vector <Length2D>());
		}
		
		keySet = m_TextStorage.keySet();
		for (String key : keySet) {
			if(!Constant3D.panoramicModule(key) && !Constant3D.crossSecModule(key))
				m_TextStorage.put(key, new Vector <Text2D>());
		}
		
		keySet = m_2DROIStorage.keySet();
		for (String key : keySet) {
			if(!Constant3D.panoramicModule(key) && !Constant3D.crossSecModule(key))
				m_2DROIStorage.put(key, new Vector <ROI2D>());
		}
		
		// dirs
		CubeOrientation orientation	= m_Orientation.hasLinkedOrientation() ? m_Orientation.getLinkedOrientation() : m_Orientation;
		// Two frames are read: m from the main orientation and c from the linked one, or the main
		// one when none is linked. Sub-view frames are compared with c, an annotation view's own
		// frame with m.
		Vector3d baseXm             = m_Orientation.getBaseVec(CubeOrientation.DIR_X);
		Vector3d baseYm             = m_Orientation.getBaseVec(CubeOrientation.DIR_Y);
		Vector3d baseZm             = m_Orientation.getBaseVec(CubeOrientation.DIR_Z);
		Vector3d centm              = m_Orientation.getCenter();
		Vector3d baseXc             = orientation.getBaseVec(CubeOrientation.DIR_X);
		Vector3d baseYc             = orientation.getBaseVec(CubeOrientation.DIR_Y);
		Vector3d baseZc             = orientation.getBaseVec(CubeOrientation.DIR_Z);
		Vector3d centc              = orientation.getCenter();
	
		Vector3d xx = new Vector3d();
		Vector3d yy = new Vector3d();
		Vector3d zz = new Vector3d();
		Vector3d xy = new Vector3d();
		Vector3d yz = new Vector3d();
		Vector3d zx = new Vector3d();
		Vector3d cent = new Vector3d();
		
		View3d   view;
		CView3d  subView;
		String   moduleKey;
		// Views without attributes are skipped. The slice and measures variables keep their last
		// value across iterations when a branch does not set them.
		for (Enumeration<CView3d> e = m_Annotations.keys(); e.hasMoreElements();) 
		{
			CView3d cview  = e.nextElement();
			int rAtt = cview.getViewAttributes().size();
			if(rAtt > 0)
			{
				view     = cview.getView3d();
				subView  = cview.getSubView(13);
				
				
				// The view name is colon-separated; field 1 is the module key, field 2 the value
				// text, fields 3 to 6 the ROI statistics, as the store methods build it.
				String[]   splits = view.getViewName().split(":");
				moduleKey          = splits[1];
				
				if(Constant3D.axialModule(moduleKey))
				{
					// Centric axial keys are turned non-centric before reading attribute 8, so the
					// slice is looked up under the non-centric key.
					moduleKey        = Constant3D.convertToNonCentric(moduleKey);
					ViewAttrib vatt = cview.getViewAttribute(8, moduleKey);
					if(vatt != null) slice = vatt.getIntValue();
					
					CAnnotation companion = m_Annotations.get(cview);
					boolean appendToList  = false;
					typeAnno              = companion.getType();
					
					// For ROIs all three axes must match. The cross product of two vectors is zero
					// when they are parallel, and each product is checked with parallel().
					if(typeAnno == 15 || typeAnno == 16)
					{
						if(subView != null)
						{
							View3d subViewP = subView.getView3d();
							yy.set(subViewP.getBaseYX(), subViewP.getBaseYY(), subViewP.getBaseYZ());
							xx.set(subViewP.getBaseXX(), subViewP.getBaseXY(), subViewP.getBaseXZ());
							zz.set(subViewP.getBaseZX(), subViewP.getBaseZY(), subViewP.getBaseZZ());
							zx.cross(xx, baseXc);
							xy.cross(yy, baseYc);
							yz.cross(zz, baseZc);
							if(parallel(zx) && parallel(xy) && parallel(yz))
							{
								measures = splits[3] + " " + splits[4] + " " + splits[5] + " " + splits[6];
								if(!m_CentricViewMode)
								{
									// Outside centric mode a sub-view annotation is kept only when
									// its centre z plus its slice rounds to the same level as the
									// main centre z plus the current slice. Example: 10.2 + 5 +
									// 0.5 gives 15, 12 + 3.4 + 0.5 gives 15, so it matches and the
									// current slice is used.
									int slicez1 = (int)( subViewP.getCenterZ() + slice + 0.5);
									int slicez2 = (int)( centm.z + m_SliceController.getCurrentSlice(moduleKey) + 0.5);
									if(slicez1 == slicez2)
									{
										slice         = (int)(m_SliceController.getCurrentSlice(moduleKey) + 0.5);
										appendToList  = true;	
									}
								}
								else appendToList = true; 
							}
						}
						else
						{
							yy.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
							xx.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
							zz.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
							zx.cross(xx, baseXm);
							xy.cross(yy, baseYm);
							yz.cross(zz, baseZm);
							if(parallel(zx) && parallel(xy) && parallel(yz))
							{
								measures = splits[3] + " " + splits[4] + " " + splits[5] + " " + splits[6];
								appendToList = true;
							}
						}
					}	
					else
					{
						// Non-ROI types only need the Z axis to match, plus a level test:
						// sameLevel in centric mode or without a sub-view, the rounded slice
						// comparison otherwise.
						if(subView != null)
						{
							View3d subViewP = subView.getView3d();
							cent.set(subViewP.getCenterX(), subViewP.getCenterY(), subViewP.getCenterZ());
							zz.set(subViewP.getBaseZX(), subViewP.getBaseZY(), subViewP.getBaseZZ());
							zx.cross(zz, baseZc);
							if(m_CentricViewMode)
							{
								if(parallel(zx) && sameLevel(baseZc, cent, centc)) 
								{
									appendToList = true;
									measures     = splits[2];
								}
							}
							else
							{
								int slicez1 = (int)( subViewP.getCenterZ() + slice + 0.5);
								int slicez2 = (int)( centm.z + m_SliceController.getCurrentSlice(moduleKey) + 0.5);
								if(parallel(zx) && (slicez1 == slicez2))
								{
									appendToList = true;
									measures     = splits[2];
									slice        = (int)(m_SliceController.getCurrentSlice(moduleKey) + 0.5);
								}
							}
						}
						else
						{
							cent.set(view.getCenterX(), view.getCenterY(), view.getCenterZ());
							zz.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
							zx.cross(zz, baseZm);
							if(parallel(zx) && sameLevel(baseZm, cent, centm)) 
							{
								appendToList = true;
								measures     = splits[2];
							}
						}
					}
					// The return value is ignored here; planar conversion never reports failure.
					if(appendToList) convertTo2D(moduleKey, slice, companion, measures);
				}
				else if(Constant3D.sagittalModule(moduleKey))
				{
					// Sagittal annotations are always compared with the main frame; sub-views are
					// not consulted.
					CAnnotation companion = m_Annotations.get(cview);
					boolean appendToList  = false;
					typeAnno              = companion.getType();
					xx.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
					if(typeAnno == 15 || typeAnno == 16)
					{
						yy.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
						xx.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
						zz.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
						zx.cross(xx, baseXm);
						xy.cross(yy, baseYm);
						yz.cross(zz, baseZm);
						
						if(parallel(zx) && parallel(xy) && parallel(yz))
						{
							appendToList = true;
							measures     = splits[3] + " " + splits[4] + " " + splits[5] + " " + splits[6];
						}
					}
					else
					{
						// Non-ROI sagittal annotations need a matching X axis and the same level
						// along that axis.
						cent.set(view.getCenterX(), view.getCenterY(), view.getCenterZ());
						xx.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
						zx.cross(xx, baseXm);
						if(parallel(zx) && sameLevel(baseXm, cent, centm))
						{
							appendToList   = true;
							measures       = splits[2];
						}
					}
					// The slice is read from attribute 8 only once the annotation is accepted.
					if(appendToList) 
					{
						slice = cview.getViewAttribute(8, moduleKey).getIntValue();
						convertTo2D(moduleKey, slice, companion, measures); 
					}
					
				}
			}
		}
	}
	
	/**
	 * Rebuilds panoramic models from annotation views made on the panoramic currently selected in
	 * the slice controller.
	 */
	private void updatePanoramicModels() 
	{
		CAnnotation companion;
		double      slice            = 0;
		String      measures         = null;
		
		// angle
		
		Set <String> keySet = m_AngleStorage.keySet();
		for (String key : keySet) {
			if(Constant3D.panoramicModule(key)) 
				m_AngleStorage.put(key, new Vector <Angle2D>());
		}
		
		// length
		keySet = m_LengthStorage.keySet();
		for (String key : keySet) {
			if(Constant3D.panoramicModule(key)) 
				m_LengthStorage.put(key, new Vector <Length2D>());
		}
		
		// text
		keySet = m_TextStorage.keySet();
		for (String key : keySet) {
			if(Constant3D.panoramicModule(key)) 
				m_TextStorage.put(key, new Vector <Text2D>());
		}
	
		// roi
		keySet = m_2DROIStorage.keySet();
		for (String key : keySet) {
			if(Constant3D.panoramicModule(key)) 
				m_2DROIStorage.put(key, new Vector <ROI2D>());
		}
		

		// Compared with attribute 1, which createPanoramaViewAttribs fills with the panoramic id
		// at store time.
		String currentPan = m_SliceController.getCurrentPanoramicId();

		// dirs
		Vector3d baseX = m_Orientation.getBaseVec(CubeOrientation.DIR_X);
		Vector3d baseY = m_Orientation.getBaseVec(CubeOrientation.DIR_Y);
		Vector3d baseZ = m_Orientation.getBaseVec(CubeOrientation.DIR_Z);
		Vector3d cent  = m_Orientation.getCenter();

		View3d   view;
		String   moduleKey;
	
		// vectors  and helper
		Vector3d baseXS      = new Vector3d();
		Vector3d baseYS      = new Vector3d();
		Vector3d baseZS      = new Vector3d();
		Vector3d zz          = new Vector3d();
		Vector3d zx          = new Vector3d();
		Vector3d xy          = new Vector3d();
		Vector3d yz          = new Vector3d();
		Vector3d cnt         = new Vector3d();
		ViewAttrib vattPanId = null;
		int rAtt             = 0;
		String[]    splits   = null;
		
		for (Enumeration <CView3d> e = m_Annotations.keys(); e.hasMoreElements();) 
		{
			CView3d cview  = e.nextElement();
			
			rAtt = cview.getViewAttributes().size();
			if(rAtt > 0)
			{
				view     = cview.getView3d();
				splits    = view.getViewName().split(":");
				moduleKey = splits[1];
				
				if(Constant3D.panoramicModule(moduleKey)) {
					
					// Without attribute 1 a panoramic annotation is never shown.
					vattPanId = cview.getViewAttribute(1);
					
					if(vattPanId != null && currentPan.equals(vattPanId.getStringValue())) 
					{
						companion = m_Annotations.get(cview);
						
						baseXS.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
						baseYS.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
						baseZS.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
						cnt.set(   view.getCenterX(),view.getCenterY(),view.getCenterZ());
						
						// All three axes must be parallel to the current ones, and the stored
						// centre must be parallel to the current centre as a vector.
						zx.cross(baseXS, baseX);
						xy.cross(baseYS, baseY);
						yz.cross(baseZS, baseZ);
						
						zz.cross(cnt, cent);
						
						if(companion != null && parallel(zx) && parallel(xy) && parallel(yz) && parallel(zz))
						{
							// Attribute 8 holds the slice written by createPanoramaViewAttribs.
							slice = cview.getViewAttribute(8, moduleKey).getIntValue();
						
							if(companion.getType() == 15 || companion.getType() == 16)
							{
								measures = splits[3] + " " + splits[4] + " " + splits[5] + " " + splits[6];
							}
							else measures = splits[2];
							// An annotation that convertTo2D cannot place on the current spline
							// has its voxel cube view removed by name.
							if(convertTo2D(moduleKey, slice, companion, measures)) 
							{
								m_ImageController.removeVoxelCubeView(0, view.getViewName());
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds cross-section models for annotations made on the current panoramic and panoramic
	 * slice, keeping only those whose stored cross angle falls on a ray of the current spacing.
	 */
	private void updateCrossSectionModels()
	{
		Set <String> keySet  = m_AngleStorage.keySet();
		for (String key : keySet) {
			if(Constant3D.crossSecModule(key)) 
				m_AngleStorage.put(key, new Vector <Angle2D>());
		}
		
		keySet = m_LengthStorage.keySet();
		for (String key : keySet) {
			if(Constant3D.crossSecModule(key)) 
				m_LengthStorage.put(key, new Vector <Length2D>());
		}
		
		keySet = m_TextStorage.keySet();
		for (String key : keySet) {
			if(Constant3D.crossSecModule(key)) 
				m_TextStorage.put(key, new Vector <Text2D>());
		}
	
		keySet = m_2DROIStorage.keySet();
		for (String key : keySet) {
			if(Constant3D.crossSecModule(key)) 
				m_2DROIStorage.put(key, new Vector <ROI2D>());
		}
		

		// current status and dims
		String currentPan = m_SliceController.getCurrentPanoramicId();
		// Pixel size converts the millimetre distances in the controller and in attribute 5 into
		// pixels.
		double pixelSize  = m_SliceController.getPixelSize();
		int    curSliceY  = m_SliceController.getCurrentPanoramic();

		// dirs
		CubeOrientation orientation	= m_Orientation.hasLinkedOrientation() ? m_Orientation.getLinkedOrientation() : m_Orientation;
		Vector3d baseXm             = m_Orientation.getBaseVec(CubeOrientation.DIR_X);
		Vector3d baseYm             = m_Orientation.getBaseVec(CubeOrientation.DIR_Y);
		Vector3d baseZm             = m_Orientation.getBaseVec(CubeOrientation.DIR_Z);
		Vector3d centm              = m_Orientation.getCenter();
		Vector3d baseXc             = orientation.getBaseVec(CubeOrientation.DIR_X);
		Vector3d baseYc             = orientation.getBaseVec(CubeOrientation.DIR_Y);
		Vector3d baseZc             = orientation.getBaseVec(CubeOrientation.DIR_Z);
		Vector3d centc              = orientation.getCenter();

		// vectors for helper
		Vector3d baseXS      = new Vector3d();
		Vector3d baseYS      = new Vector3d();
		Vector3d baseZS      = new Vector3d();
		Vector3d cnt         = new Vector3d();
		Vector3d zx          = new Vector3d();
		Vector3d xy          = new Vector3d();
		Vector3d yz          = new Vector3d();
		Vector3d zz          = new Vector3d();

		int         typeAnno = 0;
		View3d      view     = null;
		CView3d     subView  = null;
		CAnnotation companion        = null;
		String      moduleKey        = null;
		String      measures         = null;

		// special transform props
		ViewAttrib vatt = null;
		int  sliceY;
		int  startRadialIdx = 0;
		int  spacing        = 0;

		for (Enumeration <CView3d> e = m_Annotations.keys(); e.hasMoreElements();) 
		{
			CView3d cview  = e.nextElement();
			// Views without attributes are skipped.
			if(cview.getViewAttributes().size() > 0)
			{
				view       = cview.getView3d();
				subView    = cview.getSubView(13);
				
				String[] names = view.getViewName().split(":");
				moduleKey = names[1];
				if(Constant3D.crossSecModule(moduleKey))
				{
					// Attribute 1 must equal the current panoramic id, and the view's Y slice the
					// current panoramic index.
					vatt       = cview.getViewAttribute(1);
					sliceY     = view.getSliceY();
					if(vatt != null && currentPan.equals(vatt.getStringValue()) && sliceY == curSliceY)
					{
						// Current ray spacing in pixels, rounded with rint after adding 0.5; rint
						// rounds halves to even. Example: distance 1.0 and pixel size 0.1 give
						// 10.5, which rint makes 10.
						startRadialIdx = (int)Math.rint(m_SliceController.getDistance("CC")/pixelSize + 0.5);
						vatt = cview.getViewAttribute(23, "CC");
						// The cross angle from attribute 23, written by
						// createCrossSectionViewAttribs, or attribute 8 as a fallback.
						double zrot             = vatt != null ? vatt.getDoubleValue() : cview.getViewAttribute(8, "CC").getIntValue();
						int    zrotdiscrete     = (int)Math.rint(zrot+0.5);
						// Annotations whose rounded angle lies outside the controller's "CC" data
						// range are skipped.
						if(zrotdiscrete < m_SliceController.getDataRange("CC"))
						{
							spacing      = (int)Math.rint( cview.getViewAttribute(5, "CC").getDoubleValue()/pixelSize + 0.5);
							// Kept only when angle times stored spacing is a multiple of the
							// current spacing. Example: stored distance 2.0 gives 20, angle 2.3
							// gives 3, 3 * 20 = 60 and 60 % 10 = 0, so it is shown.
							startRadialIdx = ( zrotdiscrete * spacing) % startRadialIdx;
							
							
							// Attribute 57 holds the centric view angle at store time. An
							// annotation is kept when it equals the current angle or differs by
							// exactly pi; any other difference hides it.
							boolean nonRotateRays = true;
							vatt = cview.getViewAttribute(57,"CC");
							if(vatt != null)
							{
									double registered = vatt.getDoubleValue();
									double current    = m_SliceController.getCentricViewAngle();
									if(registered != current)
									{
											if(registered + Math.PI == current ||
															registered - Math.PI == current)
													nonRotateRays = true;
											else nonRotateRays = false;
									}
							}
							
							
							if(startRadialIdx == 0 && nonRotateRays)
							{
								companion                  = m_Annotations.get(cview);
									
								// A sub-view is compared with the linked frame c, the view itself
								// with the main frame m; all axes and the centre must match.
								if(subView != null)
								{
									View3d subViewP = subView.getView3d();
									baseXS.set(subViewP.getBaseXX(), subViewP.getBaseXY(), subViewP.getBaseXZ());
									baseYS.set(subViewP.getBaseYX(), subViewP.getBaseYY(), subViewP.getBaseYZ());
									baseZS.set(subViewP.getBaseZX(), subViewP.getBaseZY(), subViewP.getBaseZZ());
									cnt.set(   subViewP.getCenterX(),subViewP.getCenterY(),subViewP.getCenterZ());
									zx.cross(baseXS, baseXc);
									xy.cross(baseYS, baseYc);
									yz.cross(baseZS, baseZc);
									zz.cross(cnt, centc);
								}
								else
								{
									baseXS.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
									baseYS.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
									baseZS.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
									cnt.set(   view.getCenterX(),view.getCenterY(),view.getCenterZ());

									zx.cross(baseXS, baseXm);
									xy.cross(baseYS, baseYm);
									yz.cross(baseZS, baseZm);
									zz.cross(cnt, centm);
								}
								if(companion != null && parallel(zx) && parallel(xy) && parallel(yz) && parallel(zz))
								{
									typeAnno = companion.getType();
									if(typeAnno == 15 || typeAnno == 16)
									{
										measures = names[3] + " " + names[4] + " " + names[5] + " " + names[6];
									}
									else measures = names[2];
									// The slice passed on is the unrounded cross angle, which
									// convertTo2D rounds to pick the section.
									convertTo2D(moduleKey, zrot, companion, measures);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Writes the length being drawn to the image as a new annotation with a named voxel cube view,
	 * unless it is too short or already stored.
	 */
	public void storeLength()
	{
		// Nothing is being drawn.
		if(m_CurrentLength == null) return;
		
		String moduleKey= m_CurrentLength.getModuleKey();
		// A length with fewer than two control points is removed from its storage and never
		// written.
		if(m_CurrentLength.getCtrlPnts().size() < 2) m_LengthStorage.get(moduleKey).remove(m_CurrentLength);
		else
		{
			if(!m_CurrentLength.stored())
			{
				// When finish() returns true nothing is written for this length.
				if(m_CurrentLength.finish()) return;
				Point3d[] points        = convertTo3D(m_CurrentLength.getCtrlPnts(), m_CurrentLength.getModuleKey(), m_CurrentLength.getSlice());
				Point3d[] labels        = convertTo3D(m_CurrentLength.getLabelPositions(), m_CurrentLength.getModuleKey(), m_CurrentLength.getSlice());
				// The annotation number is read after addAnnotation, so the image assigns it.
				CAnnotation companion   = new CAnnotation(m_ImageController.getCImage().getImageID(), 20);
				companion.setColor(m_CurrentLength.getColor());
				
				addPoints(companion, points);
				addLabels(companion,labels);
				m_ImageController.getCImage().addAnnotation(companion);
				m_CurrentLength.setAnnotationNumber(companion.getAnnotationNumber());
				
				m_SliceController.getSliceView(moduleKey);
				String          lblLength = null;
				LinkedList <ViewAttrib> vatt = new LinkedList <ViewAttrib> ();
				// The view name is "number:key:label value mm"; panoramic names end with ": :".
				// Field 2 comes back as measures in the update methods.
				if(Constant3D.panoramicModule(moduleKey)) 
				{
					lblLength = companion.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue() + " mm" + ": :";
					vatt = createPanoramaViewAttribs(0, moduleKey, (int)(m_CurrentLength.getSlice() + 0.5));
				}
				else if(Constant3D.crossSecModule(moduleKey)) 
				{
					// In centric mode the name carries the centric key, which updatePlanarModels
					// converts back when reading.
					if(m_CentricViewMode) moduleKey = Constant3D.convertToCentric(moduleKey);
					lblLength = companion.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue() + " mm";
					vatt = createCrossSectionViewAttribs(0, "CC", m_CurrentLength.getSlice());
				}
				else if(Constant3D.axialModule(moduleKey))
				{
					// Attributes are built with the non-centric key before the key is converted,
					// so attribute lookups use that form.
					vatt = createPlanarViewAttribs(0, moduleKey, (int)(m_CurrentLength.getSlice() + 0.5));
					if(m_CentricViewMode) moduleKey = Constant3D.convertToCentric(moduleKey);
					lblLength = companion.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue() + " mm";
				}
				else if(Constant3D.sagittalModule(moduleKey))
				{
					lblLength = companion.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue() + " mm";
					vatt = createPlanarViewAttribs(0, moduleKey, (int)(m_CurrentLength.getSlice() + 0.5));
				}
				// The view records the current slices: panoramic keys take "PS", "PP", "PA",
				// others "CC", "CP", "CA", each rounded to the nearest integer.
				CView3d view3d = m_Orientation.getView(null);
				if (Constant3D.keyOfPanoramic(moduleKey)) {
					view3d.setSliceX((int)(m_SliceController.getCurrentSlice("PS")+0.5));
					view3d.setSliceY((int)(m_SliceController.getCurrentSlice("PP")+0.5));
					view3d.setSliceZ((int)(m_SliceController.getCurrentSlice("PA")+0.5));
				}
				else {
					view3d.setSliceX((int)(m_SliceController.getCurrentSlice("CC")+0.5));
					view3d.setSliceY((int)(m_SliceController.getCurrentSlice("CP")+0.5));
					view3d.setSliceZ((int)(m_SliceController.getCurrentSlice("CA")+0.5));
				}
				view3d.setViewName(lblLength);
				view3d.setViewType(4);
				view3d.setViewAttributes(vatt);
				m_ImageController.addVoxelCubeView(0, view3d, 4);
				// Listeners get the key as stored, which may be the centric form.
				fireAnnotationChangeEvent(AnnotationChangeEvent.LEGTH_MODEL_CHANGED, moduleKey);
			}
		}
	}
	
	/**
	 * Rewrites the stored annotation and view of an existing length after it was edited.
	 */
	public void updateLength(Length2D length)
	{
		int         id   = length.getAnnotationNumber();
		CAnnotation cmp  = null;
		String      key  = null;
		int refViewID    = 0;
		
		// Stops at the first entry with the same annotation number and takes its view name and
		// view id.
		for(Enumeration <CView3d> e = m_Annotations.keys(); e.hasMoreElements();) 
		{
			CView3d ckey     = e.nextElement();
			cmp  = m_Annotations.get(ckey);
			if(cmp.getAnnotationNumber() == id) 
			{ 
				key       = ckey.getViewName(); 
				refViewID = ckey.getViewID();
				break;
			}
		}
		// Only an empty annotation map leaves cmp null and skips the update.
		if(cmp == null) return;
		
		String moduleKey = length.getModuleKey();
		m_SliceController.getSliceView(moduleKey);
		Point3d[] points     = convertTo3D(length.getCtrlPnts(), length.getModuleKey(), length.getSlice());
		Point3d[] labels     = convertTo3D(length.getLabelPositions(), length.getModuleKey(), length.getSlice());
		CAnnotation changed  = new CAnnotation(m_ImageController.getCImage().getImageID(), 20);
		
		changed.setColor(length.getColor());
		// The replacement keeps the old view id and annotation number so updateAnnotation replaces
		// the stored record.
		changed.getAnnotation().setViewID(cmp.getAnnotation().getViewID());
		changed.setAnnotationNumber(id);
		addPoints(changed, points);
		addLabels(changed, labels);
		// The new annotation is written first; then the view is renamed with the new value and
		// given fresh attributes under the old view id.
		m_ImageController.getCImage().updateAnnotation(changed, id);
		
		LinkedList <ViewAttrib> vatt = new LinkedList <ViewAttrib> ();
		String lblLength = null;
		
		if(Constant3D.panoramicModule(moduleKey)) 
		{
			lblLength = changed.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + length.getValue() + " mm" + ": :";
			vatt = createPanoramaViewAttribs(refViewID, moduleKey, (int)(length.getSlice() + 0.5));
		}
		else if(Constant3D.crossSecModule(moduleKey)) 
		{
			if(m_CentricViewMode) moduleKey = Constant3D.convertToCentric(moduleKey);
			lblLength = changed.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + length.getValue() + " mm";
			vatt = createCrossSectionViewAttribs(refViewID, "CC", length.getSlice());
		}
		else if(Constant3D.axialModule(moduleKey))
		{
			vatt = createPlanarViewAttribs(refViewID, moduleKey, (int)(length.getSlice() + 0.5));
			if(m_CentricViewMode) moduleKey = Constant3D.convertToCentric(moduleKey);
			lblLength = changed.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + length.getValue() + " mm";
		}
		else if(Constant3D.sagittalModule(moduleKey))
		{
			lblLength = changed.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + length.getValue() + " mm";
			vatt = createPlanarViewAttribs(refViewID, moduleKey, (int)(length.getSlice() + 0.5));
		}
		updateView(key, lblLength, vatt);
	}
	
	/**
	 * Same flow as updateLength for angles; the name uses a degree sign after the value.
	 */
	public void updateAngle(Angle2D angle)
	{
		int         id   = angle.getAnnotationNumber();
		CAnnotation cmp  = null;
		String      key  = null;
		int refViewID    = 0;
		for(Enumeration <CView3d> e = m_Annotations.keys(); e.hasMoreElements();) 
		{
			CView3d ckey     = e.nextElement();
			cmp  = m_Annotations.get(ckey);
			if(cmp.getAnnotationNumber() == id) 
			{ 
				key       = ckey.getViewName(); 
				refViewID = ckey.getViewID();
				break;
			}
		}
		if(cmp == null) return;
		
		String      moduleKey = angle.getModuleKey();
		m_SliceController.getSliceView(moduleKey);
		Point3d[] points     = convertTo3D(angle.getCtrlPnts(), angle.getModuleKey(), angle.getSlice());
		Point3d[] labels     = convertTo3D(angle.getLabelPositions(), angle.getModuleKey(), angle.getSlice());
		CAnnotation changed  = new CAnnotation(m_ImageController.getCImage().getImageID(), 21);
		
		changed.setColor(angle.getColor());
		changed.getAnnotation().setViewID(cmp.getAnnotation().getViewID());
		changed.setAnnotationNumber(id);
		addPoints(changed, points);
		addLabels(changed, labels);
		m_ImageController.getCImage().updateAnnotation(changed, id);
		
		LinkedList <ViewAttrib> vatt = new LinkedList <ViewAttrib> ();
		String lblAngle = null;
		if(Constant3D.panoramicModule(moduleKey)) 
		{
			lblAngle = changed.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + angle.getValue() + "\u00b0: :";
			vatt = createPanoramaViewAttribs(refViewID, moduleKey, (int)(angle.getSlice() + 0.5));
		}
		else if(Constant3D.crossSecModule(moduleKey)) 
		{
			if(m_CentricViewMode) moduleKey = Constant3D.convertToCentric(moduleKey);
			lblAngle = changed.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + angle.getValue() + "\u00b0";
			vatt = createCrossSectionViewAttribs(refViewID, "CC", angle.getSlice());
		}
		else if(Constant3D.axialModule(moduleKey))
		{
			vatt = createPlanarViewAttribs(refViewID, moduleKey, (int)(angle.getSlice() + 0.5));
			if(m_CentricViewMode) moduleKey = Constant3D.convertToCentric(moduleKey);
			// The annotation number id is used directly; it equals changed.getAnnotationNumber()
			// as set above.
			lblAngle = id + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + angle.getValue() + "\u00b0";
		}
		else if(Constant3D.sagittalModule(moduleKey))
		{
			lblAngle = id + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + angle.getValue() + "\u00b0";
			vatt = createPlanarViewAttribs(refViewID, moduleKey, (int)(angle.getSlice() + 0.5));
		}
		updateView(key, lblAngle, vatt);
	}
	
	/**
	 * Writes the angle being drawn as a new annotation and view, following storeLength without the
	 * control-point count check.
	 */
	public void storeAngle()
	{
		if(m_CurrentAngle == null) return;
		
		if(!m_CurrentAngle.stored())
		{
			// When finish() returns true nothing is written.
			if(m_CurrentAngle.finish()) return;

			Point3d[] points      = convertTo3D(m_CurrentAngle.getCtrlPnts(), m_CurrentAngle.getModuleKey(), m_CurrentAngle.getSlice());
			Point3d[] labels      = convertTo3D(m_CurrentAngle.getLabelPositions(), m_CurrentAngle.getModuleKey(), m_CurrentAngle.getSlice());
			CAnnotation companion = new CAnnotation(m_ImageController.getCImage().getImageID(), 21);
			companion.setColor(m_CurrentAngle.getColor());
			
			addPoints(companion,points);
			addLabels(companion,labels);
			m_ImageController.getCImage().addAnnotation(companion);
			int id = companion.getAnnotationNumber();
			m_CurrentAngle.setAnnotationNumber(id);
			
			String annoIdAngle   = null;
			String moduleKey     = m_CurrentAngle.getModuleKey();
			m_SliceController.getSliceView(moduleKey);
			LinkedList <ViewAttrib> vatt = new LinkedList <ViewAttrib> ();
			
			if(Constant3D.panoramicModule(moduleKey)) 
			{
				annoIdAngle = id + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00b0" + ": :";
				vatt = createPanoramaViewAttribs(0, moduleKey, (int)(m_CurrentAngle.getSlice() + 0.5));
			}
			else if(Constant3D.crossSecModule(moduleKey)) 
			{
				if(m_CentricViewMode) moduleKey = Constant3D.convertToCentric(moduleKey);
				annoIdAngle = id + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00b0";
				vatt = createCrossSectionViewAttribs(0, "CC", m_CurrentAngle.getSlice());
			}
			else if(Constant3D.axialModule(moduleKey))
			{
				vatt = createPlanarViewAttribs(0, moduleKey, (int)(m_CurrentAngle.getSlice() + 0.5));
				if(m_CentricViewMode) moduleKey = Constant3D.convertToCentric(moduleKey);
				annoIdAngle = id + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00b0";
			}
			else if(Constant3D.sagittalModule(moduleKey))
			{
				annoIdAngle = id + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00b0";
				vatt = createPlanarViewAttribs(0, moduleKey, (int)(m_CurrentAngle.getSlice() + 0.5));
			}
			CView3d view3d = m_Orientation.getView(null);
			if(Constant3D.keyOfPanoramic(moduleKey)) {
				
				view3d.setSliceX((int)(m_SliceController.getCurrentSlice("PS")+0.5));
				view3d.setSliceY((int)(m_SliceController.getCurrentSlice("PP")+0.5));
				view3d.setSliceZ((int)(m_SliceController.getCurrentSlice("PA")+0.5));
				
			} else {
				
				view3d.setSliceX((int)(m_SliceController.getCurrentSlice("CC")+0.5));
				view3d.setSliceY((int)(m_SliceController.getCurrentSlice("CP")+0.5));
				view3d.setSliceZ((int)(m_SliceController.getCurrentSlice("CA")+0.5));
			}
			view3d.setViewName(annoIdAngle);
			view3d.setViewType(4);
			view3d.setViewAttributes(vatt);
			m_ImageController.addVoxelCubeView(0, view3d, 4);
			fireAnnotationChangeEvent(AnnotationChangeEvent.LEGTH_MODEL_CHANGED, moduleKey);
		}
	}
	
	/**
	 * Writes the text or arrow being drawn; only its first converted point is kept as point 1.
	 */
	public void storeText()
	{
		if(m_CurrentText == null) return;
		
		if(!m_CurrentText.stored())
		{
			Point3d[] points      = convertTo3D(m_CurrentText.getCtrlPnts(), m_CurrentText.getModuleKey(), m_CurrentText.getSlice());
			Point3d[] labels      = convertTo3D(m_CurrentText.getLabelPositions(), m_CurrentText.getModuleKey(), m_CurrentText.getSlice());
			// Model2D.TEXT is stored as type 11, anything else as 2, matching the types
			// convertTo2D reads back.
			CAnnotation companion = new CAnnotation(m_ImageController.getCImage().getImageID(), m_CurrentText.getType() == Model2D.TEXT ? 11 : 2);
			companion.setColor(m_CurrentText.getColor());
			Point3d pnt      = points[0];
			// Coordinates go back to thousandths, rounded half up for positive values: 12.3456
			// becomes 12346.
			companion.setPoint1((int)(pnt.x *1000.0+0.5), (int)(pnt.y *1000.0+0.5), (int)(pnt.z *1000.0+0.5));
			addLabels(companion,labels);
			m_ImageController.getCImage().addAnnotation(companion);
			m_CurrentText.setAnnotationNumber(companion.getAnnotationNumber());
			
			String      viewName     = null;
			String      moduleKey    = m_CurrentText.getModuleKey();
			LinkedList <ViewAttrib> vatt = new LinkedList <ViewAttrib> ();
			
			if(Constant3D.panoramicModule(moduleKey)) 
			{
				// The text value becomes name field 2, which the rebuilds pass on as measures and
				// convertTo2D sets with setValue.
				viewName = companion.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
				vatt = createPanoramaViewAttribs(0, moduleKey, (int)(m_CurrentText.getSlice() + 0.5));
			}
			else if(Constant3D.crossSecModule(moduleKey)) 
			{
				if(m_CentricViewMode) moduleKey = Constant3D.convertToCentric(moduleKey);
				viewName = companion.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
				vatt     = createCrossSectionViewAttribs(0, "CC", m_CurrentText.getSlice());
			}
			else if(Constant3D.axialModule(moduleKey))
			{
				vatt = createPlanarViewAttribs(0, moduleKey, (int)(m_CurrentText.getSlice() + 0.5));
				if(m_CentricViewMode) moduleKey = Constant3D.convertToCentric(moduleKey);
				viewName = companion.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
			}
			else if(Constant3D.sagittalModule(moduleKey))
			{
				viewName = companion.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
				vatt = createPlanarViewAttribs(0, moduleKey, (int)(m_CurrentText.getSlice() + 0.5));
			}
			CView3d view3d = m_Orientation.getView(null);
			
			if(Constant3D.keyOfPanoramic(moduleKey)) {
				
				view3d.setSliceX((int)(m_SliceController.getCurrentSlice("PS")+0.5));
				view3d.setSliceY((int)(m_SliceController.getCurrentSlice("PP")+0.5));
				view3d.setSliceZ((int)(m_SliceController.getCurrentSlice("PA")+0.5));
				
			} else {
				
				view3d.setSliceX((int)(m_SliceController.getCurrentSlice("CC")+0.5));
				view3d.setSliceY((int)(m_SliceController.getCurrentSlice("CP")+0.5));
				view3d.setSliceZ((int)(m_SliceController.getCurrentSlice("CA")+0.5));
			}
			view3d.setViewName(viewName);
			view3d.setViewType(4);
			view3d.setViewAttributes(vatt);
			m_ImageController.addVoxelCubeView(0, view3d, 4);
			fireAnnotationChangeEvent(AnnotationChangeEvent.TEXT_MODEL_CHANGED, moduleKey);
		}
	}
	
	/**
	 * Rewrites an edited text or arrow annotation in place, following updateLength.
	 */
	public void updateText(Text2D text)
	{
		int         id  = text.getAnnotationNumber();
		CAnnotation cmp = null;
		String      key = null;
		int refViewID = 0;
		for(Enumeration <CView3d> e = m_Annotations.keys(); e.hasMoreElements();)
		{
			CView3d ckey     = e.nextElement();
			cmp  = m_Annotations.get(ckey);
			if(cmp.getAnnotationNumber() == id) 
			{ 
				key       = ckey.getViewName(); 
				refViewID = ckey.getViewID();
				break;
			}
		}
		if(cmp == null) return;
		
		String      moduleKey = text.getModuleKey();
		Point3d[] points     = convertTo3D(text.getCtrlPnts(), text.getModuleKey(), text.getSlice());
		Point3d[] labels     = convertTo3D(text.getLabelPositions(), text.getModuleKey(), text.getSlice());
		CAnnotation changed  = new CAnnotation(m_ImageController.getCImage().getImageID(), text.getType() == Model2D.TEXT ? 11 : 2);
		
		changed.setColor(text.getColor());
		changed.getAnnotation().setViewID(cmp.getAnnotation().getViewID());
		changed.setAnnotationNumber(id);
		// Only the first control point is written, as in storeText.
		Point3d pnt = points[0];
		changed.setPoint1((int)(pnt.x *1000.0+0.5), (int)(pnt.y *1000.0+0.5), (int)(pnt.z *1000.0+0.5));
		addLabels(changed,labels);
		m_ImageController.getCImage().updateAnnotation(changed, id);
		
		String lblText = null;
		LinkedList <ViewAttrib> vatt = new LinkedList <ViewAttrib> ();
		if(Constant3D.panoramicModule(moduleKey)) 
		{
			lblText = changed.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
			vatt = createPanoramaViewAttribs(refViewID, moduleKey, (int)(text.getSlice() + 0.5));
		}
		else if(Constant3D.crossSecModule(moduleKey)) 
		{
			if(m_CentricViewMode) moduleKey = Constant3D.convertToCentric(moduleKey);
			lblText = changed.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
			vatt = createCrossSectionViewAttribs(refViewID, "CC", text.getSlice());
		}
		else if(Constant3D.axialModule(moduleKey))
		{
			vatt = createPlanarViewAttribs(refViewID, moduleKey, (int)(text.getSlice() + 0.5));
			if(m_CentricViewMode) moduleKey = Constant3D.convertToCentric(moduleKey);
			lblText = changed.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
		}
		else if(Constant3D.sagittalModule(moduleKey))
		{
			lblText = changed.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
			vatt = createPlanarViewAttribs(refViewID, moduleKey, (int)(text.getSlice() + 0.5));
		}
		updateView(key, lblText, vatt);
	}
	
	/**
	 * Writes the ROI being drawn; its name carries area and statistics so the rebuilds can restore
	 * them without recomputing.
	 */
	public void storeROI()
	{
		if(m_Current2DROI == null) return;
		if(!m_Current2DROI.stored())
		{
			Point3d[] points      = convertTo3D(m_Current2DROI.getCtrlPnts(), m_Current2DROI.getModuleKey(), m_Current2DROI.getSlice());
			Point3d[] labels      = convertTo3D(m_Current2DROI.getLabelPositions(), m_Current2DROI.getModuleKey(), m_Current2DROI.getSlice());
			// Model2D.SQUARE_ROI is stored as type 16, anything else as 15.
			CAnnotation companion = new CAnnotation(m_ImageController.getCImage().getImageID(), m_Current2DROI.getType() == Model2D.SQUARE_ROI ? 16 : 15);
			companion.setColor(m_Current2DROI.getColor());
			addPoints(companion, points);
			addLabels(companion,labels);
			m_ImageController.getCImage().addAnnotation(companion);
			m_Current2DROI.setAnnotationNumber(companion.getAnnotationNumber());
			
			String      moduleKey = m_Current2DROI.getModuleKey();
			LinkedList <ViewAttrib> vatt = new LinkedList <ViewAttrib> ();
			
			if(Constant3D.panoramicModule(moduleKey)) 
			{
				vatt = createPanoramaViewAttribs(0, moduleKey, (int)(m_Current2DROI.getSlice() + 0.5));
			}
			else if(Constant3D.crossSecModule(moduleKey)) 
			{
				if(m_CentricViewMode) moduleKey = Constant3D.convertToCentric(moduleKey);
				vatt = createCrossSectionViewAttribs(0, "CC", m_Current2DROI.getSlice());
			}
			else if(Constant3D.axialModule(moduleKey))
			{
				vatt = createPlanarViewAttribs(0, moduleKey, (int)(m_Current2DROI.getSlice() + 0.5));
				if(m_CentricViewMode) moduleKey = Constant3D.convertToCentric(moduleKey);
			}
			else if(Constant3D.sagittalModule(moduleKey))
			{
				vatt = createPlanarViewAttribs(0, moduleKey, (int)(m_Current2DROI.getSlice() + 0.5));
			}
			CView3d view3d = m_Orientation.getView(null);
			
			if(Constant3D.keyOfPanoramic(moduleKey)) {
				
				view3d.setSliceX((int)(m_SliceController.getCurrentSlice("PS")+0.5));
				view3d.setSliceY((int)(m_SliceController.getCurrentSlice("PP")+0.5));
				view3d.setSliceZ((int)(m_SliceController.getCurrentSlice("PA")+0.5));
				
			} else {
				
				view3d.setSliceX((int)(m_SliceController.getCurrentSlice("CC")+0.5));
				view3d.setSliceY((int)(m_SliceController.getCurrentSlice("CP")+0.5));
				view3d.setSliceZ((int)(m_SliceController.getCurrentSlice("CA")+0.5));
			}
			// Split on colons the name gives id, key, area text, then mean, std, min and max in
			// fields 3 to 6; the rebuilds join those four with spaces and convertTo2D parses them.
			view3d.setViewName(companion.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_ROI + " " + m_Current2DROI.getValue() + " mm\u00b2" + " :"+m_Current2DROI.getMean()+":"+m_Current2DROI.getStd()+":"+m_Current2DROI.getMin()+":"+m_Current2DROI.getMax());
			view3d.setViewType(4);
			view3d.setViewAttributes(vatt);
			m_ImageController.addVoxelCubeView(0, view3d, 4);
			fireAnnotationChangeEvent(AnnotationChangeEvent.ROI_MODEL_CHANGED, moduleKey);
		}
	}
	
	/**
	 * Rewrites an edited ROI; the new view name carries the current area and statistics.
	 */
	public void updateROI(ROI2D roi)
	{
		int         id    = roi.getAnnotationNumber();
		CAnnotation cmp   = null;
		String      key   = null;
		int refViewID     = 0;
		
		for(Enumeration <CView3d> e = m_Annotations.keys(); e.hasMoreElements();) 
		{
			CView3d ckey=e.nextElement();
			cmp  = m_Annotations.get(ckey);
			if(cmp.getAnnotationNumber() == id) 
			{ 
				key       = ckey.getViewName(); 
				refViewID = ckey.getViewID();
				break;
			}
		}
		if(cmp == null) return;
		
		String      moduleKey = roi.getModuleKey();
		Point3d[] points     = convertTo3D(roi.getCtrlPnts(), roi.getModuleKey(), roi.getSlice());
		Point3d[] labels     = convertTo3D(roi.getLabelPositions(), roi.getModuleKey(), roi.getSlice());
		CAnnotation changed  = new CAnnotation(m_ImageController.getCImage().getImageID(), roi.getType() == Model2D.SQUARE_ROI ? 16 : 15);
		
		changed.setColor(roi.getColor());
		changed.getAnnotation().setViewID(cmp.getAnnotation().getViewID());
		changed.setAnnotationNumber(id);
		addLabels(changed,labels);
		addPoints(changed,points);
		m_ImageController.getCImage().updateAnnotation(changed, id);
		
		LinkedList <ViewAttrib> vatt = new LinkedList <ViewAttrib> ();
		
		// Same attribute choice as storeROI, with the old view id.
		if(Constant3D.panoramicModule(moduleKey)) vatt = createPanoramaViewAttribs(refViewID, moduleKey, (int)(roi.getSlice() + 0.5));
		else if(Constant3D.crossSecModule(moduleKey)) 
		{
			if(m_CentricViewMode) moduleKey = Constant3D.convertToCentric(moduleKey);
			vatt = createCrossSectionViewAttribs(refViewID, "CC", roi.getSlice());
		}
		else if(Constant3D.axialModule(moduleKey))
		{
			vatt = createPlanarViewAttribs(refViewID, moduleKey, (int)(roi.getSlice() + 0.5));
			if(m_CentricViewMode) moduleKey = Constant3D.convertToCentric(moduleKey);
		}
		else if(Constant3D.sagittalModule(moduleKey)) vatt = createPlanarViewAttribs(refViewID, moduleKey, (int)(roi.getSlice() + 0.5));
		
		updateView(key, changed.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_ROI + " " + roi.getValue() + " mm\u00b2" + " :"+roi.getMean()+":"+roi.getStd()+":"+roi.getMin()+":"+roi.getMax(), vatt);
	}
	
	
	
	
	/**
	 * Only GENERATION_STATE triggers rebuilds; the other modes just set flags that later
	 * conversions and stored attributes read.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent evt)
	{
		int     evtType = evt.getID();
		boolean state   = evt.on();
		
		if (evtType == ActionModeChangeEvent.GENERATION_STATE) 
		{
			m_GenerationState = state;
			
			// Turning generation back on with work pending runs the full rebuild of planar,
			// panoramic and cross-section models and then notifies every module.
			if(m_GenerationState && m_GenerationNeeded)
			{
				updatePlanarModels();
				if(m_SliceController != null)
				{
					updatePanoramicModels();
					updateCrossSectionModels();
				}
				viewPointChanged();
				m_GenerationNeeded = false;
			}
		}
		
		else if(evtType == ActionModeChangeEvent.FULL_PRINT)
		{
				// FULL_PRINT sets the generation flag without replaying pending rebuilds.
				m_GenerationState = state;
		}
		
		else if(evtType == ActionModeChangeEvent.FULL_CROSSEC)
		{
			m_FullArcMode = state;
		}
		
		else if(evtType == ActionModeChangeEvent.CENTRIC_VIEW_MODE)
		{
			m_CentricViewMode = state;
		}
		
		else if(evtType == ActionModeChangeEvent.SHOW_TANGENT_CROSS_SECTION)
		{
			m_ShowTangentMode = state;
		}
		
		
	}
	
	/**
	 * Maps each slice event to the smallest set of rebuilds; while generation is off they are
	 * deferred through m_GenerationNeeded.
	 */
	public void sliceChangePerformed(SliceChangeEvent evt)
	{
		int evtType = evt.getID();
		
		// Most events act only when this is false; panoramic system and cube events act in either
		// state.
		boolean isBeginSlice  = evt.getChangeState();
		if(evtType == SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE)
		{
			// A sectional system change rebuilds cross-section models only.
			if(!isBeginSlice)
			{
				if(m_GenerationState) 
				{
					updateCrossSectionModels();
					viewPointChanged();
				}
				else m_GenerationNeeded = true;
			}
		}
		else if(evtType == SliceChangeEvent.PANORAMIC_SYSTEM_CHANGE)
		{
			// A panoramic system change rebuilds panoramic models only.
			if(m_GenerationState)
			{
				updatePanoramicModels();
				viewPointChanged();
			}
			else m_GenerationNeeded = true;
		}
		else if(evtType == SliceChangeEvent.FOCUS_CHANGE)
		{
			if(!isBeginSlice)
			{
				if(m_GenerationState) 
				{
					updatePlanarModels();
					viewPointChanged();
				}
				else m_GenerationNeeded = true;
			}
		}
		else if(evtType == SliceChangeEvent.SECTIONAL_FOCUS_CHANGE)
		{
			if(!isBeginSlice)
			{
				if(m_GenerationState) 
				{
					updateCrossSectionModels();
					viewPointChanged();
				}
				else m_GenerationNeeded = true;
			}
		}
		else if(evtType == SliceChangeEvent.PANORAMIC_FOCUS_CHANGE)
		{
			if(!isBeginSlice)
			{
				if(m_GenerationState) 
				{
					updatePanoramicModels();
					updateCrossSectionModels();
					viewPointChanged();
				}
				else m_GenerationNeeded = true;
			}
		}
		else if(evtType == SliceChangeEvent.CUBE_TURNED ||
						evtType == SliceChangeEvent.DEFAULT_STATE ||
						evtType == SliceChangeEvent.CUBE_RANGE_CHANGED)
		{
			// Cube turns, reset and range changes rebuild everything; without a slice controller
			// only planar models are rebuilt and no event is fired.
			if(m_GenerationState)
			{
				updatePlanarModels();
				if(m_SliceController != null)
				{
					updatePanoramicModels();
					updateCrossSectionModels();
					viewPointChanged();
				}
			}
			else m_GenerationNeeded = true;
		}
		else if(evtType == SliceChangeEvent.CUBE_CLEARED)
		{
			// Clearing cube 0 empties the annotation map; models are left until the next rebuild.
			if(evt.getCubeId() == 0) m_Annotations = new Hashtable <CView3d, CAnnotation> ();
		}
		
		else if(evtType == SliceChangeEvent.PANORAMIC_TYPE_CHANGE ||
						evtType == SliceChangeEvent.PANORAMIC_DISTANCE_CHANGE)
		{
			// Type and distance changes only notify listeners; no model is rebuilt.
			viewPointChanged();
		}
		else if(evtType == SliceChangeEvent.CENTRIC_VIEW_SLICE_CHANGED)
		{
			if(m_GenerationState) 
			{
				if(m_SliceController != null)
				{
					updateCrossSectionModels();
					viewPointChanged();
				}
			}
			else m_GenerationNeeded = true;
		}
	}
	
	/**
	 * Builds one event and hands it to each registered AnnotationChangeListener.
	 */
	protected void fireAnnotationChangeEvent(int evtType, String moduleKey)
	{
		AnnotationChangeEvent evt = new AnnotationChangeEvent(this, evtType, moduleKey);
		Object[] listeners        = m_EventListeners.getListenerList();
		// The listener array holds class and listener pairs; walking it from the end calls
		// later-registered listeners first.
		for (int i = listeners.length -2; i >=0; i-=2) 
		{
			if(listeners[i]==AnnotationChangeListener.class)
				((AnnotationChangeListener)listeners[i+1]).annotationChangePerformed(evt);
		}
	}
	
	
	
	/**
	 *  in centric view mode append
	 *  the centric view mode flag
	 *  the centric view angle
	 *  the centric view width
	 *  the centric view height
	 */
	protected LinkedList<ViewAttrib> createPlanarViewAttribs(int id, String moduleKey, int slice)
	{
		// The superclass list is extended in centric mode with attributes 56 to 59 under "CC"; 57,
		// the centric view angle, is what updateCrossSectionModels compares later.
		LinkedList <ViewAttrib> ret  =  super.createPlanarViewAttribs(id, moduleKey, slice);
		if(m_CentricViewMode)
		{
			// This sits inside the centric check, so the flag written is 1.
			ret.add(createViewAttrib(id, 56, "CC", m_CentricViewMode ? 1 : 0));
			ret.add(createViewAttrib(id, 57, "CC", m_SliceController.getCentricViewAngle()));
			ret.add(createViewAttrib(id, 58, "CC", m_SliceController.getCentricViewWidth()));
			ret.add(createViewAttrib(id, 59, "CC", m_SliceController.getCentricViewHeight()));
		}
		return ret;
	}
	
	
	/**
	 * Builds the attribute list stored with a panoramic annotation; the order of additions is
	 * kept.
	 */
	protected LinkedList<ViewAttrib> createPanoramaViewAttribs(int id, String moduleKey, int slice)
	{
		SliceView rmv                  = m_SliceController.getSliceView(moduleKey);
		LinkedList <ViewAttrib> vatt = new LinkedList <ViewAttrib> ();
		
		// Attribute 1 records the current panoramic id, later matched by updatePanoramicModels and
		// updateCrossSectionModels.
		vatt.add(createViewAttrib(id, 1, moduleKey, m_SliceController.getCurrentPanoramicId()));
		// Thickness and distance are rounded by m_DecimalFormat and parsed back, so the stored
		// doubles carry only the formatted precision.
		vatt.add(createViewAttrib(id, 4, moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getPanoramicThickness())).doubleValue()));
		vatt.add(createViewAttrib(id, 2, moduleKey, m_SliceController.getDataRangeMin()));
		vatt.add(createViewAttrib(id, 3, moduleKey, m_SliceController.getDataRangeMax()));
		vatt.add(createViewAttrib(id, 8, moduleKey, slice));
		vatt.add(createViewAttrib(id, 5, moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getPanoramicDistance())).doubleValue()));
		vatt.add(createViewAttrib(id, 6, moduleKey, rmv.getGridPanelCnt()));
		vatt.add(createViewAttrib(id, 7, moduleKey, rmv.getGridRowCnt()));
		
		return vatt;
	}
	 
	/**
	 * Builds the attribute list stored with a cross-section annotation; the cross angle goes in
	 * attribute 23 and the ray distance in attribute 5, which updateCrossSectionModels reads back.
	 */
	protected LinkedList<ViewAttrib> createCrossSectionViewAttribs(int id, String moduleKey, double cross_angle)
	{
		SliceView rmv                  = m_SliceController.getSliceView(moduleKey);
		LinkedList <ViewAttrib> vatt = new LinkedList <ViewAttrib> ();
		
		vatt.add(createViewAttrib(id, 1,  moduleKey, m_SliceController.getCurrentPanoramicId()));
		// The passed slice value is stored as the cross angle and becomes zrot when the model is
		// rebuilt.
		vatt.add(createViewAttrib(id, 23, moduleKey, cross_angle));
		vatt.add(createViewAttrib(id, 4,  moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getThickness("CC"))).doubleValue()));
		vatt.add(createViewAttrib(id, 5,  moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getDistance("CC"))).doubleValue()));
		vatt.add(createViewAttrib(id, 9,  moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getSectionWidth(moduleKey))).doubleValue()));
		vatt.add(createViewAttrib(id, 2,  moduleKey, m_SliceController.getDataRangeMin()));
		vatt.add(createViewAttrib(id, 3,  moduleKey, m_SliceController.getDataRangeMax()));
		vatt.add(createViewAttrib(id, 6,  moduleKey, rmv.getGridPanelCnt()));
		vatt.add(createViewAttrib(id, 7,  moduleKey, rmv.getGridRowCnt()));
		vatt.add(createViewAttrib(id, 24, moduleKey, m_SliceController.getCurrentSlice("CC")));
		vatt.add(createViewAttrib(id, 25, moduleKey, m_FullArcMode ? 1 : 0));
		vatt.add(createViewAttrib(id, 60, moduleKey, m_ShowTangentMode ? 1 : 0));
		
		if(m_CentricViewMode)
		{
			vatt.add(createViewAttrib(id, 56, "CC", m_CentricViewMode ? 1 : 0));
			vatt.add(createViewAttrib(id, 57, "CC", m_SliceController.getCentricViewAngle()));
			vatt.add(createViewAttrib(id, 58, "CC", m_SliceController.getCentricViewWidth()));
			vatt.add(createViewAttrib(id, 59, "CC", m_SliceController.getCentricViewHeight()));
		}
		return vatt;
	}
}
