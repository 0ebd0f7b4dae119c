package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.importSampleVolume;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.showing;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import belsatec.implant.ImplantLibraryDlg;
import belsatec.res.img.ResImg;

import ralradex.res.RxText;

import renvitec.module.XRayModule;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImplantLib;

import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.implant.ImplantModel;
import torrotor.implant.PlanController;
import torrotor.implant.SectionUI;
import torrotor.module.Img3DModule;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.PanoramicUI;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.tmj.TMJUI;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.SlicePanel;
import torrotor.ui.SlicePanelPainter;
import torrotor.ui.VoxelCubeUI;

/**
 * The 3D module's slice views on the sample volume (64 x 64 x 48 voxels of 0.3 mm) imported
 * through the module: measurements in the explorer's slices, the panoramic, implant and TMJ tabs.
 */
public class SliceViewsTest {

	/** The voxel size of the sample volume in millimetres. */
	private static final double VOXEL_MM = 0.3;

	private static Img3DModule s_Img3D;

	/** The 3D module with the sample volume imported on a new patient, once for the class. */
	private static synchronized Img3DModule volumeShown() throws Exception {
		if (s_Img3D == null) {
			RxApplication app = loggedIn();
			openNewPatient("Slices" + System.nanoTime());
			Img3DModule img3d = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
			importSampleVolume(img3d);
			assertNotNull(waitFor(() -> img3d.getVoxelCubeUI().getPanel("Z").m_Image), "the slices are not shown");
			s_Img3D = img3d;
		}
		return s_Img3D;
	}

	/** The explorer of the 3D module, as the view menu's "Explorer" shows it. */
	private static VoxelCubeUI explorerShown() throws Exception {
		Img3DModule img3d = volumeShown();
		onEDT(() -> img3d.setIndex(1));
		VoxelCubeUI explorer = img3d.getVoxelCubeUI();
		assertTrue(waitFor(() -> explorer.getPanel("Z").getSlicePanelPainter().isShowing()), "the explorer is not shown");
		return explorer;
	}

	/** The implant view of the 3D module, as the view menu's "Implants" shows it. */
	private static SectionUI implantsShown() throws Exception {
		Img3DModule img3d = volumeShown();
		onEDT(() -> img3d.setIndex(3));
		SectionUI sections = waitFor(() -> find(img3d.getMainPanel(), SectionUI.class, Component::isShowing));
		assertNotNull(sections, "the implant view does not open");
		return sections;
	}

	/** A left click of the user on the painter at (x, y), the count-th of a quick series. */
	private static void click(SlicePanelPainter painter, int x, int y, int count) throws Exception {
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			onEDT(() -> painter.dispatchEvent(new MouseEvent(painter, id, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, x, y, count, false, MouseEvent.BUTTON1)));
	}

	@Test
	public void aLengthMeasuredInTheAxialSliceIsInMillimetres() throws Exception {
		VoxelCubeUI explorer = explorerShown();
		measureLength(explorer, explorer.getPanel("Z"));
	}

	@Test
	public void aLengthMeasuredInThePanoramicAxialSliceIsInMillimetres() throws Exception {
		Img3DModule img3d = volumeShown();
		// the view menu's "Panoramic"
		onEDT(() -> img3d.setIndex(2));
		PanoramicUI pano = waitFor(() -> find(img3d.getMainPanel(), PanoramicUI.class, Component::isShowing));
		assertNotNull(pano, "the panoramic view does not open");
		AbstractSlicePanel axial = pano.getPanel("Y");
		assertNotNull(waitFor(() -> axial.m_Image), "the panoramic view's axial slice shows no image");
		measureLength(pano, axial);
	}

