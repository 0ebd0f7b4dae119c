/*
 * Renders every cell of the radiology notes table with a single shared label that is reconfigured
 * for each call. A header row gets its text, a thumbnail or a collapse arrow, and a tiled gradient
 * background painted in paintComponent. A note row is drawn as a new panel holding a bullet and a
 * read-only HTML pane sized to the available column width. getTableCellRendererComponent sets
 * m_isHeader and m_headerBG, and paintComponent reads them, so the table must prepare a cell
 * before painting it. The renderer also sets row heights on the table as it goes.
 */
package sytavio.radiology;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.html.HTMLDocument;

import sytavio.enums.NoteTypeType;
import sytavio.notes.ADentalNote;
import sytavio.res.ResDR;
import sytavio.ui.DentalRecord;

import cyrerex.ImageFactory;
import cyrerex.LAFConstants;
import cyrerex.icons.Icons;

public class RadiologyTableCellRenderer extends DefaultTableCellRenderer {

	static final String BLACK_RIGHT_POINTING_SMALL_TRIANGLE = "\u25B8";
	static final String WHITE_ARROW_RIGHT = "\u21E8";

	static final String WHITE_BULLET = "\u25E6";
	static final String BLACK_BULLET = "\u2022";
	
	static final Icon I_ARROW_DOWN = ResDR.loadIcon("arrow_down.png");
	static final Icon I_ARROW_LEFT = ResDR.loadIcon("arrow_left.png");
	static final Icon I_LINK_CASE = ResDR.loadIcon("icon_radiology_view_link.png");

	/**
	 * Tile for header backgrounds; when it is drawn with a background colour, its transparent
	 * pixels show m_headerBG, which tints study and image headers differently.
	 */
	private static Image GRADIENT_IMG = ImageFactory.loadImage(Icons.class, "grad1.png");
	
	public static final int HEADER_HEIGHT = 20;
	DentalRecord m_DR;
	RadiologyController m_ctrl;
	/**
	 * Set for each cell in getTableCellRendererComponent and read in paintComponent; because the
	 * instance is shared, it describes whichever cell was prepared last.
	 */
	private boolean m_isHeader = false;
	private Color m_headerBG = COLOR_IMG_HEADER;
	
	static final Color COLOR_IMG_HEADER = LAFConstants.COMPONENT_BACKGROUND;
	static final Color COLOR_STUDY_HEADER = new Color(222, 241, 251);
	static final Color COLOR_ODD_ROW = new Color(243, 247, 251);
	
	public RadiologyTableCellRenderer(DentalRecord dr) {
		this.m_DR = dr;
		m_ctrl = RadiologyController.getInstance();		
	}

	@Override
	public void paintComponent(Graphics g) {
		// Tiles the gradient left to right in steps of its own width, stretched to HEADER_HEIGHT;
		// for example, a 300px cell with a 64px tile is drawn at x = 0, 64, 128, 192 and 256. The
		// do-while draws at least one tile even for a zero-width cell.
		if (m_isHeader) {
			// draw background
			int width = this.getWidth();
			int iw = GRADIENT_IMG.getWidth(null);
			int x = 0;
			do {
				g.drawImage(GRADIENT_IMG, x, 0, iw, HEADER_HEIGHT, m_headerBG, null);
				x += iw;
			} while (x < width);
		}

		// Called after the gradient so that text and icon land on top; headers are made non-opaque
		// so this call does not fill over the gradient.
		super.paintComponent(g);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int col) {
		
		Component component = this;
		
		if (m_ctrl == null)
			m_ctrl = RadiologyController.getInstance();

		// Selected rows get a fixed highlight, and the remaining rows alternate by index, for
		// example row 3 gives 3 % 2 == 1 and uses COLOR_ODD_ROW, while row 4 stays white.
		Color bgColor = Color.WHITE;
		if (isSelected)
			bgColor = new Color(0x97A9FF);
		else if ((row % 2) == 1)
			bgColor = COLOR_ODD_ROW;
		
		this.setBackground(bgColor);
		this.setForeground(Color.BLACK);

		// The shared label keeps whatever the previous cell set, so icon, text, header flag and
		// opacity are reset before each cell is configured.
		setIcon(null);
		setText("");
		m_isHeader = false;
		setOpaque(true);
		
		if (value instanceof NoteRow) {
			NoteRow nr = (NoteRow) value;
			if (nr.isHeader()) {
				component = this.createHeaderComponent(col, nr);
				
				// setRowHeight resizes and repaints the table, so it is only called when the
				// height actually differs.
				if (table.getRowHeight(row) != HEADER_HEIGHT)
					table.setRowHeight(row, HEADER_HEIGHT);
				m_isHeader = true;
				
				if (nr.getType() == NoteRow.TYPE_HEADER_STUDY) {
					m_headerBG = COLOR_STUDY_HEADER;
				} else {
					m_headerBG = COLOR_IMG_HEADER;
				}
				// Lets paintComponent's gradient show through instead of the label filling its own
				// background.
				setOpaque(false);
				
			} else {

				// The icon column shows the link icon only for rows whose note has a link, and is
				// otherwise empty.
				if (col == RadiologyTableModel.COL_INDEX_ICON) {
					setText("");
					setIcon(nr.hasLink() ? I_LINK_CASE : null);
					
				} else if (col == RadiologyTableModel.COL_INDEX_NOTE) {
					setIcon(null);
					
					ADentalNote note = nr.getNote();
					String bullet = BLACK_BULLET;
					// Exported-image notes are marked with an arrow instead of the usual bullet.
					if (note.getNoteType() == NoteTypeType.IMAGE_EXPORTED) {
						bullet = WHITE_ARROW_RIGHT;
					}
					
					String s = RadiologyTools.getNoteString(note, m_DR.getClinicalContent(), true);
					
					// wrap the html string in <html> tags to make the
					// html editor pane work
					String rs = "<html>" + s + "</html>";
					
					// A note cell returns this new panel instead of the shared label, so the label
					// settings above do not affect it.
					JComponent comp = this.createEditorComponent(table, row, bullet, rs, bgColor);
					comp.setToolTipText(note.getToolTip(rs));
					
					component = comp;
				}
			}

		} else if (value instanceof Icon) {
			setIcon((Icon) value);
			setText("");
		}
		
		return component;
	}

