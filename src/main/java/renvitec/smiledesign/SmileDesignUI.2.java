package renvitec.smiledesign;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

import belsatec.imodule.IRxApplication;
import belsatec.ui.CloneBrushListener;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import renvitec.module.XRayModule;
import renvitec.smiledesign.controllers.AlignController;
import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.tools.ImgExporter;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.IntraNavigatorState;
import renvitec.ui.MainImageFrame;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.iserver.IBaseProxy;

import evronia.iclient.IDentalRecordServices;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {

	JFrame m_MainFrame;
	protected CUser m_CUser;
	protected CPatient m_Patient;
	protected MainImageFrame m_ImageFrame;
	protected IRxApplication m_App;
	protected IImagingProxy m_ImagingProxy;
	private IBaseProxy m_BaseProxy;
	
	public Project m_Project;
	
	private IControl m_TeethControl;
	private IControl m_SmileAreaControl;
	private IControl m_IntraControl;
	private IControl m_Control;
	private IController m_Controller;
	
	private ImageControlHandler m_ImageControlHandler = null;
	private IImageControlPaintListener m_ControllerPaintListener;
	private ImagePaint m_TeethContolPaintListener;
	private ImagePaint m_SmileAreaPaintListener;
	private ImagePaint m_IntraContolPaintListener;
    private ControlWithPointsController m_SmileAreaController;
    private TeethHolderController m_TeethHolderController;
    private IImagingServices m_ImagingService;
	
	static final int[] SMILEDESIGN_BUTTONS = { 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113,
			114, 115, 116, 117, 118, 202 };
	
	protected void onAlignImage(int f) {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		
		System.out.println("onAlignImage :" + f);
		Shell shell = (Shell)m_Project.getShell();
		ImageControl imageControl = getImageControl();
		LayerImage faceImage = (LayerImage)shell.getFaceImage();
		
		if (faceImage == null) {
			// Without a face image there is nothing to align, so button 100 is unselected.
			setButtonState(100, false);
			return;
		}
		
		// f == 0 commits the current alignment: the shell is marked modified, the face image and
		// its annotations are refreshed, and button 100 is unselected. f == 1 starts an
		// interactive alignment controller on layer 14.
		if (f == 0) {
			shell.setModified();
			faceImage.updateDisplayImage();
			SmileDesignAnnotation.updateFaceAnnotations(faceImage);
			setButtonState(100, false);
		}
	
		if (f == 1) {			
			// Image type 1 is rejected here, and the method returns before the repaint below.
			if (shell.getSelectedImage().getType() == 1) {
				System.out.println("not supported for intra image");
				return;
			}
			
			CImage cimage = faceImage.getDecodedImage().getCImage();
			double calib = cimage.getCalibScale();
			// A calibration scale below 0.00001 is treated as unset and replaced by the image's
			// default pixel size in mm. This value is kept only when isCalibrated() is true below.
			if (calib < 0.00001) {
				calib = (float)cimage.getDefaultPixelSize_mm();
				System.out.println("image not calibrated, using default calibration: " + calib);
			}
			else {
				System.out.println("got cimage calib: " + calib);
			}

			System.out.println("image size: " + faceImage.getWidth() + "," + faceImage.getHeight() + " calib: " + calib);
			if (!cimage.isCalibrated()) {
			
				// uncalibrated image: derive a caliber from the image width
				double imageScale = imageControl.getImageView().getImageWidth() / 3;
				imageScale /= 300;
				calib = 1.0/ (10.0*imageScale);
				System.out.println("Prescale to imageScale:" + imageScale + " setCaliber: " + calib);
			}
			
			m_Controller = new AlignController(imageControl, shell);		
			Rectangle r = imageControl.getImageView().getScreenImageSize();
			int w2 = imageControl.getImageView().getImageWidth();
			int h2 = imageControl.getImageView().getImageHeight();
			Point p = imageControl.getImageView().getOffset();
			System.out.format("onAlignImage: screenSize(%d,%d)-(%d,%d), offset(%d,%d) w2:%d h2:%d \n", 
					r.x, r.y, r.width, r.height, p.x, p.y, w2,h2);
			
			((AlignController)m_Controller).setAngle(faceImage.getRotationAngle());
			((AlignController)m_Controller).setRotationPoint(
				faceImage.getRotationPointX(), faceImage.getRotationPointY());
			((AlignController)m_Controller).setImageControl(imageControl);
			((AlignController)m_Controller).setCaliber(calib);
			((AlignController)m_Controller).setViewScale(imageControl.getZoomFactor());
			((AlignController)m_Controller).preScale();
			onEnableController(imageControl, m_Controller, 14);
			
		}
		
		imageControl.repaint();
	}
	
	protected void onTransparencySliderChange(ChangeEvent arg0) {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		JSlider slider = (JSlider) arg0.getSource();
		Shell shell = (Shell)m_Project.getShell();
		TeethHolder teethHolder = shell.getTeethHolder();
		if (teethHolder != null) {
			shell.setModified();
			teethHolder.setTransparency(slider.getValue());
			getImageControl().getImagePanel().repaint();
		}
	}
	
	protected void onSimTransparencySliderChange(ChangeEvent arg0) {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		JSlider slider = (JSlider) arg0.getSource();
		Shell shell = (Shell)m_Project.getShell();
		TeethHolder teethHolder = shell.getTeethHolder();
		if (teethHolder != null) {
			shell.setModified();
			teethHolder.setSimTransparency(slider.getValue());
			getImageControl().getImagePanel().repaint();
		}
	}
	
	protected void onSimTempSliderChange(ChangeEvent arg0) {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		JSlider slider = (JSlider) arg0.getSource();
		Shell shell = (Shell)m_Project.getShell();
		TeethHolder teethHolder = shell.getTeethHolder();
		if (teethHolder != null) {
			shell.setModified();
			teethHolder.setSimTemp(slider.getValue());
			getImageControl().getImagePanel().repaint();
		}
	}

	/**
	 * Returns the first selected control in shell order, or null if none is selected. m_Project
	 * and its shell must be non-null.
	 */
	public IControl getActiveContol(){
		for(IControl c : m_Project.getShell().getControls())
				if (c.isSelected()) return c;
		return null;
	}
	
	/**
	 * The handler is unregistered only after every control pair is released, because
	 * releaseControls needs m_ImageControlHandler to remove each listener. All control, controller
	 * and listener fields end up null.
	 */
	protected void releaseAllCurrentControls() {
		System.out.println("releaseAllCurrentControls()");
		
		releaseControls(m_TeethHolderController, m_TeethControl, m_TeethContolPaintListener);
		releaseControls(m_SmileAreaController, m_SmileAreaControl, m_SmileAreaPaintListener);
		releaseControls(null, m_IntraControl, m_IntraContolPaintListener);
		releaseControls(m_Controller, m_Control, m_ControllerPaintListener);
		
		if (m_ImageControlHandler != null) {
			m_ImageControlHandler.unregisterAll();
			m_ImageControlHandler = null;
		}
		
		getImageControl().cleanUp(false);
		
		m_TeethHolderController = null;
		m_TeethControl = null;
		m_TeethContolPaintListener = null;
		
		m_SmileAreaController = null;
		m_SmileAreaControl = null;
		m_SmileAreaPaintListener = null;
		
		m_IntraControl = null;
		m_IntraContolPaintListener = null;
			
		m_Controller = null;
		m_Control = null;
		m_ControllerPaintListener = null;
		
	}
	
	/**
	 * Both mouse-listener casts assume the controller implements MouseListener and
	 * MouseMotionListener; a controller that does not will throw ClassCastException. A null
	 * controller casts without error.
	 */
	protected synchronized void releaseControls(IController controller, IControl control, IImageControlPaintListener paintListener) {
		
		if (m_ImageControlHandler != null) {
			m_ImageControlHandler.unregisterPaintListener(paintListener);
			// Unregistering from the handler comes before controller.unregister(), so no mouse or
			// paint events reach a controller that is being torn down.
			m_ImageControlHandler.unregisterExternalMouseListener((MouseListener)controller);
			m_ImageControlHandler.unregisterExternalMouseListener((MouseMotionListener)controller);
		}
		if (controller != null)
			controller.unregister();
	}
	
	/**
	 * Only the generic controller and the smile-area paint listener are released here;
	 * teeth-holder fields stay in place.
	 */
	protected void finishCurrentControl() {
		onDisableController(m_Controller, m_ControllerPaintListener);
		
		if (m_Controller != null)
			m_Controller.unregister();
		m_Controller = null;
		m_Control = null;
		
		if (m_SmileAreaPaintListener != null) {
			// If m_SmileAreaPaintListener is set while the handler is null, this throws
			// NullPointerException.
			m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
			m_SmileAreaPaintListener = null;
		}
	}
	
	protected void onPrint(int arg0) {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		
		IDentalRecordServices serviceProvider2 = (IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class); 
		XRayModule m_ImagingService = (XRayModule)this.m_ImagingService;
		
		IntraNavigatorState nav = new IntraNavigatorState();
		
		LinkedList<CDecodedImage> images = null;
		if (getImageControl().getImageView().getViewImage() != null) {
			// Overlays are flattened into a new ARGB image the size of the display image, by
			// replaying every registered paint listener at scale 1.0, so the print shows what is
			// drawn on screen. The copy keeps the original's CImage.
			CDecodedImage vw = getImageControl().getImageView().getViewImage();
			CDecodedImage ci = new CDecodedImage(vw.getCImage());
			BufferedImage bi = vw.getDisplayImage(true);
			BufferedImage newI = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
			{
				Graphics2D g = newI.createGraphics();
				g.drawImage(bi, 0,0, null);
				Rectangle size = new Rectangle(0,0,bi.getWidth(), bi.getHeight());
				g.setClip(0,0,bi.getWidth(), bi.getHeight());
				IImageControlPaintListener.ImageControlPaintData d = new IImageControlPaintListener.ImageControlPaintData(g, size, 1.0);
				this.m_ImageControlHandler.imageContolPaint(d);
				g.dispose();
			}
			ci.setImage(newI);
			ci.setDisplayImage(newI);
			ci.setProcessedImage(newI);
			images = new LinkedList<CDecodedImage>();
			images.add(ci);
		}
		ImgPrintEditor printEditor = new ImgPrintEditor(m_MainFrame, 
				m_ImageFrame.getMainPanel(), m_App.getClientWorkstation(), 
				m_BaseProxy,m_ImagingProxy,serviceProvider2,m_App.getLocalSettings(), false, 
				m_App,nav,m_ImagingService.getImageContext(),m_ImageFrame,m_ImagingService,m_Patient,
				m_CUser,images,m_ImageFrame.getSTLSplitter(),true);
		printEditor.setVisible(true);
		
		setButtonState(111, false);
		
		// After the print editor returns, the view image is regenerated and its annotations
		// replayed.
		if (getImageControl().getImageView().getViewImage() != null) {
			getImageControl().getImageView().getViewImage().regenerateImage();
			CloneBrushListener.replayAnnotations(getImageControl().getImageView().getViewImage());
		}
		
	}
	
	public BufferedImage getAfterImage() {
		
		BufferedImage afterImage = getImageControl().getImageView().getDisplayImage();
		
		if (getImageControl().getImageView().getViewImage() != null) {
			ImageView iview = getImageControl().getImageView();
			CDecodedImage vw = iview.getViewImage();
			CDecodedImage ci = new CDecodedImage(vw.getCImage());
			BufferedImage bi = vw.getDisplayImage(true);
			
			// A second view over the same decoded image, with annotations and measurements turned
			// off at scale 1.0, paints the image at full resolution without the on-screen
			// overlays.
			ImageView iview2 = new ImageView(vw);
			iview2.setShowAnnotationsMode(false);
			iview2.setShowMeasurementsMode(false);
			iview2.setImageScale(1.0);
			iview2.setIsPrinting(false);
			
			
			BufferedImage newI = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
			{
				Graphics2D g = newI.createGraphics();				
				
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				
				iview2.paintImage(g, null, false);
				
				Rectangle size = new Rectangle(0,0,bi.getWidth(), bi.getHeight());
				
				g.setClip(0,0,bi.getWidth(), bi.getHeight());
				TeethHolder teethHolder = m_Project.getShell().getTeethHolder();
				if (teethHolder != null) {
					  // draw a copy of the teeth holder so the original stays untouched
					  SmileArea sm = m_Project.getShell().getSmileArea();
					  // Drawing works on a copy so that updatePoints, clearCache and
					  // setAnnotations(false) do not alter the teeth holder shown on screen.
					  TeethHolder copyTh = teethHolder.copy();
					  
					  copyTh.updatePoints(); //update position to controller points
			          // m_forcemac is cleared while the cache is rebuilt and the smile area
			          // attached, then set back to true before drawing, so the copy's state is
			          // rebuilt in that order.
			          copyTh.m_forcemac = false;
			          copyTh.clearCache();
			          copyTh.setSmileArea(sm);
			          copyTh.m_forcemac = true; 

					  copyTh.setAnnotations(false);
			          
					  // The copy is drawn with the on-screen view's scale, while the image itself
					  // was painted with iview2 at scale 1.0.
					  copyTh.draw(g, size, iview.getImageScale());				  
				}
				
				g.dispose();
			}
			ci.setImage(newI);
			ci.setDisplayImage(newI);
			ci.setProcessedImage(newI);
			
			afterImage = ci.getDisplayImage(true);
		}
		
		return afterImage;
	}
	
	
	protected void disableSmileDesignButtons() {
	}
	
	/**
	 * Button ids with no matching button are skipped.
	 */
	protected void enableSmileDesignButtons() {
		for (int i : SMILEDESIGN_BUTTONS) {
			AbstractButton b = m_ImageFrame.getSmileDesignButton(i);
			if (b != null) {
				b.setEnabled(true);
			}
		}
	}
	
	protected void setButtonState(int buttonId, boolean state) {
		AbstractButton b = m_ImageFrame.getSmileDesignButton(buttonId);
		if (b != null) {
			b.setSelected(state);
		}
	}
	
	/**
	 * A missing button reads as unselected.
	 */
	protected boolean getButtonState(int buttonId) {
		AbstractButton b = m_ImageFrame.getSmileDesignButton(buttonId);
		if (b != null) {
			return b.isSelected();
		}
		return false;
	}

	protected void onExportImage() {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		BufferedImage originalBufferedImage = null;
		      
		ImageControl imageControl = getImageControl();
		if (imageControl == null || imageControl.getImageView() == null || imageControl.getImageView().getViewImage() == null) {
			System.out.println("no images loaded");
			return;
		}
	
		ImageView iv = getImageControl().getImageView();
		
		
		if (iv != null && iv.getViewImage() != null) {

			boolean showAnnotations = m_ImageFrame.isShowAnnotations();
			boolean showMesurements = m_ImageFrame.isShowMesurements();
			
			System.out.println("onExportImage(): showAnnotations:" + showAnnotations + " showMeasurements:" + showMesurements);
			
			CDecodedImage vw = getImageControl().getImageView().getViewImage();
			CDecodedImage ci = new CDecodedImage(vw.getCImage());
			BufferedImage bi = vw.getDisplayImage(true);
			Rectangle size = new Rectangle(0,0,bi.getWidth(), bi.getHeight());
			
			// Export uses TYPE_INT_RGB, so any transparency in the composed image is dropped;
			// printing uses ARGB.
			BufferedImage newI = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
			{
				Graphics2D g = newI.createGraphics();
				g.drawImage(bi, 0,0, null);
				
				g.setClip(0,0,bi.getWidth(), bi.getHeight());
				IImageControlPaintListener.ImageControlPaintData d = new IImageControlPaintListener.ImageControlPaintData(g, size, 1.0);
				// Throws NullPointerException if no handler is registered; the export path relies
				// on a controller having been enabled earlier.
				this.m_ImageControlHandler.imageContolPaint(d);
				g.dispose();
			}
			ci.setImage(newI);
			ci.setDisplayImage(newI);
			ci.setProcessedImage(newI);
			
			
			LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
			images.add(ci);
				
			ImgExporter.exportImages(m_ImageFrame.getMainPanel(), m_App.getLocalSettings(), m_CUser, m_Patient, 
						m_App, false, null, images, null, true, showAnnotations, showMesurements );
		}
		
	}
	
	protected void onDelete(int arg0) {
		System.out.println("Delete active control");
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		
		// Which control is active is decided by reference identity against the stored controls. If
		// m_Control is null, it matches whichever stored control is also null, so a delete can run
		// with nothing selected.
		if (m_Control == m_SmileAreaControl) {
			deleteSmileArea();
			m_Control = null;
		}
		else if (m_Control == m_TeethControl) {
			deleteTeeth();
			m_Control = null;
		}
		else if (m_Control == m_IntraControl) {
			onShowIntraOral(0);
			m_Control = null;
		}
		// The controller type is checked separately from m_Control, so a selected control and an
		// active controller of the other kind can both be deleted in one call.
		if (m_Controller instanceof ControlWithPointsController) {
			deleteSmileArea();
			m_Controller = null;			
		}
		else if (m_Controller instanceof TeethHolderController) {
			deleteTeeth();
			m_Controller = null;
		}
		((Shell)m_Project.getShell()).setModified();
		setButtonState(108, false);
		
		resetSmileDesignButtonState();
		
		checkForMask();
		updateUI();
	}
	
	/**
	 * Sets the toolbar back to its default, then turns the intra-oral, show/hide and smile-area
	 * line toggles back on with argument 1.
	 */
	protected void resetSmileDesignButtonState() {
		m_ImageFrame.resetSmileDesignButtonState();
		onShowIntraOral(1);
		onShowHide(1);
		onSmileAreaLine(1);
	}
	
	protected void deleteSmileArea() {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		((Shell)m_Project.getShell()).removeSmileArea();
		// Called before removal is finished so the smile-area controller no longer gets mouse or
		// paint events. finishCurrentControl then drops the generic controller.
		onDisableController(m_SmileAreaController, m_SmileAreaPaintListener);
		finishCurrentControl();
		if (m_SmileAreaPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
		}
		m_SmileAreaPaintListener = null;
		m_Control = null;
		m_SmileAreaControl = null;
		m_SmileAreaController = null;
	}
	
	protected void deleteTeeth() {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		((Shell)m_Project.getShell()).removeTeethHolder();
		onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
		finishCurrentControl();
		if (m_TeethContolPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
		}
		m_TeethContolPaintListener = null;
		m_Control = null;
		m_TeethControl = null;
		m_TeethHolderController = null;
	}
	
	
	/**
	 * Registers the controller for mouse input and drawing at the given paint layer. Only one
	 * controller paint listener exists at a time: a previous one is unregistered and replaced. The
	 * controller must implement both mouse listener interfaces.
	 */
	protected IImageControlPaintListener onEnableController(final ImageControl ic, final IController cont, int layer) {
		m_ImageControlHandler.registerExternalMouseListener((MouseListener)cont);
		m_ImageControlHandler.registerExternalMouseListener((MouseMotionListener)cont);
		m_ImageControlHandler.setImageView(ic.getImageView());
		
		if (m_ControllerPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_ControllerPaintListener);
			m_ControllerPaintListener = null;
		}
		
		final IController controller = cont;
		m_ControllerPaintListener = null;
		m_ControllerPaintListener = new IImageControlPaintListener() {
			@Override
			public void imageContolPaint(ImageControlPaintData d) {
				if (controller == null) return;
				Graphics2D g = d.g;
				
				// The same quality hints as getAfterImage are used, so live controller overlays
				// match the rendered output.
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				
				
				controller.draw(g, d.rect, d.scale);
			}
			@Override
			public void imageContolScale(double scale) {
				if (controller == null) return;
				// Zoom changes are passed on so the controller can keep its handles at screen
				// size.
				controller.setViewScale(scale);
			}
		};
		
		m_ImageControlHandler.registerPaintListener(m_ControllerPaintListener, layer);
		return m_ControllerPaintListener;
	}
	
	protected void onDisableController(IController controller, IImageControlPaintListener paintListener) {
		if (m_ImageControlHandler != null) {
			m_ImageControlHandler.unregisterPaintListener(paintListener);
			m_ImageControlHandler.unregisterExternalMouseListener((MouseListener)controller);
			m_ImageControlHandler.unregisterExternalMouseListener((MouseMotionListener)controller);
		}
	}

}
