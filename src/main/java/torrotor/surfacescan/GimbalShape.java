/*
 * Builds a Java 3D gimbal widget and uses it to pick and move a shape group. The widget is three
 * coloured axis lines with cone tips and three rings, held under a Switch that starts hidden.
 * Picking works in the shape's local frame: cone pyramids, or boxes sampled around each ring, are
 * pushed through the shape group's transform and tested against a PickRay, and the nearest hit at
 * a non-negative distance decides the axis. movePixels turns a mouse drag into a length or an
 * angle along the picked axis, using the camera group, canvas size and projection policy, and
 * post-multiplies it into the shape group's transform. lockRotationStart resets the running angle
 * before a rotation drag.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.behaviors.picking.Intersect;
import com.sun.j3d.utils.geometry.Cone;

import java.awt.Color;
import java.awt.Dimension;
import java.util.BitSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PickRay;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Many vectors, points and the pick ray are fields that picking and dragging overwrite on every
 * call, so a value left by one call does not survive the next.
 */
public class GimbalShape {

	/**
	 * The only child is the ordered control group, and this switch's child mask decides whether
	 * the gimbal is drawn.
	 */
	private Switch m_GimbalSwitch;
	/**
	 * Radians of rotation per mouse pixel: a 50-pixel drag gives 50 × 0.02 = 1 radian before
	 * movePixels applies its sign correction.
	 */
	public static final double PIXEL_SCALE_FOR_ROTATION = 0.02;
	
	/**
	 * Ring radius used for pick sampling; it equals the 40.0 passed to each Torus in the control
	 * group, so the sampled boxes sit on the drawn rings.
	 */
	private double m_CircleRadius = 40.0;
	
	private View m_View = null;
	private Canvas3D m_Canvas = null;
	private Screen3D m_Screen3D = null;
	
	private TransformGroup m_ShapeInWorldTfxGroup;
	private BranchGroup m_GimbalShapeBranchGroup;
	
	/**
	 * Camera group that movePixels reads on each call; the inverse of its transform fills
	 * m_WorldInCam and m_WorldInCamTfx.
	 */
	protected TransformGroup m_CamTfxGrp;	
	protected Transform3D m_CamTfx = new Transform3D();
	protected Transform3D m_WorldInCamTfx = new Transform3D();
	protected Matrix4d m_WorldInCam = new Matrix4d();
	protected Matrix4d m_CamInWorld = new Matrix4d();
	protected Matrix4d m_ShapeInCam = new Matrix4d();
	
	private Transform3D m_ControlInWorldTfx = null;
	private TransformGroup m_TfxGroupControlFrame;
	private OrderedGroup m_OrderedControlGroup = null;
	private TransformGroup m_CtrlTfxGrpX;
	private TransformGroup m_CtrlTfxGrpY;
	private TransformGroup m_CtrlTfxGrpZ;
	
	/**
	 * Set by lockRotationStart to the vector from the shape origin to the point where the pick ray
	 * meets the plane of the picked ring.
	 */
	protected Vector3d m_RotationStart = new Vector3d();
	protected Vector3d m_RotationRef = new Vector3d();
	
	protected Vector3d m_XVec = new Vector3d();
	protected Vector3d m_YVec = new Vector3d();
	protected Vector3d m_ZVec = new Vector3d();
	
	/**
	 * lockRotationStart resets this to zero, each rotation step in movePixels adds its angle, and
	 * movePixels returns the total.
	 */
	protected double m_TotalAngleFromStart = 0.0;
	
	protected Point3d m_HitPos = new Point3d();
	/**
	 * One-element output slot that rayPlaneIntersection writes the ray parameter into.
	 */
	protected double[] m_T = new double[1];
	
	protected Vector3d m_PointVec = new Vector3d();
	protected Point3d m_EyePos = new Point3d();
	protected Vector3d m_Direction = new Vector3d();
	
	/**
	 * Edge length of the cube placed around each sampled ring point, so each box reaches 7.5 units
	 * either way from its centre.
	 */
	private double m_PickBoxSize = 15.0;
	private OrderedGroup m_ControlOG = new OrderedGroup();
	
	/**
	 * Corner buffer reused by every isBoxPicked call: indices 0 to 3 lie at max.x and 4 to 7 at
	 * min.x.
	 */
	Point3d[] m_CornerPoints = new Point3d[8];
	protected Point3d[] m_PointQuad = new Point3d[4];
	
	protected PickRay m_PickRay = new PickRay();
	
	protected double m_ArcXAngle = 0.0;
	protected double m_ArcYAngle = 0.0;
	protected double m_ArcZAngle = 0.0;
	
	protected Point3d m_Origin = new Point3d();
	protected Point3d m_Xvec = new Point3d(0,0,0);
	protected Point3d m_Yvec = new Point3d(0,0,0);
	protected Point3d m_Zvec = new Point3d(0,0,0);
	protected Point3d m_OriginInEye = new Point3d();
	protected Point3d m_XvecInEye = new Point3d();
	protected Point3d m_YvecInEye = new Point3d();
	protected Point3d m_ZvecInEye = new Point3d();
	protected Point2d m_Orig2d = new Point2d();
	protected Point2d m_Px = new Point2d();
	protected Point2d m_Py = new Point2d();
	protected Point2d m_Pz = new Point2d();

	protected Transform3D m_ControlFrame = new Transform3D();
	/**
	 * Only movePixels changes this, adding each translation step, and it returns the sum in
	 * translation mode.
	 */
	protected double m_TotalLengthFromStart = 0.0;
	
	/**
	 * These match the Cone(3, 7) tips and the 80-unit lines built in getAxisControlShapeGroup;
	 * isAxisPicked uses them to place its pick pyramids over the drawn cones.
	 */
	protected static final double CONTROL_CONE_LENGTH = 7.0;
	protected static final double CONTROL_CONE_RADIUS = 3.0;
	protected static final double CONTROL_LINE_LENGTH = 80;
	
	/**
	 * ROT_Y90 · ROT_Z90 orients the X ring and ROT_X_NEG_90 · ROT_Z_NEG_90 orients the Y ring,
	 * both in the scene graph and in the ring samples of isArcPicked.
	 */
	protected static final Transform3D ROT_Z90 = new Transform3D();
	static{
		ROT_Z90.rotZ(Math.toRadians(90));
	}
	protected static final Transform3D ROT_Y90 = new Transform3D();
	static{
		ROT_Y90.rotY(Math.toRadians(90));
	}
	protected static final Transform3D ROT_Z_NEG_90 = new Transform3D();
	static{
		ROT_Z_NEG_90.rotZ(Math.toRadians(-90));
	}
	protected static final Transform3D ROT_X_NEG_90 = new Transform3D();
	static{
		ROT_X_NEG_90.rotX(Math.toRadians(-90));
	}
	
	/**
	 * The pick methods return NONE when nothing is hit, and the move methods then build no
	 * translation or rotation.
	 */
	public enum PickedAxis {
		NONE,
		X_AXIS,
		Y_AXIS,
		Z_AXIS,
	}
	
	// CONSTRUCTOR
	public GimbalShape( TransformGroup shapeInWorldTfxGroup
			           ,View view
			           ,Canvas3D canvas
			           ,TransformGroup in_CamTfxGrup
			           ) {
		
		// Every picking and moving method reads, and the move methods write, this group's
		// transform, so it has to be non-null before any of them is called.
		m_ShapeInWorldTfxGroup = shapeInWorldTfxGroup;
		m_View = view;
		m_Canvas = canvas;
		// The screen is read once here; movePixels uses its physical width to convert pixels to
		// physical units.
		m_Screen3D = m_Canvas.getScreen3D();
		m_CamTfxGrp = in_CamTfxGrup; // camera instances
		for( int i = 0; i < m_CornerPoints.length; ++i ){
			m_CornerPoints[i] = new Point3d();
		}
		
		// CHILD_MASK makes visibility follow the BitSet mask rather than a single selected child
		// index.
		m_GimbalSwitch = new Switch( Switch.CHILD_MASK );
		m_GimbalSwitch.setCapability( Switch.ALLOW_SWITCH_WRITE );
		m_GimbalSwitch.setCapability( Switch.ALLOW_SWITCH_READ );
		m_GimbalSwitch.setCapability( Switch.ALLOW_CHILDREN_WRITE );
		m_GimbalSwitch.setCapability( Switch.ALLOW_CHILDREN_EXTEND );
		m_GimbalSwitch.setCapability( Switch.ALLOW_CHILDREN_EXTEND );
		m_GimbalSwitch.setCapability( Switch.ALLOW_CHILDREN_READ );
		m_GimbalSwitch.setCapability( Switch.ALLOW_SWITCH_READ );
		m_GimbalSwitch.setCapability( Switch.ALLOW_SWITCH_WRITE );
		
		OrderedGroup og = getAxisControlShapeGroup();
		
		m_GimbalSwitch.addChild( og );
		// Clearing every bit starts the gimbal hidden until updateGimbalVisibility(true) is
		// called.
		BitSet mask = m_GimbalSwitch.getChildMask();
		mask.set( 0 , m_GimbalSwitch.numChildren() , false );
		m_GimbalSwitch.setChildMask( mask );
	}		
	