	/**
	 * Builds a header cell on the shared label: the note column shows the header text plus the
	 * image thumbnail, and the other column shows the collapse arrow.
	 */
	private Component createHeaderComponent(int col, NoteRow nr) {
		if (col == RadiologyTableModel.COL_INDEX_NOTE) {
			setText(nr.getText());
			
			if (m_ctrl == null)
				m_ctrl = RadiologyController.getInstance();
			
			if (m_ctrl != null) {
				int imgId = nr.getImageId();
				BufferedImage thumb = m_ctrl.getThumbnail(imgId);
				// Without a thumbnail the icon stays cleared, because the caller reset it before
				// calling here.
				if (thumb != null) {
					ImageIcon ii = new ImageIcon(thumb);
					setIcon(ii);
				}
			} else {
				setIcon(null);
			}
			
		} else {
			setText("");
			// A left arrow marks a collapsed header and a down arrow an expanded one.
			setIcon(nr.isCollapsed(false) ? I_ARROW_LEFT : I_ARROW_DOWN);
		}

		setBackground(Color.LIGHT_GRAY);
		
		return this;
	}


	/**
	 * Returns a horizontal panel: a fixed-width bullet part followed by an HTML pane whose width
	 * fills the remaining table width. It sets the row's height to the pane's wrapped text height.
	 */
	private JComponent createEditorComponent(JTable table, int row, String strBullet, String strText, Color bgColor) {
		JPanel jpnl = new JPanel();
		jpnl.setLayout(new BoxLayout(jpnl, BoxLayout.X_AXIS));
		jpnl.setBackground(bgColor);

		JLabel b = new JLabel(strBullet);
		b.setBackground(bgColor);
		jpnl.add(Box.createHorizontalStrut(15));
		jpnl.add(b);
		jpnl.add(Box.createHorizontalStrut(4));
		
		JPanel jpnl_all = new JPanel();
		jpnl_all.setLayout(new BoxLayout(jpnl_all, BoxLayout.X_AXIS));
		jpnl_all.setBackground(bgColor);
		jpnl_all.add(jpnl);
		
		JEditorPane ep = new JEditorPane("text/html", strText);
		ep.setEditable(false);
		ep.setOpaque(false);
		ep.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		ep.setBackground(bgColor);
		// Without this rule the HTML pane would use its own default font, not the font used by the
		// table's labels.
		Font font = UIManager.getFont("Label.font");
		String bodyRule = "body { font-family: " + font.getFamily() + "; "
				+ "font-size: " + font.getSize() + "pt; }";
		((HTMLDocument) ep.getDocument()).getStyleSheet().addRule(bodyRule);

		// calculate the size of the editorpane
		Dimension d1 = jpnl.getPreferredSize();
		
		int tw = table.getColumnModel().getTotalColumnWidth();
		int icw = table.getColumnModel().getColumn(RadiologyTableModel.COL_INDEX_ICON).getWidth();

		// The pane gets whatever the bullet part and the icon column leave; for example, a 420px
		// total, a 27px bullet part and a 20px icon column give 373px.
		int epw = tw - d1.width - icw;
		
		// Fixing the width while allowing a very tall height makes the pane wrap its text at that
		// width, so getPreferredSize then reports the wrapped height.
		ep.setSize(new Dimension(epw, 9999));
		Dimension d2 = ep.getPreferredSize();
		Dimension d3 = new Dimension(epw, (int)d2.getHeight()-1);
		
		// Pinning minimum, preferred and maximum to the same size keeps BoxLayout from stretching
		// or shrinking the pane.
		ep.setMinimumSize(d3);
		ep.setPreferredSize(d3);
		ep.setMaximumSize(d3);
		ep.setSize(d3);
		
		// Each note row grows or shrinks to fit its wrapped text, and the height is only set when
		// it changes.
		if (table.getRowHeight(row) != d3.height)
			table.setRowHeight(row, d3.height);

		jpnl_all.add(ep);

		return jpnl_all;
	}


}
