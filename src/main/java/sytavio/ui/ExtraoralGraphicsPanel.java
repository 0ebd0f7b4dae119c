package sytavio.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import sytavio.enums.AreaType;
import sytavio.enums.ExtraoralAreaType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.ExtraoralAreaSet;
import sytavio.notes.MenuPath;
import sytavio.notes.SelectionEntry;
import sytavio.res.ResDR;
import sytavio.view.View;

import cyrerex.LAFConstants;

import ralradex.tools.StrTools;

/**
 * Displays a clickable image where extraoral areas can be selected.
 * 
 * <p>
 * The outlines are shown as an image; a colormap of the same geometry tells
 * which area lies under a given point. A click fills the clicked area in the
 * select color and toggles it in the model's selection.
 */
public class ExtraoralGraphicsPanel extends JPanel implements DentalNoteListener {
	private DentalRecord m_DR;
	private View m_View;
	private Mouth m_Model;

	private ToothSiteType m_LastToolTipTooth;
	private AreaType m_LastToolTipArea;

	/**
	 * A colormap matching the images. It's needed to determine what is where.
	 */
	private static ImageIcon m_ExtraoralColormap = ResDR.loadIcon("extraoral_colormap.gif");

	private static ImageIcon m_ExtraoralOutlines = ResDR.loadIcon("extraoral_outlines.gif");

	/**
	 * Colormap pixels as packed ARGB ints, row-major with the colormap's width as stride; filled
	 * on first click or mouse move, not at construction.
	 */
	private int [] m_Pixels;

	/** outline pixels with the selected areas filled in select color */
	private int [] m_OPixels;

	/** keeps a private copy of unaltered outlines */
	private int [] m_ORPixels;

	/** overlay built from m_OPixels, painted over the outlines */
	private BufferedImage m_BI;

	/**
	 * Flat triples area, x+1000, y+1000 per selected click; removing an entry must drop all three
	 * so later triples stay aligned.
	 */
	private LinkedList<Integer> m_SelectionList; /* consists of 3-ints spanspec */
	private LinkedList<Finding> m_FindingsList;

	//****************************************************************************
	public void clearNotes() {
		m_SelectionList = null;
		m_FindingsList = null;
	}

	//****************************************************************************
	public void addNote(ADentalNote note) {
		ExtraoralAreaSet areaList;

		for (SelectionEntry selection : note.getSelection()) {
			areaList = selection.getExtraoralAreas();

			if (!areaList.isEmpty()) {
				for (Iterator it = areaList.iterator(); it.hasNext();) {
					ExtraoralAreaType area = (ExtraoralAreaType) it.next();

					Point p = areaList.getPoint(area.intValue());
					if (p == null)
						continue;

					if (m_FindingsList == null)
						m_FindingsList = new LinkedList<Finding>();

					Finding f = new Finding(note, p);
					m_FindingsList.add(f);
				}
			}
		}
	}

	//****************************************************************************
	/**
	 * Called after all the notes were added.
	 */
	public void addedLastNote() {
		repaint();
	}

	//****************************************************************************
	public boolean receivesNoLongerAppliesNotes() {
		return false;
	}

