package renvitec.ui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JPanel;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

public class ImageBrowserPanel extends JPanel
{

	int mode = 0;
	Rectangle[][] imagerects = new Rectangle[5][];
	
	int currentcat = -1;
	
	Dimension m_MinimumSize;


    ImgContext m_ImgContext;
	
	ArrayList<CDecodedImage> panImages;
	ArrayList<CDecodedImage> cbctImages;
	ArrayList<CDecodedImage> intraImages;
	ArrayList<CDecodedImage> otherImages;
	ArrayList<CDecodedImage> cephImages;
	ArrayList<CDecodedImage> photoImages;
	
	ArrayList<CDecodedImage> intraOtherImages;
	ArrayList<CDecodedImage> intraPeriapicalImages;
	ArrayList<CDecodedImage> intraBitewingImages;
	
	Dimension largesize = null;
	
	ArrayList<Object> panImagesStacked = new ArrayList<Object>();
	private ArrayList<Object> m_cbctImagesStacked = new ArrayList<>();
    LinkedList<Integer> m_DateFilter;

	public int getScrollableUnitIncrement(Rectangle arg0, int arg1,
			int arg2) {
		return 20;
	}
	
	 @Override
	  public Dimension getPreferredSize(){
	    if(largesize == null){
	      // A placeholder size is used until a layout has set largesize.
	      return new Dimension(999,999);
	    }
	    return largesize;
	  }
		public Dimension getPreferredScrollableViewportSize() {
			return this.getPreferredSize();
		}
		
		public boolean getScrollableTracksViewportWidth() {
			return false;
		}
		
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
		
		public int getScrollableBlockIncrement(Rectangle arg0, int arg1,
				int arg2) {
			// Requires m_MinimumSize to be set before scrolling; a block scroll moves half its
			// height.
			return m_MinimumSize.height / 2;
		}

  public void setImages(ImgContext imgContext) {
    m_ImgContext = imgContext;
    createImageLists();
    // Reapplies the last date filter, which itself calls createImageLists again.
    if (m_DateFilter != null)
      filterImages(m_DateFilter);
  }


	private void createImageLists() {
        panImages = new ArrayList<CDecodedImage>();
        panImages.addAll(m_ImgContext.getImages(1));
        
        panImagesStacked = new ArrayList<Object>();
    	ArrayList<CDecodedImage> panmiddle = new ArrayList<CDecodedImage>();
    	// The stacked list keeps whole stacks; only the middle image of each stack stays in
    	// panImages for display.
    	ImgOverviewPanel2.stackSmartPanImages(panImages, panImagesStacked);
        ImgOverviewPanel2.getListWithOnlyStackMiddle(panImagesStacked, panmiddle);
        panImages = panmiddle;
    	
        cbctImages = new ArrayList<CDecodedImage>();
        cbctImages.addAll(m_ImgContext.getImages(5));

        m_cbctImagesStacked = new ArrayList<>();
        ArrayList<CDecodedImage> cbctmiddle = new ArrayList<>();
    	ImgOverviewPanel2.stackReslicerSlices(cbctImages, m_cbctImagesStacked);
    	ImgOverviewPanel2.getListWithOnlyStackMiddle(m_cbctImagesStacked, cbctmiddle);

    	cbctImages = cbctmiddle;



		intraImages = new ArrayList<CDecodedImage>();
		intraImages.addAll(m_ImgContext.getImages(3));

		otherImages = new ArrayList<CDecodedImage>();
		otherImages.addAll(m_ImgContext.getImages(7));

		cephImages = new ArrayList<CDecodedImage>();
		cephImages.addAll(m_ImgContext.getImages(2));

		photoImages = new ArrayList<CDecodedImage>();
		photoImages.addAll(m_ImgContext.getImages(4));
		
        
    	// copy other images
    	if(otherImages != null) {
    		intraOtherImages =   (ArrayList<CDecodedImage>) otherImages.clone();
    	} else {
    		intraOtherImages =   new ArrayList<CDecodedImage>();    		
    	}
    	
    	// split intra images into periapical and bitewing
		intraPeriapicalImages = new ArrayList<CDecodedImage>();
     	intraBitewingImages = new ArrayList<CDecodedImage>();
     	
    	if(intraImages != null) {
    		for(CDecodedImage sImg: intraImages) {
    			// Placement 3 goes to the bitewing list; every other value, including unknown
    			// ones, counts as periapical.
    			if(sImg.getCImage().getImagePlacement() == 3) {
    				intraBitewingImages.add(sImg);
    			} else {
    				intraPeriapicalImages.add(sImg);
    			}
        	}
    	}
    	
    	// add other into intraimages list
        if(intraImages != null && otherImages != null) {
          // This runs after the split, so the other images join intraImages but never the
          // periapical or bitewing lists.
          intraImages.addAll(otherImages);
        }
		
		// pick the first category that has images
		if(currentcat==-1) {
			if(!panImages.isEmpty()) {
				currentcat = 0;
			} else if(!cbctImages.isEmpty()) {
				currentcat = 1;
			} else if(!cephImages.isEmpty()) {
				currentcat = 2;
			} else if(!photoImages.isEmpty()) {
				currentcat = 3;
			} else if(!intraImages.isEmpty()) {
				// Index 4 is the intra list, which by now also holds the other images.
				currentcat = 4;
			}
		}
	}
	
	
	
