package torrotor.surfacescan;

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

/**
 * One camera of the surface scan scene: a view platform under its own transform group, the view
 * and the canvas it renders to. The main camera renders on screen; the others render off screen,
 * for snapshots from other angles. The caller adds getRootBG() to its locale.
 */
public class CameraView {

	private PMCanvas3D m_Canvas3D;
	private View m_View;
	private TransformGroup m_VpTG;
	private BranchGroup m_RootBG;

	/**
	 * @param mainCamera true for the on-screen camera, false for an off-screen one
	 * @param monitorIndex screen device the canvas is made for; out of range means the default
	 */
	public CameraView(boolean mainCamera, int monitorIndex) {
		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		GraphicsDevice device = monitorIndex >= 0 && monitorIndex < devices.length ? devices[monitorIndex]
				: GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		GraphicsConfiguration config = device.getBestConfiguration(new GraphicsConfigTemplate3D());

		m_Canvas3D = new PMCanvas3D(config, !mainCamera);

		ViewPlatform platform = new ViewPlatform();
		m_VpTG = new TransformGroup();
		m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_VpTG.addChild(platform);

		m_RootBG = new BranchGroup();
		m_RootBG.setCapability(BranchGroup.ALLOW_DETACH);
		m_RootBG.addChild(m_VpTG);

		m_View = new View();
		m_View.setPhysicalBody(new PhysicalBody());
		m_View.setPhysicalEnvironment(new PhysicalEnvironment());
		m_View.attachViewPlatform(platform);
		m_View.addCanvas3D(m_Canvas3D);
	}

	/** @return the canvas this camera renders to */
	public PMCanvas3D getCanvas3D() {
		return m_Canvas3D;
	}

	/** @return the branch holding the view platform, to be added to the locale */
	public BranchGroup getRootBG() {
		return m_RootBG;
	}

	/** @return the camera's view */
	public View getView() {
		return m_View;
	}

	/** @return the transform group that places the camera */
	public TransformGroup getViewPlatformTransformGroup() {
		return m_VpTG;
	}
}
