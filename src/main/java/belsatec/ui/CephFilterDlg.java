/*
 * Shows an undecorated gain slider and a Left check box that run a wedge-based ceph filter on a
 * copy of the view's image and show the result live. The constructor copies the view image into
 * m_ProcImg, hides the existing annotations and, through updateImage(true), locates the wedge and
 * marks its edges with two vertical line annotations. Dragging those lines, moving the slider or
 * toggling the box reruns updateImage. OK and Cancel both restore the unfiltered copy and the
 * saved annotations; only OK passes the gain, wedge bounds and side to the listener as a CImageOp.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;

import sellemex.tools.CephFilter;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CImageOp;

/**
 * A ceph filter dialog.
 */
public final class CephFilterDlg extends AdjustmentDlg {
	
	// gain slider range
	private static final int MAX_VALUE = 10;
	private static final int MIN_VALUE = 2;
	private static final int INIT_GAMMA = 5;

	/**
	 * With false the base class creates no lookup table or LookupOp.
	 */
	private static final boolean USE_LUT = false;

	private int m_nBitsPerPixel;
	
	// buttons
	private JPanel m_OkCancelPanel;
	private JLabel m_GammaLabel;
	private JSlider m_GammaSlider;
	private JCheckBox m_LeftCB;
	private JButton m_Ok;
	private JButton m_Cancel;
	
	private BufferedImage m_ProcImg;
	private CImageOp m_CimageOp;
	
	private ImageView m_ImageView;
	private LinkedList<CAnnotation> m_Anns;
	private CAnnotation m_LeftAnn, m_RightAnn;
	private int m_nWedgeLeft, m_nWedgeRight;
	private boolean m_bAnnotationsOn;
	private double m_Gamma;
	
	private boolean m_Left;
	
	/**
	 * Creates a new dialog.
	 *  
	 * @param frame		Parent frame
	 * @param parent	Source component
	 * @param listener	Put here who's going to listen the results.
	 * @param imgView	ImageView of the image
	 */
	public CephFilterDlg(Frame frame, Component parent, IAdjustListener listener, ImageView imgView) {
	
		// The superclass constructor calls create_GUI, so the slider and check box exist before
		// updateImage runs below; m_ProcImg is still null during that call.
		super(frame, "", parent, listener, imgView.getDisplayImage(), USE_LUT);
		
		m_ImageView = imgView;
		m_nBitsPerPixel = m_ImageView.getViewImage().getBitsPerPixel();
		BufferedImage img = m_ImageView.getViewImage().getImage();
		m_ProcImg = ImageTools.createCompatibleImage(img);
		ImageTools.copyImageData(img, m_ProcImg, m_nBitsPerPixel);
		
		m_Gamma = INIT_GAMMA;
		
		// The current annotations are saved and replaced by an empty list, and annotation display
		// is forced on, so only the two wedge lines appear; onOK and onCancel put both back.
		m_Anns = m_ImageView.getCImage().getCAnnotations();
		m_ImageView.getCImage().setCAnnotations(new LinkedList<CAnnotation>());
		m_bAnnotationsOn = m_ImageView.getShowAnnotationsMode();
		m_ImageView.setShowAnnotationsMode(true);
		
		// initialize filter
		updateImage(true);
		
	} // CephFilterDlg()
	
	public void mouseDragged(int x, int y) {
		m_ImageView.getImageScale();
		// Line positions are read at scale 1.0 and ordered so the left bound is the smaller, e.g.
		// lines at 800 and 300 give a wedge of 300..800.
		int xpos1 = m_LeftAnn.getX1(1.0);
		int xpos2 = m_RightAnn.getX1(1.0);
		if (xpos1 < xpos2) {
			m_nWedgeLeft = xpos1;
			m_nWedgeRight = xpos2;
		} else {
			m_nWedgeLeft = xpos2;
			m_nWedgeRight = xpos1;
		}
		updateImage(false);
	}
	
