/*
 * Shows a map of the oral mucosa, lets the user select areas by clicking, and marks the areas that
 * dental notes refer to. A click is turned into an area number through the red channel of a hidden
 * colormap image. The model's selection is kept in step with m_SelectionList, which holds one
 * triple per selected area. Each change recolors the selected regions of the outline image by
 * flood fill into m_BI. Notes arrive through clearNotes, then addNote for each note, then
 * addedLastNote, and become Findings drawn as icons that tooltips and double-clicks hit-test.
 */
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
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import sytavio.enums.AreaType;
import sytavio.enums.MucosalAreaType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.MenuPath;
import sytavio.notes.MucosalAreaSet;
import sytavio.notes.SelectionEntry;
import sytavio.res.ResDR;
import sytavio.view.View;

import cyrerex.LAFConstants;

import ralradex.tools.StrTools;

public class MucosalGraphicsPanel
	extends javax.swing.JPanel
	implements DentalNoteListener
	{
	private DentalRecord				m_DR;
	private View					m_View;
	private Mouth					m_Model;


	private ToothSiteType				m_LastToolTipTooth;
	private AreaType				m_LastToolTipArea;
	/**
	 * The colormap is never displayed; its red channel gives the area number at each pixel, and
	 * its x,y are used directly as outline image coordinates.
	 */
	private static ImageIcon			m_MucosalColormap	= ResDR.loadIcon("mucosal_colormap.gif");
	private static ImageIcon			m_MucosalOutlines	= ResDR.loadIcon("mucosal_outlines.gif");
	
	/* Findings Icons */
	
	protected static Icon			m_Finding_R			= ResDR.loadIcon("i_finding_r.png");
	protected static Icon 			m_Finding_P			= ResDR.loadIcon("i_finding_p.png");
	protected static Icon			m_Finding_W			= ResDR.loadIcon("i_finding_w.png");
	protected static Icon			m_Finding_U			= ResDR.loadIcon("i_finding_u.png");
	/**
	 * Half the width and height of the U icon; every marker is centred on its point with these
	 * offsets and hit-tested inside centre ± these values inclusive, so a 16-pixel-wide icon gives
	 * a hit range of x-8 to x+8.
	 */
	protected static int			m_FindingX			= m_Finding_U.getIconWidth() / 2;
	protected static int			m_FindingY			= m_Finding_U.getIconHeight() / 2;
	
	
	/**
	 * m_Pixels holds the colormap, m_OPixels the outline image being recoloured, and m_ORPixels an
	 * untouched copy of the outline that m_OPixels is restored from before each redraw of the
	 * selection.
	 */
	private int[]						m_Pixels, m_OPixels, m_ORPixels;
	private BufferedImage			m_BI;
	
	/**
	 * A note paired with one mucosal point, where its marker is drawn and hit-tested.
	 */
	private class Finding{
		public ADentalNote m_Note;
		public Point m_Point;
		
		public Finding(ADentalNote note, Point point){
			m_Note = note;
			m_Point = point;
		}
	}
	
	/**
	 * Flat list of triples: area number, x + 1000, y + 1000. For area numbers below 1000 the
	 * offset keeps stored coordinates out of the range of area numbers, so contains and indexOf on
	 * an area value match only the first slot of a triple. Removing three times at that index
	 * drops the whole triple as the rest shift left.
	 */
	private LinkedList <Integer> 	m_SelectionList		= new LinkedList <Integer> ();
	/**
	 * Stays null until the first note with a located area is added; every reader checks for null.
	 */
	private LinkedList <Finding> 		m_FindingsList;
	
	/**
	 * Also empties the selection triples, without changing the model's selection or m_BI.
	 */
	public void clearNotes () 
	{
		m_SelectionList = new LinkedList <Integer> ();
		m_FindingsList = new LinkedList <Finding> ();
	}
	
	/**
	 * Adds one Finding per mucosal area of each selection entry that has a stored point, so a note
	 * covering three located areas yields three markers; areas without a point are skipped.
	 */
	public void addNote (ADentalNote note) 
	{
		for(SelectionEntry entry: note.getSelection()) {
			MucosalAreaSet areaSet = entry.getMucosalAreas();
			
			if(!areaSet.isEmpty()) {
				
				for(Iterator areaIter = areaSet.iterator(); areaIter.hasNext();) {
					MucosalAreaType type = (MucosalAreaType) areaIter.next();
					Point point = areaSet.getPoint( type.intValue() );				
					if( point == null ) {
						continue;
					}
					
					if( m_FindingsList == null )
						m_FindingsList = new LinkedList <Finding> ();
					
					Finding finding =  new Finding (note, point);
					m_FindingsList.add (finding);
				}
			}
		}
	}
	
	/**
	 * Called after the last addNote, so the panel repaints once for the whole batch.
	 */
	public void addedLastNote ()
	{
		repaint ();
	}
	
	public boolean receivesNoLongerAppliesNotes()	{ return false; }


	public MucosalGraphicsPanel (DentalRecord dr, View view, final Mouth model) {
		setAlignmentX (0.5f);
		setAlignmentY (0f);

		m_DR = dr;
		m_View = view;
		m_Model = model;

		setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));
		add (new JLabel (m_MucosalOutlines));

		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved (MouseEvent e)	{	setToolTip(e);	}
		});

		addMouseListener(new MouseAdapter() {
			// The first press of a double-click arrives with a click count of 1, so the area under
			// it is toggled before mucosalDoubleClick runs.
			public void mousePressed(MouseEvent e) {
				if(e.getClickCount() < 2) {
					mucosalClick(e);
				}
				else {
					mucosalDoubleClick(e);
				}
			}
		});

		// Keeps m_SelectionList in step with selection changes made in the model: every area
		// number in the enum's range is checked. A triple is dropped when the model no longer
		// selects that area, and one is added from the entry's stored point when the model newly
		// selects it.
		model.getSelection().addListener(new SelectionListener() {
			public void selectionChanged(Selection selection) {
				boolean changed = false;
				
				for(int i = MucosalAreaType.minInt(MucosalAreaType.class); i <= MucosalAreaType.maxInt(MucosalAreaType.class); ++i) {
					if(!selection.contains( MucosalAreaType.fromInt(MucosalAreaType.class, i) )) {
						if( m_SelectionList != null &&  m_SelectionList.contains ( new Integer(i) ) )
						{
							int index = m_SelectionList.indexOf( new Integer(i) );
							m_SelectionList.remove (index); // Area (int)
							m_SelectionList.remove (index); // X (int)
							m_SelectionList.remove (index); // Y (int)
							changed = true;
						}
					} else {
						if( m_SelectionList != null &&  !m_SelectionList.contains ( new Integer(i) ) )
						{
							for(Iterator entryIter = selection.iterator(); entryIter.hasNext();) {
								SelectionEntry entry = (SelectionEntry) entryIter.next();
								MucosalAreaSet areaSet = entry.getMucosalAreas();
								for(Iterator areaIter = areaSet.iterator(); areaIter.hasNext();) {
									MucosalAreaType type = (MucosalAreaType) areaIter.next();
									if( type.intValue() != i ) continue;
									Point point = areaSet.getPoint( type.intValue() );
									if( point != null ) {
										m_SelectionList.add (new Integer(i));
										m_SelectionList.add (new Integer(point.x + 1000));
										m_SelectionList.add (new Integer(point.y + 1000));
										changed = true;
									}
								}
							}
						}
					}
				}
				if(changed) {
					// Passing -1 redraws the fills for the current list without toggling anything
					// in the model.
					makeSelectionImage(0, 0, -1);
					repaint();
				}
			}
		});
		
	} /* public MucosalGraphicsPanel(DentalRecord dr, View view, final Mouth model) */

	/**
	 * Reads the area number from the red channel of the colormap pixel, so a pixel 0x00070000
	 * gives area 7, and hands it with the click point to makeSelectionImage, which toggles it;
	 * clicks outside the colormap are ignored.
	 */
	private void mucosalClick(MouseEvent e) {
		int x = e.getX(); int y = e.getY();
		if (m_Pixels == null)
			makeColormap ();
		
		if (x < 0 || y < 0 || x >= m_MucosalColormap.getIconWidth () || y >= m_MucosalColormap.getIconHeight ())
			return;

		// Find clicked area
		
		makeSelectionImage(x, y, (m_Pixels[y * m_MucosalColormap.getIconWidth () + x] >> 16) & 0xff);
		repaint ();
	}

	/**
	 * Replaces the case history selection with the notes of every finding whose icon rectangle
	 * contains the point. Among those notes, the last in list order that carries an image id or
	 * image links has its image link opened once, after the loop.
	 */
	private void mucosalDoubleClick(MouseEvent e) {
		m_Model.clearSelection();
		m_DR.getCaseHistoryPanel().clearTreeSelection();
		
		ADentalNote linkNote = null;
		
		int x = e.getX();			
		int y = e.getY();

		if (m_FindingsList != null) {	
			for (Finding it : m_FindingsList) {
				int center_x = it.m_Point.x;
				int center_y = it.m_Point.y;
				
				if (x >= (center_x - m_FindingX) &&
					x <= (center_x + m_FindingX) &&
					y >= (center_y - m_FindingY) &&
					y <= (center_y + m_FindingY)) {
					
					if (it.m_Note.getImageID() > 0 || it.m_Note.getImageLinkIds().size() > 0)
						linkNote = it.m_Note;
					m_DR.getCaseHistoryPanel().selectNoteAppend(it.m_Note);
				}
			}
		}
		
		if (linkNote != null)
			CaseHistoryPanel.triggerImageHyperLink(linkNote);				
	}
	
	/**
	 * Rebuilds m_BI from a fresh copy of the outline pixels. A current value from 1 up to the
	 * enum's maximum toggles that area's triple and the model's selection at (x, y), and -1 only
	 * redraws. Any other value outside the enum range leaves m_BI as it was.
	 */
	private void makeSelectionImage(int x, int y, int current) 
	{
		int width = m_MucosalOutlines.getIconWidth(), stackOps = 0;
		final int outline_x = 0, top_y = 0;
		int height = m_MucosalOutlines.getIconHeight();

		makeSelectmap ();
							 
		if (( current >= MucosalAreaType.minInt(MucosalAreaType.class) &&
			  current <= MucosalAreaType.maxInt(MucosalAreaType.class) ) || current == -1 ) {
			
			if (m_SelectionList == null)
				m_SelectionList = new LinkedList <Integer> ();
			
			if (current > 0) {
				if(m_SelectionList.contains( new Integer(current) )) {
					int index = m_SelectionList.indexOf( new Integer(current) );
					m_SelectionList.remove(index);
					m_SelectionList.remove(index);
					m_SelectionList.remove(index);
					
					// The model receives the raw click point, while the list stores it offset by
					// 1000.
					Point point = new Point(x, y);
					m_Model.getSelection().toggleMucosal (m_Model, MucosalAreaType.fromInt(MucosalAreaType.class,  current), point);
				} else {
					m_SelectionList.add (new Integer(current));
					m_SelectionList.add (new Integer(x + 1000));
					m_SelectionList.add (new Integer(y + 1000));
					
					Point point = new Point(x, y);
					m_Model.getSelection().toggleMucosal (m_Model, MucosalAreaType.fromInt(MucosalAreaType.class,  current), point);
				}
			}
			
			/* Handle multiple points for coloring */
			
			int number_of_points = m_SelectionList.size () / 3;
			int k = 0;
			
			// k walks the list by triples: the two pre-increments read x and y, and the extra
			// increment skips past the next triple's area slot.
			for (int i = 0; i < number_of_points; i++) {
				int xx = m_SelectionList.get (++k).intValue() - 1000;
				int yy = m_SelectionList.get (++k).intValue() - 1000;
				k++;
				
				// Each pixel is recoloured before it is pushed, and only pixels still equal to pix
				// are pushed, so no pixel enters twice and two ints per pixel are enough.
				int[] stack = new int [2 * width * height]; // 2_coords * coord_size
				int pix = m_OPixels[(yy) * width + (xx)];
				
				final Color fill = new Color(  0xFF, 0xFF, 0xFF);
				final Color ret  = new Color(0xc4, 0xCf, 0xe6);
				final Color fi2  = new Color(    0,    0,   0);
				final Color fi3  = new Color(0xFF, 0x80, 0x80);
				
				// These are the four region colours. A point lying on any other colour, such as an
				// outline stroke, is moved left until one of them is reached, and the fill then
				// spreads over the 4-connected pixels of that colour.
				if (pix != fill.getRGB() && pix != ret.getRGB() &&
					pix != fi3.getRGB()  && pix != fi2.getRGB())
				{
					do {
						--xx; 
						pix = m_OPixels[(yy) * width + (xx)];
					} while (pix != fill.getRGB() && pix != ret.getRGB() &&
							 pix != fi3.getRGB() && pix != fi2.getRGB());
				}
				
				final Color new_c = LAFConstants.TAB_BLUE;
				int new_px = new_c.getRGB();
				
				// Flood-fill the area of the point with the selection color
				if (pix != new_px)
				{
					m_OPixels [yy * width + xx] = new_px;
					
					stack [stackOps++] = xx;
					stack [stackOps++] = yy;
					
					// outline_x is 0, so the loop runs until the stack is empty, and stackOps is
					// back at 0 before the next point.
					while (stackOps > outline_x) {
						yy = stack [--stackOps];
						xx = stack [--stackOps];
						
						if (xx > outline_x) {
							if (m_OPixels [yy * width + xx - 1] == pix) {
								m_OPixels [yy * width + xx - 1] = new_px;
		
								stack [stackOps++] = xx-1;
								stack [stackOps++] = yy;
							}
						}
						
						if (xx < width - 1) {
							if (m_OPixels [yy * width + xx + 1] == pix) {
								m_OPixels [yy * width + xx + 1] = new_px;
		
								stack [stackOps++] = xx+1;
								stack [stackOps++] = yy;
							}
						}
						
						if (yy > top_y) {
							if (m_OPixels [(yy-1) * width + xx] == pix) {
								m_OPixels [(yy-1) * width + xx] = new_px;
		
								stack [stackOps++] = xx;
								stack [stackOps++] = yy-1;
							}
						}
						
						if (yy < height - 1) {
							if (m_OPixels [(yy+1) * width + xx] == pix) {
								m_OPixels [(yy+1) * width + xx] = new_px;
		
								stack [stackOps++] = xx;
								stack [stackOps++] = yy+1;
							}
						}
					}
				} /* If not equal to some color */
			} /* Every point in a list */
			
			/* Set selected image */
			
			m_BI = new BufferedImage (width, height, BufferedImage.TYPE_INT_ARGB);
			// Because m_OPixels started from the untouched copy, areas no longer in the list lose
			// their colour in this new image.
			m_BI.setRGB (0, 0, width, height, m_OPixels, 0, width);
		}
	}

	/**
	 * Fills m_Pixels from the colormap image; on interruption or abort it only logs, leaving
	 * m_Pixels allocated but possibly incomplete.
	 */
	private void makeColormap () {
		int  width, height;
		width = m_MucosalColormap.getIconWidth ();
		height = m_MucosalColormap.getIconHeight ();

		Image image = m_MucosalColormap.getImage ();

		m_Pixels = new int [width * height];
		
		PixelGrabber pg = new PixelGrabber (image, 0, 0, width, height,  m_Pixels, 0, width);
		
		try {
			pg.grabPixels ();
		} catch (InterruptedException e) {
			System.err.println ("mcm:interrupted waiting for pixels!");
			return;
		}
		if ((pg.getStatus () & ImageObserver.ABORT) != 0) {
			System.err.println ("mcm:image fetch aborted or errored"
					+ pg.toString ());
			return;
		}
	}
	
	/**
	 * The first successful grab stores a clean copy in m_ORPixels; later calls just clone that
	 * copy, so each selection redraw starts from unfilled outlines. A failed grab leaves
	 * m_ORPixels null, and the next call grabs again.
	 */
	private void makeSelectmap () {
		int  width, height;
		width = m_MucosalOutlines.getIconWidth ();
		height = m_MucosalOutlines.getIconHeight ();

		Image image = m_MucosalOutlines.getImage ();

		if (m_ORPixels != null) {
			int[] ret = m_ORPixels.clone();
			m_OPixels = ret;
			return;
		}
		
		m_OPixels = new int [width * height];
		
		PixelGrabber pg2 = new PixelGrabber (image, 0, 0, width, height,  m_OPixels, 0, width);
		
		try {
			pg2.grabPixels ();
		} catch (InterruptedException e) {
			System.err.println ("msm:interrupted waiting for pixels!");
			return;
		}
		if ((pg2.getStatus () & ImageObserver.ABORT) != 0) {
			System.err.println ("msm:image fetch aborted or errored:"
					+ pg2.toString () + ":" + pg2.getStatus ());
			return;
		}
		
		int[] ret = m_OPixels.clone();
		m_ORPixels = ret;
	}

	/**
	 * Builds the tooltip for the pointer position: the area name alone or, when the pointer is
	 * over one or more finding icons, an HTML list headed by the bold area name with one line per
	 * finding.
	 */
	private void setToolTip(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		int width = m_MucosalColormap.getIconWidth(), height = m_MucosalColormap.getIconHeight();
		String tip = "";
		
		if(m_Pixels == null)
			makeColormap ();
		
		// a point outside the colormap has no area
		int current = (x < 0 || y < 0 || x >= width || y >= height) ? -1 : (m_Pixels [y * width + x] >> 16) & 0xff;

		if (current >= MucosalAreaType.minInt(MucosalAreaType.class) &&
			current <= MucosalAreaType.maxInt(MucosalAreaType.class))
			tip += MucosalAreaType.fromInt(MucosalAreaType.class, current).toString (0);

		tip = tip.trim ();
		String single_tip = tip;
		boolean at_the_beginning = true;
		
		if (m_FindingsList != null) {		
			boolean found = false;
			tip = "<html>";
			
			// Holds the previous finding's menu text at each level, indices up to 15; a level
			// equal to the previous finding's is printed as indentation, so repeated menu paths
			// read as a tree.
			String[] all_menu_elements = new String[16];
			
			for (Finding it : m_FindingsList) {
				
				int center_x = it.m_Point.x;
				int center_y = it.m_Point.y;
				
				if (x >= (center_x - m_FindingX) &&
					x <= (center_x + m_FindingX) &&
					y >= (center_y - m_FindingY) &&
					y <= (center_y + m_FindingY)) {
					
					if (!found)
						tip += "<b>" + single_tip + "</b><br>";
					
					found = true;
										  
					final MenuPath menuPath = it.m_Note.getMenuPath ();
					
					String common_menu = "";
					
					// Level 0 and the last level are not printed; the last one is still recorded
					// so that a longer path following it can be compared against it.
					for(int menuFormat = 1; menuFormat < menuPath.size ()-1; ++menuFormat) {
						String menuElement = StrTools.stripTags(menuPath.getMenuText(m_DR.getClinicalContent (), menuFormat)).trim ();
						
						if (all_menu_elements [menuFormat] != null && 
							all_menu_elements [menuFormat].equals (menuElement) ) 
						{
							tip += "&nbsp&nbsp&nbsp&nbsp"; common_menu += menuElement + " ";
						} else {
							tip += menuElement;
						}
						all_menu_elements [menuFormat] = menuElement;
						tip += " ";
					}
					all_menu_elements [menuPath.size ()-1] = StrTools.stripTags(menuPath.getMenuText(m_DR.getClinicalContent (), menuPath.size ()-1)).trim();
					
					// The first time a shared prefix appears in this tooltip, a line break is
					// inserted after its first occurrence in the text so far; this happens at most
					// once per tooltip.
					if (at_the_beginning && common_menu.length () > 0) {
						int common_pos = tip.indexOf (common_menu);
						if (common_pos >= 0) {
							int insert_pos = common_pos + common_menu.length ();
							String part_1 = tip.substring (0, insert_pos);
							String part_2 = tip.subSequence (insert_pos, tip.length ()).toString ();
							tip = part_1 + "<br> &nbsp &nbsp &nbsp &nbsp &nbsp " + part_2;
							at_the_beginning = false;
						}
					}
					
					tip += StrTools.stripTags(it.m_Note.asString(m_DR.getClinicalContent (), true));
					
					if (it.m_Note.getImageLinksString () != null)
						tip += " (" + it.m_Note.getImageLinksString() + ")";
					
					tip += "<br>";
				}
			}

			if (found) {
				tip += "</html>";
				setToolTipText (tip);
				return;
			}
		}
		
		// An empty area name clears the tooltip; otherwise the text is set only when it differs
		// from the current one.
		if(single_tip == "") {
			setToolTipText(null);
		} else if(single_tip != null && !single_tip.equals(getToolTipText())) {
			setToolTipText(single_tip);
		}
	}


	/**
	 * super.paint draws the outline label, and m_BI is drawn over it at the same origin. Finding
	 * markers and then selection markers go on top, each centred on its point.
	 */
	public void paint (Graphics g) {
		super.paint (g);
		if (m_BI != null) {
			g.drawImage (m_BI, 0, 0, this);
		}
		if (m_FindingsList != null) {
			for (Finding it : m_FindingsList) {
				int center_x = it.m_Point.x;
				int center_y = it.m_Point.y;
				
				m_Finding_R.paintIcon (this, g, center_x - m_FindingX, center_y - m_FindingY);				
			}

		}
		if (m_SelectionList != null) {
			for (int i = 0; i < m_SelectionList.size (); i += 3) {
				int xx = m_SelectionList.get(i+1).intValue() - 1000;
				int yy = m_SelectionList.get(i+2).intValue() - 1000;

				m_Finding_U.paintIcon (this, g, xx - m_FindingX, yy - m_FindingY);
			}
		}
	}
}
