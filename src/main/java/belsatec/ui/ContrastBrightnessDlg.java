/*
 * Shows a small undecorated dialog with contrast, brightness and a third slider, each ranging from
 * -50 to 50, and previews the effect on an image. Slider values are copied into fields by
 * updateLabels. updateImage uses them to rebuild the inherited lookup table and applies m_LookupOp
 * to m_OrigImage, writing into m_ProcessedImage. It filters either the whole image or only the
 * zoomed ROI rectangle, then asks the listener to repaint. In the vertical layout every slider
 * change runs updateImage; in the horizontal layout the built-in listener only refreshes labels.
 * mouseDragged turns drag deltas into brightness and contrast changes, and onOK hands contrast and
 * brightness to the listener as a CImageOp.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.Lut;
import sellemex.types.CAnnotation;
import sellemex.types.CImageOp;

//===========================================================================
//
// CLASS ContrastBrightnessDlg   
//
//===========================================================================

public final class ContrastBrightnessDlg extends AdjustmentDlg
{
    /**
     * Upper bound shared by all three sliders and by the clamping in mouseDragged.
     */
    private static final int  MAX_VALUE	= 50;
    private static final int  MIN_VALUE	= -50;
    /**
     * Passed to the superclass constructor, which owns m_LookupTable and m_LookupOp.
     */
    private static final boolean USE_LUT = true;
    
    private int m_Contrast	= 0;
    private int m_Brightness	= 0;
    private int m_Sharpen           = 0;
    
    private JSlider  m_ContrastSlider;
    private JSlider  m_BrightnessSlider;
    private JSlider  m_SharpenSlider;
    private JLabel   m_ContrastLabel;
    private JLabel   m_BrightnessLabel;
    private JLabel   m_SharpenLabel;
    private JPanel   m_OkCancelPanel;
    private CAnnotation m_ROI;
    private ImageView m_ImageView;
    
    /**
     * Set from the constructor: a non-modal dialog counts as a global adjustment.
     */
    private boolean  m_IsGlobalAdjustment = false;
    
    
    protected boolean isGlobalAdjustment() {
    	return m_IsGlobalAdjustment;
    }
    
    public void mouseDragged(int dx, int dy) {
		mouseDragged(dx, dy, true);
	}

	public void mouseDragged(int dx, int dy, boolean update) {
		int newBr = m_Brightness + dx;
		int newCt = m_Contrast + dy;

		if (newBr < MIN_VALUE)
			newBr = MIN_VALUE;
		else 
			if (newBr > MAX_VALUE)
				newBr = MAX_VALUE;

		if (newCt < MIN_VALUE)
			newCt = MIN_VALUE;
		else 
			if (newCt > MAX_VALUE)
				newCt = MAX_VALUE;

		// Nothing is touched when both values are unchanged, for example when dragging further
		// past a limit.
		if (newCt != m_Contrast || newBr != m_Brightness) {
			m_Contrast = newCt;
			m_Brightness = newBr;
			
			// Setting the sliders fires their change listeners
			//
			m_ContrastSlider.setValue(newCt);
			m_BrightnessSlider.setValue(newBr);

			if (update) {
				updateImage();
			}
		}
	}
    
    
    public ContrastBrightnessDlg(
    		Frame parent, 
    		Component anchorComp, 
    		boolean bModal,
            IAdjustListener listener,
            BufferedImage origImg, 
            ImageView imgView,
            CAnnotation roi
    ) {
    	this(parent, anchorComp, bModal, listener, origImg, imgView, roi, false);
    }
        
    public ContrastBrightnessDlg(
			Frame parent, 
			Component anchorComp, 
			boolean bModal,
			IAdjustListener listener,
			BufferedImage origImg, 
			ImageView m_ImageView, 
			CAnnotation roi,
			boolean isHorizontal
    ) 
    {
        super(parent, "", anchorComp, listener, origImg, USE_LUT, isHorizontal);
        m_IsGlobalAdjustment = !bModal;
        this.m_ImageView = m_ImageView;
        this.m_ROI = roi;
        
        // m_OkCancelPanel must already exist here, so create_GUI has to have run before this line;
        // the modeless variant hides the buttons and repacks to shrink the window.
        if( bModal == false ) {
        	m_OkCancelPanel.setVisible( false );
            pack();
        }
    }


    /**
     * The sliders are the source of truth; the fields are refreshed from them here, so updateImage
     * and onOK see current values only after this runs.
     */
    private void updateLabels()
    {
        m_Contrast	= m_ContrastSlider.getValue();
        m_ContrastLabel.setText(Integer.toString(m_Contrast));

        m_Brightness	= m_BrightnessSlider.getValue();
        m_BrightnessLabel.setText(Integer.toString(m_Brightness));
        
        m_Sharpen = m_SharpenSlider.getValue();
        m_SharpenLabel.setText(Integer.toString(m_Sharpen));
    }


    private void updateImage()
    {
    	updateLabels();

        // The table is rebuilt even when there is no view, so m_LookupTable always reflects the
        // latest slider values.
        Lut.calcContrastLut(m_LookupTable, m_Contrast, m_Brightness, 255);
        if( m_ImageView == null )
        	return;

        
    	System.out.println("ContrastBrightnessDlg:updateImage:"+m_Sharpen);
    	// The ROI path is taken only when an ROI exists and its status is 1; otherwise the whole
    	// image is filtered.
    	if( m_ImageView != null && m_ROI != null && m_ROI.getStatus() == 1 ) {    		
    		BufferedImage subBufImgDst = null;
    		
    		// Adjust only the area of the selected ROI
    		
    		double zoom = m_ImageView.getZoomFactor();
    		
    		// ROI corners are scaled by the view zoom and rounded by adding 0.5 before truncating;
    		// for example x1 = 10.3 at zoom 2 gives 20.6 + 0.5 = 21.1, so nLeft is 21.
    		int nLeft = ( int )( m_ROI.getAnnotation().getX1() * zoom + 0.5 );
    		int nTop = ( int )( m_ROI.getAnnotation().getY1() * zoom + 0.5 );
    		int nWidth = ( int )( ( m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1() ) * zoom + 0.5 );
    		int nHeight = ( int )( ( m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1() ) * zoom + 0.5 );
    		
    		// Create a processed image (if not yet created)
    		
    		if( m_ProcessedImage == null )
    			m_ProcessedImage = ImageTools.createCompatibleImage( m_OrigImage );

    		// For color images, create a destination image of the ROI size
    		
    		if( m_OrigImage.getColorModel().getNumColorComponents() > 1 )
    			subBufImgDst = ImageTools.createCompatibleImage( m_OrigImage, nWidth, nHeight );
    		
    		// Filter the ROI of the original using the current lookup table
    		
    		subBufImgDst = m_LookupOp.filter( m_OrigImage.getSubimage( nLeft, nTop, nWidth, nHeight ), subBufImgDst );
    		
    		// The whole original is copied back first and the filtered ROI is laid over it at
    		// (nLeft, nTop), so pixels outside the ROI never keep an earlier adjustment. For
    		// single-component images subBufImgDst was null before the filter call, so the image
    		// returned by filter is used.
    		Raster orig = m_OrigImage.getData();
    		Raster filtered = subBufImgDst.getData();
    		WritableRaster proc = m_ProcessedImage.getRaster();
    		
    		proc.setRect( 0, 0, orig );
    		proc.setRect( nLeft, nTop, filtered );
    	} else {
    			// m_ProcessedImage is reused as the destination, and the returned image replaces
    			// it.
    			m_ProcessedImage = m_LookupOp.filter(m_OrigImage, m_ProcessedImage);
    	}

    	if( m_AdjustListener != null ) {
    		System.out.println("ContrastBrightnessDlg:m_AdjustListener.repaintFrame()");
    		m_AdjustListener.repaintFrame();
    	}
    }


    protected final void create_GUI()
    {
        Container cp = getContentPane();

        // The panel runs across the slider direction, so vertical sliders sit side by side and
        // horizontal ones are stacked.
        JPanel cbPanel	 = PanelFactory.createEmptyPanel(m_IsHorizontal ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS);
        
        m_ContrastSlider = new JSlider(m_IsHorizontal ? JSlider.HORIZONTAL : JSlider.VERTICAL, MIN_VALUE, MAX_VALUE, m_Contrast);
        m_ContrastLabel	 = new JLabel("-88");
        
        cbPanel.add( createSliderPanel( 
        		"d_contrast.png", 
        		m_ContrastSlider, 
        		m_ContrastLabel ));

        m_BrightnessSlider = new JSlider(m_IsHorizontal ? JSlider.HORIZONTAL : JSlider.VERTICAL, MIN_VALUE, MAX_VALUE, m_Contrast);
        m_BrightnessLabel = new JLabel("-88");
        
        if( m_IsHorizontal )
        	cbPanel.add( Box.createRigidArea( new Dimension( 0, 6 ) ) );
        else
        	cbPanel.add( Box.createRigidArea( new Dimension( 6, 0 ) ) );
        
        cbPanel.add( createSliderPanel( 
        		"d_brightness.png", 
        		m_BrightnessSlider, 
        		m_BrightnessLabel ));
        
        
        m_SharpenSlider = new JSlider(m_IsHorizontal ? JSlider.HORIZONTAL : JSlider.VERTICAL, MIN_VALUE, MAX_VALUE, m_Contrast);
        m_SharpenLabel = new JLabel("-88");
        JPanel sharpenPanel = createSliderPanel( 
        		"d_transparency.png", 
        		m_SharpenSlider, 
        		m_SharpenLabel );
        
        // The sharpen slider is shown only in the horizontal layout
        if( m_IsHorizontal ) {
        	cbPanel.add( Box.createRigidArea( new Dimension( 0, 6 ) ) );
        	cbPanel.add( sharpenPanel );
        }
        
        
        // reset runs before any listener is attached, so zeroing the sliders here does not trigger
        // updateImage.
        reset();

        if( !m_IsHorizontal ) {
            SliderChangeListener sl = new SliderChangeListener();
            m_ContrastSlider.addChangeListener(sl);
            m_BrightnessSlider.addChangeListener(sl);
            m_SharpenSlider.addChangeListener(sl);
        }
        else {
            // In the horizontal layout only labels and fields follow the sliders; image updates
            // depend on listeners added through addChangeListeners.
            ChangeListener cl = new ChangeListener() {
                public void stateChanged(ChangeEvent ce) {
                    updateLabels();
                }
            };

            m_ContrastSlider.addChangeListener(cl);
            m_BrightnessSlider.addChangeListener(cl);
            m_SharpenSlider.addChangeListener(cl);

            // Tags each slider with a one-letter key, so code that gets a slider as an event
            // source can tell the three apart.
            m_ContrastSlider.putClientProperty("Romexis.SliderType", "C");
            m_BrightnessSlider.putClientProperty("Romexis.SliderType", "B");
            m_SharpenSlider.putClientProperty("Romexis.SliderType", "S");
        }


        cbPanel.setAlignmentX(0.5f);
        
        if(m_IsHorizontal)
        	cbPanel.setOpaque(false);

        cp.add(cbPanel);

        // The panel is always created, because the constructor hides it for modeless use, but it
        // is added to the content pane only in the vertical layout.
        m_OkCancelPanel = createVerticalOkCancelPanel();
        m_OkCancelPanel.setAlignmentX(0.5f);
		              
        if(!m_IsHorizontal)
        	cp.add(m_OkCancelPanel);

        setUndecorated(true);

        if (!m_IsHorizontal) {
            ((JComponent)cp).setBorder( BorderFactory.createLineBorder(Color.BLACK));
        }
        
        pack();
    }
    
    
    public void clear() {
    	super.clear();
    	// Without a view, updateImage stops after rebuilding the lookup table.
    	m_ImageView = null;
    }


    /**
     * Once listeners are attached, each setValue fires them, so in the vertical layout a reset
     * also recomputes the image.
     */
    public void reset()
    {
    	if( !m_IsHorizontal )
    		m_ContrastSlider.setValue(0);
    	else
    		m_ContrastSlider.setValue(0);
        m_BrightnessSlider.setValue(0);
        m_SharpenSlider.setValue(0);
    }


    /**
     * Values outside -50..50 are clamped by the slider's model; the parent is revalidated so the
     * panel lays out again after the label texts change.
     */
    public void setSliders(int ct, int br, int sh)
    {
        m_ContrastSlider.setValue(ct);
        m_BrightnessSlider.setValue(br);
        m_SharpenSlider.setValue(sh);
        if (m_ContrastSlider.getParent() != null)
            m_ContrastSlider.getParent().validate();
    }


    public void addChangeListeners(ChangeListener l)
    {
        m_ContrastSlider.addChangeListener(l);
        m_BrightnessSlider.addChangeListener(l);
        m_SharpenSlider.addChangeListener(l);
    }


    public void removeChangeListeners(ChangeListener l)
    {
        m_ContrastSlider.removeChangeListener(l);
        m_BrightnessSlider.removeChangeListener(l);
        m_SharpenSlider.removeChangeListener(l);
    }


    public final void onOK()
    {
    	if( m_AdjustListener != null ) {
    		// An ROI whose status is not 1 is dropped, so the resulting operation applies to the
    		// whole image.
    		if( m_ROI != null && m_ROI.getStatus() != 1 )
    			m_ROI = null;
    		
    		// Only contrast and brightness are recorded; the third slider's value is not part of
    		// the operation.
    		CImageOp oper = new CImageOp(CImageOp.OP_CONTRAST, m_ROI);
        
    		oper.setContrast(m_Contrast);
    		oper.setBrightness(m_Brightness);
        
    		m_AdjustListener.adjustmentAccepted(oper);
    	}
        
        dispose();
    }


    /**
     * Builds one icon, slider and value label column or row, oriented like the layout.
     */
    private JPanel createSliderPanel(String iconName, JSlider slider, JLabel label)
    {
        JPanel p = PanelFactory.createEmptyPanel(m_IsHorizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS);
        
        if (m_IsHorizontal) {
            p.setOpaque(false);
            slider.setOpaque(false);
        }

        ImageIcon ic = ResImg.loadIcon(iconName);
        
        JLabel iconLabel = new JLabel(ic);
        iconLabel.setAlignmentX(0.5f);
        
        p.add(iconLabel);
        
        // The same fixed size is set as minimum, maximum and preferred, so the box layout neither
        // stretches nor squeezes the slider.
        Dimension d = m_IsHorizontal ? 
        		new Dimension(212, 20) : 
        		new Dimension(20, 100);

        slider.setMinimumSize(d);
        slider.setMaximumSize(d);
        slider.setPreferredSize(d);
        slider.setSize(d);

        slider.setAlignmentX(0.5f);
        
        p.add(slider);

        label.setAlignmentX(0.5f);
        label.setHorizontalAlignment(SwingConstants.CENTER);

        label.setText("0 ");
        p.add(label);
    	
        return p;
    }
    
    
    /**
     * Attached only in the vertical layout, where each slider change runs updateImage.
     */
    private class SliderChangeListener implements ChangeListener
    {
        public void stateChanged(ChangeEvent ce)
        {
            updateImage();
        }
    }
}
