package belsatec.ui;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import ralradex.res.RxText;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.typesg.ImageInfo;

import solmetra.types.CUser;

public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener {
   	private IImagingProxy m_ImagingProxy;

	private UndoController 		m_UndoController;
	private int 				m_nSharpenFilterRadius = 3;			// for unsharp mask filter
	private double  			m_SharpenFilterAmount = 1.3;		// for unsharp mask filter
	private JScrollBar 			m_StackScrollBar;
	
	public boolean 				m_ShowTitlePanel; 
	public MultiImageFrame 		m_Parent;
	protected Frame 			m_ParentFrame;  
	
	// Components
	protected ImageView m_ImageView; 
	private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>(); 
	protected TitlePanel m_TitlePanel;
	private JPanel m_PrevNextPanel;
	private JPanel m_IpToolBarPanel;
	private JButton m_ButtonMaximize;
	private boolean m_IpToolBarVisibleBeforeMax;
	private boolean m_Maximized;   
	protected JButton m_ButtonProperties;
	protected JButton m_UnsharpButton;
	protected JToggleButton m_ButtonPseudoColors;
	protected JToggleButton m_ButtonOptimizeContrast;
	private LinkedList<AbstractButton> m_Buttons;
	private AdjustmentDlg m_AdjustmentDlg;
	public ImageOpHistoryDlg m_ImageOpHistoryDlg; 
	private ImgPropertiesDlg m_PropertiesDlg;

  	private void moveAdjustmentDialog(int nCorner, RxDialog dlg) {
  		if (dlg != null) {
  			Dimension dim = dlg.getPreferredSize(); 
  			int x = 0, y = 0;
  			Point locOnScreen = null;
  			// getLocationOnScreen throws when the panel is not showing; the dialog then stays
  			// where it is.
  			try {
  	  			locOnScreen = getLocationOnScreen();
			} catch (Exception e) {
				return;
			}
  			Rectangle rect = getBounds();
  			int nOffset = 0;
  			if (m_TitlePanel != null)
  				nOffset = m_TitlePanel.getHeight();
  			// Corners run clockwise from top-left: 0 top-left (below the title panel), 1
  			// top-right, 2 bottom-right, 3 bottom-left. Any other value places the dialog at
  			// screen origin 0,0.
  			if (nCorner == 0) {
  				x = locOnScreen.x;
  				y = locOnScreen.y + nOffset;
  			}
  			if (nCorner == 1) {
  				x = locOnScreen.x + rect.width - dim.width;
  				y = locOnScreen.y;
  			}
  			if (nCorner == 2) {
  				x = locOnScreen.x + rect.width - dim.width;
  				y = locOnScreen.y + rect.height - dim.height;
  			}
  			if (nCorner == 3) {
  				x = locOnScreen.x;
  				y = locOnScreen.y + rect.height - dim.height;
  			}
  			dlg.setLocation(x, y);
  		}
  	}
  	
	private void acceptAdjustment() {
		// An OverviewDlg is never accepted or cleared here; it stays open across adjustments.
		if (m_AdjustmentDlg != null && ! (m_AdjustmentDlg instanceof OverviewDlg) ) {
			m_AdjustmentDlg.onOK();
			m_AdjustmentDlg = null;
		}
	}

	@Override
	public void adjustmentAccepted(CImageOp op) {
		if (m_ImageView == null || m_ImageView.getViewImage() == null) {
			adjustmentDone();
			return;	
		}
		
		// Add image operation to the history
		CDecodedImage active_image = m_ImageView.getViewImage();
		active_image.addImageOp(op, true);		// true - combine the resulting operation
			
		// In a SmartPan stack, every other SmartPan view gets its own clone of the op, added
		// uncombined, so the views stay in sync. The active image was already handled above, so it
		// is skipped. Sharing one op instance across images is avoided by cloning.
		if (m_ImageViewStack != null && active_image != null && active_image.getCImage() != null && active_image.getCImage().isSmartPanImage()) {
			// smartpan stack - the op was already added to the active image. Add the same op to all the remaining 
			// smartpan images of the stack so that views are in sync. 
			// Set pseudocolor info also.
			for (ImageView iv: m_ImageViewStack) {
				CDecodedImage dec_img = iv.getViewImage();
				if (dec_img != null && dec_img != active_image && dec_img.getCImage().isSmartPanImage()) {
					// Add pseudo colors to all smartpan images
					if (op.getOperationCode() == 2) {
						Color[] colors = active_image.getCImage().getPseudoColors();
						Point2D[] points = active_image.getCImage().getPseudoPoints();
						if (colors != null && points != null) {
							dec_img.getCImage().setPseudoColors(colors);
							dec_img.getCImage().setPseudoPoints(points);
						}
					}
					dec_img.addImageOp(op.cloneImageOp(), false);			// false - do not combine op
				}
			}
		}
	
		// Operation code 9 stores its radius and amount as the defaults for
		// applyUnsharpMaskFilter. The tooltip then shows them, e.g. a radius of 3 and an amount of
		// 1.3 give "... (3,  1.3)". The radius is truncated to int.
		if (op.getOperationCode() == 9) {
			// save unsharp mask filter parameters for next time
			m_nSharpenFilterRadius = (int) op.getFilterRadius();
			m_SharpenFilterAmount = op.getFilterAmount();
			String tip = ResImg.TIP_PROCESS_UNSHARP_MASK + " (";
			tip += String.valueOf(m_nSharpenFilterRadius);
			tip += ",  " + String.valueOf(m_SharpenFilterAmount) + ")";
			if (m_UnsharpButton != null)
				m_UnsharpButton.setToolTipText(tip);
		}

		adjustmentDone();
	}
	
	@Override
	public void adjustmentRejected() {
		adjustmentDone();
	}
	
	public void closeAdjustmentDlg() {
		// An open OverviewDlg is left alone. Any other dialog is closed, accepting global
		// adjustments and cancelling local ones.
		if (m_AdjustmentDlg != null && !(m_AdjustmentDlg instanceof OverviewDlg)) { 
			if (m_AdjustmentDlg.isGlobalAdjustment())
				m_AdjustmentDlg.onOK();		// close and accept settings
			else
				m_AdjustmentDlg.onCancel();	// close and reject settings  
			m_AdjustmentDlg = null;
		}
		if ((m_IpToolBarPanel != null && !m_IpToolBarPanel.isVisible()) || m_IpToolBarPanel == null) {
			// enable scrollbars only if toolbar is closed
			if (m_StackScrollBar != null)
				m_StackScrollBar.setEnabled(true);
		}
	}
	
	private void adjustmentDone() {
		if (m_ImageViewStack != null && ! m_ImageViewStack.isEmpty()) {
			for(ImageView iv : m_ImageViewStack) {
				if (iv.getViewImage() != null)
					iv.getViewImage().resetDisplayImage();
				iv.resetDisplayImage();
			}
		}
		repaintFrame();
		if (m_AdjustmentDlg != null) 
			m_AdjustmentDlg.dispose();
		m_AdjustmentDlg = null;
		setDefaultMode(); 
		if (m_ImageOpHistoryDlg != null)			// update the image op history dialog if it is open
			m_ImageOpHistoryDlg.update(); 
		updateUndoRedoStatus();
		refreshMainFrameMode();	
		// The stack scrollbar is re-enabled only when the image-processing toolbar is hidden or
		// absent.
		if ((m_IpToolBarPanel != null && !m_IpToolBarPanel.isVisible()) || m_IpToolBarPanel == null) {
			// enable scrollbars only if toolbar is closed
			if (m_StackScrollBar != null)
				m_StackScrollBar.setEnabled(true);
		}
		// The undo controller is told last, after every view's display image has been reset and
		// the history dialog has been refreshed.
		m_UndoController.redoUpdate(this);
	}
	
	private CAnnotation getActiveROI() {
		if (m_ImageView != null) {
			// check if have a selected ROI annotation and return it
			CDecodedImage dec_img = m_ImageView.getViewImage();
			if (dec_img != null) {
				LinkedList<CAnnotation> list = dec_img.getCImage().getCAnnotations();
				if (list != null) {
					for (CAnnotation ca : list) {
						// Only the first annotation that is of type 9, selected and has status 1
						// counts. If that one lies partly outside the image, null is returned
						// without checking later annotations.
						if (ca.getType() == 9 && ca.isSelected() && ca.getStatus() == 1) {
							// a ROI that is not fully inside the image is not used
							if (ca != null && ca.getAnnotation() != null && !isROIInsideImage(ca.getAnnotation().getX1(), ca.getAnnotation().getY1(),  ca.getAnnotation().getX2(), ca.getAnnotation().getY2()))
								return null;
							else
								return ca;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Both corners must lie within 0..width-1 and 0..height-1. With no view image, width and
	 * height stay -1, so every ROI is rejected.
	 */
	private boolean isROIInsideImage(int image_x1, int image_y1, int image_x2, int image_y2) {
		int width = -1;
		int height = -1;
		if (m_ImageView != null && m_ImageView.getViewImage() != null) {
			width = m_ImageView.getViewImage().getWidth();
			height = m_ImageView.getViewImage().getHeight();			
		}
		if (image_x1 < 0 || image_y1 < 0 || image_x2 < 0 || image_y2 < 0)
			return false;
		if (image_x1 >= width || image_y1 >= height || image_x2 >= width || image_y2 >= height)
			return false;	
		return true;
	}
	
	public void applyLowpassFilter() {
		if (m_ImageViewStack != null) {
			for (ImageView iv: m_ImageViewStack) {
				if (iv != null) {
					CDecodedImage dec_img = iv.getViewImage();
					// getActiveROI is evaluated per stack view but always reads the active view's
					// image. adjustmentDone runs inside the loop, once per view.
					dec_img.addImageOp(new CImageOp(6, getActiveROI()), true);		// true - combine the resulting operation					
				    // finish operation immediately
					adjustmentDone();
				}
			}
		}
	}

	public void applyMedianFilter() {
		if (m_ImageViewStack != null) {
			for (ImageView iv: m_ImageViewStack) {
				if (iv != null) {
					CDecodedImage dec_img = iv.getViewImage();
				    CImageOp op = new CImageOp(8, getActiveROI());
					dec_img.addImageOp(op, false);			// false - do not combine op
				    // finish operation immediately
				    adjustmentDone();
				}
			}
		}
	}
	
	public void invert() {
		if (m_ImageViewStack != null) {
			for (ImageView iv: m_ImageViewStack) {
				if (iv != null) {
					CDecodedImage dec_img = iv.getViewImage();
				    CImageOp op = new CImageOp(4, getActiveROI());
					dec_img.addImageOp(op, false);				// false - do not combine op
				    // finish operation immediately
					adjustmentDone();
				}
			}
		}
	}

	public void applyUnsharpMaskFilter() {
		if (m_ImageViewStack != null) {
			for (ImageView iv: m_ImageViewStack) {
				if (iv != null) {
					CDecodedImage dec_img = iv.getViewImage();
				    CImageOp op = new CImageOp(9, getActiveROI());
			        op.setFilterRadius(m_nSharpenFilterRadius);
			        op.setFilterAmount(m_SharpenFilterAmount);
					dec_img.addImageOp(op, true);			// true - combine the resulting operation
				    // finish operation immediately
					adjustmentDone();
				}
			}
		}
	}
	
	public void optimizeContrast(boolean yes) {
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
			return;
		
		if (m_ImageViewStack != null) {
			for (ImageView iv: m_ImageViewStack) {
				if (iv.getViewImage() != null)
					iv.getViewImage().setOptimizeContrast(yes);
			}
		}
			
		if (!yes) {
			m_ImageView.getViewImage().resetDisplayImage();
			m_ImageView.resetDisplayImage();
		}
			
		setOptContrastMode(yes, true); 
		repaintFrame(true);
	}
	
	public void optimizeContrastUpdateRefPoint(Point refPoint) {
		if (m_ImageViewStack != null && refPoint != null) {
			for (ImageView iv: m_ImageViewStack) {
				if (iv.getViewImage() != null)
					iv.setOptimizeContrastLastPoint(refPoint);
			}
		}
		repaintFrame(true);
	}

	public void showPseudocolors(boolean yes) {
		if (yes && m_ImageView != null && m_ImageView.isRGBImage()) {
			// pseudo color display for RGB images is not supported
			String msg = ResImg.MSG_GRAYSCALE_ONLY;
			String title = ResImg.TIP_PSEUDOCOLORS;
			JOptionPane.showMessageDialog(this, msg, title, JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if (m_ImageView != null && m_ImageView.getViewImage() != null) {
			// needReset is computed but not used further.
			boolean needReset = yes != m_ImageView.getViewImage().isPseudoColored();		
			if (m_ImageViewStack != null) {
				for (ImageView iv: m_ImageViewStack) {
					if (iv.getViewImage() != null)
						iv.getViewImage().setPseudoColored(yes);
				}
			}
		}
		repaintFrame(true);
	}
	
	@Override
	public void revertToOriginalDone() {
		// Requires m_ImageView to be non-null; unlike undoDone, there is no guard.
		CDecodedImage dec_img = m_ImageView.getViewImage();
		if (dec_img != null) {
			if (m_ButtonOptimizeContrast != null)
				m_ButtonOptimizeContrast.setSelected(false);
			if (m_ButtonPseudoColors != null)
				m_ButtonPseudoColors.setSelected(false);
			dec_img.setModifiedFlag();
			repaintFrame();  
			m_ImageView.resetDisplayImage();
			updateUndoRedoStatus();
			repaint();
		}
		refreshMainFrameMode();	
	}
	
	public void revertToOriginal() {
		CDecodedImage dec_img = null;
		if (m_ImageView != null) {
			dec_img = m_ImageView.getViewImage();
		}
		else
			return;

		setUndoControllerImages();
		m_UndoController.revertToOriginal();
	}
	
	private void assignPhoto() {
		if (m_Parent != null && m_ImageView != null && m_ImageView.getViewImage() != null && m_ParentFrame != null)
			m_Parent.assignPhoto(this);
	}
	
	private void moveImage() {
		if (m_Parent != null && m_ImageView != null && m_ImageView.getViewImage() != null && m_ParentFrame != null)
			m_Parent.moveImage(this);
	}
	
	private void deleteImage() {
		if (m_Parent != null && m_ImageView != null && m_ImageView.getViewImage() != null)
			m_Parent.deleteImage(this);
	}
	
	private void inactivateImage() {
		if (m_Parent != null && m_ImageView != null && m_ImageView.getViewImage() != null)
			m_Parent.inactivateImage(this);
	}

	@Override
	public void undoDone() {
		if (m_ImageView != null) {
			m_ImageView.resetDisplayImage();
			updateUndoRedoStatus();
			repaint();
		}
	}
	
	@Override
	public void redoDone() {
		if (m_ImageView != null) {
			m_ImageView.resetDisplayImage();
			updateUndoRedoStatus();
			repaint();
		}
	}
	
	public void editUndo() {
		CDecodedImage dec_img = null;
		if (m_ImageView != null) {
			dec_img = m_ImageView.getViewImage();
		}
		else
			return;

		setUndoControllerImages();
		
		m_UndoController.undo();
	}
	
	public void editRedo() {
		CDecodedImage dec_img = null;
		if (m_ImageView != null) {
			dec_img = m_ImageView.getViewImage();
		}
		else
			return;

		setUndoControllerImages();
		
		m_UndoController.redo();
	}
	
	private void closeImage() {
		CDecodedImage activeDecodedImg = null;
		
		// hide the image processing toolbar
		setIpToolBarVisible(false);
		// no current mode (PAN, ROI_CIRCLE etc..)
		setDefaultMode();	
		closeOpHistoryDlg();
		if (m_ImageView != null)
			activeDecodedImg = m_ImageView.getViewImage();
		m_Parent.removeImageCtrl(this, activeDecodedImg);
		close();
	}

	public void toggleMaximize(boolean auto) {
		if (m_Parent != null && auto)				// maximize/restore single clicked image
			if (!m_Parent.maximizeImageCtrl(this))	// maximize/restore the image 
				return;
		
		if (! m_Maximized) {
			// The maximize branch uses m_IpToolBarPanel, m_PrevNextPanel and m_ButtonMaximize
			// without null checks. With auto set, a refusal from the parent leaves the state
			// unchanged.
			m_IpToolBarVisibleBeforeMax = m_IpToolBarPanel.isVisible();
			// maximize
			m_Maximized = true;
			m_PrevNextPanel.setVisible(true);
			m_ButtonMaximize.setIcon(ResImg.loadIcon("i_image_restore_16.png"));
			m_ButtonMaximize.setRolloverIcon(ResImg.loadIcon("i_image_restore_16_h.png"));
			m_ButtonMaximize.setSelectedIcon(ResImg.loadIcon("i_image_restore_16_s.png"));
			m_ImageView.zoomToFit();
			m_ImageView.resized(true);		// maximized to fit
		}
		else {
			// restore
			m_Maximized = false;
			m_PrevNextPanel.setVisible(false);
			m_ButtonMaximize.setIcon(ResImg.loadIcon("i_image_maximize_16.png"));
			m_ButtonMaximize.setRolloverIcon(ResImg.loadIcon("i_image_maximize_16_h.png"));
			m_ButtonMaximize.setSelectedIcon(ResImg.loadIcon("i_image_maximize_16_s.png"));
			m_IpToolBarVisibleBeforeMax = false;
		}
	}
	
	private void setAlignments() {
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
			return;

		int alignX = m_ImageView.getAlignmentX();
		int alignY = m_ImageView.getAlignmentY();
		AlignmentDlg dlg = new AlignmentDlg(m_ParentFrame, this, alignX, alignY);
		dlg.setVisible(true);
		
		if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
			alignX = dlg.getAlignX();
			alignY = dlg.getAlignY();
		
			if (m_ImageViewStack != null) {
				for (ImageView iv: m_ImageViewStack) {
					if (iv != null) {
						iv.setAlignmentX(alignX);
						iv.setAlignmentY(alignY);
					}
				}
			}
			
			repaintFrame();
		}
	}
	
	private void showProperties() {
		showProperties(-1);
	}
	
	protected void showProperties(int tabIndex) {
		ArrayList<CDecodedImage> stackImages = new ArrayList<CDecodedImage>();
		
		// check image is loaded
		if (m_ImageViewStack == null || m_ImageViewStack.isEmpty())
			return;
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
			return;
		
		CDecodedImage dec_img = m_ImageView.getViewImage();
				
		// remember current rotation angle and mirror so we can keep track of whether to refresh the view for all ImageViews 
		ImageInfo info = dec_img.getCImage().getImageInfo();
		int oldRotAngle = info.getRotationAngle();
		int oldMirror = info.getIsMirrored();
		int oldImageType = info.getImageType();
		
		CUser user = null;
		if (m_Parent != null)
			user = m_Parent.getUser();
			
		// A single-image stack, or a non-SmartPan image in study mode, edits only the active
		// image. Otherwise all loaded stack images are passed in, with the active one's index.
		if (m_ImageViewStack.size() == 1 || (m_Parent.isInStudyMode() && !dec_img.getCImage().isSmartPanImage())) {
			stackImages.add(dec_img);
			m_PropertiesDlg = new ImgPropertiesDlg(m_ParentFrame, m_ImagingProxy, m_ButtonProperties, user, dec_img);
		}
		else {
			for (ImageView iv: m_ImageViewStack) {
				CDecodedImage dimg = iv.getViewImage();
				if (dimg != null)
					stackImages.add(dimg);
			}
			int nIndex = stackImages.indexOf(dec_img);
			m_PropertiesDlg = new ImgPropertiesDlg(m_ParentFrame, m_ImagingProxy, m_ButtonProperties, user, stackImages, nIndex);
		}

		// Index 0 and negative values keep the dialog's default tab.
		if (tabIndex > 0)
			m_PropertiesDlg.setActiveTab(tabIndex);		// make the requested tab active immediately 
		m_PropertiesDlg.setVisible(true);

		// apply the changes made in the dialog
		if (m_PropertiesDlg.getReturnValue() == JOptionPane.OK_OPTION) {
			boolean refresh = false;
			// Changes are applied only when the dialog returned OK, the image is dirty and a
			// parent exists.
			if (dec_img.getCImage().isDirty() && m_Parent != null) {
				// A rotation or mirroring change regenerates every image passed to the dialog, not
				// only the active one.
				if (info.getRotationAngle() != oldRotAngle || info.getIsMirrored() != oldMirror) {
					m_ImageView.resetDisplayImage();
					for (CDecodedImage di: stackImages) {
						di.setModifiedFlag();
						di.regenerateImage();
					}
					refresh = true;
				}
				if (oldImageType != dec_img.getImageType()) {
					m_ImageView.resetDisplayImage();
					refresh = true;
				}
				
				// update title panel 
				String imgTitle = m_ImageView.getImageTitle();
				if (m_ShowTitlePanel)
					m_TitlePanel.setImageTitle(imgTitle, m_ImageView.getImageEval(), m_ImageView.getImageComment(), m_ImageView .isMirrored());

				for (CDecodedImage di : stackImages)
					m_Parent.updateImage(di, false); 
				
				// Only when geometry or type changed are the layout weights recomputed.
				if (refresh) {
					// reposition all images if rotation, mirroring or image type changed
					m_Parent.setWeights();
					this.repaint();
				}
			}
		}
		
		stackImages.clear();
		stackImages = null;
	}
	
	private void addTextAnnotation(int x, int y) {
		if (m_ImageView.pointInImage(x, y)) {
			String txt = JOptionPane.showInputDialog(this, null, "Text Annotation", JOptionPane.PLAIN_MESSAGE);
			if (txt != null && txt.length() > 0) {
				m_ImageView.addTextAnnotation(x, y, txt);
				repaintFrame();
			}
		}
	}
	
	private void editTextAnnotation(CAnnotation cAnnotation)
	{
		String text= "";
		Object valueO = null;
		valueO = JOptionPane.showInputDialog(this, null, "Edit Text Annotation", JOptionPane.PLAIN_MESSAGE, null, null, cAnnotation.getText());
		if(valueO != null) {
			text = (String) valueO;
		}
		else {
			text = null;
		}
		// Empty text, a cancel or unchanged text leaves the annotation untouched.
		if (text != null && text.length() > 0 && !text.equals(cAnnotation.getText())) {
			cAnnotation.setText(text);
			repaintFrame();
		}
	}
	
	private void addHorizLineAnnotation(int x, int y) {
		if (m_ImageView.pointInImage(x, y)) {
			m_ImageView.addHorizLineAnnotation(y);
			repaintFrame();
		}
	}
	
	private void addVertLineAnnotation(int x, int y) {
		if (m_ImageView.pointInImage(x, y)) {
			m_ImageView.addVertLineAnnotation(x);
			repaintFrame();
		}
	}
	
	/**
	 * The pixel length is shown with no decimals, e.g. 152.6 appears as "153". The stored
	 * attribute 20 is millimetres divided by pixels, e.g. 30 mm over 150 px gives 0.2.
	 */
	private void addCalibration(double length) {
		// length is specified by user in the image in pixels.
		CImage image;
		CDecodedImage viewImage;
		String message = ResImg.L_LENGTH_IN_PIXELS;
		message = message + String.format(Locale.US,"%.0f", length) + "\n";
		message = message + ResImg.L_LENGTH_IN_MM + " ";
		
		if (m_ImageView != null && (viewImage = m_ImageView.getViewImage()) != null) {
			image = viewImage.getCImage();
			String title = ResImg.T_REFERENCE_LENGTH;
			double in = -1.0;
			// The prompt repeats until a number parses or the user cancels. Non-numeric input
			// shows an error and asks again.
			while (true) {
				String answer = JOptionPane.showInputDialog(this, message, title, JOptionPane.PLAIN_MESSAGE);
				if (answer != null) {
					// check if answer is valid and re-ask if not
					try {
						in = (double) new Double(answer);
						in = in / length;
						image.replaceAttribute(20, in);
						setDefaultMode();
					}
					catch (Throwable t) {
						JOptionPane.showMessageDialog(this, RxText.E_INVALID_INPUT, title, JOptionPane.ERROR_MESSAGE);
						continue;
					}
					break; 
				}
				else {
					// user pressed CANCEL
					return;
				}
			}
			
			repaint();
		}
	}
	
	private void enableButtons(boolean enable) {
		if (m_Buttons != null) {
			for (AbstractButton b : m_Buttons)
				b.setEnabled(enable);
		}
	}
}
