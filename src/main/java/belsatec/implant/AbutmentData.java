/*
 * Keeps one abutment's dimensions and turns them into a side-view outline for a 2D canvas and a
 * triangle mesh, which the inherited voxelizer turns into voxel data.
 * updatePolygonShapesForAbutment computes the collar, tilt wedge and occlusal outlines in canvas
 * pixels. As a side effect it writes the pivot height, abutment length, extension height and
 * occlusal centre. updateAbutment3DModel reads that occlusal centre, so it must run after the 2D
 * step; load3DData chains both steps before voxelizing and clears the dirty state only once voxel
 * data exists. A dirty flag, set by the path setters and merged with the abutment's own flag,
 * decides when getVoxelData and getAbutmentShape3d rebuild.
 */
package belsatec.implant;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.geom.GeneralPath;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import ralradex.tools.RxLogWriter;

import sellemex.tools.TriangleModelVoxelizer;
import sellemex.typesg.Abutment;

/**
 * This holds the data of one abutment
 *
 */
public class AbutmentData extends TriangleModelVoxelizer {

	/**
	 * Owned working copy: the constructors and copyValuesAndData build it with new Abutment or the
	 * Abutment copy constructor, and the 2D step writes derived lengths back into it.
	 */
	private Abutment m_abutment;

	/** True while the voxel and 3D data do not match the abutment's values yet */
	private boolean m_dirty = true;

	// scale is used to change pixel-coordinates to editor coordinates
	double m_2dDrawingScale = 5;
	/**
	 * Multiplies every radius and height of the 3D mesh; at 1 the mesh is in the abutment's own
	 * length units.
	 */
	double m_3dDrawingScale = 1;
	/**
	 * The three outline paths are replaced on every updatePolygonShapesForAbutment run, so a path
	 * set through a setter lasts only until the next rebuild.
	 */
	private GeneralPath m_collarGP;
	private GeneralPath m_tiltGP;
	private GeneralPath m_occlusalGP;

	// canvas scaling parameters
	double m_imageCenterY = 0;
	/**
	 * Canvas pixel where the abutment root (model origin) is drawn: half the canvas width, four
	 * fifths of its height.
	 */
	double m_imageCenterX = 0;
	// geometry parameters
	double m_occlusalCenterX_2D_n_3D = 0, m_occlusalCenterY_2D_n_3D = 0;
	/**
	 * All Point2d fields below are canvas pixels, derived from model units as imageCenterX + x *
	 * m_2dDrawingScale and imageCenterY - y * m_2dDrawingScale, so model "up" is canvas "up".
	 */
	Point2d m_occlusalTopLeftCorner = new Point2d(0, 0),
			m_occlusalTopRightCorner = new Point2d(0, 0);
	Point2d m_tiltUpperCenter = new Point2d(0, 0),
			m_tiltLowerCenter = new Point2d(0, 0);
	Point2d m_tiltRightCorner = new Point2d(0, 0);
	Point2d m_tiltLeftUpperCorner = new Point2d(0, 0);
	Point2d m_tiltLeftLowerCorner = new Point2d(0, 0);
	Point2d m_collarCenter = new Point2d(0, 0);
	Point2d m_collarLeftLowCorner = new Point2d(0, 0);
	Point2d m_collarRightLowCorner = new Point2d(0, 0);

	// for 3D-shape
	double m_pixelSize = 1.0;

	/**
	 * Mesh from the last updateAbutment3DModel call; null before the first build.
	 */
	GeometryArray m_geometryArray = null;

	/**
	 * Builds a default abutment (diameters 3, 4, 5, extension 4, collar 1, no angles) and marks it
	 * clean; m_dirty still starts true, so the first load still builds everything.
	 */
	public AbutmentData(double pixelDivisor) {
		m_abutment = new Abutment();
		m_abutment.setAbutmentType(2);
		m_abutment.setName("");
		m_abutment.setOcclusalDiam((double) 3);
		m_abutment.setPlatformDiam((double) 4);
		m_abutment.setAbutmentDiam((double) 5);
		m_abutment.setExtensionLength(4.0);
		m_abutment.setCollarLength(1.0);
		m_abutment.setExtensionAngle(0.0);
		m_abutment.setTiltAngle(0.0);
		m_abutment.setColor(Color.BLUE.getRGB());
		m_abutment.setClean();
		
		// Pixel divisor becomes the drawing scale; for example a divisor of 0.2 gives 5 canvas
		// pixels per model unit.
		m_2dDrawingScale = 1.0 / pixelDivisor;
	}

	/**
	 * Unlike the other constructor, this one leaves m_2dDrawingScale at its default of 5 and
	 * forces the abutment type to 2 on the copy.
	 */
	public AbutmentData(Abutment abutment) {
		m_abutment = new Abutment(abutment);
		m_abutment.setAbutmentType(2);
		printAbutmentValues("Initing with vals:");
	}

