/*
 * Lays out the three slice views of the compare module and, optionally, a slot for the 3D
 * renderer. The constructor creates one ScrollPanel each for the CX, CY and CZ orientations,
 * registers each as a slice-change listener under the container's UI key, and places Y and X in an
 * upper row and Z plus the renderer slot in a lower row. The maximize methods show one view and
 * hide the rest, while restorePanels shows all of them again at a common size and can put the
 * renderer slot back. paint draws a rounded blue frame over the children.
 */
package torrotor.compare;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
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

public class OverlayPanel extends JPanel {

	private CompareUI m_Container;// main container
	private ImageController m_ImageController;
	private ActionController m_Controller;

	/**
	 * Each ScrollPanel sits in its own transparent container, and visibility and size are always
	 * set on the containers rather than on the panels.
	 */
	protected ScrollPanel m_PanelX, m_PanelY, m_PanelZ;
	protected JPanel m_ContainerX;
	protected JPanel m_ContainerY;
	protected JPanel m_ContainerZ;
	/**
	 * Created only when blockPLV is false; otherwise it stays null, so addRendererPanel,
	 * removeRendererPanel and maximizeR must not be called on such a panel.
	 */
	protected JPanel m_ContainerR;
	protected JPanel m_CenterPanelUpper;
	protected JPanel m_CenterPanelLower;
	protected JPanel m_CenterPanel;

	public OverlayPanel(CompareUI container, ImageController imgController, ActionController ctrl, boolean blockPLV,
			boolean showProductNotAvailable) {
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		m_Container = container;
		m_ImageController = imgController;
		m_Controller = ctrl;

		m_PanelX = new ScrollPanel(m_Container, m_ImageController, m_Controller, "CX");
		m_PanelY = new ScrollPanel(m_Container, m_ImageController, m_Controller, "CY");
		m_PanelZ = new ScrollPanel(m_Container, m_ImageController, m_Controller, "CZ");

		m_Controller.addSliceChangeListener(m_Container.getUIKey(), m_PanelX);
		m_Controller.addSliceChangeListener(m_Container.getUIKey(), m_PanelY);
		m_Controller.addSliceChangeListener(m_Container.getUIKey(), m_PanelZ);

		m_PanelX.setBackground(Color.BLACK);
		m_ContainerX = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
		m_ContainerX.add(m_PanelX);
		m_ContainerX.setOpaque(false);

		m_PanelY.setBackground(Color.BLACK);
		m_ContainerY = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
		m_ContainerY.add(m_PanelY);
		m_ContainerY.setOpaque(false);

		m_PanelZ.setBackground(Color.BLACK);
		m_ContainerZ = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
		m_ContainerZ.add(m_PanelZ);
		m_ContainerZ.setOpaque(false);

		m_CenterPanelUpper = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
		m_CenterPanelUpper.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CenterPanelUpper.setOpaque(false);

		m_CenterPanelLower = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
		m_CenterPanelLower.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CenterPanelLower.setOpaque(false);

		m_CenterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_CenterPanel.setAlignmentX(LEFT_ALIGNMENT);
		m_CenterPanel.setAlignmentY(LEFT_ALIGNMENT);
		m_CenterPanel.setBackground(new Color(30, 30, 30));
		m_CenterPanel.add(m_CenterPanelUpper);
		m_CenterPanel.add(Box.createVerticalStrut(4));
		m_CenterPanel.add(m_CenterPanelLower);

		// The upper row shows Y before X; Z leads the lower row, followed by either the renderer
		// slot or the optional notice.
		m_CenterPanelUpper.add(m_ContainerY);
		m_CenterPanelUpper.add(Box.createHorizontalStrut(4));
		m_CenterPanelUpper.add(m_ContainerX);

		m_CenterPanelLower.add(m_ContainerZ);
		m_CenterPanelLower.add(Box.createHorizontalStrut(4));

		this.add(m_CenterPanel);

		m_ContainerX.setOpaque(false);
		m_ContainerY.setOpaque(false);
		m_ContainerZ.setOpaque(false);

		// With blockPLV set, no renderer slot exists, and the lower row holds only Z plus, when
		// showProductNotAvailable is true, the Java 3D notice label.
		if (blockPLV) {
			if (showProductNotAvailable) {
				JLabel noticeLabel = new JLabel(ResImg3D.MSG_JAVA3D_NOT_INSTALLED);
				m_CenterPanelLower.add(noticeLabel);
			}

		} else {// PLV
			m_ContainerR = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
			m_ContainerR.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			m_ContainerR.setBackground(Color.BLACK);
			m_ContainerR.setOpaque(false);
			m_CenterPanelLower.add(m_ContainerR);
		}

	}

	protected void addRendererPanel(RendererPanelRT panel) {
		m_ContainerR.add(panel, BorderLayout.CENTER);
	}

	protected void removeRendererPanel(RendererPanelRT panel) {
		m_ContainerR.remove(panel);
	}

