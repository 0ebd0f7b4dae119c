/*
 * Loads a point cloud, one x y z point per text line, from a file or a byte array, and builds
 * colored Java 3D point shapes. Each constructor passes an input stream to init, which stores the
 * points from readMesh and the given color. getShape3D takes its own coordinates and AWT color
 * rather than the stored ones.
 */
package torrotor.renderer;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

public class XYZObjectJ3D {
	
	Point3d m_Vertices[] = null;
	Color3f m_Color = null;
	
	public XYZObjectJ3D( String filename, Color3f color ) {
		
		this( filename, color, null );
	}
	
	
	public XYZObjectJ3D( String filename, Color3f color, String separator ) {
		
		File file = new File(filename);
		
		// A missing file returns at once, leaving the vertices and color null.
		if( !file.exists()) return;

		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (Exception e) {
			is = null;
		}	
		init(is, color, separator);
	}
	
	public XYZObjectJ3D( byte[] file, Color3f color ) {
		
		this( file, color, null );
	}		
	
	public XYZObjectJ3D( byte[] file, Color3f color, String separator ) {

		InputStream is = new ByteArrayInputStream(file);
		init(is, color, separator);
	}

	protected void init( InputStream instream, Color3f color, String separator ) {
		
		m_Vertices = readMesh(instream,separator);
		m_Color = color;
	}
	
	
	
	public Point3d[] readMesh(InputStream instream, String separator) {

		ArrayList list = new ArrayList();

		String line = "";
		int lineCtr = 0;

		double xyz[] = new double[3];

		// Reading the file and parsing
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(instream));

			StringTokenizer st;
			line = "";
			int ctr;
			while ((line = br.readLine()) != null) {

				line = line.trim();

				// Trimmed lines of five characters or fewer are skipped, so a line such as 1 2 3
				// is ignored.
				if (line.length() > 5) {
					// A given separator replaces StringTokenizer's whitespace delimiters, and each
					// of its characters acts as a delimiter.
					if (separator != null)
						st = new StringTokenizer(line, separator);
					else
						st = new StringTokenizer(line);
					ctr = 0;
					// Only the first three tokens count, and xyz is reused, so a line with fewer
					// numbers keeps the previous line's remaining components; Point3d copies the
					// array, so earlier points are unaffected.
					while (ctr < 3 && st.hasMoreTokens()) {
						xyz[ctr++] = Double.valueOf(st.nextToken()).doubleValue();
					}
					list.add(new Point3d(xyz));
				}
			}
		}
		catch (IOException e) {
		} 

		// A read failure ends the loop and returns the points read so far; a non-numeric token is
		// not caught here and throws NumberFormatException.
		return (Point3d[]) list.toArray(new Point3d[list.size()]);
	}

	public Point3d[] getVertices() { return m_Vertices; }

	public Shape3D getShape3D( Point3d[] coords, Color col ) {

		GeometryArray obj = createSelectionGeometryInfo( coords );
		Shape3D shape;
		
		if( obj == null ) return null;

		// AWT channels of 0 to 255 are scaled to 0 to 1, so Color(255, 128, 0) gives 1.0, about
		// 0.502 and 0.0, with a point size of 1.
		shape = new Shape3D(obj, createPointAppearance(col.getRed()/255f, col.getGreen()/255f, col.getBlue()/255f, 1));

		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

		return shape;		
	}
	

	/**
	 * Creates a point array from the given coordinates.
	 */
	public GeometryArray createSelectionGeometryInfo( Point3d[] coords ) {

		// The coordinates are copied into the point array, not held by reference, so later edits
		// to coords don't reach the shape.
		PointArray pa = new PointArray( coords.length, PointArray.COORDINATES );

		pa.setCoordinates( 0, coords );

		return pa;
	}

	/**
	 * The color goes into ColoringAttributes because the points carry no per-vertex color.
	 */
	private Appearance createPointAppearance(float red, float green, float blue, float size) {

		Appearance appearance = new Appearance();
		PointAttributes pointAtt = new PointAttributes();

		pointAtt.setPointSize( size );
		pointAtt.setPointAntialiasingEnable(true);

		appearance.setPointAttributes(pointAtt);

		ColoringAttributes ca = new ColoringAttributes();
		ca.setColor( red, green, blue );
		appearance.setColoringAttributes(ca);
		return appearance;
	}		
}
