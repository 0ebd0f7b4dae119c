/*
 * A settings dialog of checkboxes that show or hide overlays in the TMJ view and keeps their
 * combined state as a bit mask in m_Values. createGUI builds the panel from createSingleEditPanel,
 * widens the content to fit the title when needed, and turns OK into a single Close button. Each
 * checkbox handler sends the new visibility to m_Controller and then sets or clears its own bit.
 * setValues works the other way and ticks the boxes from the mask. setValues reads bits 1 to 256
 * as shown when set, but bits 512 and 1024 as hidden when set.
 */
package torrotor.tmj;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import torrotor.panoramic.ActionController;
import torrotor.panoramic.ShowHideSettingDlg;
import torrotor.res.ResImg3D;

public class ShowHideSettingTMJDlg extends ShowHideSettingDlg {

	/**
	 * Checkboxes this dialog adds to the inherited ones; their handlers own bits 8, 16, 32, 64 and
	 * 128 of m_Values respectively, and setValues reads the same bits back.
	 */
	protected JCheckBox m_PALineCB;
	protected JCheckBox m_AllPALinesCB;
	protected JCheckBox m_CrossLineCB;
	protected JCheckBox m_AllCrossLineCB;
	protected JCheckBox m_SectionLabelCB;


	/**
	 * Erzeugt den Dialog fuer die Anzeige-Einstellungen der TMJ-Ansicht.
	 * @param labels Bitmaske der Einstellungen
	 * <table>
	 * <tr><td colspan="2">Konstanten mgl.:
	 * <tr><td>1  <td>nur Rulers
	 * <tr><td>2  <td>Nur Zahlen fuer Ruler
	 * <tr><td>4  <td>Setting fuer Axial-Line
	 * <tr><td>8  <td>Setting fuer PA-line
	 * <tr><td>16 <td>Setting fuer Alle PA-Lines
	 * <tr><td>32 <td>Setting fuer Cross-Line
	 * <tr><td>64 <td>Setting fuer Alle Cross-Lines
	 * <tr><td>128 <td>Setting fuer Label of Cross-Section-Cursor
	 * <tr><td>256 <td>Setting fuer Ruler in Millimeters
	 * <tr><td>512 <td>Setting fuer Nerves
	 * <tr><td>1024 <td>Setting fuer Implants
	 * </table>
	 */
	public ShowHideSettingTMJDlg( Frame parent, ActionController _ctrl, int labels,
			boolean isRotatePossible, Component source, String key  ) {
		// The superclass always receives false as its fourth argument; whether a GUI is built here
		// depends only on isRotatePossible.
		super ( parent, _ctrl, labels, false, source, key );
		m_Controller = _ctrl;
		if ( isRotatePossible ) {
			createGUI();
		}
		// m_Values is assigned after createGUI, so the boxes keep the defaults from
		// createSingleEditPanel until setValues applies the mask.
		m_Values = labels;
	}


	@Override
	protected int getHelpCode() {
		return 0;
	}

	@Override
	public void createGUI() {
		Container c = getContentPane();

		JPanel cbPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel panel = createSingleEditPanel();
		cbPanel.add( panel );
		c.add( cbPanel );

		addOkCancelPanel();

		// The first pack lays out the content so that c.getWidth() and c.getGraphics() hold real
		// values for the title-width check below.
		pack();
		String title = getTitle();
		Graphics g = c.getGraphics();
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D textBounds = fm.getStringBounds( title, g );
		int titleWidh = (int)textBounds.getWidth();
		// 28 pixels of margin are added to the measured title. For example, a 180-pixel title
		// gives 208; if the packed content is only 150 wide, it is forced to 208 wide at its
		// current minimum height.
		titleWidh += 28;
		if ( titleWidh > c.getWidth() ) {
			this.setResizable( true );
			Dimension size = c.getMinimumSize();
			c.setMinimumSize( new Dimension( titleWidh , size.height ) );
			c.setMaximumSize( new Dimension( titleWidh , size.height ) );
			c.setPreferredSize( new Dimension( titleWidh , size.height ) );
			c.setSize( new Dimension( titleWidh , size.height ) );
			this.setResizable( false );
		}
		// With Cancel hidden and OK relabelled, the button panel offers only Close, which runs
		// onOK.
		m_ButtonCancel.setVisible( false );
		m_ButtonOK.setText( ResImg.L_CLOSE );

		// Packed again so the widened content and the changed button panel set the final dialog
		// size.
		pack();
	}

