package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ProgressMonitor;

import torrotor.implant.SectionalPlanPanel;
import torrotor.module.Constant3D;
import torrotor.tmj.SectionalTMJPanel;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.Vec3;

/**
 * Turns groups of printable panels into 2D images: each panel's image with its cursors, annotations,
 * orientation labels and, on request, a border; either one image per
 * panel or one image per group (the panels laid out in the group's rows). For each image it also
 * gives the print information that the stored 2D image carries: snapshot type, slice distance and
 * thickness, orientation labels, display scale and whether the group mixed scales.
 */
public class ViewSaver {

	/** Images are made at double size. */
	public boolean m_ScaleOption = false;
	/** Display scale of the panels (of the last group when they differ). */
	public double m_Scale = 1.0;

	protected ActionController m_Controller;
	protected double m_PixelSizeMM = 0;
	protected int m_SizeX = 0;
	protected boolean m_ColorOption = true;
	protected boolean m_LargeFonts = false;
	protected boolean m_Wysiwyg = false;
	protected boolean m_SingleImage = true;
	protected boolean m_IncoherentScale = false;
	protected ArrayList<PanelGroup> m_Groups = new ArrayList<PanelGroup>();
	protected ArrayList<Object[]> m_Infos = new ArrayList<Object[]>();

	/**
	 * One group of panels as it was added.
	 */
	protected static class PanelGroup {
		IPrintablePanel[] m_Panels;
		int m_Rows;
		boolean m_Cursors;
		boolean m_Border;
	}

	/** @param controller the module's action controller */
	public void setActionController(ActionController controller) {
		m_Controller = controller;
	}

	/**
	 * @param pixelSizeMM voxel size of the volume in millimetres
	 * @param sizeX width of the volume in voxels
	 */
	public void setDataParameters(double pixelSizeMM, int sizeX) {
		m_PixelSizeMM = pixelSizeMM;
		m_SizeX = sizeX;
	}

	/** @param options colour, resolution, font and as-shown options */
	public void setPrintOptions(PrintOptions options) {
		if (options == null)
			return;
		m_ColorOption = options.m_ColorOption;
		m_ScaleOption = options.m_HighResolution;
		m_LargeFonts = options.m_LargeFonts;
		m_Wysiwyg = options.m_Wysiwyg;
	}

	/**
	 * Adds a group of panels.
	 * 
	 * @param panels the panels, in row order
	 * @param rows rows the panels are laid out in when the group makes one image
	 * @param cursors paints the panels' cursor lines
	 * @param header information header wanted; no panel paints one (their paintAccessories paints
	 *            the annotations)
	 * @param footer date footer wanted; no panel paints one
	 * @param border draws a border round each panel
	 */
	public void addPanelGroup(IPrintablePanel[] panels, int rows, boolean cursors, boolean header, boolean footer, boolean border) {
		// A null or empty group is dropped: it yields no image, no info and no count in the
		// dialog.
		if (panels == null || panels.length == 0)
			return;
		PanelGroup g = new PanelGroup();
		g.m_Panels = panels;
		// At least one row, so renderGroup never divides by zero.
		g.m_Rows = Math.max(1, rows);
		g.m_Cursors = cursors;
		g.m_Border = border;
		m_Groups.add(g);
	}

	/**
	 * @return true when the panels of a group were shown at different scales
	 */
	public boolean hasIncoherentScale() {
		return m_IncoherentScale;
	}

