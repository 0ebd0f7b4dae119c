package renvitec.ui;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;

public class ImageBrowserPanel extends JPanel {

	/**
	 * currentedit and currenteditcat are -1 when nothing is being edited. The popup code treats
	 * any negative value in either one as no selection.
	 */
	int 	mode = 0;	int 	currentedit = -1;	int 	currenteditcat = -1;	public int 	m_ManPopX, m_ManPopY;		
	
	/**
	 * The index order here is the category order used by the show-category bits and by default
	 * modes 6 to 10.
	 */
	String catnames1[] = {
			RxText.L_PANORAMIC, 
			RxText.L_CBCT, 
			RxText.L_CEPHALOMETRIC, 
			RxText.L_PHOTO, 
			RxText.L_INTRAORAL
			};

	Hashtable<Integer, BufferedImage> 		thumbcache = new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, BufferedImage> 		catmodecache = new Hashtable<Integer, BufferedImage>();
	
	boolean 		showToothSites = true;boolean 							showImageDate = true;
	boolean 		showEvaluation = true;	
	boolean 		showPatches = true;	
	boolean 		showSmallHeadings = false;	
	boolean 		showUpdateDate = true;
	boolean 		showComment = true;
	boolean 		showIntraNavigator = false;	
	boolean 		showIntraCategories = true;	boolean		closeOnDoubleClick = true;
	boolean 		showZoomAnimation = true;	
	boolean 		showProperties = true;
	IRxApplication 							m_App;
	IImgOverviewListener 					m_ImgOverviewListener; 
	RxDialog                     m_PropertiesDialog;
	
	ImgOverviewPanel2 				m_Parent;


	/**
	 * This list is read at the index currentedit when a type 1 image is opened from the menu.
	 */
	ArrayList<Object> 				panImagesStacked = new ArrayList<Object>();
	