	/**
	 * The UI's "measure length", then a click at each end, 40 screen pixels apart, in the middle of
	 * the slice: the length is stored with its ends where the user clicked, in millimetres, and drawn.
	 */
	private static void measureLength(AbstractUI ui, AbstractSlicePanel slice) throws Exception {
		SlicePanelPainter painter = slice.getSlicePanelPainter();
		String key = slice.getModuleKey();
		AtomicReference<Length2D> stored = new AtomicReference<Length2D>();
		// event 2: the lengths of a view changed
		AnnotationChangeListener listener = new AnnotationChangeListener() {
			@Override
			public void annotationChangePerformed(AnnotationChangeEvent e) {
				if (e.getID() == 2 && key.equals(e.getModuleKey())) {
					Vector<Length2D> lengths = ((AnnotationController) e.getSource()).getLengths(key, (int) ui.getController().getCurrentSlice(key));
					stored.set(lengths.isEmpty() ? null : lengths.lastElement());
				}
			}

			@Override
			public String getModuleKey() {
				return key;
			}
		};
		ui.getController().addAnnotationChangeListener(ui.getUIKey(), listener);

		onEDT(() -> ui.onMeasureMode(true, AbstractUI.LENGTH));
		int x = painter.getWidth() / 2, y = painter.getHeight() / 2, d = 20 * (int) Math.ceil(slice.getScale());
		int coloured = coloured(snapshot(painter));
		click(painter, x - d, y, 1);
		click(painter, x + d, y, 1);
		Length2D length = waitFor(stored::get);
		assertNotNull(length, "no length is stored");
		assertTrue(waitFor(() -> coloured(snapshot(painter)) > coloured + 20), "the length is not drawn on the slice");

		Vector<Point3d> ends = length.getCtrlPnts();
		double voxels = ends.get(0).distance(ends.get(1));
		assertEquals(2 * d / slice.getScale(), voxels, 1.5, "the ends are not where the user clicked");
		assertEquals(voxels * VOXEL_MM, Double.parseDouble(length.getValue().replace(',', '.')), 0.05, "the length is not in millimetres");
		onEDT(() -> ui.onMeasureMode(false, AbstractUI.LENGTH));
		ui.getController().removeAnnotationChangeListener(ui.getUIKey(), listener);
	}

	@Test
	public void aCubeROIIsDrawnInTheAxialSliceThatCutsIt() throws Exception {
		VoxelCubeUI explorer = explorerShown();
		SlicePanel axial = explorer.getPanel("Z");
		SlicePanelPainter painter = axial.getSlicePanelPainter();
		// the toolbar's "cube", then a drag over 20 voxels each way in the axial slice
		onEDT(() -> explorer.onMeasureMode(true, AbstractUI.CUBE));
		int x = painter.getWidth() / 2, y = painter.getHeight() / 2, d = 10 * (int) Math.ceil(axial.getScale());
		int coloured = coloured(snapshot(painter));
		for (int[] e : new int[][] { { MouseEvent.MOUSE_PRESSED, x - d, y - d }, { MouseEvent.MOUSE_DRAGGED, x + d, y + d }, { MouseEvent.MOUSE_RELEASED, x + d, y + d } })
			onEDT(() -> painter.dispatchEvent(new MouseEvent(painter, e[0], System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, e[1], e[2], 1, false,
					MouseEvent.BUTTON1)));
		onEDT(() -> explorer.onMeasureMode(false, AbstractUI.CUBE));
		// its outline and label in the axial slice
		assertTrue(waitFor(() -> coloured(snapshot(painter)) > coloured + 100), "the cube is not drawn in the axial slice");
	}

	@Test
	public void aPanoramicCurveDrawnGivesAPanoramicImage() throws Exception {
		Img3DModule img3d = volumeShown();
		// the view menu's "Panoramic"
		onEDT(() -> img3d.setIndex(2));
		PanoramicUI pano = waitFor(() -> find(img3d.getMainPanel(), PanoramicUI.class, Component::isShowing));
		assertNotNull(pano, "the panoramic view does not open");
		SlicePanelPainter axial = pano.getPanel("Y").getSlicePanelPainter();
		AbstractSlicePanel panoramic = pano.getPanel("Z");
		assertNotNull(waitFor(() -> panoramic.m_Image), "the panoramic view shows no image");

		int curves = pano.getController().getPanoramicCurves(pano.getUIKey()).size();
		// "Draw panoramic", then an arch over the sample's ball, ended with a double click
		onEDT(() -> pano.getController().setPanoramicDrawingMode(pano.getUIKey(), true));
		int w = axial.getWidth(), h = axial.getHeight();
		BufferedImage before = panoramic.m_Image;
		for (double[] p : new double[][] { { 0.3, 0.75 }, { 0.35, 0.4 }, { 0.5, 0.3 }, { 0.65, 0.4 }, { 0.7, 0.75 } })
			click(axial, (int) (w * p[0]), (int) (h * p[1]), 1);
		click(axial, (int) (w * 0.7), (int) (h * 0.75), 2);
		BufferedImage image = waitFor(() -> panoramic.m_Image != before && bright(panoramic.m_Image) > 0.1 ? panoramic.m_Image : null);
		assertNotNull(image, "the drawn curve gives no panoramic image of the volume");
		assertEquals(curves + 1, pano.getController().getPanoramicCurves(pano.getUIKey()).size(), "one drawing stores more than one curve");
	}