	/**
	 * Debug dump to stdout; m_OrigRes is the resolution field inherited from the voxelizer.
	 */
	public void printAbutmentValues(String comment) {
		System.out
				.println("printAbutmentValues: " + comment + " abutmentName: "
						+ m_abutment.getName() + ", m_pixelSize:"
						+ m_pixelSize + ", m_diamOcclusal:"
						+ m_abutment.getOcclusalDiam() + ", m_diamCollar:"
						+ m_abutment.getPlatformDiam()
						+ ", m_diamAtConnection:"
						+ m_abutment.getAbutmentDiam() + ", extensionLength:"
						+ m_abutment.getExtensionLength() + ", m_heightCollar:"
						+ m_abutment.getCollarLength() + ", abutmentLength:"
						+ m_abutment.getAbutmentLength()
						+ ", m_occlInclination:"
						+ m_abutment.getExtensionAngle()
						+ ", m_extInclination:"
						+ m_abutment.getExtensionAngle() + ", m_tiltAngle:"
						+ m_abutment.getTiltAngle() + ", m_OrigRes:"
						+ m_OrigRes + ", abutment dirty:"
						+ m_abutment.isDirty()
				);
	}

	public Abutment getAbutment() {
		return m_abutment;
	}

	/**
	 * @return m_collarGP
	 */
	public GeneralPath getCollarGP() {
		return m_collarGP;
	}

	/**
	 * @param m_collarGP
	 *            the collar path to set
	 */
	public void setCollarGP(GeneralPath m_collarGP) {
		// The current path is null until
		// updatePolygonShapesForAbutment has run.
		if (this.m_collarGP == null || !this.m_collarGP.equals(m_collarGP)) {
			this.m_collarGP = m_collarGP;
			// Marking dirty makes the next load3DData or getVoxelData(true) rebuild, and that
			// rebuild regenerates this path from the abutment's values. GeneralPath takes equals
			// from Object, so any other instance counts as a change.
			m_dirty = true;
		}
	}

	/**
	 * @return m_tiltGP
	 */
	public GeneralPath getTiltGP() {
		return m_tiltGP;
	}

	/**
	 * @param m_tiltGP
	 *            the tilt path to set
	 */
	public void setTiltGP(GeneralPath m_tiltGP) {
		// Same rule as setCollarGP: a different instance marks the data dirty.
		if (this.m_tiltGP == null || !this.m_tiltGP.equals(m_tiltGP)) {
			this.m_tiltGP = m_tiltGP;
			m_dirty = true;
		}
	}

	/**
	 * @return m_occlusalGP
	 */
	public GeneralPath getOcclusalGP() {
		return m_occlusalGP;
	}

	/**
	 * @param m_occlusalGP
	 *            the occlusal path to set
	 */
	public void setOcclusalGP(GeneralPath m_occlusalGP) {
		// Same rule as setCollarGP: a different instance marks the data dirty.
		if (this.m_occlusalGP == null || !this.m_occlusalGP.equals(m_occlusalGP)) {
			this.m_occlusalGP = m_occlusalGP;
			m_dirty = true;
		}
	}

	/**
	 * These private accessors let copyValuesAndData read another instance's inherited voxelizer
	 * state.
	 */
	private boolean[][][] getVoxelModel() {
		return m_VoxelModel;
	}

	private boolean isDirty() {
		return m_dirty;
	}

	private Point3d[] getCoordinates() {
		return m_Coords;
	}

	private double getPixelSize() {
		return m_pixelSize;
	}

	public double getOcclusalCenterX() {
		return m_occlusalCenterX_2D_n_3D;
	}

	public double getOcclusalCenterY() {
		return m_occlusalCenterY_2D_n_3D;
	}

