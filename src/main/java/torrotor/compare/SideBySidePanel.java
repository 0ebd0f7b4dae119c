/*
 * Builds a compare view with two stacked slice viewers (upper and lower) on the left and, when
 * Java 3D is available, a renderer container on the right. Each viewer holds three ScrollPanels
 * for X, Y and Z, and all six are registered as slice-change listeners under the container's UI
 * key. Exactly one panel of each triple is visible: setSagittal, setCoronal and setAxial pick it,
 * and axial is the starting choice. The maximize methods hide the other containers and size the
 * chosen one to fill the panel, while the restore methods give both viewers one shared size and
 * put the renderer container back. paint draws a rounded border on top of the children.
 */
package torrotor.compare;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.ScrollPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;

public class SideBySidePanel extends JPanel
{
	/**
	 * Supplies the UI key for listener registration and m_CenterPanelHeight, which the maximize
	 * methods use for the full height.
	 */
	private CompareUI		m_Container;
	private ImageController m_ImageController;
	private ActionController m_Controller;

	protected ScrollPanel m_PanelXUpper;
	protected ScrollPanel m_PanelYUpper;
	protected ScrollPanel m_PanelZUpper;			// visible image panels of upper viewer

	protected ScrollPanel m_PanelXLower;
	protected ScrollPanel m_PanelYLower;
	protected ScrollPanel m_PanelZLower;			// visible image panels of lower viewer

	/**
	 * Each of these holds one X/Y/Z triple side by side; maximize and restore show, hide and size
	 * these containers rather than the single panels.
	 */
	private JPanel			 m_ContainerUpper;
	private JPanel			 m_ContainerLower;

	/**
	 * Stays null when the constructor is told Java 3D is unavailable, which is why the maximize
	 * methods and restorePanels test it before hiding or showing it.
	 */
	private JPanel m_ContainerR;	// JPanel containing Renderer Panel (other Renderer: shared or 2nd)

	private JPanel m_CenterPanelLeft;
	private JPanel m_CenterPanelRight;

	protected JPanel m_CenterPanel;	// this panel holds left [orthogonal view] and right [renderer] panel


	public SideBySidePanel(CompareUI container, ImageController controller, ActionController actionController, boolean java3dUnavailable, boolean showJava3dInstallationInfo)
	{
		super();

		// Horizontal box layout; its only child is m_CenterPanel.
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		m_Container = container;

		m_ImageController = controller;
		m_Controller = actionController;


		// Panel 1 Upper
		m_PanelXUpper = new ScrollPanel(m_Container, m_ImageController, m_Controller, "CXU");
		m_PanelYUpper = new ScrollPanel(m_Container, m_ImageController, m_Controller, "CYU");
		m_PanelZUpper = new ScrollPanel(m_Container, m_ImageController, m_Controller, "CZU");

		// Panel 2 Lower
		m_PanelXLower = new ScrollPanel(m_Container, m_ImageController, m_Controller, "CXL");
		m_PanelYLower = new ScrollPanel(m_Container, m_ImageController, m_Controller, "CYL");
		m_PanelZLower = new ScrollPanel(m_Container, m_ImageController, m_Controller, "CZL");

		// All six panels use the same UI key, so a slice change for this compare UI reaches the
		// panels of both viewers.
		m_Controller.addSliceChangeListener(m_Container.getUIKey(), m_PanelXUpper);
		m_Controller.addSliceChangeListener(m_Container.getUIKey(), m_PanelYUpper);
		m_Controller.addSliceChangeListener(m_Container.getUIKey(), m_PanelZUpper);

		m_Controller.addSliceChangeListener(m_Container.getUIKey(), m_PanelXLower);
		m_Controller.addSliceChangeListener(m_Container.getUIKey(), m_PanelYLower);
		m_Controller.addSliceChangeListener(m_Container.getUIKey(), m_PanelZLower);

		// set the backgrounds...
		m_PanelXUpper.setBackground(Color.BLACK);
		m_PanelYUpper.setBackground(Color.BLACK);
		m_PanelZUpper.setBackground(Color.BLACK);
		m_PanelXLower.setBackground(Color.BLACK);
		m_PanelYLower.setBackground(Color.BLACK);
		m_PanelZLower.setBackground(Color.BLACK);

		m_ContainerUpper = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ContainerUpper.add(m_PanelXUpper);
		m_ContainerUpper.add(m_PanelYUpper);
		m_ContainerUpper.add(m_PanelZUpper);

		// Start in axial mode with only Z visible, the same state setAxial produces.
		m_PanelXUpper.setVisible(false);
		m_PanelYUpper.setVisible(false);
		m_PanelZUpper.setVisible(true);
		
		// Non-opaque so the dark background of this panel shows around the images.
		m_ContainerUpper.setOpaque(false);

		m_ContainerLower = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ContainerLower.add(m_PanelXLower);
		m_ContainerLower.add(m_PanelYLower);
		m_ContainerLower.add(m_PanelZLower);

		m_PanelXLower.setVisible(false);
		m_PanelYLower.setVisible(false);
		m_PanelZLower.setVisible(true);
		
		m_ContainerLower.setOpaque(false);

		this.setBackground(new Color(30, 30, 30));


		// Left column stacks the upper viewer over the lower one with a 4-pixel gap.
		m_CenterPanelLeft = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_CenterPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CenterPanelLeft.setOpaque(false);

		m_CenterPanelRight = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_CenterPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CenterPanelRight.setOpaque(false);

		m_CenterPanelLeft.add(m_ContainerUpper);
		m_CenterPanelLeft.add(javax.swing.Box.createVerticalStrut(4));
		m_CenterPanelLeft.add(m_ContainerLower);

		m_CenterPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_CenterPanel.setBackground(new Color(30, 30, 30));
		m_CenterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_CenterPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_CenterPanel.setBackground(new Color(30, 30, 30));

		m_CenterPanel.add(m_CenterPanelLeft);
		m_CenterPanel.add(Box.createHorizontalStrut(4));
		m_CenterPanel.add(m_CenterPanelRight);

		this.add(m_CenterPanel);


		// The right column ends up with the installation label (only if requested), with nothing,
		// or with an empty renderer container that addRendererPanel fills later.
		if (java3dUnavailable)
		{
			if (showJava3dInstallationInfo)
			{
				JLabel installJava3D = new JLabel(ResImg3D.MSG_JAVA3D_NOT_INSTALLED);
				m_CenterPanelRight.add(installJava3D);
			}
		} else
		{
			m_ContainerR = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_ContainerR.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			m_ContainerR.setBackground(Color.BLACK);
			m_ContainerR.setOpaque(false);

			m_CenterPanelRight.add(m_ContainerR);
		}

	}
	