	@Test
	public void anImplantPlacedIsInThePlanAndDrawnInTheSection() throws Exception {
		SectionUI sections = implantsShown();
		SlicePanelPainter section = sections.getPanel("X").getSlicePanelPainter();
		assertNotNull(waitFor(() -> sections.getPanel("X").m_Image), "the cross-section shows no image");
		PlanController plan = sections.getController().getPlanController();
		int implants = plan.getImplants().size();
		int coloured = coloured(snapshot(section));

		// "Add implant", then a click in the middle of the focus section
		onEDT(() -> sections.getController().setImplantAdding(sections.getUIKey(), true));
		click(section, section.getWidth() / 2, section.getHeight() / 2, 1);
		assertTrue(waitFor(() -> plan.getImplants().size() == implants + 1), "the implant is not in the plan");
		assertTrue(waitFor(() -> coloured(snapshot(section)) > coloured + 50), "the implant is not drawn in the section");
		assertTrue(plan.getCurrentImplantModel().isVisible(), "the implant is hidden in the 3D view");
	}

	@Test
	public void anImplantDrawnInTheSectionGivesItsSizeToTheNextImplantAdded() throws Exception {
		SectionUI sections = implantsShown();
		SlicePanelPainter section = sections.getPanel("X").getSlicePanelPainter();
		assertNotNull(waitFor(() -> sections.getPanel("X").m_Image), "the cross-section shows no image");
		PlanController plan = sections.getController().getPlanController();
		int implants = plan.getImplants().size();

		// "Draw implant", then a drag from the middle of the focus section down to its lower edge,
		// half as far to the right: a rectangle twice as tall as wide
		onEDT(() -> sections.getController().setImplantDrawing(sections.getUIKey(), true));
		int x = section.getWidth() / 2, y = section.getHeight() / 2;
		for (int d = 0; y + 2 * d <= section.getHeight(); d++) {
			int id = d == 0 ? MouseEvent.MOUSE_PRESSED : y + 2 * d + 2 > section.getHeight() ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED;
			int dx = x + d, dy = y + 2 * d;
			onEDT(() -> section.dispatchEvent(new MouseEvent(section, id, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, dx, dy, 1, false, MouseEvent.BUTTON1)));
		}
		assertTrue(waitFor(() -> plan.getImplants().size() == implants + 1), "the drawn implant is not in the plan");
		Vector<ImplantModel> made = new Vector<ImplantModel>(Arrays.asList(plan.getCurrentImplantModel()));
		double length = plan.getCurrentImplant().getImplant().getImplantLength();
		double diameter = plan.getCurrentImplant().getImplant().getDisplayDiam();
		assertTrue(length > diameter, "the drawn implant is " + length + " mm long and " + diameter + " mm wide");

		// "Add implant", then a click in the focus section: no library implant, so the drawn size
		onEDT(() -> sections.getController().setImplantAdding(sections.getUIKey(), true));
		click(section, section.getWidth() / 2, section.getHeight() / 2, 1);
		assertTrue(waitFor(() -> plan.getImplants().size() == implants + 2), "the added implant is not in the plan");
		assertEquals(length, plan.getCurrentImplant().getImplant().getImplantLength(), 1e-6, "length");
		assertEquals(diameter, plan.getCurrentImplant().getImplant().getDisplayDiam(), 1e-6, "diameter");

		// both deleted again, leaving the section as it was for the other cases
		made.add(plan.getCurrentImplantModel());
		onEDT(() -> sections.getController().deleteImplants(made));
	}

	@Test
	public void anImplantOfTheLibraryIsPlacedInTheSection() throws Exception {
		Img3DModule img3d = volumeShown();
		SectionUI sections = implantsShown();
		SlicePanelPainter section = sections.getPanel("X").getSlicePanelPainter();
		PlanController plan = sections.getController().getPlanController();
		int implants = plan.getImplants().size();

		// an implant of 10 mm x 4 mm made in the library, then "Add to plan" and a click in the focus section
		AtomicReference<ImplantLibraryDlg> library = new AtomicReference<ImplantLibraryDlg>();
		onEDT(() -> library.set(img3d.getImplantLibraryDialog()));
		CImplantLib made = new CImplantLib(10, 0, 4, 4, Color.BLUE);
		made.setManufacturer("Acme");
		made.setProductLine("P1");
		made.setModel("M1");
		onEDT(() -> library.get().createNewImplant(made));
		JTable table = find(library.get(), JTable.class, t -> t.getRowCount() > 0 && "M1".equals(t.getValueAt(0, 0)));
		assertNotNull(table, "the library does not list the implant made");
		onEDT(() -> table.setRowSelectionInterval(0, 0));
		JButton add = find(library.get(), JButton.class, b -> ResImg.L_ADD_TO_PLAN.equals(b.getText()));
		onEDT(() -> add.doClick());
		click(section, section.getWidth() / 2, section.getHeight() / 2, 1);
		assertTrue(waitFor(() -> plan.getImplants().size() == implants + 1), "the library implant is not in the plan");
		assertEquals("M1", plan.getCurrentImplant().getImplant().getModel(), "the implant is not the library's");
	}

