/*
 * Builds a textured, semi-transparent rectangular plane for a Java 3D scene and places it from
 * three picked points. The constructor makes the quad through createPlane and puts it in a Switch
 * beside an empty group for point markers; getGridPlaneSwitch exposes that Switch. Each addPoint
 * call keeps a copy of the point and adds a sphere marker, and the third call fits a rigid
 * transform to the triangle and writes it to the shape-in-world group passed in. The direction
 * string, width and height fixed at construction decide the quad's orientation, size and texture.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.image.TextureLoader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.BitSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import torrotor.renderer.ControlledShape3D;

public class GridPlane {
	
	private View m_View = null;
	private Canvas3D m_Canvas = null;
	private Screen3D m_Screen3D = null;
	private TransformGroup m_CameraTfxGrp;
	private TransformGroup m_ShapeInWorldTfxGroup;
	private TransformGroup m_PointsTfxGroup;
	private Switch m_GridPlaneSwitch;

	/**
	 * Compared case-sensitively with "X", "Y" and "Z"; any other value leaves the quad in the XY
	 * plane and gives the colored texture a red fill.
	 */
	private String m_Direction = "";
	private double m_Width, m_Height;
	
	/**
	 * Copies of the picked points in call order; its fixed size of three caps how many points one
	 * plane accepts.
	 */
	private Point3d[] m_Points = new Point3d[3];
	/**
	 * Count of stored points and also the next free slot in m_Points, going from 0 to 3.
	 */
	private int m_PointCount = 0;
	/**
	 * Set once the third point has placed the plane and never reset.
	 */
	private boolean m_IsPlaneReady = false;

	private boolean m_IsColoredGridPlane = false;
			
	public GridPlane(TransformGroup shapeInWorldTfxGroup, View view3D, Canvas3D canvas3D,
			TransformGroup cameraTfxGrp,
			String direction, boolean showGridPlane, double width, double height,
			boolean isColoredVisibleSymmetricPlanes) {
		
		m_ShapeInWorldTfxGroup = shapeInWorldTfxGroup;
		m_Direction = direction;
		m_Width = width;
		m_Height = height;
		m_IsColoredGridPlane = isColoredVisibleSymmetricPlanes;
		
		m_View = view3D;
		m_Canvas = canvas3D;
		// canvas3D is dereferenced here, so a null canvas throws NullPointerException.
		m_Screen3D = m_Canvas.getScreen3D();
		m_CameraTfxGrp = cameraTfxGrp;
		
		// Child 0 will be the plane's branch group and child 1 the marker group; CHILD_MASK lets
		// each be shown or hidden by its bit.
		m_GridPlaneSwitch = new Switch(Switch.CHILD_MASK);
		m_GridPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_GridPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_GridPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_GridPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_GridPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_GridPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_GridPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_GridPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		
		// createPlane reads the direction, size and color flag, so those fields must be assigned
		// before this call.
		Shape3D s = createPlane();
		
		BranchGroup planeBg = new BranchGroup();
		planeBg.setCapability(BranchGroup.ALLOW_DETACH);
		planeBg.addChild(s);
		
		// Transform write lets addPoint offset the markers once the plane moves, and children
		// extend lets markers be added while the scene is live.
		m_PointsTfxGroup = new TransformGroup();
		m_PointsTfxGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_PointsTfxGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_PointsTfxGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_PointsTfxGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		// Add it to GridPlane switch.
		m_GridPlaneSwitch.addChild(planeBg);
		m_GridPlaneSwitch.addChild(m_PointsTfxGroup);

		// Show or hide the plane and its points.
		BitSet bitSet = m_GridPlaneSwitch.getChildMask();
		// Sets bits 0 and 1 to the same value, so the plane and its markers are shown or hidden
		// together.
		bitSet.set(0, m_GridPlaneSwitch.numChildren(), showGridPlane);
		m_GridPlaneSwitch.setChildMask(bitSet);

	}

	public Switch getGridPlaneSwitch() { return m_GridPlaneSwitch; }
	
	/**
	 * addPointToScene later turns every child back on, overriding a hidden state set here.
	 */
	public void updateGridPlaneVisibility(boolean isVisible) {
		BitSet bitSet = m_GridPlaneSwitch.getChildMask();
		bitSet.set(0, m_GridPlaneSwitch.numChildren(), isVisible);
		m_GridPlaneSwitch.setChildMask(bitSet);
		
	}
	
	/**
	 * The plane is created centred at the origin and oriented according to the direction.
	 * Its final placement is determined by three points (see addPoint).
	 */
	public Shape3D createPlane() {
        float coords[] = getCoordinates();
        float texCoords[] = getTextureCoordinates();
        // Eight vertices with three floats each, all white; with the REPLACE texture mode below
        // the texture color takes their place.
        float colors[] = new float[24];
	    	float[] c = new float[4]; 
	    	Color.WHITE.getColorComponents(c);
	        for (int i = 0; i < colors.length; i += 3) {
	            colors[i] = c[0];
	            colors[i+1] = c[1];
	            colors[i+2] = c[2];
	        }
	    
	        // Eight vertices form two quads, the front face and the same corners in reverse order,
	        // so the plane shows from both sides under back-face culling; BY_REFERENCE makes the
	        // geometry use these arrays directly.
	        QuadArray plane = new QuadArray(8, QuadArray.COORDINATES |  QuadArray.COLOR_3 | QuadArray.TEXTURE_COORDINATE_2 | QuadArray.BY_REFERENCE);
	        plane.setCoordRefFloat(coords);
	        plane.setColorRefFloat(colors);
	        plane.setTexCoordRefFloat(0, texCoords);
	        plane.setCapability(QuadArray.ALLOW_REF_DATA_WRITE);
	        plane.setCapability(QuadArray.ALLOW_COLOR_WRITE);
	        plane.setCapability(QuadArray.ALLOW_TEXCOORD_WRITE);
	
	        Appearance a = new Appearance();
	
	        TextureAttributes ta = new TextureAttributes();
	        ta.setTextureMode(TextureAttributes.REPLACE);
	        a.setTextureAttributes(ta);
	
	        TransparencyAttributes tra = new TransparencyAttributes();
	        tra.setTransparency((float)0.7);
	        tra.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
	        tra.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
	        tra.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
	        tra.setTransparencyMode(TransparencyAttributes.NICEST);
	        
	        //hack: Win: disable transparency in D3D-mode
	        boolean isD3D = false;
	        // The property is compared ignoring case; when it names d3d the transparency
	        // attributes are never attached and the plane renders opaque.
	        String s = System.getProperty("j3d.rend");
	        if( s != null) {
	            if( s.toLowerCase().equals("d3d")) isD3D = true;
	        }
	        if (! isD3D){
	        	a.setTransparencyAttributes(tra);
	        }
	        
	        // These capabilities let the texture and its attributes be replaced after the shape is
	        // live.
	        a.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
	        a.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
	        
	        if (m_IsColoredGridPlane) {
	        	a.setTexture(createColoredTexture());
	        }
	        else {
	        	a.setTexture(createWhiteTexture());
	        }
	
	        Shape3D s3D = new Shape3D(plane);
	        s3D.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
	        s3D.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
	        s3D.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
	        s3D.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
	        s3D.setAppearance(a);
	             
	        return s3D;

	}
	

    // Corners of the quad for the front face followed by the back face.
    private float[] getCoordinates() {

		// "X" turns the quad a quarter turn about Y into the YZ plane and "Y" a quarter turn about
		// X into the XZ plane; otherwise it stays in XY.
		Transform3D transform3DRotation = new Transform3D();
		if (m_Direction.equals("X")) {
			transform3DRotation.rotY(Math.PI / 2);
		} else if (m_Direction.equals("Y")) {
			transform3DRotation.rotX(Math.PI / 2);
		}
        
        // Width spans x and height spans y before rotation; for width 4 and height 2 the corners
        // are (-2,-1,0), (-2,1,0), (2,1,0), (2,-1,0), and with "X" the first becomes about
        // (0,-1,2).
        float pos = (float)(m_Width / 2);
        float neg = - pos;
        
        float posh = (float)(m_Height / 2);
        float negh = - posh;
        
        Point3f p[] = new Point3f[4];
        float coords[] = new float[24];

        p[0] =  new Point3f(neg, negh, 0);
        p[1] =  new Point3f(neg,  posh, 0);
        p[2] =  new Point3f(pos,  posh, 0);
        p[3] =  new Point3f(pos, negh, 0);
        
        transform3DRotation.transform(p[0]);
        transform3DRotation.transform(p[1]);
        transform3DRotation.transform(p[2]);
        transform3DRotation.transform(p[3]);

        coords[0] = p[0].x;
        coords[1] = p[0].y;
        coords[2] = p[0].z;
        coords[3] = p[1].x;
        coords[4] = p[1].y;
        coords[5] = p[1].z;
        coords[6] = p[2].x;
        coords[7] = p[2].y;
        coords[8] = p[2].z;
        coords[9] = p[3].x;
        coords[10] = p[3].y;
        coords[11] = p[3].z;
        
        // The back face lists the corners as 0, 3, 2, 1, the reverse winding of the front face.
        coords[12] = p[0].x;
        coords[13] = p[0].y;
        coords[14] = p[0].z;
        coords[15] = p[3].x;
        coords[16] = p[3].y;
        coords[17] = p[3].z;
        coords[18] = p[2].x;
        coords[19] = p[2].y;
        coords[20] = p[2].z;
        coords[21] = p[1].x;
        coords[22] = p[1].y;
        coords[23] = p[1].z;
        
        return coords;
    }


    // Texture coordinates for the corners of the front face followed by the back face.
    private float[] getTextureCoordinates() {
        float texCoords[] = new float[16];
        
        // For Front_back
        texCoords[0] = 0;
        texCoords[1] = 1;
       
        texCoords[2] = 0;
        texCoords[3] = 0;
       
        texCoords[4] = 1;
        texCoords[5] = 0;
       
        texCoords[6] = 1;
        texCoords[7] = 1;

        // For Back_Front
        texCoords[8] = 0;
        texCoords[9] = 1;
       
        texCoords[10] = 1;
        texCoords[11] = 1;
       
        texCoords[12] = 1;
        texCoords[13] = 0;
       
        texCoords[14] = 0;
        texCoords[15] = 0;
        return texCoords;
    }

    private Texture createWhiteTexture() {

    	// Ten pixels per plane unit, truncated to int; a width or height below 0.1 gives a zero
    	// size, which BufferedImage rejects with IllegalArgumentException.
    	double W = this.m_Width * 10;
    	double H = this.m_Height * 10;
		int w = (int) W;
		int h = (int) H;
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) bi.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, w, h);

        // Solid red lines through the image center mark the plane's own axes.
        g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2d.setColor(Color.RED);
        g2d.drawLine(w/2, 0, w/2, h-1);
        g2d.drawLine(0, h/2, w-1, h/2);

        g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, new float[] {10, 10}, 0));

        // Dashed lines every 100 pixels, so every 10 plane units, stepping out from the center
        // while strictly inside the half size; for w = 500 they fall at x = 350, 150, 450 and 50.
        for (int i=100; i<w/2; i+=100) {
        	g2d.drawLine(w/2+i, 0, w/2+i, h-1);
        	g2d.drawLine(w/2-i, 0, w/2-i, h-1);
        }
        for (int i=100; i<h/2; i+=100) {
        	g2d.drawLine(0, h/2+i, w-1, h/2+i);
        	g2d.drawLine(0, h/2-i, w-1, h/2-i);
        }

        // The "RGB" format drops the image alpha, so transparency comes from the appearance alone;
        // non-power-of-two sizes are accepted without padding.
        TextureLoader loader = new TextureLoader(bi, "RGB", TextureLoader.BY_REFERENCE | TextureLoader.ALLOW_NON_POWER_OF_TWO);
        Texture tex = loader.getTexture();
        tex.setBoundaryModeT(Texture.WRAP);

        return tex;
    }

    
    private Texture createColoredTexture() {

    	double W = this.m_Width * 10;
    	double H = this.m_Height * 10;
		int w = (int) W;
		int h = (int) H;
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) bi.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Red for "X" and for any unrecognized direction, green for "Y", blue for "Z".
        Color c = Color.RED;
        if (m_Direction.equals("Y")) {
        	c = Color.GREEN;
        }
        else if (m_Direction.equals("Z")) {
        	c = Color.BLUE;
        }
        g2d.setColor(c);
        g2d.fillRect(0, 0, w, h);

        // Same axis lines and dashed grid as the white texture, drawn in black over the fill.
        g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2d.setColor(Color.BLACK);
        g2d.drawLine(w/2, 0, w/2, h-1);
        g2d.drawLine(0, h/2, w-1, h/2);

        g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, new float[] {10, 10}, 0));

        for (int i=100; i<w/2; i+=100) {
        	g2d.drawLine(w/2+i, 0, w/2+i, h-1);
        	g2d.drawLine(w/2-i, 0, w/2-i, h-1);
        }
        for (int i=100; i<h/2; i+=100) {
        	g2d.drawLine(0, h/2+i, w-1, h/2+i);
        	g2d.drawLine(0, h/2-i, w-1, h/2-i);
        }

        TextureLoader loader = new TextureLoader(bi, "RGB", TextureLoader.BY_REFERENCE | TextureLoader.ALLOW_NON_POWER_OF_TWO);
        Texture tex = loader.getTexture();
        tex.setBoundaryModeT(Texture.WRAP);

        return tex;
    }

    /**
     * Returns the number of points held after this call; only three calls fit, and a fourth
     * indexes past the array and throws ArrayIndexOutOfBoundsException before any marker is added.
     */
    public int addPoint(Point3d p) {
    	
    	if (m_Points != null) {
        	m_Points[m_PointCount] = new Point3d(p);
        	addPointToScene(m_Points[m_PointCount]);
    	
        	m_PointCount++;
        	// The fitted transform moves the quad, built around the origin, so that its origin
        	// lands on the triangle's centroid.
        	if (m_PointCount == 3) {
         		
            	Transform3D finalTransform3D = findPlaneTransformationUsingThreePoints(m_Points[0], m_Points[1], m_Points[2]);
            	
            	//Position only the plane.
            	m_ShapeInWorldTfxGroup.setTransform(finalTransform3D);
            	
            	// Adjust the positions of all the points.
                Transform3D t3D = new Transform3D();
                m_ShapeInWorldTfxGroup.getTransform(t3D);
                
                // These steps leave t3DCopy holding the inverse of the plane transform: t3D times
                // the inverse is identity, and the inverse times identity is the inverse again.
                Transform3D t3DCopy = new Transform3D(t3D);
                t3DCopy.invert();
                t3D.mul(t3DCopy);  // Identity transform.
                t3DCopy.mul(t3D);
                
                // For anything under both groups the inverse cancels the plane placement, so when
                // the Switch sits beneath m_ShapeInWorldTfxGroup the spheres stay at the positions
                // they were added at.
                m_PointsTfxGroup.setTransform(t3DCopy);

            	m_IsPlaneReady = true;  // Plane is ready.
            	
        	}
    	}

    	return m_PointCount;

    }

    public boolean isPlaneReady() {
    	return m_IsPlaneReady;
    }
    
    /**
     * The unit-radius sphere is wrapped in a translation to the point and then in a BranchGroup,
     * since Java 3D only lets a BranchGroup be added under a live group.
     */
    private void addPointToScene(Point3d point) {
    	Transform3D t3d = new Transform3D();
    	t3d.setTranslation(new Vector3d(point.x, point.y, point.z));

    	Appearance appearance = ControlledShape3D.createAppearance((float)0.8, (float)0.2, (float)0.2);

		Sphere sphere = new Sphere(1.0f);
		sphere.setCapability(19);
		sphere.setCapability(15);
		sphere.setAppearance(appearance);
		BranchGroup sphereBg = new BranchGroup();
		sphereBg.setCapability(BranchGroup.ALLOW_DETACH);
		sphereBg.addChild(sphere);
		
		// set capabilities
		TransformGroup sphereTfxGroup = new TransformGroup();
		sphereTfxGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		sphereTfxGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		sphereTfxGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		sphereTfxGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		sphereTfxGroup.setTransform(t3d);
		sphereTfxGroup.addChild(sphereBg);
		
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(sphereTfxGroup);
		m_PointsTfxGroup.addChild(bg);

		
		// Turns on every Switch child, so adding a point makes the plane and markers visible even
		// if they were hidden.
		BitSet bitSet = m_GridPlaneSwitch.getChildMask();
		bitSet.set(0, m_GridPlaneSwitch.numChildren());
		m_GridPlaneSwitch.setChildMask(bitSet);

    }
    
    
	// Finds the transform that maps the points, expressed in a local frame of the plane, onto A, B and C.
	private Transform3D findPlaneTransformationUsingThreePoints(Point3d A,Point3d B,Point3d C){
			
		// Centroid of the triangle
		Point3d centroid = new Point3d();
		// The local points are offsets from the centroid, so they sum to zero and the averaged
		// translation always lands the local origin on the centroid; the example below uses
		// A=(0,0,0), B=(3,0,0), C=(0,3,0), centroid (1,1,0).
		centroid.x = (A.x + B.x + C.x) / 3.0;
		centroid.y = (A.y + B.y + C.y) / 3.0;
		centroid.z = (A.z + B.z + C.z) / 3.0;
		// Vectors from the points to the centroid
		Vector3d Av = new Vector3d(centroid.x - A.x, centroid.y - A.y, centroid.z - A.z);
		Vector3d Bv = new Vector3d(centroid.x - B.x, centroid.y - B.y, centroid.z - B.z);
		Vector3d Cv = new Vector3d(centroid.x - C.x, centroid.y - C.y, centroid.z - C.z);

		Vector3d Cross2 = new Vector3d();

		// Normal of the triangle
		Vector3d temp2 = new Vector3d(B.x - A.x, B.y - A.y, B.z - A.z);
		Vector3d temp3 = new Vector3d(C.x - A.x, C.y - A.y, C.z - A.z);
		Vector3d normal = new Vector3d();
		// Repeated or collinear points make this cross product zero, and normalizing it yields NaN
		// that spreads into the whole transform; in the example the normal is (0,0,1).
		normal.cross(temp2, temp3);
		normal.normalize();
		// Copy kept because normal is overwritten below.
		Vector3d unitNormal = new Vector3d(normal);

		// Project the x-axis onto the plane of the triangle, or the y-axis when the normal lies mostly along x
		Vector3d planeX = (Math.abs(normal.x) > Math.abs(normal.y) && Math.abs(normal.x) > Math.abs(normal.z)) ? new Vector3d(0.0, 1.0, 0.0) : new Vector3d(1.0, 0.0, 0.0);
		// This scales normal in place. From here on it no longer holds the unit normal; it holds
		// the component of the chosen axis along the normal.
		normal.scale(planeX.dot(normal));
		// Removing the normal component leaves the chosen axis projected into the plane; in the
		// example planeX stays (1,0,0).
		planeX.x -= normal.x;
		planeX.y -= normal.y;
		planeX.z -= normal.z;
		planeX.normalize();

		// Local 2D coordinates of the points, measured from the projected x-axis
		Point3d Az = new Point3d(0.0, 0.0, 0.0); 
		// Each local point has the length of its centroid offset and its angle from planeX, so it
		// is that offset written in the basis planeX and unitNormal cross planeX; the example
		// gives Az = (1,1,0), Bz = (-2,1,0), Cz = (1,-2,0).
		Cross2.cross(planeX, Av);
		// atan2 of the cross product along the normal gives a signed angle in the range -pi..pi,
		// so points on either side of planeX map to opposite sides.
		double angle1 = Math.atan2(Cross2.dot(unitNormal), planeX.dot(Av));
		Az.x = Av.length() *  Math.cos(angle1);
		Az.y = Av.length() *  Math.sin(angle1);

		Point3d Bz = new Point3d(0.0, 0.0, 0.0);
		Cross2.cross(planeX, Bv);
		double angle2 = Math.atan2(Cross2.dot(unitNormal), planeX.dot(Bv));
		Bz.x = Bv.length() *  Math.cos(angle2);
		Bz.y = Bv.length() *  Math.sin(angle2);
		
		Point3d Cz = new Point3d(0.0, 0.0, 0.0);
		Cross2.cross(planeX, Cv);
		double angle3 = Math.atan2(Cross2.dot(unitNormal), planeX.dot(Cv));
		Cz.x = Cv.length() *  Math.cos(angle3);
		Cz.y = Cv.length() *  Math.sin(angle3);

		// Orthonormal frame of the local points
		Vector3d xAxis = new Vector3d();
		// Frame of the local triangle: x from Az to Bz, y from Az to Cz minus its x part, z their
		// cross product; in the example x = (-1,0,0), y = (0,-1,0), z = (0,0,1).
		xAxis.sub(Bz, Az);
		xAxis.normalize();
		Vector3d yAxis = new Vector3d();
		yAxis.sub(Cz, Az);
		double dot = yAxis.dot(xAxis);
		// make yAxis perpendicular to xAxis
		Vector3d proj = new Vector3d();
		proj.sub(Cz, Az);
		// yAxis is scratch here: it becomes dot times xAxis, and subtracting it from proj leaves
		// the perpendicular part.
		yAxis.scale(dot, xAxis);
		yAxis.sub(proj, yAxis);
		yAxis.normalize();
		Vector3d zAxis = new Vector3d();
		zAxis.cross(xAxis, yAxis);
		Matrix3d R = new Matrix3d();
		R.setColumn(0, xAxis);
		R.setColumn(1, yAxis);
		R.setColumn(2, zAxis);

		// Orthonormal frame of the world points
		Vector3d xAxisW = new Vector3d();
		// The same construction on the world points; for the example it is the identity frame.
		xAxisW.sub(B, A);
		xAxisW.normalize();
		Vector3d yAxisW = new Vector3d();
		yAxisW.sub(C, A);
		double dotW = yAxisW.dot(xAxisW);
		Vector3d projW = new Vector3d();
		projW.sub(C, A);
		yAxisW.scale(dotW, xAxisW);
		yAxisW.sub(projW, yAxisW);
		yAxisW.normalize();
		Vector3d zAxisW = new Vector3d();
		zAxisW.cross(xAxisW, yAxisW);
		Matrix3d RW = new Matrix3d();
		RW.setColumn(0, xAxisW);
		RW.setColumn(1, yAxisW);
		RW.setColumn(2, zAxisW);

		// Rotation from the local frame to the world frame
		Matrix3d Rt = new Matrix3d(R);
		Rt.transpose();
		Matrix3d Final_R = new Matrix3d();
		// R is orthonormal, so its transpose is its inverse and RW times it turns the local frame
		// onto the world frame; in the example this is diag(-1,-1,1), a half turn about z.
		Final_R.mul(RW, Rt);

		// Translation is the average of the offsets of the rotated local points
		Vector3d t_1 = new Vector3d();
		// Each point gives an offset P minus the rotated local point; in the example all three are
		// (1,1,0), the centroid.
		Point3d rotA = new Point3d(Az);
		Final_R.transform(rotA);
		t_1.sub(A, rotA);
		Vector3d t_2 = new Vector3d();
		Point3d rotB = new Point3d(Bz);
		Final_R.transform(rotB);
		t_2.sub(B, rotB);
		Vector3d t_3 = new Vector3d();
		Point3d rotC = new Point3d(Cz);
		Final_R.transform(rotC);
		t_3.sub(C, rotC);
		t_1.x = (t_1.x + t_2.x + t_3.x) / 3.0;
		t_1.y = (t_1.y + t_2.y + t_3.y) / 3.0;
		t_1.z = (t_1.z + t_2.z + t_3.z) / 3.0;

		Matrix4d Rtot = new Matrix4d();
		// Initialization
		Rtot.setIdentity();
		// set(Matrix3d) fills the rotation and clears the translation; setColumn then writes the
		// translation with 1 in the last row.
		Rtot.set(Final_R);
		Rtot.setColumn(3, new Vector4d(t_1.x, t_1.y, t_1.z, 1.0));
		
		///////////////////////////////////
		Point3d vTest = new Point3d(Az);
		// Prints each local point, its target and its mapped position to standard output on every
		// fit; the last two should match.
		Rtot.transform(vTest); // vTest now in world coordinates of plane
		System.out.println("lA: " + Az + " " + "A: " + A + " Transformed: " + vTest);
		vTest = new Point3d(Bz);
		Rtot.transform(vTest); // vTest now in world coordinates of plane
		System.out.println("lB: " + Bz + " " + "B: " + B + " Transformed: " + vTest);
		vTest = new Point3d(Cz);
		Rtot.transform(vTest); // vTest now in world coordinates of plane
		System.out.println("lC: " + Cz + " " + "C: " + C + " Transformed: " + vTest);
		// Built from the 4x4 matrix so it can be applied to the plane's TransformGroup.
		Transform3D t3d = new Transform3D(Rtot);
		
		///////////////////////////////////
		return t3d;
	} // end of method findPlaneTransformationUsingThreePoints()

}