	/**
	 * Snapshot type of a panel's module key, as the print editor names them (1 to 13); 0 if none.
	 */
	public static int getSnapshotType(String key) {
		if (key == null)
			return 0;
		if (key.equals(Constant3D.RENDERER))
			return 13;
		String[] modules = { Constant3D.EXPLORER_UIKEY, Constant3D.PANORAMIC_UIKEY, Constant3D.CROSS_SECTION_UIKEY, Constant3D.TMJ_UIKEY };
		for (String m : modules) {
			if (Constant3D.coronalOfThisModule(key, m))
				return 1;
			if (Constant3D.sagittalOfThisModule(key, m))
				return m.equals(Constant3D.PANORAMIC_UIKEY) ? 4 : 2;
			if (Constant3D.axialOfThisModule(key, m)) {
				if (m.equals(Constant3D.EXPLORER_UIKEY))
					return 3;
				if (m.equals(Constant3D.PANORAMIC_UIKEY))
					return 5;
				return m.equals(Constant3D.CROSS_SECTION_UIKEY) ? 7 : 10;
			}
			if (Constant3D.panoramicOfThisModule(key, m))
				return m.equals(Constant3D.PANORAMIC_UIKEY) ? 6 : 8;
			if (Constant3D.crossSecOfThisModule(key, m)) {
				if (m.equals(Constant3D.TMJ_UIKEY))
					return key.endsWith("L") ? 12 : 11;
				return 9;
			}
		}
		return 0;
	}

	/**
	 * @return the images of all groups
	 */
	public Vector<BufferedImage> getPrintableImages() {
		return getPrintableImages(null);
	}

	/**
	 * Makes the images of all groups; the monitor, if given, follows the progress.
	 */
	public Vector<BufferedImage> getPrintableImages(ProgressMonitor monitor) {
		Vector<BufferedImage> images = new Vector<BufferedImage>();
		// Infos are rebuilt on each call and added only for images actually made, so entry i
		// always describes image i.
		m_Infos.clear();
		m_IncoherentScale = false;
		int done = 0;
		for (PanelGroup g : m_Groups) {
			// -1 marks "no scale yet"; scales within 1e-9 of the first panel's count as equal.
			double first = -1;
			boolean incoherent = false;
			for (IPrintablePanel p : g.m_Panels) {
				double s = p.getScale();
				if (first < 0)
					first = s;
				else if (Math.abs(s - first) > 1e-9)
					incoherent = true;
			}
			m_IncoherentScale |= incoherent;
			// m_Scale takes the first panel's scale of each group, so the last group with a
			// positive scale wins.
			if (first > 0)
				m_Scale = first;
			// A one-panel group goes through renderPanel even in single-image mode; the result is
			// the same without the black canvas.
			if (m_SingleImage && g.m_Panels.length > 1) {
				BufferedImage img = renderGroup(g);
				if (img != null) {
					images.add(img);
					// A group image carries the info of its first panel only.
					m_Infos.add(info(g.m_Panels[0], incoherent));
				}
			} else {
				for (IPrintablePanel p : g.m_Panels) {
					BufferedImage img = renderPanel(p, g);
					if (img != null) {
						images.add(img);
						m_Infos.add(info(p, incoherent));
					}
				}
			}
			done++;
			if (monitor != null)
				monitor.setProgress(10 + 80 * done / m_Groups.size());
		}
		return images;
	}

	/**
	 * @return one entry per image of the last getPrintableImages call: type, distance, thickness,
	 *         four orientation labels, scale, incoherent-scale flag
	 */
	public Object[][] getPrintablePanelInfos() {
		return m_Infos.toArray(new Object[m_Infos.size()][]);
	}

	private Object[] info(IPrintablePanel p, boolean incoherentScale) {
		String[] labels = getLabels(p.getOrientationInfo());
		// Null labels become empty strings, so no label in the info is null.
		for (int i = 0; i < 4; i++)
			labels[i] = labels[i] != null ? labels[i] : "";
		// Consumers read the entries by position: type, distance, thickness, top, right, bottom,
		// left, scale, flag.
		return new Object[] { Integer.valueOf(getSnapshotType(p.getModuleKey())), Double.valueOf(p.getDistance()),
				Double.valueOf(p.getThickness()), labels[0], labels[1], labels[2], labels[3], Double.valueOf(p.getScale()),
				Boolean.valueOf(incoherentScale) };
	}

