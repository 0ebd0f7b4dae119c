/*
 * Previews a local contrast filter with radius and strength sliders, limited to the ROI rectangle
 * when one is given, and reports the chosen settings as an image operation on OK. The constructor
 * picks defaults from the image type and subtype, pushes them into the sliders built by
 * create_GUI, renders once, and only then attaches the slider listener. While a slider is dragged
 * only the fields and labels follow it; on release updateImage reruns the filter, sets the result
 * as the view's display image and asks the listener to repaint. OK and Cancel both put the
 * original image back on the view before notifying the listener.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;

import sellemex.tools.Filter;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CImageOp;

public class LocalContrastDlg extends AdjustmentDlg 
{
	private static final boolean USE_LUT		= false;
	/**
	 * Slider units per unit of strength: a slider value of 150 means an amount of 1.5.
	 */
	private static final double AMOUNT_SCALE	= 100.0d;
	
	/**
	 * Current filter settings, rewritten from the sliders whenever they move; m_Amount is kept as
	 * the slider value divided by AMOUNT_SCALE.
	 */
	private double m_Radius						= 5.0d;
	private double m_Amount						= 2.0d;
	
	private JSlider m_RadiusSlider;
	private JSlider m_AmountSlider;
	
	private JLabel m_RadiusLabel;
	private JLabel m_AmountLabel;
	
	/**
	 * Region the preview is limited to; when it is null the whole image is filtered.
	 */
	private CAnnotation				m_ROI;
	private ImageView				m_ImageView;
	
	public LocalContrastDlg(final Frame owner, final Component locationPanel, final IAdjustListener l, final BufferedImage origImage, ImageView imageView, CAnnotation roi)
    {
        super(owner, "", locationPanel, l, origImage, false);
        
        m_ImageView = imageView;
        m_ROI		= roi;
        
        // Type and subtype only choose the starting values: type 3 with subtype 50 gets radius 8
        // and strength 1.3, and any other type gets 5 and 1.5.
        int m_ImageType		= m_ImageView.getCImage().getImageType();
        int m_ImageSubType	= m_ImageView.getCImage().getImageSubType();
        
        // set default value by image type and sub type
		switch ( m_ImageType ) 
		{
			case 1:
				m_Radius = 6;
				m_Amount = 1.4;
				break;
				
			case 2:
				m_Radius = 6;
				m_Amount = 1.4;
				break;
				
			case 3:
				m_Radius = 8;
				if ( m_ImageSubType == 50 )
				m_Amount = 1.3;
				else	
					m_Amount = 1.5;
				break;
				
			default:
				m_Radius = 5;
				m_Amount = 1.5;
				break;
		}
		
		// initialize sliders
		m_RadiusSlider.setValue( (int)m_Radius );
		m_AmountSlider.setValue( (int)( m_Amount * AMOUNT_SCALE ) );
		
		updateImage();
        
        //add listener
        SliderChangeListener lis = new SliderChangeListener();
        m_RadiusSlider.addChangeListener(lis);
        m_AmountSlider.addChangeListener(lis);
    }
	
	
	
	
	
	private class SliderChangeListener implements ChangeListener
	{
		
		@Override
		public void stateChanged(ChangeEvent e) 
		{
			// While the knob is held, only the fields and labels follow the slider; the filter
			// runs once the value settles and getValueIsAdjusting turns false.
			if ( e.getSource() instanceof JSlider ) 
			{
				if ( !( (JSlider)e.getSource() ).getValueIsAdjusting() )
				{
					updateImage();
				}
				else 
				{
					m_Radius = m_RadiusSlider.getValue();
					m_RadiusLabel.setText( Integer.toString( (int)m_Radius ) );
					
					m_Amount = m_AmountSlider.getValue();
					// The label shows the raw slider value, such as 150, before the field is
					// divided down to 1.5; swapping these lines would show 1.
					m_AmountLabel.setText( Integer.toString( (int)m_Amount ) );
					m_Amount /= AMOUNT_SCALE;
				}
			}
		}
		
	}
	
	
	/**
	 * Reads both sliders, reruns the filter and hands the result to the view, with a wait cursor
	 * shown meanwhile.
	 */
	private void updateImage()
	{
		setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
		//
		m_Radius = m_RadiusSlider.getValue();
		m_RadiusLabel.setText( Integer.toString((int)m_Radius) );
		
		m_Amount = m_AmountSlider.getValue();
		m_AmountLabel.setText( Integer.toString( (int)m_Amount ) );
		m_Amount /= AMOUNT_SCALE;
		//
		
		m_ImageView.getZoomFactor();
	
		if( m_ROI != null && m_ImageView != null )
		{
			// ROI coordinates are used unscaled
			final double scale = 1.0;
			int x,y,width,height;
			// Adding 0.5 before the int cast rounds non-negative coordinates to the nearest pixel:
			// X1 10.4 and X2 50.7 give x 10 and width 40.
			x = (int) ( m_ROI.getAnnotation().getX1() * scale + 0.5);
			y = (int) ( m_ROI.getAnnotation().getY1() * scale + 0.5);
			width = (int) ( (m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1() ) * scale + 0.5);
			height = (int) ( (m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1() ) * scale + 0.5);
			
			// test for overflow ROI
			if( x < 0 || y < 0 || x + width >= m_OrigImage.getWidth() || y + height >= m_OrigImage.getHeight() )
			{
			
			}
			
			// Reused across updates; created once from the lookup op as an image compatible with
			// the original.
			if( m_ProcessedImage == null )
			{
				// Create a temporary image
				m_ProcessedImage = m_LookupOp.createCompatibleDestImage( m_OrigImage, m_OrigImage.getColorModel() );
			}
			
			Rectangle rect = new Rectangle( x, y, width, height );	
			
			// Filters the entire original into a new image; only the ROI rectangle of it is kept
			// below.
			BufferedImage emp = Filter.applyLocalContrast(255, m_OrigImage, null, m_BitDepth, m_Radius, m_Amount);
			
			// original image with the filtered ROI on top
			Raster r0 = m_OrigImage.getData();
			Raster r1 = emp.getData( rect );
			WritableRaster wr = m_ProcessedImage.getRaster();
			
			// Original pixels first, then the filtered ROI on top; the reverse order would cover
			// the ROI. getData(rect) keeps the rectangle's own origin, so setRect with zero offset
			// puts it back at x, y.
			wr.setRect(0, 0, r0);
			wr.setRect(0, 0, r1);

			m_ImageView.getViewImage().setDisplayImage( m_ProcessedImage );
			m_ImageView.makeScaledImage(true);	
		}
		else
		{
			// whole image
			System.out.println( "UPDATE:" + m_BitDepth + ":" + m_OrigImage.getRaster().getDataBuffer().getDataType()
					+ ":" + m_OrigImage.getRaster().getDataBuffer().getClass().getName() );
			// Passes the previous result, null on the first run, as the destination; the view's
			// processed image is set only when it has none yet.
			m_ProcessedImage = Filter.applyLocalContrast(255, m_OrigImage, m_ProcessedImage, m_BitDepth, m_Radius, m_Amount);
			System.out.println( "UPDATE:" + m_ProcessedImage.getRaster().getDataBuffer().getDataType() + ":"
					+ m_ProcessedImage.getRaster().getDataBuffer().getClass().getName() );
			if( m_ImageView.getViewImage().getProcessedImage() == null )
			{
				m_ImageView.getViewImage().setProcessedImage( m_ProcessedImage );
			}
			m_ImageView.getViewImage().setDisplayImage( m_ProcessedImage );
			m_ImageView.makeScaledImage(true);
		}
		
		if( m_AdjustListener != null )
		{
			m_AdjustListener.repaintFrame();
		}
		
		setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
	}




	@Override
	protected final void create_GUI() 
	{
		Container contentPane = getContentPane();
		
		//
		m_RadiusSlider = new JSlider(JSlider.HORIZONTAL, 2, 20, 5);
		m_RadiusLabel = new JLabel("05");
		String radiusStr = "Extent: ";
        
		m_AmountSlider = new JSlider(JSlider.HORIZONTAL, 101, 300, 200);
		m_AmountLabel = new JLabel("200");
		String amountStr = "Strength: ";
        
		setComponentSize(m_RadiusSlider, 80, 20);
		setComponentSize(m_AmountSlider, 80, 20);
        
		JPanel radiuspan = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		radiuspan.add(m_RadiusSlider);
		radiuspan.add( PanelFactory.createFillerX() );
		radiuspan.add(m_RadiusLabel);
        
		JPanel amountpan = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		amountpan.add(m_AmountSlider);
		amountpan.add( PanelFactory.createFillerX() );
		amountpan.add(m_AmountLabel);
		
		// Prepare all helper panels
        JPanel inputPan = PanelFactory.createInputPanel(
                    new String[] { radiusStr, amountStr },
                    new JComponent[] { radiuspan, amountpan },
                    null
               );
        
        inputPan.setBorder( BorderFactory.createEmptyBorder(2, 2, 2, 2) );
        //
        contentPane.add( inputPan );
        
		// Finally create the panel containing the OK and Cancel buttons
		JPanel okCancelPanel = createOkCancelPanel();
		okCancelPanel.setAlignmentX( JPanel.LEFT_ALIGNMENT );
		
		contentPane.add( okCancelPanel );
		
		// setUndecorated is allowed only while the dialog is not yet displayable, so it must come
		// before pack.
		setUndecorated( true );
		( (JComponent)contentPane ).setBorder( BorderFactory.createLineBorder( Color.BLACK ) );
		pack();
	}

	@Override
	public void onCancel() 
	{
		// Puts the unfiltered original back on the view, dropping the preview.
		m_ImageView.getViewImage().setProcessedImage( m_OrigImage );
		m_ImageView.getViewImage().setDisplayImage( m_OrigImage );
		
		// Notify listener that it was dismissed
		if( m_AdjustListener != null )
		{
			m_AdjustListener.adjustmentRejected();
		}
		dispose();
	}
	
	
	@Override
	public final void onOK() 
	{
		// The view also goes back to the original on OK; the listener receives only an operation
		// carrying the ROI, the integer radius and the strength.
		m_ImageView.getViewImage().setProcessedImage( m_OrigImage );
		m_ImageView.getViewImage().setDisplayImage( m_OrigImage );
		// Notify listener of result data
		if( m_AdjustListener != null )
		{
			CImageOp op =  new CImageOp( CImageOp.OP_LOCAL_CONTRAST, m_ROI );
			op.setFilterRadius((int) m_Radius );
			op.setFilterAmount( m_Amount );
			m_AdjustListener.adjustmentAccepted( op );
		}
		dispose();
	}

	/**
	 * Sets minimum, maximum, preferred and current size of the specified widget
	 * 
	 * @param c Component widget
	 * @param x Width
	 * @param y Height
	 */
	private void setComponentSize(JComponent c, int x, int y)
	{
		c.setMinimumSize( new Dimension(x,y) );
		c.setMaximumSize( new Dimension(x,y) );
		c.setPreferredSize( new Dimension(x,y) );
		c.setSize( new Dimension(x,y) );
		c.setAlignmentX(LEFT_ALIGNMENT);
	}
	
	@Override
	public void mouseDragged(int x, int y) // do nothing
	{
	}


}
