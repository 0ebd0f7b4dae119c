package renvitec.smiledesign;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JSlider;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.PseudoButtonPanel;
import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.IntraImageOverlay;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.ui.MainImageFrame;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.types.CImage;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener  {
		
	private ImagePaint m_TeethContolPaintListener;
	private ImagePaint m_SmileAreaPaintListener;
	private ImagePaint m_IntraContolPaintListener;

	private IImagingServices m_ImagingService;	
	
	/**
	 * Converts a holder placed in intra-image space into face-image space. It does nothing without
	 * a shell, a face image and an intra image.
	 */
	private void adjustTeethHolderToFaceImage(TeethHolder th, TeethHolderController thc) {
		if (m_Project==null || m_Project.getShell()==null) return;
		Shell shell = (Shell)m_Project.getShell();
		
		System.out.println("adjustTeethHolderToFaceImage()");
		boolean wasModified = th.isModified();				
		LayerImage faceImage = (LayerImage)shell.getFaceImage();
		LayerImage intraImage = (LayerImage)shell.getIntraImage();
		if (faceImage==null || intraImage==null) return;
		
		intraImage.getIntraImageOffsetX();
		intraImage.getIntraImageOffsetY();
		
		int faceW = faceImage.getWidth();
		int faceH = faceImage.getHeight();

		int w = intraImage.getWidth();
		int h = intraImage.getHeight();
		
		double faceScale = faceImage.getScale();
		double imageScale = intraImage.getIntraImageScale();
		
		BufferedImage image = intraImage.getOriginalImage();
		double offX = intraImage.getIntraImageOffsetX();
		double offY = intraImage.getIntraImageOffsetY();
		double scaleX = intraImage.getIntraImageScale();
		double angle = intraImage.getIntraImageAngle(); 
		
		Point2D locT = th.getLocation();
		
		double cosa = Math.cos(-angle);
		double sina = Math.sin(-angle);
		
		// The halves use integer division, so an odd image width or height drops the half pixel
		// before scaling.
		double locX = (locT.getX() - image.getWidth() / 2) * scaleX;  // do image scaling
		double locY = (locT.getY() - image.getHeight() / 2) * scaleX; // do image scaling
				
		// Maps the holder centre from intra-image pixels into face coordinates: shift to the image
		// centre, scale by the intra scale, rotate by -angle, then add the intra offset. With a
		// 400x300 image, location (250,150), scale 0.5 and angle 0, the result is (25 + offX, 0 +
		// offY).
		Point2D.Double targetLoc = new Point2D.Double
			( locX*cosa-locY*sina+offX
			, locX*sina+locY*cosa+offY
			);
		
		// Scale and rotation go on before setLocation, so the location set next is the final one.
		// calcRotatePoint then runs against the moved holder.
		thc.scale(scaleX);
		th.rotate(-angle);
		
		th.setLocation(targetLoc);
		thc.calcRotatePoint();
		
		String dbg = String.format("faceWidth: %d, faceHeight: %d, faceScale: %f,  intraWidth: %d, intraHeight: %d, intraScale: %f, intraRotationPoint(%.3f,%.3f)"
							, faceW, faceH, faceScale
							, w, h, imageScale
							, intraImage.getRotationPointX(), intraImage.getRotationPointY()
							);
		
		System.out.println(dbg);
		intraImage.debugIntraDumpInfo();
		
		th.clearCache();
		// The caliber is divided by the intra scale so that physical size stays the same once the
		// holder lives in face coordinates. A scale of 0 would give an infinite caliber.
		th.setCaliber(th.getCaliber() / imageScale);
		// Type 0 marks the holder as face-based, so the calling dispatch will not convert it a
		// second time.
		th.setType(0);
		th.setSmileArea(shell.getSmileArea());
		
		// Restores the modified flag captured on entry, so a mode switch alone never marks the
		// holder as edited.
		if (wasModified) {
			th.setModified();
		} else {
			th.clearModified();				
		}		
	}
	
	private void adjustTeethHolderImageMode() {
		if (m_Project==null || m_Project.getShell()==null) return;
		Shell shell = (Shell)m_Project.getShell();
		
		TeethHolder th = shell.getTeethHolder();
		LayerImage imgFace = (LayerImage)shell.getSelectedImage();
		TeethHolderController thc = m_TeethHolderController;
				
		adjustTeethHolderImageMode(imgFace,thc,th);
		// Button 101 off means no controller should stay active, so the shared controller is also
		// unregistered after the adjustment.
		if (!getButtonState(101)) {
			onDisableController(thc, m_TeethContollerPaintListener);
			if (thc!=null) thc.unregister();
		}		
	}

	/**
	 * Converts the holder only when its type differs from the image type (1 means intra). An image
	 * of type 1 takes a type-0 holder; any other image type takes a type-1 holder.
	 */
	private void adjustTeethHolderImageMode(LayerImage image, TeethHolderController thc, TeethHolder th) {

		ImageControl ic = getImageControl();
		
		if (th == null) {
			return;
		}

		int intraMode = 0;
		
		// temporary controller for the adjustment, removed afterwards
		
		if (thc==null) {
			intraMode = 1;
			thc = new TeethHolderController(ic, th);
			thc.setViewScale(ic.getZoomFactor());
			th.setContoller(thc);
		}

		if (image!=null && thc!=null) {
			if (image.getType() == 1) {
				if (th.getType() == 0) {
					adjustTeethHolderToIntraImage(th, thc);
				}
			} else {
				if (th.getType() == 1) {
					adjustTeethHolderToFaceImage(th, thc);
				}
			}
			
			if (intraMode==1) {
				thc.unregister();
				th.setSelected(false);
				th.setContoller(null);
				thc = null;
			}
		}
	}


	
	private void adjustTeethHolderImageModeToFaceImage() {
		if (m_Project==null || m_Project.getShell()==null) return;
		
		ImageControl ic = getImageControl();
		Shell shell = (Shell)m_Project.getShell();
		
		TeethHolder th = shell.getTeethHolder();
		TeethHolderController thc = m_TeethHolderController;
		
		if (th == null || ic == null || ic.getImageView()==null) { 
			return;
		}

		boolean wasModified = th.isModified();
		
		// temporary controller for the adjustment, removed afterwards
		
		boolean intraMode = false;
		// Same temporary-controller pattern as the image-mode adjustment. Here the target is
		// always the face image, not the selected image.
		if (thc==null) {
			thc = new TeethHolderController(ic, th);
			thc.setViewScale(ic.getZoomFactor());
			th.setContoller(thc);
			intraMode = true;
		}
		
		LayerImage imgFace = (LayerImage)shell.getFaceImage();
		
		if (imgFace!=null && thc!=null) {
			if (imgFace.getType() == 1) {
				if (th.getType() == 0) {
					adjustTeethHolderToIntraImage(th, thc);
				}
			} else {
				if (th.getType() == 1) {
					adjustTeethHolderToFaceImage(th, thc);
				}
			}
			
			// The modified flag is restored again at this level, because the intra conversion path
			// may also change it.
			if (wasModified) {
				th.setModified();
			} else {
				th.clearModified();				
			}

			if (intraMode) {
				thc.unregister();
				th.setSelected(false);
				th.setContoller(null);
				thc = null;
			}
			
			ic = getImageControl();
			ic.repaint();
		}
	}
	
	
	
	
	
	
	
	/**
	 * Rewires the current smile area into the holder and syncs buttons: 107 follows the smile
	 * area, 104 follows the teeth holder.
	 */
	private void checkForMask() {
		if (m_Project==null || m_Project.getShell()==null) return;
		
		Shell shell = (Shell)m_Project.getShell();
		SmileArea sa = shell.getSmileArea();
		TeethHolder th = shell.getTeethHolder();
		if (th!=null) {
			th.setSmileArea(sa);
		}
		
		showTeeth(true);
		setButtonState(107, sa!=null);
		setButtonState(104, th!=null);
	}
	
	
	
	
	
	
	private void showTeeth(boolean b) {
		if (m_Project==null || m_Project.getShell()==null) return;		
		Shell shell = (Shell)m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		
		// The old listener is always removed before a new one is registered. This avoids painting
		// the teeth twice, and a missing holder leaves nothing registered.
		if (b) {
			if (m_TeethContolPaintListener!=null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}
			if (th!=null) {
				m_TeethContolPaintListener = new ImagePaint(shell, getImageControl(), th);
				// Z-order 30 paints the teeth above the intra overlay (15) and below the smile
				// area (40).
				m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, 30);
			}
		} else {
			if (m_TeethContolPaintListener!=null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}
		}
		
		setButtonState(105, b);
		ImageControl ic = getImageControl();
		ic.repaint();
	}
	
	/**
	 * Only hiding does any work here; showing just updates button 107 and repaints.
	 */
	private void showSmile(boolean b) {
	
		if (!b) {
			if (m_SmileAreaPaintListener!=null) {
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;
			}
		}
		setButtonState(107, b);
		ImageControl ic = getImageControl();
		ic.repaint();
	}
	

	
	
	
	
	
	
	

	protected MainImageFrame m_ImageFrame;
	private JPanel m_FadePanel;
	private FadeBoxPanel m_FadeBoxPanel;
	JSlider m_TransparencySlider2;
	public Project m_Project;
	private IControl m_SmileAreaControl;
	private IControl m_IntraControl;

	private IControl m_Control;
	private IController m_Controller;
	private ImageControlHandler m_ImageControlHandler = null;
	private IImageControlPaintListener m_TeethContollerPaintListener;
	private ControlWithPointsController m_SmileAreaController;
	private TeethHolderController m_TeethHolderController;
	
	 
	
	/**
	 * The image counts as open only when a shell, a selected image with a decoded CImage, and an
	 * image view with a CImage all exist. Any missing link sets it to false.
	 */
	private void setImageOpen() {
		boolean imageOpen = (m_Project!=null && m_Project.getShell()!=null);
		if (imageOpen) {
			Shell shell = (Shell)m_Project.getShell();
			if (shell==null) imageOpen = false;
			if (imageOpen) {
				LayerImage lImage = (LayerImage)shell.getSelectedImage();
				if (lImage==null || lImage.getDecodedImage()==null || lImage.getDecodedImage().getCImage()==null) {
					imageOpen = false;
				}
			}
			if (imageOpen) {
				ImageControl ic = getImageControl();
				if (ic==null || ic.getImageView()==null || ic.getImageView().getCImage()==null ) {
					imageOpen = false;
				}
			}
		}
		// In black mode the fade box follows the current view while an image is open, and is
		// unlinked otherwise.
		if (FadeBoxPanel.m_BlackMode) {
			if (imageOpen) {
				System.out.println("setImageOpen: yes " + imageOpen);
				ImageControl ic = getImageControl();
				if (ic!=null) {
					m_FadeBoxPanel.setLinkedImageView(ic.getImageView(), 2);
				}
			} else {
				m_FadeBoxPanel.setLinkedImageView(null, 0);
			}
		}		
		System.out.println("setImageOpen: " + imageOpen);
		m_ImageOpen = imageOpen;				
	}
	

	
	private boolean m_ImageOpen = false;
	protected boolean isImageOpen() {
		return m_ImageOpen;
	}
	
	/**
	 * Mode 1 creates or re-shows the smile area. Any other mode only relinks the holder and sets
	 * button 104.
	 */
	protected void onSmileArea(int mode) {
		if (m_Project==null || m_Project.getShell()==null) return;		
		ImageControl ic = getImageControl();
		Shell shell = (Shell)m_Project.getShell();
		
		TeethHolder th = shell.getTeethHolder();
		LayerImage lImage = (LayerImage)shell.getSelectedImage();
		SmileArea sa = shell.getSmileArea();
		boolean centeredOnImage = false;
		
		if (lImage==null) return;
		
		boolean isCalib = false;		
		// Assumes a selected image always has a decoded CImage; a null here would throw.
		CImage cimage = lImage.getDecodedImage().getCImage(); 

		double calib = cimage.getCalibScale();
		// Uncalibrated images fall back to the default pixel size. isCalib stays false, so the
		// approximation branch below is used.
		if (!cimage.isCalibrated()) {
			calib = (float)lImage.getDecodedImage().getCImage().getDefaultPixelSize_mm();
			System.out.println("image not calibrated, using default calibration: " +  calib);
		} else {
			isCalib = true;
			System.out.println("got cimage calib: " +  calib);
		}
		
		if (mode == 1) {
			if (lImage.getType()==1) {
				System.out.println("not supported for intra image");
				return;
			}
			
			// The teeth listener is removed while the smile area is edited. showTeeth registers it
			// again.
			if (m_TeethContolPaintListener!=null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}
			
			if (sa == null) {
				System.out.println("Create new SmileArea()");
				sa = new SmileArea(null);
				
				// Locate rotatePoint/ smile Area arc center to origin of teeth holder rotation center.
				// and set smile area scale a bit bigger to teeth holder.
				
				boolean imagePositionDone = false;
				
				// Initial placement is tried in this order: on the teeth holder centre, then over
				// the intra image, then at the view centre.
				if (th!=null) {
					Point2D teethCenterLocation = th.getTeethCenterLocation();
					System.out.println(" setLocation to TeethHolder location: " + teethCenterLocation.getX() + "," + teethCenterLocation.getY());
					sa.setLocation(teethCenterLocation);

					double thWidth = th.getWidth();
					thWidth = thWidth * 1.2;
					
					Rectangle2D smileRectangle = sa.getBounds2D();					
					
					double smileWidth = smileRectangle.getWidth();
					double smileHeight= smileRectangle.getHeight();

					// Scales the smile area to 1.2 times the holder width. For example, a holder
					// 100 wide and a smile area 60 wide give F = 120 / 60 = 2.
					double F = thWidth / smileWidth;
					
					sa.setLocation(teethCenterLocation.getX(),teethCenterLocation.getY());
					System.out.println(" setScale th.Width :" + thWidth + ", smile.width: " + smileWidth + " , thScale: " + F);
					sa.scale(F);
					sa.setInitialScale(F);
					centeredOnImage = false;
					imagePositionDone  = true;
				}
				
				if (!imagePositionDone) {
					System.out.println("using intra image location on face");
					LayerImage intra = (LayerImage)(LayerImage)shell.getIntraImage();
					if (intra!=null) {
						double scale = intra.getIntraImageScale();
						double targetX = intra.getIntraImageOffsetX();
						double targetY = intra.getIntraImageOffsetY();
						// Moves the smile area down by a quarter of the scaled intra height from
						// the intra offset.
						targetY = targetY + ((scale * intra.getHeight()) / 4.0);
						
						Rectangle2D smileRectangle = sa.getBounds2D();					
						
						double smileWidth = smileRectangle.getWidth();
						double smileHeight= smileRectangle.getHeight();

						double F = (scale *intra.getWidth()) / smileWidth;
						
						sa.setLocation(new Point2D.Double(targetX, targetY));
						sa.scale(F);
						sa.setInitialScale(F);
						centeredOnImage = false;
						imagePositionDone = true;						
					}
				}
				
				if (!imagePositionDone) {
					Rectangle r = ic.getBounds();
					Point off = ic.getImageView().getOffset();
					double vScale = ic.getZoomFactor(); 
	
					// Converts the view centre from screen pixels to image pixels. With offset
					// -200, width 800 and zoom 2: (200 + 400) / 2 = 300, and +0.5 rounds to the
					// nearest pixel.
					int viewCenterX = (int)(( (-off.x) + r.getWidth() / 2.0) / vScale + 0.5);
					int viewCenterY = (int)(( (-off.y) + r.getHeight()/ 2.0) / vScale + 0.5);
					
					System.out.println(" setLocation to center of image: " + viewCenterX + "," + viewCenterY);
					sa.setLocation(new Point2D.Double(viewCenterX,viewCenterY));
					centeredOnImage = true;
					imagePositionDone = true;
				}
				
				m_Project.getShell().addControls(sa);
			}
			
			if (m_SmileAreaPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;				
			}
			m_SmileAreaPaintListener = new ImagePaint(shell, ic, sa); 
			// Z-order 40 keeps the smile area above the teeth (30) and the intra overlay (15).
			m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, 40);
			
			sa.setVisible(true);
						
			ControlWithPointsController controller = 
				new ControlWithPointsController(ic,sa);
			sa.setContoller(controller);
			
			if (isCalib) {								
				System.out.println("Prescale to calib:" + calib + "");

				controller.setCaliber(calib);
				
				// Only a smile area centred on the view has no fitted scale yet, so only that case
				// gets preScale.
				if (centeredOnImage) {
					sa.preScale();
				}

				controller.setScale(sa.getScale());
				controller.setDotScale(2.0);

			} else {
				// approximate calibration from the image width
				double imageScale = (ic.getImageView().getImageWidth() / 3) / 300.0;
				double calibApprox = (1.0 / (10.0 * imageScale));
				

				System.out.println("Prescale to imageScale:" + imageScale + " setCaliber: " + calibApprox  + "");

				controller.setCaliber(calibApprox * 2);
				
				if (centeredOnImage) {
					sa.preScale();
				}
				
				controller.setScale(sa.getScale());
				controller.setDotScale(2.0);
				
			}
			

			m_Control = sa;
			m_Controller = controller;

			m_SmileAreaController = controller;
			onEnableController(ic,m_Controller, 101);
			
			ic.getImagePanel().repaint();
			
			shell.setModified();
		}
		
		
		if (th!=null) {
			th.setSmileArea(sa);
		}
		setButtonState(104, true);
		
		m_SmileAreaControl = m_Control;

	}
	
	
	protected void onSmileAreaLine(int mode) {
		if (m_Project==null || m_Project.getShell()==null) return;		
		ImageControl ic = getImageControl();
		Shell shell = (Shell)m_Project.getShell();
		
		if (mode == 1) {
			System.out.println("onSmileAreaLine on");

			SmileArea sa = shell.getSmileArea();
			TeethHolder th = shell.getTeethHolder();
			
			if (th!=null) {
				th.setSmileArea(sa);
			}
			
		} else {			
			System.out.println("onSmileAreaLine off");

			TeethHolder th = shell.getTeethHolder();
			if (th!=null) {
				th.setSmileArea(null);
			}
			
			// With no active holder controller, the frame's holder button is turned off along with
			// the line.
			if (m_TeethHolderController == null) {				
				m_ImageFrame.setTeethHolderButtonState(false);
			}
						
		}
		ic.getImagePanel().repaint();
		
		setButtonState(107, mode==1);
		setButtonState(104, true);			
	}
	
	
	private void onShowIntraOral(int mode) {
		if (m_Project==null || m_Project.getShell()==null) return;		
		Shell shell = (Shell)m_Project.getShell();		
		ImageControl ic = getImageControl();

		LayerImage lImageIntra = (LayerImage)shell.getIntraImage();
		LayerImage lImage = (LayerImage)shell.getSelectedImage();
		
		if (lImageIntra == null) return;

		if (m_ImagingService!=null) {
			System.out.println("onShowIntraOral - Loading full size iamge");
			// Full-size pixels are requested before the overlay is built from getOriginalImage.
			m_ImagingService.getFullSizedImage(lImageIntra.getDecodedImage());
		}
		lImageIntra.setVisible(mode==1);
		System.out.println("onShowIntraOral - intra is visible: " + lImageIntra.isVisible());

		// The overlay is shown only over a face image (type 0). Otherwise the else branch removes
		// it and clears button 101.
		if (mode==1 && lImage!=null && lImage.getType() == 0) {
			
			// The overlay is built once and keeps its restored position and transparency until
			// hidden. Hiding sets it to null, so the next show restores it again.
			if (m_IntraControl==null) {

				m_IntraControl = new IntraImageOverlay(ic, lImageIntra.getOriginalImage());
				((IntraImageOverlay)m_IntraControl).restoreIntraPosition(lImageIntra);
				m_IntraControl.setTransparency(m_TransparencySlider2.getValue());
			}
			
			if (m_IntraContolPaintListener!=null) {
				m_ImageControlHandler.unregisterPaintListener(m_IntraContolPaintListener);
				m_IntraContolPaintListener = null;
			}
			
			if (m_IntraContolPaintListener==null) {
				m_IntraContolPaintListener = new ImagePaint(shell, ic, m_IntraControl);
				m_ImageControlHandler.registerPaintListener(m_IntraContolPaintListener, 15);
				System.out.println("onShowIntraOral - registerPaintListener ZORDER_INTRAORAL");
			}
			
			setButtonState(106, true);
			setButtonState(104, true);
			
		} else {
			
			if (m_IntraContolPaintListener!=null) {
				m_ImageControlHandler.unregisterPaintListener(m_IntraContolPaintListener);
				// Dropping the control here means the next show rebuilds it from the stored intra
				// position.
				m_IntraControl = null;
				m_IntraContolPaintListener = null;
				System.out.println("onShowIntraOral - unregisterPaintListener ZORDER_INTRAORAL");
			}

			setButtonState(106, false);
			setButtonState(104, true);
			setButtonState(101, false);
		}

		ic = getImageControl();
		ic.repaint();		
	}
	
	
	private void createFadePanel() {
		m_FadePanel = new JPanel();
		m_FadePanel.setLayout(new BoxLayout(m_FadePanel, BoxLayout.X_AXIS));
		m_FadePanel.setOpaque(false);
	}
	
	/**
	 * Expects titles, descriptions and icons to have the same length. An empty titles array throws
	 * at buttons[0].
	 */
	public void createTaskPanel(JPanel panel, String[] titles, String[] descriptions, Icon[] icons, AbstractAction action) {
		PseudoButtonPanel[] buttons = new PseudoButtonPanel[titles.length];
		for (int i=0; i<titles.length; i++) {
			buttons[i] = new PseudoButtonPanel(null, i, action, icons[i], titles[i], descriptions[i]);
		}
		
		// let the buttons stretch horizontally
		Dimension maxSize = buttons[0].getPreferredSize();
		// A width of 9999 lets BoxLayout stretch every button across the panel, while their height
		// stays at the first button's preferred height.
		maxSize.width = 9999;
		for (PseudoButtonPanel button : buttons) {
			button.setMaximumSize(maxSize);
		}
		for (PseudoButtonPanel button : buttons) {
			panel.add(button);
		}
	}


}
