package torrotor.surfacescan;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Stripifier;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

/**
 * Torus mit fester Anzahl von Abschnitten als Shape3D.
 */
public class Torus extends Shape3D
{
	// Anzahl der Abschnitte des grossen Radius
	private final static int MAJOR_STEPS = 80; 
  // Anzahl der Abschnitte des kleinen Radius
  private final static int MINOR_STEPS = 70;  
  // groesster Radius des Torus, Hauptradius
  private final static float MAJOR_RADIUS = 40;  
  // kleiner Radius des Torus
  private final static float MINOR_RADIUS = 1;  
	// einstellbare Exzentrizitaet, default 1 
  private final static float ECCENTRICITY = 1;
  // Color of Torus
  private Color3f COLOR = new Color3f(1, 0, 0);
  
  /**
   * Erzeugt den Torus mit festgelegten Attributen
   * 
   * @param majorRadius Entfernung des Torus vom Ursprung
   * @param minorRadius Radius des Torusquerschnitts
   * @param color Farbe des Torus
   */
  public Torus(float majorRadius,float minorRadius, Color3f color) 
  {
  	// The step counts and eccentricity always come from the class constants; the torus always has
  	// 80 by 70 vertices.
  	int majorSteps = MAJOR_STEPS;
  	int minorSteps = MINOR_STEPS;
  	float eccentricity = ECCENTRICITY;
  	
  	// One cross-section ring of minorSteps points, later swept around the Z axis; 70 steps put a
  	// point every 360/70, about 5.14 degrees.
  	Point3f[] circle = new Point3f[ minorSteps ];
    // calculate the coordinates of a circle slice in the y-z plane		
    for (int i = 0; i < minorSteps; i++) {
      float angle = (float) ((2 * Math.PI * i) / minorSteps);
      // Eccentricity scales only the z extent of the cross-section, so a value other than 1 gives
      // an elliptical tube; with 1 it is a circle.
      float x = (float) (eccentricity * minorRadius * Math.cos( angle ));
      float y = (float) (minorRadius * Math.sin( angle ));
      // The ring is centred at (0, majorRadius, 0) so that rotating it about Z sweeps it at that
      // distance from the origin.
      circle[i] = new Point3f( 
        0,
        y + majorRadius,
        x);
    }
    
    // Create a copy of the circle for each rotation instance
    Point3f[][] torus = new Point3f[majorSteps][minorSteps];
    
    for (int i = 0; i < majorSteps; i++) {
			// Slice i sits at angle 2*PI*i/majorSteps; with 80 steps that is 4.5 degrees apart,
			// and i never reaches 2*PI, so no slice is duplicated.
			float angle = (float) ((2 * Math.PI * i) / majorSteps);
	    int transIndex = 0;
	    
	    Transform3D rotator = new Transform3D();
	    // rotate about the Z axis
	    rotator.setRotation(new AxisAngle4f(0f, 0f, 1f, angle));
	
	    // for the number of steps
	    for(int j=0; j < minorSteps; j++) {
	      // transIndex always equals j here, so each slice keeps the ring's point order.
	      torus[i][transIndex] = new Point3f();
	      // Transform the torus with the correct rotational value of 2PI
	      rotator.transform(circle[j], torus[i][transIndex]);
	      transIndex++; 
	    }
    }
    
    // This line array is never filled or attached to the shape.
    LineArray torusLines = new LineArray((majorSteps * minorSteps * 2 * 2), GeometryArray.COORDINATES);
    // Six vertices per quad: two unindexed triangles for each of the majorSteps*minorSteps cells,
    // 80*70*6 = 33600 coordinates.
    TriangleArray torusSurface = new TriangleArray(6 *majorSteps * minorSteps, GeometryArray.COORDINATES);
    
    int counter = 0;
    // two triangles per quad between neighbouring slices
    for (int j = 0; j < majorSteps ; j++) {
      for(int i=0; i < minorSteps; i++) {
        // triangle 1
        torusSurface.setCoordinate(counter++, torus[j][i]);
        // The modulo wraps the last ring point back to the first, closing the tube.
        torusSurface.setCoordinate(counter++, torus[j][(i + 1) % minorSteps]);
        // The modulo on j joins the last slice to slice 0, closing the ring around Z.
        torusSurface.setCoordinate(counter++, torus[(j + 1) % majorSteps][i]);
        // triangle2
        torusSurface.setCoordinate(counter++, torus[j][(i + 1) % minorSteps]);
        // Both triangles share the diagonal from (j, i+1) to (j+1, i), keeping the winding of the
        // cell consistent.
        torusSurface.setCoordinate(counter++, torus[(j + 1) % majorSteps][(i + 1) % minorSteps]);
        torusSurface.setCoordinate(counter++, torus[(j + 1) % majorSteps][i]);
      }
    }
    
    GeometryInfo geometryInfo = new GeometryInfo(torusSurface);
    
    //You can generate the geometryArray as follows
    NormalGenerator normalGenerator = new NormalGenerator();
    // Normals must exist before stripifying, since the lit material needs them and the strips are
    // built from the resulting geometry.
    normalGenerator.generateNormals(geometryInfo);

    Stripifier sfier = new Stripifier();
    sfier.stripify(geometryInfo);
    
    //create the geometry with the example GeometryArray.
    this.setGeometry(geometryInfo.getGeometryArray());
    
    // The constructor's color argument is used for the appearance; the COLOR field is not.
    this.setAppearance( createAppearance(color));
  }
  
