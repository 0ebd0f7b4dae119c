/*
 * Modal dialog with a single slider for the maximum deviation in mm, from 1 to 25 with 5 as
 * default, read and set through getMaxDeviation and setMaxDeviation. createGUI builds the slider
 * row, keeps the value label in step through a change listener and widens the pane when the title
 * is wider than the packed content. Cancel is hidden and OK only hides the dialog, so callers read
 * the value afterwards.
 */
package torrotor.surfacescan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

public class ShowDeviationSettingsDlg extends RxDialog{

	JSlider m_MaxDeviationSlider;
	JLabel m_MaxDeviationValueLb;
	
	ChangeListener m_SliderListener;
	

	public ShowDeviationSettingsDlg( Frame parent ){
		super(parent, ResImg3D.L_DEVIATION_MAP_SETTINGS, true, true);
		createGUI();
	}
	
	protected void createGUI(){

		Container pane = getContentPane();

		JPanel panel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		
		m_MaxDeviationSlider = new JSlider( JSlider.HORIZONTAL, 1 ,25 , 5 );
		m_MaxDeviationValueLb = new JLabel("5");

		
		panel.add( createSliderPanel(ResImg3D.L_MAX_DEVIATION, "mm", m_MaxDeviationSlider, m_MaxDeviationValueLb ) );
	    
		
		panel.add( PanelFactory.createFillerY() );
		
        
   	 	// The value is turned into a double before display, so after a change the label reads e.g.
   	 	// 7.0, while its initial text is 5.
   	 	m_SliderListener = new ChangeListener() {
			@Override
			public void stateChanged( ChangeEvent ce ){
				if( ce.getSource() != null && ce.getSource() == m_MaxDeviationSlider ){
					double value = (double) m_MaxDeviationSlider.getValue();
					
					m_MaxDeviationValueLb.setText( String.valueOf( value ) );
				}
			}
		};
		m_MaxDeviationSlider.addChangeListener(m_SliderListener);
		
		
		pane.add(panel);
		addOkCancelPanel();
		pack();
		
		// Widen the pane so the title fits
		String sTitle = getTitle();
		
		Graphics g = pane.getGraphics();
		FontMetrics fm = g.getFontMetrics();
        Rectangle2D rect = fm.getStringBounds(sTitle, g);

        // 28 pixels are added to the measured title width, e.g. a 200-pixel title gives 228, and
        // the pane is resized only when that exceeds its packed width.
        int iNewWidth = 28+(int) rect.getWidth();
        if ( iNewWidth > pane.getWidth() )
        {
    		setResizable(true);
        	Dimension dimOld = pane.getMinimumSize();
        	pane.setMinimumSize(new Dimension(iNewWidth, dimOld.height));
        	pane.setMaximumSize(new Dimension(iNewWidth, dimOld.height));
        	pane.setPreferredSize(new Dimension(iNewWidth, dimOld.height));
        	pane.setSize(new Dimension(iNewWidth, dimOld.height));

            setResizable(false);
        }
		
        m_ButtonCancel.setVisible(false);
        m_ButtonOK.setText(ResImg.L_CLOSE);
		// Packing again takes in the widened pane and the hidden Cancel button before the dialog
		// is centred on the screen.
		pack();
		setLocationRelativeTo(null);		
	}
	
	
	/**
	 * The horizontal glue pushes the value label and the unit label, added only for a non-empty
	 * unit, to the right edge of the title row.
	 */
	private JPanel createSliderPanel( String title, String unit, JSlider slider, JLabel valueLabel ){
		
		JPanel panelContent = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		valueLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		slider.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		JPanel p = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		p.add( new JLabel( title ) );
		p.add( Box.createHorizontalGlue() );
		p.add( valueLabel );
		
		
		if(unit != null && !unit.equals("")){
			p.add( new JLabel( " " + unit ) );
		}
		
		panelContent.add( p );
		panelContent.add( slider );
		
		return panelContent;
	}
	
	public int getMaxDeviation(){
		return m_MaxDeviationSlider.getValue();
	}
	
	public void setMaxDeviation( int maxDeviation ){
		// JSlider clamps a value outside 1..25 to the nearest bound and fires the change listener,
		// which refreshes the label.
		m_MaxDeviationSlider.setValue(maxDeviation);
	}

	@Override
	public void onOK() {
		setVisible(false);
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

}
