/*
 * Paints table headers with a fixed height of 23 pixels. First a gradient image is stretched
 * behind the whole header. Then each view column is drawn from left to right, with l_nX holding
 * the running left edge. A column whose header renderer has an icon gets a second gradient and the
 * icon at its right edge. Each column gets a raised 3D box and its bold model column name, which
 * is shortened with "..." to fit the width left after padding and any icon.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import cyrerex.icons.Icons;

/**
	<p>Title: RomexisTableHeaderUI</p>
	<p>Description: Romexis TableHeader User Interface</p>
*/

public class RomexisTableHeaderUI extends BasicTableHeaderUI
{
	/**
	 * Both images are loaded once when the class is initialised and may be null, so paint checks
	 * each before drawing it.
	 */
	private static Image gradient1Image = ImageFactory.loadImage(Icons.class, "grad1.png");
	private static Image gradient2Image = ImageFactory.loadImage(Icons.class, "grad2.png");

	public RomexisTableHeaderUI()
	{
		super();
	}

  // Returns an instance of the UI delegate for the specified component.
  public static ComponentUI createUI(JComponent l_Component)
  {
		RomexisLookAndFeel.setFont(l_Component);

		return new RomexisTableHeaderUI();
  }

  // Fixed header height
  public Dimension getPreferredSize(JComponent l_Component)
  {
		Dimension l_Dim = super.getPreferredSize(l_Component);
		// Only the height is overridden, whatever the font; the width still comes from the
		// superclass.
		l_Dim.height = 23;
		return l_Dim;
  }
  
  // Painting...
  public void paint(Graphics g, JComponent l_Component)
	{
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
    JTableHeader l_Header = (JTableHeader)l_Component;
    JTable l_Table = l_Header.getTable();
    TableModel l_Model = l_Table.getModel();
    TableColumnModel l_Columns = l_Table.getColumnModel();
    TableColumn l_Column = null;

		if (gradient1Image != null) {
  		// Inset by one pixel on the left and top, and stretched to the component size.
  		g.drawImage(gradient1Image, 1, 1, l_Component.getWidth() - 1, l_Component.getHeight() - 1, l_Component.getBackground(), null);
		}

		// Iterates view columns; each name is looked up through the column's model index.
		int l_nColCount = l_Columns.getColumnCount();
		int l_nX = 0;


		for (int l_nIndex = 0; l_nIndex < l_nColCount; l_nIndex++) {
			Object l_Obj = null;

			try {
				// A column that cannot be fetched from the column model is skipped and adds
				// no width to l_nX.
				l_Column = l_Columns.getColumn(l_nIndex);
			} catch (Exception l_E)	{
				continue;
			}

			// Breite der Spalte...
			int l_nWidth = l_Column.getWidth();
			// Stays zero unless an icon image is drawn, so a column without an icon gets the full
			// width for its name.
			int l_nIconWidth = 0;

      // Renderer ...
      TableCellRenderer l_Renderer = l_Column.getHeaderRenderer();
      if (l_Renderer != null) {
        // Multiline String zerlegen...				
				JLabel l_Label = (JLabel)l_Renderer;
				String l_Str = l_Label.getText();

        StringReader l_Sr = new StringReader(l_Str);
        BufferedReader l_Br = new BufferedReader(l_Sr);
        String l_Line;
        // Each line of the renderer label's text becomes one list entry.
        Vector l_Vec = new Vector();

        try {
          while ((l_Line = l_Br.readLine()) != null) {
	          l_Vec.addElement(l_Line);
          }
        } catch (IOException l_E) {
	        l_E.printStackTrace(System.out);
        }

        JList l_List = new JList(l_Vec);
        l_List.paint(g);


				ImageIcon l_Icon = ((ImageIcon)(((JLabel)l_Renderer).getIcon()));
				if (l_Icon != null) {
					if (gradient2Image != null) {
				  	g.drawImage(gradient2Image, l_nX, 1, l_nWidth - 1, l_Component.getHeight() - 1, l_Component.getBackground(), null);
				  }
					
					
					Image l_Img = l_Icon.getImage();
					if (l_Img != null)	{
						// The icon is right-aligned 4 px inside the column and centred vertically;
						// for example, at l_nX 0, width 100 and a 16 px icon, it is drawn at x 80.
						g.drawImage(l_Img, l_nX + l_nWidth - l_Icon.getIconWidth() - 4, (l_Component.getHeight() / 2 - l_Icon.getIconHeight() / 2), null);
						l_nIconWidth = l_Icon.getIconWidth();
					}
				}

			}

			g.setColor(Color.LIGHT_GRAY);
			// Width minus one keeps each box inside its own column.
			g.draw3DRect(l_nX, 0, l_nWidth - 1, l_Component.getHeight() - 1, true);
			g.setColor(Color.BLACK);


      // Namen der Spalte...
      // Wenn der Spaltenname nicht leer
			String l_Name = l_Model.getColumnName(l_Column.getModelIndex());
			if (l_Name != null && l_Name.length() > 0) {				

				int l_nStrWidth = g.getFontMetrics().stringWidth(l_Name);

				// Shorten the name until it fits, then append "..."
				if (l_nStrWidth > (l_nWidth - 5 -l_nIconWidth)) {
					do {
						l_Name = l_Name.substring(0, l_Name.length() - 1);
						l_nStrWidth = g.getFontMetrics().stringWidth(l_Name + "...");
					} while ((l_Name.length() > 1) && l_nStrWidth > (l_nWidth - 5 - l_nIconWidth));

					l_Name += "...";					
				}
				
				g.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
      	// Baseline at half the height plus 4 px places the text near the vertical centre.
      	g.drawString(l_Name, l_nX + 2, l_Component.getHeight() / 2 + 4);
			}

      // Advances even when the name is empty, so later columns keep their positions.
      l_nX += l_nWidth;
		}
	}
}