	/**
   * Erzeugt Appearance fuer Torus
   * @param color Farbe des Torus
   * @return Appearance ohne Tiefentest
   */
  private Appearance createAppearance(Color3f color) {

    Appearance appearance = new Appearance();

    appearance.setMaterial(getMaterial(color.x, color.y, color.z));
    RenderingAttributes renderingAttributes = new RenderingAttributes();
    // Depth test always passes and depth writes are off, so the torus is drawn over other geometry
    // regardless of its depth.
    renderingAttributes.setDepthTestFunction(RenderingAttributes.ALWAYS);
    renderingAttributes.setDepthBufferEnable(false);
    appearance.setRenderingAttributes(renderingAttributes);

    // NICEST selects the shading model; the lit material set above defines the visible color when
    // lighting is enabled.
    appearance.setColoringAttributes(new ColoringAttributes(color, ColoringAttributes.NICEST));

    return appearance;
  }
  
	/**
	 * Gibt Material zur Farbe
	 * @param r Rotanteil
	 * @param g Gruenanteil
	 * @param b Blauanteil
	 * @return Material mit aufgehellter Ambient-Farbe
	 */
  private static Material getMaterial(float r, float g, float b) {

    Material mat = new Material();
    Color3f diffuse = new Color3f(r, g, b);
    // Float components must be in 0..1, or the java.awt.Color constructor throws
    // IllegalArgumentException.
    java.awt.Color abit = new java.awt.Color(r, g, b);
    abit = abit.brighter();
    // brighter() works on 0..255 channels, so they are scaled back to 0..1; a pure black input
    // stays black, because brighter() leaves zero channels at a small gray only when all are zero.
    Color3f ambient = new Color3f((float)abit.getRed()/255f, (float)abit.getGreen()/255f, (float)abit.getBlue()/255f);
    Color3f specular = new Color3f(1.0f, 1.0f, 1.0f);
    mat.setShininess(12.5f);
    mat.setAmbientColor(ambient);
    mat.setDiffuseColor(diffuse);
    mat.setSpecularColor(specular);
    // Component read and write are allowed so the colors can be changed after the material is live
    // or compiled.
    mat.setCapability(Material.ALLOW_COMPONENT_READ);
    mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
    return mat;
  }
}
