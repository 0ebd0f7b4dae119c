package torrotor.renderer;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.uikit.UITools;

import torrotor.renderer.attributes.TexturePlaneAttr;
import torrotor.ui.Vec3;

/**
 * J3D Renderer
 *
 *
 */
public class J3DPanelRT {

	/**
	 * Renderer sharing a CubeRenderer's universe, scene and canvas, adding overlay switches and an
	 * off-screen canvas for grabbing images.
	 */
	public static final double dPI = Math.PI;
	public static final double dPI_2 = Math.PI / 2.0;

	private SimpleUniverse u = null;

	/** canvas3D rendering off screen */
	private Canvas3D offScreenCanvas3D;
	/** canvas3D main 3D window (PROJECTION) */
	private Canvas3D canvas;

	/** Eye vector */
	private Point3d m_Eye = new Point3d();
	/** COI vector */
	private Point3d m_COI = new Point3d();
	/** Up vector */
	private Vector3d m_Up = new Vector3d(0, 1, 0);

	/** FOV */
	private double m_FOV = 40.0;

	/** Front clip distance */
	private double m_FrontClipDistance = 55.0;

	Transform3D m_Translation = new Transform3D();

	/** Directional light */
	private DirectionalLight light1;

	/** off screen buffer the canvas renders into */
	private ImageComponent2D buffer;

	/** Mask value image. */
	private Shape3D m_MaskShape;
	/** Show draw mask. */
	private Switch m_MaskSwitch;
	/** Show or hide VOI box. */

	private Switch m_BoxSwitch;

	private BranchGroup scene;

	private BranchGroup m_BranchGroupRT;
	private boolean m_ShowVoiBox = false;
	private Shape3D m_VOIShape;
	private boolean m_ParallelProjection = true;
	private Switch m_ProfileSwitch;
	private TexturePlane m_TexturePlane;
	private Shape3D m_ProfileShape; // Cephalometric plane
	private boolean m_ShowProfile = false;
	private TexturePlaneAttr m_TexturePlaneAttr;
	private RayTracingPanel m_RTP;

	public void setDrawMask(boolean show) {
		if (!show) {
			m_MaskSwitch.setWhichChild(Switch.CHILD_NONE);
		} else {
			m_MaskSwitch.setWhichChild(Switch.CHILD_ALL);
		}
	}

	public void setShowVBox(boolean show) {
		if (!show) {
			m_ShowVoiBox = false;
			m_BoxSwitch.setWhichChild(Switch.CHILD_NONE);
		} else {
			m_ShowVoiBox = true;
			m_BoxSwitch.setWhichChild(Switch.CHILD_ALL);
		}
	}

	public void setShowProfile(boolean show) {
		if (!show) {
			m_ShowProfile = false;
			m_ProfileSwitch.setWhichChild(Switch.CHILD_NONE);
		} else {
			m_ShowProfile = true;
			m_ProfileSwitch.setWhichChild(Switch.CHILD_ALL);
		}
	}

	public boolean getShowVBox() {
		return m_ShowVoiBox;
	}

	public boolean getShowProfile() {
		return m_ShowProfile;
	}

	/**
	 * Create Appearance for 3D drawing
	 *
	 */
	private Appearance createAppearance() {
		Appearance appearance = new Appearance();

		// The mask shape is drawn screen-door transparent at 50%.
		TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.SCREEN_DOOR, 0.50f);
		appearance.setTransparencyAttributes(ta);