	// add Rendererpanel to m_ContainerR
	protected void addRendererPanel(RendererPanelRT rx)
	{
		// Requires the Java 3D branch of the constructor to have created m_ContainerR; otherwise
		// this call throws a NullPointerException.
		m_ContainerR.add(rx, BorderLayout.CENTER);
	}
	
	// remove Rendererpanel from m_ContainerR
	protected void removeRendererPanel(RendererPanelRT rx)
	{
		m_ContainerR.remove(rx);
	}

	@Override
	public void paint(Graphics g)
	{
		// Children are painted first, so the border below is drawn over them.
		super.paint(g);
		Graphics2D g2 = (Graphics2D) g;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// draw border around the custom viewer
		g2.setColor(LAFConstants.TAB_BLUE);

		g2.setStroke(new BasicStroke(5.0f));
		// The 5-pixel outer frame starts at -2,-2 and overshoots the right and bottom edges; for a
		// 400-pixel width it spans x from -2 to 401, so part of the stroke is clipped and a thick
		// band hugs every edge.
		g2.drawRoundRect(-2, -2, this.getWidth() + 2 + 1, this.getHeight() + 2 + 1, 12, 12);

		g2.setStroke(new BasicStroke(1.5f));
		g2.setColor(LAFConstants.DARK_BLUE);

		// The thin inner frame uses width-1 and height-1 so its right and bottom lines stay inside
		// the visible area.
		g2.drawRoundRect(0, 0, this.getWidth() - 1, this.getHeight() - 1, 10, 10);
	}
	
	
	/**
	 * Both viewers always switch together, so upper and lower show the same orientation.
	 */
	protected void setSagittal()
	{
		// for both panels (upper/ lower)
		m_PanelXUpper.setVisible(true);
		m_PanelYUpper.setVisible(false);
		m_PanelZUpper.setVisible(false);

		m_PanelXLower.setVisible(true);
		m_PanelYLower.setVisible(false);
		m_PanelZLower.setVisible(false);

	}

	protected void setCoronal()
	{
		// for both panels (upper/ lower)
		m_PanelXUpper.setVisible(false);
		m_PanelYUpper.setVisible(true);
		m_PanelZUpper.setVisible(false);

		m_PanelXLower.setVisible(false);
		m_PanelYLower.setVisible(true);
		m_PanelZLower.setVisible(false);
	}

	protected void setAxial()
	{
		// for both panels (upper/ lower)
		m_PanelXUpper.setVisible(false);
		m_PanelYUpper.setVisible(false);
		m_PanelZUpper.setVisible(true);

		m_PanelXLower.setVisible(false);
		m_PanelYLower.setVisible(false);
		m_PanelZLower.setVisible(true);
	}

