/*
 * Keeps the shared RadiologyController's selected 3D image and the radiology panel's image list in
 * step with the ImageController. On a clear event it deselects the image and gives the panel an
 * empty list. On an open event it selects the controller's current CImage and gives the panel a
 * list holding just that image. The constructor does not register this object, so events arrive
 * only if it is added as a listener elsewhere.
 */
package torrotor.module;

import java.util.LinkedList;

import sytavio.radiology.RadiologyController;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.ui.RadiologyPanel3d;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.ImageInfo;

/**
 * Controller for radiology related features
 *
 */
public class RadiologyCtrl3d implements ImageChangeListener {

	//FIELDS
	RadiologyController m_ctrl = RadiologyController.getInstance();
	RadiologyPanel3d m_panel;
	ImageController m_ImageController;
	
	//CONSTRUCTOR
	public RadiologyCtrl3d(ImageController imageController, RadiologyPanel3d panel) {
		// The singleton is fetched in the field initializer before this check runs; a null result
		// is only logged and construction continues.
		if (m_ctrl == null) { 
			RxLogWriter.writeLogMsg("RadiologyCtrl3d internal error, could not get RadiologyController!"); 
		}
		m_ImageController = imageController;
		m_panel = panel;
	}
	

	/**
	 * Set all 3D images from the given image list
	 * @param elements
	 */
	public void set3DImageList(LinkedList<ImageInfo> elements){
		m_ctrl.setAll3dImages(elements);
	}

	//Listeners
	@Override
	public void imageChangePerformed(ImageChangeEvent e) {
		// Any exception from the controllers or the panel is logged with all stack traces instead
		// of reaching the event source.
		try {
			int id = e.getID();
			LinkedList<CImage> allImages = new LinkedList<CImage>();
			
			if (id == ImageChangeEvent.CLEAR_IMAGE) {
				m_ctrl.setSelected3dImage(null);
				m_panel.imgListChanged(allImages);
				
			} else if (id == ImageChangeEvent.OPEN_IMAGE) {
				// With no image available the open event is ignored, so the previous selection and
				// panel list stay as they were.
				if ( ! m_ImageController.imageAvailable()) return;
				CImage cImage = m_ImageController.getCImage();
				// A null CImage is still passed on as the selection, but the panel then receives
				// an empty list.
				if (cImage != null) allImages.add(cImage);
				m_ctrl.setSelected3dImage(cImage);
				m_panel.imgListChanged(allImages);
			}
			
		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("RadiologyCtrl3d: imageChangePerformed: ", ex);
			RxLogWriter.writeAllStackTraces();
			ex.printStackTrace();
		}
	}

	/**
	 * Extract the views of type 1 from the 3D views of the image
	 * @param cImage
	 * @return
	 */
	private LinkedList<CView3d> extractViews(CImage cImage) {
		// Returns an empty list when the image or its view list is null; otherwise keeps only
		// views of type 1, in list order.
		LinkedList<CView3d> result = new LinkedList<CView3d>();

		if (cImage != null) {
			LinkedList<CView3d> views = cImage.get3DViews();
			//more than one view is possible on an image
			if (views != null) {
				for(CView3d view3d : views) {
			 
					int type = view3d.getViewType();
					if (type == 1) {
						result.add(view3d);
					}
				}
			}
		}
		
		return(result);
	}

}