	/**
	 * set the Gimbal visibility
	 * @param visible
	 */
	public void updateGimbalVisibility( boolean visible ){

		// Every bit gets the same value, so all children are shown or hidden together.
		BitSet mask = m_GimbalSwitch.getChildMask();
		mask.set( 0 , m_GimbalSwitch.numChildren() , visible );
		m_GimbalSwitch.setChildMask( mask );
	}
	
	/**
	 * returns the switch holding the gimbal shape
	 */
	public Switch getGimbalSwitch(){
		return m_GimbalSwitch;
	}
	
	/**
	 * gets the axis control shape group
	 * @return OrderedGroup
	 */
	private OrderedGroup getAxisControlShapeGroup(){
		
		// An OrderedGroup draws its children in index order: each axis line and its cone first,
		// then the three rings.
		OrderedGroup control_OG = new OrderedGroup();
		control_OG.setCapability(OrderedGroup.ALLOW_CHILD_INDEX_ORDER_READ );
		control_OG.setCapability(OrderedGroup.ALLOW_CHILD_INDEX_ORDER_WRITE );
		control_OG.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND );
		control_OG.setCapability(OrderedGroup.ALLOW_CHILDREN_READ );
		control_OG.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE );
		
		Appearance xAppearance = new Appearance();
		Material xMaterial = getMaterial(1.0f,0.0f,0.0f);
		xAppearance.setMaterial(xMaterial);
		RenderingAttributes xRenderAtt = new RenderingAttributes();
		// Depth test ALWAYS with the depth buffer off draws the line and cone over the model
		// whatever their depth; the Y and Z appearances repeat these settings.
		xRenderAtt.setDepthTestFunction(RenderingAttributes.ALWAYS);
		xRenderAtt.setDepthBufferEnable(false);
		xAppearance.setRenderingAttributes(xRenderAtt);
		// Solid 2-pixel lines with antialiasing off.
		LineAttributes xStyle1 = new LineAttributes( 2.0f , LineAttributes.PATTERN_SOLID, false );
		ColoringAttributes xColorAttrib = new ColoringAttributes(new Color3f(1.0f,0f,0f),ColoringAttributes.NICEST);
		xAppearance.setColoringAttributes(xColorAttrib);
		xAppearance.setLineAttributes( xStyle1 );
		Point3d[] xCoor = new Point3d[2];		
		xCoor[0] = new Point3d(0,0,0);		
		xCoor[1] = new Point3d(CONTROL_LINE_LENGTH,0,0);		
		LineArray xLineArray = new LineArray(2, LineArray.COORDINATES);
		xLineArray.setCoordinates(0, xCoor);
		Shape3D xAxisLine = new Shape3D(xLineArray,xAppearance);
		
		Appearance yAppearance = new Appearance();
		Material yMaterial = getMaterial(0.0f,1.0f,0.0f);
		yAppearance.setMaterial(yMaterial);
		RenderingAttributes yRenderAtt = new RenderingAttributes();
		yRenderAtt.setDepthTestFunction(RenderingAttributes.ALWAYS);
		yRenderAtt.setDepthBufferEnable(false);
		yAppearance.setRenderingAttributes(yRenderAtt);
		LineAttributes yStyle1 = new LineAttributes( 2.0f , LineAttributes.PATTERN_SOLID, false );
		ColoringAttributes yColorAttrib = new ColoringAttributes(new Color3f(0f,1.0f,0f),ColoringAttributes.NICEST);
		yAppearance.setColoringAttributes(yColorAttrib);
		yAppearance.setLineAttributes( yStyle1 );
		Point3d[] yCoor = new Point3d[2];		
		yCoor[0] = new Point3d(0,0,0);		
		yCoor[1] = new Point3d(0,CONTROL_LINE_LENGTH,0);		
		LineArray yLineArray = new LineArray(2, LineArray.COORDINATES);
		yLineArray.setCoordinates(0, yCoor);
		Shape3D yAxisLine = new Shape3D(yLineArray,yAppearance);
		
		Appearance zAppearance = new Appearance();
		Material zMaterial = getMaterial(0.0f,0.0f,1.0f);
		zAppearance.setMaterial(zMaterial);
		RenderingAttributes zRenderAtt = new RenderingAttributes();
		zRenderAtt.setDepthTestFunction(RenderingAttributes.ALWAYS);
		zRenderAtt.setDepthBufferEnable(false);
		zAppearance.setRenderingAttributes(zRenderAtt);
		LineAttributes zStyle1 = new LineAttributes( 2.0f , LineAttributes.PATTERN_SOLID, false );
		ColoringAttributes zColorAttrib = new ColoringAttributes(new Color3f(0f,0f,1.0f),ColoringAttributes.NICEST);
		zAppearance.setColoringAttributes(zColorAttrib);
		zAppearance.setLineAttributes( zStyle1 );
		Point3d[] zCoor = new Point3d[2];		
		zCoor[0] = new Point3d(0,0,0);		
		zCoor[1] = new Point3d(0,0,CONTROL_LINE_LENGTH);		
		LineArray zLineArray = new LineArray(2, LineArray.COORDINATES);
		zLineArray.setCoordinates(0, zCoor);
		Shape3D zAxisLine = new Shape3D(zLineArray,zAppearance);
		
		// Java 3D's Cone is centred on its local origin along +Y, so a height of 7 spans −3.5 to
		// 3.5. The offset 80 − 3.5 = 76.5 puts the base at 73 and the tip at 80, the same pyramid
		// that isAxisPicked tests. The body names "X", "Y" and "Z" let a scene pick tell the cones
		// apart.
		Cone xCone = new Cone(3.0f,7.0f,xAppearance);
		Cone yCone = new Cone(3.0f,7.0f,yAppearance);
		Cone zCone = new Cone(3.0f,7.0f,zAppearance);
		xCone.getShape(Cone.BODY).setName("X");
		yCone.getShape(Cone.BODY).setName("Y");
		zCone.getShape(Cone.BODY).setName("Z");
		Vector3f xOffset = new Vector3f( (float)(80.0-3.5)
				,0f
				,0f );
		Transform3D xConeTfx = new Transform3D();
		// rotZ(−90°) turns the cone's +Y tip to point along +X, and setTranslation then adds the
		// offset while keeping that rotation.
		xConeTfx.rotZ( Math.toRadians(-90));
		xConeTfx.setTranslation(xOffset);
		TransformGroup xTfxGrp = new TransformGroup( xConeTfx );
		xTfxGrp.addChild(xCone);
		
		Vector3f yOffset = new Vector3f( 0f, (float)(80.0-3.5) ,0f );
		Transform3D yConeTfx = new Transform3D();
		// The Y cone already points along +Y, so it needs only the offset.
		yConeTfx.setTranslation(yOffset);
		TransformGroup yTfxGrp = new TransformGroup( yConeTfx );
		yTfxGrp.addChild(yCone);
		
		Vector3f zOffset = new Vector3f( 0f,0f, (float)(80.0-3.5) );
		Transform3D zConeTfx = new Transform3D();
		// rotX(+90°) turns the cone's +Y tip to point along +Z.
		zConeTfx.rotX( Math.toRadians(90));
		zConeTfx.setTranslation(zOffset);
		TransformGroup zTfxGrp = new TransformGroup( zConeTfx );
		zTfxGrp.addChild(zCone);
		
		control_OG.addChild(xAxisLine);
		control_OG.addChild(xTfxGrp);
		control_OG.addChild(yAxisLine);
		control_OG.addChild(yTfxGrp);
		control_OG.addChild(zAxisLine);
		control_OG.addChild(zTfxGrp);
		
		//////////////
		Point3d p_onArc_original = new Point3d( 1.025, 0,0);
		Point3d p_onArc = new Point3d(p_onArc_original);
		Transform3D arcRot = new Transform3D();
		arcRot.rotZ(Math.toRadians(-10));
		arcRot.transform(p_onArc);
		Vector3d arc_y_vec = new Vector3d(0,1.0,0);
		Vector3d arc_z_vec = new Vector3d(p_onArc.y,-p_onArc.x,0);
		arc_z_vec.normalize();
		
		Transform3D torusTfx = new Transform3D();
		// The inner group gets transform read and write capability so it can be changed while
		// live, and the outer fixed group gives the ring its orientation.
		m_CtrlTfxGrpX = new TransformGroup();
		m_CtrlTfxGrpX.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE );
		m_CtrlTfxGrpX.setCapability(TransformGroup.ALLOW_TRANSFORM_READ );
		Torus xArcShape3d = new Torus(40.0f,1.0f
				,new Color3f(1.0f,0.0f,0.0f)
				);
		m_CtrlTfxGrpX.addChild(xArcShape3d);		
		// mul(a, b) overwrites torusTfx with a · b, so the X ring gets ROT_Y90 · ROT_Z90, the same
		// product that the X loop of isArcPicked uses.
		torusTfx.mul( ROT_Y90 , ROT_Z90);
		
		TransformGroup xTfxGpr = new TransformGroup( torusTfx );
		xTfxGpr.addChild(m_CtrlTfxGrpX);
		
		control_OG.addChild( xTfxGpr );
		
		m_CtrlTfxGrpY = new TransformGroup();
		m_CtrlTfxGrpY.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE );
		m_CtrlTfxGrpY.setCapability(TransformGroup.ALLOW_TRANSFORM_READ );
		Torus yArcShape3d = new Torus(40.0f,1.0f
				,new Color3f(0.0f,1.0f,0.0f)
				);
		m_CtrlTfxGrpY.addChild(yArcShape3d);
		
		// torusTfx is overwritten again, now with the Y ring's orientation, which matches the
		// second loop of isArcPicked.
		torusTfx.mul(ROT_X_NEG_90, ROT_Z_NEG_90);
		
		TransformGroup yTfxGpr = new TransformGroup( torusTfx );
		yTfxGpr.addChild( m_CtrlTfxGrpY );
		
		control_OG.addChild( yTfxGpr );
		
		m_CtrlTfxGrpZ = new TransformGroup();
		m_CtrlTfxGrpZ.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE );
		m_CtrlTfxGrpZ.setCapability(TransformGroup.ALLOW_TRANSFORM_READ );
		Torus zArcShape3d = new Torus(40.0f,1.0f
				,new Color3f(0.0f,0.0f,1.0f));
		m_CtrlTfxGrpZ.addChild(zArcShape3d);
		
		// The Z ring has no fixed rotation, which matches the identity arcRot used by the first
		// loop of isArcPicked.
		control_OG.addChild( m_CtrlTfxGrpZ );
		
		// The group is kept in m_ControlOG as well as returned to the constructor.
		m_ControlOG = control_OG;
		return control_OG;
	}
	
	/**
	 * @param r
	 * @param g
	 * @param b
	 * @return javax.media.j3d.Material
	 */
	private static Material getMaterial(float r,float g, float b){
		Material ret = new Material();
		Color3f col = new Color3f(r,g,b);
		// AWT's brighter() scales non-zero channels up by 1/0.7 with a cap at 255. For (1, 0, 0)
		// the red channel stays 255 and the zero channels stay 0, so the ambient colour equals the
		// diffuse one.
		Color tmpC = new Color(r,g,b);
		tmpC = tmpC.brighter();
		Color3f amb = new Color3f( tmpC.getRed()/255.0f,tmpC.getGreen()/255.0f,tmpC.getBlue()/255.0f );
		Color3f spec = new Color3f(1,1,1);
		// 100 / 8 gives a shininess of 12.5.
		ret.setShininess(100f/8);
		ret.setAmbientColor(amb);
		ret.setDiffuseColor(col);
		ret.setSpecularColor(spec);
		ret.setCapability(Material.ALLOW_COMPONENT_READ );
		ret.setCapability(Material.ALLOW_COMPONENT_WRITE );
		return ret;
	}
	
	/**
	 * returns which ring is picked by the mouse hit
	 * @param in_EyePos
	 * @param in_Direction
	 * @param ans
	 * @return PickedAxis
	 */
	public PickedAxis isArcPicked( Point3d in_EyePos, Vector3d in_Direction, double[] ans ){
		
		int pickState = 0;
		double[] xt = new double[1];
		double[] yt = new double[1];
		double[] zt = new double[1];
		
		PickedAxis retAxis = PickedAxis.NONE;
		// The nearest distance starts at Double.MAX_VALUE, so the first box hit at a non-negative
		// distance sets it.
		double prev_t = Double.MAX_VALUE;
		
		Point3d min = new Point3d();
		Point3d max = new Point3d();
		
		// Despite its name, this holds the shape group's own transform; isBoxPicked applies it to
		// the local box corners to get world coordinates that match the world-space ray.
		Transform3D inverse = new Transform3D();
		m_ShapeInWorldTfxGroup.getTransform(inverse);		
		
		Transform3D arcRot = new Transform3D();
		Point3d p_onArc_original = new Point3d( m_CircleRadius,0,0 );
		try{
			// z rotation
			arcRot.setIdentity();
			// Samples 39 points at k × 9° for k = 1 to 39, that is 9° to 351°. For k = 10 the
			// point is (0, 40, 0) and the box runs from (−7.5, 32.5, −7.5) to (7.5, 47.5, 7.5),
			// before arcRot and the shape transform are applied.
			for( int k=1; k<40; k++ ){
				m_EyePos.set(in_EyePos);
				m_Direction.set(in_Direction);
				// p_onArc is the same object as p_onArc_original and is rotated in place, so it
				// has to be reset to (radius, 0, 0) on every pass.
				p_onArc_original.set(m_CircleRadius,0,0);
				Transform3D rotOnArc = new Transform3D();
				rotOnArc.rotZ(Math.toRadians(k*9));
				Point3d p_onArc = p_onArc_original;
				rotOnArc.transform(p_onArc);
				// rotOnArc transform
				arcRot.transform(p_onArc);
				min.x = p_onArc.x - m_PickBoxSize/2.;
				min.y = p_onArc.y - m_PickBoxSize/2.;
				min.z = p_onArc.z - m_PickBoxSize/2.;
				max.x = p_onArc.x + m_PickBoxSize/2.;
				max.y = p_onArc.y + m_PickBoxSize/2.;
				max.z = p_onArc.z + m_PickBoxSize/2.;
				// position
				zt[0] = this.isBoxPicked( m_EyePos,
						m_Direction,
						min,
						max,
						inverse 
						);
				// A negative result is a miss. The strict < means that on equal distances the ring
				// tested first keeps the pick, in the order Z, then Y, then X.
				if( zt[0] >= 0 ){
					pickState = 1;
					if( zt[0] < prev_t ){
						prev_t = zt[0];
						retAxis = PickedAxis.Z_AXIS;
					}
				}
			}
			// y rotation
			arcRot.mul( ROT_X_NEG_90, ROT_Z_NEG_90);
			for( int i=1; i<40; i++ ){
				m_EyePos.set(in_EyePos);
				m_Direction.set(in_Direction);
				p_onArc_original.set(m_CircleRadius,0,0);
				Transform3D rotOnArc = new Transform3D();
				rotOnArc.rotZ(Math.toRadians(i*9));
				Point3d p_onArc = p_onArc_original;
				rotOnArc.transform(p_onArc);
				// rotOnArc transform
				arcRot.transform(p_onArc);
				min.x = p_onArc.x - m_PickBoxSize/2.;
				min.y = p_onArc.y - m_PickBoxSize/2.;
				min.z = p_onArc.z - m_PickBoxSize/2.;
				max.x = p_onArc.x + m_PickBoxSize/2.;
				max.y = p_onArc.y + m_PickBoxSize/2.;
				max.z = p_onArc.z + m_PickBoxSize/2.;
				// position
				yt[0] = this.isBoxPicked( m_EyePos,
						m_Direction,
						min,
						max,
						inverse 
						);
				if( yt[0] >= 0 ){
					pickState = 1;
					if( yt[0] < prev_t ){
						prev_t = yt[0];
						retAxis = PickedAxis.Y_AXIS;
					}
				}
			}
			// x rotation
			arcRot.mul( ROT_Y90, ROT_Z90 );
			for( int i=1; i<40; i++ ){
				p_onArc_original.set(m_CircleRadius,0,0);
				m_EyePos.set(in_EyePos);
				m_Direction.set(in_Direction);
				Transform3D rotOnArc = new Transform3D();
				rotOnArc.rotZ(Math.toRadians(i*9));
				Point3d p_onArc = p_onArc_original;
				rotOnArc.transform(p_onArc);
				// rotOnArc transform
				arcRot.transform(p_onArc);
				min.x = p_onArc.x - m_PickBoxSize/2.;
				min.y = p_onArc.y - m_PickBoxSize/2.;
				min.z = p_onArc.z - m_PickBoxSize/2.;
				max.x = p_onArc.x + m_PickBoxSize/2.;
				max.y = p_onArc.y + m_PickBoxSize/2.;
				max.z = p_onArc.z + m_PickBoxSize/2.;
				// position
				xt[0] = this.isBoxPicked( m_EyePos, m_Direction, min, max, inverse );
				if( xt[0] >= 0 ){
					pickState = 1;
					if( xt[0] < prev_t ){
						prev_t = xt[0];
						retAxis = PickedAxis.X_AXIS;
					}
				}
			}			

		}catch(Exception e){
		}
		// Returns NONE when no sampled box was hit at a non-negative distance.
		return retAxis;
	}
	
	private void computeArcPoint(){
		
	}
	
	/**
	 * returns the t value that the hit point is
	 * @param in_EyePos
	 * @param in_Direction
	 * @param min
	 * @param max
	 * @param man_Tfx
	 * @return double
	 */
	public double isBoxPicked( Point3d in_EyePos,
			Vector3d in_Direction,
			Point3d min,
			Point3d max,
			Transform3D man_Tfx ){

		int ans = 0;
		double[] out_t = new double[1];
		out_t[0] = -1.0;
		double nearestT = Double.MAX_VALUE;
		
		// Corners 0 to 3 have x = max and 4 to 7 have x = min; each face below takes four of them
		// in order around its edge.
		m_CornerPoints[0].set( max.x , min.y , max.z );
		m_CornerPoints[1].set( max.x , max.y , max.z );
		m_CornerPoints[2].set( max.x , max.y , min.z );
		m_CornerPoints[3].set( max.x , min.y , min.z );
		m_CornerPoints[4].set( min.x , min.y , max.z );
		m_CornerPoints[5].set( min.x , max.y , max.z );
		m_CornerPoints[6].set( min.x , max.y , min.z );
		m_CornerPoints[7].set( min.x , min.y , min.z );
		
		// One ray serves all six face tests.
		m_PickRay.set( in_EyePos, in_Direction );
		
		// verification of the hit points
		// each of the six faces of the box is tested as a quad
		 
		///////////////////////////////////// 0
		m_PointQuad[0] = new Point3d( m_CornerPoints[5] );
		m_PointQuad[1] = new Point3d( m_CornerPoints[1] );
		m_PointQuad[2] = new Point3d( m_CornerPoints[0] );
		m_PointQuad[3] = new Point3d( m_CornerPoints[4] );
		// Copies of the shared corner points are transformed, so each face starts from the local corners.
		man_Tfx.transform( m_PointQuad[0] );
		man_Tfx.transform( m_PointQuad[1] );
		man_Tfx.transform( m_PointQuad[2] );
		man_Tfx.transform( m_PointQuad[3] );		

		// This quad is the max-z face (corners 5, 1, 0, 4).
		if( intersectRayAndQuad(	m_PickRay,
				m_PointQuad, 
				0, 
				out_t ) ){			
			ans = 1;
			// A negative distance lies behind the ray origin and is ignored, but ans is still set.
			if( out_t[0] >= 0 ){
				if( out_t[0] < nearestT  ){
					nearestT = out_t[0];
				}
			}
		}

		///////////////////////////////////// 1		
		m_PointQuad[0] = new Point3d( m_CornerPoints[7] );
		m_PointQuad[1] = new Point3d( m_CornerPoints[3] );
		m_PointQuad[2] = new Point3d( m_CornerPoints[2] );
		m_PointQuad[3] = new Point3d( m_CornerPoints[6] );
		man_Tfx.transform( m_PointQuad[0] );
		man_Tfx.transform( m_PointQuad[1] );
		man_Tfx.transform( m_PointQuad[2] );
		man_Tfx.transform( m_PointQuad[3] );		

		// The min-z face (corners 7, 3, 2, 6).
		if( intersectRayAndQuad(	m_PickRay,
				m_PointQuad, 
				0, 
				out_t ) ){			
			ans = 1;
			if( out_t[0] >= 0 ){
				if( out_t[0] < nearestT ){
					nearestT = out_t[0];
				}
			}
		}

		///////////////////////////////////// 2		
		m_PointQuad[0] = new Point3d( m_CornerPoints[0] );
		m_PointQuad[1] = new Point3d( m_CornerPoints[1] );
		m_PointQuad[2] = new Point3d( m_CornerPoints[2] );
		m_PointQuad[3] = new Point3d( m_CornerPoints[3] );
		man_Tfx.transform( m_PointQuad[0] );
		man_Tfx.transform( m_PointQuad[1] );
		man_Tfx.transform( m_PointQuad[2] );
		man_Tfx.transform( m_PointQuad[3] );		

		// The max-x face (corners 0, 1, 2, 3).
		if( intersectRayAndQuad(	m_PickRay,
				m_PointQuad, 
				0, 
				out_t ) ){			
			ans = 1;
			if( out_t[0] >= 0 ){
				if( out_t[0] < nearestT ){
					nearestT = out_t[0];
				}
			}
		}

		///////////////////////////////////// 3
		m_PointQuad[0] = new Point3d( m_CornerPoints[5] );
		m_PointQuad[1] = new Point3d( m_CornerPoints[4] );
		m_PointQuad[2] = new Point3d( m_CornerPoints[7] );
		m_PointQuad[3] = new Point3d( m_CornerPoints[6] );
		man_Tfx.transform( m_PointQuad[0] );
		man_Tfx.transform( m_PointQuad[1] );
		man_Tfx.transform( m_PointQuad[2] );
		man_Tfx.transform( m_PointQuad[3] );		

		// The min-x face (corners 5, 4, 7, 6).
		if( intersectRayAndQuad(	m_PickRay,
				m_PointQuad, 
				0, 
				out_t ) ){			
			ans = 1;
			if( out_t[0] >= 0 ){
				if( out_t[0] < nearestT ){
					nearestT = out_t[0];
				}
			}
		}

		///////////////////////////////////// 4		
		m_PointQuad[0] = new Point3d( m_CornerPoints[4] );
		m_PointQuad[1] = new Point3d( m_CornerPoints[0] );
		m_PointQuad[2] = new Point3d( m_CornerPoints[3] );
		m_PointQuad[3] = new Point3d( m_CornerPoints[7] );
		man_Tfx.transform( m_PointQuad[0] );
		man_Tfx.transform( m_PointQuad[1] );
		man_Tfx.transform( m_PointQuad[2] );
		man_Tfx.transform( m_PointQuad[3] );		

		// The min-y face (corners 4, 0, 3, 7).
		if( intersectRayAndQuad(	m_PickRay,
				m_PointQuad, 
				0, 
				out_t ) ){			
			ans = 1;
			if( out_t[0] >= 0 ){
				if( out_t[0] < nearestT ){
					nearestT = out_t[0];
				}
			}
		}

		///////////////////////////////////// 5		
		m_PointQuad[0] = new Point3d( m_CornerPoints[1] );
		m_PointQuad[1] = new Point3d( m_CornerPoints[5] );
		m_PointQuad[2] = new Point3d( m_CornerPoints[6] );
		m_PointQuad[3] = new Point3d( m_CornerPoints[2] );
		man_Tfx.transform( m_PointQuad[0] );
		man_Tfx.transform( m_PointQuad[1] );
		man_Tfx.transform( m_PointQuad[2] );
		man_Tfx.transform( m_PointQuad[3] );		

		// The max-y face (corners 1, 5, 6, 2).
		if( intersectRayAndQuad(	m_PickRay,
				m_PointQuad, 
				0, 
				out_t ) ){			
			ans = 1;
			if( out_t[0] >= 0 ){
				if( out_t[0] < nearestT ){
					nearestT = out_t[0];
				}
			}
		}

		// If faces were crossed but only at negative distances, nearestT is still Double.MAX_VALUE
		// and that is returned; isArcPicked never takes it, because its own starting value is the
		// same and the comparison is strict.
		if( ans != 0 ){
			return nearestT;
		}
		return -1;
	}

	/**
	 * @param ray
	 * @param vtx
	 * @param triVertexIndices
	 * @param distance
	 * @return boolean
	 */
	private static boolean intersectRayAndTriangle( PickRay ray, Point3d[] vtx, int triVertexIndices, double[] distance )
	{
		// Tests the triangle of three points starting at the given index in vtx and writes the ray
		// distance into distance[0].
		return Intersect.rayAndTriangle( ray, vtx, triVertexIndices, distance );
	}

	/**
	 * @param ray
	 * @param vtx
	 * @param quadVertexIndices
	 * @param t
	 * @return boolean
	 */
	private static boolean intersectRayAndQuad( PickRay ray, Point3d[] vtx, int quadVertexIndices, double[] t )
	{
		// Same as the triangle test but with four points starting at the given index, writing the
		// distance into t[0].
		return Intersect.rayAndQuad( ray, vtx, quadVertexIndices, t );
	}

	/**
	 * sets the rotation start point
	 * @param in_PointVec
	 * @param direction
	 * @param inPickedAxis
	 */
	public void lockRotationStart( Point3d in_PointVec,
			Vector3d direction,
			PickedAxis inPickedAxis
			) {
		
		// The incoming point is copied into a Vector3d so that rayPlaneIntersection can dot it
		// with the normal.
		m_PointVec.set( in_PointVec );
		m_Direction.set(direction);
		
		m_TotalAngleFromStart = 0.0;
		Transform3D inverse = new Transform3D();
		m_ShapeInWorldTfxGroup.getTransform(inverse);		
		Matrix4d mt_local2world = new Matrix4d();
		// Column k of the upper 3×3 is the world direction of local axis k, and column 3 is the
		// shape origin in world coordinates.
		inverse.get(mt_local2world);
		
		// plane through the shape origin, normal to the picked axis
		Vector3d mt_axis = null;
		double d = 0.0;
		if( inPickedAxis == PickedAxis.X_AXIS ){
			// d = −n·origin makes n·p + d = 0 hold at the shape origin. Example: with the shape
			// origin at (0, 0, 10) and normal (0, 0, 1), d = −10. The Y and Z branches work the
			// same way with columns 1 and 2.
			m_XVec.set( mt_local2world.m00 , mt_local2world.m10 , mt_local2world.m20 );			
			d = -m_XVec.x * mt_local2world.m03
					-m_XVec.y * mt_local2world.m13
					-m_XVec.z * mt_local2world.m23;
			mt_axis = m_XVec;
		}else if( inPickedAxis == PickedAxis.Y_AXIS ){
			m_YVec.set( mt_local2world.m01 , mt_local2world.m11 , mt_local2world.m21 );		
			d = -m_YVec.x * mt_local2world.m03
					-m_YVec.y * mt_local2world.m13
					-m_YVec.z * mt_local2world.m23;
			mt_axis = m_YVec;
		}else if( inPickedAxis == PickedAxis.Z_AXIS ){
			m_ZVec.set( mt_local2world.m02 , mt_local2world.m12 , mt_local2world.m22 );			
			d = -m_ZVec.x * mt_local2world.m03
					-m_ZVec.y * mt_local2world.m13
					-m_ZVec.z * mt_local2world.m23;
			mt_axis = m_ZVec;
		}

		// The axis has to be X, Y or Z, because for NONE mt_axis stays null when it is dotted with
		// the direction.
		rayPlaneIntersection( m_PointVec, direction, mt_axis, d, m_T );
		
		// Hit = point + t · direction. With the point (5, 0, 50), direction (0, 0, −1) and t = 40,
		// the hit is (5, 0, 10).
		m_HitPos.set( m_PointVec );
		m_HitPos.x += m_Direction.x * m_T[0];
		m_HitPos.y += m_Direction.y * m_T[0];
		m_HitPos.z += m_Direction.z * m_T[0];
		
		// Subtracting the shape origin gives a vector from the ring centre; for the example above,
		// (5, 0, 10) − (0, 0, 10) = (5, 0, 0).
		m_RotationStart.x = m_HitPos.x - mt_local2world.m03;
		m_RotationStart.y = m_HitPos.y - mt_local2world.m13;
		m_RotationStart.z = m_HitPos.z - mt_local2world.m23;
		// The reference starts equal to the start vector.
		m_RotationRef.set(m_RotationStart);
	}

	/**
	 * calculate intersection point
	 * @param origin
	 * @param dir
	 * @param normal
	 * @param d
	 * @param t
	 * @return boolean
	 */
	private boolean rayPlaneIntersection(Vector3d origin, Vector3d dir, Vector3d normal, double d, double[] t){
		
		// Solves n·(o + t·dir) + d = 0 for t. Example: o = (5, 0, 50), dir = (0, 0, −1), n = (0,
		// 0, 1), d = −10 gives denom = −1 and t = −(50 − 10) / −1 = 40.
		double denom = dir.dot(normal);
		// Only an exact zero counts as parallel; a nearly parallel ray yields a very large t.
		if(denom==0.){
			return false; // ray is parallel to the plane
		}
		t[0] = -( origin.dot(normal) + d )/denom;
		return true;
	}

	
	/**
	 * rotate the pixel in axis mode
	 * @param xPix
	 * @param yPix
	 * @param in_PickedAxis
	 * @return double
	 */
	public double rotatePixels( int xPix , int yPix
			, PickedAxis in_PickedAxis) {
		
		// Rotation mode of movePixels; it returns the running angle total.
		return movePixels( xPix, yPix, in_PickedAxis, false );
	}


	
	/**
	 * translate the pixel in axis mode
	 * @param xPix
	 * @param yPix
	 * @param in_PickedAxis
	 * @return double
	 */
	public double translatePixels(  int xPix, int yPix
			, PickedAxis in_PickedAxis){

		// Translation mode of movePixels; it returns the running length total.
		return movePixels( xPix, yPix, in_PickedAxis, true );
	}	
	
	public double movePixels(int xPix , int yPix
			, PickedAxis in_PickedAxis
			, boolean  inTtranslation){
		
		boolean parallelMode = true;
		if ( m_View.getProjectionPolicy() == View.PARALLEL_PROJECTION ) {
			parallelMode = true;
		} else {
			parallelMode = false;
		}

		// Java 3D gives the physical screen width in metres, so xRatioInverse is pixels per metre.
		// An 800-pixel canvas on a 0.35 m screen gives about 2286 px/m, and xRatio gives about
		// 0.000437 m per pixel.
		double physicalScreenWidth = m_Screen3D.getPhysicalScreenWidth();
		Dimension imrange = m_Canvas.getSize();
		double xRatioInverse	= imrange.getWidth() /  physicalScreenWidth  ;
		double xRatio			= 1.0 / xRatioInverse;
		
		double tranVectorLength = 0.0;
		
		// The camera-in-world matrix is inverted to get world-in-camera, which maps world points
		// into eye space.
		m_CamTfxGrp.getTransform(m_CamTfx);
		m_CamTfx.get(m_CamInWorld);
		m_WorldInCam.set(m_CamInWorld);
		m_WorldInCam.invert();
		
		m_WorldInCamTfx.set(m_WorldInCam);		
		
		Transform3D shapeInWorld = new Transform3D();
		m_ShapeInWorldTfxGroup.getTransform(shapeInWorld);		
		Matrix4d mt_ShapeInWorld = new Matrix4d();
		shapeInWorld.get(mt_ShapeInWorld);

		// m_ShapeInCam.m23 is the shape origin's depth along the camera's z axis, which the
		// perspective scale uses.
		m_ShapeInCam.mul( m_WorldInCam, mt_ShapeInWorld );
		
		m_Origin.x = mt_ShapeInWorld.m03;
		m_Origin.y = mt_ShapeInWorld.m13;
		m_Origin.z = mt_ShapeInWorld.m23;
		
		m_OriginInEye.set(m_Origin);

		// Projects the shape origin to canvas pixels; each axis endpoint below is projected too,
		// and the difference gives that axis's on-screen direction.
		get3DTo2DPoint( m_Origin, m_Orig2d);

		double adjfrmPerspective = 1.0;
		double fovy = m_View.getFieldOfView();
		
		double prevRot_dx = 0.0;
		double prevRot_dy = 0.0;		

		
		if( inTtranslation ){
			if( parallelMode ){
				m_WorldInCamTfx.transform( m_OriginInEye );
			}else {
				// World units per pixel at the shape's depth: with a depth of 10, a field of view
				// of π/4 and a width of 800, the result is 2 × 10 × tan(π/8) / 800 ≈ 0.0104.
				adjfrmPerspective = 2.0 * Math.abs( m_ShapeInCam.m23 ) *
						Math.tan( fovy / 2. );
				adjfrmPerspective /= imrange.getWidth();
				// Screen x is negated, while screen y passes through unchanged.
				prevRot_dx = -xPix;
				prevRot_dy = yPix;
			}			
		}else {
			// Rotation uses fixed radians per pixel, with no depth or projection scaling.
			prevRot_dx = xPix * PIXEL_SCALE_FOR_ROTATION;
			prevRot_dy = yPix * PIXEL_SCALE_FOR_ROTATION;	
		}	

		
		double dxPix = 0.0;
		double dyPix = 0.0;

		double dx = xPix;
		double dy = yPix;
		if( in_PickedAxis == PickedAxis.X_AXIS ){

			// Column 0 plus the translation is the world point one local unit along X from the
			// origin; projecting it with the origin gives the direction in which X appears on
			// screen.
			m_Xvec.x = mt_ShapeInWorld.m00 + mt_ShapeInWorld.m03;
			m_Xvec.y = mt_ShapeInWorld.m10 + mt_ShapeInWorld.m13;			
			m_Xvec.z = mt_ShapeInWorld.m20 + mt_ShapeInWorld.m23;
			m_XvecInEye.set(m_Xvec);
			
			get3DTo2DPoint( m_Xvec, m_Px);
	
			dxPix = m_Px.x - m_Orig2d.x;
			dyPix = m_Px.y - m_Orig2d.y;	
			if( inTtranslation ){
				
				if( parallelMode ){
					
					m_WorldInCamTfx.transform( m_XvecInEye );
					
					// In parallel mode the axis end and the origin are compared in eye space and
					// scaled by pixels per metre.
					double dxEye = (m_XvecInEye.x - m_OriginInEye.x ) * xRatioInverse;
					double dyEye = (m_XvecInEye.y - m_OriginInEye.y ) * xRatioInverse;					
				
					double xRatioInverse2 = 1.0;
					double yRatioInverse2 = 1.0;
					
					// An eye-space component of zero gives a factor of 0 rather than a division by
					// zero, which drops that screen direction.
					if( dxEye == 0.0 ){
						xRatioInverse2 = 0.0;
					}
					else{
						xRatioInverse2 = 1.0/dxEye;
					}
					if( dyEye == 0.0 ){
						yRatioInverse2 = 0.0;
					}
					else{
						yRatioInverse2 = 1.0/dyEye;
					}

					dx = dx * xRatioInverse2;
					dy = dy * yRatioInverse2;					
				
					// Both results are negated.
					dx = -dx;
					dy = -dy;
				}
				else{
					// Only the sign of the axis's screen direction is used, so the drag is scaled
					// by the per-pixel size and follows the way the axis points on screen.
					dx = prevRot_dx * (Math.signum(dxPix) * adjfrmPerspective);
					dy = prevRot_dy * (Math.signum(dyPix) * adjfrmPerspective);
				}
			}
			else{
				// The x drag is signed by the axis's screen y and the y drag by its screen x.
				// Example: xPix = 10, yPix = 0 and dyPix < 0 give −0.2 + 0 = −0.2 rad.
				prevRot_dx = prevRot_dx * Math.signum(dyPix);
				prevRot_dy = prevRot_dy * Math.signum(dxPix);
			}
		} else if( in_PickedAxis == PickedAxis.Y_AXIS ){

			m_Yvec.x = mt_ShapeInWorld.m01 + mt_ShapeInWorld.m03;
			m_Yvec.y = mt_ShapeInWorld.m11 + mt_ShapeInWorld.m13;			
			m_Yvec.z = mt_ShapeInWorld.m21 + mt_ShapeInWorld.m23;
			m_YvecInEye.set( m_Yvec );

			get3DTo2DPoint( m_Yvec, m_Py);
			
			dxPix = m_Py.x - m_Orig2d.x;
			dyPix = m_Py.y - m_Orig2d.y;		
			if( inTtranslation ){
				if( parallelMode ){
					
					m_WorldInCamTfx.transform( m_YvecInEye );
					
					double dxEye = (m_YvecInEye.x - m_OriginInEye.x ) * xRatioInverse;
					double dyEye = (m_YvecInEye.y - m_OriginInEye.y ) * xRatioInverse;					
				
					double xRatioInverse2 = 1.0;
					double yRatioInverse2 = 1.0;
					
					if( dxEye == 0.0 ){
						xRatioInverse2 = 0.0;
					}
					else{
						xRatioInverse2 = 1.0/dxEye;
					}
					if( dyEye == 0.0 ){
						yRatioInverse2 = 0.0;
					}
					else{
						yRatioInverse2 = 1.0/dyEye;
					}

					dx = dx * xRatioInverse2;
					dy = dy * yRatioInverse2;					
				
					dx = -dx;
					dy = -dy;
				}
				else{
					dx = prevRot_dx * (Math.signum(dxPix) * adjfrmPerspective);
					dy = prevRot_dy * (Math.signum(dyPix) * adjfrmPerspective);
				}

			}
			else{
				prevRot_dx = prevRot_dx * Math.signum(dyPix);
				prevRot_dy = prevRot_dy * Math.signum(dxPix);
			}
		} else if( in_PickedAxis == PickedAxis.Z_AXIS ){

			m_Zvec.x = mt_ShapeInWorld.m02 + mt_ShapeInWorld.m03;
			m_Zvec.y = mt_ShapeInWorld.m12 + mt_ShapeInWorld.m13;			
			m_Zvec.z = mt_ShapeInWorld.m22 + mt_ShapeInWorld.m23;
			m_ZvecInEye.set( m_Zvec );

			get3DTo2DPoint( m_Zvec, m_Pz);

			dxPix = m_Pz.x - m_Orig2d.x;
			dyPix = m_Pz.y - m_Orig2d.y;
			if( inTtranslation ){
				if( parallelMode ){
					
					m_WorldInCamTfx.transform( m_ZvecInEye );
					
					double dxEye = (m_ZvecInEye.x - m_OriginInEye.x ) * xRatioInverse;
					double dyEye = (m_ZvecInEye.y - m_OriginInEye.y ) * xRatioInverse;					
				
					double xRatioInverse2 = 1.0;
					double yRatioInverse2 = 1.0;
					
					if( dxEye == 0.0 ){
						xRatioInverse2 = 0.0;
					}
					else{
						xRatioInverse2 = 1.0/dxEye;
					}
					if( dyEye == 0.0 ){
						yRatioInverse2 = 0.0;
					}
					else{
						yRatioInverse2 = 1.0/dyEye;
					}

					dx = dx * xRatioInverse2;
					dy = dy * yRatioInverse2;					
				
					dx = -dx;
					dy = -dy;

				}
				else{
					dx = prevRot_dx * (Math.signum(dxPix) * adjfrmPerspective);
					dy = prevRot_dy * (Math.signum(dyPix) * adjfrmPerspective);
				}
			}
			else{
				prevRot_dx = prevRot_dx * Math.signum(dyPix);
				prevRot_dy = prevRot_dy * Math.signum(dxPix);
			}
		}

		if (in_PickedAxis != PickedAxis.NONE) {
			if( inTtranslation ) {
				
				// If the scaling zeroed both parts, the raw pixel counts are used instead.
				if( dx == 0 &&  dy == 0 ){
					dx = xPix;
					dy = yPix;
				}
				
				// The axis points straight at the viewer, so its screen direction is undefined;
				// the drag is turned into metres with xRatio.
				if( dxPix == 0.0 && dyPix == 0.0 ){
					double xInMeter = xRatio * dx + xRatio * dy;
					translateInAxisMode( in_PickedAxis, xInMeter );
				}
				else {
				
					double rateX2 = 0.0;
					double rateY2 = 0.0;
					// These weights are the squared direction cosines of the axis on screen. For
					// dxPix = 3 and dyPix = 4 they are 0.36 and 0.64, so dx = −0.5 and dy = 0.2
					// give −0.18 + 0.128 = −0.052.
					rateX2 = ( dxPix * dxPix ) / ( dxPix * dxPix +	dyPix * dyPix );
					rateY2 = ( dyPix * dyPix ) / ( dxPix * dxPix +	dyPix * dyPix );
					
					// Weights under 1e−6 are set to 0.
					if( rateX2 < 0.000001 ){
						rateX2 = 0;
					}
					if( rateY2 < 0.000001 ){
						rateY2 = 0;
					}
					
					dx = dx * rateX2;
					dy = dy * rateY2;
					
					tranVectorLength = dx + dy;
					
					translateInAxisMode( in_PickedAxis, tranVectorLength );
				}
			} else {

				// When both signed parts come out zero, for example because the axis projects with
				// zero screen x and zero screen y, the unsigned scaled pixels are used.
				if( prevRot_dx == 0 &&  prevRot_dy == 0 ){
					prevRot_dx = xPix * PIXEL_SCALE_FOR_ROTATION;
					prevRot_dy = yPix * PIXEL_SCALE_FOR_ROTATION;
					
					tranVectorLength = prevRot_dx + prevRot_dy;
				}
		
				// The two parts are added into a single angle in radians about the picked axis.
				double angle = (prevRot_dx + prevRot_dy);
				m_TotalAngleFromStart += rotateInAxisMode( in_PickedAxis, angle );
			}
		}
		
		// For NONE nothing moves, and the unchanged total for the current mode is returned.
		if( inTtranslation ) {
			m_TotalLengthFromStart += tranVectorLength;
			return m_TotalLengthFromStart;
		}
		return m_TotalAngleFromStart;
	}
	
	public Point2d get3DTo2DPoint( Point3d in3dPoint, Point2d out2dPoint){
		// The input is copied, so the caller's point is not changed by the projection.
		Transform3D mt_Transform3d = new Transform3D();
		Point3d tmpPoint = new Point3d();
		tmpPoint.set(in3dPoint);
		m_Canvas.getVworldToImagePlate(mt_Transform3d);
		mt_Transform3d.transform(tmpPoint);
		// Virtual world to image plate, then image plate to canvas pixel coordinates, written into
		// out2dPoint.
		m_Canvas.getPixelLocationFromImagePlate(tmpPoint, out2dPoint);
		
		return out2dPoint;
	}


	/**
	 * translate in axis mode
	 * @param in_PickedAxis
	 * @param in_Val
	 */
	public void translateInAxisMode( PickedAxis in_PickedAxis, double in_Val) {
		
		// For NONE the matrix stays the identity, so the shape keeps its place but the renderer is
		// still started.
		Matrix4d mt_AddMat = new Matrix4d();
		mt_AddMat.setIdentity();
		Vector3d mt_MoveVec = new Vector3d();
		if (in_PickedAxis == PickedAxis.X_AXIS) {
			mt_MoveVec.set( in_Val , 0.0 ,0.0 );
			mt_AddMat.setTranslation( mt_MoveVec );			
		} else if (in_PickedAxis == PickedAxis.Y_AXIS) {
			mt_MoveVec.set( 0.0 , in_Val ,0.0 );
			mt_AddMat.setTranslation( mt_MoveVec );	
		} else if (in_PickedAxis == PickedAxis.Z_AXIS) {
			mt_MoveVec.set( 0.0 , 0.0, in_Val );
			mt_AddMat.setTranslation( mt_MoveVec );	
		}
		moveInAxisMode(mt_AddMat);
	}
	
	/**
	 * rotate in axis mode
	 * @param in_PickedAxis
	 * @param in_Val
	 * @return double
	 */
	public double rotateInAxisMode( PickedAxis in_PickedAxis, double in_Val){
		
		// rotX, rotY and rotZ replace the whole matrix with a rotation in radians and no
		// translation.
		Matrix4d mt_AddMat = new Matrix4d();
		mt_AddMat.setIdentity();
		if ( in_PickedAxis == PickedAxis.X_AXIS ) {
			mt_AddMat.rotX( in_Val );
			
		} else if ( in_PickedAxis == PickedAxis.Y_AXIS ) {
			mt_AddMat.rotY( in_Val );
			
		} else if ( in_PickedAxis == PickedAxis.Z_AXIS ) {
			mt_AddMat.rotZ( in_Val );
		}
		moveInAxisMode(mt_AddMat);
		// The angle is returned unchanged so that movePixels can add it to its running total.
		return in_Val;
	}
	
	/**
	 * moves in axis mode
	 * @param addMat
	 */
	public void moveInAxisMode(Matrix4d addMat) {
		
		if (addMat == null) {
			return;
		}
		// A singular matrix, determinant 0, is skipped, so a degenerate step never collapses the
		// shape transform.
		if( addMat.determinant() == 0 ){
			return;
		}
		
		Transform3D mt_Local2World = new Transform3D();
		m_ShapeInWorldTfxGroup.getTransform(mt_Local2World);
		Matrix4d mt_Local2WorldMt = new Matrix4d();
		mt_Local2World.get( mt_Local2WorldMt );
		// Post-multiplying applies the step in the shape's local frame: if the shape is turned 90°
		// about Z, a translation of 5 along local X moves it 5 along world Y.
		mt_Local2WorldMt.mul(addMat);
		Transform3D newLocal2World = new Transform3D( mt_Local2WorldMt );
		m_ShapeInWorldTfxGroup.setTransform( newLocal2World );		
		// Restarts Java 3D rendering on the canvas after the transform has been written.
		m_Canvas.startRenderer();
	}

	
	public Matrix4d getShapeInWorldTransform(){
		
		// A new matrix is built on each call, so editing it does not change the scene.
		Transform3D transform3d = new Transform3D();
		m_ShapeInWorldTfxGroup.getTransform(transform3d);
		
		Matrix4d mat = new Matrix4d();
		transform3d.get( mat );
		
		return mat;
	}
	
	/**
	 * returns which axis cone is picked by the mouse ray
	 * @param in_EyePos
	 * @param in_Direction
	 * @param out_t
	 * @return the picked axis
	 */
	public PickedAxis isAxisPicked( Point3d in_EyePos, Vector3d in_Direction, double[] out_t ) {

		int ans = 0;
		double[] xt = new double[1];
		double[] yt = new double[1];
		double[] zt = new double[1];
		
		PickedAxis retAxis = PickedAxis.NONE;
		double prev_t = Double.MAX_VALUE;
		
		// The inputs are copied into fields before the ray is built from them.
		m_EyePos.set(in_EyePos);
		m_Direction.set(in_Direction);
		
		Transform3D transform3d = new Transform3D();		
		m_ShapeInWorldTfxGroup.getTransform(transform3d);		

		// initialize the ray from the mouse cursor
		m_PickRay.set( m_EyePos, m_Direction );
		
		Point3d[] pa3 = new Point3d[3];
		for( int i = 0; i < pa3.length; ++i ){
			pa3[i] = new Point3d();
		}
		/////////////////////////////////////////////
		// X-axis hit check
		double conePosition = CONTROL_LINE_LENGTH - CONTROL_CONE_LENGTH;		
		///////////////////////////////////// 0		
		pa3[0].set( conePosition, CONTROL_CONE_RADIUS, CONTROL_CONE_RADIUS );
		pa3[1].set( conePosition + CONTROL_CONE_LENGTH, 0, 0 );
		pa3[2].set( conePosition, -CONTROL_CONE_RADIUS, CONTROL_CONE_RADIUS );

		// Local triangle points become world points through the shape group's transform.
		transform3d.transform(pa3[0]);
		transform3d.transform(pa3[1]);
		transform3d.transform(pa3[2]);
		
		// A negative distance is ignored, and on equal distances the axis tested first wins, in
		// the order X, then Y, then Z.
		if( intersectRayAndTriangle(	m_PickRay, pa3, 0, xt ) ){

			ans = 1;
			if( xt[0] >= 0 ){
				if( xt[0] < prev_t ){
					prev_t = xt[0];
					retAxis = PickedAxis.X_AXIS;
				}
			}
		}

		///////////////////////////////////// 1
		pa3[0].set( conePosition, CONTROL_CONE_RADIUS,-CONTROL_CONE_RADIUS );
		pa3[1].set( conePosition + CONTROL_CONE_LENGTH, 0, 0);
		pa3[2].set( conePosition,-CONTROL_CONE_RADIUS,-CONTROL_CONE_RADIUS );

		transform3d.transform(pa3[0]);
		transform3d.transform(pa3[1]);
		transform3d.transform(pa3[2]);
				
		if( intersectRayAndTriangle(	m_PickRay, pa3, 0, xt ) ){			
			ans = 1;
			if( xt[0] >= 0 ){
				if( xt[0] < prev_t ){
					prev_t = xt[0];
					retAxis = PickedAxis.X_AXIS;
				}
			}
		}

		///////////////////////////////////// 2
		pa3[0].set( conePosition , CONTROL_CONE_RADIUS , CONTROL_CONE_RADIUS );
		pa3[1].set( conePosition + CONTROL_CONE_LENGTH, 0, 0);
		pa3[2].set( conePosition , CONTROL_CONE_RADIUS,-CONTROL_CONE_RADIUS );
		
		transform3d.transform(pa3[0]);
		transform3d.transform(pa3[1]);
		transform3d.transform(pa3[2]);

		if( intersectRayAndTriangle(	m_PickRay, pa3, 0, xt ) ){			
			ans = 1;
			if( xt[0] >= 0 ){
				if( xt[0] < prev_t ){
					prev_t = xt[0];
					retAxis = PickedAxis.X_AXIS;
				}
			}
		}

		///////////////////////////////////// 3
		pa3[0].set( conePosition , -CONTROL_CONE_RADIUS , CONTROL_CONE_RADIUS );
		pa3[1].set( conePosition + CONTROL_CONE_LENGTH, 0, 0);
		pa3[2].set( conePosition , -CONTROL_CONE_RADIUS,-CONTROL_CONE_RADIUS );

		transform3d.transform(pa3[0]);
		transform3d.transform(pa3[1]);
		transform3d.transform(pa3[2]);

		if( intersectRayAndTriangle(	m_PickRay, pa3, 0, xt ) ){			
			ans = 1;
			if( xt[0] >= 0 ){
				if( xt[0] < prev_t ){
					prev_t = xt[0];
					retAxis = PickedAxis.X_AXIS;
				}
			}
		}

		//Controller_Y
		///////////////////////////////////// 0
		pa3[0].set( CONTROL_CONE_RADIUS, conePosition, CONTROL_CONE_RADIUS );
		// The same pyramid along Y: the base square lies at y = 73 with x and z at ±3, and the tip
		// is at y = 80.
		pa3[1].set( 0, conePosition + CONTROL_CONE_LENGTH, 0);
		pa3[2].set( -CONTROL_CONE_RADIUS, conePosition, CONTROL_CONE_RADIUS );

		transform3d.transform(pa3[0]);
		transform3d.transform(pa3[1]);
		transform3d.transform(pa3[2]);

		if( intersectRayAndTriangle(	m_PickRay, pa3, 0, yt ) ){			
			ans = 1;
			if( yt[0] >= 0 ){
				if( yt[0] < prev_t ){
					prev_t = yt[0];
					retAxis = PickedAxis.Y_AXIS;
				}
			}
		}

		///////////////////////////////////// 1
		pa3[0].set( CONTROL_CONE_RADIUS, conePosition , -CONTROL_CONE_RADIUS );
		pa3[1].set( 0, conePosition + CONTROL_CONE_LENGTH, 0);
		pa3[2].set( -CONTROL_CONE_RADIUS, conePosition , -CONTROL_CONE_RADIUS );

		transform3d.transform(pa3[0]);
		transform3d.transform(pa3[1]);
		transform3d.transform(pa3[2]);
				
		if( intersectRayAndTriangle(	m_PickRay, pa3, 0, yt ) ){			
			ans = 1;
			if( yt[0] >= 0 ){
				if( yt[0] < prev_t ){
					prev_t = yt[0];
					retAxis = PickedAxis.Y_AXIS;
				}
			}
		}

		///////////////////////////////////// 2
		pa3[0].set( CONTROL_CONE_RADIUS, conePosition ,CONTROL_CONE_RADIUS );
		pa3[1].set( 0, conePosition + CONTROL_CONE_LENGTH, 0);
		pa3[2].set( CONTROL_CONE_RADIUS, conePosition , -CONTROL_CONE_RADIUS );
				
		transform3d.transform(pa3[0]);
		transform3d.transform(pa3[1]);
		transform3d.transform(pa3[2]);

		if( intersectRayAndTriangle(	m_PickRay, pa3, 0, yt ) ){			
			ans = 1;
			if( yt[0] >= 0 ){
				if( yt[0] < prev_t ){
					prev_t = yt[0];
					retAxis = PickedAxis.Y_AXIS;
				}
			}
		}

		///////////////////////////////////// 3
		pa3[0].set( -CONTROL_CONE_RADIUS, conePosition ,CONTROL_CONE_RADIUS );
		pa3[1].set( 0, conePosition + CONTROL_CONE_LENGTH, 0);
		pa3[2].set( -CONTROL_CONE_RADIUS, conePosition , -CONTROL_CONE_RADIUS );

		transform3d.transform(pa3[0]);
		transform3d.transform(pa3[1]);
		transform3d.transform(pa3[2]);

		if( intersectRayAndTriangle(	m_PickRay, pa3, 0, yt ) ){			
			ans = 1;
			if( yt[0] >= 0 ){
				if( yt[0] < prev_t ){
					prev_t = yt[0];
					retAxis = PickedAxis.Y_AXIS;
				}
			}
		}

		///Controller_Z
		///////////////////////////////////// 0
		pa3[0].set( CONTROL_CONE_RADIUS, CONTROL_CONE_RADIUS, conePosition );
		// The same pyramid along Z: the base square lies at z = 73 with x and y at ±3, and the tip
		// is at z = 80.
		pa3[1].set( 0, 0, conePosition + CONTROL_CONE_LENGTH );
		pa3[2].set( CONTROL_CONE_RADIUS,-CONTROL_CONE_RADIUS, conePosition );
		
		transform3d.transform(pa3[0]);
		transform3d.transform(pa3[1]);
		transform3d.transform(pa3[2]);

		if( intersectRayAndTriangle(	m_PickRay, pa3, 0, zt ) ){			
			ans = 1;
			if( zt[0] >= 0 ){
				if( zt[0] < prev_t ){
					prev_t = zt[0];
					retAxis = PickedAxis.Z_AXIS;
				}
			}
		}				

		///////////////////////////////////// 1
		pa3[0].set( -CONTROL_CONE_RADIUS, CONTROL_CONE_RADIUS, conePosition );
		pa3[1].set( 0, 0, conePosition + CONTROL_CONE_LENGTH );
		pa3[2].set( -CONTROL_CONE_RADIUS,-CONTROL_CONE_RADIUS, conePosition );
		
		transform3d.transform(pa3[0]);
		transform3d.transform(pa3[1]);
		transform3d.transform(pa3[2]);

		if( intersectRayAndTriangle(	m_PickRay, pa3, 0, zt ) ){			
			ans = 1;
			if( zt[0] >= 0 ){
				if( zt[0] < prev_t ){
					prev_t = zt[0];
					retAxis = PickedAxis.Z_AXIS;
				}
			}
		}

		///////////////////////////////////// 2
		pa3[0].set( CONTROL_CONE_RADIUS, CONTROL_CONE_RADIUS, conePosition );
		pa3[1].set( 0, 0, conePosition + CONTROL_CONE_LENGTH );
		pa3[2].set( -CONTROL_CONE_RADIUS, CONTROL_CONE_RADIUS, conePosition );
		
		transform3d.transform(pa3[0]);
		transform3d.transform(pa3[1]);
		transform3d.transform(pa3[2]);

		if( intersectRayAndTriangle(	m_PickRay, pa3, 0, zt ) ){			
			ans = 1;
			if( zt[0] >= 0 ){
				if( zt[0] < prev_t ){
					prev_t = zt[0];
					retAxis = PickedAxis.Z_AXIS;
				}
			}
		}
				
		///////////////////////////////////// 3
		pa3[0].set( CONTROL_CONE_RADIUS,-CONTROL_CONE_RADIUS, conePosition );
		pa3[1].set( 0, 0, conePosition + CONTROL_CONE_LENGTH );
		pa3[2].set( -CONTROL_CONE_RADIUS,-CONTROL_CONE_RADIUS, conePosition );

		transform3d.transform(pa3[0]);
		transform3d.transform(pa3[1]);
		transform3d.transform(pa3[2]);

		if( intersectRayAndTriangle(	m_PickRay, pa3, 0, zt ) ){			
			ans = 1;
			if( zt[0] >= 0 ){
				if( zt[0] < prev_t ){
					prev_t = zt[0];
					retAxis = PickedAxis.Z_AXIS;
				}
			}
		}
		
		// After a hit, out_t gets the nearest distance. If every hit was behind the ray origin,
		// the axis is still NONE and out_t gets Double.MAX_VALUE.
		if (ans != 0) {
			if (out_t != null && out_t.length > 0) {
				out_t[0] = prev_t;
			}
			return retAxis;
		}
		// With no triangle crossed, out_t gets −1 when it has room.
		if (out_t != null && out_t.length > 0) {
			out_t[0] = -1;
		}
		return PickedAxis.NONE;
	}

	public void setTransform(Transform3D rTfx) {
		
	}
	
}