	/**
	 * Replaces only the intra lists; the other list and the intra other list are left empty, not
	 * refilled.
	 */
	public void updateIntraNavigatorSelection(LinkedList<CDecodedImage> filtered) {
        intraImages = new ArrayList<CDecodedImage>();
        intraImages.addAll(filtered);
        intraPeriapicalImages = new ArrayList<CDecodedImage>();
        intraBitewingImages = new ArrayList<CDecodedImage>();
		otherImages = new ArrayList<CDecodedImage>();
        intraOtherImages = new ArrayList<CDecodedImage>();

        if(intraImages != null) {
    		for(CDecodedImage sImg: intraImages) {
    			if(sImg.getCImage().getImagePlacement() == 3) {
    				intraBitewingImages.add(sImg);
    			} else {
    				intraPeriapicalImages.add(sImg);
    			}
        	}
    	}

    	// Redraws with the unchanged mode so the new selection is shown.
    	setMode(mode);

	}
	
	/**
	 * Filters images based on date
	 * @param dates List of selected dates 
	 */
	public void filterImages(LinkedList<Integer> dates) {
      // Rebuilds every list from the context first, so each call filters from the full set and an
      // earlier date filter never narrows the result further.
      createImageLists();
		ArrayList<CDecodedImage>[] filters = (ArrayList<CDecodedImage>[]) new ArrayList[] { panImages,
				cbctImages, cephImages, photoImages, intraImages, intraOtherImages,
				intraPeriapicalImages, intraBitewingImages };
		
		// iterate over filters
		for (int i = 0; i < filters.length; i++) {
			// initialize list of images to be removed
			ArrayList<CDecodedImage> toRemove = new ArrayList<CDecodedImage>();
			
			// continue if no images or empty list of images
			if (filters[i] == null || filters[i].isEmpty())
				continue;
			
			// check for all images in list if their date fits 
			// the date criteria of the filter
			for (CDecodedImage j : filters[i]) {
				// An image is kept only when its date is in the list; an empty list removes every
				// image in every category.
				if (!dates.contains(new Integer(j.getImageInfo().getImageDate())))
					toRemove.add(j);
			}
			
			// remove all irrelevant items from list
			for (int j = 0; j < toRemove.size(); j++) {
				filters[i].remove(toRemove.get(j));
			}
		}
		
		// Cached rectangles belong to the old lists, so they are cleared before setMode lays the
		// filtered images out again.
		imagerects = new Rectangle[5][];
    	setMode(mode);
    	// The filter is stored after use so that a later setImages reapplies the same dates to the
    	// new images.
    	this.m_DateFilter = dates;
    	
	}

}