	/**
	 * Segment from the occlusal centre, converted to canvas pixels here, down to the middle of the
	 * tilt wedge. It is valid only after updatePolygonShapesForAbutment has set both ends.
	 */
	public GeneralPath getOcclusalHeightLine() {
		GeneralPath occlusalGP = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 2);
		occlusalGP.moveTo(
				m_imageCenterX + m_occlusalCenterX_2D_n_3D * m_2dDrawingScale,
				m_imageCenterY - m_occlusalCenterY_2D_n_3D * m_2dDrawingScale);
		occlusalGP.lineTo(m_tiltUpperCenter.getX(), m_tiltUpperCenter.getY());
		return occlusalGP;
	}

	/**
	 * Vertical segment on the centre line from the root up to the platform (tilt bottom), one
	 * collar length tall.
	 */
	public GeneralPath getCollarHeightLine() {
		GeneralPath collarHeightLine = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 2);
		collarHeightLine
				.moveTo(m_collarCenter.getX(), m_collarCenter.getY());
		collarHeightLine.lineTo(m_tiltLowerCenter.getX(),
				m_tiltLowerCenter.getY());
		return collarHeightLine;
	}

	/**
	 * Base of the collar trapezoid, one platform diameter wide at root height.
	 */
	public GeneralPath getCollarBottomLine() {
		GeneralPath collarBottomLine = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 2);
		collarBottomLine.moveTo(m_collarLeftLowCorner.getX(),
				m_collarLeftLowCorner.getY());
		collarBottomLine.lineTo(m_collarRightLowCorner.getX(),
				m_collarRightLowCorner.getY());
		return collarBottomLine;
	}

	/**
	 * Top edge of the occlusal face; it slants when the extension and tilt angles sum to a
	 * non-zero value.
	 */
	public GeneralPath getOcclusalTopLine() {
		GeneralPath occlusalTopLine = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 2);
		occlusalTopLine.moveTo(m_occlusalTopLeftCorner.getX(),
				m_occlusalTopLeftCorner.getY());
		occlusalTopLine.lineTo(m_occlusalTopRightCorner.getX(),
				m_occlusalTopRightCorner.getY());
		return occlusalTopLine;
	}

	/**
	 * Left side of the tilt wedge, at the connection's left radius. Its length is tan(tilt) *
	 * abutmentDiam * scale, e.g. 0.882 * 5 ≈ 4.4 px for 10 degrees and diameter 5.
	 */
	public GeneralPath getTiltLeftVerticalLine() {
		GeneralPath tiltLeftVerticalLine = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 2);
		tiltLeftVerticalLine.moveTo(m_tiltLeftLowerCorner.getX(),
				m_tiltLeftLowerCorner.getY());
		tiltLeftVerticalLine.lineTo(m_tiltLeftUpperCorner.getX(),
				m_tiltLeftUpperCorner.getY());
		return tiltLeftVerticalLine;
	}

	/**
	 * Wedge bottom from the left lower corner to the right corner, both at platform height.
	 */
	public GeneralPath getTiltBottomLine() {
		GeneralPath tiltBottomLine = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 2);
		tiltBottomLine.moveTo(m_tiltLeftLowerCorner.getX(),
				m_tiltLeftLowerCorner.getY());
		tiltBottomLine.lineTo(m_tiltRightCorner.getX(),
				m_tiltRightCorner.getY());
		return tiltBottomLine;
	}

	/**
	 * Slanted wedge top (hypotenuse) from the raised left corner to the right corner.
	 */
	public GeneralPath getTiltTopLine() {
		GeneralPath tiltTopLine = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 2);
		tiltTopLine.moveTo(m_tiltLeftUpperCorner.getX(),
				m_tiltLeftUpperCorner.getY());
		tiltTopLine.lineTo(m_tiltRightCorner.getX(), m_tiltRightCorner.getY());
		return tiltTopLine;
	}

	/**
	 * Returns the stored point itself, not a copy. The next 2D rebuild replaces the field with a
	 * new object, so a held reference keeps the old position.
	 */
	public Point2d getExtAngleInitPoint() {
		return m_tiltUpperCenter;
	}

	public Point2d getTiltAngleInitPoint() {
		return m_tiltRightCorner;
	}

	public GeometryArray getGeometryArray() {
		return m_geometryArray;
	}

	/**
	 * Default canvas of 250 x 295 puts the model origin at pixel (147.5, 200).
	 */
	public void updatePolygonShapesForAbutment() {
		updatePolygonShapesForAbutment(250, 295);

	}

	/**
	 * Works in model units with the origin at the root centre and y upward, then maps to canvas
	 * pixels. The collar is built first, then the tilt wedge, then the occlusal face, because the
	 * occlusal polygon reuses the wedge corners. With defaults and scale 5 the collar points are
	 * (160,195), (157,200), (137,200), (135,195).
	 */
	public void updatePolygonShapesForAbutment(double canvasHeight,
			double canvasWidth) {

		// root is connection
		GeneralPath collarGP = null;
		GeneralPath tiltGP = null;
		GeneralPath occlusalGP = null;
		final double absoluteHeight = m_abutment.getCollarLength()
				+ m_abutment.getExtensionLength();
		m_imageCenterY = canvasHeight * 4.0 / 5.0;
		m_imageCenterX = canvasWidth / 2;

		double connectionCenterX = 0,// Vexim coordinate system
				connectionCenterY = 0, occlusalCenterY = 0, heightCollar = absoluteHeight;
		Polygon polygon = new Polygon();
		// collar:

		// todo check X-values! I don't know what was the meaning of them!
		double connectionRadiusR = connectionCenterX
				+ m_abutment.getAbutmentDiam() / 2, collarRadiusR = connectionCenterX
				+ m_abutment.getPlatformDiam() / 2, collarRadiusL = connectionCenterX
				- m_abutment.getPlatformDiam() / 2, connectionRadiusL = connectionCenterX
				- m_abutment.getAbutmentDiam() / 2, heightRoot = connectionCenterY, heightCollarPlatform= connectionCenterY
				+ m_abutment.getCollarLength();
 
		m_collarLeftLowCorner = new Point2d(m_imageCenterX + collarRadiusL
				* m_2dDrawingScale, m_imageCenterY - heightRoot
				* m_2dDrawingScale);
		m_collarRightLowCorner = new Point2d(m_imageCenterX + collarRadiusR
				* m_2dDrawingScale, m_imageCenterY - heightRoot
				* m_2dDrawingScale);
		m_collarCenter = new Point2d(m_imageCenterX
				+ connectionCenterX
				* m_2dDrawingScale, m_imageCenterY - heightRoot
				* m_2dDrawingScale);
		// Collar trapezoid: the abutment-diameter edge sits at collar height, and the
		// platform-diameter edge sits at the root. The int casts truncate, e.g. 157.5 becomes 157.
		polygon.addPoint((int)(m_imageCenterX
				+ connectionRadiusR * m_2dDrawingScale),
				(int)(m_imageCenterY - heightCollarPlatform * m_2dDrawingScale));

		polygon.addPoint((int) m_collarRightLowCorner.getX(),
				(int) m_collarRightLowCorner.getY());
		polygon.addPoint((int) m_collarLeftLowCorner.getX(),
				(int) m_collarLeftLowCorner.getY());

		polygon.addPoint((int)(m_imageCenterX
				+ connectionRadiusL * m_2dDrawingScale),
				(int)(m_imageCenterY - heightCollarPlatform * m_2dDrawingScale));
		if (polygon != null)
			m_collarGP = new GeneralPath(polygon);
		// tilt:
		polygon = new Polygon();

		// Wedge height is tan(tilt) times the full abutment diameter (radiusR - radiusL). Example:
		// tilt 10 degrees and diameter 5 give 0.1763 * 5 = 0.882, and a pivot at 1 + 0.441 =
		// 1.441. A negative tilt gives a negative height, so the upper-left corner lies below the
		// platform line.
		final double heightTilt = Math.tan(m_abutment.getTiltAngle()
				* (Math.PI / 180))
				* (connectionRadiusR - connectionRadiusL), heightTiltTop = heightCollarPlatform
				+ heightTilt, heightTiltBottom = heightCollarPlatform, heightTiltMiddle = heightCollarPlatform
				+ heightTilt / 2;
		// Pivot is stored at mid-wedge height, the same height the 3D connection ring is raised
		// to.
		m_abutment.setPivotHeight(heightCollarPlatform + heightTilt/2.0);
		/**
		 * <pre>
		 * 	 corners:
		 * 	  --------- 
		 *      \
		 *       +
		 *        \
		 *         -------
		 * </pre>
		 */
		m_tiltLeftUpperCorner = new Point2d(m_imageCenterX
				+ connectionRadiusL * m_2dDrawingScale, m_imageCenterY
				- heightTiltTop * m_2dDrawingScale);
		m_tiltLeftLowerCorner = new Point2d(m_imageCenterX
				+ connectionRadiusL * m_2dDrawingScale, m_imageCenterY
				- heightTiltBottom * m_2dDrawingScale);
		// Despite its name, this point sits at half the wedge height, on the centre line.
		m_tiltUpperCenter = new Point2d(m_imageCenterX
				+ connectionCenterX * m_2dDrawingScale, m_imageCenterY
				- heightTiltMiddle * m_2dDrawingScale);
		m_tiltLowerCenter = new Point2d(m_imageCenterX
				+ connectionCenterX * m_2dDrawingScale, m_imageCenterY
				- heightTiltBottom * m_2dDrawingScale);
		// The right corner stays at platform height; only the left side of the wedge rises.
		m_tiltRightCorner = new Point2d(m_imageCenterX
				+ connectionRadiusR * m_2dDrawingScale, m_imageCenterY
				- heightTiltBottom * m_2dDrawingScale);

		// Three-point wedge: raised left, lower left, right.
		polygon.addPoint((int) m_tiltLeftUpperCorner.getX(),
				(int) m_tiltLeftUpperCorner.getY());

		polygon.addPoint((int) m_tiltLeftLowerCorner.getX(),
				(int) m_tiltLeftLowerCorner.getY());
		polygon.addPoint((int) m_tiltRightCorner.getX(),
				(int) m_tiltRightCorner.getY());

		if (polygon != null)
			m_tiltGP = new GeneralPath(polygon);
		// occlusal platform:

		polygon = createOcclusalPolygon(m_imageCenterY, m_imageCenterX,
				heightTiltBottom, heightTilt / 2.0);
		if (polygon != null)
			m_occlusalGP = new GeneralPath(polygon);

	}

	/**
	 * heightPicture and widthPicture receive the image centre Y and X, not canvas sizes. The
	 * method finds where the extension axis ends, at length extensionLength and leaning by
	 * extension+tilt degrees. It then places the occlusal top edge perpendicular to that axis. It
	 * must follow the tilt wedge, since its polygon reuses the wedge corners.
	 */
	private Polygon createOcclusalPolygon(final double heightPicture,
			final double widthPicture, double heightTiltBottom,
			double heightTiltMiddle) {
		Polygon occlusalP = new Polygon();
		double occlusalTopRadiusR,
				occlusalTopRadiusL,
				heightOcclusalTopLeft = 0,
				heightOcclusalTopRight = 0,
				heightOcclusalTopMax = 0;
		double occlInclin = m_abutment.getExtensionAngle();
		// groundInclin is the axis angle measured from the horizontal; it equals 90 exactly when
		// extension + tilt is 0, which keeps the axis vertical.
		double groundInclin = 90 - (occlInclin + m_abutment.getTiltAngle());
		Double angleRad = groundInclin * (Math.PI / 180), axisRad = (occlInclin
				+ m_abutment.getTiltAngle())
				* (Math.PI / 180);
		Double axisStartXMiddlePoint = 0.0;
		// x,y is extension axis end
		/**
		 * <pre>
		 * y	 x=0 (= y-axis of picture)
		 *            \
		 *             o x,y
		 *              \
		 *               \
		 *  ______________\____
		 * 
		 *  x,y = point where extension axis starts to turn occlusal axis
		 * </pre>
		 */
		if (groundInclin != 90) {
			// sqrt(L^2 / (1 + tan^2)) equals L * |cos(groundInclin)|, so x is never negative.
			// Example: L = 4 and an axis lean of 10 degrees give x = 4 * sin10 = 0.695, and then
			// y1 = x * tan80 = 3.939.
			axisStartXMiddlePoint = Math.sqrt(Math.pow(m_abutment.getExtensionLength(),
					2)
					/ (1 + Math.pow(Math.tan(angleRad), 2)));
		}
		double x = axisStartXMiddlePoint, y1 = m_abutment.getExtensionLength();
		if (groundInclin != 90)
			y1 = x * Math.tan(angleRad);

		// occlusal axis middle point height, measured from the connection
		y1 = heightTiltBottom + heightTiltMiddle + y1;
		m_occlusalCenterX_2D_n_3D = x;
		m_occlusalCenterY_2D_n_3D = y1;

		/*
		 * for calculating corner points: tan(alfa) = (y-y1)/x | solve y: y = x *
		 * tan(alfa) + y1 | plug on given axisRad
		 */

		Double accessXCorner1 = Math.sqrt(Math.pow((m_abutment.getOcclusalDiam() / 2), 2)
				/ (1 + Math.pow(Math.tan(axisRad), 2))), accessXCorner0 = axisStartXMiddlePoint
				+ accessXCorner1.doubleValue();

		heightOcclusalTopLeft = Math.tan(axisRad)
				* (-accessXCorner1.doubleValue());
		heightOcclusalTopRight = Math.tan(axisRad)
				* accessXCorner1.doubleValue();
		// Offsets along the perpendicular edge are tan(axis) * 1.477 = 0.260, giving a left top at
		// 5.200 and a right top at 4.679. A lean to the right therefore lowers the right corner.
		heightOcclusalTopLeft = y1 - heightOcclusalTopLeft;
		heightOcclusalTopRight = y1 - heightOcclusalTopRight;

		heightOcclusalTopMax = Math.max(heightOcclusalTopLeft,
				heightOcclusalTopRight);

		// Writes back into the abutment: the highest occlusal corner becomes the abutment length
		// (5.200 in the example), and the part above the collar (4.200) becomes the extension
		// height.
		m_abutment.setAbutmentLength(heightOcclusalTopMax);
		m_abutment.setExtensionHeight(heightOcclusalTopMax - m_abutment.getCollarLength());
		m_occlusalTopLeftCorner = new Point2d(widthPicture
				+ (x - accessXCorner1) * m_2dDrawingScale, heightPicture
				- heightOcclusalTopLeft * m_2dDrawingScale);
		m_occlusalTopRightCorner = new Point2d(widthPicture
				+ (x + accessXCorner1) * m_2dDrawingScale, heightPicture
				- heightOcclusalTopRight * m_2dDrawingScale);
		// occlusal points object clockwise
		occlusalP.addPoint((int) m_occlusalTopRightCorner.getX(),
				(int) m_occlusalTopRightCorner.getY());
		// Joins the occlusal top to the wedge's right and raised-left corners, closing the side
		// outline between tilt and occlusal face.
		occlusalP.addPoint((int) m_tiltRightCorner.getX(),
				(int) m_tiltRightCorner.getY());
		occlusalP.addPoint((int) m_tiltLeftUpperCorner.getX(),
				(int) m_tiltLeftUpperCorner.getY());

		occlusalP.addPoint((int) m_occlusalTopLeftCorner.getX(),
				(int) m_occlusalTopLeftCorner.getY());

		return occlusalP;

	}

	/**
	 * Builds four rings of 361 points: the collar base, the connection circle, the tilted
	 * connection ellipse and the occlusal face. It then stitches them into 8 triangles per degree.
	 * It reads m_occlusalCenter*, so updatePolygonShapesForAbutment must run first. The result is
	 * kept in m_Coords for voxelizing and in m_geometryArray for display.
	 */
	public GeometryArray updateAbutment3DModel() {
		System.out.println("Updating abutment 3D model...");
		Matrix3d mx3d = new Matrix3d();
		mx3d.setIdentity();

		int divisor = 360;// degrees of circle
		// With 360 divisions each step is exactly one degree in radians.
		final double bigCircleStep = 360.0 / divisor * (Math.PI / 180);
		double tiltAngleDegrees = m_abutment.getTiltAngle();
		double tiltAngleRads = tiltAngleDegrees * (Math.PI / 180);
		final double heightCollar = m_abutment.getCollarLength()
				* m_3dDrawingScale;
		final double radiusCollar = (m_abutment.getPlatformDiam() / 2)
				* m_3dDrawingScale;
		final double radiusConnection = (m_abutment.getAbutmentDiam() / 2)
				* m_3dDrawingScale;
		// Connection is tilted. Will be viewed vertically later. Making a new
		// ellipse.
		final double radiusConnectionEllipse = (m_abutment.getAbutmentDiam() / (2 * Math
				.cos(tiltAngleRads)))
				* m_3dDrawingScale;
		final double radiusOcclusal = (m_abutment.getOcclusalDiam() / 2)
				* m_3dDrawingScale;

		double heightTiltCompensation = Math.tan(tiltAngleRads)
				* m_abutment.getAbutmentDiam()
				* m_3dDrawingScale / 2;

		System.out.println("PlatformDiam:" + m_abutment.getPlatformDiam()
				+ ", AbutmentDiam:" + m_abutment.getAbutmentDiam()
				+ ", OcclusalDiam:" + m_abutment.getOcclusalDiam());
		System.out.println("radiusCollar:" + radiusCollar
				+ ", radiusConnection:" + radiusConnection
				+ ", radiusOcclusal:" + radiusOcclusal);

		Vector3d startVectorCollar = new Vector3d(radiusCollar, 0, 0);
		Vector3d startVectorConnection = new Vector3d(radiusConnection, 0, 0);
		Vector3d startVectorConnectionEllipse = new Vector3d(
				radiusConnectionEllipse, 0, 0);
		Vector3d startVectorOcclusal = new Vector3d(radiusOcclusal, 0, 0);
		Point3d collarCenter = new Point3d(0, 0, 0);
		Point3d connectionCenter = new Point3d(0, 0, 0);
		Point3d connectionCenterEllipse = new Point3d(0, 0, 0);
		Point3d occlusalCenter = new Point3d(0, 0, 0);
		Point3d[] collarCircle = new Point3d[divisor + 1];
		Point3d[] connectionCircle = new Point3d[divisor + 1];
		Point3d[] connectionCircleEllipse = new Point3d[divisor + 1];
		Point3d[] occlusalCircle = new Point3d[divisor + 1];

		// Fraction by which the ellipse radius shrinks from its x semi-axis to its z semi-axis; it
		// is 0.060 for the 20-degree example.
		double ellipseRange = (radiusConnectionEllipse - radiusConnection)
				/ radiusConnectionEllipse;
		for (int k = 0; k <= divisor; k++) {
			// rotate xz-plane so as the full circle is obtained in one loop
			mx3d.rotY(bigCircleStep);
			mx3d.transform(startVectorCollar);
			collarCircle[k] = new Point3d(startVectorCollar);

			mx3d.transform(startVectorConnection);
			connectionCircle[k] = new Point3d(startVectorConnection);

			// calculate the ellipse vector size at every degree of the big
			// circle
			double vectorLengthRatio = 1;
			boolean doModifyVectorSizeByAngle = true;
			if (tiltAngleDegrees != 0 && doModifyVectorSizeByAngle) {
				double myRad = (double) k / (divisor) * 2 * Math.PI;
				if (myRad != 0) {
					// The length ratio goes from 1 at sin 0 to 1 - ellipseRange at sin 90, so the
					// radius runs between 2.660 and 2.5 in the example.
					vectorLengthRatio = 1 - ellipseRange
							* Math.pow(Math.abs(Math.sin(myRad)), 2);
					startVectorConnectionEllipse.scale(vectorLengthRatio);
				}
			}

			mx3d.transform(startVectorConnectionEllipse);
			connectionCircleEllipse[k] = new Point3d(
					startVectorConnectionEllipse);
			// restore vector length
			if (tiltAngleDegrees != 0 && doModifyVectorSizeByAngle)
				startVectorConnectionEllipse.scale(1 / vectorLengthRatio);

			mx3d.transform(startVectorOcclusal);
			occlusalCircle[k] = new Point3d(startVectorOcclusal);

		}

		// circle heights
		transferPoint3dArray(connectionCenter, connectionCircle, 0, heightCollar, 0);
		turnInclination2(connectionCenterEllipse, connectionCircleEllipse, m_abutment.getTiltAngle());

		// Raised by collar height plus half the wedge height (tan(tilt) * diam / 2), matching the
		// 2D pivot height. For 20 degrees and diameter 5 that is 1 + 0.910.
		transferPoint3dArray(connectionCenterEllipse, connectionCircleEllipse,
				0, heightCollar+ heightTiltCompensation, 0);
		turnInclination2(occlusalCenter, occlusalCircle, m_abutment.getExtensionAngle()+m_abutment.getTiltAngle());
		// The occlusal ring is leaned by extension + tilt and moved to the axis end from the 2D
		// step; a stale or zero centre here misplaces the top face.
		transferPoint3dArray(occlusalCenter, occlusalCircle,
				m_occlusalCenterX_2D_n_3D * m_3dDrawingScale,
				m_occlusalCenterY_2D_n_3D * m_3dDrawingScale, 0);

		GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		final int circles = divisor;
		// The expression reduces to 24 * circles: 8 triangles of 3 vertices for each of the 360
		// steps, which the loop below fills exactly.
		int vertices = 9 * (circles - 1) * 2 + 6 * (circles - 1) + 18 + 6 ;
		m_Coords = new Point3d[vertices];
		int elementCounter = 0;

		for (int i = 0; i <= circles - 1; i++) {
			//COLLAR to CONNECTION
			m_Coords[elementCounter++] = collarCircle[i];
			m_Coords[elementCounter++] = collarCenter;
			m_Coords[elementCounter++] = collarCircle[i + 1];

			m_Coords[elementCounter++] = connectionCircle[i + 1];
			m_Coords[elementCounter++] = connectionCircle[i];
			m_Coords[elementCounter++] = collarCircle[i + 1];

			m_Coords[elementCounter++] = collarCircle[i + 1];
			m_Coords[elementCounter++] = connectionCircle[i];
			m_Coords[elementCounter++] = collarCircle[i];

			//CONNECTION to CONNELLIPSE
			m_Coords[elementCounter++] = connectionCircleEllipse[i + 1];
			m_Coords[elementCounter++] = connectionCircleEllipse[i];
			m_Coords[elementCounter++] = connectionCircle[i + 1];

			m_Coords[elementCounter++] = connectionCircle[i + 1];
			m_Coords[elementCounter++] = connectionCircleEllipse[i];
			m_Coords[elementCounter++] = connectionCircle[i];

			//CONNELLIPSE to OCCLUSAL
			m_Coords[elementCounter++] = occlusalCircle[i + 1];
			m_Coords[elementCounter++] = occlusalCenter;
			m_Coords[elementCounter++] = occlusalCircle[i];

			m_Coords[elementCounter++] = occlusalCircle[i + 1];
			m_Coords[elementCounter++] = occlusalCircle[i];
			m_Coords[elementCounter++] = connectionCircleEllipse[i + 1];

			m_Coords[elementCounter++] = connectionCircleEllipse[i + 1];
			m_Coords[elementCounter++] = occlusalCircle[i];
			m_Coords[elementCounter++] = connectionCircleEllipse[i];
		}
		geometryInfo.setCoordinates(m_Coords);
		NormalGenerator normalGenerator = new NormalGenerator();
		// NormalGenerator fills per-vertex normals from the triangle list before the GeometryArray
		// is taken.
		normalGenerator.generateNormals(geometryInfo);

		System.out.println("coordis at [0]: "
				+ geometryInfo.getCoordinates()[0].x + " "
				+ geometryInfo.getCoordinates()[0].y + " "
				+ geometryInfo.getCoordinates()[0].z + " " );
		m_geometryArray = geometryInfo.getGeometryArray();
		return m_geometryArray;
	}

	/**
	 * Moves the centre and every ring point in place; the arrays hold the same Point3d objects the
	 * mesh later references.
	 */
	private void transferPoint3dArray(Point3d center3d, Point3d[] circle,
			double x, double y, double z) {
		Matrix4d mx4d = new Matrix4d();
		mx4d.setIdentity();
		mx4d.setTranslation(new Vector3d(x, y, z));

		mx4d.transform(center3d);
		for (Point3d e : circle) {
			mx4d.transform(e);
		}
	}

	/**
	 * Rotates in place by turnAngle degrees about the (1,1,1) direction.
	 */
	private void turnInclination1(Point3d center3d, Point3d[] circle,
			double turnAngle) {
		double inclinRad = turnAngle * (Math.PI / 180);
		Vector3d myAxis = new Vector3d(1, 1, 1);
		AxisAngle4d mx4dInclin = new AxisAngle4d(myAxis.x, myAxis.y, myAxis.z,
				inclinRad);
		Matrix4d mx4d = new Matrix4d();
		mx4d.setIdentity();
		mx4d.setRotation(mx4dInclin);

		mx4d.transform(center3d);
		for (Point3d e : circle) {
			mx4d.transform(e);
		}
	}

	/**
	 * Rotates in place about z by the negated angle, so positive degrees lean +x downward. For
	 * example 10 degrees turns (1,0,0) into (0.985,-0.174,0), matching the lower right corner in
	 * 2D.
	 */
	private void turnInclination2(Point3d obj, Point3d[] circle,
			double turnAngle) {
		double inclinRad = -turnAngle * (Math.PI / 180);
		Matrix3d mx3d = new Matrix3d();
		mx3d.setIdentity();
		mx3d.rotZ(inclinRad);
		mx3d.transform(obj);
		int j = 0;
		for (Point3d e : circle) {
			mx3d.transform(e);
		}
	}

	@Override
	public byte[] load3DData(byte[] cachedData) {
		// set as dirty if abutment has new values
		m_dirty = m_dirty || m_abutment.isDirty();
		if (m_VoxelData == null || m_dirty) { // Initialize the voxel data
			// Order matters: the 2D pass supplies the occlusal centre for the mesh, and the mesh
			// fills m_Coords for the inherited fillVoxelDataArray.
			updatePolygonShapesForAbutment();
			m_geometryArray = updateAbutment3DModel();

			if (m_Coords != null)
				fillVoxelDataArray();
		}

		// Flags are cleared only when voxel data exists, so a build that produced none is retried
		// on the next call. The return value can be null.
		if (m_VoxelData != null) {
			m_abutment.setClean();
			m_dirty = false;
		}
		if (m_VoxelData != null)
			System.out.println("Generated abutment voxel bytes: "
					+ m_VoxelData.length);
		else
			RxLogWriter.writeLogMsg("Abutment vox array was empty.");

		return m_VoxelData;
	}

	/**
	 * Returns true if the last build of the 3D data gave a model with at least one voxel.
	 */
	public boolean isVoxelizationSuccessful() {
		// Null data or an array of only zero bytes counts as failed.
		if (m_VoxelData == null)
			return false;
		for (byte b : m_VoxelData)
			if (b != 0)
				return true;
		return false;
	}

	@Override
	public byte[] getVoxelData() {
		return getVoxelData(true);
	}

	@Override
	public byte[] getVoxelData(boolean load) {
		// With load false, data is built only if none exists yet; dirty data is returned as is.
		// copyValuesAndData relies on this.
		if (m_VoxelData == null || (load && m_dirty))
			load3DData(null);
		return m_VoxelData;
	}

	public Shape3D getAbutmentShape3d() {
		GeometryArray geometryArray = m_geometryArray;
		// Rebuilds the mesh when dirty but leaves m_dirty and the voxel data untouched. A later
		// load3DData still rebuilds both.
		if (geometryArray == null || m_dirty) {

			updatePolygonShapesForAbutment();
			geometryArray = updateAbutment3DModel();
		}
		Appearance appearance = new Appearance();

		// Make a green material object for the shape
		Color3f objColor = new Color3f(java.awt.Color.GREEN);
		Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);

		// Set-up the texture map

		Texture t = new Texture2D();
		TextureAttributes ta = new TextureAttributes();
		ta.setTextureMode(TextureAttributes.MODULATE);

		t.setBoundaryModeS(3);
		t.setBoundaryModeT(3);
		t.setBoundaryColor(new Color4f(0.0f, 1.0f, 0.0f, 0.0f));

		// Java 3D Material arguments are ambient, emissive, diffuse, specular and shininess: green
		// body, no glow, white highlights.
		Material m = new Material(objColor, black, objColor, white, 70.0f);

		appearance.setTextureAttributes(ta);
		appearance.setMaterial(m);
		appearance.setTexture(t);

		// Add the model to the shape
		Shape3D data = new Shape3D(geometryArray, appearance);
		data.setCapability(18);
		data.setCapability(14);
		data.setCapability(19);
		data.setCapability(15);
		data.setCapability(12);
		data.setCapability(13);
		return data;
	}

	/**
	 * Writes ASCII STL. Each loop index i takes coords i, i+1 and i+2 as one facet, divided by
	 * pixelSize and multiplied by divisorOfOrigImage. The facet normal is the normalized cross
	 * product of (v0 - v1) and (v2 - v0).
	 */
	private void exportStl(Point3d[] coords, double pixelSize,
			double divisorOfOrigImage) throws Exception {
		PrintWriter out = new PrintWriter(new FileOutputStream(
				"C:\\Users\\user\\AppData\\Local\\Temp\\stl-kokeilut\\kokeilu.stl"),
				true);
		out.println("solid ascii");

		Vector3f normal = new Vector3f();
		double x0, y0, z0, x1, y1, z1, x2, y2, z2;
		for (int i = 0; i < coords.length - 2; i++) {
			x0 = coords[i].x / pixelSize * divisorOfOrigImage;
			y0 = coords[i].y / pixelSize * divisorOfOrigImage;
			z0 = coords[i].z / pixelSize * divisorOfOrigImage;
			x1 = coords[i + 1].x / pixelSize * divisorOfOrigImage;
			y1 = coords[i + 1].y / pixelSize * divisorOfOrigImage;
			z1 = coords[i + 1].z / pixelSize * divisorOfOrigImage;
			x2 = coords[i + 2].x / pixelSize * divisorOfOrigImage;
			y2 = coords[i + 2].y / pixelSize * divisorOfOrigImage;
			z2 = coords[i + 2].z / pixelSize * divisorOfOrigImage;
			Vector3f vektor1 = new Vector3f((float) (x0 - x1),
					(float) (y0 - y1), (float) (z0 - z1));

			Vector3f vektor2 = new Vector3f((float) (x2 - x0),
					(float) (y2 - y0), (float) (z2 - z0));

			normal.cross(vektor1, vektor2);
			normal.normalize();
			out.println("facet normal " + normal.x + " " + normal.y + " "
					+ normal.z);
			out.println(" outer loop");
			out.println("  vertex " + x0 + " " + y0 + " " + z0);
			out.println("  vertex " + x1 + " " + y1 + " " + z1);
			out.println("  vertex " + x2 + " " + y2 + " " + z2);
			out.println(" endloop");
			out.println("endfacet");
		}
		out.println("endsolid");
		out.close();
	}

	public void copyValuesAndData(AbutmentData abd) {
		// Taken before anything is copied; the source's own dirty flag and its abutment's flag
		// both count.
		m_dirty = abd.isDirty() || abd.getAbutment().isDirty();
		m_abutment = new Abutment(abd.getAbutment());
		// Paths, the geometry array and voxel data are shared by reference with the source, not
		// rebuilt.
		m_collarGP = abd.getCollarGP();
		m_tiltGP = abd.getTiltGP();
		m_occlusalGP = abd.getOcclusalGP();
		m_occlusalCenterX_2D_n_3D = abd.getOcclusalCenterX();
		m_occlusalCenterY_2D_n_3D = abd.getOcclusalCenterY();
		m_pixelSize = abd.getPixelSize();
		// Passing false avoids rebuilding a dirty source; it still builds one if the source has no
		// data yet.
		m_VoxelData = abd.getVoxelData(false);
		m_geometryArray = abd.getGeometryArray();
		// When dirty, the voxelizer fields are left as they are, and m_dirty makes the next load
		// rebuild them from the copied abutment.
		if (m_dirty)
			m_abutment.setAbutmentLibID(m_abutment.getAbutmentLibID());
		else {
			// A clean source's voxel model, coordinates, resolution, sizes, offsets and scale are
			// taken over, so this instance can skip voxelizing.
			m_VoxelModel = abd.getVoxelModel();
			m_Coords = abd.getCoordinates();
			m_OrigRes = abd.getVoxelizingRes();
			m_XSize = abd.getSizeX();
			m_YSize = abd.getSizeY();
			m_ZSize = abd.getSizeZ();
			m_VoxelingOffsetX = abd.getVoxelizingOffsetX();
			m_VoxelingOffsetY = abd.getVoxelizingOffsetY();
			m_VoxelingOffsetZ = abd.getVoxelizingOffsetZ();
			m_VoxelingScale = abd.getVoxelingScale();
		}
	}

}
