/*
 * Hosts a Java 3D ray-tracing renderer for one imported compare volume. init must run first: it
 * creates the voxel cube, canvas, universe and RayTracingPanel and sets its preview and quality
 * options. setCImage then loads the image into the voxel cube, optionally rescales it, smooths the
 * 16-bit frames with a 3x3x3 mean filter spread over one thread per processor, and hands the
 * smoothed volume, its extent in millimetres and a 16-bit lookup table to the panel. destroy
 * releases the universe.
 */
package torrotor.compare;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.geom.Point2D;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;

import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.VoxelCube;

import sellemex.types.CImage;

public class CompareVolumeRenderer extends JPanel {

	Canvas3D m_Canvas = null;
	RendererPanelRT m_RendererPanelRT;
	RayTracingPanel m_RayTracingPanel;
	ImageController m_ImageController;
	CImage m_CImage = null;
	VoxelCube m_VoxelCube;
	private int m_MinVal = 200;
	private int m_MaxVal = 2200;
	private double m_Gamma = 0.5;
	private double m_Step = 1.0;
	private SimpleUniverse m_Universe = null;

	private ImportCompareVolumeDialog m_Dlg = null;
	private String m_InstanceId = null;

	static boolean m_Once = true;

	/**
	 * The dialog stored here is replaced by the one passed to init.
	 */
	public CompareVolumeRenderer(ImportCompareVolumeDialog dlg) {
		super();
		m_Dlg = dlg;
	}

	public void init(Img3DModule m3d, ImageController ic, ImportCompareVolumeDialog dlg, String instanceId) {
		m_ImageController = ic;
		m_InstanceId = instanceId;
		m_VoxelCube = new VoxelCube();
		m_Dlg = dlg;
		GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
		GraphicsConfiguration gc[] = UITools.getCurrentGraphicsDevice().getConfigurations();
		// GraphicsConfigTemplate3D picks the best Java 3D capable configuration among those of the
		// current device for the canvas.
		GraphicsConfiguration compatibleGraphicsConfiguration = gct3d.getBestConfiguration(gc);
		m_Canvas = new Canvas3D(compatibleGraphicsConfiguration);
		m_Universe = new SimpleUniverse(m_Canvas);
		CubeRenderer renderer = new CubeRenderer(m_ImageController, 1, m_Canvas, m_Universe, false);
		m_RendererPanelRT = new RendererPanelRT(m3d, m_ImageController, renderer, false);
		m_RayTracingPanel = m_RendererPanelRT.getRayTracingPanel();
		m_RayTracingPanel.setLayout(new BorderLayout());
		m_RayTracingPanel.m_DoPreview = true;
		m_RayTracingPanel.m_Divisor = 2;
		m_RayTracingPanel.m_RendQual = 2;
		m_RayTracingPanel.m_UseJ3DRendering = true;
		m_RayTracingPanel.m_NeedToTrace = true;
		m_RayTracingPanel.m_Smoothing = 1;
		m_RayTracingPanel.m_IsCephDialog = false;
		m_RayTracingPanel.m_BallMode = 1;
		m_RayTracingPanel.m_CreateBalls = false;
		m_RayTracingPanel.m_ImportVolumeDialog = m_Dlg;
		m_RayTracingPanel.setInstanceId(instanceId);
		m_RayTracingPanel.setRendMode(5);

		m_RayTracingPanel.repaint();

		m_RayTracingPanel.setVoxelTraceCount(28);

	}

	public RendererPanelRT getRendPanel() {
		return m_RendererPanelRT;
	}