	//****************************************************************************
	public ExtraoralGraphicsPanel(DentalRecord dr, View view, Mouth mouth) {
		setAlignmentX(0.5f);
		setAlignmentY(0.0f);

		m_DR = dr;
		m_View = view;
		m_Model = mouth;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(new JLabel(m_ExtraoralOutlines));

		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				setToolTip(e);
			}
		});

		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				Point p = e.getPoint();

				if (e.getClickCount() < 2)
					ExtraoralClick(e);
				else
					ExtraoralDoubleClick(e);
			}
		});

		mouth.getSelection().addListener(new SelectionListener() {
			public void selectionChanged(Selection selection) {
				boolean bRepaint = false;

				for (int area = ExtraoralAreaType.minInt(ExtraoralAreaType.class); area <= ExtraoralAreaType.maxInt(ExtraoralAreaType.class); area++) {
					if (!selection.contains(ExtraoralAreaType.fromInt(ExtraoralAreaType.class, area))) {
						/* on canvas but no longer in the selection model? */
						if (m_SelectionList != null && m_SelectionList.contains(new Integer(area))) {

							/* cleanup like in makeSelectionImage */
							int index = m_SelectionList.indexOf(new Integer(area));
							// indexOf finds the first Integer equal to the area, which is assumed
							// to be a triple's first slot; the three removals at the same index
							// drop area, x and y.
							m_SelectionList.remove(index + 0);
							m_SelectionList.remove(index + 0);
							m_SelectionList.remove(index + 0);

							bRepaint = true;
						}
					} else {
						if (m_SelectionList != null) {
							/* not on canvas but in selection model? */
							if (!m_SelectionList.contains(new Integer(area))) {
								// Adds one triple per stored point of this area, taken from the
								// model's own coordinates rather than a click.
								for (Iterator it = selection.iterator(); it.hasNext();) {
									SelectionEntry selectionEntry = (SelectionEntry) it.next();
									ExtraoralAreaSet areaList = selectionEntry.getExtraoralAreas();

									for (Iterator it2 = areaList.iterator(); it2.hasNext();) {
										ExtraoralAreaType extraoralArea = (ExtraoralAreaType) it2.next();

										if (extraoralArea.intValue() != area)
											continue;

										Point p = areaList.getPoint(extraoralArea.intValue());
										if (p == null)
											continue;

										/* area and coord are remembered here */
										m_SelectionList.add(new Integer(area));
										m_SelectionList.add(new Integer(1000 + p.x));
										m_SelectionList.add(new Integer(1000 + p.y));

										bRepaint = true;
									}
								}

							}
						}
					}
				}

				if (bRepaint) {
					/* rebuild the select map from the list, without toggling anything */
					makeSelectionImage(0, 0, -1);

					repaint();
				}
			}
		});
	}

	//****************************************************************************
	/**
	 * Toggles the clicked area.
	 */
	private void ExtraoralClick(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();

		if (m_Pixels == null)
			makeColormap();

		if (x < 0 || y < 0 || x >= m_ExtraoralColormap.getIconWidth() || y >= m_ExtraoralColormap.getIconHeight())
			return;

		// The red channel of the colormap pixel is the area number; the click point indexes the
		// colormap using its own width, so both images must share geometry.
		makeSelectionImage(x, y, (m_Pixels[y * m_ExtraoralColormap.getIconWidth() + x] >> 16) & 0xff);
		repaint();
	}

	//****************************************************************************
	private void ExtraoralDoubleClick(MouseEvent e) {
		/* delete all */
		m_Model.clearSelection();
		// Clears model and tree first, then re-selects every finding whose marker square holds the
		// click, appending each.
		m_DR.getCaseHistoryPanel().clearTreeSelection();

		ADentalNote note = null;
		int x = e.getX();
		int y = e.getY();

		if (m_FindingsList == null) {
			/* no findings on model */
		} else {
			for (Finding findItm : m_FindingsList) {
				int markerX = findItm.m_Point.x;
				int markerY = findItm.m_Point.y;

				/* all clicks within icon's square spot considered hits, not only strictly pixel-wise */
				if (x >= markerX - MucosalGraphicsPanel.m_FindingX && x <= markerX + MucosalGraphicsPanel.m_FindingX
						&& y >= markerY - MucosalGraphicsPanel.m_FindingY
						&& y <= markerY + MucosalGraphicsPanel.m_FindingY) {
					// Only a note with an image ID or image links is kept for the hyperlink; with
					// several hits the last such note wins.
					if (findItm.m_Note.getImageID() > 0 || findItm.m_Note.getImageLinkIds().size() > 0) {
						note = findItm.m_Note;
					}
					m_DR.getCaseHistoryPanel().selectNoteAppend(findItm.m_Note);
				}
			}
		}

		if (note != null)
			CaseHistoryPanel.triggerImageHyperLink(note);
	}

	//****************************************************************************
	private void makeSelectionImage(int x, int y, int valAt) {
		int areaX, areaY; /* geometry */
		int seedX, seedY;
		int stack[] = null;

		areaX = m_ExtraoralOutlines.getIconWidth();
		areaY = m_ExtraoralOutlines.getIconHeight();

		/* sets outlines as iconData m_OPixels */
		makeSelectmap();

		// Values outside the area range, such as a background pixel, leave the list and model
		// unchanged, though the outlines were already reset.
		if ((valAt < ExtraoralAreaType.minInt(ExtraoralAreaType.class)
				|| valAt > ExtraoralAreaType.maxInt(ExtraoralAreaType.class)) && valAt != -1)
			return;

		if (m_SelectionList == null)
			/* consists of 3-ints using the format area|x+1000|y+1000 */
			m_SelectionList = new LinkedList<Integer>();

		/* List holds all clicks until reset, so the map can be rebuilt from it */
		if (valAt > 0) {
			// A second click on an area already listed removes it; in both branches the model is
			// toggled, keeping list and model in step.
			if (m_SelectionList.contains(new Integer(valAt))) {

				/* cleanup */
				int index = m_SelectionList.indexOf(new Integer(valAt));
				m_SelectionList.remove(index + 0);
				m_SelectionList.remove(index + 0);
				m_SelectionList.remove(index + 0);

				Point p = new Point(x, y);
				m_Model.getSelection().toggleExtraoral(m_Model, ExtraoralAreaType.fromInt(ExtraoralAreaType.class, valAt), p);

			} else {

				/* area and coord are remembered here */
				m_SelectionList.add(new Integer(valAt));
				m_SelectionList.add(new Integer(1000 + x));
				m_SelectionList.add(new Integer(1000 + y));

				Point p = new Point(x, y);
				m_Model.getSelection().toggleExtraoral(m_Model, ExtraoralAreaType.fromInt(ExtraoralAreaType.class, valAt), p);
			}
		}

		/* list consists of 3-ints using the format area|x+1000|y+1000 */
		int N = m_SelectionList.size() / 3;
		int itm = 0;
		for (int i = 0; i < N; i++) {
			/* overlay outlines with select color for each remembered click */

			/* skip area */
			itm++;

			// The 1000 offset is undone here; e.g. a stored 1123 gives a seed x of 123.
			seedX = m_SelectionList.get(itm++).intValue() - 1000;
			seedY = m_SelectionList.get(itm++).intValue() - 1000;

			/*
			 * Unless the clicked pixel already has one of the boundary colors,
			 * move left until hitting one; that color is then flood filled.
			 */

			/* select-color */
			int selCol = LAFConstants.TAB_BLUE.getRGB();

			/* bit to replace */
			int magCol = m_OPixels[seedY * areaX + seedX];

			/* gray pixels are filled as well */
			int grayCol = new Color(192, 192, 192).getRGB();

			/* boundary colors */
			Color white = new Color(255, 255, 255);
			Color paleBlue = new Color(196, 207, 230);
			Color black = new Color(0, 0, 0);
			Color salmon = new Color(255, 128, 128);

			if (magCol == white.getRGB() || magCol == paleBlue.getRGB() || magCol == salmon.getRGB() || magCol == black.getRGB()) {
				/* clicked pixel already has a boundary color */
			} else {
				// Walks left until a boundary color; there is no check against the row start, so
				// the area must have a boundary to its left.
				do {
					seedX--;
					magCol = m_OPixels[seedY * areaX + seedX];

				} while (magCol != white.getRGB() && magCol != paleBlue.getRGB() && magCol != salmon.getRGB()
						&& magCol != black.getRGB());
			}

			/* check if already set */
			if (magCol == selCol)
				continue;

			/* color the seed point */
			m_OPixels[seedY * areaX + seedX] = selCol;

			/* push the origin */
			int itm2 = 0;
			// Two ints per pixel is the stack bound: each pixel is pushed at most once because it
			// is recolored before being pushed.
			stack = new int [2 * areaX * areaY];
			stack[itm2++] = seedX;
			stack[itm2++] = seedY;

			/* color neighbours of the same color or gray, collecting them on the stack */
			while (itm2 > 0) {
				/* process while stack is !empty */
				seedY = stack[--itm2];
				seedX = stack[--itm2];

				/* west/left */
				if (seedX > 0
						&& (m_OPixels[seedY * areaX + seedX - 1] == magCol || m_OPixels[seedY * areaX + seedX - 1] == grayCol)) {
					/* color neighbour with select color */
					m_OPixels[seedY * areaX + seedX - 1] = selCol;
					/* remember on stack */
					stack[itm2++] = seedX - 1;
					stack[itm2++] = seedY;
				}
				/* east/right */
				if (seedX < areaX - 1
						&& (m_OPixels[seedY * areaX + seedX + 1] == magCol || m_OPixels[seedY * areaX + seedX + 1] == grayCol)) {
					/* color neighbour with select color */
					m_OPixels[seedY * areaX + seedX + 1] = selCol;
					/* remember on stack */
					stack[itm2++] = seedX + 1;
					stack[itm2++] = seedY;
				}
				/* north */
				if (seedY > 0
						&& (m_OPixels[(seedY - 1) * areaX + seedX] == magCol || m_OPixels[(seedY - 1) * areaX + seedX] == grayCol)) {
					/* color neighbour with select color */
					m_OPixels[(seedY - 1) * areaX + seedX] = selCol;
					/* remember on stack */
					stack[itm2++] = seedX;
					stack[itm2++] = seedY - 1;
				}
				/* south */
				if (seedY < areaY - 1
						&& (m_OPixels[(seedY + 1) * areaX + seedX] == magCol || m_OPixels[(seedY + 1) * areaX + seedX] == grayCol)) {
					/* color neighbour with select color */
					m_OPixels[(seedY + 1) * areaX + seedX] = selCol;
					/* remember on stack */
					stack[itm2++] = seedX;
					stack[itm2++] = seedY + 1;
				}
			}
		}

		// The overlay is rebuilt as a fresh ARGB image; paint draws it over the outline label at
		// the origin.
		m_BI = new BufferedImage(areaX, areaY, BufferedImage.TYPE_INT_ARGB);
		m_BI.setRGB(0, 0, areaX, areaY, m_OPixels, 0, areaX);
	}

	//****************************************************************************
	/* 
	 * Grabs the colormap pixels used to look up the area under a point.
	 */
	private void makeColormap() {
		int areaX, areaY; /* geometry */

		areaX = m_ExtraoralColormap.getIconWidth();
		areaY = m_ExtraoralColormap.getIconHeight();
		Image I = m_ExtraoralColormap.getImage();

		/* pixels as packed ARGB ints */
		m_Pixels = new int [areaX * areaY];
		PixelGrabber PG = new PixelGrabber(I, 0, 0, areaX, areaY, m_Pixels, 0, areaX);
		try {
			PG.grabPixels();
		} catch (InterruptedException IE) {
			System.err.println("mcm:interrupted waiting for pixels!");
			return;
		}

		// On failure m_Pixels stays allocated but unfilled, so it is not grabbed again and lookups
		// read zeros.
		if ((PG.getStatus() & ImageObserver.ABORT) != 0) {
			System.err.println("mcm:image fetch aborted or errored" + PG.toString());
			return;
		}
	}

	//****************************************************************************
	private void makeSelectmap() {
		int areaX, areaY; /* geometry */

		areaX = m_ExtraoralOutlines.getIconWidth();
		areaY = m_ExtraoralOutlines.getIconHeight();
		Image I = m_ExtraoralOutlines.getImage();

		// After the first successful grab, later calls just copy the pristine outlines.
		if (m_ORPixels != null) {
			m_OPixels = m_ORPixels.clone();
			return;
		}

		/* expose pixels from image object */
		m_OPixels = new int [areaX * areaY];
		PixelGrabber PG = new PixelGrabber(I, 0, 0, areaX, areaY, m_OPixels, 0, areaX);
		try {
			PG.grabPixels();
		} catch (InterruptedException IE) {
			System.err.println("msm:interrupted waiting for pixels!");
			return;
		}

		/* check if fetch ok */
		if ((PG.getStatus() & ImageObserver.ABORT) != 0) {
			System.err.println("msm:image fetch aborted or errored:" + PG.toString() + ":" + PG.getStatus());
			return;
		}

		/* remember outlines without areas selected */
		m_ORPixels = m_OPixels.clone();
	}

	//****************************************************************************
	private void setToolTip(MouseEvent e) {
		String ToolTip = "";
		int x = e.getX();
		int y = e.getY();

		int areaX, areaY; /* geometry */

		areaX = m_ExtraoralColormap.getIconWidth();
		areaY = m_ExtraoralColormap.getIconHeight();

		/* text strings on marker spots */
		if (m_FindingsList != null) {
			boolean match = false;
			// Finding tooltips take precedence over the area name; every marker under the cursor
			// adds one line.
			ToolTip = "<html>";
			for (Finding findItm : m_FindingsList) {
				int markerX = findItm.m_Point.x;
				int markerY = findItm.m_Point.y;

				/* hit if within the icon centered on coord */
				if (x >= markerX - MucosalGraphicsPanel.m_FindingX && x <= markerX + MucosalGraphicsPanel.m_FindingX
						&& y >= markerY - MucosalGraphicsPanel.m_FindingY
						&& y <= markerY + MucosalGraphicsPanel.m_FindingY) {
					match = true;

					MenuPath menuPath = findItm.m_Note.getMenuPath();
					// All menu path levels except the last are prefixed; the last is covered by
					// the note text itself.
					for (int j = 0; j < menuPath.size() - 1; j++) {
						ToolTip += StrTools.stripTags(menuPath.getMenuText(m_DR.getClinicalContent(), j)).trim() + " ";
					}

					ToolTip += StrTools.stripTags(findItm.m_Note.asString(m_DR.getClinicalContent(), true));

					if (findItm.m_Note.getImageLinksString() != null)
						ToolTip += " (" + findItm.m_Note.getImageLinksString() + ")";

					ToolTip += "<br>";
				}
			}
			if (match) {
				ToolTip += "</html>";
				setToolTipText(ToolTip);
				return;
			}
		}

		ToolTip = "";

		if (m_Pixels == null)
			makeColormap();

		// Reads the colormap with its own width; the point must lie inside the colormap or the
		// index is out of range.
		if (x < 0 || y < 0 || x >= areaX || y >= areaY) {
			setToolTipText(null);
			return;
		}
		int area = (m_Pixels[y * areaX + x] >> 16) & 0xff;

		if (area >= ExtraoralAreaType.minInt(ExtraoralAreaType.class)
				&& area <= ExtraoralAreaType.maxInt(ExtraoralAreaType.class))
			ToolTip += ExtraoralAreaType.fromInt(ExtraoralAreaType.class, area).toString(0);

		/* do not display tip if no colormap match */
		if (ToolTip.trim() == "") {
			setToolTipText(null);
			return;
		}

		/* avoid flicker */
		if (ToolTip != null && !ToolTip.equals(getToolTipText()))
			setToolTipText(ToolTip);
	}

	//****************************************************************************
	public void paint(Graphics g) {
		super.paint(g);

		if (m_BI != null) {
			// Drawn after super.paint so the fill overlay sits on top of the outline label.
			g.drawImage(m_BI, 0, 0, this);
		}

		if (m_FindingsList != null) {
			for (Finding findItm : m_FindingsList) {
				int markerX = findItm.m_Point.x;
				int markerY = findItm.m_Point.y;

				/* place the icons centered on coord */
				MucosalGraphicsPanel.m_Finding_R.paintIcon(this, g, markerX - MucosalGraphicsPanel.m_FindingX, markerY
						- MucosalGraphicsPanel.m_FindingY);
			}
		}
		if (m_SelectionList != null) {
			/* paint a marker for each remembered click */

			/* list consists of 3-ints using the format area|x+1000|y+1000 */
			for (int itm = 0; itm < m_SelectionList.size();) {
				itm++; /* skip area */

				int markerX = m_SelectionList.get(itm++).intValue() - 1000;
				int markerY = m_SelectionList.get(itm++).intValue() - 1000;

				/* place the icons centered on coord */
				MucosalGraphicsPanel.m_Finding_U.paintIcon(this, g, markerX - MucosalGraphicsPanel.m_FindingX, markerY
						- MucosalGraphicsPanel.m_FindingY);
			}
		}
	}

	/**
	 * Links a note to the point where its marker is drawn and hit-tested.
	 */
	private class Finding {
		/* The note that is represented by that finding */
		public ADentalNote m_Note;
		public Point m_Point;

		public Finding(ADentalNote Note, Point Point) {
			m_Note = Note;
			m_Point = Point;
		}
	}
}
