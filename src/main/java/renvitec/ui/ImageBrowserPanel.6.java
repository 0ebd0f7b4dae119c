package renvitec.ui;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.ImgPropertiesDlg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import sellemex.types.CDecodedImage;

/*****************************************************************************************************************************
 * Image browser panel
******************************************************************************************************************************/
public class ImageBrowserPanel extends JPanel
{
	
	Rectangle imagerects[][] = new Rectangle[5][];

	int m_PopX, m_PopY;
	public int m_ManPopX, m_ManPopY;
	
	String[] catnames = catnames1;
	boolean showProperties = true;
	
	JScrollPane m_ImagePanelScroll;

	IRxApplication m_App;

	RxDialog m_PropertiesDialog;
	
	// Properties panel label with text
	JLabel m_PropertiesLabel;
	JLabel m_PropertiesLabel1;
	JLabel m_PropertiesLabel2;
	JLabel m_PropertiesLabel3;
	JPanel m_PropertiesPanel;
	JPanel m_FileInfoPanel;
	JPanel m_XRayPropertiesPanel;

	/* =========================================================================================================================
	 * Show or update the image properties dialog for an image of the browser
	 *  @param index index of the image in its category
	 *  @param cat category index
	 *  @param firstclick unused
	 * =========================================================================================================================*/
    private void setPropertiesWindow(int index, int cat, boolean firstclick)
    {
    	// Once the user cancels the dialog, properties are not shown again until this flag is
    	// reset.
    	if( !showProperties )
    		return;
    	
		ArrayList<CDecodedImage>[] pics=getPics();
    	// Out-of-range indices return quietly; cat itself must be a valid index into the array
    	// returned by getPics.
    	if( index >= pics[cat].size() )
    		return;
    	
    	CDecodedImage pic=pics[cat].get(index);
		
		// Operator fallback chain: the image info operator, then integer attribute 23 of the
		// image, then the image info updater, each used only when the previous value is below 1.
		int op = pic.getImageInfo().getOperatorID();
		if( op < 1 )
		{
			op = pic.getCImage().getIntAttrib(23);
			if( op < 1 )
			{
				op = pic.getImageInfo().getUpdatedBy();
			}
		}
		
		int dateu = pic.getCImage().getUpdatedDate();
		int timeu = pic.getCImage().getUpdatedTime();
		int operu = pic.getCImage().getUpdatedBy();
		
		String[] sources = new String[] { " ", ResBase.L_PM_SENSOR, ResBase.L_PM_CAMERA, ResBase.L_IMPORTED, ResBase.L_CR_SCANNER, ResBase.L_TWAIN, ResBase.L_DICOM, "ProFace", "Ceph Module" };
		String source = "";
		// An image source index past the end of the table leaves the source text empty rather than
		// throwing.
		if( pic.getImageInfo().getImageSource() < sources.length )
			source = sources[pic.getImageInfo().getImageSource()];
		
		String date = RxTimeTools.formatDate( pic.getImageInfo().getImageDate() );
		String time = RxTimeTools.formatTime( pic.getImageInfo().getImageTime() );
		String dateS = RxTimeTools.formatDate( dateu );
		String timeS = RxTimeTools.formatTime( timeu );
		
		String category = "";
		// The same guard applies to categories: an unknown category index shows an empty name.
		if( cat < catnames.length )
			category =  catnames[cat];
		
		String propertyName = "";
		
	    String[] labels = { ResImg.L_PIXEL_SIZE, ResImg.L_BITS_PER_PIXEL, RxText.L_WIDTH, RxText.L_HEIGHT, ResImg.L_IMAGE_FORMAT };
	    String[] values = new String[labels.length];
		values[0] = "" + pic.getImageInfo().getPixelSize();
		int w = pic.getCImage().getIntAttrib(600);
		int h = pic.getCImage().getIntAttrib(601);
		// For thumbnails, bit depth comes from the image info and the size from attributes
		// 600/601, shown as "-" when not positive; for full images the decoded values are used.
		if( pic.getCImage().isThumbnail() )
		{
			values[1] = "" + pic.getImageInfo().getBitDepth();
			values[2] = "" + (w > 0 ? Integer.valueOf(w) : "-");
			values[3] = "" + (h > 0 ? Integer.valueOf(h) : "-");
		}
		else
		{
			values[1] = "" + pic.getBitsPerPixel();
			values[2] = "" + pic.getWidth();
			values[3] = "" + pic.getHeight();
		}
		values[4] = "" + pic.getImageInfo().getImageFormat();

	    JLabel[] keys = new JLabel[values.length];
	    JLabel[] vals = new JLabel[values.length];
	    JPanel propPanel = new JPanel();
	    propPanel.setLayout(new BoxLayout(propPanel, BoxLayout.Y_AXIS));
		propPanel.setOpaque(false);
	    for (int i = 0; i < values.length; i++) {
	    	keys[i] = new JLabel(labels[i]);	
	    	vals[i] = new JLabel(values[i]);	
		    PanelFactory.setDockedLookAndFeel(keys[i]);
		    PanelFactory.setDockedLookAndFeel(vals[i]);
	    	keys[i].setForeground(Color.GRAY);
	    	vals[i].setForeground(Color.GRAY);
	        JPanel p = new JPanel();
	        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
	        p.setOpaque(false);
	        p.add(keys[i]);
	        p.add(Box.createHorizontalStrut(8));
	        p.add(vals[i]);
	        propPanel.add(p);
	        propPanel.add(Box.createVerticalStrut(2));
	    }
	    LayoutTools.makeSameSize(keys, (short) 1);
	    LayoutTools.makeSameSize(vals, (short) 1);
		
	    String[] xRayLabels = { ResImg.L_XRAY_SERIAL_NUMBER, ResImg.L_XRAY_VOLTAGE, ResImg.L_XRAY_CURRENT, ResImg.L_XRAY_EXP_TIME, ResImg.L_XRAY_DAP };
	    String[] xRayVals = ImgPropertiesDlg.getXRayParms(pic.getCImage());

	    JLabel[] xRayKeys = new JLabel[xRayVals.length];
	    JLabel[] xRayVal = new JLabel[xRayVals.length];
	    JPanel xRayPanel = new JPanel();
	    xRayPanel.setLayout(new BoxLayout(xRayPanel, BoxLayout.Y_AXIS));
	    xRayPanel.setOpaque(false);
	    // The loop bound is fixed at 5 to match xRayLabels, so getXRayParms must return at least
	    // five values or this throws.
	    for (int i = 0; i < 5; i++) 
	    {
	    	xRayKeys[i] = new JLabel(xRayLabels[i]);	
	    	xRayVal[i] = new JLabel(xRayVals[i]);	
		    PanelFactory.setDockedLookAndFeel(xRayKeys[i]);
		    PanelFactory.setDockedLookAndFeel(xRayVal[i]);
	    	xRayKeys[i].setForeground(Color.GRAY);
	    	xRayVal[i].setForeground(Color.GRAY);
	        JPanel p = new JPanel();
	        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
	        p.setOpaque(false);
	        p.add(xRayKeys[i]);
	        p.add(Box.createHorizontalStrut(8));
	        p.add(xRayVal[i]);
	        xRayPanel.add(p);
	        xRayPanel.add(Box.createVerticalStrut(2));
	    }
	    LayoutTools.makeSameSize(xRayKeys, (short) 1);
	    LayoutTools.makeSameSize(xRayVal, (short) 1);
	    
		// skip images scrolled out above the viewport
	    if( imagerects == null || imagerects[cat] == null || index >= imagerects[cat].length )
	    	;
	    else 
			if( m_ImagePanelScroll.getViewport().getViewPosition().y <= imagerects[cat][index].y + imagerects[cat][index].height )
				;
			else
				return;
	    	
		// str0 is used when the dialog is built and str1 when it is updated; both currently hold
		// the same text.
		String str0 = category + " " + ResImg.L_BROWSER_COUNT_IMAGE + ", " + source;
		String str1 = category + " " + ResImg.L_BROWSER_COUNT_IMAGE + ", " + source;
		String str2 = date + " " + time + " " + getPersonName(op);
		// The "last updated" line stays blank when the image has no update date.
		String str3 = dateu != 0 ?  dateS + " " + timeS + " " + getPersonName(operu) : "";
		
		// The height of a new Dimension is 0, so this always evaluates to -40, placing the popup
		// 40 pixels above the viewport origin.
		int wY = - new Dimension().height - 40;
		m_PopX = m_ImagePanelScroll.getViewport().getViewPosition().x;
		m_PopY = m_ImagePanelScroll.getViewport().getViewPosition().y + wY;
		Point pos = new Point(m_PopX, m_PopY);
		SwingUtilities.convertPointToScreen(pos, this);
		
		Point m = m_App.getMainFrame().getLocationOnScreen(); 
		// If the popup would start above the main frame's top edge, push it down by the overshoot
		// plus two 40-pixel margins; for example, pos.y 90 with the frame at 100 moves the popup
		// down by 10 + 80 = 90.
		if( pos.y < m.y )
		{
			int diff = m.y - pos.y;
			m_PopY += diff + 40 + 40;
			pos.y += diff + 40 + 40;
		}
		
		if (showProperties) 
		{
			boolean init = false;
			if (m_PropertiesDialog == null)
			{
				init = true;
				// The dialog is modeless and built once, then reused; later calls only refresh its
				// labels, icon and tables.
				m_PropertiesDialog = new RxDialog(m_App.getMainFrame(), ResBase.L_IMAGE_PROPERTIES, false, false, true){
			    	@Override
					protected int getHelpCode()
					{
				    	return 520;
					}
					@Override
					public void onOK()
					{
						// onOK stores the dialog position and drops the reference so the next
						// click builds a fresh dialog; onCancel also turns showProperties off, so
						// no further dialog opens from this panel.
						m_PopX = getLocationOnScreen().x;
						m_PopY = getLocationOnScreen().y;
						m_ManPopX = m_PropertiesDialog.getLocation().x;
						m_ManPopY = m_PropertiesDialog.getLocation().y;
						m_PropertiesDialog = null;
						dispose();
					}
					public void onCancel()
					{
						m_ManPopX = m_PropertiesDialog.getLocation().x;
						m_ManPopY = m_PropertiesDialog.getLocation().y;
						m_PropertiesDialog = null;
						showProperties = false;
						dispose();
					}
				};
				m_PropertiesDialog.setResizable(false);
				// The dialog does not take focus, so clicking through images keeps keyboard focus
				// in the browser.
				m_PropertiesDialog.setFocusable(false);
				m_PropertiesDialog.setFocusableWindowState(false);
				
				JPanel panel = new JPanel();
				panel.setOpaque(false);
				panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
				panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
				panel.setAlignmentX(LEFT_ALIGNMENT);
				panel.setAlignmentY(TOP_ALIGNMENT);
				m_PropertiesDialog.m_OutermostPanel.add(panel);

				JPanel panelText = new JPanel();
				panelText.setOpaque(false);
				panelText.setLayout(new BoxLayout(panelText, BoxLayout.Y_AXIS));
				panelText.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));

				JPanel pp1 = new JPanel();
				pp1.setOpaque(false);
				pp1.setLayout(new BoxLayout(pp1, BoxLayout.X_AXIS));
				
				m_PropertiesLabel = new JLabel();
				m_PropertiesLabel.setOpaque(false);
				m_PropertiesLabel.setForeground(Color.WHITE);
				
				JPanel imgPanel = new JPanel();
				imgPanel.setOpaque(false);
				imgPanel.setLayout(new BoxLayout(imgPanel, BoxLayout.Y_AXIS));
				imgPanel.add(m_PropertiesLabel);
				imgPanel.add(Box.createVerticalGlue());
				panel.add(imgPanel);
				panel.add(Box.createHorizontalStrut(8));
				
				panel.add(panelText);

				m_PropertiesLabel1 = new JLabel(str0);
				m_PropertiesLabel1.setOpaque(false);
				m_PropertiesLabel1.setForeground(Color.GRAY);
				m_PropertiesLabel1.setFont(m_PropertiesLabel1.getFont().deriveFont(Font.BOLD));
				pp1.add(m_PropertiesLabel1);
				
				pp1.add(Box.createHorizontalGlue());
				panelText.add(pp1);
				
				JPanel pp2 = new JPanel();
				pp2.setOpaque(false);
				pp2.setLayout(new BoxLayout(pp2, BoxLayout.X_AXIS));
				
				JLabel label1 = new JLabel(ResBase.L_EXPOSURE_DATE);
				label1.setFont(label1.getFont().deriveFont(Font.BOLD));
				label1.setOpaque(false);
				label1.setForeground(Color.WHITE);
				m_PropertiesLabel2 = new JLabel(str2);
				m_PropertiesLabel2.setOpaque(false);
				m_PropertiesLabel2.setForeground(Color.GRAY);
				m_PropertiesLabel2.setFont(m_PropertiesLabel2.getFont().deriveFont(Font.BOLD));
				pp2.add(label1);
				pp2.add(Box.createHorizontalStrut(8));
				pp2.add(m_PropertiesLabel2);
				
				pp2.add(Box.createHorizontalGlue());
				panelText.add(Box.createVerticalStrut(8));
				panelText.add(pp2);
				panelText.add(Box.createVerticalStrut(2));

				JPanel pp3 = new JPanel();
				pp3.setOpaque(false);
				pp3.setLayout(new BoxLayout(pp3, BoxLayout.X_AXIS));
				
				JLabel label2 = new JLabel(ResImg.L_BROWSER_LAST_UPDATED);
				label2.setFont(label2.getFont().deriveFont(Font.BOLD));
				label2.setOpaque(false);
				label2.setForeground(Color.WHITE);
				m_PropertiesLabel3 = new JLabel(str3);
				m_PropertiesLabel3.setOpaque(false);
				m_PropertiesLabel3.setForeground(Color.GRAY);
				m_PropertiesLabel3.setFont(m_PropertiesLabel3.getFont().deriveFont(Font.BOLD));
				pp3.add(label2);
				pp3.add(Box.createHorizontalStrut(8));
				pp3.add(m_PropertiesLabel3);
				
				pp3.add(Box.createHorizontalGlue());
				// Giving both row captions the same size lines up the values of the exposure and
				// last-updated rows.
				JComponent[] cps = new JComponent[] {label1, label2};
			    LayoutTools.makeSameSize(cps, (short) 1);
				panelText.add(pp3);

				m_PropertiesPanel = new JPanel();
				m_PropertiesPanel.setOpaque(false);
				m_PropertiesPanel.setLayout(new BoxLayout(m_PropertiesPanel, BoxLayout.X_AXIS));
				panelText.add(Box.createVerticalStrut(8));
				panelText.add(m_PropertiesPanel);

				m_FileInfoPanel = new JPanel();
				m_FileInfoPanel.setOpaque(false);
				m_FileInfoPanel.setLayout(new BoxLayout(m_FileInfoPanel, BoxLayout.Y_AXIS));

				m_XRayPropertiesPanel = new JPanel();
				m_XRayPropertiesPanel.setOpaque(false);
				m_XRayPropertiesPanel.setLayout(new BoxLayout(m_XRayPropertiesPanel, BoxLayout.Y_AXIS));
		
				m_PropertiesPanel.add(m_FileInfoPanel);
				m_PropertiesPanel.add(Box.createHorizontalStrut(8));
				m_PropertiesPanel.add(m_XRayPropertiesPanel);
				m_PropertiesPanel.add(Box.createHorizontalGlue());

				JLabel label3 = new JLabel(ResBase.L_FILE_INFO);
				label3.setOpaque(false);
				label3.setForeground(Color.WHITE);
				label3.setFont(label3.getFont().deriveFont(Font.BOLD));

				JPanel p1 = new JPanel();
				p1.setOpaque(false);
				p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
				
				p1.add(label3);
				p1.add(Box.createHorizontalGlue());
				m_FileInfoPanel.add(p1);

				m_FileInfoPanel.add(Box.createVerticalStrut(2));
				m_FileInfoPanel.add(propPanel);

				JLabel label4 = new JLabel(ResBase.L_XRAY_PARAMETERS);
				label4.setOpaque(false);
				label4.setForeground(Color.WHITE);
				label4.setFont(label3.getFont().deriveFont(Font.BOLD));
				JPanel p2 = new JPanel();
				p2.setOpaque(false);
				p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
				
				p2.add(label4);
				p2.add(Box.createHorizontalGlue());
				m_XRayPropertiesPanel.add(p2);
				
				m_XRayPropertiesPanel.add(Box.createVerticalStrut(2));
				m_XRayPropertiesPanel.add(xRayPanel);

				ImageIcon img = getIconImage(pic);
				m_PropertiesLabel.setIcon(img);
				m_PropertiesLabel.setVerticalTextPosition(JLabel.TOP);
				m_PropertiesLabel.setIconTextGap(8);
				
				m_PropertiesDialog.pack();
				
				// Close the dialog once the panel's hierarchy changes, remembering its position
				this.addHierarchyListener(new HierarchyListener(){
					public void hierarchyChanged(HierarchyEvent arg0)
					{
						// The listener is attached only when the dialog is first built and removes
						// itself after one event, so the dialog's position is saved and the dialog
						// is closed the first time the panel is moved, shown or hidden.
						if( m_PropertiesDialog != null )
						{
							m_ManPopX = m_PropertiesDialog.getLocation().x;
							m_ManPopY = m_PropertiesDialog.getLocation().y;
							// Disposal is deferred to the event queue and the null check is
							// repeated, because onOK or onCancel may already have cleared the
							// dialog by the time this runs.
							SwingUtilities.invokeLater(new Runnable(){
								public void run()
								{
									if( m_PropertiesDialog != null )
									{
										m_PropertiesDialog.dispose();
										m_PropertiesDialog = null;
									}
								}});
						}
						ImageBrowserPanel.this.removeHierarchyListener( this );
					}});
			}
			else
			{
				m_PropertiesLabel1.setText(str1);
				m_PropertiesLabel2.setText(str2);
				m_PropertiesLabel3.setText(str3);
				ImageIcon img = getIconImage(pic);
				m_PropertiesLabel.setIcon(img);
				// Index 2 is the content panel added after the header row (0) and the vertical
				// strut (1), so replacing it swaps only the per-image table; changing the build
				// order below would break this.
				m_FileInfoPanel.remove(2);
				m_FileInfoPanel.add(propPanel);
				// Same layout as the file info panel: header row, strut, then the parameter table
				// at index 2.
				m_XRayPropertiesPanel.remove(2);
				m_XRayPropertiesPanel.add(xRayPanel);
				m_PropertiesDialog.pack();
			}
			
			if (init)
			{
				// A remembered position of exactly (0,0) counts as "never moved by the user", so a
				// dialog dragged to the top-left corner falls back to the computed position next
				// time.
				if( m_ManPopX == 0 && m_ManPopY == 0 )
					m_PropertiesDialog.setLocation(pos.x, pos.y - 40);
				else
					m_PropertiesDialog.setLocation(m_ManPopX, m_ManPopY);
			}
			// setVisible is skipped when the dialog is already showing, so an update only repacks
			// it in place.
			if( !m_PropertiesDialog.isVisible() )
				m_PropertiesDialog.setVisible(true);
		}
    }
	
}
