/*
 * Renders 3D shapes into 300 by 300 off-screen images from a fixed camera. The constructor builds
 * a canvas and universe, adds a root group that holds only an ambient light, and places the viewer
 * through updateView. Each createThumbnail call attaches the shape under a temporary group,
 * renders it, optionally writes a PNG and then detaches the group, so the scene is back to just
 * the light for the next call.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.universe.SimpleUniverse;

import obrevex.OffScreenCanvas3D;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.uikit.UITools;

public class ThumbnailCreator {
    
    public static final int THUMB_WIDTH = 300;
    public static final int THUMB_HEIGHT = 300;

	/**
	 * Camera pose in degrees and scene units, which updateView turns into the view platform
	 * transform; nothing in this class changes these values after construction.
	 */
	private double mPan = -180.0;
	private double mTilt = -75.0;
	private double mX = 0.0;
    private double mY = 40.0;
	private double mZ = 0.0;
    private double mEyePos = 400.0;
	private double mScale = 1.0;
	private double mFOV = 25.0;
	/**
	 * When true, updateView uses parallel projection with mScale instead of the mFOV perspective.
	 */
	private boolean mIsParallelProjection = false;
	
    protected OffScreenCanvas3D m_Canvas, m_OffscreenCanvas;
    protected SimpleUniverse m_Universe;
    protected BranchGroup m_ObjRoot;
    
    
    public ThumbnailCreator() {
        GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
        // Picks the best matching 3D configuration from the current device's configurations.
        GraphicsConfiguration gc = template.getBestConfiguration(UITools.getCurrentGraphicsDevice().getConfigurations());
        
        m_Canvas = new OffScreenCanvas3D(gc, true);
        m_Universe = new SimpleUniverse(m_Canvas);
        
        Screen3D screen3D = m_Canvas.getScreen3D();
        // The screen is sized to the thumbnail and given a physical size of 1 by 1.
        screen3D.setSize(new Dimension(THUMB_WIDTH, THUMB_HEIGHT));
        screen3D.setPhysicalScreenWidth(1);
        screen3D.setPhysicalScreenHeight(1);
		
        // The nominal transform is set first and is then replaced by the pose from updateView.
        m_Universe.getViewingPlatform().setNominalViewingTransform();
        m_Universe.addBranchGraph(createSceneGraph());
        
        updateView();
    }
    
    public OffScreenCanvas3D getOffScreenCanvas3D() {
        return this.m_Canvas;
    }
    
    public BranchGroup createSceneGraph() {
        m_ObjRoot = new BranchGroup();
        // These capabilities must be set before the graph goes live, so that createThumbnail can
        // add and remove child groups afterwards.
        m_ObjRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        m_ObjRoot.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        m_ObjRoot.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        m_ObjRoot.setCapability(BranchGroup.ALLOW_DETACH);        
        
        Color3f bgColor = new Color3f(1.0f, 1.0f, 1.0f);
        // Only objects inside this 1000-unit sphere around the origin receive the white ambient
        // light.
        BoundingSphere	bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0 );
        
        AmbientLight ambientLight = new AmbientLight(bgColor);
        ambientLight.setInfluencingBounds(bounds);
        m_ObjRoot.addChild(ambientLight);

        return m_ObjRoot;
    }

    public BufferedImage createThumbnail(String filename, Shape3D obj) {

        // The shape is wrapped in a BranchGroup because only a BranchGroup can be added to or
        // detached from a live scene, and ALLOW_DETACH permits the removal below. The shape must
        // not already have a parent.
        BranchGroup bgObj = new BranchGroup();        
        bgObj.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        bgObj.setCapability(BranchGroup.ALLOW_DETACH);        
        
        bgObj.addChild(obj);
        
        m_ObjRoot.addChild(bgObj);
        
        BufferedImage img = m_Canvas.doRender(THUMB_WIDTH, THUMB_HEIGHT);
        System.out.println("ThumbnailCreator:createThumbnail:" + THUMB_WIDTH + ":P:" + mPan + ":T:" + mTilt + ":E:" + mEyePos);
        
        if(filename != null) {
            try {
                // A write failure is printed, and the image is still returned.
                ImageIO.write(img, "png", new File(filename));
            } catch(Exception e) {
                e.printStackTrace(System.out);
            }

        }

        if(UITools.isMac()) {
            // On macOS the render is repeated and the second image is returned; the file written
            // above holds the first one.
            img = m_Canvas.doRender(THUMB_WIDTH, THUMB_HEIGHT);
        }
        
        // Detaching leaves only the light in the scene for the next thumbnail.
        m_ObjRoot.removeChild(bgObj);
        
        return img;
    }

    /**
     * Places the eye at (mX, mY, mZ + mEyePos), rotated first by the tilt about X and then by the
     * pan about Z. With the defaults, rotating (0, 40, 400) by 75 degrees about X gives about (0,
     * -376, 142). The 180-degree pan then flips it to about (0, 376, 142), roughly 402 units from
     * the origin.
     */
    private void updateView() {
		Transform3D panTransform = new Transform3D();
		panTransform.rotZ(Math.toRadians(mPan));
		Transform3D tiltTransform = new Transform3D();
		tiltTransform.rotX(Math.toRadians(-mTilt));
		Transform3D viewTransform = new Transform3D();
        viewTransform.setTranslation(new Vector3d(mX + 0, mY + 0, mZ + mEyePos));
		panTransform.mul(panTransform, tiltTransform);
		viewTransform.mul(panTransform, viewTransform);

        Matrix4d matrix4d = new Matrix4d();
        viewTransform.get(matrix4d);
        viewTransform.set(matrix4d);
        // A back clip distance of 5000 keeps geometry visible far beyond the roughly 402-unit eye
        // distance.
        m_Universe.getViewer().getView().setBackClipDistance(5000);
        
        if (mIsParallelProjection) {
			m_Universe.getViewer().getView().setProjectionPolicy(View.PARALLEL_PROJECTION);
			m_Universe.getViewer().getView().setScreenScalePolicy(View.SCALE_EXPLICIT);
			m_Universe.getViewer().getView().setScreenScale(mScale);
		}
		else {
			m_Universe.getViewer().getView().setFieldOfView(Math.toRadians(mFOV));
		}m_Universe.getViewingPlatform().getViewPlatformTransform().setTransform(viewTransform);
    }
}
