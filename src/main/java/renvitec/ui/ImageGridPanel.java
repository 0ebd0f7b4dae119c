/*
 * Shows the images flagged as selected in a supplied list as a grid inside a multi-image frame.
 * setImages stores the list, and updateSelection reconciles an ordered selection with the images'
 * selected flags. When the selection changes, update_GUI clears the frame, picks a layout by
 * selection count and adds the selected images. An empty selection, or removing the last image
 * from the frame, sends the overview listener back to browsing. Each image control is put in pan
 * mode and, later on the event queue, shows an overview window only when its zoomed image exceeds
 * its panel.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;

import renvitec.module.DRImagingModule;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImageLayout;

/**
 * A grid of images
 */
public class ImageGridPanel extends MultiImageFrame{
	/**
	 * Source list whose isSelected flags drive the selection; held by reference.
	 */
	private ArrayList<CDecodedImage> m_ArrImages;
	/**
	 * Selected images in the order they were first found selected, unique by image ID.
	 */
	private final LinkedList<CDecodedImage> m_ImageSelection = new LinkedList<CDecodedImage>();

	private Dimension[] m_config = new Dimension[16];
	{
		m_config[0] = new Dimension(1,1); 
		m_config[1] = new Dimension(1,1);
		m_config[2] = new Dimension(2,1);
		m_config[3] = new Dimension(2,2);
		m_config[4] = new Dimension(2,2);
		m_config[5] = new Dimension(3,2);
		m_config[6] = new Dimension(3,2);
		m_config[7] = new Dimension(4,2);
		m_config[8] = new Dimension(4,2);
		m_config[9] = new Dimension(3,3);
		m_config[10] = new Dimension(4,3);
		m_config[11] = new Dimension(4,3);
		m_config[12] = new Dimension(4,3);
		m_config[13] = new Dimension(5,3);
		m_config[14] = new Dimension(5,3);
		m_config[15] = new Dimension(5,3);
	}
	
	/**
	 * Indexed by the number of images shown; each entry's counts add up to its index, for example
	 * index 7 holds 3, 2 and 2.
	 */
	protected ImageLayout[] m_Config = new ImageLayout[]{new ImageLayout(new int[]{1},1),new ImageLayout(new int[]{1},1),new ImageLayout(new int[]{1,1},1),new ImageLayout(new int[]{2,1},1),new ImageLayout(new int[]{2,2},1),new ImageLayout(new int[]{2,2,1},1),new ImageLayout(new int[]{2,2,2},1),new ImageLayout(new int[]{3,2,2},1),new ImageLayout(new int[]{3,3,2},1),new ImageLayout(new int[]{3,3,3},1),new ImageLayout(new int[]{4,3,3},1),new ImageLayout(new int[]{4,4,3},1),new ImageLayout(new int[]{4,4,4},1)};

	public ImageGridPanel(Frame owner,IImagingProxy imagingProxy, IImgOverviewListener ovList,IRxApplication hostApp) {
		super(owner, imagingProxy, null, ovList, hostApp);

		m_PaintSelection = false;

		m_ImagePanel.setBackground(Color.BLUE);
		
		m_ShowTitlePanel = true;

	}

	public LinkedList<ImageControl> getImageControls() {
		return m_ImageControls;
	}

	public LinkedList<CDecodedImage> getImages() {
		return m_Images;
	}

	@Override
	public void addImageToFrame(CDecodedImage img) {

		super.addImageToFrame(img);
		
		// Every control in the frame is revisited, not only the new one, so each gets its zoom and
		// modes reapplied.
		if(m_ImageControls != null) {
			for(ImageControl ic : m_ImageControls) {
				// zoom to fit width for image types 2 and 1
				if(ic.getImageView() != null && ic.getImageView().getViewImage() != null && (ic.getImageView().getViewImage().getImageType() == CImage.TYPE_CEPH ||  ic.getImageView().getViewImage().getImageType() == CImage.TYPE_PAN))
					ic.getImageView().zoomToFitWidth();
				setModes(ic);
			}
		}
		
	}
	@Override
	public void setDefaultMode(){
		for(ImageControl ic : m_ImageControls){
			setModes(ic);
		}
	}
	@Override
	public void removeImageCtrl(ImageControl ctrl, CDecodedImage img) {
		super.removeImageCtrl(ctrl, img);
		
		// After the last image is removed, deselecting it and clearing the selection rebuilds an
		// empty grid and returns to browsing.
		if(m_Images.isEmpty()) {
			img.setSelected(false);
			clearSelection();
			switchToBrowser();
		}
	}
	
