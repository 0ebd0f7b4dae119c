/*
 * Shows a small undecorated dialog with two sliders for the extent and strength of an unsharp
 * mask, previews the result live in the image view, and on OK hands the chosen settings to the
 * adjust listener. The sliders hold the real settings. The slider listener and mouseDragged both
 * end in updateImage, which rereads the sliders, filters the original image and pushes the result
 * to the view. When a region annotation is given, the whole image is filtered but only that
 * region, scaled by the view zoom and clipped to the image, is copied over an unfiltered copy.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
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

public class UnsharpMaskDlg extends AdjustmentDlg
{
	private static final boolean USE_LUT        = true;
	/**
	 * Strength is kept on the slider as an integer a hundred times the amount, so slider value 150
	 * means amount 1.5.
	 */
	private static final double  AMOUNT_SCALE = 100.0;
	private double               m_Radius     = 1.0;
	private double               m_Amount     = 1.1;
	private JSlider               m_RadiusSlider;
	private JSlider               m_AmountSlider;
	private JLabel                m_RadiusLabel;
	private JLabel                m_AmountLabel;
	private CAnnotation          m_ROI;
	private ImageView            m_ImageView;

	public UnsharpMaskDlg (Frame            parent,
						   Component        parentComponent,
						   IAdjustListener adjustListener,
						   BufferedImage    origImage,
						   ImageView        target,
						   CAnnotation      roiShape)
	{
		super (parent, "", parentComponent, adjustListener, origImage, USE_LUT);
		m_ImageView = target;
		m_ROI = roiShape;
		
		// The sliders must already exist here, built by create_GUI; the field values are pushed
		// into them before updateImage, which reads them back.
		m_RadiusSlider.setValue ((int)m_Radius);
		m_AmountSlider.setValue ((int)(m_Amount*AMOUNT_SCALE));
		updateImage ();
		
		// Listeners are attached only after the first preview, so the initial setValue calls above
		// do not trigger extra filtering.
		SliderChangeListener changeListener = new SliderChangeListener();
		m_RadiusSlider.addChangeListener (changeListener);
		m_AmountSlider.addChangeListener (changeListener);		
	}
    /**
     * Drag deltas change extent by one per pixel horizontally and strength by a whole unit per
     * pixel vertically, clamped to 1..9 and 1.01..3.00; amount 1.5 with dy 2 becomes 3.5 and is
     * clamped to 3.00.
     */
    public void mouseDragged (int dx, int dy)
    {
    	double new_radius = m_Radius + dx;
    	double new_amount = m_Amount + dy;
    	if (new_radius < 1.0) new_radius = 1.0;
    	else if (new_radius > 9) new_radius = 9;
    	if (new_amount < 1.01) new_amount = 1.01;
    	else if (new_amount > 3.00) new_amount = 3.00;
    	if ((new_radius != m_Radius) || (new_amount != m_Amount))
	    {
	   		m_Radius = new_radius;
    		m_Amount = new_amount;
    		// Sliders are set before updateImage because it overwrites both fields from the slider
    		// values.
    		m_RadiusSlider.setValue ((int)m_Radius);
    		m_AmountSlider.setValue ((int)(m_Amount*AMOUNT_SCALE));
    		updateImage ();
      	}
    }
	private void updateImage ()
	{
		m_Radius = m_RadiusSlider.getValue();
		m_RadiusLabel.setText (Integer.toString((int)m_Radius));		
		// The label shows the raw slider value, so strength 1.5 reads as 150; the division by the
		// scale comes after.
		m_Amount = m_AmountSlider.getValue();
		m_AmountLabel.setText (Integer.toString ((int)m_Amount));
		m_Amount /= AMOUNT_SCALE;
		double zoom = m_ImageView.getZoomFactor();
		
		if ((m_ROI != null) && (m_ImageView != null))
		{
			// Annotation coordinates are scaled by the view zoom and rounded half up; X1 of 10 at
			// zoom 0.5 gives 5.5, stored as 5.
			int x = (int) (m_ROI.getAnnotation().getX1()*zoom+0.5);
			int y = (int) (m_ROI.getAnnotation().getY1()*zoom+0.5);
			int w = (int) ((m_ROI.getAnnotation().getX2()-m_ROI.getAnnotation().getX1())*zoom+0.5);
			int h = (int) ((m_ROI.getAnnotation().getY2()-m_ROI.getAnnotation().getY1())*zoom+0.5);
			// A region reaching past the image is cut to the image bounds; x -5 with width 20
			// becomes x 0 with width 15.
			if (x < 0 || y < 0 || x + w >= m_OrigImage.getWidth() || y + h >= m_OrigImage.getHeight())
			{
				Rectangle bounds = new Rectangle (x, y, w, h).intersection (new Rectangle (0, 0, m_OrigImage.getWidth(), m_OrigImage.getHeight()));
				x = bounds.x; y = bounds.y; w = bounds.width; h = bounds.height;
			}
			// The output buffer is created once from the lookup op and reused on later updates.
			if (m_ProcessedImage == null) m_ProcessedImage = m_LookupOp.createCompatibleDestImage (m_OrigImage, m_OrigImage.getColorModel());
			java.awt.Rectangle roiRect=new java.awt.Rectangle(x, y, w, h);
			System.out.println("UnsharpMaskDlg:updateImage:adjusting preview radius:"+m_Radius+":"+zoom+":"+(m_Radius*zoom)); 
			// The radius follows the view zoom with a floor of 0.5; extent 3 at zoom 0.25 gives
			// 0.75, while extent 1 at that zoom gives 0.25, raised to 0.5.
			double r=m_Radius*zoom; if (r<0.5) r=0.5;
			BufferedImage roiIm = Filter.applyUnsharpMask (255, m_OrigImage, null, m_BitDepth, r, m_Amount);
		    Raster sourceRaster = m_OrigImage.getData();
		    Raster filtRaster = roiIm.getData(roiRect);//Filtered image->Region
		    WritableRaster outRaster = m_ProcessedImage.getRaster(); //Buffer oriented raster
		    // The whole unfiltered image is copied first, then the filtered region, whose raster
		    // keeps its own origin, so it lands back at the region's place.
		    outRaster.setRect(0,0,sourceRaster); //Source->Buffer
		    outRaster.setRect(0,0,filtRaster); //Region->Buffer
		
		}
		else
		{
			System.out.println("UnsharpMaskDlg:updateImage:adjusting preview radius:"+m_Radius+":"+zoom+":"+(m_Radius*zoom));
			double r=m_Radius*zoom; if (r<0.5) r=0.5;
			m_ProcessedImage = Filter.applyUnsharpMask
			(255, m_OrigImage, m_ProcessedImage, m_BitDepth,r, m_Amount);
		}
		// Every change sends the preview to the view and asks the listener to repaint its frame.
		m_ImageView.setScaledImage (m_ProcessedImage);
			
		if (m_AdjustListener != null) m_AdjustListener.repaintFrame ();
	}
	@Override
	protected final void create_GUI ()
	{
		Container pane = getContentPane();

		m_RadiusSlider = new JSlider (JSlider.HORIZONTAL, 1, 9, 1);
		m_RadiusLabel  = new JLabel ("1");
		String sRadius = "Extent: ";

		// Strength runs 101..300, that is amount 1.01..3.00, matching the clamp in mouseDragged.
		m_AmountSlider = new JSlider (JSlider.HORIZONTAL,
									  (int)(1.0*AMOUNT_SCALE)+1,
									  (int)(3.0*AMOUNT_SCALE), (int)(1.0*AMOUNT_SCALE)+1);
		m_AmountLabel  = new JLabel ("100");
		String sAmount = "Strength: ";

		setComponentSize (m_RadiusSlider, 50, 20);

		setComponentSize (m_AmountSlider, 80, 20);

		JPanel radiusPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		radiusPanel.add (m_RadiusSlider);
		radiusPanel.add (PanelFactory.createFillerX());
		radiusPanel.add (m_RadiusLabel);

		JPanel amountPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		amountPanel.add (m_AmountSlider);
		amountPanel.add (PanelFactory.createFillerX());
		amountPanel.add (m_AmountLabel);

		JPanel inputPanel = PanelFactory.createInputPanel ( 
					new String[]{sRadius, sAmount}, 
					new JComponent[]{radiusPanel, amountPanel},
					null);

		inputPanel.setBorder (BorderFactory.createEmptyBorder (2, 2, 2, 2));
		pane.add (inputPanel);

		JPanel panel = createOkCancelPanel ();
		panel.setAlignmentX (LEFT_ALIGNMENT);
		pane.add (panel);
		
		// Without window decorations the black line border is the dialog's only frame.
		setUndecorated (true);
		((JComponent)pane).setBorder (BorderFactory.createLineBorder (Color.BLACK));
		pack();
	}
	public final void onOK()
	{
		if (m_AdjustListener != null)
		{
			// The accepted op carries the region annotation, the extent as an integer and the
			// strength as the unscaled amount.
			CImageOp imgOp = new CImageOp
				(9, m_ROI);
			imgOp.setFilterRadius ((int)m_Radius);
			imgOp.setFilterAmount (m_Amount);
			m_AdjustListener.adjustmentAccepted (imgOp);
		}	
		// The dialog closes whether or not a listener was set.
		dispose ();
	}
	/**
	 * Pinning minimum, maximum and preferred size to one value stops the BoxLayout rows from
	 * stretching the component.
	 */
	private void setComponentSize (JComponent comp, int width, int height)
	{
		comp.setMinimumSize (new Dimension (width, height));
		comp.setMaximumSize (new Dimension (width, height));
		comp.setPreferredSize (new Dimension (width, height));
		comp.setSize (new Dimension (width, height));
		comp.setAlignmentX (LEFT_ALIGNMENT);
	}
	private class SliderChangeListener implements ChangeListener
	{
		/**
		 * Any slider movement, including calls to setValue, reruns the preview.
		 */
		public void stateChanged (ChangeEvent evt)
		{
			updateImage ();
		}
	}	
};