		return appearance;
	}

	public Shape3D getMaskShape() {
		return m_MaskShape;
	}

	private void saveImage(BufferedImage img, String filename) {
		try {
			ImageIO.write(img, "jpg", new File(filename));
		} catch (Exception ex) {
		}
	}

	/**
	 * Constructor.
	 *
	 */
	public J3DPanelRT(CubeRenderer cr, RayTracingPanel m_RTP) {

		// Must be assigned before init, which reads m_RTP.m_IsCephDialog.
		this.m_RTP = m_RTP;

		this.scene = cr.getScene();
		this.m_BranchGroupRT = cr.getOverlayGroup();
		this.canvas = cr.canvas;
		this.u = cr.universe;

		init();
	}

	private void drawProfile() {
		this.m_ProfileSwitch = new Switch(Switch.CHILD_MASK);
		m_ProfileSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_TexturePlaneAttr = new TexturePlaneAttr("Texture plane values",
				new Color(30, 60, 200, 50), new Vec3(0, 0, 0), new Vec3(0, 1, 0),
				new Vec3(1, 0, 0));

		m_TexturePlane = new TexturePlane(m_TexturePlaneAttr);
		m_ProfileShape = m_TexturePlane.getShape();
		m_ProfileShape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		m_ProfileShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		m_ProfileSwitch.addChild(m_ProfileShape);
		m_BranchGroupRT.addChild(this.m_ProfileSwitch);
	}

	public TexturePlaneAttr getTextureAttr() {
		return m_TexturePlaneAttr;
	}

	public Shape3D getProfileShape() {
		return m_ProfileShape;
	}

	public TexturePlane getTexturePlane() {
		return m_TexturePlane;
	}

	/**
	 * Create the VOI box line shape.
	 */
	private void drawVoiBox() {

		m_BoxSwitch = new Switch(Switch.CHILD_MASK);
		m_BoxSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

		Appearance ap = new Appearance();

		LineAttributes lat = new LineAttributes();
		lat.setLineWidth(1.0f);
		ColoringAttributes coat = new ColoringAttributes();
		coat.setColor(new Color3f(0.5f, 0.f, 0.f));
		coat.setShadeModel(ColoringAttributes.SHADE_FLAT);
		ap.setColoringAttributes(coat);
		ap.setLineAttributes(lat);
		Point3f[] no = new Point3f[2];
		for (int i = 0; i < no.length; i++) {
			no[i] = new Point3f();
		}

		LineArray lines = new LineArray(2, LineArray.COORDINATES);
		lines.setCoordinates(0, no);
		m_VOIShape = new Shape3D(lines, ap);
		m_VOIShape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		m_VOIShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		m_BoxSwitch.addChild(m_VOIShape);
		m_BranchGroupRT.addChild(this.m_BoxSwitch);

	}

	public Shape3D getVOIShape() {
		return m_VOIShape;
	}

	/** create mask draw mask */
	public void createDrawMask() {
		this.m_MaskSwitch = new Switch(Switch.CHILD_MASK);
		m_MaskSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		// Geometry starts null; ALLOW_GEOMETRY_WRITE lets it be filled after the branch is
		// compiled and live.
		m_MaskShape = new Shape3D(null, createAppearance());
		m_MaskShape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		m_MaskShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		m_MaskSwitch.addChild(m_MaskShape);
		m_BranchGroupRT.addChild(this.m_MaskSwitch);
	}

	/**
	 * Init 3D object
	 */
	public void init() {
		BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0),
				10000.0);
		Color3f lightColor = new Color3f(.95f, .95f, .95f);

		Vector3f lightDirection = new Vector3f(0.0f, 0.0f, -1.0f);
		light1 = new DirectionalLight(lightColor, lightDirection);
		light1.setEnable(true);
		light1.setInfluencingBounds(bounds);
		// Capability must be set before the light goes live so setLightDirection can change it
		// later.
		light1.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);
		scene.addChild(light1);

		/** Draw VOI BOX */
		drawVoiBox();
		/** Draw MASK */
		createDrawMask();

		/** Draw Ceph - Profile line */
		if (m_RTP.m_IsCephDialog)
			drawProfile();

		/** Finish loading the BranchGroup */
		m_BranchGroupRT.compile();

		scene.compile();

		// Geometry-based sorting with depth writes kept on for transparent objects, so the
		// half-transparent mask and plane blend in order.
		u.getViewer().getView().setDepthBufferFreezeTransparent(false);
		u.getViewer().getView().setTransparencySortingPolicy(
				View.TRANSPARENCY_SORT_GEOMETRY);

		u.getViewingPlatform().setNominalViewingTransform();
		/** add the entire sceneGroup to the universe */
		u.addBranchGraph(scene);

		// create a new canvas3D to render the second parallelprojection
		this.offScreenCanvas3D = createOffScreenCanvas(canvas);

		updateView();
	}

	/**
	 * Destroy the J3D instance.
	 */
	public void destroy() {
		u.cleanup();
	}

	/**
	 * Create an offscreen canvas 3d which share the same Canvas3D but render
	 * off screen in an ImageComponent2D
	 *
	 * @param c
	 *            the main canvas
	 * @return the OffscreenCnavas3D
	 */
	private Canvas3D createOffScreenCanvas(Canvas3D c) {
		// create a new canvas3D to render the second parallelprojection
		GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
		template.setDoubleBuffer(GraphicsConfigTemplate3D.UNNECESSARY);
		GraphicsDevice device = UITools.getCurrentGraphicsDevice();
		GraphicsConfiguration config = template
				.getBestConfiguration(device.getConfigurations());
		// private canvas
		if (m_RTP.m_IsCephDialog) {
			offScreenCanvas3D = new Canvas3D(config, true);
		}
		// global canvas
		else
			offScreenCanvas3D = CubeRenderer.RenderInitOffScreenCanvas3D;
		// adjust the physical size
		Screen3D sOn = c.getScreen3D();
		Screen3D sOff = offScreenCanvas3D.getScreen3D();
		// The off-screen screen must match the on-screen one in pixel and physical size, or its
		// projection would differ from the visible canvas.
		sOff.setSize(sOn.getSize());
		sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth() * 1);
		sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight() * 1);

		u.getViewer().getView().addCanvas3D(offScreenCanvas3D);

		return offScreenCanvas3D;
	}

	/**
	 * Return off screen image from Canvas3D.<br>
	 * The image size is taken according to scale
	 *
	 * @param destination
	 *            The image destination where to draw. The image size depends on
	 *            the scale
	 * @param scale
	 *            0...1 how much percent of the image to draw
	 * @return The image
	 */
	public BufferedImage getCanvasImage(BufferedImage destination, double scale) {

		// Throws if the main canvas is not showing on screen.
		Point p = canvas.getLocationOnScreen();

		offScreenCanvas3D.setOffScreenLocation(p);

		// set the screen size to originally scaled one
		double width = destination.getWidth() * scale;
		double height = destination.getHeight() * scale;
		offScreenCanvas3D.getScreen3D().setPhysicalScreenWidth(width);
		offScreenCanvas3D.getScreen3D().setPhysicalScreenHeight(height);

		// is it the first time we render or the size have changed
		if ((buffer == null) || (buffer.getWidth() != destination.getWidth())
				|| (buffer.getHeight() != destination.getHeight())) {
			// create the new size
			offScreenCanvas3D
					.setSize(destination.getWidth(), destination.getHeight());
			offScreenCanvas3D.getScreen3D().setSize(destination.getWidth(),
					destination.getHeight());

			buffer = null;
			buffer = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, destination);

			// These capabilities let the image be read and written after the canvas uses it.
			buffer.setCapability(ImageComponent2D.ALLOW_IMAGE_READ);
			buffer.setCapability(ImageComponent2D.ALLOW_FORMAT_READ);
			buffer.setCapability(ImageComponent2D.ALLOW_SIZE_READ);
			buffer.setCapability(ImageComponent2D.ALLOW_IMAGE_WRITE);

			offScreenCanvas3D.setOffScreenBuffer(buffer);
		}

		// Applies the latest eye, projection and clipping before the frame is rendered.
		updateView();

		offScreenCanvas3D.renderOffScreenBuffer();
		// Blocks until the frame is finished, so the returned image is complete.
		offScreenCanvas3D.waitForOffScreenRendering();

		return offScreenCanvas3D.getOffScreenBuffer().getImage();
	}

	/**
	 * Apply eye, projection and clipping settings to the view.
	 */
	public void updateView() {

		try {
			Transform3D viewTransform = new Transform3D();

			// lookAt builds a world-to-eye transform; inverting it gives the eye-to-world
			// placement the view platform expects.
			viewTransform.lookAt(m_Eye, m_COI, m_Up);

			viewTransform.invert();

			if (m_ParallelProjection) {
				u.getViewer().getView()
						.setProjectionPolicy(View.PARALLEL_PROJECTION);
			} else {
				u.getViewer().getView()
						.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
				// Field of view is only applied in perspective mode; m_FOV is in degrees.
				u.getViewer().getView()
						.setFieldOfView(Math.toRadians(m_FOV));
			}

			u.getViewer().getView()
					.setScreenScalePolicy(View.SCALE_EXPLICIT);
			u.getViewer().getView().setScreenScale(1);
			u.getViewer().getView()
					.setFrontClipPolicy(View.VIRTUAL_EYE);
			u.getViewer().getView()
					.setFrontClipDistance(m_FrontClipDistance);
			u.getViewer().getView().setBackClipDistance(1000.0);

			u.getViewingPlatform().getViewPlatformTransform()
					.setTransform(viewTransform);

		} catch (Exception ex) {
		}
	}

	public void setLightDirection(float x, float y, float z) {
		light1.setDirection(x, y, z);
	}

	/** set the FOV */
	public void setFOV(double fov) {
		this.m_FOV = fov;
	}

	/** set the Front clip distance */
	public void setFrontClipDistance(double d) {
		this.m_FrontClipDistance = d;
	}
	/** set the Eye point */
	public void setEye(Point3d eye) {
		// The point is stored by reference; changes made by the caller after this take effect on
		// the next updateView.
		this.m_Eye = eye;
	}

	/** set the Center of interest point */
	public void setCOI(Point3d coi) {
		this.m_COI = coi;
	}

	/** set the up vector */
	public void setUp(Vector3d up) {
		this.m_Up = up;
	}

	public void setProjection(boolean parallel) {
		m_ParallelProjection = parallel;
	}

	/**
	 * An off screen canvas3D rendering into an ImageComponent2D.
	 *
	 */
	private class OffScreenCanvas3D extends Canvas3D {
		/** Default private constructor */
		OffScreenCanvas3D(GraphicsConfiguration config, boolean offscreen) {
			super(config, offscreen);
		}

		/**
		 * Render the view in the main Canvas3D in off screen mode in the
		 * ImageComponent2D
		 *
		 * @param destination
		 *            The image destination where to draw.
		 * @return The image
		 */
		BufferedImage doRender(BufferedImage destination) {
			// is it the first time we render or the size have changed
			if ((buffer == null)
					|| (buffer.getWidth() != destination.getWidth())
					|| (buffer.getHeight() != destination.getHeight())) {
				buffer = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, destination);
				setOffScreenBuffer(buffer);
			}
			waitForOffScreenRendering();

			return getOffScreenBuffer().getImage();
		}

		@Override
		public void postSwap() {
			super.postSwap();
		}
	}
}