	// update the image when slider is moved
	private void updateImage(boolean is_realize) {

		// Nothing is done until the constructor has made the image copy.
		if (m_ProcImg == null) return;
		
		BufferedImage processedImg = m_ProcImg;

		// init gamma
		m_Gamma = m_GammaSlider.getValue() / (double) 2; 
		// Gain is half the slider value, so the 2..10 range maps to 1.0..5.0 and the initial 5
		// gives 2.5; this also replaces the "0" that createSliderPanel put in the label.
		m_GammaLabel.setText(String.valueOf(m_Gamma));
		m_Left = m_LeftCB.isSelected();
		
		if (is_realize) {
			int[] retval = new int[2];
			boolean f = false;
			if (m_nBitsPerPixel == 8) {
				f = CephFilter.findCephWedge8(processedImg, 3, retval);
			} else {
				f = CephFilter.findCephWedge16(processedImg, 55, retval);
			}
			// init wedge
			if (f) {
				m_nWedgeLeft = retval[0];
				m_nWedgeRight = retval[1];
			} else {
			    // Fallback when no wedge is found: 70% to 97.5% of the width, e.g. 1400 and 1950
			    // for a 2000-pixel image.
			    m_nWedgeLeft = (int) (.70 * processedImg.getWidth());
			    m_nWedgeRight = (int) (.975 * processedImg.getWidth());
			}
			Point offset = m_ImageView.getOffset();
			double factor = m_ImageView.getZoomFactor();
			// Wedge bounds are in image pixels; the lines are placed in view coordinates by
			// applying the zoom factor and horizontal offset.
			m_LeftAnn = m_ImageView.addVertLineAnnotation((int) (factor * m_nWedgeLeft) + offset.x, Color.GREEN);
			m_RightAnn = m_ImageView.addVertLineAnnotation((int) (factor * m_nWedgeRight) + offset.x, Color.GREEN);
		} 
		
		// A fresh output image is made on each call, and m_ProcImg is passed as the source, so
		// each update filters from the unfiltered copy.
		BufferedImage outputImg = ImageTools.createCompatibleImage(m_ProcImg);
		
		if (m_nBitsPerPixel == 8)
			CephFilter.cephWedgeApplyWithLevels8(
												 m_ProcImg,
												outputImg,
												m_nWedgeLeft,
												m_nWedgeRight,
												m_Gamma,
												m_Left);
		else
			CephFilter.cephWedgeApplyWithLevels16(
												 m_ProcImg,
												outputImg,
												m_nWedgeLeft,
												m_nWedgeRight,
												m_Gamma,
												m_Left);
		
		m_ImageView.getViewImage().setProcessedImage(outputImg);	
		
		// The view is refreshed and repainted only when a listener is present.
		if (m_AdjustListener != null) {
			m_ImageView.getViewImage().resetDisplayImage();
			m_ImageView.resetDisplayImage();
			m_AdjustListener.repaintFrame();
		}
	}	

	/**  
    * Method guaranteed to be called even if the dialog isn't displayed.
    */
	protected final void create_GUI() {
		
		Container container = getContentPane();
		JPanel verticalPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		// The dialog has no title bar; the black line border set below outlines it instead.
		setUndecorated(true);
		m_GammaSlider = new JSlider(JSlider.VERTICAL, MIN_VALUE, MAX_VALUE, INIT_GAMMA);
		m_GammaLabel = new JLabel(String.valueOf(MIN_VALUE));
		
		SliderChangeListener sliderChangeListener = new SliderChangeListener();
		m_GammaSlider.addChangeListener(sliderChangeListener);
		
		// create the vertical panel which displays the slider		
		JPanel horizontalPanel = createSliderPanel("Gain", m_GammaSlider, m_GammaLabel);
		
		m_OkCancelPanel = createVerticalOkCancelPanel();

		m_LeftCB = new JCheckBox("Left");
		m_LeftCB.addChangeListener(new ChangeListener() {
			
			public void stateChanged(ChangeEvent e) {
				if (m_Left != m_LeftCB.isSelected()) {
					// flip
					int x1 = m_LeftAnn.getX1(1.0);
					int x2 = m_RightAnn.getX1(1.0);
					m_LeftAnn.setPoint1(m_ProcImg.getWidth() - x1, m_LeftAnn.getAnnotation().getY1());
					m_LeftAnn.setPoint2(m_ProcImg.getWidth() - x1, m_LeftAnn.getAnnotation().getY2());
					m_RightAnn.setPoint1(m_ProcImg.getWidth() - x2, m_RightAnn.getAnnotation().getY1());
					m_RightAnn.setPoint2(m_ProcImg.getWidth() - x2, m_RightAnn.getAnnotation().getY2());
					mouseDragged(0,0);
				} else {
					// just apply
					updateImage(false);
				}
			}
			
		});

		// orgnize all the panels and components and add them to the containing window
		verticalPanel.add(horizontalPanel);
		verticalPanel.add(m_LeftCB);
		verticalPanel.add(m_OkCancelPanel);
		container.add(verticalPanel);

		final JComponent component = (JComponent) container;
		component.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		pack();
		
	}
	