	/**
	 * The four orientation labels (top, right, bottom, left) of a panel's orientation info, as the
	 * panels paint them: orientation, direction and the width and height signs of a slice, or
	 * orientation and the width and height vectors of a section, or the panoramic's orientation
	 * and its one label, the right one; nulls for other infos.
	 */
	public static String[] getLabels(Object[] info) {
		// A two-entry info with a string is the panoramic's: only the right label is set.
		if (info != null && info.length == 2 && info[1] instanceof String)
			return new String[] { null, (String) info[1], null, null };
		if (info != null && info.length > 2 && info[0] instanceof CubeOrientation) {
			CubeOrientation o = (CubeOrientation) info[0];
			if (info.length == 4 && info[2] instanceof Integer && info[3] instanceof Integer)
				return o.getLabels(info[1], (Integer) info[2], (Integer) info[3]);
			if (info.length == 3 && info[1] instanceof Vec3 && info[2] instanceof Vec3)
				return o.getLabels((Vec3) info[1], (Vec3) info[2]);
		}
		return new String[4];
	}

	/**
	 * One panel's image, at double size with the scale option: the panel as shown with the
	 * as-shown option, else its slice at data size with the cursors, annotations and orientation
	 * labels painted at the print scale; grey (the panel's 12-bit image, on which the 2D module
	 * puts the volume's window) without the colour option.
	 */
	protected BufferedImage renderPanel(IPrintablePanel p, PanelGroup g) {
		int f = m_ScaleOption ? 2 : 1;
		// the panels' label sizes, at the print scale and larger with the large fonts option
		float measurementLabelSize = AbstractSlicePanel.m_MeasurementLabelSize, orientationLabelSize = AbstractSlicePanel.m_OrientationLabelSize;
		// The factor is f times 1.5 with large fonts, e.g. double size with large fonts gives 3;
		// as-shown images are not rescaled, so they keep f out.
		float fonts = (m_Wysiwyg ? 1 : f) * (m_LargeFonts ? 1.5f : 1);
		AbstractSlicePanel.m_MeasurementLabelSize *= fonts;
		AbstractSlicePanel.m_OrientationLabelSize *= fonts;
		// The label sizes are static and shared, so they are restored even if rendering throws;
		// otherwise the next panel would scale them again, e.g. 3 times 3.
		try {
			return renderPanel(p, g, f);
		} finally {
			AbstractSlicePanel.m_MeasurementLabelSize = measurementLabelSize;
			AbstractSlicePanel.m_OrientationLabelSize = orientationLabelSize;
		}
	}