	public void paint(Graphics arg0) {
		// super.paint runs first so the frame is drawn over the child panels. The 5-pixel outer
		// stroke spans from -2 to width + 1, so part of it falls outside the panel and is clipped,
		// leaving a thick edge; the 1.5-pixel inner line traces the bounds, e.g. 0 to 399 for a
		// 400-pixel wide panel.
		super.paint(arg0);
		Graphics2D g = (Graphics2D) arg0;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(LAFConstants.TAB_BLUE);
		g.setStroke(new BasicStroke(5.0f));
		g.drawRoundRect(-2, -2, getWidth() + 3, getHeight() + 3, 12, 12);
		g.setStroke(new BasicStroke(1.5f));
		g.setColor(LAFConstants.DARK_BLUE);
		g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
	}

	protected void maximizeX() {
		// Nothing changes when no image is loaded, so the layout stays as it was.
		if (!m_ImageController.imageAvailable()) {
			return;
		}
		m_ContainerX.setVisible(true);
		m_ContainerY.setVisible(false);
		m_ContainerZ.setVisible(false);
		if (m_ContainerR != null) {
			m_ContainerR.setVisible(false);
			// The renderer slot is removed from the lower row, not only hidden, so it takes no
			// space; restorePanels with handlePLV adds it back.
			m_CenterPanelLower.remove(m_ContainerR);
		}
		// The chosen view fills the panel width less 7 pixels and the container's
		// m_CenterPanelHeight less 8, e.g. a width of 800 and a height of 600 give 793 by 592.
		int newH = this.getWidth();
		newH = newH - 7;
		Dimension dim = new Dimension(newH, m_Container.m_CenterPanelHeight - 8);
		m_ContainerX.setMaximumSize(dim);
		m_ContainerX.setPreferredSize(dim);
		m_ContainerX.setSize(dim);
	}

	protected void maximizeY() {
		if (!m_ImageController.imageAvailable()) {
			return;
		}
		m_ContainerX.setVisible(false);
		m_ContainerY.setVisible(true);
		m_ContainerZ.setVisible(false);
		if (m_ContainerR != null) {
			m_ContainerR.setVisible(false);
			m_CenterPanelLower.remove(m_ContainerR);
		}
		int newH = this.getWidth();
		newH = newH - 7;
		Dimension dim = new Dimension(newH, m_Container.m_CenterPanelHeight - 8);
		m_ContainerY.setMaximumSize(dim);
		m_ContainerY.setPreferredSize(dim);
		m_ContainerY.setSize(dim);
	}

	protected void maximizeZ() {
		if (!m_ImageController.imageAvailable()) {
			return;
		}
		m_ContainerX.setVisible(false);
		m_ContainerY.setVisible(false);
		m_ContainerZ.setVisible(true);
		if (m_ContainerR != null) {
			m_ContainerR.setVisible(false);
			m_CenterPanelLower.remove(m_ContainerR);
		}
		int newH = this.getWidth();
		newH = newH - 7;
		Dimension dim = new Dimension(newH, m_Container.m_CenterPanelHeight - 8);
		m_ContainerZ.setMaximumSize(dim);
		m_ContainerZ.setPreferredSize(dim);
		m_ContainerZ.setSize(dim);
	}

	protected void maximizeR(Dimension dim) {
		// Unlike the slice maximizers, this has no image check, takes its size from the caller,
		// and hides the slice containers without removing them.
		m_ContainerX.setVisible(false);
		m_ContainerY.setVisible(false);
		m_ContainerZ.setVisible(false);
		m_ContainerR.setVisible(true);

		m_ContainerR.setMaximumSize(dim);
		m_ContainerR.setPreferredSize(dim);
		m_ContainerR.setSize(dim);
	}

	protected void restorePanels(Dimension dim, boolean handlePLV) {
		// Every slice container gets the same dim, and each ScrollPanel is restored after its
		// container is resized.
		m_ContainerX.setVisible(true);
		m_ContainerY.setVisible(true);
		m_ContainerZ.setVisible(true);
		if (m_ContainerR != null) {
			m_ContainerR.setVisible(true);
		}

		m_ContainerX.setMaximumSize(dim);
		m_ContainerX.setPreferredSize(dim);
		m_ContainerX.setSize(dim);
		m_PanelX.restore();

		m_ContainerY.setMaximumSize(dim);
		m_ContainerY.setPreferredSize(dim);
		m_ContainerY.setSize(dim);
		m_PanelY.restore();

		m_ContainerZ.setMaximumSize(dim);
		m_ContainerZ.setPreferredSize(dim);
		m_ContainerZ.setSize(dim);
		m_PanelZ.restore();

		if (handlePLV && m_ContainerR != null) {
			// The identity scan keeps the renderer slot from being added twice when no maximize
			// call removed it; once re-added, it sits at the end of the lower row after Z, as in
			// the constructor.
			boolean containsPLV = false;
			for (int i = 0; i < m_CenterPanelLower.getComponentCount(); i++) {
				if (m_CenterPanelLower.getComponent(i) == m_ContainerR) {
					containsPLV = true;
				}
			}
			if (!containsPLV) {
				try {
					m_CenterPanelLower.add(m_ContainerR);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected void resetCursor() {
		// A null cursor makes each component use its parent's cursor again.
		this.setCursor(null);
		m_PanelX.setCursor(null);
		m_PanelY.setCursor(null);
		m_PanelZ.setCursor(null);
	}
}