	@Test
	public void theTMJViewOpensOnTheVolume() throws Exception {
		leftPADrawn();
	}

	@Test
	public void theTMJSectionsSavedIn2DShowTheirLabels() throws Exception {
		TMJUI tmj = leftPADrawn();
		RxApplication app = loggedIn();
		XRayModule xray = (XRayModule) app.getServiceProvider(IImagingServices.class);
		// "Save 2D view", in colour (the dialog's default), then OK
		SwingUtilities.invokeLater(() -> tmj.onSave2D(s_Img3D.getImagingServices(), false, false));
		ViewSaveDlg dialog = showing(ViewSaveDlg.class);
		assertNotNull(dialog, "the save button shows no dialog");
		onEDT(() -> find(dialog, JButton.class, b -> RxText.L_OK.equals(b.getText())).doClick());
		// the 2D module shows the left PA's sections saved (type 12), with their labels drawn in white at
		// the bottom, under the sample's ball
		CDecodedImage sections = waitFor(() -> app.getCurrentModule() != xray ? null : xray.getOpenImages(true).stream()
				.filter(i -> i.getImageID() > 0 && i.getCImage().getIntAttrib(190) == 12 && i.getOrigImage() != null).findFirst().orElse(null));
		assertNotNull(sections, "the 2D module does not open the saved sections");
		BufferedImage image = sections.getOrigImage();
		int[] bottom = image.getRGB(0, image.getHeight() * 3 / 4, image.getWidth(), image.getHeight() / 4, null, 0, image.getWidth());
		assertTrue(Arrays.stream(bottom).anyMatch(c -> (c & 0xffffff) == 0xffffff), "the saved sections show no labels");
		// back to the 3D module, which the save left for the 2D module
		onEDT(() -> app.selectModule(s_Img3D, false));
	}

	/** The TMJ view on the volume with a left PA drawn. */
	private static TMJUI leftPADrawn() throws Exception {
		Img3DModule img3d = volumeShown();
		// the view menu's "TMJ"
		onEDT(() -> img3d.setIndex(4));
		TMJUI tmj = waitFor(() -> find(img3d.getMainPanel(), TMJUI.class, Component::isShowing));
		assertNotNull(tmj, "the TMJ view does not open");
		// its axial slice shows the sample's ball
		SlicePanelPainter axial = waitFor(() -> find(tmj, SlicePanelPainter.class, p -> p.isShowing() && bright(snapshot(p)) > 0.02));
		assertNotNull(axial, "the TMJ view shows no slice of the volume");

		// "Draw left PA", then a stroke down the middle of the axial slice: the sections show the ball
		onEDT(() -> tmj.getController().setPADrawingMode(true, false));
		int x = axial.getWidth() / 2, y = axial.getHeight() / 2;
		for (int[] e : new int[][] { { MouseEvent.MOUSE_PRESSED, y }, { MouseEvent.MOUSE_DRAGGED, y + 20 }, { MouseEvent.MOUSE_RELEASED, y + 20 } })
			onEDT(() -> axial.dispatchEvent(new MouseEvent(axial, e[0], System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, e[1], 1, false,
					MouseEvent.BUTTON1)));
		assertNotNull(waitFor(() -> find(tmj, SlicePanelPainter.class, p -> p != axial && p.isShowing() && bright(snapshot(p)) > 0.02)),
				"the TMJ sections show nothing");
		return tmj;
	}

	/** The share of bright pixels of an image. */
	private static double bright(BufferedImage image) {
		if (image == null)
			return 0;
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xff) > 100 && ((image.getRGB(x, y) >> 8) & 0xff) > 100)
					n++;
		return n / (double) (image.getWidth() * image.getHeight());
	}

	/** The number of coloured (not grey) pixels of an image. */
	private static int coloured(BufferedImage image) {
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				int c = image.getRGB(x, y);
				if (((c >> 16) & 0xff) != (c & 0xff) || ((c >> 8) & 0xff) != (c & 0xff))
					n++;
			}
		return n;
	}

	/** What the painter shows, painted as on the screen; black while it fails to paint. */
	private static BufferedImage snapshot(SlicePanelPainter painter) {
		BufferedImage image = new BufferedImage(Math.max(1, painter.getWidth()), Math.max(1, painter.getHeight()), BufferedImage.TYPE_INT_RGB);
		try {
			SwingUtilities.invokeAndWait(() -> {
				Graphics2D g = image.createGraphics();
				try {
					painter.paint(g);
				} finally {
					g.dispose();
				}
			});
		} catch (Exception e) {
			return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		}
		return image;
	}
}