	public void setCImage(CImage image, Double resizeFactor, ProgressMonitor aMonitor) {
		// Requires init to have run, since m_VoxelCube and m_RayTracingPanel are created there; a
		// null resizeFactor skips scaleData and the progress update.
		if (resizeFactor == null) {
			m_CImage = image;
			m_VoxelCube.setCImage(m_CImage);
		} else {
			m_CImage = image;
			m_VoxelCube.setCImage(m_CImage);
			m_VoxelCube.scaleData(resizeFactor);
			if (aMonitor != null) {
				aMonitor.setNote("Smoothing data");
				aMonitor.setProgress(50);
			}

		}

		Point2D.Double[] points = new Point2D.Double[4];
		points[0] = new Point2D.Double(0.0, 10.0);
		points[1] = new Point2D.Double(0.2, 10.0);
		points[2] = new Point2D.Double(0.5, 10.0);
		points[3] = new Point2D.Double(0.9, 10.0);
		Color[] colors = new Color[4];
		colors[0] = new Color(255, 255, 255);
		colors[1] = new Color(255, 255, 255);
		colors[2] = new Color(255, 255, 255);
		colors[3] = new Color(180, 180, 255);

		short[] lut = new short[4096];
		final short[][] data = m_CImage.getRawImage().getData16();
		final int w = m_CImage.getRawImage().getWidth();
		final int h = m_CImage.getRawImage().getHeight();
		final int d = m_CImage.getRawImage().getNumFrames();
		// A new short array starts at zero and the filter writes only interior voxels, so the
		// outer ring of each frame and the first and last frames stay zero.
		final short[][] aves = new short[d][w * h];

		// 3x3x3 average filter, split by frames over all cores
		int cores = Runtime.getRuntime().availableProcessors();
		Thread[] th = new Thread[cores];
		for (int i = 0; i < cores; i++) {
			// Each thread takes a run of d / cores frames starting no lower than 1, and the last
			// thread stops before d - 1 so k + 1 stays in range. For d = 10 and cores = 4 the runs
			// cover frames 1, 2-3, 4-5 and 6-8; when d < cores every run but the last is empty.
			final int divstart = Math.max(1, (d / cores) * i);
			final int divstop = i == cores - 1 ? d - 1 : ((d / cores) * (i + 1));
			th[i] = new Thread(new Runnable() {
				public void run() {
					for (int k = divstart; k < divstop; k++) {
						for (int y = 1; y < h - 1; y++) {
							int wY = w * y;
							int wyPlus = wY + w;
							int wyMinus = wY - w;
							for (int x = 1; x < w - 1; x++) {
								// The 27 neighbours are summed as int before dividing, so the sum
								// cannot wrap, and the mean of short values always fits back into
								// a short.
								aves[k][wY + x] = (short) ((data[k][wY + x] + data[k][wY + x + 1] + data[k][wyPlus + x] + data[k][wY
										+ x - 1] + data[k][wyMinus + x] + data[k][wyMinus + x + 1] + data[k][wyPlus + x - 1]
										+ data[k][wyPlus + x + 1] + data[k][wyMinus + x - 1] + data[k - 1][wY + x]
										+ data[k - 1][wY + x + 1] + data[k - 1][wyPlus + x] + data[k - 1][wY + x - 1]
										+ data[k - 1][wyMinus + x] + data[k - 1][wyMinus + x + 1] + data[k - 1][wyPlus + x - 1]
										+ data[k - 1][wyPlus + x + 1] + data[k - 1][wyMinus + x - 1] + data[k + 1][wY + x]
										+ data[k + 1][wY + x + 1] + data[k + 1][wyPlus + x] + data[k + 1][wY + x - 1]
										+ data[k + 1][wyMinus + x] + data[k + 1][wyMinus + x + 1] + data[k + 1][wyPlus + x - 1]
										+ data[k + 1][wyPlus + x + 1] + data[k + 1][wyMinus + x - 1]) / 27);

							}
						}
					}
				}
			});
			th[i].start();
		}
		// Joining each thread waits for its frames to be filtered before aves is passed to the
		// renderer.
		for (int i = 0; i < cores; i++) {
			try {
				th[i].join();
			} catch (InterruptedException e) {}
		}
		System.out.println("ImportCompareVolumeDialog:onOK:ave filter done");
		if (aMonitor != null) {
			aMonitor.setNote("Rendering data");
			aMonitor.setProgress(80);
		}
		// Physical extents are voxel counts times the voxel cube's pixel size in millimetres, e.g.
		// 400 columns at 0.25 mm give 100 mm.
		m_RayTracingPanel.init(-1, aves, m_CImage.getRawImage().getWidth(), m_CImage.getRawImage().getHeight(), m_CImage
				.getRawImage().getNumFrames(), m_CImage.getRawImage().getWidth() * m_VoxelCube.getPixelSizeMM(), m_CImage
				.getRawImage().getHeight() * m_VoxelCube.getPixelSizeMM(), m_CImage.getRawImage().getNumFrames()
				* m_VoxelCube.getPixelSizeMM(), points, colors, 1500, false);
		// These values replace the field defaults of 200 and 2200 before calcLut16 fills the
		// 4096-entry table using gamma 0.5.
		m_MinVal = 418;
		m_MaxVal = 2322;
		VoxelCube.calcLut16(lut, 4095, true, m_MinVal, m_MaxVal, m_Gamma);
		m_RayTracingPanel.m_LUT = lut;
		// Only the instance named "Volume Import Left" advances the dialog to its next step.
		if (m_InstanceId.equals("Volume Import Left"))
			m_Dlg.nextStep();

	}

	public CImage getCImage() {
		return m_CImage;
	}

	public void destroy() {
		// After destroy the panel reference is null, so setCImage can no longer be used on this
		// object.
		m_RayTracingPanel = null;
		m_Universe.cleanup();
	}

}
