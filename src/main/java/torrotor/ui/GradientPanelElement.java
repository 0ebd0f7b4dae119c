/*
 * Compact gradient strip with a drop-down button for choosing pseudo-color presets in the compare
 * view, built on the inherited LevelsDlg fields. The constructor lays out a fixed-height color
 * panel holding the gradient image and the button, then takes the given colors and points.
 * Choosing a menu item loads preset colors and points, repaints the strip and pushes the values to
 * the ImageController through updateColorsToRenderer.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import belsatec.ui.LevelsDlg;
import belsatec.uikit.PanelFactory;

import torrotor.compare.CompareUI;
import torrotor.module.ImageController;

import sellemex.tools.PseudoColors;

public class GradientPanelElement extends LevelsDlg
{

	// For CompareUI
	private ImageController m_ImageController;
	private CompareUI m_UI;

	/**
	 * Menu entry that draws its preview image over the normal item painting, anchored at the
	 * top-left corner.
	 */
	protected class GradientMenuItem extends JMenuItem
	{
		private BufferedImage m_Image;
		
		public GradientMenuItem(BufferedImage img)
		{
			m_Image = img;
		}
		
		protected final void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			
			g.drawImage(m_Image, 0, 0, null);
		}
		
	}
	
	public class MenuItemListener extends AbstractAction{
		
		public void actionPerformed(final ActionEvent e){
			int index = 0;
			JMenuItem source = (JMenuItem) e.getSource();
			// Matches the clicked item against the first m_Sets menu items; a source that matches
			// none falls back to preset 0.
			for(int i = 0; i < m_Sets; i++)
			{
				if (m_MenuItems[i].equals(source)) index = i;
			}
			{
				m_Colors = PseudoColors.getDefaultPseudoColors(index);
				m_Points = PseudoColors.getDefaultPseudoPointsFor3D();
				gp.repaint();
				updateColorsToRenderer();
			}
		}
		
	}

	public GradientPanelElement(CompareUI m_UI, ImageController m_ImageController, int width, Point2D[] pointArray, Color[] colors)
	{
		super();
		
		this.m_ImageController = m_ImageController;
		this.m_UI = m_UI;
		
		m_Width = width;
		
		Dimension d = new Dimension(22, 25);
		
		// Create the top-panel containing the gradient menu
		m_ColorPanel = PanelFactory.createEmptyPanel(0);
		m_ColorPanel.setAlignmentY(JPanel.CENTER_ALIGNMENT);

		
		m_ColorPanel.setBackground(Color.WHITE);
		// Minimum, preferred and maximum are all set so the box layout keeps the strip exactly
		// m_Width by 25 pixels.
		m_ColorPanel.setMinimumSize(new Dimension(m_Width, d.height));
		m_ColorPanel.setPreferredSize(new Dimension(m_Width, d.height));
		m_ColorPanel.setMaximumSize(new Dimension(m_Width, d.height));
		
		add(m_ColorPanel);
		
		// Create the panel containing the gradient image
		gp = new GradientPanel(null);
		gp.setLayout(new BoxLayout(gp, BoxLayout.X_AXIS));
		
		
		
		// Example: a width of 200 gives a gradient of 200 − 25 − 3 = 172 by 15 pixels, leaving
		// room for the strut and the button.
		gp.setMinimumSize(new Dimension(m_Width - d.height - 3, d.height-10));
		gp.setPreferredSize(new Dimension(m_Width - d.height - 3, d.height-10));
		gp.setMaximumSize(new Dimension(m_Width - d.height - 3, d.height-10));

		createGradientMenu(d.height/2, d.height-10);
		
		
		// Add the arrow-button on the image
		gp.setAlignmentY(JPanel.CENTER_ALIGNMENT);
		m_GradientButton.setAlignmentY(JButton.CENTER_ALIGNMENT);
		m_GradientButton.setAlignmentX(JButton.RIGHT_ALIGNMENT);
		m_GradientButton.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
		
		m_ColorPanel.add(Box.createHorizontalStrut(6));
		m_ColorPanel.add(gp);
		m_ColorPanel.add(m_GradientButton);
		
		// set previous colors
		this.m_Colors = colors;
		this.m_Points = pointArray;
		gp.repaint();

	}
	
	public JPanel getColorPanel()
	{
		return m_ColorPanel;
	}	
	
	@Override
	public void updateColorsToRenderer() {
		// Does nothing until the controller has an image in slot 1; after setting colors and
		// points it notifies the controller and then the compare UI.
		if(m_ImageController != null && m_ImageController.getCImage(1) != null){ 
			m_ImageController.setComparePseudoColors(m_Colors);
			m_ImageController.setComparePseudoPoints(m_Points);
			m_ImageController.pseudoColorsChanged(1);
		
			if(m_UI != null) m_UI.lookupTableChanged();
		}
	}
	


}