	/**
	 * Restores the previous annotation mode, the unfiltered copy and the saved annotations before
	 * telling the listener the adjustment was rejected.
	 */
	public void onCancel() {
		
		if (m_ImageView != null) {	
			m_ImageView.setShowAnnotationsMode(m_bAnnotationsOn);
			
			if (m_ImageView.getViewImage() != null)
				m_ImageView.getViewImage().setProcessedImage(m_ProcImg);
			
			if (m_ImageView.getCImage() != null)
				m_ImageView.getCImage().setCAnnotations(m_Anns);
		}
		
		if (m_AdjustListener != null) 
			m_AdjustListener.adjustmentRejected();
		
		dispose();
				
	}

	public final void onOK() {
		// act like apply:
		if (m_ImageView != null) {
			
			m_ImageView.setShowAnnotationsMode(m_bAnnotationsOn);
			
			if (m_ImageView.getViewImage() != null)
				m_ImageView.getViewImage().setProcessedImage(m_ProcImg);
			
			if (m_ImageView.getCImage() != null)
				m_ImageView.getCImage().setCAnnotations(m_Anns);
			
		}

		// notify:
		if (m_AdjustListener != null) {
			// The accepted operation carries the last gain, wedge bounds and side, while the
			// view's processed image was reset to the unfiltered copy above.
			m_CimageOp = new CImageOp(CImageOp.OP_CEPH_FILTER);
			m_CimageOp.setCephGamma(m_Gamma);
			m_CimageOp.setCephWedgeLeft(m_nWedgeLeft);
			m_CimageOp.setCephWedgeRight(m_nWedgeRight);
			m_CimageOp.setCephLeft(m_Left);
			m_AdjustListener.adjustmentAccepted(m_CimageOp);
			m_AdjustListener.repaintFrame();
		}

		// now close:
		dispose();
	} // onOK()

	// create a vertical panel which contains a titled slider and its value label
	private JPanel createSliderPanel(String title, JSlider slider, JLabel label) {
		
		JPanel sliderPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JLabel Label;
		
		Label = new JLabel(title);
		Label.setAlignmentX(Component.CENTER_ALIGNMENT);

		sliderPanel.add(Label);
		
		// Setting the minimum, maximum and preferred size to 20x100 keeps the vertical slider at
		// that size in the box layout.
		slider.setMinimumSize(new Dimension(20, 100));
		slider.setMaximumSize(new Dimension(20, 100));
		slider.setPreferredSize(new Dimension(20, 100));
		slider.setSize(new Dimension(20, 100));
		slider.setAlignmentX(Component.CENTER_ALIGNMENT);
				
		sliderPanel.add(slider);
		
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setText("0");
		sliderPanel.add(label);
		
		return sliderPanel;
	}

	// listener for the slider
	private class SliderChangeListener implements ChangeListener {
		
		public void stateChanged(ChangeEvent e) {
			updateImage(false);
		}
	}

}
