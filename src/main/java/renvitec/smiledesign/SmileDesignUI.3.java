package renvitec.smiledesign;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.TeethLibraryUI;
import renvitec.ui.MainImageFrame;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;

import sellemex.iclient.IImageLoadListener;
import sellemex.types.CImage;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {

	protected MainImageFrame m_ImageFrame;

	private final JPanel m_Panel;

	JSlider m_TransparencySlider;
	JSlider m_SimTransparencySlider;
	JSlider m_SimTempSlider;

	public Project m_Project;

	private IControl m_TeethControl;   // teeth 
	private IControl m_Control;   // teeth or smile area

	private IController m_Controller; // teeth or smile area ctrl

	private ImageControlHandler m_ImageControlHandler = null;

    private ImagePaint m_TeethContolPaintListener; // teeth paint listener
    private ImagePaint m_SmileAreaPaintListener;   // smile curve paint listener
    private IImageControlPaintListener m_TeethContollerPaintListener; //special teeth contoller listener

	// Used to enable controller
	private TeethHolderController m_TeethHolderController;

	private int m_TeethShapeStyle = 113;       // teeth style type
	private String m_TeethShapeID = ResImg.L_STANDARD;  // unique id of current shape
	
	protected void onTeethHolder(int iItem, int shapeType, String sTeethUuid) {
		if (m_Project == null || m_Project.getShell() == null)
			return;

		Shell shell = (Shell) m_Project.getShell();
		ImageControl control = getImageControl();
		LayerImage selImg = (LayerImage) shell.getSelectedImage();
		if (selImg == null) 
			return;

		showTeeth(true);
		getImageControl().repaint();

		// Item 1 creates the holder when none exists, but only on a face image (type 0), or
		// updates the existing one. Any other item only logs the finished edit.
		if (iItem == 1) {
			// only create when does not exists
			if (shell.getTeethHolder() == null) {
				if (selImg.getType() == 0) {
					onTeethHolderCreate(shapeType, sTeethUuid);
				}
				
			} else { // already exists
				onTeethHolderUpdate(shapeType, sTeethUuid);
			}
		} else {
			TeethHolder th = (TeethHolder) shell.getTeethHolder();
			if (th != null) {
				System.out.println("TeethHolder edit done: m_TeethShapeID: " +m_TeethShapeID + "  shapeType: "+shapeType+ " current th.uuid: "+th.getUUID() +" modified? : " +th.isModified());
			}			
		}

		checkForMask();

		setButtonState(104, true);    
		shell.setModified();

	}

	protected void prescaleTeeth(TeethHolder th) {
		System.out.println("prescaleTeeth()<" );
	    Shell shell = (Shell)m_Project.getShell();
	    ImageControl control = getImageControl();

	    LayerImage selImg = (LayerImage)shell.getSelectedImage();

		TeethHolderController thc = new TeethHolderController(control, th);
		thc.setViewScale(control.getZoomFactor());

		CImage ci = selImg.getDecodedImage().getCImage();
		boolean bCalibrated = false;
		double calib = ci.getCalibScale();
		if (!ci.isCalibrated()) {
			calib = (float)selImg.getDecodedImage().getCImage().getDefaultPixelSize_mm();
			System.out.println("image not calibrated, using default calibration: "+calib);
		} else {
			bCalibrated = true;
			System.out.println("got cimage calib: "+calib);
		}

		
        if (bCalibrated) {   
        	System.out.println("Prescale to calib:"+calib);
            thc.setCaliber(calib); 
            thc.preScale();
        } else {
        	// Uncalibrated images get a caliber derived from the view width: scale =
        	// width/3/300.0, caliber = 1/(scale*10). For a 1800 px wide image, 1800/3 is 600 under
        	// integer division, scale = 2.0 and caliber = 0.05. The integer division truncates, so
        	// widths under 3 px give scale 0 and an infinite caliber.
        	double scale = control.getImageView().getImageWidth()/3/300.0;
        	double setCaliber = 1.0d/(scale*10d);
        	System.out.println("Prescale to imageScale:"+scale+ " setCaliber: "+setCaliber);
        	thc.setCaliber(setCaliber);
        	thc.preScale();
        }
        // The prescale controller is temporary; the caller attaches its own controller later.
        th.setContoller(null);         // don't set controller into teethholder
        System.out.println("prescaleTeeth()>");
	}

	protected void onTeethHolderCreate(int shapeType, String sTeethUuid) {
		System.out.println("\nonTeethCreate() >");

		Shell shell = (Shell) m_Project.getShell();
		ImageControl control = getImageControl();
		LayerImage selImg = (LayerImage) shell.getSelectedImage();
		if (selImg == null) 
			return;

		getImageControl().repaint();

		// All setup happens only when no holder exists. If one does, the code below still selects
		// m_Control and rescales through m_Controller, which must already be set from an earlier
		// create.
		if (shell.getTeethHolder() == null) {
			System.out.println("Create new TeetHolder()"+(selImg.getType() == 0 ? " face image " : "io-image"));
			TeethHolder th = new TeethHolder(null);
			th.setType(0);
			th.setViewScale(control.getZoomFactor());	

			// Sliders are reset to the defaults of a new holder before their values are copied
			// into the control further down.
			m_SimTransparencySlider.setValue(0);
			m_TransparencySlider.setValue(25);
			m_SimTempSlider.setValue(50);

			m_TeethShapeStyle = shapeType;
 
			// create the teeth holder with default teeth for the selected shape
			switch (shapeType) {
			case 113:
				th.createDefaultList(0);
				 break;
			case 114:
				th.createDefaultList(3);
				  break;
			case 115:
				th.createDefaultList(2);
				 break;
			case 116:
				th.createDefaultList(1);
				 break;
			case 117:
				th.createDefaultList(4);
				 break;
			// The library shape starts from the standard list and is prescaled, then its teeth are
			// replaced from the library selection.
			case 118:
				th.createDefaultList(0);
				prescaleTeeth(th);
				createTeethFromLibrary(th);
				TeethLibraryUI.getInstance().setSelectedItem(th.getTeethUUID().toString());
				break;
			default:
				// Both overloads are called; the second overrides the list with the standard
				// shape.
				th.createDefaultList();
				th.createDefaultList(0);
			
				TeethLibraryUI.getInstance().setSelectedItem(th.getTeethUUID().toString());
				break;
			}
			th.setTeethShapeStyle(m_TeethShapeStyle);

			m_TeethShapeID = th.getTeethUUID().toString();
			
			TeethHolderController thc = new TeethHolderController(control, th);
			m_TeethHolderController = thc;
			m_TeethHolderController.setViewScale(control.getZoomFactor());
			 
			th.setContoller(thc);
			// Smile area location applies first, and the intra image placement below overrides it
			// when an intra image exists.
			if (shell.getSmileArea() != null) {          // use smile area
				th.setLocation(shell.getSmileArea().getLocation());
			}
			if (shell.getIntraImage()!= null) {   // use location of intra image
				if (shell.getSelectedImage().getType() == 0) {    
					System.out.println("Is a face image, using intra image location on face");
					LayerImage intra = ((LayerImage)((LayerImage)shell.getIntraImage()));
				
					double intraImageScale = intra.getIntraImageScale();
					// On a face image the teeth sit at the intra overlay offset, lowered by a
					// quarter of the scaled intra height.
					double offsetY = intra.getIntraImageOffsetY()+intraImageScale*intra.getHeight()/4.0;	
					double offsetX = intra.getIntraImageOffsetX();
					th.setLocation(new Point2D.Double(offsetX, offsetY));
				}
				else if (shell.getSelectedImage().getType() == 1) {    
					System.out.println("Is IO image, using the center of intra image ");
					LayerImage intra = ((LayerImage)((LayerImage)shell.getIntraImage()));
					double offsetX = intra.getWidth()/2;
					double offsetY = intra.getHeight()/2;
					th.setLocation(new Point2D.Double(offsetX, offsetY));
					// Type 1 makes the holder follow the intra image layer instead of the face
					// image.
					th.setType(1);   // use io image and refer to io layer intra image location
				}
			} else {    // create center from view (zoom factor and current offset position)
				System.out.println("Using center of the view");
				int aw2 = control.getImageView().getImageWidth();
				int ah2 = control.getImageView().getImageHeight();

				System.out.println("aw2 :"+aw2+","+ah2);
				
				Rectangle r = control.getBounds();
				control.getImageView().getScreenImageSize();
				Point p = control.getImageView().getOffset();
				double zoomFactor = control.getZoomFactor();

				// Image coordinate of the view center: half the control size minus the view
				// offset, divided by zoom and rounded. Control 800 wide, offset x -200, zoom 2
				// gives (400+200)/2 = 300.
				int aw = (int)((r.getWidth()/2d + (-p.x))/zoomFactor+0.5);   // zoom center 
				int ah = (int)((r.getHeight()/2d + (-p.y))/zoomFactor+0.5);   // zoom center 
				
				System.out.println(" setLocation: "+aw+","+ah);

				th.setLocation(new Point2D.Double(aw, ah));
			}
			
			shell.addControls(th);
			m_Control = th;

			m_Control.setTransparency(m_TransparencySlider.getValue());
			m_Control.setSimTransparency(m_SimTransparencySlider.getValue());
			m_Control.setSimTemp(m_SimTempSlider.getValue());

			m_Controller = thc;

			// Only one control paints at a time, so the smile area listener is dropped when teeth
			// become active.
			if (m_SmileAreaPaintListener != null) {
				// unregister smile area paint listener
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;
			}

			if (m_TeethContolPaintListener != null) {
				// unregister old teeth paint listener
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
			}
			// The old listener reference is discarded whether or not it was registered. Z-order 30
			// draws teeth below the controller listener at 100.
			m_TeethContolPaintListener = null;
			m_TeethContolPaintListener = new ImagePaint(shell, control, th);
			m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, 30);
			m_TeethContolPaintListener.zorder = 30;
			// The rotate point needs the final location and must be computed before the controller
			// is enabled.
			thc.calcRotatePoint();
 			m_TeethContollerPaintListener = onEnableController(control, m_Controller, 100);
			
			control.repaint();
		}
		
		// Runs both after a fresh create and when a holder already exists.
		m_Control.setSelected(true);
		m_Control.setVisible(true);
		
		// set scale
		CImage ci = selImg.getDecodedImage().getCImage();
		boolean bCalibrated = false;
		double calib = ci.getCalibScale();
		if (!ci.isCalibrated()) {
			calib = (float)selImg.getDecodedImage().getCImage().getDefaultPixelSize_mm();
			System.out.println("image not calibrated, using default calibration: "+calib);
		} else {
			bCalibrated = true;
			System.out.println("got cimage calib: "+calib);
		}

		
        if (bCalibrated) {   
        	System.out.println("Prescale to calib:"+calib);
            ((TeethHolderController)m_Controller).setCaliber(calib); 
            ((TeethHolderController)m_Controller).preScale();
        } else {
        	double scale = control.getImageView().getImageWidth()/3/300.0;
        	double setCaliber = 1.0d/(scale*10d);
        	System.out.println("Prescale to imageScale:"+scale+ " setCaliber: "+setCaliber);
        	((TeethHolderController)m_Controller).setCaliber(setCaliber);
        	((TeethHolderController)m_Controller).preScale();
        }
		((TeethHolderController)m_Controller).updateScale();

		m_TeethControl = m_Control;
		
		m_Controller.clearModified();
		((TeethHolder)m_Control).setUserModified(false);
		((TeethHolder)m_Control).clearModified();
		System.out.println("THC created with scale: "+((TeethHolder)m_Control).getScale());
		System.out.println("THC after teeth create: thc.getScale(): "+((TeethHolderController)m_Controller).getScale()+"  th.getInitScale(): "+((TeethHolder)m_Control).getInitScale()+ " th.getScale: "+((TeethHolder)m_Control).getScale()+"\n + ");
		System.out.println("onTeethCreate() <\n");
		getImageControl().repaint();
	}

	protected void onTeethHolderUpdate(int iItem, String sTeethUuid) {
		Shell shell = (Shell) m_Project.getShell();
		boolean bCalibrated = false;
		ImageControl control = getImageControl();
		// This value is computed but never read in this method; the prescale path uses its own
		// width/3/300 formula.
		double scale = ((double)control.getImageView().getImageWidth())/900;
	
		LayerImage selImg = (LayerImage) shell.getSelectedImage();
		if (selImg == null) 
			return;

		// Teeth cannot be updated on an intra image; they are only shown.
		if (selImg.getType() == 1) {    
			showTeeth(true);

			System.out.println("Not supported for intra image");
			return;
		}
		
		CImage ci = selImg.getDecodedImage().getCImage();
		double calib = ci.getCalibScale();
		if (!ci.isCalibrated()) {
			calib = (float)selImg.getDecodedImage().getCImage().getDefaultPixelSize_mm();
			System.out.println("image not calibrated, using default calibration: "+calib);
		} else {
			bCalibrated = true;
			System.out.println("got cimage calib: "+calib);
		}
		
		TeethHolder th = (TeethHolder) shell.getTeethHolder();
		if (th == null)
			return;

		// A new shape is detected when the style, the holder uuid vs. the requested uuid, or the
		// remembered shape id vs. the holder teeth uuid differs. Any one mismatch triggers a
		// replace.
		boolean bNewTeethShape = m_TeethShapeStyle != iItem || !th.getUUID().toString().equals(sTeethUuid) || !m_TeethShapeID.equals(th.getTeethUUID().toString());
		System.out.println("OnTeethHolderUpdate: m_TeethShapeID: "+m_TeethShapeID+"  shapeType: "+iItem+" m_TeethShapeStyle: "+m_TeethShapeStyle + "\n"+
		                   " current th.uuid: " +th.getUUID()+" current th.teethUuid: "+th.getTeethUUID()+" modified? : " +th.isModified() + " bNewTeethShape?:"+bNewTeethShape);
		// Style 112 never asks for confirmation and never replaces the teeth list. User changes
		// are confirmed before replace only when the holder was modified.
		if (iItem != 112 && bNewTeethShape && th.isModified()) {
			System.out.println(" TeethHolder teeth replace old: "+m_TeethShapeStyle+" new : "+iItem);
			int iRet = javax.swing.JOptionPane.showConfirmDialog(m_Panel, ResImg.L_SMILEDESIGN_REPLACE_EXISTING_SILHOUETTE, ResImg.L_REPLACE+"?", javax.swing.JOptionPane.YES_NO_OPTION);
			// On refusal, tool bar and dialog go back to the previous style and nothing else
			// changes, so the existing teeth and controller stay active.
			if (iRet != javax.swing.JOptionPane.YES_OPTION) {
				// reselect old teethStyle in dlg menu and tool bar dropdown
				m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);
				setButtonState(104, true);
				setButtonState(101, false);
				checkForMask();
				
				return;
			} else {
				System.out.println(" TeethHolder REPLACE teeth replace old: "+m_TeethShapeStyle+" new : "+iItem);
			}
		}
	    				
		// The old controller is disabled and the current control finished before listeners are
		// swapped. The new controller and paint listener are rebuilt below even when the shape did
		// not change.
		onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
		
		finishCurrentControl();
		
		// unregister old teeth paint listener
		if (m_TeethContolPaintListener != null)
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
		
		m_TeethHolderController = null;

		if (bCalibrated)
			th.setCaliber(calib);

		System.out.println("Use existing  TeetHolder()"+(selImg.getType() == 0 ? " face image " : "io-image"));

		if (bNewTeethShape) {
			TeethLibraryUI.getInstance();
			m_TeethShapeStyle = iItem;

			// set new teeth shape style in dialog and tool bar combo box
			m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);

			// replace the teeth of the teeth holder with the default teeth of the selected shape
			switch (iItem) {
			case 113:
				th.createDefaultList(0);
				System.out.println("TH replace with TEETH_SHAPE_STANDARD");
				 break;
			case 114:
				th.createDefaultList(3);
				System.out.println("TH replace with TEETH_SHAPE_RECTANGULAR");
				  break;
			case 115:
				th.createDefaultList(2);
				System.out.println("TH replace with TEETH_SHAPE_OVAL");
				 break;
			case 116:
				th.createDefaultList(1);
				System.out.println("TH replace with TEETH_SHAPE_TRIANGULAR");
				 break;
			case 117:
				th.createDefaultList(4);
				System.out.println("TH replace with TEETH_SHAPE_SQUARE");
				 break;
			case 118:
				th.createDefaultList(0);
				createTeethFromLibrary(th);
				break;
			default: break;
			}
		    
			// Style 112 keeps the old shape id, so the next update compares against the last real
			// shape.
			if (m_TeethShapeStyle != 112) {        	
				m_TeethShapeID = th.getTeethUUID().toString(); 

				System.out.println("new teeth shape, clear modified. set m_TeethShapeID to "+m_TeethShapeID);
				th.clearModified(); 
			}
		} else {
			System.out.println("teeth shape already active, no change");
		}
		 
		th.setTeethShapeStyle(m_TeethShapeStyle);
		
		
		TeethHolderController thc = new TeethHolderController(control, th);
		th.setContoller(thc);
  
		m_Control = th;
		m_Controller = thc;
		m_TeethHolderController = thc;

		m_Control.setTransparency(m_TransparencySlider.getValue());
		m_Control.setSimTransparency(m_SimTransparencySlider.getValue());
		m_Control.setSimTemp(m_SimTempSlider.getValue());

		m_Controller.setViewScale(control.getZoomFactor());
	
		if (m_SmileAreaPaintListener != null) {
			// unregister smile area paint listener
			m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
		}
		m_SmileAreaPaintListener = null;
		
		if (m_TeethContolPaintListener != null) {
			// unregister old teeth paint listener
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
		}
		m_TeethContolPaintListener = new ImagePaint(shell, control, th);
		m_TeethContolPaintListener.zorder = 30;
		m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, 30);
		
		m_TeethContollerPaintListener = onEnableController(control, m_Controller, 100);
	}
	
	private void createTeethFromLibrary(TeethHolder th) {
		System.out.println("createTeethFromLibrary() for th: "+ th.getUUID()+ " teethUUID: "+th.getTeethUUID() );

		TeethHolder item = null;
		TeethLibraryUI libitem = TeethLibraryUI.getInstance();
		
		int teethType = libitem.getSelectedTeethType();
		// -1 means a library item is selected instead of a built-in teeth type.
		if (teethType != -1) {
			th.createDefaultList(teethType);
		} else {
			// teeth from library
			item = libitem.getSelectedItem();
		
			if (th == null || th.getTeeth().isEmpty()) {  // teeth not found
				System.out.println("createTeethFromLibrary() - no teeth found in library");
			}
			th.setTeethPoints(item);
		}

		System.out.println("createTeethFromLibrary() done: "+th.getUUID() );
	}
	
	/***
	 * Adjust location based on intra image position
	 * 
	 * @param th
	 * @param thc
	 */
	private void adjustTeethHolderToIntraImage(TeethHolder th, TeethHolderController thc) {
		if (m_Project == null || m_Project.getShell() == null)
			return;

		Shell shell = (Shell) m_Project.getShell();
		
		System.out.println("adjustTeethHolderToIntraImage()");
		
		// Captures the modified flag before scaling, rotating and moving, which all mark the
		// holder modified. The flag is restored at the end so this alignment does not count as a
		// user edit.
		boolean modified = th.isModified();
		LayerImage faceImg = (LayerImage) shell.getFaceImage();
		LayerImage intraImage = (LayerImage) shell.getIntraImage();
		if ((faceImg == null) || (intraImage == null))
			return;
		BufferedImage originalImg = intraImage.getOriginalImage();
		
		double intraOffsetX = intraImage.getIntraImageOffsetX();
		double intraOffsetY = intraImage.getIntraImageOffsetY();
		double intraImageScale = intraImage.getIntraImageScale();
		double intraImageRotateRad = intraImage.getIntraImageAngle();
		Point2D point = th.getLocation();

		double cosA = Math.cos(intraImageRotateRad);
		double sinA = Math.sin(intraImageRotateRad);

		// Calculate new location based on intra image properties 
		double x = (point.getX() - intraOffsetX)/intraImageScale;
		// Maps the teeth location from face coordinates into intra image coordinates. Remove the
		// intra offset, divide by the intra scale, rotate by the intra angle, then shift by half
		// the original intra image size. With offset (100,50), scale 2, angle 0, point (300,250)
		// and a 400x300 original, the result is (300,250).
		double y = (point.getY() - intraOffsetY)/intraImageScale;
		double xr = x * cosA - y * sinA + originalImg.getWidth() / 2;
		double yr = x * sinA + y * cosA + originalImg.getHeight() / 2;

		// store calculated point into point2D object
		Point2D.Double pointR = new Point2D.Double(xr, yr);
		
		// Set scale to 1/intra image scale factor. So teeth scale will be equal to intra image scale  
		thc.scale(1.0d/intraImageScale);
		
		// set rotation angle according to intra image angle.
		th.rotate(intraImageRotateRad);
		th.setLocation(pointR);
		thc.calcRotatePoint();


		int faceWidth = faceImg.getWidth();
		int faceHeight = faceImg.getHeight();

		int intraSkullWidth = intraImage.getWidth();
		int intraSkullHeight = intraImage.getHeight();

		double faceScale = faceImg.getScale();
		double intraSkullScale = intraImage.getIntraImageScale();

		System.out.println(String.format("faceWidth: %d, faceHeight: %d, faceScale: %f,  intraWidth: %d, intraHeight: %d, intraScale: %f, intraRotationPoint(%.3f,%.3f)", 
				faceWidth, faceHeight, faceScale, intraSkullWidth, intraSkullHeight, intraSkullScale, intraImage.getRotationPointX(), intraImage.getRotationPointY()));
		intraImage.debugIntraDumpInfo();

		double rotAngle = -intraImage.getIntraImageAngle();
		System.out.println("before adjustment: ");
		th.dumpControlPoints2();
		System.out.println("unrotating to angle: "+Math.toDegrees(rotAngle)+ " rad: "+rotAngle);

		// use calibration from intra image and put it into teeth holder
		th.setCaliber(th.getCaliber()*intraSkullScale);
		// Multiplying the caliber by the intra scale compounds on each call, so this method must
		// run once per teeth holder.
		th.clearCache();

		// Type 1 makes the holder use intra image properties, and the smile area link is dropped.
		th.setType(1);    // use a io image, thus use intra image properties and not face image property like move and location
		th.setSmileArea(null);
		
		th.dumpControlPoints2();

		if (modified)
			th.setModified();
		else
			th.clearModified();
	}
	
}