	/**
	 * Builds a fresh popup each time it is called. Every item starts from the current parent and
	 * panel fields, and the item listeners write back to those same fields. Nothing from one popup
	 * is kept for the next.
	 */
	protected void showBrowserOptions(Component owner, final int xpos,	final int ypos, boolean hasSelection) {
		JPopupMenu pop = new JPopupMenu();		
		
		// SORT Options ////////////////////////////////////////
		JMenu sortmenu = new JMenu(ResImg.L_BROWSER_SORT);
		final JRadioButtonMenuItem sort0 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_0);
		final JRadioButtonMenuItem sort1 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_1);
		final JRadioButtonMenuItem sort2 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_2);
		final JRadioButtonMenuItem sort3 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_3);
		sortmenu.add(sort0);
		sortmenu.add(sort1);
		sortmenu.add(sort2);
		sortmenu.add(sort3);
		
		if (m_Parent.m_SortMode == 0) sort0.setSelected(true);
		if (m_Parent.m_SortMode == 1) sort1.setSelected(true);
		if (m_Parent.m_SortMode == 2) sort2.setSelected(true);
		if (m_Parent.m_SortMode == 3) sort3.setSelected(true);
		
		// Each listener checks isSelected because a radio item fires on every click; the check
		// makes sure only the item that ends up checked sets the mode.
		sort0.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e) {if(sort0.isSelected())m_Parent.setSortMode(0);		}		});
		sort1.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {if(sort1.isSelected())m_Parent.setSortMode(1);		}		});
		sort2.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {if(sort2.isSelected())m_Parent.setSortMode(2);		}		});
		sort3.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {if(sort3.isSelected())m_Parent.setSortMode(3);		}		});
		// SORT Options ENd ////////////////////////////////////////
		
		// Categories
		JMenu catMenu = new JMenu("Categories");		
		final JCheckBoxMenuItem catShowPan = new JCheckBoxMenuItem(catnames1[0]);
		final JCheckBoxMenuItem catShowExt = new JCheckBoxMenuItem(catnames1[1]);
		final JCheckBoxMenuItem catShowCeph = new JCheckBoxMenuItem(catnames1[2]);
		final JCheckBoxMenuItem catShowPhoto = new JCheckBoxMenuItem(catnames1[3]);
		final JCheckBoxMenuItem catShowIntra = new JCheckBoxMenuItem(catnames1[4]);
		catMenu.add(catShowPan);
		catMenu.add(catShowExt);
		catMenu.add(catShowCeph);
		catMenu.add(catShowPhoto);
		catMenu.add(catShowIntra);		
		
		// one bit per category
		if( (m_Parent.m_ShowCats & 1) > 0) catShowPan.setSelected(true); 
		if( (m_Parent.m_ShowCats & 2) > 0) catShowExt.setSelected(true);
		if( (m_Parent.m_ShowCats & 4) > 0) catShowCeph.setSelected(true); 
		if( (m_Parent.m_ShowCats & 8) > 0) catShowPhoto.setSelected(true);
		if( (m_Parent.m_ShowCats & 0x10) > 0) catShowIntra.setSelected(true);
		
		System.out.println("TEST:"+( m_Parent.m_ShowCats & 1 ));
		
		// One listener serves all five boxes and rebuilds the whole mask from their states, so a
		// single toggle never leaves the other bits stale. With every box cleared, the mask passed
		// on is 0.
		ActionListener catActionListener = new ActionListener() {  
			public void actionPerformed(ActionEvent e)  {  
				int newcats = 0;
				if(catShowPan.isSelected() ) newcats |= 1;
				if(catShowExt.isSelected() ) newcats |= 2;
				if(catShowCeph.isSelected() ) newcats|= 4;
				if(catShowPhoto.isSelected() ) newcats |= 8;
				if(catShowIntra.isSelected() ) newcats |= 0x10;
				
				m_Parent.setShowCats(newcats);				
			}  };  
		catShowPan.addActionListener(catActionListener);
		catShowExt.addActionListener(catActionListener);
		catShowCeph.addActionListener(catActionListener);
		catShowPhoto.addActionListener(catActionListener);
		catShowIntra.addActionListener(catActionListener);
		
		// Default View
		JMenu defaultViewMenu = new JMenu(ResImg.L_BROWSER_DEFAULT_VIEW);
		final JRadioButtonMenuItem viewCategories = new JRadioButtonMenuItem(ResImg.L_BROWSER_CATEGORIES);
		final JRadioButtonMenuItem viewCategoriesTable = new JRadioButtonMenuItem(ResImg.L_BROWSER_ALL_IMAGES_TABLE_FORMAT);
		final JRadioButtonMenuItem viewAllImages = new JRadioButtonMenuItem(ResImg.L_BROWSER_ALL_IMAGES);
		final JRadioButtonMenuItem viewFirstGrid = new JRadioButtonMenuItem(ResImg.L_BROWSER_FIRST_GRID);
		final JRadioButtonMenuItem viewFirstFilmstrip = new JRadioButtonMenuItem(ResImg.L_BROWSER_FIRST_FILMSTRIP);
		final JRadioButtonMenuItem viewFirstCarousel = new JRadioButtonMenuItem(ResImg.L_BROWSER_FIRST_CAROUSEL);
		final JMenu gridWithCategory = new JMenu(ResImg.L_BROWSER_GRID_WITH_CATEGORY);
		final JRadioButtonMenuItem gridPanorama = new JRadioButtonMenuItem(catnames1[0]);
		final JRadioButtonMenuItem gridExtraoral = new JRadioButtonMenuItem(catnames1[1]);
		final JRadioButtonMenuItem gridCeph = new JRadioButtonMenuItem(catnames1[2]);
		final JRadioButtonMenuItem gridPhoto = new JRadioButtonMenuItem(catnames1[3]);
		final JRadioButtonMenuItem gridIntra = new JRadioButtonMenuItem(catnames1[4]);
		
		gridWithCategory.add(gridPanorama);
		gridWithCategory.add(gridExtraoral);
		gridWithCategory.add(gridCeph);
		gridWithCategory.add(gridPhoto);
		gridWithCategory.add(gridIntra);
		
		
		// Mode numbers: 0 to 5 are the plain views in menu order, and 6 to 10 are the
		// grid-with-category items, following catnames1 order. A value outside 0 to 10 leaves no
		// item selected.
		switch (m_Parent.m_DefaultMode){	case 0:	viewCategories.setSelected(true);break;	case 1:	viewCategoriesTable.setSelected(true);	break;	
		case 2:	viewAllImages.setSelected(true);		break;	case 3:	viewFirstGrid.setSelected(true);		break;
		case 4:	viewFirstFilmstrip.setSelected(true);break;	case 5:	viewFirstCarousel.setSelected(true);	break;
		case 6:	gridPanorama.setSelected(true);			break;	case 7:	gridExtraoral.setSelected(true);		break;
		case 8:	gridCeph.setSelected(true);				break;	case 9:	gridPhoto.setSelected(true);			break;
		case 10:gridIntra.setSelected(true);			break;	}
		
		// These items write m_DefaultMode straight into the parent without a setter, so nothing is
		// redrawn now; the value only sets which view is chosen later.
		viewCategories.addActionListener(new ActionListener() {			public void actionPerformed(ActionEvent e) {if(viewCategories.isSelected())m_Parent.m_DefaultMode = 0;		}		});
		viewCategoriesTable.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {if(viewCategoriesTable.isSelected())m_Parent.m_DefaultMode = 1;		}		});
		viewAllImages.addActionListener(new ActionListener() {			public void actionPerformed(ActionEvent e) {if(viewAllImages.isSelected())m_Parent.m_DefaultMode = 2;		}		});
		viewFirstGrid.addActionListener(new ActionListener() {			public void actionPerformed(ActionEvent e) {if(viewFirstGrid.isSelected())m_Parent.m_DefaultMode = 3;		}		});
		viewFirstFilmstrip.addActionListener(new ActionListener() {		public void actionPerformed(ActionEvent e) {if(viewFirstFilmstrip.isSelected())m_Parent.m_DefaultMode = 4;		}		});
		viewFirstCarousel.addActionListener(new ActionListener() {		public void actionPerformed(ActionEvent e) {if(viewFirstCarousel.isSelected())m_Parent.m_DefaultMode = 5;		}		});
		gridPanorama.addActionListener(new ActionListener() {			public void actionPerformed(ActionEvent e) {if(gridPanorama.isSelected())m_Parent.m_DefaultMode = 6;		}		});
		gridExtraoral.addActionListener(new ActionListener() {			public void actionPerformed(ActionEvent e) {if(gridExtraoral.isSelected())m_Parent.m_DefaultMode = 7;		}		});
		gridCeph.addActionListener(new ActionListener() {				public void actionPerformed(ActionEvent e) {if(gridCeph.isSelected())m_Parent.m_DefaultMode = 8;		}		});
		gridPhoto.addActionListener(new ActionListener() {				public void actionPerformed(ActionEvent e) {if(gridPhoto.isSelected())m_Parent.m_DefaultMode = 9;		}		});
		gridIntra.addActionListener(new ActionListener() {				public void actionPerformed(ActionEvent e) {if(gridIntra.isSelected())m_Parent.m_DefaultMode = 10;		}		});				
		
		defaultViewMenu.add(viewCategories);
		defaultViewMenu.add(viewCategoriesTable);
		defaultViewMenu.add(viewAllImages);
		defaultViewMenu.add(viewFirstGrid);
		// In DR mode the filmstrip and carousel items are not added, but a stored mode of 4 or 5
		// still marks them selected in the detached items.
		if(! m_Parent.m_isDR ) {
			defaultViewMenu.add(viewFirstFilmstrip);
			defaultViewMenu.add(viewFirstCarousel);
		}
		defaultViewMenu.add(gridWithCategory);
		
		// Options
		JMenu optionsMenu = new JMenu(ResImg.L_BROWSER_OPTIONS);
		JMenu showInfo = new JMenu(ResImg.L_BROWSER_SHOW);
		final JCheckBoxMenuItem showDate = new JCheckBoxMenuItem(ResImg.L_BROWSER_EXPOSURE_DATE);
		final JCheckBoxMenuItem showUpdated = new JCheckBoxMenuItem(ResImg.L_BROWSER_UPDATED_DATE);
		final JCheckBoxMenuItem showComment = new JCheckBoxMenuItem(ResImg.L_BROWSER_IMAGE_COMMENT);
		final JCheckBoxMenuItem showToothSites = new JCheckBoxMenuItem(ResImg.L_BROWSER_TOOTH_SITES);
		final JCheckBoxMenuItem showIntraNav = new JCheckBoxMenuItem(ResImg.L_BROWSER_INTRAORAL_NAVIGATOR);
		final JCheckBoxMenuItem showIntraCats = new JCheckBoxMenuItem(ResImg.L_BROWSER_DIVIDE_INTRAORAL);
		final JCheckBoxMenuItem closeOnDoubleClick = new JCheckBoxMenuItem(ResImg.L_BROWSER_CLOSE_ON_DOUBLE_CLICK);
		final JCheckBoxMenuItem showEvaluation = new JCheckBoxMenuItem(ResImg.L_BROWSER_EVALUATION);
		final JCheckBoxMenuItem showPathes = new JCheckBoxMenuItem(ResImg.L_BROWSER_IMAGE_TAGS);
		final JCheckBoxMenuItem smallHeadings = new JCheckBoxMenuItem(ResImg.L_BROWSER_SMALL_HEADINGS);
		final JCheckBoxMenuItem showZoomAnimation = new JCheckBoxMenuItem(ResImg.L_BROWSER_SHOW_ZOOM);
		showInfo.add(showDate);
		showInfo.add(showUpdated);
		showInfo.add(showComment);
		showInfo.add(showToothSites);
		showInfo.add(showEvaluation);
		showInfo.add(showIntraNav);
		showInfo.add(showPathes);
		optionsMenu.add(showInfo);
		
		optionsMenu.add(showIntraCats);
		optionsMenu.add(smallHeadings);
		if(!m_Parent.m_isDR) {
			optionsMenu.add(closeOnDoubleClick);
			optionsMenu.add(showZoomAnimation);
		}
		
		
		showDate.setSelected(showImageDate);
		showUpdated.setSelected(showUpdateDate);
		showComment.setSelected(ImageBrowserPanel.this.showComment);
		showToothSites.setSelected(ImageBrowserPanel.this.showToothSites);
		showIntraNav.setSelected(showIntraNavigator);
		showIntraCats.setSelected(showIntraCategories);
		closeOnDoubleClick.setSelected(ImageBrowserPanel.this.closeOnDoubleClick);
		showEvaluation.setSelected(ImageBrowserPanel.this.showEvaluation);
		showPathes.setSelected(showPatches);
		smallHeadings.setSelected(showSmallHeadings);
		showZoomAnimation.setSelected(ImageBrowserPanel.this.showZoomAnimation);
		
		showDate.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e) {
				// Each display toggle copies the check state into the field of the same meaning,
				// then calls setMode with the current mode so the layout is rebuilt with the new
				// setting.
				showImageDate = ((JCheckBoxMenuItem)e.getSource()).isSelected();
				setMode(mode);
			}
		});
		
		showUpdated.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {showUpdateDate = ((JCheckBoxMenuItem)e.getSource()).isSelected();
		setMode(mode);		}		});
		
		showComment.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {ImageBrowserPanel.this.showComment = ((JCheckBoxMenuItem)e.getSource()).isSelected();
		setMode(mode);		}		});
		
		showToothSites.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {ImageBrowserPanel.this.showToothSites = ((JCheckBoxMenuItem)e.getSource()).isSelected();
		setMode(mode);		}		});
		
		showIntraNav.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showIntraNavigator = ((JCheckBoxMenuItem)e.getSource()).isSelected();
				setMode(mode);
					// setMode runs once now and once more on a later event-queue pass, so the
					// layout is rebuilt again after the current event has finished.
					SwingUtilities.invokeLater(new Runnable(){public void run() {	setMode(mode);		}});
				invalidate();
			}
		});
		
		showIntraCats.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {showIntraCategories = ((JCheckBoxMenuItem)e.getSource()).isSelected();
		setMode(mode);		}		});
		
		closeOnDoubleClick.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {ImageBrowserPanel.this.closeOnDoubleClick = ((JCheckBoxMenuItem)e.getSource()).isSelected();
		setMode(mode);		}		});
		
		showEvaluation.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {ImageBrowserPanel.this.showEvaluation = ((JCheckBoxMenuItem)e.getSource()).isSelected();
		setMode(mode);		}		});
		
		showPathes.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {ImageBrowserPanel.this.showPatches = ((JCheckBoxMenuItem)e.getSource()).isSelected();		setMode(mode);		}		});
		
		smallHeadings.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {ImageBrowserPanel.this.showSmallHeadings = ((JCheckBoxMenuItem)e.getSource()).isSelected();		setMode(mode);		}		});
		
		showZoomAnimation.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {ImageBrowserPanel.this.showZoomAnimation = ((JCheckBoxMenuItem)e.getSource()).isSelected();		setMode(mode);		}		});
		
		
		final JMenuItem view = new JMenuItem(m_Parent.m_isDR?"View in 2D Imaging Module":ResImg.L_BROWSER_VIEW);
		view.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The whole handler sits in one try whose catch is empty, so any failure here,
					// including a negative currenteditcat or an out-of-range currentedit, closes
					// the menu item silently with no view opened.
					CDecodedImage currentimg = getPics()[currenteditcat].get(currentedit);
					Integer Imgid = new Integer(currentimg.getImageID());
					if (m_ImgOverviewListener!=null && currentimg!=null){
						if (currentimg.getImageType()==1){			    			
							// For type 1 images, an entry of panImagesStacked at the same index
							// takes the place of the clicked image; past the end of that list the
							// clicked image is used as is.
							if (currentedit<panImagesStacked.size()){		    			
								if (m_Parent.m_isDR){
									((IImagingServices)m_App.getServiceProvider(IImagingServices.class)).setSelectedWithImage((CDecodedImage)panImagesStacked.get(currentedit), true);
								} else {
									m_ImgOverviewListener.imageDblClicked(panImagesStacked.get(currentedit));
								}
							} else {
								if (m_Parent.m_isDR){
									((IImagingServices)m_App.getServiceProvider(IImagingServices.class)).setSelectedWithImage(currentimg, true);
								} else {
									m_ImgOverviewListener.imageDblClicked(currentimg);
								}
							}
						} else {
							if (m_Parent.m_isDR){
								((IImagingServices)m_App.getServiceProvider(IImagingServices.class)).setSelectedWithImage(currentimg, true);
							} else {
								m_ImgOverviewListener.imageDblClicked(currentimg);
							}
						}
						// The cache entries for this image are dropped on a later event-queue
						// pass, after the view handoff above has run, so the next paint builds
						// fresh thumbnails for it.
						SwingUtilities.invokeLater(new Runnable(){public void run() {
							try {
								thumbcache.remove(Imgid);
								catmodecache.remove(Imgid);
							} catch (Exception el) {
							}
						}});
						onDoubleClick();
					} 					
				} catch (Exception e2) {}
			}
		});
		
		
		// The label reflects the state as it is when the menu is built; the listener flips
		// showProperties, and the new label shows only the next time the menu opens.
		final JMenuItem properties = new JMenuItem(showProperties?ResImg.L_BROWSER_HIDE_PROPERTIES:ResImg.L_BROWSER_SHOW_PROPERTIES);
		properties.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showProperties = !showProperties;
				// Before the dialog is disposed, its position is saved in m_ManPopX and m_ManPopY.
				// Setting the dialog to null after that marks it as closed.
				if (!showProperties){			// close it..
					if (m_PropertiesDialog!=null){
						m_ManPopX = m_PropertiesDialog.getLocation().x;
						m_ManPopY = m_PropertiesDialog.getLocation().y;
						m_PropertiesDialog.dispose();
						m_PropertiesDialog = null;
					}
				}
			}
		});
		
		// View and Properties are enabled only when both an item index and a category index are
		// set; -1 in either one means nothing is being edited.
		if (currentedit>=0 && currenteditcat>=0) {
			view.setEnabled(true);
			properties.setEnabled(true);
		} else {
			view.setEnabled(false);
			properties.setEnabled(false);
		}
		// The item actions appear only when the caller reports a selection and the mode is not 0.
		// Otherwise the menu begins with the default-view submenu.
		if (hasSelection && mode != 0) {  
			pop.add(view);
			pop.add(properties);			
			pop.addSeparator();			
		}
		pop.add(defaultViewMenu);
		
		pop.addSeparator();
		pop.add(optionsMenu);		
		pop.addSeparator();
		pop.add(catMenu);
		pop.addSeparator();
		pop.add(sortmenu);
		pop.addSeparator();
		final JMenuItem resetToDefault = new JMenuItem(ResImg.L_BROWSER_RESET_TO_DEFAULTS);
		resetToDefault.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {resetToDefaults();}});
		pop.add(resetToDefault);
		
		
		pop.show(owner, xpos, ypos);
	}

}
