/*
 * Builds a horizontal, scrollable stripe of rounded color cells from a fixed table of titled RGB
 * entries, plus a row below it that shows the current choice and a toggle for picking a color from
 * elsewhere. The constructor prepares the font and a scroll pane that fades its left and right 30
 * pixels, then create() builds the cells, the arrow buttons, drag and wheel scrolling, the
 * selected-shade row and a right-click menu of all entries. A click on a cell or a menu item goes
 * through setSelectedItem, which updates the highlights and the lower panel, then through
 * onColorSelected, which queues a ChangeEvent for the single registered listener on the event
 * thread. A picked color arrives as a packed RGB int in an ActionEvent's modifiers and replaces
 * the current selection without changing the stripe index. The static lookup getShadeNamebyColor
 * works without an instance.
 */
package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

/**
 * Not itself a component: callers embed getMainPanel() and read getSelectedColor() or listen
 * through setListener.
 */
public class ColorSelectionStripe {
	
	/**
	 * Routes the pane's painting through an off-screen ARGB buffer so the edges can be faded; the
	 * buffer is kept between paints and reallocated only when the size changes.
	 */
	public JScrollPane createScrollPane() {
		return new JScrollPane() {
			BufferedImage buffer;
			private static final long serialVersionUID = -7639239012975830257L;
			@Override
			public void paint(Graphics g) {
				// Width in pixels of each faded band.
				int dx = 30;
				int w = getWidth();
				int h = getHeight();
				if(buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
					buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				}
				// Sets every pixel to fully transparent, since the reused buffer still holds the
				// previous frame and the fade below can only lower alpha.
				Arrays.fill(((DataBufferInt) buffer.getRaster().getDataBuffer()).getData(), 0);
				Graphics2D g2 = buffer.createGraphics();
				super.paint(g2);
				// Fade out both horizontal edges
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
				// DST_IN keeps the painted pixels but multiplies their alpha by the gradient's
				// alpha: nothing remains at x=0, about half at x=15, and everything from x=30
				// inward.
				g2.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, 0), dx, 0, new Color(0, 0, 0, 255)));
				g2.fillRect(0, 0, dx, h);
				// Mirror ramp on the right, from full alpha at w-30 down to zero at the last
				// column.
				g2.setPaint(new GradientPaint(w-dx, 0, new Color(0, 0, 0, 255), w-1, 0, new Color(0, 0, 0, 0)));
				g2.fillRect(w-dx, 0, dx, h);
				g2.dispose();
				// Only the faded buffer reaches the real Graphics, so the transparent parts let
				// the parent's background show through.
				g.drawImage(buffer, 0, 0, null);
			}
		};
	}

	
	/**
	 * One rounded swatch with an optional centered title and a selection outline, rendered into a
	 * cached image that the setters discard through update().
	 */
	private class CellPanel extends JPanel {
		private static final long serialVersionUID = 542670740424697939L;
		public void setTitle(String title) {
			this.title = title;
			update();
		}
		public String getTitle() {
			return this.title;
		}
		public void setColor(Color color) {
			this.color = color;
			update();
		}
		public Color getColor() {
			return this.color;
		}
		/**
		 * Clears the cache only when the flag actually changes, so setSelectedItem can reset every
		 * cell cheaply; setTitle and setColor always clear it.
		 */
		public void setSelected(boolean sel) {
			boolean upd = (selected != sel);
			selected = sel;
			if(upd) {
				update();
			}
		}
		public boolean isSelected() {
			return this.selected;
		}
		
		/**
		 * Dropping img forces the next paint to redraw the swatch; repaint only schedules that
		 * paint.
		 */
		public void update() {
			img = null;
			repaint();
		}
		public void paint(Graphics g_) {
			super.paint(g_);
			int w = getWidth();
			int h = getHeight();
			// Rebuilds the cached image when update() cleared it or the size changed; otherwise
			// the cached pixels are drawn as they are.
			if(img == null || img.getWidth() != w || img.getHeight() != h) {
				img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = img.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				Color c2 = new Color(0, 0, 0, 0);
				g.setColor(c2);
				Composite comp = g.getComposite();
				// DST_IN with a fully transparent color sets alpha to zero everywhere, so the
				// image starts empty before the rounded fill.
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
				g.fillRect(0, 0, img.getWidth(), img.getHeight());
				g.setComposite(comp);
				g.setColor(color);
				g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g.fillRoundRect(0, 0, w-1, h-1, 16, 16);

				if(title != null) {
					g.setFont(m_Font);
					FontMetrics fm = g.getFontMetrics();
					Rectangle2D strBounds = fm.getStringBounds(title, g);
					// Centers the text, for example x = 12 - 5 = 7 for a 25-pixel cell and a
					// 10-pixel-wide title; y adds the ascent because drawString positions the
					// baseline.
					float x = (float)(w/2 - strBounds.getWidth()/2);
					float y = (float)(h/2 - strBounds.getHeight()/2 + fm.getAscent());
					g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					g.setColor(new Color(80, 80, 80));
					g.drawString(title, x, y);
				}
				// A selected cell gets a 2-pixel dark gray outline over its fill.
				if(selected) {
					g.setColor(new Color(80, 80, 80));
					g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					g.drawRoundRect(0, 0, w-1, h-1, 16, 16);
				}
				else {
					// An unselected cell erases along the same outline instead: DST_IN with alpha
					// 0 clears the stroke's pixels, trimming the swatch's rim so it looks slightly
					// smaller than a selected one.
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
					g.setColor(new Color(0, 0, 0, 0));
					g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					g.drawRoundRect(0, 0, w-1, h-1, 16, 16);
					g.setComposite(comp);																						
				}
				g.dispose();
			}
			g_.drawImage(img, 0, 0, null);
		}
		private String title;
		private Color color;
		private BufferedImage img;
		private boolean selected;
	}
	
	/**
	 * Order matters here: the font and the scroll pane must exist before create(), which places
	 * the scroll pane and builds cells whose paint uses m_Font.
	 */
	public ColorSelectionStripe() {
		m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_MainPanel.setBorder(BorderFactory.createEmptyBorder());
		m_MainPanel.setOpaque(false);
		m_MainPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_MainPanel.setAlignmentY(Component.CENTER_ALIGNMENT);
		
		// 9-point plain font for the cell titles.
		m_Font = RomexisLookAndFeel.getFont().deriveFont(9.0f).deriveFont(Font.PLAIN);
		m_ScrollPane = createScrollPane();
		m_ScrollPane.setBorder(BorderFactory.createEmptyBorder());
		// Both scroll bars are hidden; scrolling is done by the arrow buttons, dragging, the wheel
		// and clicks on the lower panel.
		m_ScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		m_ScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		m_ScrollPane.setOpaque(false);
		create();
	}
	
	/**
	 * Set the ChangeListener to be notified when a color cell in the stripe 
	 * was selected. The color of the selected cell can be obtained using the
	 * getSelectedColor() method. 
	 * @param listener The listening object. 
	 */
	public void setListener(ChangeListener listener) {
		// Replaces any earlier listener, since only one is kept; null stops notifications.
		m_ChangeListener = listener;
	}
	
	/**
	 * Returns a fresh array on each call, so a caller may change it without affecting other users;
	 * every item gets id 0.
	 */
	public static ColorItem[] createColorSet() {
		return new ColorItem[] {
			new ColorItem    (247,244,231,    "0M1"),           
			new ColorItem    (247,244,228,    "0M2"),           
			new ColorItem    (249,244,229,    "0M3"),           
			new ColorItem    (226,214,196,    "1M1"),           
			new ColorItem    (222,208,182,    "1M2"),           
			new ColorItem    (226,218,190,    "A1"),           
			new ColorItem    (223,206,170,    "A2"),           
			new ColorItem    (221,198,155,    "A3"),           
			new ColorItem    (216,188,140,    "A3.5"),          
			new ColorItem    (204,175,125,    "A4"),           
			new ColorItem    (221,214,191,    "B1"),           
			new ColorItem    (221,207,171,    "B2"),           
			new ColorItem    (214,191,145,    "B3"),           
			new ColorItem    (214,188,137,    "B4"),           
			new ColorItem    (210,198,167,    "C1"),           
			new ColorItem    (207,190,151,    "C2"),           
			new ColorItem    (199,180,142,    "C3"),           
			new ColorItem    (190,167,123,    "C4"),           
			new ColorItem    (207,195,165,    "D2"),           
			new ColorItem    (205,188,153,    "D3"),           
			new ColorItem    (207,189,148,    "D4")      
		};
	}
	
	/**
	 * Fills the shared STANDARD_COLORS table on first use, then returns a copy of the title of the
	 * first entry whose red, green and blue equal the argument's, ignoring alpha. Any other color
	 * yields "custom"; for example (247,244,232) matches no entry. A null color throws
	 * NullPointerException at the first comparison.
	 */
	public static String getShadeNamebyColor(Color color) {
		if(STANDARD_COLORS == null || STANDARD_COLORS.length == 0)
			STANDARD_COLORS = createColorSet();
		for(ColorItem item : STANDARD_COLORS) {
			if(item.color.getRed() == color.getRed() && 
			   item.color.getGreen() == color.getGreen() &&
			   item.color.getBlue() == color.getBlue())
				return new String(item.title);
		}
		return new String("custom");
	}
	
	/**
	 * Create an older array of color items, each with an explicit id. 
	 * @return The array of ColorItem objects.  
	 */
	public static ColorItem[] createColorSetOld() {
		// Ids run from 1 to 19 in table order.
		return new ColorItem[] {
			new ColorItem    (1,244,239,223,    "0M1"),           
			new ColorItem    (2,249,239,222,    "0M2"),           
			new ColorItem    (3,246,243,223,    "0M3"),           
			new ColorItem    (4,225,211,185,    "A1"),           
			new ColorItem    (5,212,192,153,    "A2"),           
			new ColorItem    (6,210,187,146,    "A3"),           
			new ColorItem    (7,207,180,134,    "A3.5"),          
			new ColorItem    (8,198,169,119,    "A4"),           
			new ColorItem    (9,215,205,181,    "B1"),           
			new ColorItem    (10,212,195,157,    "B2"),           
			new ColorItem    (11,211,186,130,    "B3"),           
			new ColorItem    (12,209,186,130,    "B4"),           
			new ColorItem    (13,200,187,156,    "C1"),           
			new ColorItem    (14,195,179,135,    "C2"),           
			new ColorItem    (15,191,173,130,    "C3"),           
			new ColorItem    (16,182,159,106,    "C4"),           
			new ColorItem    (17,203,188,153,    "D2"),           
			new ColorItem    (18,200,183,139,    "D3"),           
			new ColorItem    (19,205,191,136,    "D4")      
		};
	}
	
	/**
	 * Setting the minimum, maximum and preferred size to the same 25×25 keeps BoxLayout from
	 * stretching or squeezing the cell.
	 */
	public CellPanel createColorCell(String title, Color color) {
		CellPanel p = new CellPanel();
		p.setBorder(BorderFactory.createEmptyBorder());
		p.setMinimumSize(m_CellSize);
		p.setMaximumSize(m_CellSize);
		p.setPreferredSize(m_CellSize);
		p.setTitle(title);
		p.setColor(color);
		p.setOpaque(false);
		return p;
	}
	
	/**
	 * Create the color cells of the stripe. 
	 */
	public void createColorCells() {
		// Builds one cell per entry of m_Colors, which must already be set; m_Cells[i] always
		// matches m_Colors[i].
		m_Cells = new JPanel[m_Colors.length];
		for(int i=0; i<m_Colors.length; i++) {
			// ci and ce are fixed copies, so each listener keeps its own index and item.
			int ci = i;
			ColorItem ce = m_Colors[i];
			JPanel p = createColorCell(m_Colors[i].title, m_Colors[i].color);
			p.addMouseListener(new java.awt.event.MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					super.mouseClicked(e);
					// A right-click shows the shades menu, rebuilt first so that its highlighted
					// entry matches the current selection, and opens it at the cell's top-left
					// corner.
					if(e.isPopupTrigger() || (e.getClickCount() == 1 && SwingUtilities.isRightMouseButton(e))) {
						if(p.isVisible()) {
							createShadesMenu();
							m_PopupMenu.show(p, 0, 0);
						}
					}
					else {
						super.mouseClicked(e);
						// Selecting before notifying means getSelectedColor already returns the
						// new color when the listener runs.
						setSelectedItem(ci);
						onColorSelected(ce);
					}
				}
			});
			m_Cells[i] = p;
		}
		// Sets only the index; the highlight is drawn later by setSelectedItem(0) in create().
		m_SelectedIndex = 0;
		m_SelectedCell = m_Colors[m_SelectedIndex];
	}
	
	/**
	 * Silently ignores indices outside 0..length-1. Updates the lower panel and highlights exactly
	 * one stripe cell, but fires no event, so callers that want a notification call
	 * onColorSelected themselves. Needs m_Cells to exist.
	 */
	public void setSelectedItem(int index) {
		if(index < 0 || index > m_Colors.length-1)
			return;
		m_SelectedIndex = index;
		m_SelectedCell = m_Colors[m_SelectedIndex];
		// The lower panel is still null while create() runs, until it is built.
		if(m_SelectedCellPanel != null) {
			m_SelectedCellPanel.setTitle(m_SelectedCell.title);
			m_SelectedCellPanel.setColor(m_SelectedCell.color);
		}
		for(int i=0; i<m_Cells.length; i++) {
			CellPanel p = (CellPanel)m_Cells[i];
			if(i == m_SelectedIndex)
				p.setSelected(true);
			else
				p.setSelected(false);
		}
		
	}
	/**
	 * Called once from the constructor, in this order: color table, cells, scroll listeners, then
	 * layout. It ends by selecting index 0 and building the first popup menu.
	 */
	public void create() {
		m_Colors = createColorSet();
		createColorCells();
		createScrollSupport(m_ScrollPane);

		JButton LeftButton = MainImageFrame.createPlainButton(
				ResImg.loadIcon("left_arrow_24.png"), ResImg.loadIcon("left_arrow_24_h.png"), ResImg.loadIcon("left_arrow_24_s.png"));
		LeftButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The left arrow passes +25, which onScroll subtracts, moving the view one cell
				// back toward the start; the right arrow passes -25 and moves one cell forward.
				onScroll((int)m_CellSize.getWidth());
			}
		});
		JButton RightButton= MainImageFrame.createPlainButton(ResImg.loadIcon("right_arrow_24.png"),
				ResImg.loadIcon("right_arrow_24_h.png"), ResImg.loadIcon("right_arrow_24_s.png"));
		RightButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onScroll(-(int)m_CellSize.getWidth());
			}
		});
		JPanel stripePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		stripePanel.setBorder(BorderFactory.createEmptyBorder());
		stripePanel.setOpaque(true);
		stripePanel.setBackground(LAFConstants.BACKGROUND);
		// 8-pixel struts pad the cell row at both ends of the scrolled view; the second one is
		// added after the view is installed but still belongs to stripePanel.
		stripePanel.add(Box.createHorizontalStrut(8));
		for(int i=0; i<m_Cells.length; i++) {
			stripePanel.add(m_Cells[i]);
		}
		m_ScrollPane.getViewport().add(stripePanel, null);
		stripePanel.add(Box.createHorizontalStrut(8));
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(LAFConstants.BACKGROUND);
		panel.setOpaque(true);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);

		JPanel barPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		barPanel.setOpaque(false);
		barPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		barPanel.add(Box.createHorizontalStrut(3));
		barPanel.add(Box.createHorizontalGlue());
		barPanel.add(LeftButton);
		barPanel.add(m_ScrollPane);
		barPanel.add(RightButton);
		barPanel.add(Box.createHorizontalGlue());
		barPanel.add(Box.createHorizontalStrut(3));

		JLabel selShadeTitle = new JLabel(ResImg.L_SELECTED_SHADE);
		selShadeTitle.setBackground(LAFConstants.BACKGROUND);
		selShadeTitle.setForeground(FadeBoxPanel.m_TextColor);
		selShadeTitle.setFont(RomexisLookAndFeel.getFont().deriveFont(14.0f));
		JPanel selPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		selPanel.setOpaque(false);
		
		// The panel below the stripe mirrors the current choice and starts with the first table
		// entry.
		m_SelectedCellPanel = createColorCell(m_Colors[0].title, m_Colors[0].color);
		// Left unhighlighted, so its rim is trimmed like that of an unselected cell.
		m_SelectedCellPanel.setSelected(false);
		m_SelectedCellPanel.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				// Scrolls the stripe so that the selected cell sits at the left edge. For example,
				// index 5 lies at x = 8 + 5·25 = 133; with 21 cells the view is 541 wide, so a
				// 200-pixel extent gives maxX 341 and the view moves to 133.
				JPanel p = m_Cells[m_SelectedIndex];
				Point pt = new Point(m_ScrollPane.getViewport().getViewPosition());
				Point c_pt = p.getLocation();
				pt.x = (int)c_pt.getX();
				if(pt.x < 0)
					pt.x = 0;
				int maxX = (int)(m_ScrollPane.getViewport().getViewSize().getWidth() - m_ScrollPane.getViewport().getExtentSize().getWidth());
				if(pt.x > maxX)
					pt.x = maxX;
				m_ScrollPane.getViewport().setViewPosition(pt);
			}
		});
		
		// The toggle's action runs after the button has flipped its state, so onPickColorClicked
		// reads the new state.
		m_PickColorButton = createPickerButton(new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				onPickColorClicked();
			}
		});

		selPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		selPanel.add(Box.createHorizontalGlue());
		selPanel.add(m_PickColorButton);
		selPanel.add(Box.createHorizontalStrut(2));
		selPanel.add(selShadeTitle);
		selPanel.add(Box.createHorizontalStrut(2));
		selPanel.add(m_SelectedCellPanel);
		selPanel.add(Box.createHorizontalGlue());

		panel.add(barPanel);
		panel.add(Box.createVerticalStrut(2));
		panel.add(selPanel);
		
		m_MainPanel.setOpaque(false);
		m_MainPanel.add(panel);
		
		// Highlights the first cell and fills the lower panel, now that both exist.
		setSelectedItem(0);
		
		// Built here so the menu exists before the first right-click, which rebuilds it anyway.
		createShadesMenu();
	}
	public JPanel getMainPanel() {
		return m_MainPanel;
	}
	
	/**
	 * Returns the table color or, after onPickColor, the picked color.
	 */
	public Color getSelectedColor() {
		return m_SelectedCell.color;
	}
	
	/**
	 * Does nothing without a listener. Otherwise it sends a copy of the item inside a
	 * ColorSelectionAction of type ON_COLOR_SELECTED, which becomes the event's source, so the
	 * listener must cast getSource(). Delivery is deferred to the event thread, and the listener
	 * is read again at that point, so one that was set to null in the meantime receives nothing.
	 */
	public void onColorSelected(ColorItem colorItem) {
		if(m_ChangeListener != null) {
			ColorItem ci = new ColorItem(colorItem);
			ColorSelectionAction act = new ColorSelectionAction();
			act.actionType = ColorSelectionAction.ON_COLOR_SELECTED;
			act.value = ci;
			final ChangeEvent e = new ChangeEvent(act);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {

					if(m_ChangeListener != null) {
						m_ChangeListener.stateChanged(e);
					}
				}
			});
		}
	}
	
	/**
	 * Moves the view left by addx pixels, or right for negative values, clamped to
	 * 0..viewWidth-extentWidth. For example, at 100 with addx 25 the view goes to 75; at 10 it
	 * stops at 0.
	 */
	public void onScroll(int addx) {
		Point pt = new Point(m_ScrollPane.getViewport().getViewPosition());
		pt.x -= addx;
		if(pt.x < 0)
			pt.x = 0;
		int maxX = (int)(m_ScrollPane.getViewport().getViewSize().getWidth() - m_ScrollPane.getViewport().getExtentSize().getWidth());
		if(pt.x > maxX)
			pt.x = maxX;
		m_ScrollPane.getViewport().setViewPosition(pt);
	}
	/**
	 * Registers one adapter as mouse, motion and wheel listener on the given pane; it tracks drags
	 * in screen coordinates, so moving the view under the pointer does not distort the next delta.
	 */
	public void createScrollSupport(JScrollPane scrollPane) {
		MouseAdapter ma = new MouseAdapter() {
			Point clickpoint;
			@Override
			public void mousePressed(MouseEvent e) {
				Point pt = new Point(e.getPoint());
				SwingUtilities.convertPointToScreen(pt, (Component)e.getSource());
				clickpoint = pt;
			}
			@Override
			public void mouseDragged(MouseEvent e) {
				if(m_ScrollPane == null)
					return;
				if(clickpoint == null)
					clickpoint = new Point(e.getPoint());
				Point pt = e.getPoint();
				SwingUtilities.convertPointToScreen(pt, (Component)e.getSource());
				// When the pointer moves right by dx, onScroll(dx) moves the view left by the same
				// amount, so the content follows the pointer; going from 300 to 310 on screen
				// lowers the view position by 10.
				int dx = pt.x - clickpoint.x;
				onScroll(dx);
				// Each step measures from the previous drag position, not from the press.
				clickpoint = new Point(pt);
			}
			@Override
			public void mouseClicked(MouseEvent e) {
			}
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Each wheel notch scrolls one pixel, and a positive rotation moves the view
				// toward the start.
				int dx = e.getWheelRotation();
				onScroll(dx);
			}
		};
		try {
			scrollPane.addMouseMotionListener(ma);
		}
		catch(Throwable th) {
		}
		scrollPane.addMouseListener(ma);
		scrollPane.addMouseWheelListener(ma);
	}
	
	/**
	 * Creates an image with a custom arrangement of color cells. 
	 * @param colorSet The array of ColorItem objects describing the colors.
	 * @return The image with the color cells.
	 */
	public static BufferedImage createColorSheet(ColorItem[] colorSet) {
		// Lays the items out left to right, top to bottom, in a 5×5 grid of 40-pixel tiles spaced
		// 42 apart, giving a 210×210 image. The 2-pixel gaps and unused tiles stay black, the
		// initial value of a TYPE_INT_RGB image, and items past the 25th are ignored. With 21
		// items, rows 0-3 are full and row 4 has one tile.
		BufferedImage img;
		int rows = 5;
		int cols = 5;
		int step = 42;
		int ow = 40;
		int oh = 40;
		
		int cc = 0;
		img = new BufferedImage(step*cols, step*rows, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for(int row=0; row<rows; row++) {
			for(int col=0; col<cols; col++) {
				// Ends only the inner loop; each later row meets the same test at its first column
				// and draws nothing.
				if(cc > colorSet.length-1)
					break;
				int y = row * step;
				int x = col * step;
				ColorItem ci = colorSet[cc++];
				String title = ci.title;
				BufferedImage imgTemp = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
				Graphics2D g2 = imgTemp.createGraphics();
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2.setColor(ci.color);
				g2.fillRect(0, 0, imgTemp.getWidth(), imgTemp.getHeight());
				g2.setFont(g2.getFont().deriveFont(10.0f));
				g2.setColor(Color.BLACK);
				int sx = 2;
				int sy = 20;
				// The title is drawn at (2, 20) in 10-point black.
				g2.drawString(title, sx, sy);
				g2.dispose();
				g.drawImage(imgTemp, x, y, null);
			}
		}
		g.dispose();
		return img;
	}
	/**
	 * Discards and rebuilds the popup on each call. Every entry shows a 20×20 swatch, and the
	 * entry at m_SelectedIndex gets a 1-pixel gray frame and a light gray background. Choosing an
	 * entry selects and notifies exactly as a left click on the cell does.
	 */
	private void createShadesMenu() {
		m_PopupMenu = new JPopupMenu();
		int i=0;
		for(ColorItem ci : m_Colors) {
			final int ind = i;
			int selected = 0;
			if(i == m_SelectedIndex)
				selected = 1;
			JMenuItem mi = new JMenuItem(ResImg.L_TOOTH_SHADE+": "+ci.title);
			mi.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					setSelectedItem(ind);
					onColorSelected(ci);
				}
			});
			BufferedImage icon = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = icon.createGraphics();
			if(selected == 1) {
				g.setColor(Color.GRAY);
				g.fillRect(0, 0, icon.getWidth(), icon.getHeight());
				g.setColor(ci.color);
				g.fillRect(1, 1, icon.getWidth()-2, icon.getHeight()-2);
				mi.setBackground(Color.LIGHT_GRAY);
				mi.setForeground(Color.BLACK);
			}
			else {
				g.setColor(ci.color);
				g.fillRect(0, 0, icon.getWidth(), icon.getHeight());
			}
			g.dispose();
			mi.setIcon(new ImageIcon(icon));
			m_PopupMenu.add(mi);
			i++;
		}
	}
	/**
	 * Standalone demo that shows the stripe in a 140×100 light gray panel, in a frame that exits
	 * on close.
	 */
	public static void main(String[] args) {
		
		JPanel panel = new JPanel();
		panel.setBackground(Color.LIGHT_GRAY);
		panel.setMinimumSize(new Dimension(140, 100));
		panel.setPreferredSize(new Dimension(140, 100));
		panel.setSize(new Dimension(140, 100));
		
		ColorSelectionStripe r = new ColorSelectionStripe();
		panel.add(r.getMainPanel());
		
		JFrame f = new JFrame("ColorSelectionStripe test");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.getContentPane().add(panel, BorderLayout.CENTER);
		
		f.pack();
		f.setVisible(true);
		
	}
	/**
	 * Applies a color picked from the device.  
	 * @param c The color to be applied.
	 */
	public void onPickColor(Color c) {
		// The picked color becomes the current selection, while m_SelectedIndex and the stripe
		// highlight stay as they were; the lower panel shows the color with an empty title.
		// create() must have run, because the toggle is used below.
		System.out.println("ColorSelectionStripe::onPickColor " + 
							c.getRed() + "," + c.getGreen() + "," + c.getBlue());
		m_PickColor = new ColorItem(c, "Picked Color");
		m_SelectedCell = m_PickColor;
		if(m_SelectedCellPanel != null) {
			m_SelectedCellPanel.setTitle("");
			m_SelectedCellPanel.setColor(m_PickColor.color);
			System.out.println("setSelectedItem: " + m_SelectedCellPanel.getTitle() + "," + 
					m_SelectedCellPanel.getColor());
		}
		// Turns the toggle off, ending picking mode before the listener is notified.
		m_PickColorButton.setSelected(false);
		onColorSelected(m_PickColor);
	}

	public void setComponent(Component c) {
		
	}
	
	/**
	 * Cached so that getPickColorListener hands out one shared instance.
	 */
	ActionListener m_PickColorListener;
	/**
	 * Creates and returns the ActionListener which receives the picked color. 
	 * The RGB value of the color is passed in the event's modifiers. 
	 * @return The ActionListener for the picked color.
	 */
	public ActionListener getPickColorListener() {
		// Created on first use. The RGB value arrives packed in the modifiers: new Color(int)
		// reads bits 16-23 as red, 8-15 as green and 0-7 as blue, with alpha 255, so 0xFF8040
		// gives (255,128,64). The work is queued with invokeLater so that onPickColor runs on the
		// event thread whatever thread fired the event.
		if(m_PickColorListener == null) {
            m_PickColorListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	int mod = e.getModifiers();
                    SwingUtilities.invokeLater(new Runnable() {
          			  public void run() {
          				 onPickColor(new Color(mod));
          		} } );	
                }
            };			
		}
		return m_PickColorListener;
	}
	
	public void onPickColorClicked() {
		ColorSelectionAction act = new ColorSelectionAction();
		// Picking mode removes the highlight from the stripe cell while m_SelectedIndex keeps its
		// value. Turning picking mode off restores the highlight and sends no event.
		if(m_SelectedIndex > -1 && m_SelectedIndex < m_Cells.length) {
			CellPanel p = (CellPanel)m_Cells[m_SelectedIndex];
			p.setSelected(!m_PickColorButton.isSelected());
		}
		if(!m_PickColorButton.isSelected())
			return;
		// Only switching picking on sends an event, of type ON_PICKCOLOR_BUTTON_ON with a null
		// value, queued for the event thread.
		act.actionType = ColorSelectionAction.ON_PICKCOLOR_BUTTON_ON;
		final ChangeEvent e = new ChangeEvent(act);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if(m_ChangeListener != null) {
					m_ChangeListener.stateChanged(e);
				}
			}
		});
	}


	/**
	 * Builds the picker toggle from three icons; the hover icon falls back to the selected icon
	 * when its own image does not load. The size is fixed to the normal icon's pixel size, so that
	 * icon must load.
	 */
	public JToggleButton createPickerButton(Action action) {
		ImageIcon icon = ResImg.loadIcon("color_picker-20B.png");
		ImageIcon iconS = ResImg.loadIcon("color_picker-20B_s.png");
		ImageIcon iconH = ResImg.loadIcon("color_picker-20B_h.png");
	    JToggleButton pb = new JToggleButton(action);
	    pb.setIcon(icon);
	    pb.setSelectedIcon(iconS);
	    pb.setPressedIcon(iconS);
	    if(iconH != null)
	    	pb.setRolloverIcon(iconH);
	    else
	    	pb.setRolloverIcon(iconS);
	    pb.setRolloverSelectedIcon(iconS);
	    pb.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
	    Image img = icon.getImage();
	    int w = img.getWidth(null);
	    int h = img.getHeight(null);
	    pb.setMinimumSize(new Dimension(w, h));
	    pb.setPreferredSize(new Dimension(w, h));
	    pb.setMaximumSize(new Dimension(w, h));
	    return pb;
	  }

	
	/**
	 * Payload used as the ChangeEvent source: actionType is ON_COLOR_SELECTED with a ColorItem
	 * copy in value, or ON_PICKCOLOR_BUTTON_ON with value left null.
	 */
	final class ColorSelectionAction {
		public int actionType;
		public Object value;
		static final int ON_COLOR_SELECTED = 1;
		static final int ON_PICKCOLOR_BUTTON_ON = 2;
	};
	
	private ColorItem[] m_Colors;
	/**
	 * Holds CellPanel instances under the JPanel type; setSelectedItem and onPickColorClicked cast
	 * them back.
	 */
	private JPanel[] m_Cells;

	private JScrollPane m_ScrollPane;
	private Dimension m_CellSize = new Dimension(25, 25);				// Color Cell size
	private ColorItem m_SelectedCell = null;							// Currently selected Color Cell 
	private ChangeListener m_ChangeListener;							// ChangeListener object. Notifies when a new cell was selected
	private Font m_Font;												// Generic font used by the class
	private int m_SelectedIndex = 0;									// Index of the selected cell in the ColorSet
	private CellPanel m_SelectedCellPanel;								// The panel of the selected cell displayed below the stripe.
	private JPopupMenu m_PopupMenu;										// Popup Menu used to access the available shades.
	private ColorItem m_PickColor;										// An ad-hoc color picked from the device
	private JToggleButton m_PickColorButton;
	private JPanel m_MainPanel;											// Main panel of the color selection stripe

	/**
	 * Shared by all instances and filled on first use by getShadeNamebyColor from createColorSet.
	 */
	static ColorItem[] STANDARD_COLORS = null;
	
	/**
	 * Plain mutable entry with public fields; it defines no equality, so lookups compare the RGB
	 * values directly.
	 */
	public static class ColorItem {
		public int id = 0;
		public Color color;
		public String title;
		
		public ColorItem() {
			
		}
		
		public ColorItem(int r, int g, int b, String title) {
			this.id = 0;;
			this.color = new Color(r, g, b);
			this.title = title;
		}
		public ColorItem(int id, int r, int g, int b, String title) {
			this.id = id;
			this.color = new Color(r, g, b);
			this.title = title;
		}
		
		/**
		 * Copy constructor: a null argument leaves every field at its default, and the color is
		 * rebuilt from red, green and blue, so the copy is opaque.
		 */
		public ColorItem(ColorItem ci) {
			if(ci != null) {
				id = ci.id;
				title = new String(ci.title);
				if(ci.color != null) {
					this.color = new Color(ci.color.getRed(), ci.color.getGreen(), ci.color.getBlue());
				}
			}
		}
		
		/**
		 * Likewise drops the argument's alpha.
		 */
		public ColorItem(Color color, String title) {
			this.id = 0;;
			this.color = new Color(color.getRed(), color.getGreen(), color.getBlue());
			this.title = title;
		}
		
		/**
		 * The components are fractions from 0.0 to 1.0; Color throws IllegalArgumentException for
		 * values outside that range.
		 */
		public ColorItem(int id, double r, double g, double b, String title) {
			this.id = 0;;
			this.color = new Color((float)r, (float)g, (float)b);
			this.title = title;
		}
	}
}
