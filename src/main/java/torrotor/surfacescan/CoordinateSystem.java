/*
 * Builds a coordinate-system node: this TransformGroup holds one Switch whose children are an
 * optional GimbalShape plus grid or colored planes. All of it is wrapped in a compiled BranchGroup
 * that callers attach to the scene. The constructor used decides at build time which parts exist;
 * later calls only toggle visibility or read this group's transform. Visibility flows from
 * updatePlaneVisibility down to each existing plane, and addPoint feeds the Z grid plane, whose
 * result can trigger that call. Picking, rotation and translation requests go straight to the
 * gimbal, so they need a gimbal-enabled instance.
 */
package torrotor.surfacescan;

import java.util.BitSet;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class CoordinateSystem extends TransformGroup
{    
    private View m_View = null;
    private javax.media.j3d.Canvas3D m_Canvas = null;
    private Screen3D m_Screen3D = null;
    private TransformGroup m_CameraTfxGrp;
    private Transform3D m_CoordinateSystemTfx;
    private BranchGroup m_CoordinateSystemBranchGroup;
    private Switch m_CoordinateSystemSwitch;
    private Switch m_PointSwitch;
    /**
     * These flags are fixed at construction and decide which parts the constructors create.
     */
    private boolean m_GimbalEnabled = false;
    private boolean m_GridPlaneEnabled = false;
    private boolean m_ColorPlaneEnabled = false;
    private boolean m_XPlaneEnabled = false;
    private boolean m_YPlaneEnabled = false;
    private boolean m_ZPlaneEnabled = false;
    /**
     * Null unless the gimbal was enabled. The picking and dragging methods below dereference it.
     */
    private GimbalShape m_Gimbal;
    /**
     * Each plane field stays null unless built. Grid and color planes never coexist, because both
     * constructors choose them with if/else.
     */
    private GridPlane m_GridPlaneX;
    private GridPlane m_GridPlaneY;
    private GridPlane m_GridPlaneZ;
    private ColorPlane m_ColorPlaneX;
    private ColorPlane m_ColorPlaneY;
    private ColorPlane m_ColorPlaneZ;
    /**
     * Starts true and then follows updatePlaneVisibility. The constructors' starting plane state
     * does not set it.
     */
    private boolean m_IsPlaneVisible = true;
    private boolean m_IsMovable = false;
    private double m_Width;
    private double m_Height;
    /**
     * Set only by the first constructor, when both grid and color are enabled, and passed on to
     * each GridPlane.
     */
    private boolean m_UseColoredGridPlane = false;


    // Use this if several Planes are available
	public CoordinateSystem (View view, javax.media.j3d.Canvas3D canvas, TransformGroup cameraTransformGroup, double width, double height, 
			boolean gimbalEnabled, boolean gridPlaneEnabled, boolean colorPlaneEnabled, boolean xPlaneEnabled, boolean yPlaneEnabled, boolean zPlaneEnabled)
	{
		// Planes are created only for enabled axes. When both flags are set, grid planes are built
		// instead of color planes, and those grid planes are colored.
		m_View = view;
		m_Canvas = canvas;
		m_Screen3D = m_Canvas.getScreen3D();
		m_CameraTfxGrp = cameraTransformGroup;
		m_Width = width;
		m_Height = height;
		m_GimbalEnabled = gimbalEnabled;
		m_GridPlaneEnabled = gridPlaneEnabled;
		m_ColorPlaneEnabled = colorPlaneEnabled;
		if (m_GridPlaneEnabled && m_ColorPlaneEnabled)
			m_UseColoredGridPlane = true;
		m_XPlaneEnabled = xPlaneEnabled;
		m_YPlaneEnabled = yPlaneEnabled;
		m_ZPlaneEnabled = zPlaneEnabled;		

		// CHILD_MASK mode lets the BitSet below choose which children render. All capabilities
		// must be set before the branch is compiled.
		m_CoordinateSystemSwitch = new Switch (Switch.CHILD_MASK);
		m_CoordinateSystemSwitch.setCapability (Switch.ALLOW_SWITCH_WRITE);
		m_CoordinateSystemSwitch.setCapability (Switch.ALLOW_SWITCH_READ);
		m_CoordinateSystemSwitch.setCapability (Switch.ALLOW_CHILDREN_WRITE);
		m_CoordinateSystemSwitch.setCapability (Group.ALLOW_CHILDREN_EXTEND);
		m_CoordinateSystemSwitch.setCapability (Group.ALLOW_CHILDREN_EXTEND);
		m_CoordinateSystemSwitch.setCapability (Switch.ALLOW_CHILDREN_READ);
		m_CoordinateSystemSwitch.setCapability (Switch.ALLOW_SWITCH_READ);
		m_CoordinateSystemSwitch.setCapability (Switch.ALLOW_SWITCH_WRITE);
        // The transform read and write capabilities let getTransformation read this group's
        // placement and allow it to change once the branch is live.
        this.setCapability (TransformGroup.ALLOW_TRANSFORM_READ);
        this.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE);
        this.setCapability (TransformGroup.ALLOW_CHILDREN_EXTEND);
        this.setCapability (TransformGroup.ALLOW_CHILDREN_READ);
		this.addChild (m_CoordinateSystemSwitch);
			
		if (m_GimbalEnabled)
		{
			// Each part receives this group as its parent transform, and its switch becomes the
			// next child. The gimbal, when present, is child 0.
			m_Gimbal = new GimbalShape (this, m_View, m_Canvas, m_CameraTfxGrp);
			m_CoordinateSystemSwitch.addChild (m_Gimbal.getGimbalSwitch());
		}
		
		if (m_GridPlaneEnabled)
		{		
			if (m_XPlaneEnabled)
			{
				// Grid planes start visible here (true), unlike the single-plane constructor,
				// which starts its plane hidden.
				m_GridPlaneX = new GridPlane (this, m_View, m_Canvas, m_CameraTfxGrp, "X", true, m_Width, m_Height, m_UseColoredGridPlane);
				m_CoordinateSystemSwitch.addChild (m_GridPlaneX.getGridPlaneSwitch());
			}
			
			if (m_YPlaneEnabled)
			{
				m_GridPlaneY = new GridPlane (this, m_View, m_Canvas, m_CameraTfxGrp, "Y", true, m_Width, m_Height, m_UseColoredGridPlane);
				m_CoordinateSystemSwitch.addChild (m_GridPlaneY.getGridPlaneSwitch());
			}
			
			if (m_ZPlaneEnabled)
			{
				m_GridPlaneZ = new GridPlane (this, m_View, m_Canvas, m_CameraTfxGrp, "Z", true, m_Width, m_Height, m_UseColoredGridPlane);
				m_CoordinateSystemSwitch.addChild (m_GridPlaneZ.getGridPlaneSwitch());
			}
		}
		else if (m_ColorPlaneEnabled)
		{
			if (m_XPlaneEnabled)
			{
				m_ColorPlaneX = new ColorPlane (this, m_View, m_Canvas, m_CameraTfxGrp, "X", true, m_Width, m_Height);
				m_CoordinateSystemSwitch.addChild (m_ColorPlaneX.getColorPlaneSwitch());
			}
			
			if (m_YPlaneEnabled)
			{
				m_ColorPlaneY = new ColorPlane (this, m_View, m_Canvas, m_CameraTfxGrp, "Y", true, m_Width, m_Height);
				m_CoordinateSystemSwitch.addChild (m_ColorPlaneY.getColorPlaneSwitch());
			}
			
			if (m_ZPlaneEnabled)
			{
				m_ColorPlaneZ = new ColorPlane (this, m_View, m_Canvas, m_CameraTfxGrp, "Z", true, m_Width, m_Height);
				m_CoordinateSystemSwitch.addChild (m_ColorPlaneZ.getColorPlaneSwitch());
			}
		}
		
		// set(from, to) with no value argument turns on bits 0 to n-1, so every part added above
		// starts enabled.
		BitSet set = m_CoordinateSystemSwitch.getChildMask();
		set.set (0, m_CoordinateSystemSwitch.numChildren());

		m_CoordinateSystemSwitch.setChildMask (set);

		m_CoordinateSystemBranchGroup = new BranchGroup();
		m_CoordinateSystemBranchGroup.setCapability (BranchGroup.ALLOW_DETACH);
		m_CoordinateSystemBranchGroup.setCapability (18);
		m_CoordinateSystemBranchGroup.addChild (this);
		// Compiling fixes every attribute whose capability is not set, which is why all
		// capabilities are set first. This group is the branch's only child.
		m_CoordinateSystemBranchGroup.compile();
	}
	
	
	// Use this if only one Plane is available
	public CoordinateSystem (View view, javax.media.j3d.Canvas3D canvas, TransformGroup cameraTransformGroup, double width, double height, 
			                 boolean gimbalEnabled, boolean gridPlaneEnabled, boolean colorPlaneEnabled)
	{
		// Builds at most one plane, facing Z and initially hidden. The axis flags stay false, so
		// the is*PlaneEnabled getters report false even though a Z plane exists.
		m_View = view;
		m_Canvas = canvas;
		m_Screen3D = m_Canvas.getScreen3D();
		m_CameraTfxGrp = cameraTransformGroup;
		m_GimbalEnabled = gimbalEnabled;
		m_GridPlaneEnabled = gridPlaneEnabled;
		m_ColorPlaneEnabled = colorPlaneEnabled;
		m_Width = width;
		m_Height = height;

		m_CoordinateSystemSwitch = new Switch (Switch.CHILD_MASK);
		m_CoordinateSystemSwitch.setCapability (Switch.ALLOW_SWITCH_WRITE);
		m_CoordinateSystemSwitch.setCapability (Switch.ALLOW_SWITCH_READ);
		m_CoordinateSystemSwitch.setCapability (Switch.ALLOW_CHILDREN_WRITE);
		m_CoordinateSystemSwitch.setCapability (Group.ALLOW_CHILDREN_EXTEND);
		m_CoordinateSystemSwitch.setCapability (Group.ALLOW_CHILDREN_EXTEND);
		m_CoordinateSystemSwitch.setCapability (Switch.ALLOW_CHILDREN_READ);

        this.setCapability (TransformGroup.ALLOW_TRANSFORM_READ);
        this.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE);
		this.setCapability (TransformGroup.ALLOW_CHILDREN_EXTEND);
		this.setCapability (TransformGroup.ALLOW_CHILDREN_READ);

		this.addChild (m_CoordinateSystemSwitch);
			
		if (m_GimbalEnabled)
		{
			m_Gimbal = new GimbalShape (this, m_View, m_Canvas, m_CameraTfxGrp);
			m_CoordinateSystemSwitch.addChild (m_Gimbal.getGimbalSwitch());
		}
		
		if (m_GridPlaneEnabled)
		{		
            // m_UseColoredGridPlane is still false here, so this grid is uncolored. The color flag
            // matters only when the grid flag is off.
            m_GridPlaneZ = new GridPlane (this, m_View, m_Canvas, m_CameraTfxGrp, "Z", false, m_Width, m_Height, m_UseColoredGridPlane); 
            m_CoordinateSystemSwitch.addChild (m_GridPlaneZ.getGridPlaneSwitch());
		}
		else if (m_ColorPlaneEnabled)
		{
			m_ColorPlaneZ = new ColorPlane (this, m_View, m_Canvas, m_CameraTfxGrp, "Z", false, m_Width, m_Height);
			m_CoordinateSystemSwitch.addChild (m_ColorPlaneZ.getColorPlaneSwitch());
		}

		BitSet set = m_CoordinateSystemSwitch.getChildMask();
		set.set (0, m_CoordinateSystemSwitch.numChildren());

		m_CoordinateSystemSwitch.setChildMask (set);

		m_CoordinateSystemBranchGroup = new BranchGroup();
		m_CoordinateSystemBranchGroup.setCapability (BranchGroup.ALLOW_DETACH);
		m_CoordinateSystemBranchGroup.setCapability (18);
		m_CoordinateSystemBranchGroup.addChild (this);
		m_CoordinateSystemBranchGroup.compile();
	}
		
	
	/**
	 * Has no effect without a gimbal, so m_IsMovable stays false in that case.
	 */
	public void setMovable (boolean movable)
	{
		if (m_Gimbal != null)
		{
			m_Gimbal.updateGimbalVisibility (movable);
			m_IsMovable = movable;
		}		
	}
	
		
	/**
	 * Hiding also hides the gimbal through setMovable(false), but showing leaves the gimbal as it
	 * was. Each non-null plane receives the same flag.
	 */
	public void updatePlaneVisibility (boolean isPlaneVisible)
	{
		m_IsPlaneVisible = isPlaneVisible;
		
		if (! m_IsPlaneVisible)
			setMovable (false);
		
		if (m_GridPlaneX != null)
			m_GridPlaneX.updateGridPlaneVisibility (isPlaneVisible);
		if (m_GridPlaneY != null)
			m_GridPlaneY.updateGridPlaneVisibility (isPlaneVisible);
		if (m_GridPlaneZ != null)
			m_GridPlaneZ.updateGridPlaneVisibility (isPlaneVisible);
		if (m_ColorPlaneX != null)
			m_ColorPlaneX.updateColorPlaneVisibility (isPlaneVisible);
		if (m_ColorPlaneY != null)
			m_ColorPlaneY.updateColorPlaneVisibility (isPlaneVisible);
		if (m_ColorPlaneZ != null)
			m_ColorPlaneZ.updateColorPlaneVisibility (isPlaneVisible);		
	}
		
	
	public void addPoint (Point3d coordinate)
	{
		// Points reach only the Z grid plane and are dropped when it is absent. When its addPoint
		// returns 3, every plane is shown.
		if (m_GridPlaneZ != null)
        {
            if ( m_GridPlaneZ.addPoint (coordinate) == 3)
                updatePlaneVisibility (true);
        }
	}
	
	
	public boolean isXPlaneEnabled ()
	{
		return m_XPlaneEnabled;
	}
	
	
	public boolean isYPlaneEnabled ()
	{
		return m_YPlaneEnabled;
	}
	
	
	public boolean isZPlaneEnabled ()
	{
		return m_ZPlaneEnabled;
	}
	/**
	 * Valid only when a Z grid plane exists, since m_GridPlaneZ is dereferenced without a check.
	 */
	public boolean isPlaneReady()
	{
		
		return m_GridPlaneZ.isPlaneReady();
	}
	
	/**
	 * The root to attach to a scene. ALLOW_DETACH lets callers remove it again once it is live.
	 */
	public BranchGroup getCoordinateSystemBranchGroup ()
	{
		return m_CoordinateSystemBranchGroup;
	}
	
	
	/**
	 * Copies this group's current transform into a fresh Matrix4d, so changing the result does not
	 * move the node.
	 */
	public Matrix4d getTransformation()
	{
	    Transform3D tfx = new Transform3D();
	    this.getTransform(tfx);
	    Matrix4d m = new Matrix4d();
	    tfx.get(m);
	    
	    return m;
	}
	
	
	public boolean isPlaneVisible()
	{
		return m_IsPlaneVisible;
	}
	
	
	public boolean isMovable()
	{
		return m_IsMovable;
	}
	
	
	/**
	 * Like the methods below it, this forwards to the gimbal and needs an instance built with the
	 * gimbal enabled.
	 */
	public GimbalShape.PickedAxis isAxisPicked (Point3d eyePos, Vector3d vec, double[] distToEye)
	{
		return m_Gimbal.isAxisPicked (eyePos, vec, distToEye);
	}
	
	
	public GimbalShape.PickedAxis isArcPicked (Point3d eyePos, Vector3d vec, double[] distToEye)
	{
		return m_Gimbal.isArcPicked (eyePos, vec, distToEye);
	}

	
	public void lockRotationStart (Point3d eyePos, Vector3d vec, GimbalShape.PickedAxis axis)
	{
		m_Gimbal.lockRotationStart (eyePos, vec, axis);
	}
	
	
	public double rotatePixels (int xpixel, int ypixel, GimbalShape.PickedAxis axis)
	{
		return m_Gimbal.rotatePixels (xpixel, ypixel, axis);
	}
	
	
	public double translatePixels (int xpixel, int ypixel, GimbalShape.PickedAxis axis)
	{
		return m_Gimbal.translatePixels (xpixel, ypixel, axis);
	}
}