	protected void maximizeUpper()
	{
		// Index 0 is the upper viewer's image; with no image loaded nothing changes.
		if (!m_ImageController.imageAvailable(0)) return;

		m_ContainerUpper.setVisible(true);
		m_ContainerLower.setVisible(false);
		if (m_ContainerR != null)
		{
			m_ContainerR.setVisible(false);	// 1st. set invisible -> 2nd. remove()
			// Taking the renderer out of the right column frees width for the upper viewer;
			// restorePanels adds it back when the renderer is active.
			m_CenterPanelRight.remove(m_ContainerR);
		}

		int width = this.getWidth();
		// Example: a 807-pixel wide panel gives 800; setting maximum, preferred and current size
		// together stops the box layout from shrinking or stretching the container.
		width = width - 7; // leave border
		Dimension newSizeFull = new Dimension(width, m_Container.m_CenterPanelHeight - 8);

		m_ContainerUpper.setMaximumSize(newSizeFull);
		m_ContainerUpper.setPreferredSize(newSizeFull);
		m_ContainerUpper.setSize(newSizeFull);
	}
	
	/**
	 * Maximize lower viewer
	 */
	protected void maximizeLower()
	{
		// Index 1 is the lower viewer's image.
		if (!m_ImageController.imageAvailable(1)) return;

		m_ContainerUpper.setVisible(false);
		m_ContainerLower.setVisible(true);
		if (m_ContainerR != null)
		{
			m_ContainerR.setVisible(false);	// 1st. set invisible -> 2nd. remove()
			m_CenterPanelRight.remove(m_ContainerR);
		}

		int width = this.getWidth();
		width = width - 7; // leave border
		Dimension newSizeFull = new Dimension(width, m_Container.m_CenterPanelHeight - 8);

		m_ContainerLower.setMaximumSize(newSizeFull);
		m_ContainerLower.setPreferredSize(newSizeFull);
		m_ContainerLower.setSize(newSizeFull);
	}

	/**
	 * Unlike the other maximize methods this one neither checks m_ContainerR for null nor removes
	 * anything, and the size comes from the caller.
	 */
	protected void maximizeR(Dimension newSizeR)
	{
		m_ContainerUpper.setVisible(false);
		m_ContainerLower.setVisible(false);
		m_ContainerR.setVisible(true);

		m_ContainerR.setMaximumSize(newSizeR);
		m_ContainerR.setPreferredSize(newSizeR);
		m_ContainerR.setSize(newSizeR);
	}

	protected void restoreAxial(Dimension newSize, boolean renderer3DActive)
	{
		// reset maximization
		m_PanelZUpper.restore();
		m_PanelZLower.restore();

		restorePanels(newSize, renderer3DActive);
	}

	protected void restoreCoronal(Dimension newSize, boolean renderer3DActive)
	{		
		// reset maximization
		m_PanelYUpper.restore();
		m_PanelYLower.restore();

		restorePanels(newSize, renderer3DActive);	
	}

	protected void restoreSagittal(Dimension newSize, boolean renderer3DActive)
	{		
		// reset maximization
		m_PanelXUpper.restore();
		m_PanelXLower.restore();

		restorePanels(newSize, renderer3DActive);	
	}

	/**
	 * Minimum, maximum, preferred and current size are all set to newSize, so both viewers are
	 * held at exactly that size whatever space is free.
	 */
	private void restorePanels(Dimension newSize, boolean rendererActive)
	{
		m_ContainerUpper.setVisible(true);
		m_ContainerLower.setVisible(true);
		if (m_ContainerR != null) m_ContainerR.setVisible(true);

		m_ContainerUpper.setMinimumSize(newSize);
		m_ContainerUpper.setMaximumSize(newSize);
		m_ContainerUpper.setPreferredSize(newSize);
		m_ContainerUpper.setSize(newSize);

		m_ContainerLower.setMinimumSize(newSize);
		m_ContainerLower.setMaximumSize(newSize);
		m_ContainerLower.setPreferredSize(newSize);
		m_ContainerLower.setSize(newSize);


		if (rendererActive)
		{
			// put the renderer container back on the right side if it was removed
			boolean alreadyContained = false;
			// The identity scan keeps the renderer container from being added a second time, since
			// a normal restore after no maximisation leaves it in place.
			int size = m_CenterPanelRight.getComponentCount();
			for (int i = 0; i < size; i++)
			{
				Component c = m_CenterPanelRight.getComponent(i);
				if (c == m_ContainerR) alreadyContained = true;
			}

			if (!alreadyContained)
			{
				try
				{
					m_CenterPanelRight.add(m_ContainerR);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}	// else: do nothing (renderer already installed)

		}	// end if renderer active

	}

	/**
	 * Reset Cursors
	 */
	protected void resetCursor()
	{
		// A null cursor makes a component use its parent's cursor, so after this every panel shows
		// the cursor of whatever holds this panel.
		setCursor(null);
		m_PanelXUpper.setCursor(null);
		m_PanelYUpper.setCursor(null);
		m_PanelZUpper.setCursor(null);

		m_PanelXLower.setCursor(null);
		m_PanelYLower.setCursor(null);
		m_PanelZLower.setCursor(null);
	}

}
