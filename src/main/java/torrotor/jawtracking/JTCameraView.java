package torrotor.jawtracking;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;

import torrotor.panoramic.ActionController;

/**
 * The camera of the jaw tracking scene: view platform, view and on-screen canvas on the given
 * screen. The caller adds getRootBG() to its locale.
 */
public class JTCameraView {

	private JTCanvas3D m_Canvas3D;
	private View m_View;
	private TransformGroup m_VpTG;
	private BranchGroup m_RootBG;

	/**
	 * @param screenIndex screen device the canvas is made for; out of range means the default
	 * @param controller action controller of the module
	 */
	public JTCameraView(int screenIndex, ActionController controller) {
		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		// A negative or too-large index falls back to the default screen.
		GraphicsDevice device = screenIndex >= 0 && screenIndex < devices.length ? devices[screenIndex]
				: GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		// The template asks for a configuration that Java 3D can render to, which Canvas3D needs.
		GraphicsConfiguration config = device.getBestConfiguration(new GraphicsConfigTemplate3D());
		m_Canvas3D = new JTCanvas3D(config);

		ViewPlatform platform = new ViewPlatform();
		m_VpTG = new TransformGroup();
		// Capabilities must be set before the branch goes live. Transform read and write let the
		// camera move after getRootBG() is added to a locale. Children extend and write let nodes
		// be attached to the camera group later.
		m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_VpTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_VpTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		m_VpTG.addChild(platform);

		m_RootBG = new BranchGroup();
		m_RootBG.addChild(m_VpTG);

		m_View = new View();
		// The View needs a physical body and environment before it renders. The defaults are used.
		m_View.setPhysicalBody(new PhysicalBody());
		m_View.setPhysicalEnvironment(new PhysicalEnvironment());
		m_View.attachViewPlatform(platform);
		// The canvas renders what this platform sees.
		m_View.addCanvas3D(m_Canvas3D);
	}

	/** @return the canvas */
	public JTCanvas3D getCanvas3D() {
		return m_Canvas3D;
	}

	/** @return the branch holding the view platform */
	public BranchGroup getRootBG() {
		return m_RootBG;
	}

	/** @return the view */
	public View getView() {
		return m_View;
	}

	/** @return the transform group that places the camera */
	public TransformGroup getViewPlatformTransformGroup() {
		return m_VpTG;
	}
}
