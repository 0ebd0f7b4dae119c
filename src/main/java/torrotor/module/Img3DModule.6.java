package torrotor.module;
import java.awt.Color;
import java.awt.Graphics;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.GradientJPanel;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.res.ResImg3D;
import ralradex.types.RxProperties;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;

/**
 * Implementation of {@link IRxImagingModule}, which is em-bed-able panel.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule,
		IImageLoadListener, I3DImagingServices, ICloudSteward {



	protected LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_ImageButtons = new LinkedList<AbstractButton>();

	public JPanel m_ToolBarPanel;


	protected void createToolBar() {

		// The button lists are read by createToolBarPanel below, so this must run before any group
		// is built.
		createButtons();

		final ImageIcon rcl = ResBase.loadIcon("i_rounded_corner.png");
		final ImageIcon rcr = ResBase.loadIcon("i_rounded_corner_right.png");

		// This property is read again below, and both checks must agree so the old look keeps its
		// matching border and trailing glue.
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			// Old look: gradient background with rounded bottom corners
			m_ToolBarPanel = new GradientJPanel(
					new Color(222, 228, 241), false, false) {
				@Override
				public void paint(Graphics graphics) {
					// The corners are painted after the gradient so they are drawn on top of it.
					super.paint(graphics);
					// The icon sits flush with the bottom-left corner. For a 30 px tall panel and
					// a 6 px icon, y is 24.
					rcl.paintIcon(m_ToolBarPanel, graphics, 0,
							(m_ToolBarPanel.getHeight() - rcl.getIconHeight()));
					rcr.paintIcon(m_ToolBarPanel, graphics,
							(m_ToolBarPanel.getWidth() - rcl.getIconWidth()),
							(m_ToolBarPanel.getHeight() - rcr.getIconHeight()));
				}
			};
		} else {
			m_ToolBarPanel = new JPanel();
		}

		m_ToolBarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.X_AXIS));

		m_ToolBarPanel.setAlignmentX(LEFT_ALIGNMENT);
		m_ToolBarPanel.setAlignmentY(TOP_ALIGNMENT);
		
		RomexisToolBar.registerMainToolBar(m_ToolBarPanel,
				RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL,
				ResBase.L_TOOLBAR_3DIMAGING_HORIZONTAL);

		m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G1,
				m_InputButtons, 0, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S1));

		m_ToolBarPanel.add(Box.createHorizontalStrut(2));

		m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3,
				m_OutputButtons, 0,
				RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S2));

		// These three struts together leave a 6 px gap, three times the gap between the other
		// groups.
		m_ToolBarPanel.add(Box.createHorizontalStrut(2));

		m_ToolBarPanel.add(Box.createHorizontalStrut(2));

		m_ToolBarPanel.add(Box.createHorizontalStrut(2));

		m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1,
				m_ViewButtons, 0,
				RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S4));

		m_ToolBarPanel.add(Box.createHorizontalStrut(2));

		m_ToolBarPanel.add(RomexisToolBar
				.createToolBarPanel(ResImg3D.L_TOOLBAR_IMAGE, m_ImageButtons,
						0, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL,
						RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S5));

		m_ToolBarPanel.setAlignmentX(LEFT_ALIGNMENT);

		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {

			// Old look only: a 1 px top inset. The new look uses a 1 px strut instead.
			m_ToolBarPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));

			// The trailing glue absorbs the spare width so the groups stay packed to the left.
			m_ToolBarPanel.add(Box.createHorizontalGlue());
		} else {
			m_ToolBarPanel.add(Box.createHorizontalStrut(1));
			m_ToolBarPanel.add(Box.createHorizontalGlue());
		}
	}
	
}