	private void switchToBrowser() {
		m_ImgOverviewListener.selectionChanged();
		// Only when the overview listener is the DR imaging module is its DR tab also selected.
		if(m_ImgOverviewListener instanceof DRImagingModule) {
			
			((DRImagingModule)m_ImgOverviewListener).setDRTab();
		}
	}
	
	@Override
	public void setModes(final ImageControl ctrl){
        // Deferred with invokeLater, so it runs after events already queued, and any exception is
        // printed rather than passed to the caller.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    // Pan mode is set even when no image is loaded; the early return only skips
                    // the overview decision.
                    ctrl.setPanMode(true); 
                    
                    if(ctrl.getImageView()==null || ctrl.getImageView().getViewImage()==null) {
                        return;
                    }
                    
                    // display overview window if image is zoomed
                    double zoom = ctrl.getImageView().getZoomFactor();
                    // The displayed size is the image size times the zoom; for example, 2000x1000
                    // at zoom 0.5 gives 1000x500, and an 800x600 panel is narrower, so overview
                    // mode is switched on.
                    int h = (int) (zoom * ctrl.getImageView().getViewImage().getHeight());
                    int w = (int) (zoom * ctrl.getImageView().getViewImage().getWidth());
                    
                    // image is larger than the panel
                    Rectangle r = ctrl.getImagePanel().getBounds();
                    // A panel with zero width or height leaves overview mode off.
                    if(r.height > 0 && r.width > 0 && (h > r.height || w > r.width))
                    	ctrl.setShowOverviewMode(true,null); // show overview in overview window
                    else
                    	ctrl.setShowOverviewMode(false,null); // do not show overview
                }
                catch(Exception e) { e.printStackTrace(System.out);}
            }
        });
	}

	
    public void setImages(ArrayList<CDecodedImage> arrImages) {

    	m_ArrImages = arrImages;
    	
    	// The old selection is dropped so it is rebuilt from the new list's flags in list order;
    	// the grid is then rebuilt whether or not anything changed.
    	m_ImageSelection.clear();
    	
    	updateSelection();
    	
    	update_GUI();
    }
    
    public int getNumSelected() {
    	return m_ImageSelection.size();
    }

    public void clearSelection() {

    	m_ImageSelection.clear();
    	
    	update_GUI();
    }
    
    public void updateSelection() {

        // Without a source list there is nothing to reconcile.
        if(m_ArrImages == null)
        	return;
        
    	boolean already, changed = false;
    	int n_selected = m_ImageSelection.size(), this_ID, n_images = m_ArrImages.size();
    	
        // The first pass appends each flagged image whose ID is not yet present, including images
        // appended earlier in this pass, so duplicate IDs are skipped.
        for(int i=0;i<n_images;i++) {
        	if(m_ArrImages.get(i).isSelected()) {
        		already = false;
        		this_ID = m_ArrImages.get(i).getImageID();
        		for(int j=0;j<n_selected && !already;j++)
        			if(m_ImageSelection.get(j).getImageID() == this_ID)
        				already = true;
        		if(!already) {
        			m_ImageSelection.add(m_ArrImages.get(i));
        			changed = true;
        			n_selected++;
        		}
        	}
        }
        
        // The second pass drops entries whose flag is now cleared; j advances only when nothing is
        // removed, since a removal shifts the next entry into slot j.
        int j=0;
        while(j<m_ImageSelection.size())
        	if(!m_ImageSelection.get(j).isSelected()) {
        		m_ImageSelection.remove(j);
        		changed = true;
            }
        	else
        		j++;
        
        // only if changes
        if(changed)
        	update_GUI();
    }
    
    private void update_GUI() {
    	
        // The frame's lists are cleared first so images from the previous selection are not kept
        // beside the new ones.
        super.clearLists();
    	
    	int i, n_selected = m_ImageSelection.size();

    	// With nothing selected, the frame gets the default layout for one image and control
    	// returns to the browser.
    	if(n_selected<1) {
    		setDefaultLayout(1);
    		switchToBrowser();
        	return;
    	}
    	
    	// The count is capped at 12, the last layout index, so with 15 selected only the first 12
    	// are shown.
    	n_selected = Math.min(n_selected, m_Config.length-1);
    	setImageLayout(m_Config[n_selected],true);
    	for(i=0;i<n_selected;i++)
    		addImageToFrame(m_ImageSelection.get(i));
    }
}
