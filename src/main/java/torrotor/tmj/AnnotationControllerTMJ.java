/*
 * Keeps 2D length, angle, text and ROI overlays for axial and cross-sectional TMJ views in step
 * with the 3D annotations stored on the image. In one direction, setAnnotations and the slice and
 * action-mode listeners call updatePlanarModels and updateSectionModels. These clear the
 * per-module storages, filter the annotation map by view orientation and slice, and hand each
 * match to convertTo2D, which projects it onto the 2D plane. In the other direction, the store and
 * update methods push an edited 2D object through convertTo3D into a CAnnotation plus a view
 * object on the image controller. m_GenerationState gates most rebuilds, m_GenerationNeeded
 * records the ones skipped while it is off, and listeners learn of changes through
 * fireAnnotationChangeEvent.
 */
package torrotor.tmj;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import javax.vecmath.Point2i;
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
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.Label2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.Text2D;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * Extends the base class for the handling of annotations in TMJs.
 */
public class AnnotationControllerTMJ
	extends AnnotationController
		implements SliceChangeListener, ActionModeChangeListener { 
	
	/**
	 * Same controller the base class receives, kept with its TMJ type so section geometry
	 * (getSection, getSectionWidth, getEndPoints, getCrossingKey) can be queried.
	 */
	private SliceControllerTMJ m_SliceController;
	/**
	 * While false, rebuild requests are postponed instead of run; switched by GENERATION_STATE and
	 * FULL_PRINT action-mode events, and true from construction.
	 */
	private boolean m_GenerationState = true;
	/**
	 * Set when a rebuild or viewpoint event was skipped because generation was off;
	 * actionModeChangePerformed runs the catch-up rebuild and clears it once generation is
	 * switched back on.
	 */
	private boolean m_GenerationNeeded = false;
	
	public AnnotationControllerTMJ(
			ImageController imgController, SliceControllerTMJ slcController, String key) {
		super(imgController, slcController, key);
		// The first panoramic orientation of the image controller becomes m_Orientation, whose
		// rotation, base vectors and centre every projection and alignment test below depends on.
		m_Orientation = m_ImageController.getPanoramicOrientations()[0];
		m_SliceController = slcController;
	}
	
	private Vector<Point3d> convertVertices(LinkedList<AnnotationVertex> l) {
		Vector<Point3d> pnts = new Vector<Point3d>();
		for (
				Iterator<AnnotationVertex> iter = l.iterator();
				iter.hasNext();) {
			AnnotationVertex vertex = iter.next();
			Point3d pnt = new Point3d();
			pnt.set(vertex.getX() / 1000d, vertex.getY() / 1000d, vertex.getZ() / 1000d);
			pnts.add(pnt);
		}
		return pnts;
	}

	/**
	 * Converts a view point annotation build for the given 3D module to a 2D section annotation.
	 * @param mKey Identifies the 3D module, for which the annotation was build.
	 * @param sliceNbr Defines the slice value in the volume grid.
	 * @param cAnn Determines the CAnnotation object to convert.
	 * @param val Defines a String, which carries the annotation value.
	 * @param changeSign Mirrors the horizontal section position when set.
	 */
	protected boolean convertTo2D(
			String mKey, double sliceNbr, CAnnotation cAnn, String val, boolean changeSign) {
		boolean success = false;
		int annType = cAnn.getAnnotation().getAnnotationType();
		int annID = cAnn.getAnnotationNumber();
		// Raw vertex list; vertex coordinates are kept scaled by 1000, so each use below divides
		// by 1000d (12345 becomes 12.345).
		LinkedList l = cAnn.getVertices();
		
		AnnotationVertex av = null;
		Point3d pnt3D = null, lbl = null;
		int panels = 0, rows = 0;
		
		// Axial targets use the oriented volume's width and height across DIR_Z as panel and row
		// counts; rows is recomputed the same way for sections, and panels is only used on the
		// axial branch.
		if (Constant3D.axialModule(mKey)) {
			panels = m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_Z));
			rows = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
		}
		// Keys accepted by crossSecOfThisModule with "T" are handled first; because of the else,
		// such a key never reaches the axial branch even if axialModule would also accept it.
		if (Constant3D.crossSecOfThisModule(mKey, "T")) {
			// Section geometry for the slice rounded to the nearest integer (4.5 gives 5):
			// corners[0] is the origin o, corners[1] fixes the horizontal direction s and
			// corners[2] the direction t.
			Vec3[] corners = m_SliceController.getSection((int)(sliceNbr + 0.5), mKey);
			rows = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
			double sectWidth = m_SliceController.getSectionWidth(mKey);
			Vec3 o = corners[0];
			Vec3 s = corners[1];
			Vec3 t = corners[2];
			Vec3 sDir = s.sub(o);
			// Unit vector along the section's horizontal axis; the 2D x coordinate of a point is
			// its signed distance along this axis.
			Vec3 sVec = sDir.scale(1d / sDir.len());
			Vec3 tVec = t.sub(o);
			tVec.scale(1d / tVec.len());
			// The zero of the 2D x axis lies half a section width before o along sVec, so with
			// sectWidth 120 a point at o gets x = 60; convertTo3D rebuilds the same origin to
			// reverse this.
			Vec3 x0VecP = sVec.scale(-0.5d * sectWidth);
			Vec3 x0TranslVec = o.add(x0VecP);
			Vec3 pVec;
			Point3d pnt;
			Vec3 x0TranslVecP;
			int x = 0;
					
			
			// Type 20 is the type storeLength and updateLength write; it is rebuilt as a Length2D
			// whose width is the rounded section width and whose height is the row count.
			if (annType == 20) {
				Vector<Point3d> labels = convertLabels(cAnn);	
				
				// create new 2D annotation
				Length2D l2D = new Length2D(m_Stroke,  cAnn.getColor(), true, 
						m_ImageController.getPixelSizeMM(), mKey);
				l2D.setDataDimensions((int)(sectWidth + 0.5d), rows, -1);
		
				Label2D lbl2D = null;
				// store control points on the view plane and add control points to the new annotation object
				for (int i = 0; i < l.size(); i++) {
					av = (AnnotationVertex)l.get(i);
					pnt = new Point3d(av.getX() / 1000d, av.getY() / 1000d, av.getZ() / 1000d);
					// Undoes the orientation's rotation so z is the vertical section axis;
					// convertTo3D applies rotatePnt for the return trip.
					if (m_Orientation.rotationSet())
						pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
					
					// get label position in 3D
					if (labels != null && labels.size() > i) {
						lbl = labels.get(i);
						if (m_Orientation.rotationSet())
							lbl = m_Orientation.getRotationMatrix().unrotatePnt(lbl);
						
						lbl2D = new Label2D(Label2D.LENGTH, i, mKey);
						// Only the horizontal position is projected: z is dropped from the
						// distance to the x origin and reused unchanged as the 2D y coordinate.
						pVec = new Vec3(lbl.x, lbl.y, 0d);
						x0TranslVecP = pVec.sub(x0TranslVec);
						// An angle above 1 between sVec and the offset puts the point on the
						// negative side of the origin. Rounding is half away from zero: offset
						// length 2.6 gives 3 or -3, length 2.3 gives 2 or -2.
						if (sVec.angle(x0TranslVecP) > 1.d)
							x = (int)(-1d * x0TranslVecP.len() - 0.5d);
						else
							x = (int)(x0TranslVecP.len() + 0.5d);
						// Flips the position within the section: with sectWidth 120, x = 20 is
						// placed at 100.
						if (changeSign) // view from the back of the cube, no mirroring
							lbl2D.set(sectWidth - x, lbl.z); 
						else
							lbl2D.set(x, lbl.z);
						
					}
					// Same signed, rounded distance as for the label, now computed for the vertex
					// itself.
					pVec = new Vec3(pnt.x, pnt.y, 0d);
					x0TranslVecP = pVec.sub(x0TranslVec);
					if (sVec.angle(x0TranslVecP) > 1d)
						x = (int)(-1d * x0TranslVecP.len() - 0.5d);
					else
						x = (int)(x0TranslVecP.len() + 0.5d);
					
					if (changeSign) // view from the back of the cube, no mirroring
						l2D.addPoint(sectWidth - x, pnt.z, lbl2D);
					else
						l2D.addPoint(x, pnt.z, lbl2D);
				}
				// Label positions are recomputed only after every point is in. Then the slice, the
				// annotation number (which updateLength uses to find the view again) and the edit
				// colour are attached before the object joins this module's length storage.
				l2D.updateLabelPositions();	
				l2D.setSlice(sliceNbr);
				l2D.setAnnotationNumber(annID);
				l2D.setEditColor(m_EditColor);
				l2D.finish();
				m_LengthStorage.get(mKey).add(l2D);
			}
			else 
				if (annType == 21) {
					// crate new 2D annotation
					Vector<Point3d> labels = convertLabels(cAnn);	
					// Angles get at most one label, index 1, built from the first label position
					// and passed with every point.
					Label2D lbl2D = null;
					if (labels != null && labels.size() != 0) {
						// get label position in 3D
						lbl = labels.get(0);
						if (m_Orientation.rotationSet())
							lbl = m_Orientation.getRotationMatrix().unrotatePnt(lbl);
						lbl2D = new Label2D(Label2D.ANGLE, 1, mKey);
						pVec = new Vec3(lbl.x, lbl.y, 0d);
						x0TranslVecP = pVec.sub(x0TranslVec);
						if (sVec.angle(x0TranslVecP) > 1d) 
							x = (int)(-1d * x0TranslVecP.len() - 0.5d);
						else
							x = (int)(x0TranslVecP.len() + 0.5d);
						
						if (changeSign) // view from the back of the cube, no mirroring
							lbl2D.set(sectWidth - x, lbl.z); 
						else
							lbl2D.set(x, lbl.z);
					}
					Angle2D a2D = new Angle2D(
							m_Stroke,  cAnn.getColor(), true, m_ImageController.getPixelSizeMM(), mKey);
					a2D.setDataDimensions((int)(sectWidth + 0.5d), rows, -1);

					// store control points on the view plane and add control points to the new annotation object
					for (int i = 0; i < l.size(); i++) {
						av = (AnnotationVertex)l.get(i);
						pnt = new Point3d(av.getX() / 1000d, av.getY() / 1000d, av.getZ() / 1000d);
						if (m_Orientation.rotationSet())
							pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
					
						pVec = new Vec3(pnt.x, pnt.y, 0d);
						x0TranslVecP = pVec.sub(x0TranslVec);
						if (sVec.angle(x0TranslVecP) > 1d)
							x = (int)(-1d * x0TranslVecP.len() - 0.5d);
						else
							x = (int)(x0TranslVecP.len() + 0.5d);
						
						if (changeSign) // view from the back of the cube, no mirroring
							a2D.addPoint(sectWidth - x, pnt.z, lbl2D);
						else
							a2D.addPoint(x, pnt.z, lbl2D);
					}
					a2D.updateLabelPositions();
					a2D.setSlice(sliceNbr);
					a2D.setAnnotationNumber(annID);
					a2D.setEditColor(m_EditColor);
					m_AngleStorage.get(mKey).add(a2D);
				}
				else
					if (annType == 16 || annType == 15) {
						// crate new 2D annotation
						Vector<Point3d> labels = convertLabels(cAnn);	
						// ROIs get one TEXT label with index 0 from the first label position; the
						// loop below attaches it to the first point only.
						Label2D lbl2D = null;
						if (labels != null && labels.size() != 0) {
							// create marker on image for annotation description
							// get label position in 3D
							lbl = labels.get(0);	
							if (m_Orientation.rotationSet())
								lbl = m_Orientation.getRotationMatrix().unrotatePnt(lbl);
							lbl2D = new Label2D(Label2D.TEXT, 0, mKey);
							pVec = new Vec3(lbl.x, lbl.y, 0d);
							x0TranslVecP = pVec.sub(x0TranslVec);
							if (sVec.angle(x0TranslVecP) > 1d)
								x = (int)(-1d * x0TranslVecP.len() - 0.5d);
							else
								x = (int)(x0TranslVecP.len() + 0.5d);
								
							if (changeSign) // view from the back of the cube, no mirroring
								lbl2D.set(sectWidth - x, lbl.z); 
							else
								lbl2D.set(x, lbl.z);
						}
						// Annotation type 16 becomes ROI subtype 7 and 15 becomes 8; storeROI and
						// updateROI map 7 back to 16 and anything else to 15.
						ROI2D roi2D = new ROI2D(
								m_Stroke, cAnn.getColor(), true, m_ImageController.getPixelSizeMM(), mKey,
								(annType == 16) ? 7 : 8);
						roi2D.setDataDimensions((int)(sectWidth + 0.5d), rows, -1);

						// Only every second vertex is used: a list of six vertices yields points
						// from indices 0, 2 and 4.
						for (int i = 0; i < l.size(); i+=2) {
							av = (AnnotationVertex)l.get(i);
							pnt = new Point3d(av.getX() / 1000d, av.getY() / 1000d, av.getZ() / 1000d);
							if (m_Orientation.rotationSet())
								pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
		
							pVec = new Vec3(pnt.x, pnt.y, 0d);
							x0TranslVecP = pVec.sub(x0TranslVec);
							if (sVec.angle(x0TranslVecP) > 1d)							
								x = (int)(-1d * x0TranslVecP.len() - 0.5d);
							else
								x = (int)(x0TranslVecP.len() + 0.5d);
							
							if (changeSign) // view from the back of the cube, no mirroring
								roi2D.addPoint(sectWidth - x, pnt.z, (i == 0) ? lbl2D : null);
							else
								roi2D.addPoint(x, pnt.z, (i == 0) ? lbl2D : null);			
						}
						roi2D.updateLabelPositions();
						roi2D.setSlice(sliceNbr);
						roi2D.setAnnotationNumber(annID);
						roi2D.setEditColor(m_EditColor);
						// val must hold at least four tokens separated by single tabs or spaces,
						// two decimals then two integers; "101.5 12.25 40 300" sets 101.5, 12.25,
						// 40 and 300. Fewer tokens throw ArrayIndexOutOfBoundsException, and
						// unparsable ones throw NumberFormatException.
						String[] stats = val.split("[\t ]");
						roi2D.setStatistics(
								Double.valueOf(stats[0]), Double.valueOf(stats[1]),
								Integer.valueOf(stats[2]), Integer.valueOf(stats[3]));
						m_2DROIStorage.get(mKey).add(roi2D);
					}
					else
						if (annType == 2 || annType == 11) {
							// crate new 2D annotation
							Vector<Point3d> labels = convertLabels(cAnn);	
							Label2D lbl2D = null;
							if (labels != null && labels.size() != 0) {
								// get label position in 3D
								lbl = labels.get(0);	
								if (m_Orientation.rotationSet())
									lbl = m_Orientation.getRotationMatrix().unrotatePnt(lbl);
								// Text annotations get one TEXT label with index 1.
								lbl2D = new Label2D(Label2D.TEXT, 1, mKey);
								pVec = new Vec3(lbl.x, lbl.y, 0d);
								x0TranslVecP = pVec.sub(x0TranslVec);
								if (sVec.angle(x0TranslVecP) > 1d)
									x = (int)(-1d * x0TranslVecP.len() - 0.5d);
								else
									x = (int)(x0TranslVecP.len() + 0.5d);
									
								if (changeSign) // view from the back of the cube, no mirroring
									lbl2D.set(sectWidth - x, lbl.z); 
								else
									lbl2D.set(x, lbl.z);
							}
							// Type 11 becomes text subtype 5 and 2 becomes 6; storeText and
							// updateText map 5 back to 11 and anything else to 2.
							Text2D t2D = new Text2D(
									m_Stroke, cAnn.getColor(), true, m_ImageController.getPixelSizeMM(), mKey,
									(annType == 11) ? 5 : 6);
							t2D.setDataDimensions((int)(sectWidth + 0.5d), rows, -1);
							
							// A text is anchored at a single point, read from the annotation's
							// first point rather than the vertex list and scaled back from
							// thousandths.
							pnt = new Point3d(cAnn.getX1(1d) / 1000d, cAnn.getY1(1d) / 1000d, cAnn.getZ1(1d) / 1000d);
							if (m_Orientation.rotationSet())
								pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
							
							pVec = new Vec3(pnt.x, pnt.y, 0d);
							x0TranslVecP = pVec.sub(x0TranslVec);
							if (sVec.angle(x0TranslVecP) > 1d)
								x = (int)(-1d * x0TranslVecP.len() - 0.5d);
							else
								x = (int)(x0TranslVecP.len() + 0.5d);
							
							if (changeSign) // view from the back of the cube, no mirroring
								t2D.addPoint(sectWidth - x, pnt.z, lbl2D);
							else
								t2D.addPoint(x, pnt.z, lbl2D);
							t2D.updateLabelPositions();
							t2D.setSlice(sliceNbr);
							t2D.setAnnotationNumber(annID);
							t2D.setEditColor(m_EditColor);
							// val becomes the displayed text; the rebuild methods pass the third
							// colon-separated field of the view name here.
							t2D.setValue(val);
							m_TextStorage.get(mKey).add(t2D);
						}
			

		}
		else
			if (Constant3D.axialModule(mKey)) {
					// Axial views need no section geometry: the unrotated x and y become 2D
					// coordinates directly, z is dropped, and the panel and row counts serve as
					// data dimensions.
					if (annType == 20) {
						Vector<Point3d> labels = convertLabels(cAnn);	
							
						// crate new 2D annotation
						Length2D l2D = new Length2D(m_Stroke,  cAnn.getColor(), true, 
								m_ImageController.getPixelSizeMM(), mKey);
						l2D.setDataDimensions(panels, rows, -1);
				
						Label2D lbl2D = null;
						// store control points on the view plane and add control points to the new annotation object
						for (int i = 0; i < l.size(); i++) {
							av = (AnnotationVertex)l.get(i);
							pnt3D = new Point3d(av.getX() / 1000d, av.getY() / 1000d, av.getZ() / 1000d);
							if (m_Orientation.rotationSet())
								pnt3D = m_Orientation.getRotationMatrix().unrotatePnt(pnt3D);
						
							// Labels pair with vertices by index as in the section branch, here
							// placed at their unrotated x and y.
							if (labels != null && labels.size() > i) {
								lbl = labels.get(i);
								if (m_Orientation.rotationSet())
									lbl = m_Orientation.getRotationMatrix().unrotatePnt(lbl);
							
								lbl2D = new Label2D(Label2D.LENGTH, i, mKey);
								if (Constant3D.axialModule(mKey))
									lbl2D.set(lbl.x, lbl.y);
							}
							
							if (Constant3D.axialModule(mKey))
								l2D.addPoint(pnt3D.x, pnt3D.y, lbl2D);
						}
						l2D.updateLabelPositions();	
						l2D.setSlice(sliceNbr);
						l2D.setAnnotationNumber(annID);
						l2D.setEditColor(m_EditColor);
						l2D.finish();
						m_LengthStorage.get(mKey).add(l2D);
					}
					else
						if (annType == 21) {
							// crate new 2D annotation
							Vector<Point3d> labels = convertLabels(cAnn);	
							Label2D lbl2D = null;
							if (labels != null && labels.size() != 0) {
								// get label position in 3D
								lbl = labels.get(0);
								if (m_Orientation.rotationSet())
									lbl = m_Orientation.getRotationMatrix().unrotatePnt(lbl);
								lbl2D = new Label2D(Label2D.ANGLE, 1, mKey);

								if (Constant3D.axialModule(mKey))
									lbl2D.set(lbl.x, lbl.y);
							}
							Angle2D a2D = new Angle2D(
									m_Stroke,  cAnn.getColor(), true, m_ImageController.getPixelSizeMM(), mKey);
							a2D.setDataDimensions(panels, rows, -1);
		
							// store control points on the view plane and add control points to the new annotation object
							for (int i = 0; i < l.size(); i++) {
								av = (AnnotationVertex)l.get(i);
								pnt3D = new Point3d(av.getX() / 1000d, av.getY() / 1000d, av.getZ() / 1000d);
								if (m_Orientation.rotationSet())
									pnt3D = m_Orientation.getRotationMatrix().unrotatePnt(pnt3D);
							
								
								if (Constant3D.axialModule(mKey))
									a2D.addPoint(pnt3D.x, pnt3D.y, lbl2D);
							}
							a2D.updateLabelPositions();
							a2D.setSlice(sliceNbr);
							a2D.setAnnotationNumber(annID);
							a2D.setEditColor(m_EditColor);
							m_AngleStorage.get(mKey).add(a2D);
						}
						else
							if (annType == 16 || annType == 15) {
								// crate new 2D annotation
								Vector<Point3d> labels = convertLabels(cAnn);	
								Label2D lbl2D = null;
								if (labels != null && labels.size() != 0) {
									// create marker on image for annotation description
									// get label position in 3D
									lbl = labels.get(0);	
									if (m_Orientation.rotationSet())
										lbl = m_Orientation.getRotationMatrix().unrotatePnt(lbl);
									lbl2D = new Label2D(Label2D.TEXT, 0, mKey);
									if (Constant3D.axialModule(mKey))
										lbl2D.set(lbl.x, lbl.y); 
								}
								ROI2D roi2D = new ROI2D(
										m_Stroke, cAnn.getColor(), true, m_ImageController.getPixelSizeMM(), mKey,
										(annType == 16) ? 7 : 8);
								roi2D.setDataDimensions(panels, rows, -1);
		
								// Every second vertex again, with the label attached to the first
								// point only.
								for (int i = 0; i < l.size(); i+=2) {
									av = (AnnotationVertex)l.get(i);
									pnt3D = new Point3d(av.getX() / 1000d, av.getY() / 1000d, av.getZ() / 1000d);
									if (m_Orientation.rotationSet())
										pnt3D = m_Orientation.getRotationMatrix().unrotatePnt(pnt3D);
				
									if (Constant3D.axialModule(mKey))
										roi2D.addPoint(pnt3D.x, pnt3D.y, (i == 0) ? lbl2D : null);
								}
								roi2D.updateLabelPositions();
								roi2D.setSlice(sliceNbr);
								roi2D.setAnnotationNumber(annID);
								roi2D.setEditColor(m_EditColor);
								// Same four-token statistics string as in the section branch, with
								// the same exceptions on short or malformed input.
								String[] stats = val.split("[\t ]");
								roi2D.setStatistics(
										Double.valueOf(stats[0]), Double.valueOf(stats[1]),
										Integer.valueOf(stats[2]), Integer.valueOf(stats[3]));
								m_2DROIStorage.get(mKey).add(roi2D);
							}
							else
								if (annType == 2 || annType == 11) {
									// crate new 2D annotation
									Vector<Point3d> labels = convertLabels(cAnn);	
									Label2D lbl2D = null;
									if (labels != null && labels.size() != 0) {
										// get label position in 3D
										lbl = labels.get(0);	
										if (m_Orientation.rotationSet())
											lbl = m_Orientation.getRotationMatrix().unrotatePnt(lbl);
										lbl2D = new Label2D(Label2D.TEXT, 1, mKey);
										if (Constant3D.axialModule(mKey))
											lbl2D.set(lbl.x, lbl.y); 
									}
									Text2D t2D = new Text2D(
											m_Stroke, cAnn.getColor(), true, m_ImageController.getPixelSizeMM(), mKey,
											(annType == 11) ? 5 : 6);
									t2D.setDataDimensions(panels, rows, -1);
									
									// Single anchor point from the annotation's first point,
									// projected by dropping z.
									pnt3D = new Point3d(cAnn.getX1(1d) / 1000d, cAnn.getY1(1d) / 1000d, cAnn.getZ1(1d) / 1000d);
									if (m_Orientation.rotationSet())
										pnt3D = m_Orientation.getRotationMatrix().unrotatePnt(pnt3D);
									
									if (Constant3D.axialModule(mKey))
										t2D.addPoint(pnt3D.x, pnt3D.y, lbl2D);
									t2D.updateLabelPositions();
									t2D.setSlice(sliceNbr);
									t2D.setAnnotationNumber(annID);
									t2D.setEditColor(m_EditColor);
									t2D.setValue(val);
									m_TextStorage.get(mKey).add(t2D);
								}
				
			}
	return success;
	}
	
	/**
	 * Reverses convertTo2D's projection for 2D points of module mKey on slice sliceNbr, giving one
	 * rotated 3D point per source point in the same order. The results are in plain units;
	 * storeText does its own scaling by 1000.
	 */
	protected Point3d[] convertTo3D(Vector<Point3d> src, String mKey, double sliceNbr) {
		Point3d[] dstPnts = new Point3d[src.size()];
		Vec3 x0TranslVec;
		Point3d pnt, p;
		Vec3 pVec;
		
		if (Constant3D.axialModule(mKey))
			for (int i = 0;  i < src.size(); i++) {
				p = src.get(i);
				// Axial: the 2D point keeps x and y and takes the slice number as z before the
				// orientation's rotation is reapplied, so (40, 25) on slice 12 becomes (40, 25,
				// 12) before rotating.
				p = new Point3d(p.x, p.y, sliceNbr);
				if (m_Orientation.rotationSet())
					p = m_Orientation.getRotationMatrix().rotatePnt(p);
				dstPnts[i] = p;
			}
		else {
			Vec3[] corners = m_SliceController.getSection((int)(sliceNbr + 0.5), mKey);
			double originalWidth = m_SliceController.getSectionWidth(mKey);
			Vec3 o = corners[0];
			Vec3 s = corners[1];
			Vec3 t = corners[2];
			Vec3 sDir = s.sub(o);
			Vec3 sVec = sDir.scale(1d / sDir.len());
			Vec3 tVec = t.sub(o);
			tVec.scale(1d / tVec.len());
			Vec3 x0VecP = sVec.scale(-0.5d * originalWidth);
			// Rebuilds the x origin exactly as convertTo2D does, half the section width before o
			// along the section direction, using the rounded slice number.
			x0TranslVec = o.add(x0VecP);
		
			for (int i = 0;  i < src.size(); i++) {
				p = src.get(i);
				// Walks p.x along sVec from that origin for the horizontal position and uses p.y
				// as height; with width 120, a point at x = 60 lands back on o's x and y.
				pVec = x0TranslVec.add(sVec.scale(p.x));
				pnt = new Point3d(pVec.x, pVec.y, p.y);
				if (m_Orientation.rotationSet())
					pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);
				dstPnts[i] = pnt;
			}
		}
		return dstPnts;
	}
	
	/**
	 * Fires a viewpoint event for every module key, each one subject to the generation gate in
	 * viewPointChanged(String).
	 */
	public void viewPointChanged() {
		for (int i = 0; i < m_ModuleKeys.size(); i++) 
			viewPointChanged(m_ModuleKeys.get(i));
	}
	
	/**
	 * While generation is off, only the flag is set; when actionModeChangePerformed turns
	 * generation back on, a full rebuild and viewpoint pass replaces the skipped event.
	 */
	public void viewPointChanged(String key) {
		if (m_GenerationState)
			fireAnnotationChangeEvent(AnnotationChangeEvent.VIEWPOINT_CHANGED, key);
		else
			m_GenerationNeeded = true;
	}
	
	/**
	 * Replaces the whole annotation map, rebuilds axial overlays and then section overlays, and
	 * announces MODEL_CHANGED for each module key; this path runs whatever m_GenerationState is.
	 */
	public void setAnnotations(Hashtable<CView3d, CAnnotation> annotations) {
		m_Annotations = annotations;
		updatePlanarModels();
		updateSectionModels();
		for (int i = 0; i < m_ModuleKeys.size(); i++) 
			fireAnnotationChangeEvent(AnnotationChangeEvent.MODEL_CHANGED, m_ModuleKeys.get(i));
	}
	
	/**
	 * Rebuilds axial overlays. The four storages are reset to empty vectors for axial keys, then
	 * each annotation is converted to 2D if the second colon-separated field of its view name is
	 * an axial key and its view is aligned with the current orientation.
	 */
	protected void updatePlanarModels() {		
		// put only replaces values of keys already present, so the key set is not changed while it
		// is being iterated.
		Set<String> keys = m_AngleStorage.keySet();
		// clear angle cache
		for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
			String mKey = iter.next();
			if (Constant3D.axialModule(mKey))
				m_AngleStorage.put(mKey, new Vector());
		}
		
		// clear length cache
		keys = m_LengthStorage.keySet();
		for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
			String mKey = iter.next();
			if (Constant3D.axialModule(mKey))
				m_LengthStorage.put(mKey, new Vector());
		}
		
		// clear text description cache
		keys = m_TextStorage.keySet();
		for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
			String mKey = iter.next();
			if (Constant3D.axialModule(mKey))
				m_TextStorage.put(mKey, new Vector());
		}
		
		// clear ROI cache
		keys = m_2DROIStorage.keySet();
		for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
			String mKey = iter.next();
			if (Constant3D.axialModule(mKey))
				m_2DROIStorage.put(mKey, new Vector());
		}
		
		// Base axes and centre of the current orientation; a stored axis counts as aligned when
		// parallel accepts its cross product with the matching axis, which is zero for parallel
		// vectors.
		Vector3d oa = m_Orientation.getBaseVec(CubeOrientation.DIR_X);	
		Vector3d ob = m_Orientation.getBaseVec(CubeOrientation.DIR_Y);	
		Vector3d oc = m_Orientation.getBaseVec(CubeOrientation.DIR_Z);
		Vector3d oCent = m_Orientation.getCenter();	
		Vector3d a = new Vector3d();
		Vector3d b = new Vector3d();
		Vector3d c = new Vector3d();
		Vector3d aCross = new Vector3d();
		Vector3d bCross = new Vector3d();
		Vector3d cCross = new Vector3d();
		 
		Vector3d cent = new Vector3d();
		
		String mKey = null;
		String[] parts;
		String viewKey = null;
		CView3d view;
		View3d tmp;
		CAnnotation cAnn;
		boolean doUpdate = false;
		for (Enumeration<CView3d> viewIter = m_Annotations.keys(); viewIter.hasMoreElements();) {
			view = viewIter.nextElement();
			tmp = view.getView3d();
			cent.set(tmp.getCenterX(), tmp.getCenterY(), tmp.getCenterZ());
			// The store methods write view names as annotationNumber:moduleKey:..., so parts[1] is
			// the module key.
			parts = tmp.getViewName().split(":");
			mKey = parts[1];
			if (Constant3D.axialModule(mKey)) { 
				cAnn = m_Annotations.get(view);
				c.set(tmp.getBaseZX(), tmp.getBaseZY(), tmp.getBaseZZ());
				doUpdate = false;
				// ROIs (types 15 and 16) must match all three axes; other types only need the Z
				// axis aligned and the view centre on the same level as the orientation centre
				// according to sameLevel.
				if (cAnn.getType() == 15 || cAnn.getType() == 16) {
					b.set(tmp.getBaseYX(), tmp.getBaseYY(), tmp.getBaseYZ());
					a.set(tmp.getBaseXX(), tmp.getBaseXY(), tmp.getBaseXZ());
					aCross.cross(a, oa);
					bCross.cross(b, ob);
					cCross.cross(c, oc);
					if (parallel(aCross) && parallel(bCross) && parallel(cCross)) {
						// For ROIs, fields 3 to 6 are joined with spaces to form the statistics
						// string convertTo2D expects. With a name built by storeROI, such as
						// number:key:label 12.5 mm² :101.5:12.25:40:300, those fields are 101.5,
						// 12.25, 40 and 300, provided the label and value contain no colon.
						viewKey = parts[3] + " " + parts[4] + " " + parts[5] + " " + parts[6];
						doUpdate = true;
					}
				}
				else {
					cCross.cross(c, oc);
					if (parallel(cCross) && sameLevel(oc, cent, oCent)) {
						// For other types the third field is passed on; convertTo2D uses it as the
						// text of text annotations.
						viewKey = parts[2]; 
						doUpdate = true;
					}
				}
				// The stored view's sliceZ is the slice; the store methods set it from the current
				// TA slice.
				if (doUpdate)
					convertTo2D(mKey, tmp.getSliceZ(), cAnn, viewKey, false);
			}
		}
	}
	
	/**
	 * Rebuilds section overlays for keys accepted by crossSecOfThisModule with "T", after clearing
	 * their four storages. A stored annotation is shown only if all of these hold: its attributes
	 * place it on an existing section that fits the current spacing, its axes and centre match the
	 * orientation, and its section line matches the current one in direction and midpoint.
	 */
	private void updateSectionModels() {	
		Set<String> keys = m_AngleStorage.keySet();
		// clear angle cache
		for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
			String mKey = iter.next();
			if (Constant3D.crossSecOfThisModule(mKey, "T"))
				m_AngleStorage.put(mKey, new Vector());
		}
		
		// clear length cache
		keys = m_LengthStorage.keySet();
		for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
			String mKey = iter.next();
			if (Constant3D.crossSecOfThisModule(mKey, "T"))
				m_LengthStorage.put(mKey, new Vector());
		}
		
		// clear text description cache
		keys = m_TextStorage.keySet();
		for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
			String mKey = iter.next();
			if (Constant3D.crossSecOfThisModule(mKey, "T"))
				m_TextStorage.put(mKey, new Vector());
		}
		
		// clear ROI cache
		keys = m_2DROIStorage.keySet();
		for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
			String mKey = iter.next();
			if (Constant3D.crossSecOfThisModule(mKey, "T"))
				m_2DROIStorage.put(mKey, new Vector());
		}
		
		Vector3d oa = m_Orientation.getBaseVec(CubeOrientation.DIR_X);	
		Vector3d ob = m_Orientation.getBaseVec(CubeOrientation.DIR_Y);	
		Vector3d oc = m_Orientation.getBaseVec(CubeOrientation.DIR_Z);	
		Vector3d oCent = m_Orientation.getCenter();	
		Vector3d a = new Vector3d();
		Vector3d b = new Vector3d();
		Vector3d c = new Vector3d();
		Vector3d cent = new Vector3d();
		Vector3d aCross = new Vector3d();
		Vector3d bCross = new Vector3d();
		Vector3d cCross = new Vector3d();
		Vector3d centCross = new Vector3d();
		
		double pixelSize = m_SliceController.getPixelSize();
		int sections = 0;
		int sliceNbr = 0;
		int sliceDist = 0;
		int clippedSliceDist = 0;
		
		String mKey = null;
		String[] parts;
		String[] endParts;
		Vec3 m1 = new Vec3();
		Vec3 m2 = new Vec3();
		Vec3 s1 = new Vec3();
		Point2i start = null;
		Point2i end = null;
		Vec3 t = new Vec3();
		Vec3 startDir;
		Vec3 endDir;
		
		String viewKey;
		CView3d view;
		View3d tmp;
		CAnnotation cAnn;
		for (Enumeration<CView3d> viewIter = m_Annotations.keys(); viewIter.hasMoreElements();) {
			view = viewIter.nextElement();
			// consider Annotations only
			if (!(view.getViewAttributes().size() > 0)) continue;
			tmp = view.getView3d();
			parts = tmp.getViewName().split(":");
			mKey = parts[1];
			if (Constant3D.crossSecOfThisModule(mKey, "T")) {
				sections = m_SliceController.getSectionCnt(mKey);
				// Attribute 8 holds the slice as an offset from the middle section, as
				// createCrossSectionViewAttribs writes it; with 21 sections and offset -3 this
				// gives 10 - 3 = 7.
				sliceNbr = sections / 2 + view.getViewAttribute(8, mKey).getIntValue();
				if (sliceNbr < 0 || sliceNbr >= sections) continue; // only show annotations created in the section range
				
				// calculate number of sections between slices even when distance or thickness has been clipped
				sliceDist = (int)Math.rint(m_SliceController.getDistance(mKey) / pixelSize + 0.5d);
				clippedSliceDist = (int)Math.rint(view.getViewAttribute(
						5, mKey).getDoubleValue() / pixelSize + 0.5d);
				// Worked example: sliceNbr 3 with stored spacing 4 and current spacing 2 gives 12
				// % 2 = 0, so the annotation is kept; with current spacing 5 it gives 12 % 5 = 2,
				// so it is skipped.
				if (sliceNbr * clippedSliceDist % sliceDist != 0) continue; // only show annotations on certain sections
				cAnn = m_Annotations.get(view);
				tmp = view.getView3d();
				a.set(tmp.getBaseXX(), tmp.getBaseXY(), tmp.getBaseXZ());
				b.set(tmp.getBaseYX(), tmp.getBaseYY(), tmp.getBaseYZ());
				c.set(tmp.getBaseZX(), tmp.getBaseZY(), tmp.getBaseZZ());
				cent.set(tmp.getCenterX(), tmp.getCenterY(), tmp.getCenterZ());
				aCross.cross(a, oa);
				bCross.cross(b, ob);
				cCross.cross(c, oc);
				// Besides the three axes, the view centre must pass parallel against the
				// orientation centre, tested through their cross product.
				centCross.cross(cent, oCent);
			
				if (!parallel(aCross) || !parallel(bCross) || !parallel(cCross) || !parallel(centCross))
					continue;
				// Without a current section line nothing can be matched for this module.
				double[] endPoints = m_SliceController.getEndPoints(mKey);
				if (endPoints == null) continue;
				m1.set(endPoints[0], endPoints[1], 0d);
				m2.set(endPoints[2], endPoints[3], 0d);
				t = m1.sub(m2);
				// Midpoint of the current section line, halved and truncated to integers.
				// Endpoints (10, 20) and (30, 40) give midpoint (20, 30) and start (10, 15).
				// Because of the halving, midpoints 20.3 and 21.2 both map to 10.
				s1 = m2.add(t.scale(0.5d));
				start = new Point2i((int)(s1.x + 0.5d) / 2, (int)(s1.y + 0.5d) / 2);
				startDir = t.scale(1d / t.len());
				// Attribute 10 holds the section line saved with the annotation as four
				// colon-separated numbers, read under the same key choice
				// createCrossSectionViewAttribs uses when writing it.
				endParts = view.getViewAttribute(10, 
						mKey.startsWith("P") ? mKey : m_SliceController.getCrossingKey(mKey)).getStringValue().split(":");
				m1.set(Double.valueOf(endParts[0]), Double.valueOf(endParts[1]), 0d);
				m2.set(Double.valueOf(endParts[2]), Double.valueOf(endParts[3]), 0d);
				t = m1.sub(m2);
				s1 = m2.add(t.scale(0.5d));
				end = new Point2i((int)(s1.x + 0.5d) / 2, (int)(s1.y + 0.5d) / 2);
				endDir = t.scale(1d / t.len());
				Vector3d t1 = new Vector3d(startDir.x, startDir.y, startDir.z);
				Vector3d t2 = new Vector3d(endDir.x, endDir.y, endDir.z);
				Vector3d t3 = new Vector3d();
				t3.cross(t1, t2);
				// The annotation is skipped unless parallel accepts the cross product of the two
				// line directions and both lines share the halved midpoint.
				if (!parallel(t3) || !start.equals(end))
					continue;
				 
				// Statistics fields for ROIs and the third field otherwise, chosen as in
				// updatePlanarModels.
				viewKey = (cAnn.getType() == 15 ||
						cAnn.getType() == 16) ? parts[3] + " " + parts[4] + " " + parts[5] + " " + parts[6]:
						parts[2];
				// If no attribute 9 is stored under "PAR" for keys ending in R, or under "PAL" for
				// all other keys, x positions are flipped within the section width.
				ViewAttrib tmpAttrib = view.getViewAttribute(9,  mKey.endsWith("R") ? "PAR" : "PAL");
				boolean orientSwitch = false;
				if (tmpAttrib == null)
					orientSwitch = true;
				convertTo2D(mKey, sliceNbr, cAnn, viewKey, orientSwitch);
			}
		}
	}
	
	/**
	 * Commits the length being drawn. With fewer than two control points it is removed from its
	 * storage. Otherwise, unless it is already stored or finish() returns true, it becomes a
	 * type-20 CAnnotation on the image plus a type-4 view object whose name and attributes let the
	 * rebuild methods place it again, and event 2 is fired for its module.
	 */
	public void storeLength() {
		if (m_CurrentLength == null) return;
		
		CAnnotation ann;
		CView3d view;
		
		String valueStr;
		String mKey = m_CurrentLength.getModuleKey();
		// if current 2D annotation is semi-finished, delete it
		if (m_CurrentLength.getCtrlPnts().size() < 2)
			m_LengthStorage.get(mKey).remove(m_CurrentLength);
		else {
			if (m_CurrentLength.stored()) return;
			if (m_CurrentLength.finish()) return;
			// Control points and label positions go through convertTo3D with the same slice, so
			// both are rotated back into the volume frame.
			Point3d[] vertices = convertTo3D(m_CurrentLength.getCtrlPnts(), m_CurrentLength.getModuleKey(), m_CurrentLength.getSlice());
			Point3d[] labelPoses = convertTo3D(m_CurrentLength.getLabelPositions(), m_CurrentLength.getModuleKey(), m_CurrentLength.getSlice());
			
			ann = new CAnnotation(m_ImageController.getCImage().getImageID(), 20);
			ann.setColor(m_CurrentLength.getColor());	
			addPoints(ann, vertices);
			addLabels(ann, labelPoses);
			
			// add annotation to image
			m_ImageController.getCImage().addAnnotation(ann);	
			// The number the image assigns is copied back so that a later updateLength can find
			// the view whose annotation has this number.
			m_CurrentLength.setAnnotationNumber(ann.getAnnotationNumber());
			m_SliceController.getSliceView(mKey);
			LinkedList vAttribs = new LinkedList();
						
			if (Constant3D.axialModule(mKey)) {  // active view is 2D axial section
				// The name starts with the annotation number and module key, the fields the
				// rebuild methods split on colons; axial views record only the current TA
				// thickness as attribute 4, with view ID 0.
				valueStr = ann.getAnnotationNumber() + ":" + mKey + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue() + " " + "mm";
				// before this annotation could be stored the thickness could have been modified
				// so get the current value of the section thickness
				// now, add the attributes to the view
				vAttribs.add(createViewAttrib(
						0, 4, mKey, Double.valueOf(m_DecimalFormat.format(
								m_SliceController.getThickness("TA")))));
			}
			else { // active view is 2D section
				valueStr = ann.getAnnotationNumber() + ":" + mKey + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue() + " " + "mm";
				// Section views record the full attribute set, including the section line, slice
				// offset and spacing that updateSectionModels checks.
				vAttribs = createCrossSectionViewAttribs(
						0, mKey, (int)(m_CurrentLength.getSlice() + 0.5d));
			}
		
			// add 3D view object to image
			view = m_Orientation.getView(null);
			// SliceX and SliceY are first set to 0 and then overwritten below with the rounded
			// crossing section and current slice; SliceZ takes the current TA slice, which
			// updatePlanarModels reads back.
			view.setSliceX(0);
			view.setSliceY(0);
			view.setSliceZ((int)m_SliceController.getCurrentSlice("TA"));
			view.setViewName(valueStr);
			view.setViewType(4);
			view.setViewAttributes(vAttribs);
			view.setSliceX((int)(m_SliceController.getCurrentCrossingSection(mKey) + 0.5d));
			view.setSliceY((int)(m_SliceController.getCurrentSlice(mKey) + 0.5d));
			m_ImageController.addVoxelCubeView(0, view, 4);	
			
			fireAnnotationChangeEvent(2, mKey);
		}		
	}
	
	/**
	 * Writes an edited length back. The annotation map is searched for the entry with the same
	 * annotation number to get its view name and ID. A new type-20 CAnnotation with that number
	 * and view ID replaces the old one on the image, and updateView receives the old and new view
	 * names with fresh attributes.
	 */
	public void updateLength(Length2D l) {
		int annID = l.getAnnotationNumber();
		CAnnotation cAnn = null;
		String valueStr = null;
		int viewID = 0;
		
		CView3d view;
		for (Enumeration<CView3d> viewIter = m_Annotations.keys(); viewIter.hasMoreElements();) {
			view = viewIter.nextElement();
			cAnn = m_Annotations.get(view);
			if (cAnn.getAnnotationNumber() == annID) {
				valueStr = view.getViewName();
				viewID = view.getViewID();
				break;
			}
		}
		if (cAnn == null) return;
		
		String mKey = l.getModuleKey();
		Point3d[] vertices = convertTo3D(l.getCtrlPnts(), l.getModuleKey(), l.getSlice());
		Point3d[] labelPoses = convertTo3D(l.getLabelPositions(), l.getModuleKey(), l.getSlice());
		
		CAnnotation ann;
		ann = new CAnnotation(m_ImageController.getCImage().getImageID(), 20);
		ann.setColor(l.getColor());	
		// The new object takes over the stored view ID and the annotation number, so it carries
		// the same identity as the annotation it replaces.
		ann.getAnnotation().setViewID(cAnn.getAnnotation().getViewID());
		ann.setAnnotationNumber(annID);
		addPoints(ann, vertices);
		addLabels(ann, labelPoses);
		
		// add annotation to image
		m_ImageController.getCImage().updateAnnotation(ann, annID);	
		LinkedList vAttribs = new LinkedList();
		String viewName;
		if (Constant3D.axialModule(mKey)) {  // active view is 2D axial section
			viewName = ann.getAnnotationNumber() + ":" + mKey + ":" + ResImg.L_LENGTH + " " + l.getValue() + "mm";
			// before this annotation could be stored the thickness could have been modified
			// so get the current value of the section thickness
			// now, add the attributes to the view
			vAttribs.add(createViewAttrib(
					viewID, 4, mKey, Double.valueOf(m_DecimalFormat.format(
							m_SliceController.getThickness("TA")))));
		}
		else { // active view is 2D section
			viewName = ann.getAnnotationNumber() + ":" + mKey + ":" + ResImg.L_LENGTH + " " + l.getValue() + "mm";
			vAttribs = createCrossSectionViewAttribs(
					viewID, mKey, (int)(l.getSlice() + 0.5d));
		}							
		// The old view name found in the search is passed together with the rebuilt name and the
		// attribute list.
		updateView(valueStr, viewName, vAttribs);
	}
	
	/**
	 * Same flow as updateLength for angles, using type 21 and a value followed by a degree sign.
	 */
	public void updateAngle(Angle2D a) {
		int annID = a.getAnnotationNumber();
		CAnnotation cAnn = null;
		String valueStr = null;
		int viewID = 0;
		
		CView3d view;
		for (Enumeration<CView3d> viewIter = m_Annotations.keys(); viewIter.hasMoreElements();) {
			view = viewIter.nextElement();
			cAnn = m_Annotations.get(view);
			if (cAnn.getAnnotationNumber() == annID) {
				valueStr = view.getViewName();
				viewID = view.getViewID();
				break;
			}
		}
		if (cAnn == null) return;
		
		String mKey = a.getModuleKey();
		Point3d[] vertices = convertTo3D(a.getCtrlPnts(), a.getModuleKey(), a.getSlice());
		Point3d[] labelPoses = convertTo3D(a.getLabelPositions(), a.getModuleKey(), a.getSlice());
		
		CAnnotation ann;
		ann = new CAnnotation(m_ImageController.getCImage().getImageID(), 21);
		ann.setColor(a.getColor());	
		ann.getAnnotation().setViewID(cAnn.getAnnotation().getViewID());
		ann.setAnnotationNumber(annID);
		addPoints(ann, vertices);
		addLabels(ann, labelPoses);
		
		// add annotation to image
		m_ImageController.getCImage().updateAnnotation(ann, annID);	
		LinkedList vAttribs = new LinkedList();
		String viewName;
		if (Constant3D.axialModule(mKey)) {  // active view is 2D axial section
			viewName = annID + ":" + mKey + ":" + ResImg3D.L_ANGLE + " " + a.getValue() + "\u00b0";
			// before this annotation could be stored the thickness could have been modified
			// so get the current value of the section thickness
			// now, add the attributes to the view
			vAttribs.add(createViewAttrib(
					viewID, 4, mKey, Double.valueOf(m_DecimalFormat.format(
							m_SliceController.getThickness("TA")))));
		}
		else { // active view is 2D section
			viewName = annID + ":" + mKey + ":" + ResImg3D.L_ANGLE + " " + a.getValue() + "\u00b0";
			vAttribs = createCrossSectionViewAttribs(
					viewID, mKey, (int)(a.getSlice() + 0.5d));
		}							
		updateView(valueStr, viewName, vAttribs);
	}

	/**
	 * Commits the angle being drawn in the same way as storeLength, as type 21; nothing happens
	 * when it is already stored or finish() returns true.
	 */
	public void storeAngle() {
		if (m_CurrentAngle == null) return;
		
		CAnnotation ann;
		CView3d view;
		
		if (m_CurrentAngle.stored()) return;
		if (m_CurrentAngle.finish()) return;
		Point3d[] vertices = convertTo3D(m_CurrentAngle.getCtrlPnts(), m_CurrentAngle.getModuleKey(), m_CurrentAngle.getSlice());
		Point3d[] labelPoses = convertTo3D(m_CurrentAngle.getLabelPositions(), m_CurrentAngle.getModuleKey(), m_CurrentAngle.getSlice());
		
		String valueStr;
		ann = new CAnnotation(m_ImageController.getCImage().getImageID(), 21);
		ann.setColor(m_CurrentAngle.getColor());
		addPoints(ann, vertices);
		addLabels(ann, labelPoses);
		
		// add annotation to image
		m_ImageController.getCImage().addAnnotation(ann);	
		int annID = ann.getAnnotationNumber();
		m_CurrentAngle.setAnnotationNumber(annID);
		String mKey = m_CurrentAngle.getModuleKey();
		LinkedList vAttribs = new LinkedList();
		if (Constant3D.axialModule(mKey)) {  // active view is 2D axial section
			valueStr = annID + ":" + mKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00b0";
			// before this annotation could be stored the thickness could have been modified
			// so get the current value of the section thickness
			// now, add the attributes to the view
			vAttribs.add(createViewAttrib(
					0, 4, mKey, Double.valueOf(m_DecimalFormat.format(
							m_SliceController.getThickness("TA")))));
		}
		else { // active view is 2D section
			valueStr = annID + ":" + mKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00b0";
			vAttribs = createCrossSectionViewAttribs(
					0, mKey, (int)(m_CurrentAngle.getSlice() + 0.5d));
		}							
		// add 3D view object to image
		view = m_Orientation.getView(null);
		view.setSliceX(0);
		view.setSliceY(0);
		view.setSliceZ((int)m_SliceController.getCurrentSlice("TA"));
		view.setViewName(valueStr);
		view.setViewType(4);
		view.setViewAttributes(vAttribs);
		view.setSliceX((int)(m_SliceController.getCurrentCrossingSection(mKey) + 0.5d));
		view.setSliceY((int)(m_SliceController.getCurrentSlice(mKey) + 0.5d));
		m_ImageController.addVoxelCubeView(0, view, 4);	
		
		fireAnnotationChangeEvent(2, mKey);	
	}
	
	/**
	 * Commits the current text as type 11 (subtype 5) or type 2 (any other subtype). Only the
	 * first control point is kept, written as the annotation's first point in thousandths, so at
	 * least one control point must exist.
	 */
	public void storeText() {
		if (m_CurrentText == null) return;
		
		int type;
		CAnnotation ann;
		CView3d view;
		
		if (m_CurrentText.stored()) return;
		Point3d[] vertices = convertTo3D(m_CurrentText.getCtrlPnts(), m_CurrentText.getModuleKey(), m_CurrentText.getSlice());
		Point3d[] labelPoses = convertTo3D(m_CurrentText.getLabelPositions(), m_CurrentText.getModuleKey(), m_CurrentText.getSlice());
		
		String valueStr;
		type = (m_CurrentText.getType() == 5) ? 11 : 2;
		ann = new CAnnotation(m_ImageController.getCImage().getImageID(), type);
		ann.setColor(m_CurrentText.getColor());
		Point3d pnt = vertices[0];
		// Scales to thousandths with rounding: 12.3456 becomes (int)12346.1 = 12346, and -1.2346
		// becomes (int)-1234.1 = -1234.
		ann.setPoint1((int)(pnt.x * 1000d + 0.5d), (int)(pnt.y * 1000d + 0.5d), (int)(pnt.z * 1000d + 0.5d));
		addLabels(ann, labelPoses);
		
		// add annotation to image
		m_ImageController.getCImage().addAnnotation(ann);	
		int annID = ann.getAnnotationNumber();
		m_CurrentText.setAnnotationNumber(annID);	
		String mKey = m_CurrentText.getModuleKey();
		LinkedList vAttribs = new LinkedList();
		if (Constant3D.axialModule(mKey)) {  // active view is 2D axial section
			// The text value follows the key, so the third colon field the rebuild methods read
			// holds the text up to its first colon.
			valueStr = annID + ":" + mKey + ":" + m_CurrentText.getValue();
			// before this annotation could be stored the thickness could have been modified
			// so get the current value of the section thickness
			// now, add the attributes to the view
			vAttribs.add(createViewAttrib(
					0, 4, mKey, Double.valueOf(m_DecimalFormat.format(
							m_SliceController.getThickness("TA")))));
		}
		else { // active view is 2D section
			valueStr = annID + ":" + mKey + ":" + m_CurrentText.getValue();
			vAttribs = createCrossSectionViewAttribs(
					0, mKey, (int)(m_CurrentText.getSlice() + 0.5d));
		}							
		// add 3D view object to image
		view = m_Orientation.getView(null);
		view.setSliceX(0);
		view.setSliceY(0);
		view.setSliceZ((int)m_SliceController.getCurrentSlice("TA"));
		view.setViewName(valueStr);
		view.setViewType(4);
		view.setViewAttributes(vAttribs);
		view.setSliceX((int)(m_SliceController.getCurrentCrossingSection(mKey) + 0.5d));
		view.setSliceY((int)(m_SliceController.getCurrentSlice(mKey) + 0.5d));
		m_ImageController.addVoxelCubeView(0, view, 4);	
		
		fireAnnotationChangeEvent(2, mKey);	
	}
	
	/**
	 * Text counterpart of updateLength: it finds the stored view by annotation number, rebuilds
	 * the annotation from the first control point and the labels, and renames the view.
	 */
	public void updateText(Text2D t) {
		int annID = t.getAnnotationNumber();
		CAnnotation cAnn = null;
		String valueStr = null;
		int viewID = 0;
		
		CView3d view;
		for (Enumeration<CView3d> viewIter = m_Annotations.keys(); viewIter.hasMoreElements();) {
			view = viewIter.nextElement();
			cAnn = m_Annotations.get(view);
			if (cAnn.getAnnotationNumber() == annID) {
				valueStr = view.getViewName();
				viewID = view.getViewID();
				break;
			}
		}
		if (cAnn == null) return;
		
		String mKey = t.getModuleKey();
		m_SliceController.getSliceView(mKey);
		Point3d[] vertices = convertTo3D(t.getCtrlPnts(), t.getModuleKey(), t.getSlice());
		Point3d[] labelPoses = convertTo3D(t.getLabelPositions(), t.getModuleKey(), t.getSlice());
		
		CAnnotation ann;
		ann = new CAnnotation(m_ImageController.getCImage().getImageID(), (t.getType() == 5) ? 11 : 2);
		ann.setColor(t.getColor());	
		ann.getAnnotation().setViewID(cAnn.getAnnotation().getViewID());
		ann.setAnnotationNumber(annID);
		Point3d pnt = vertices[0];
		ann.setPoint1((int)(pnt.x * 1000d + 0.5d), (int)(pnt.y * 1000d + 0.5d), (int)(pnt.z * 1000d + 0.5d));
		addLabels(ann, labelPoses);
		
		// add annotation to image
		m_ImageController.getCImage().updateAnnotation(ann, annID);	
		LinkedList vAttribs = new LinkedList();
		String viewName;
		if (Constant3D.axialModule(mKey)) {  // active view is 2D axial section
			viewName = ann.getAnnotationNumber() + ":" + mKey + ":" + t.getValue();
			// before this annotation could be stored the thickness could have been modified
			// so get the current value of the section thickness
			// now, add the attributes to the view
			vAttribs.add(createViewAttrib(
					viewID, 4, mKey, Double.valueOf(m_DecimalFormat.format(
							m_SliceController.getThickness("TA")))));
		}
		else { // active view is 2D section
			viewName = ann.getAnnotationNumber() + ":" + mKey + ":" + t.getValue();
			vAttribs = createCrossSectionViewAttribs(
					viewID, mKey, (int)(t.getSlice() + 0.5d));
		}							
		updateView(valueStr, viewName, vAttribs);
	}	
	
	/**
	 * Commits the current ROI as type 16 (subtype 7) or type 15 (any other subtype) with all
	 * control points and labels. It then stores a view whose name carries area, mean, std, min and
	 * max, and fires event 4 rather than 2.
	 */
	public void storeROI() {
		if (m_Current2DROI == null) return;
		
		CAnnotation ann;
		CView3d view;
		
		if (m_Current2DROI.stored()) return;
		String mKey = m_Current2DROI.getModuleKey();
		Point3d[] vertices = convertTo3D(m_Current2DROI.getCtrlPnts(), mKey, m_Current2DROI.getSlice());
		Point3d[] labelPoses = convertTo3D(m_Current2DROI.getLabelPositions(), mKey, m_Current2DROI.getSlice());
		
		String valueStr;
		ann = new CAnnotation(m_ImageController.getCImage().getImageID(),(m_Current2DROI.getType() == 7) ? 16 : 15);
		ann.setColor(m_Current2DROI.getColor());
		addPoints(ann, vertices);
		addLabels(ann, labelPoses);
		
		// add annotation to image
		m_ImageController.getCImage().addAnnotation(ann);	
		int annID = ann.getAnnotationNumber();
		m_Current2DROI.setAnnotationNumber(annID);	
		LinkedList vAttribs = new LinkedList();
			
		// Layout: number:key:label value mm² :mean:std:min:max. The rebuild methods take fields 3
		// to 6 as statistics and convertTo2D parses the last two as integers, so getMin and getMax
		// must print as whole numbers.
		valueStr = annID + ":" + mKey + ":" + ResImg.L_ROI + " " + m_Current2DROI.getValue() + " " + "mm\u00b2" + " :" + 
				m_Current2DROI.getMean() + ":" + m_Current2DROI.getStd() + ":" + m_Current2DROI.getMin() + ":" + m_Current2DROI.getMax();
				
		if (Constant3D.axialModule(mKey)) {  // active view is 2D axial section
			// before this annotation could be stored the thickness could have been modified
			// so get the current value of the section thickness
			// now, add the attributes to the view
			vAttribs.add(createViewAttrib(
					0, 4, mKey, Double.valueOf(m_DecimalFormat.format(
							m_SliceController.getThickness("TA")))));
		}
		else { // active view is 2D section
			vAttribs = createCrossSectionViewAttribs(
					0, mKey, (int)(m_Current2DROI.getSlice() + 0.5d));
		}
								
		// add 3D view object to image
		view = m_Orientation.getView(null);
		view.setSliceX(0);
		view.setSliceY(0);
		view.setSliceZ((int)m_SliceController.getCurrentSlice("TA"));
		view.setViewName(valueStr);
		view.setViewType(4);
		view.setViewAttributes(vAttribs);
		view.setSliceX((int)(m_SliceController.getCurrentCrossingSection(mKey) + 0.5d));
		view.setSliceY((int)(m_SliceController.getCurrentSlice(mKey) + 0.5d));
		m_ImageController.addVoxelCubeView(0, view, 4);	
			
		fireAnnotationChangeEvent(4, mKey);
	}
		
	/**
	 * ROI counterpart of updateLength; the view is renamed with the same statistics layout
	 * storeROI uses.
	 */
	public void updateROI(ROI2D r) {
		int annID = r.getAnnotationNumber();
		CAnnotation cAnn = null;
		String valueStr = null;
		int viewID = 0;
		
		CView3d view;
		for (Enumeration<CView3d> viewIter = m_Annotations.keys(); viewIter.hasMoreElements();) {
			view = viewIter.nextElement();
			cAnn = m_Annotations.get(view);
			if (cAnn.getAnnotationNumber() == annID) {
				valueStr = view.getViewName();
				viewID = view.getViewID();
				break;
			}
		}
		if (cAnn == null) return;
		
		String mKey = r.getModuleKey();
		Point3d[] vertices = convertTo3D(r.getCtrlPnts(), r.getModuleKey(), r.getSlice());
		Point3d[] labelPoses = convertTo3D(r.getLabelPositions(), r.getModuleKey(), r.getSlice());
		
		CAnnotation ann;
		ann = new CAnnotation(m_ImageController.getCImage().getImageID(), (r.getType() == 7) ? 16 : 15);
		ann.setColor(r.getColor());	
		ann.getAnnotation().setViewID(cAnn.getAnnotation().getViewID());
		ann.setAnnotationNumber(annID);
		addPoints(ann, vertices);
		addLabels(ann, labelPoses);
		
		// add annotation to image
		m_ImageController.getCImage().updateAnnotation(ann, annID);	
		LinkedList vAttribs = new LinkedList();
		String viewName;
		viewName = ann.getAnnotationNumber() + ":" + mKey + ":" + ResImg.L_ROI + " " + r.getValue() + " " + "mm\u00b2" + " :" + 
				r.getMean() + ":" + r.getStd() + ":" + r.getMin() + ":" + r.getMax();
		if (Constant3D.axialModule(mKey)) {  // active view is 2D axial section
			// before this annotation could be stored the thickness could have been modified
			// so get the current value of the section thickness
			// now, add the attributes to the view
			vAttribs.add(createViewAttrib(
					viewID, 4, mKey, Double.valueOf(m_DecimalFormat.format(
							m_SliceController.getThickness("TA")))));
		}
		else { // active view is 2D section
			vAttribs = createCrossSectionViewAttribs(
					viewID, mKey, (int)(r.getSlice() + 0.5d));
		}							
		updateView(valueStr, viewName, vAttribs);
	}	
	
	/**
	 * The class changes its internal state according to whether
	 *  a user action is performed or not.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent evt) {
		int type = evt.getID();
		boolean isOn = evt.on();
		// GENERATION_STATE switches generation and, if work is pending when it is switched on,
		// rebuilds axial and section overlays, fires viewpoint events and clears the flag.
		// FULL_PRINT switches generation without any catch-up. The drawing, cube-editing and
		// default modes call conclude().
		if (type == ActionModeChangeEvent.GENERATION_STATE) {
			m_GenerationState = isOn;
			// The flag is cleared only after viewPointChanged has run; generation is already on at
			// that point, so those events fire instead of setting the flag again.
			if (m_GenerationState && m_GenerationNeeded) {
				updatePlanarModels();
				updateSectionModels();
				viewPointChanged();
				m_GenerationNeeded = false;
			}
		}
		else
			if (type == ActionModeChangeEvent.FULL_PRINT)
				m_GenerationState = isOn;
			else
				if (type == ActionModeChangeEvent.DRAW_RIGHT_PA ||  
						type == ActionModeChangeEvent.DRAW_LEFT_PA ||
						type == ActionModeChangeEvent.CUBE_EDITING ||
						type == ActionModeChangeEvent.DEFAULT_STATE)
					conclude();
	}
	
	/**
	 * The class changes its internal state according to whether
	 *  the current volume needs to be processed or not.
	 */
	public void sliceChangePerformed(SliceChangeEvent evt) {
		final int type = evt.getID();
		final boolean sliceChange = evt.getChangeState();
		if (type == SliceChangeEvent.TMJ_SECTIONAL_SYSTEM_CHANGE ||
				type == SliceChangeEvent.DISTANCE_CHANGE) {
			// TMJ_SECTIONAL_SYSTEM_CHANGE and DISTANCE_CHANGE trigger a rebuild only once their change state is false.
			if (!sliceChange) {
				// Rebuilds only the section overlays, then fires a viewpoint event for every
				// module. When generation is off, the flag postpones the work, and the later
				// catch-up rebuilds axial overlays as well.
				if (m_GenerationState) {
					updateSectionModels();
					viewPointChanged();
				}
				else
					m_GenerationNeeded = true;
			}
		}
		else
			if (type == SliceChangeEvent.CUBE_RANGE_CHANGED) {
				String mKey;
				for (int i = 0; i < m_ModuleKeys.size(); i++) {
					mKey = m_ModuleKeys.get(i);
					// The axial overlays are rebuilt once for each axial key, each time for all
					// axial keys, and the event goes only to that key.
					if (Constant3D.axialModule(mKey))
						if (m_GenerationState) {
							updatePlanarModels();
							viewPointChanged(mKey);
						}
				}
			}
			else
				if (type == SliceChangeEvent.CUBE_TURNED ||
						type == SliceChangeEvent.DEFAULT_STATE) {
					// Turning the cube or returning to the default state affects both axial and
					// section overlays, since both compare stored axes against the orientation.
					if (m_GenerationState) {
						updatePlanarModels();
						updateSectionModels();
						for (int i = 0; i < m_ModuleKeys.size(); i++)
							fireAnnotationChangeEvent(AnnotationChangeEvent.VIEWPOINT_CHANGED, m_ModuleKeys.get(i));
					}
					else
						m_GenerationNeeded = true;
				}
				else
					if (type == SliceChangeEvent.TMJ_SECTIONAL_FOCUS_CHANGE) {
						// A focus change in the sectional system rebuilds only section overlays.
						if (m_GenerationState) {
							updateSectionModels();
							viewPointChanged();
						}
						else
							m_GenerationNeeded = true;
					}
					else
						if (type == SliceChangeEvent.FOCUS_CHANGE) {
							// Only focus changes on the TA module rebuild axial overlays; events
							// for other keys are ignored.
							if (evt.getKey().equals("TA")) {
								if (m_GenerationState) {
									updatePlanarModels();
									viewPointChanged();
								}
								else
									m_GenerationNeeded = true;
							}
						}
						else
							if (type == SliceChangeEvent.CUBE_CLEARED) {
								// Clearing cube 0 drops all annotations without a rebuild or any
								// event; the storages keep their 2D objects until the next
								// rebuild.
								if (evt.getCubeId() == 0) {
									m_Annotations = new Hashtable<CView3d, CAnnotation>();
								}
							}
		
	}
	
    /** 
     * Calls all the annotation change listeners and 
     * tell them, that the given module key has to be redrawn. 
     */
	protected void fireAnnotationChangeEvent(int eventID, String moduleKey) {
		AnnotationChangeEvent evt = new AnnotationChangeEvent(this, eventID, moduleKey);
		Object[] listeners = m_EventListeners.getListenerList();
		// EventListenerList stores class/listener pairs, so the loop steps by two from the last
		// pair and notifies listeners in reverse order of registration.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == AnnotationChangeListener.class)
				((AnnotationChangeListener)listeners[i + 1]).annotationChangePerformed(evt);	
		}
	}

	/**
	 * Converts the actual data values from the current cross-sectional view to a {@link LinkedList} of {@link ViewAttrib} objects.
	 * @param viewID Defines the id for the view object the {@link ViewAttrib} objects belong to.
	 * @param mKey Defines the key identifying the 3D module, the view was created from.
	 * @param sliceNbr Defines the number of the section the view belongs to.
	 * @return The {@link LinkedList} containing the {@link ViewAttrib} objects.
	 */
	protected LinkedList<ViewAttrib> createCrossSectionViewAttribs(int viewID, 
			String mKey, int sliceNbr) {
		// Used by the store and update methods for non-axial views; every value is read from the
		// slice controller at call time, so the attributes record the state current when the
		// annotation is saved.
		SliceView view2D = m_SliceController.getSliceView(mKey);
		LinkedList<ViewAttrib> attribs = new LinkedList<ViewAttrib>();	
		double[] endPoints = m_SliceController.getEndPoints(mKey);
		// Section line as four formatted numbers joined by colons, the string updateSectionModels
		// splits and compares during a rebuild.
		String eP_A = m_DecimalFormat.format(endPoints[0]) + ":" + 
				m_DecimalFormat.format(endPoints[1]) + ":" +
				m_DecimalFormat.format(endPoints[2]) + ":" +
				m_DecimalFormat.format(endPoints[3]);
		// A key starting with P is the panoramic key and its crossing key the section key;
		// otherwise the roles swap, so attribute 9 always stores both widths.
		String panoKey = mKey.startsWith("P") ? mKey : m_SliceController.getCrossingKey(mKey);
		String sectKey = mKey.startsWith("P") ? m_SliceController.getCrossingKey(mKey) : mKey;
			
		// Attribute 10 goes under the panoramic key, which is where updateSectionModels looks it
		// up.
		attribs.add(createViewAttrib(
				viewID, 10, panoKey, eP_A));
		// store cross module dimension
		attribs.add(createViewAttrib(
				viewID, 9, sectKey, Double.valueOf(m_DecimalFormat.format(
						m_SliceController.getSectionWidth(sectKey)))));
		// store panoramic module dimension
		attribs.add(createViewAttrib(
				viewID, 9, panoKey, Double.valueOf(m_DecimalFormat.format(
						m_SliceController.getSectionWidth(panoKey)))));
		// store distance between sections
		attribs.add(createViewAttrib(
				viewID, 5, mKey, Double.valueOf(m_DecimalFormat.format(
						m_SliceController.getDistance(mKey)))));
		// store section thickness
		attribs.add(createViewAttrib(
				viewID, 4, mKey, Double.valueOf(m_DecimalFormat.format(
						m_SliceController.getThickness(mKey)))));
		// store data range min value
		attribs.add(createViewAttrib(
				viewID, 2, mKey, m_SliceController.getDataRangeMin()));
		// store data range max value
		attribs.add(createViewAttrib(
				viewID, 3, mKey, m_SliceController.getDataRangeMax()));
		// store slice number as distance from the middle section
		attribs.add( 
				createViewAttrib(viewID, 8, mKey, 
						sliceNbr - m_SliceController.getSectionCnt(mKey) / 2));
		
		// store panel number
		int panels = view2D.getGridPanelCnt();
		// Panel and row counts come from the 2D slice view of this key.
		attribs.add(
				createViewAttrib(
						viewID, 6, mKey, panels));
		// store row number
		int rows = view2D.getGridRowCnt();
		attribs.add(
				createViewAttrib(
						viewID, 7, mKey, rows));
		
		// Attribute 26 records the lock mode as 1 or 0.
		attribs.add(createViewAttrib(
				viewID, 26, mKey, m_SliceController.getLockMode() ? 1 : 0));
		
		return attribs;
	}
}