	private BufferedImage renderPanel(IPrintablePanel p, PanelGroup g, int f) {
		// Colour uses the panel's image; grey uses its 16-bit image and falls back to an 8-bit
		// grey conversion of the colour image when there is none.
		BufferedImage src = m_ColorOption ? p.getImage(m_Wysiwyg) : p.getImage16(m_Wysiwyg);
		if (src == null && !m_ColorOption && p.getImage(m_Wysiwyg) != null)
			src = toGray(p.getImage(m_Wysiwyg));
		if (src == null)
			return null;
		// E.g. a 400 by 300 source at double size gives an 800 by 600 image.
		int w = src.getWidth() * f, h = src.getHeight() * f;
		BufferedImage img;
		if (m_ColorOption) {
			img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = img.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.drawImage(src, 0, 0, w, h, null);
			g2.dispose();
		} else {
			// grey values are scaled on the raster, which keeps them as they are
			ColorModel cm = src.getColorModel();
			// The target keeps the source's colour model, and nearest-neighbour scaling only
			// repeats pixels, so no new grey values are made.
			img = new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h), cm.isAlphaPremultiplied(), null);
			new AffineTransformOp(AffineTransform.getScaleInstance(f, f), AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(src.getRaster(), img.getRaster());
		}
		// grey images take the overlays drawn in colour, as light as their brightest channel
		BufferedImage overlay = m_ColorOption ? img : new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = overlay.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The font is 11 or 18 points, times the size factor.
		g2.setFont(g2.getFont().deriveFont(Font.PLAIN, (m_LargeFonts ? 18f : 11f) * f));
		if (!m_Wysiwyg) {
			// the panels paint their annotations at the print scale when printing
			double printScale = AbstractSlicePanel.m_PrintScale;
			// The print scale is static as well, so it is set to f just while painting and
			// restored in finally.
			AbstractSlicePanel.m_PrintScale = f;
			try {
				if (g.m_Cursors)
					p.paintCursors(g2, f, 0, 0, true, m_ColorOption, null);
				p.paintAccessories(g2, 0, 0, true, m_ColorOption);
				// the implant and TMJ sections' seven-argument form takes the view's column, row, width and
				// height and whether to draw each of the two labels: the one view of w by h, both labels
				if (p instanceof SectionalPlanPanel || p instanceof SectionalTMJPanel)
					p.paintOrientationLabels(g2, 0, 0, w, h, true, true);
				else
					p.paintOrientationLabels(g2, w, h);
			} finally {
				AbstractSlicePanel.m_PrintScale = printScale;
			}
		}
		if (g.m_Border) {
			g2.setColor(Color.WHITE);
			// The stroke is f wide; w - 1 and h - 1 keep the right and bottom edges inside the
			// image.
			g2.setStroke(new BasicStroke(f));
			g2.drawRect(0, 0, w - 1, h - 1);
		}
		g2.dispose();
		if (overlay != img)
			AbstractSlicePanel.drawOnGrey(img, overlay);
		return img;
	}

	/**
	 * The panels of a group in its rows, side by side, on a black background.
	 */
	protected BufferedImage renderGroup(PanelGroup g) {
		int n = g.m_Panels.length;
		// Rows are capped at the panel count, and columns are rounded up: 5 panels in 2 rows give
		// 3 columns, with panel i in column i % 3 and row i / 3.
		int rows = Math.min(g.m_Rows, n);
		int cols = (n + rows - 1) / rows;
		BufferedImage[] parts = new BufferedImage[n];
		BufferedImage first = null;
		// Cells are as large as the largest part; smaller parts sit at the top left of their cell.
		int cw = 0, ch = 0;
		for (int i = 0; i < n; i++) {
			parts[i] = renderPanel(g.m_Panels[i], g);
			if (parts[i] != null) {
				first = first != null ? first : parts[i];
				cw = Math.max(cw, parts[i].getWidth());
				ch = Math.max(ch, parts[i].getHeight());
			}
		}
		// When no panel gave an image, the group yields no image and no info.
		if (first == null)
			return null;
		if (!m_ColorOption) {
			// the grey parts are copied on the raster, which keeps their values
			ColorModel cm = first.getColorModel();
			BufferedImage img = new BufferedImage(cm, cm.createCompatibleWritableRaster(cols * cw, rows * ch), cm.isAlphaPremultiplied(), null);
			for (int i = 0; i < n; i++) {
				if (parts[i] != null)
					img.getRaster().setRect((i % cols) * cw, (i / cols) * ch, parts[i].getRaster());
			}
			return img;
		}
		BufferedImage img = new BufferedImage(cols * cw, rows * ch, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = img.createGraphics();
		g2.setColor(Color.BLACK);
		g2.fillRect(0, 0, img.getWidth(), img.getHeight());
		for (int i = 0; i < n; i++) {
			if (parts[i] != null)
				g2.drawImage(parts[i], (i % cols) * cw, (i / cols) * ch, null);
		}
		g2.dispose();
		return img;
	}

	private static BufferedImage toGray(BufferedImage img) {
		BufferedImage gray = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		// Converts to an 8-bit grey image of the same size.
		new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null).filter(img, gray);
		return gray;
	}
}