	@Override
	protected JPanel createSingleEditPanel() {
		// Boxes are stacked top to bottom in the order added. Each one is ticked before its
		// listener is attached, so the default state reaches neither the controller nor m_Values.
		// Only the millimetre-ruler box starts unticked.
		JPanel cbPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_RulerCB = new JCheckBox(ResImg3D.L_RULERS);
		m_RulerCB.setSelected(true);
		m_RulerCB.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				onShowHideRulers( e );
			}
		});
		cbPanel.add(m_RulerCB);

		m_RulerInMMCB = new JCheckBox(
				ResImg3D.L_RULER_IN_MILLIMETERS);
		m_RulerInMMCB.setSelected(false);
		m_RulerInMMCB.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged( ItemEvent e ) {
				onShowRulersInMilli( e );
			}
		});
		cbPanel.add( m_RulerInMMCB );

		m_NumberCB = new JCheckBox(ResImg3D.L_VALUES);
		m_NumberCB.setSelected(true);
		m_NumberCB.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				onShowHideNumbers(e);
			}
		});
		cbPanel.add(m_NumberCB);

		m_AxialLineCB = new JCheckBox( ResImg3D.L_AXIAL_LINE );
		m_AxialLineCB.setSelected(true);
		m_AxialLineCB.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged( ItemEvent e ) {
				onShowAxial( e );
			}
		});
		cbPanel.add( m_AxialLineCB );

		m_PALineCB = new JCheckBox( ResImg3D.L_PA_LINES );
		m_PALineCB.setSelected(true);
		m_PALineCB.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged( ItemEvent e ) {
				onShowPA( e );
			}
		});
		cbPanel.add( m_PALineCB );

		m_AllPALinesCB = new JCheckBox( ResImg3D.L_SECONDARY_PA_LINES );
		m_AllPALinesCB.setSelected(true);
		m_AllPALinesCB.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged( ItemEvent e ) {
				onShowAllPA( e );
			}
		});
		cbPanel.add( m_AllPALinesCB );

		m_CrossLineCB = new JCheckBox( ResImg3D.L_CROSS_SECTION_LINES );
		m_CrossLineCB.setSelected(true);
		m_CrossLineCB.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged( ItemEvent e ) {
				onShowCross( e );
			}
		});
		cbPanel.add( m_CrossLineCB );

		m_AllCrossLineCB = new JCheckBox( ResImg3D.L_SECONDARY_CROSS_SECTION_LINES );
		m_AllCrossLineCB.setSelected(true);
		m_AllCrossLineCB.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged( ItemEvent e ) {
				onShowAllCross( e );
			}
		});
		cbPanel.add( m_AllCrossLineCB );

		m_SectionLabelCB = new JCheckBox( ResImg3D.L_CROSS_SECTION_LABELS_TMJ );
		m_SectionLabelCB.setSelected(true);
		m_SectionLabelCB.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged( ItemEvent e ) {
				onShowSectionLabels( e );
			}
		});
		cbPanel.add( m_SectionLabelCB );

		m_NervesCB = new JCheckBox(ResImg3D.L_NERVES);
		m_NervesCB.setSelected(true);
		m_NervesCB.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged( ItemEvent e ) {
				onShowNerves( e );
			}
		});
			cbPanel.add( m_NervesCB );


		m_ImplantsCB = new JCheckBox(ResImg3D.L_IMPLANTS);
		m_ImplantsCB.setSelected(true);
		m_ImplantsCB.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged( ItemEvent e ) {
				onShowImplants( e );
			}
		});
			cbPanel.add( m_ImplantsCB );

		return cbPanel;
	}


	@Override
	protected void onShowAxial( ItemEvent e ) {
		// The controller gets the new state first, then bit 4 is set or cleared. The mask 65531
		// has every bit up to 0x8000 set except 4, so the other settings in that range are kept.
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showAxialCursor( m_UIKey, cb.isSelected() );
    	if ( cb.isSelected() )
    		m_Values |= 4;
    	else
    		m_Values &= 65531;  // fffb hexa 1111111111111011
	}

	protected void onShowPA( ItemEvent e ) {
		JCheckBox cb = (JCheckBox)e.getSource();
		// The PA handlers, like the nerve and implant ones, call the controller without m_UIKey,
		// unlike the axial, section and ruler handlers.
		m_Controller.showPA( cb.isSelected() );
		if ( cb.isSelected() )
			m_Values |= 8;
		else
			m_Values &= 65527;    // fff7 hexa 1111111111110111
	}

	protected void onShowAllPA( ItemEvent e ) {
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showAllPA( cb.isSelected() );
		if ( cb.isSelected() )
			m_Values |= 16;
		else
			m_Values &= 65519;  // ffef hexa 1111111111101111
	}

	protected void onShowCross( ItemEvent e ) {
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showSections( m_UIKey, cb.isSelected() );
		if ( cb.isSelected() )
			m_Values |= 32;
		else
			m_Values &= 65503; // ffdf hexa 1111111111011111
	}

	protected void onShowAllCross( ItemEvent e ) {
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showAllSections( m_UIKey, cb.isSelected() );
		if ( cb.isSelected() )
			m_Values |= 64;
		else
			m_Values &= 65471; // ffbf hexa 1111111110111111
	}

	protected void onShowSectionLabels( ItemEvent e ) {
		JCheckBox cb = (JCheckBox)e.getSource();
		// The controller gets the inverse of the checkbox, so a ticked box means ordinal labels
		// are off; bit 128 follows the checkbox itself.
		m_Controller.showOrdinalSectionLabels( m_UIKey, ! cb.isSelected() );
		if ( cb.isSelected() )
			m_Values |= 128;
		else
			m_Values &= 65407; // ff7f hexa 1111111101111111
	}
	
	protected void onShowRulersInMilli( ItemEvent e ) {
		JCheckBox cb = (JCheckBox)e.getSource();
		// Same pattern written in hex: 0x100 is bit 256, and 0xfeff clears only that bit among the
		// low 16.
		m_Controller.showRulersInMillimeters( m_UIKey, cb.isSelected() );
		if ( cb.isSelected() )
			m_Values |= 0x100;
		else
			m_Values &= 0xfeff;
	}

	@Override
	protected void onShowNerves( ItemEvent e ) {
    JCheckBox cb = (JCheckBox)e.getSource();
    m_Controller.showNerves(cb.isSelected());
    // Inverted sense: ticking the box clears bit 512 and unticking sets it, which matches
    // setValues, where a set bit leaves the box unticked.
    if (cb.isSelected()) {
      m_Values = m_Values & 0xffdff;	//  11111111110111111111
    }
    else {
      m_Values = m_Values | 0x200;
    }
	}
	
	@Override
	protected void onShowImplants( ItemEvent e ) {
    JCheckBox cb = (JCheckBox)e.getSource();
    m_Controller.showImplants(cb.isSelected());
    // Same inverted sense as the nerves handler, applied to bit 1024.
    if (cb.isSelected()) {
      m_Values = m_Values & 0xffbff;	//  11111111101111111111
    }
    else {
      m_Values = m_Values | 0x400;
    }
	}
	
	@Override
	protected void onRotateAroundCross( ItemEvent e ) {
		JCheckBox cb = (JCheckBox)e.getSource();
	}

	public boolean rulersSelected() {
		return m_RulerCB.isSelected();
	}

	@Override
	public void setValues() {
		
    // Each bit is tested on its own. JCheckBox fires an ItemEvent when setSelected changes its
    // state, so every box that changes also runs its handler, which updates the controller and
    // writes back the same bit. Example: m_Values 0x205 ticks rulers and axial line, unticks
    // values and nerves (bit 512 set), and ticks implants (bit 1024 clear).
    boolean b = (m_Values & 1) == 1 ? true : false;
    m_RulerCB.setSelected( b );

    b = (m_Values & 2) == 2 ? true : false;
		m_NumberCB.setSelected( b );

    b = (m_Values & 4) == 4 ? true : false;
		m_AxialLineCB.setSelected( b );
	
		b = (m_Values & 8) == 8 ? true : false;
		m_PALineCB.setSelected( b );
	
		b = (m_Values & 16) == 16 ? true : false;
		m_AllPALinesCB.setSelected( b );

		b = (m_Values & 32) == 32 ? true : false;
		m_CrossLineCB.setSelected( b );

		b = (m_Values & 64) == 64 ? true : false;
		m_AllCrossLineCB.setSelected( b );

		b = (m_Values & 128) == 128 ? true : false;
		// Bit 128 is set when the box is ticked, as in onShowSectionLabels.
		m_SectionLabelCB.setSelected( b );

    b = ((m_Values & 256) == 256 ? true : false);
    m_RulerInMMCB.setSelected( b );

    b = ((m_Values & 512) != 512 ? true : false); // bit set means hidden
		m_NervesCB.setSelected( b );

    b = ((m_Values & 1024) != 1024 ? true : false); // bit set means hidden
		m_ImplantsCB.setSelected( b );
	}

	@Override
	protected void onOK() {
		// m_Source is unselected first, then the dialog window is released.
		m_Source.setSelected( false );		
		this.dispose();
	}
}
