/*
 * Lays out decoded images in a grid of ImageControl cells inside Swing panels, either freely or
 * following a study template, and keeps the image lists, the layout and the server records in
 * step. An ImageLayout (cell counts per row or column, plus a type) drives setImageLayout(), which
 * rebuilds every control and then refills them from m_BrowserImageSets or from the template.
 * setWeights then sizes the cells and flags a uniform rescale, which ImagePanel performs on its
 * next paint. Adding, removing, dragging between cells and closing update m_Images and
 * m_BrowserImageSets together, write edits through the imaging proxy and notify registered
 * IImageFrameListeners. Subclasses hook in through empty methods such as setDefaultMode, setModes
 * and setSelectedCtrl.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.iclient.IDRImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.DidapiParams;
import sellemex.types.ImageLayout;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;

import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public abstract class MultiImageFrame {
	/**
	 * Shown on the image panel while a left-button drag that started on an image is in progress;
	 * mousePressed sets it and mouseReleased clears it.
	 */
	protected static final Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	/**
	 * One entry per grid cell, in the order setImageLayout() creates them: row by row for layout
	 * type 1, column by column otherwise. findWidestFreeImageControl walks this list in step with
	 * the layout array, so the two orders must match.
	 */
	public LinkedList<ImageControl> m_ImageControls = new LinkedList<ImageControl>();
	/**
	 * Flat list of every open image. A stack adds all of its members, so the list can hold more
	 * entries than there are cells. It is used for duplicate checks (isInFrame, isImageOpen) and
	 * for cell weights.
	 */
	protected final LinkedList<CDecodedImage> m_Images = new LinkedList<CDecodedImage>();
	/**
	 * One element per displayed set: a CDecodedImage for a single image, or an ArrayList for a
	 * stack. Stacks hold CDecodedImage objects when added directly and CStudyImage objects when
	 * filled from a template. setImagesToControls replays this list on every rebuild, so a set
	 * missing from it is not shown again after the next rebuild.
	 */
	public final LinkedList<Object> m_BrowserImageSets = new LinkedList<Object>();
	/**
	 * Largest 1-based row and column handed to createImageControl since setImageLayout() last
	 * reset both to 1.
	 */
	protected int m_MaxRow, m_MaxCol;
	protected boolean m_SetBorders;
	protected boolean m_ShowTitlePanel;
	protected boolean m_PaintSelection;
	protected boolean m_ShowAnnotations;
	protected boolean m_ShowMeasurements = true;
	protected boolean m_PaintImageDate;
	protected IImagingProxy m_ImagingProxy;
	protected IBaseProxy m_BaseProxy;
	protected Frame m_ParentFrame;
	public IImgOverviewListener m_ImgOverviewListener;
	private LinkedList<IImageFrameListener> m_listeners = new LinkedList<IImageFrameListener>();
	protected ImageLayout m_ViewLayout;
	protected ImageControl m_LastSelectedCtrl, m_MaximizedCtrl;
	protected CTemplate m_CTemplate;
	protected CStudy m_CStudy;
	protected CUser m_CUser;
	protected CPatient m_CPatient;
	/**
	 * Shared constraints for placing each row or column panel into m_ImagePanel; setImageLayout()
	 * overwrites gridx and gridy for every panel it adds.
	 */
	protected final GridBagConstraints m_GBConstraints = new GridBagConstraints();
	protected final JPanel m_StudyTitlePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	protected final JPanel m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	/**
	 * An ImagePanel, so painting it also runs any uniform scaling that setWeights has requested.
	 */
	public final JPanel m_ImagePanel = new ImagePanel();
	protected final JLabel m_StudyTitleLabel = new JLabel();
	/**
	 * Control on which a left-button drag started; MoveListener.mousePressed sets it and
	 * setImageCtrlOnReleased consumes it.
	 */
	private ImageControl m_ImageCtrlOnPressed = null;
	/**
	 * Set by setWeights; ImagePanel.paintComponent clears it and rescales once on the next paint.
	 */
	protected boolean m_ScalingNeeded;
	/**
	 * Source for getROI_ID, which hands out -1, -2, -3 and so on, one per call.
	 */
	private int m_ROIcounter = -1;

	protected IRxApplication m_App;
	/**
	 * Default layouts with a single cell: the row form uses type 1, the column form type 2.
	 * setImageLayout(ImageLayout, boolean) copies the cell array, so these shared instances are
	 * not the frame's working layout.
	 */
	public static ImageLayout m_DefaultRowLayout = new ImageLayout(new int[] { 1 }, 1);
	public static ImageLayout m_DefaultColumnLayout = new ImageLayout(new int[] { 1 }, 2);
    public boolean m_AddAll=false;
	// -----------------------------------------------------------------------------------------------------------------
	public MultiImageFrame(Frame _parentFrame, IImagingProxy _imagingProxy) {
		// Without a base proxy, overview listener or application, detachImage never frees image
		// data, and inactivate, delete, move and photo actions do nothing because each needs the
		// listener.
		this(_parentFrame, _imagingProxy, null, null, null);
	}

	/**
	 * Stores the collaborators, sets the display flags that createImageControl passes to every new
	 * control, and then builds the controls.
	 */
	public MultiImageFrame(Frame _parentFrame, IImagingProxy _imagingProxy, IBaseProxy _baseProxy,
			final IImgOverviewListener _imgOverviewListener, IRxApplication _app) {
		m_ParentFrame = _parentFrame;
		m_ImagingProxy = _imagingProxy;
		m_BaseProxy = _baseProxy;
		m_ImgOverviewListener = _imgOverviewListener;
		m_SetBorders = false;
		m_ShowTitlePanel = false;
		m_PaintSelection = true;
		m_PaintImageDate = false;
		m_App = _app;
		// Runs from this constructor before any ImageControl exists; an override executes before
		// the subclass constructor body, so subclass field initializers have not been applied yet.
		initControllers();
		// Builds the first grid, a single cell of layout type 2, and wires the title and image
		// panels into m_MainPanel.
		create_GUI();
	}

	protected void initControllers() {
	}

	/**
	 * Returns true when a control other than _imageControl shows an image with the same ID, or
	 * when m_Images holds one. The m_Images check does not exclude the caller's own image, so an
	 * image still listed there counts as open.
	 */
	public boolean isImageOpen(CDecodedImage _decodedImage, ImageControl _imageControl) {
		boolean isOpen = false;
		if (m_ImageControls != null) {
			for (ImageControl ic : m_ImageControls) {
				// The caller's own control is skipped so that its own copy does not count as
				// another open copy.
				if (ic == _imageControl)
					continue;
				// --
				if (ic != null && ic.getImageView() != null && ic.getImageView().getViewImage() != null
						&& ic.getImageView().getViewImage().getImageID() == _decodedImage.getImageID()) {
					isOpen = true;
					break;
				}
			}
		}
		// Matching is by image ID, not identity, so read-only clones made for duplicates also
		// count.
		for (CDecodedImage di : m_Images) {
			if (di.getImageID() == _decodedImage.getImageID()) {
				isOpen = true;
				break;
			}
		}
		return isOpen;
	}

	/**
	 * Frees an image's full-size pixel data by putting its thumbnail in its place. This happens
	 * only when no copy stays open here and, where the listener class matches, the matching
	 * application service reports no open copy either. Returns true only when the swap took place.
	 */
	public boolean detachImage(CDecodedImage _closingImage, ImageControl _control) {
		boolean result = false;
		// image viewers instatiate whole images and closing possibility
		// does not apply to them (images are closed when canvas/viewer is closed)
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
			return false;
		}
		// Does nothing in viewer mode (KEY_B_IS_VIEWER) or when isImageOpen finds another copy.
		if (!isImageOpen(_closingImage, _control)) {
			if (m_App != null) {
				boolean otherCopies = false;
				if (m_ImgOverviewListener != null) {
					// The service to ask is chosen by the listener's class name suffix. For any
					// other listener class no outside check is made and otherCopies stays false.
					if ((m_ImgOverviewListener.getClass().getName().endsWith("XRayModule"))) {
						IDRImagingServices service = (IDRImagingServices) m_App.getServiceProvider(IDRImagingServices.class);
						if (service != null && service.isImageOpen(_closingImage)) {
							otherCopies = true;
						}
					}
					if ((m_ImgOverviewListener.getClass().getName().endsWith("DRImagingModule"))) {
						IImagingServices service = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
						if (service != null && service.isImageOpen(_closingImage)) {
							otherCopies = true;
						}
					}
				}
				if (otherCopies == false) {
					System.out.println("MultiImageFrame:detachImage:no other copies open, can free full size image data:"
							+ _closingImage.getImageID());
					// Without a thumbnail there is nothing to fall back on, so the full data is
					// kept and the method returns false.
					BufferedImage thumbnail = _closingImage.getImageThumbnail();// can be null -> not yet
																				// instantiated
					if (thumbnail != null) {
						// The thumbnail reference was captured before the image was cleared, so it
						// survives. It is then stored again and also used as the displayed image.
						_closingImage.setImage(null);// to make sure the old image is set free
						_closingImage.setImageThumbnail(thumbnail);// re-set existing thumbnail
						_closingImage.setImage(thumbnail);// set the thumbnail image instead of the original
						// -- mark the image as holding thumbnail data only
						_closingImage.getCImage().setIsThumbnail(true);
						// With the modified flag cleared, a later updateThumbnail call does not
						// treat the swapped-in thumbnail pixels as an edit and does not upload
						// them as a new thumbnail.
						_closingImage.resetModifiedFlag();
						result = true;
					} else {
						System.out.println("MultiImageFrame:detachImage:no thumbnail for image, not freeing");
					}
				} else {
					System.out.println("MultiImageFrame:detachImage:other copies open in another module, can not free full size image data");
				}
			} else {
				System.out.println("MultiImageFrame:detachImage:error checking other copies in other modules:app == null");
			}
		} else {
			System.out.println("MultiImageFrame:detachImage:other copies open, can not free full size image data");
		}
		return result;
	}

	public void addImageFrameListener(IImageFrameListener _listener) {
		m_listeners.add(_listener);
	}

	/**
	 * Each listener receives the live m_Images list, not a copy, so it sees later changes made by
	 * this frame.
	 */
	protected void notifyListenersForImgChange() {
		for (IImageFrameListener l : m_listeners) {
			l.imageListChanged(m_Images);
		}
	}

	protected void notifyListenersForStudyChange() {
		for (IImageFrameListener l : m_listeners) {
			l.studyChanged(m_CStudy);
		}
	}

	public JComponent getMainPanel() {
		return m_MainPanel;
	}

	public LinkedList<CDecodedImage> getImageList() {
		return m_Images;
	}

	public IImagingProxy getImagingProxy() {
		return m_ImagingProxy;
	}

	public void setUser(final CUser _user) {
		m_CUser = _user;
	}

	// -----------------------------------------------------------------------------------------------------------------
	public void setPatient(final CPatient _patient) {
		m_CPatient = _patient;
		// Only a null patient empties the controls. m_Images and m_BrowserImageSets are kept, so
		// the next layout rebuild shows those images again.
		if (m_CPatient == null) {
			for (ImageControl control : m_ImageControls) {
				control.setImage(null, this.m_ShowAnnotations);
			}
		}
	}

	/**
	 * saveModified runs first because it reads the images from the controls' views, and the loop
	 * below empties those views. The new layout gets its own copy of the cell array.
	 * setImageLayout() then rebuilds the grid and refills it from m_Images and m_BrowserImageSets,
	 * which are not cleared here. Example: switching from {1} to {2,2} with three open images
	 * gives four cells, three of them filled.
	 */
	public void setImageLayout(final ImageLayout _layout, boolean _reset_study) {
		// -----
		saveModified();
		// -----
		try {
			// Emptying the controls is wrapped in a try, so one failing control does not stop the
			// layout change.
			for (ImageControl control : m_ImageControls) {
				control.setImage(null, this.m_ShowAnnotations);
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		// -----
		if (_reset_study) {
			// reset study related members
			m_CTemplate = null;
			// Once template and study are dropped, the rebuild takes the free-layout path through
			// setImagesToControls instead of the template.
			m_CStudy = null;
			// --
			notifyListenersForStudyChange();
		}
		// -----
		int[] tmpLayout = _layout.getLayout();
		int layoutType = _layout.getLayoutType();
		// -----
		int[] layout = new int[tmpLayout.length];
		// Copies the cell counts so that addCell and removeCell on m_ViewLayout work on an array
		// the caller does not share, such as the static default layouts.
		for (int i = 0; i < tmpLayout.length; i++) {
			layout[i] = tmpLayout[i];
		}
		// --
		m_ViewLayout = new ImageLayout(layout, layoutType);
		// -----
		setImageLayout();
		// --
		setDefaultMode();
	}

	// helper
	public boolean isInStudyMode() {
		return (m_CStudy != null) ? true : false;
	}

	// -----------------------------------------------------------------------------------------------------------------
	public LinkedList<CDecodedImage> getViewedImages(LinkedList<CDecodedImage> _list) {
		// Appends the image currently shown by each control (only the visible view of a stack) to
		// the caller's list and returns that same list.
		if (m_ImageControls != null) {
			for (ImageControl ic : m_ImageControls) {
				// --
				if (ic != null && ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
					_list.add(ic.getImageView().getViewImage());
				}
			}
		}
		return _list;
	}

	// -- to override
	public void refreshButtonMode(final ImageControl _ic) {
		return;
	}

	/**
	 * Empties both image lists and notifies listeners even if the lists were already empty.
	 */
	protected void clearLists() {
		m_Images.clear();
		// Stack lists are cleared as well as removed, so any other holder of the same list object
		// also sees it empty.
		for (Object o : m_BrowserImageSets) {
			if (o instanceof ArrayList) {
				((ArrayList) o).clear();
			}
		}
		m_BrowserImageSets.clear();
		// Images can now be distributed between the stacked image controls
		// and therefore the notifyListenersForImgChange has to be called here
		// always
		notifyListenersForImgChange();
	}

	/**
	 * The order matters: controls are emptied, the layout is derived from the template, the lists
	 * are cleared, and m_CTemplate is set before setImageLayout() so that the rebuild takes the
	 * template branch (setTemplateImagesToControls). This path does not call saveModified.
	 */
	public void setTemplateLayout(final CTemplate _template) {
		// -----
		for (ImageControl control : m_ImageControls) {
			control.setImage(null, this.m_ShowAnnotations);
		}
		// -----
		m_ViewLayout = ImageLayout.fromTemplate(_template);
		// Clears the lists before the template fills them again, so the lists hold only the
		// template's study images.
		clearLists();
		m_CTemplate = _template;
		setImageLayout();
		// -----
		if (_template != null) {
			// smart pan templates get a uniform zoom
			for (Object mode : DidapiParams.m_SmartPanModes.values()) {
				// The template description is compared with each value of
				// DidapiParams.m_SmartPanModes. On the first match a uniform rescale for image
				// type 1 is queued and the method returns.
				if (_template.getDescription().equals(mode)) {
					// invokeLater defers the rescale until the current work on the event thread
					// has finished, after the rebuilt controls are in place.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							System.out.println("setTemplateLayout:Setting Uniform Zoom");
							setUniformScaling(1);
						}
					});
					return;
				}
			}
		}
	}

	/**
	 * m_CStudy is set before setTemplateLayout, so createImageControl builds the study's controls
	 * without close buttons (showCloseButton(m_CStudy == null)).
	 */
	public void setStudyLayout(final CStudy _study) {
		m_AddAll = false;
		m_CStudy = _study;
		// Needs _study.getCTemplate() to be non-null, because its description is read just below.
		setTemplateLayout(_study.getCTemplate());
		// -----
		String date = RxTimeTools.formatDate(_study.getStudy().getStudyDate());
		// Builds the title from the study label, the template description, the formatted study
		// date and an optional comment, for example "<label>: <description>  <date> <comment>".
		String title = ResBase.T_STUDY + ": " + _study.getCTemplate().getDescription() + "  " + date;
		if (_study.getStudy().getStudyComment() != null) {
			title += " " + _study.getStudy().getStudyComment();
		}
		// The title is set after the rebuild because setImageLayout() clears m_StudyTitleLabel.
		m_StudyTitleLabel.setText(title);
		// -----
		notifyListenersForStudyChange();
	}

	// helper
	public void setDefaultLayout(int imageType) {
		// Ceph images get the column default (type 2) and everything else the row default (type
		// 1). Both calls reset the study.
		if (imageType == CImage.TYPE_CEPH) {
			setImageLayout(m_DefaultColumnLayout, true);
		} else {// default case
			setImageLayout(m_DefaultRowLayout, true);
		}
	}

	/**
	 * Saves edits, leaves study mode, empties the lists and then rebuilds with a default layout,
	 * so the new grid starts empty.
	 */
	public void resetLayout(int _imageType) {
		saveModified();
		m_CTemplate = null;
		m_CStudy = null;
		notifyListenersForStudyChange();
		// --
		clearLists();
		// A ConcurrentModificationException during the rebuild is only logged, which can leave the
		// grid partly built.
		try {
			setDefaultLayout(_imageType);
		} catch (ConcurrentModificationException ex) {
			System.out.println("MultiImageFrame:resetLayout:ConcurrentModificationException");
		}
	}

	/**
	 * Saves edits, empties the lists and controls, leaves study mode and rebuilds with the ceph
	 * (column) default layout, then repaints.
	 */
	public void closeAll() {
	    
		saveModified();
		clearLists();
		for (ImageControl control : m_ImageControls) {
			control.setImage(null, this.m_ShowAnnotations);
		}
		m_CTemplate = null;
		m_CStudy = null;
		notifyListenersForStudyChange();
		
		// setDefaultLayout calls saveModified and the study-change notification once more; the
		// lists are already empty by then.
		setDefaultLayout(CImage.TYPE_CEPH);
		
		repaintFrame();
	}

	public ImageLayout getCurrentLayout() {
		return m_ViewLayout;
	}

	public void setImageToFrame(CDecodedImage _image, int _pos) {
		// _pos is an index into m_ImageControls. A position out of range, including -1, falls back
		// to addImageToFrame.
		if (_pos > -1 && _pos < m_ImageControls.size()) {
			final ImageControl ic = m_ImageControls.get(_pos);
			// The image goes straight into the existing control and is not added to m_Images or
			// m_BrowserImageSets, so a later layout rebuild does not restore it.
			ic.setImage(_image, true, false);
			ic.getImageView().setZoomToFit(false);
			setWeights();
			setDefaultMode();
			// --
			notifyListenersForImgChange();
			repaintFrame();
		} else {
			addImageToFrame(_image);
		}
	}
    
	public LinkedList<ImageControl> getImageControls(){
	    return m_ImageControls;
	}
	
	/**
	 * Index into m_ImageControls; an out-of-range index throws IndexOutOfBoundsException from
	 * LinkedList.get.
	 */
	public ImageControl getImageContol(int i){
	    return m_ImageControls.get(i);
	}

	/**
	 * Puts one image into a free cell. It refuses while a control is maximized or when the image
	 * is already in the open study. Outside a study, a missing free cell adds a new cell; inside a
	 * study, the user gets a warning and the image is not added.
	 */
	public void addImageToFrame(CDecodedImage _image) {
		if (m_MaximizedCtrl != null) {
			JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_IMAGES_CANT_BE_ADDED_IN_MAXIMIZED_STATE, "",
					JOptionPane.WARNING_MESSAGE);
		} else if (m_CStudy != null && m_CStudy.getCTemplate().isImageInStudy(_image.getImageID())) {
			JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_IMAGE_IS_ALREADY_IN_THE_STUDY, "",
					JOptionPane.WARNING_MESSAGE);
		} else {
			// A second copy of an image already in the frame is shown as a read-only clone.
			// updateImage and updateThumbnail skip read-only images, so only one copy is written
			// back.
			if (isInFrame(_image.getImageID())) {
				CDecodedImage newCi = _image.cloneImage();
				newCi.getCImage().setReadOnly(true);
				_image = newCi;
			}
			// -----
			ImageControl ic = null;
			// The type filter applies only in study mode; 0 makes both finder methods accept a
			// control of any type.
			int imageType = 0;
			if (m_CStudy != null) {
				imageType = _image.getImageType();
			}
			// A pan image in layout type 1, or a ceph image in type 2, gets a cell from the row or
			// column with the fewest cells; any other image takes the first free cell.
			if ((_image.getImageType() == CImage.TYPE_PAN
					&& m_ViewLayout.getLayoutType() == 1)
					|| (_image.getImageType() == CImage.TYPE_CEPH
							&& m_ViewLayout.getLayoutType() == 2)) {
				// find widest free slot
				ic = findWidestFreeImageControl(imageType);
			} else {
				// otherwise take the first free slot
				ic = findFirstFreeImageControl(imageType);
			}
			// -----
			boolean imageAdded = false;
			// -----
			if (ic != null) {// there is a free image slot
				if (m_CStudy != null) {
					// when searching for a free slot there should got applied
					// filter for allowed image types if any otherwise drawing
					// areas can get type conflicts (x vs digital e.g.)
				}
				// set image
				m_Images.add(_image);
				// A single image is stored in m_BrowserImageSets as the CDecodedImage itself, not
				// wrapped in a list.
				m_BrowserImageSets.add(_image);
				ic.setImage(_image, this.m_ShowAnnotations);
				setWeights();
				// In a study the image is joined to the control's template image on the server.
				// Outside one, the grid is rebuilt from m_BrowserImageSets, which places this
				// image again along with every other set.
				if (m_CStudy != null) {
					addImageToStudy(_image, ic);
				} else {
					System.out.println("MultiImageFrame:addImageToFrame:no study to add to");
					setImageLayout();
				}
				// -----
				imageAdded = true;
			} else {
				// find free slot
				if (m_CStudy == null) {
					// no free image slot
					m_Images.add(_image);
					m_BrowserImageSets.add(_image);
					// Adds one cell and rebuilds, so the image added to the lists just above lands
					// in the new cell.
					m_ViewLayout.addCell();
					setImageLayout();
					imageAdded = true;
				} else {
					// -----
					JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_NO_FREE_SLOT_FOUND_IN_THE_STUDY, "",
							JOptionPane.WARNING_MESSAGE);
				}
			}
			// -----
			setDefaultMode();
			// --
			if (imageAdded == true) {
				notifyListenersForImgChange();
			}
		}
	}

	/**
	 * Adds a stack as one set shown in a single cell, with the same refusals as the single-image
	 * form. The centre member decides which cell is used.
	 */
	public void addImageToFrame(final ArrayList<CDecodedImage> _images) {
		// Shallow clone, so replacing members with read-only clones below does not change the
		// caller's list.
		ArrayList<CDecodedImage> images = (ArrayList<CDecodedImage>) _images.clone();
		// The centre member is index size/2: for 5 images index 2, for 4 images index 2 (the
		// third). An empty list throws IndexOutOfBoundsException here, before any check.
		CDecodedImage image = images.get(images.size() / 2);// center image of the stack
		if (m_MaximizedCtrl != null) {
			JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_IMAGES_CANT_BE_ADDED_IN_MAXIMIZED_STATE, "",
					JOptionPane.WARNING_MESSAGE);
		} else {
			// -----
			boolean bSrcInStudy = false;
			// check if some image of the stack is already in the study
			if (m_CStudy != null) {
				// If any member is already in the study, the whole stack is rejected.
				for (CDecodedImage img : images) {
					if (img != null && m_CStudy.getCTemplate().isImageInStudy(img.getImageID())) {
						bSrcInStudy = true;
					}
				}
				if (bSrcInStudy == true) {
					JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_IMAGE_IS_ALREADY_IN_THE_STUDY, "",
							JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			// -----
			boolean bSrcInFrame = false;
			// check if some of the images are already in the viewer
			for (CDecodedImage img : images) {
				if (isInFrame(img.getImageID())) {
					bSrcInFrame = true;
				}
			}
			// If any member is already in the frame, every member is replaced by a read-only
			// clone, not just the duplicates.
			if (bSrcInFrame == true) {
				for (int i = 0; i < images.size(); i++)// if even some of them exist, create clones
				{
					CDecodedImage newCi = images.get(i).cloneImage();
					newCi.getCImage().setReadOnly(true);
					// -----
					images.set(i, newCi);
				}
			}
			// -----
			ImageControl ic = null;
			int imageType = 0;
			if (m_CStudy != null) {
				imageType = image.getImageType();
			}
			if ((image.getImageType() == CImage.TYPE_PAN
					&& m_ViewLayout.getLayoutType() == 1)
					|| (image.getImageType() == CImage.TYPE_CEPH
							&& m_ViewLayout.getLayoutType() == 2)) {
				// find widest free slot
				ic = findWidestFreeImageControl(imageType);
			} else {
				// otherwise take the first free slot
				ic = findFirstFreeImageControl(imageType);
			}
			// -----
			boolean imageAdded = false;
			// -----
			if (ic != null) {// there is a free image slot
				if (m_CStudy != null) {
					// when searching for a free slot there should got applied
					// filter for allowed image types if any otherwise drawing
					// areas can get type conflicts (x vs digital e.g.)
				}
				// -----
				m_Images.addAll(images);
				// Save these images as one set of images (one element)
				m_BrowserImageSets.add(images);
				// -----
				if (m_CStudy == null) {// regular case -> set whole stack to an image control
					// Outside a study the whole stack goes to the one control. Unlike the
					// single-image form, the grid is not rebuilt here.
					ic.setImageStack(images, this.m_ShowAnnotations);
				} else {// study case -> set images with use of template image count
					// Each member is joined to the control's template image on the server, and the
					// control is then reloaded from that template image so that it shows the new
					// study images.
					addImagesToStudy(images, ic);
					final CTemplateImage ti = ic.getImageView().getCTemplateImage();
					ic.setCTemplateImage(ti, this.m_ShowAnnotations);
				}
				setWeights();
				// -----
				imageAdded = true;
			} else {
				// find free slot
				if (m_CStudy == null) {
					// no free image slot
					m_Images.addAll(images);
					// Save these images as one set of images (one element)
					m_BrowserImageSets.add(images);
					// Adds one cell and rebuilds, so setImagesToControls places the new stack
					// (stored as one list) in a free cell.
					m_ViewLayout.addCell();
					setImageLayout();
					imageAdded = true;
				} else {
					// -----
					JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_NO_FREE_SLOT_FOUND_IN_THE_STUDY, "",
							JOptionPane.WARNING_MESSAGE);
				}
			}
			// -----
			setModes(ic);
			if (imageAdded == true) {
				notifyListenersForImgChange();
			}
		}
	}

	// to override
	public void setModes(ImageControl ic) {
	}

	/**
	 * First closes every control's adjustment dialog. Then, only when a proxy exists, it writes
	 * back each view image of every stack through updateImage and updateThumbnail under a wait
	 * cursor.
	 */
	public void saveModified() {
		if (m_ImageControls != null) {
			for (ImageControl ic : m_ImageControls) {
				if (ic != null) {
					ic.closeAdjustmentDlg();
				}
			}
		}
		// Without a proxy nothing is written back; only the adjustment dialogs are closed.
		if (m_ImagingProxy != null) {
			resetCursor();
			m_MainPanel.setCursor(UITools.WAIT_CURSOR);
			if (m_ImageControls != null) {
				for (ImageControl ic : m_ImageControls) {
					if (ic == null)
						continue;
					// --
					final ArrayList<ImageView> imageViewStack = ic.getImageViewStack();
					// --
					if (imageViewStack == null)
						continue;
					// --
					for (ImageView iv : imageViewStack) {
						if (iv == null)
							continue;
						// --
						final CDecodedImage image = iv.getViewImage();
						// --
						if (image == null)
							continue;
						// --
						final CImage cimage = image.getCImage();
						// --
						if (!updateImage(image, true) || !updateThumbnail(image)) {
							// A failed save or thumbnail update stops the rest of this control's
							// stack. The break leaves only the inner loop, so the next control is
							// still saved.
							break;
						}
					}
				}
			}
			m_MainPanel.setCursor(null);
		}
	}

	/**
	 * Writes a dirty, writable image to the server. It returns false only after a server failure
	 * has been shown to the user; every other case returns true, so callers can go on.
	 */
	public boolean updateImage(CDecodedImage _image, boolean _quiet) {
		// Without a user or a proxy nothing can be recorded, so the call reports success without
		// writing.
		if (m_CUser == null || m_ImagingProxy == null) {
			return true;
		}
		// -----
		final CImage cimage = _image.getCImage();
		// --
		if (m_CUser != null && m_ImagingProxy != null) {
			// When the global setting read by RxSettings.getGN(175, 0) equals 1, images from these
			// sources get a DICOM storage attribute set to CImage.STORAGE_SCHEDULED unless they
			// already have one. The attribute makes the image dirty only if replaceAttribute marks
			// it so.
			if (RxSettings.getGN(175, 0) == 1) {
				if (cimage.isPmImage() || cimage.getImageInfo().getImageSource() == CImage.SOURCE_TWAIN
						|| cimage.getImageInfo().getImageSource() == CImage.SOURCE_IMPORTED) {
					// -----
					if (cimage.getAttrib(CImage.AT_DICOM_STORAGE) == null) {
						// The new attribute records the image ID, the type, the scheduled value
						// and the current user as updater.
						final ImageAttrib ia = new ImageAttrib();
						ia.setImageID(cimage.getImageID());
						ia.setAttribType(CImage.AT_DICOM_STORAGE);
						ia.setIntValue(CImage.STORAGE_SCHEDULED);
						ia.setUpdatedBy(m_CUser.getPersonID());
						cimage.replaceAttribute(ia);
					}
				}
			}
		}
		// --
		if (cimage.isDirty() && !cimage.isReadOnly()) {
			// Read-only clones and unchanged images are never sent.
			if (m_ImagingProxy != null) {
				cimage.resetShapes();
				// -----
				boolean bUpdateUpd = false;
				// -----
				final ImageInfo imageInfo = cimage.getImageInfo();
				// --
				if (imageInfo.isDirty()) {
					// The update stamp is only touched when the image info itself changed;
					// bUpdateUpd then allows an overview refresh.
					imageInfo.setUpdatedBy(m_CUser.getPersonID());
					imageInfo.setUpdatedDate(0);
					imageInfo.setUpdatedTime(0);
					// --
					bUpdateUpd = true;
				}
				// -----
				try {
					// store the image dimensions when not yet set
					if (cimage.getIntAttrib(CImage.AT_WIDTH) < 0) {
						// A negative width attribute counts as unset, and both dimensions are then
						// taken from the decoded image before upload.
						cimage.replaceAttribute(CImage.AT_WIDTH, _image.getWidth());
						cimage.replaceAttribute(CImage.AT_HEIGHT, _image.getHeight());
					}
					// -----
					cimage.updateContents(m_ImagingProxy.updateImage(cimage));
					// --
					if (!_quiet && bUpdateUpd && m_ImgOverviewListener != null) {
						// The overview refreshes only for non-quiet calls whose image info
						// changed; saveModified passes quiet=true, so bulk saves never trigger it.
						m_ImgOverviewListener.setOverviewImages(false);
					}
				} catch (Throwable e) {
					// Any Throwable from the upload is shown to the user and turns into false,
					// which makes saveModified stop that stack.
					JOptionPane.showMessageDialog(m_MainPanel, ResImg.E_UPDATE_IMAGE + "\n\n" + e.getMessage(),
							RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}
		return true;
	}

	public boolean updateThumbnail(CDecodedImage _image) {
		return updateThumbnail(_image, m_ImagingProxy, m_MainPanel);
	}

	/**
	 * Regenerates and uploads a thumbnail when the image was modified or has none stored, and only
	 * for writable images. The scale is min(max/width, max/height). Example: with a maximum of 200
	 * and a 1000x500 image, the scale is min(0.2, 0.4) = 0.2, giving a 200x100 thumbnail.
	 */
	public static boolean updateThumbnail(CDecodedImage _image, IImagingProxy _imagingProxy, JPanel _mainPanel) {
		final CImage cimage = _image.getCImage();
		// --
		if (_image.isModified() || !cimage.hasThumbnail()) {
			// Read-only images keep their stored thumbnail and report success.
			if (!cimage.isReadOnly()) {
				final BufferedImage image = _image.getDisplayImage(true);
				// -----
				if (image == null) {
					// No display image means there is nothing to scale, so this counts as success.
					System.out.println("MultiImageFrame:updateThumbnail:getDisplayImage returned null");
					return true;
				}
				// The maximum edge length comes from the image itself, so it can differ between
				// images.
				final double MAX_THUMBNAIL_SIZE = cimage.getMaxThumbnailSize();
				// -----
				final double dblZoom = Math.min(MAX_THUMBNAIL_SIZE / image.getWidth(), MAX_THUMBNAIL_SIZE
						/ image.getHeight());
				// -----
				if (dblZoom > 1.0) {
					// A scale above 1 means the image already fits within the maximum on both
					// axes; no thumbnail is made and the result is still true.
					return true;
				}
				// -----
				final BufferedImage scaled = ImageTools.scaleImage(image, dblZoom, 2);
				// --
				final ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());
				LinkedList<ImageAttrib> attributes = cimage.getAttributes();
				// --
				TransferImage thumbnail = new TransferImage(scaled);
				final CImage ci = new CImage(imageInfo, null);
				// -----
				ci.setTransferImage(thumbnail);
				ci.setAttributes(attributes);
				// -----
				try {
					// With a null proxy nothing is uploaded, but the local thumbnail is still
					// replaced below. The local thumbnail is replaced only after a successful
					// upload, or when there was nothing to upload.
					if (_imagingProxy != null) {
						CImage newImage = _imagingProxy.replaceThumbnail(ci);
						// -----
						cimage.setAttributes(newImage.getAttributes());
					}
				} catch (Throwable e) {
					JOptionPane.showMessageDialog(_mainPanel, ResBase.T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE
							+ "\n\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
					e.printStackTrace(System.out);
					return false;
				}
				// -----
				_image.setImageThumbnail(scaled);
			}
		}
		return true;
	}

	/**
	 * Refused in study mode. A control holding more than one view asks whether to inactivate the
	 * whole stack; a yes passes every view image, while a no or a single view passes only the
	 * visible image.
	 */
	public void inactivateImage(ImageControl _ic) {
		if (m_ImgOverviewListener != null && m_ImagingProxy != null) {
			if (m_CStudy != null) {
				JOptionPane.showMessageDialog(_ic, ResBase.T_INACTIVATING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED,
						RxText.L_INACTIVATE, JOptionPane.WARNING_MESSAGE);
			} else {
				final ArrayList<ImageView> ivlist = _ic.getImageViewStack();
				// --
				final CDecodedImage image = _ic.getImageView().getViewImage();// from current view
				// -----
				boolean bInactivate = false;
				// -----
				if (ivlist != null && ivlist.size() > 1) {
					// The question appears only for stacks of two or more views.
					if (JOptionPane.showConfirmDialog(m_MainPanel, ResImg.Q_INACTIVATE_WHOLE_STACK,
							RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						bInactivate = true;
					}
				}
				// -----
				boolean bClose = false;
				// -----
				if (bInactivate) {
					final ArrayList<CDecodedImage> images = new ArrayList<CDecodedImage>();
					// whole stack
					for (ImageView iv : ivlist) {
						final CDecodedImage image1 = iv.getViewImage();
						if (image1 != null) {
							images.add(image1);
						}
					}
					// The listener decides whether the images may be closed here; only a true
					// result removes them from the frame.
					bClose = m_ImgOverviewListener.inactivateImage(_ic, images);
				} else {
					// current view only
					bClose = m_ImgOverviewListener.inactivateImage(_ic, image);
				}
				// -----
				if (bClose) {
					// Removal uses the visible image's ID; removeImageCtrl then drops the whole
					// set that contains it.
					removeImageCtrls(image);
				}
			}
		}
	}

	/**
	 * Refused in study mode. Otherwise the listener deletes the visible image, and on success
	 * every control showing that image ID is cleared.
	 */
	public void deleteImage(ImageControl _ic) {
		if (m_ImgOverviewListener != null && m_ImagingProxy != null) {
			if (m_CStudy != null) {
				JOptionPane.showMessageDialog(_ic, ResBase.T_DELETING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED,
						RxText.L_DELETE, JOptionPane.WARNING_MESSAGE);
			} else {
				final CDecodedImage image = _ic.getImageView().getViewImage();// from current view
				if (m_ImgOverviewListener.deleteImage(_ic, image)) {
					removeImageCtrls(image);
				}
			}
		}
	}

	public void assignPhoto(ImageControl ic) {
		assignPhoto(ic.getImageView().getViewImage(), ic);
	}

	/**
	 * Makes _image the patient's face photo. Any face photo in the listener's image context is
	 * first changed to subtype 0, then this one gets CImage.IST_FACE_PHOTO, and the files and
	 * patient modules reload the patient. m_CUser must be set, because its person ID is written
	 * into each change.
	 */
	public void assignPhoto(final CDecodedImage _image, final Component _comp) {
		if (m_ImgOverviewListener != null && m_ImagingProxy != null) {
			if (_image.getImageType() != CImage.TYPE_PHOTO) {
				JOptionPane.showMessageDialog(_comp, ResBase.T_ONLY_PHOTOS_CAN_BE_ASSIGNED, ResImg.L_ASSIGN_PHOTO,
						JOptionPane.WARNING_MESSAGE);
			} else {
				// If _image is already the face photo it is demoted here and promoted again below.
				final ArrayList<CDecodedImage> images = m_ImgOverviewListener.getImageContext().getImages();
				// --
				for (CDecodedImage image : images) {
					// Each demotion failure is only printed, and the loop goes on with the other
					// photos.
					if (image.getImageType() == CImage.TYPE_PHOTO
							&& image.getImageInfo().getImageSubType() == CImage.IST_FACE_PHOTO) {
						ImageInfo newUntypedII = new ImageInfo(image.getImageInfo());
						newUntypedII.setUpdatedBy(m_CUser.getPersonID());
						newUntypedII.setImageSubType(0);
						// -- change old face photo to untyped
						try {
							m_ImagingProxy.updateImageInfo(image.getImageInfo(), newUntypedII);
							System.out.println("MultiImageFrame:assignPhoto:removing previous face photo assignment:"
									+ image.getImageInfo().getImageID());
						} catch (Exception ex) {
							ex.printStackTrace(System.out);
						}
					}
				}
				// --
				ImageInfo newII = new ImageInfo(_image.getImageInfo());
				// Server failures here are printed as well; the module refresh below runs either
				// way.
				newII.setUpdatedBy(m_CUser.getPersonID());
				newII.setImageSubType(CImage.IST_FACE_PHOTO);
				// -- change new face photo to face photo image subtype
				try {
					m_ImagingProxy.updateImageInfo(_image.getImageInfo(), newII);
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
				// --
				System.out.println("MultiImageFrame:assignPhoto:new face photo assignment:"
						+ _image.getImageInfo().getImageID());
				// --
				IFiles files = (IFiles) m_ImgOverviewListener.getApp().getServiceProvider(IFiles.class);
				// Each module is refreshed only when the application provides that service.
				if (files != null) {
					System.out.println("MultiImageFrame:assignPhoto:refresh to files module");
					files.setPatient(m_CPatient);
				}
				IPatientModule patient = (IPatientModule) m_ImgOverviewListener.getApp().getServiceProvider(IPatientModule.class);
				if (patient != null) {
					System.out.println("MultiImageFrame:assignPhoto:refresh to patient module");
					((IRxModule) patient).setPatient(m_CPatient);
				} else {
					System.out.println("MultiImageFrame:assignPhoto:patient module service is null");
				}
			}
		}
	}

	/**
	 * Refused in study mode. A stacked control lets the user move the whole stack or only the
	 * visible layer; the listener performs the move and decides whether the images leave this
	 * frame.
	 */
	public void moveImage(ImageControl _ic) {
		if (m_ImgOverviewListener != null && m_ImagingProxy != null) {
			if (m_CStudy != null) {
				JOptionPane.showMessageDialog(_ic, ResBase.T_MOVING_IMAGE_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED,
						ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
			} else {
				final CDecodedImage image = _ic.getImageView().getViewImage();// from current view
				boolean bClose = false;
				// -----
				boolean bStack = false;
				// -----
				if (_ic.isStackedControl()) {
					// Option 0 (the whole stack) is the only answer that selects the stack;
					// choosing the layer or closing the dialog moves the visible image alone.
					final Object[] possibleValues = { ResBase.T_WHOLE_STACK, ResBase.T_CURRENT_LAYER };
					// -----
					if (JOptionPane.showOptionDialog(m_MainPanel, ResBase.T_WHICH_IMAGES_TO_MOVE, ResImg.L_MOVE_IMAGE,
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, possibleValues,
							possibleValues[1]) == 0) {
						bStack = true;
					}
				}
				// -----
				if (bStack) {
					ArrayList<CDecodedImage> imageList = new ArrayList<CDecodedImage>();
					final ArrayList<ImageView> imageViewStack = _ic.getImageViewStack();
					// --
					try {
						// Any exception while collecting or moving the stack leaves bClose false,
						// so nothing is removed from the frame.
						for (ImageView iv : imageViewStack) {
							if (iv != null && iv.getViewImage() != null) {
								imageList.add(iv.getViewImage());
							}
						}
						bClose = m_ImgOverviewListener.moveImage(_ic, imageList);
					} catch (Exception ex) {
					}
					imageList.clear();
					imageList = null;
				} else {
					bClose = m_ImgOverviewListener.moveImage(_ic, image);
				}
				// -----
				if (bClose) {
					// Removal uses the visible image's ID, and removeImageCtrl then drops the
					// whole set that contains it.
					removeImageCtrls(image);
				}
			}
		}
	}

	public CUser getUser() {
		return m_CUser;
	}

	// -----------------------------------------------------------------------------------------------------------------
	public void repaintFrame() {
		m_MainPanel.repaint();
	}

	// -----------------------------------------------------------------------------------------------------------------
	public void resetCursor() {
		m_MainPanel.setCursor(null);
		m_ImagePanel.setCursor(null);
		//
		for (ImageControl ic : m_ImageControls) {
			ic.resetCursor();
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	private boolean isInFrame(int _imageID) {
		// Looks for an image with this ID among all open images, including stack members.
		for (final CDecodedImage image : m_Images) {
			if (image != null && image.getImageID() == _imageID) {
				return true;
			}
		}
		return false;
	}

	// -----------------------------------------------------------------------------------------------------------------
	private void addImageToStudy(CDecodedImage _image, ImageControl _ic) {
		// Wraps one image in a list so that it takes the same join path as a stack.
		if (_image != null && _ic != null) {
			ArrayList<CDecodedImage> arr = new ArrayList<CDecodedImage>(1);
			arr.add(_image);
			addImagesToStudy(arr, _ic);
			arr.clear();
			arr = null;
		}
	}

	/**
	 * For each image, inserts a join record linking the study, the control's template image and
	 * the image, then attaches the row returned by the server to the template image. Nothing
	 * happens when the control has no view or the view has no template image.
	 */
	private void addImagesToStudy(final ArrayList<CDecodedImage> _images, final ImageControl _ic) {
		try {
			final Study study = m_CStudy.getStudy();
			// -----
			final ImageView imageView = _ic.getImageView();
			// --
			if (imageView != null) {
				final CTemplateImage ti = imageView.getCTemplateImage();
				// --
				if (ti != null) {
					for (CDecodedImage image : _images) {
						final StudyImage si = new StudyImage();
						// --
						si.setStudyID(study.getStudyID());
						si.setTemplateImageID(ti.getTemplateImageID());
						si.setImageID(image.getImageID());
						si.setUpdatedBy(m_CUser.getPersonID());
						// --
						final StudyImage si1 = m_ImagingProxy.insertStudyImage(si);
						// The local join object wraps the server's returned row, not the request,
						// so it holds whatever the server filled in.
						final CStudyImage csi = new CStudyImage(si1);
						csi.setCDecodedImage(image);
						ti.addCStudyImage(csi);
					}
					// --
					if (m_ImgOverviewListener != null) {
						// The overview refreshes once after all inserts, not once per image.
						m_ImgOverviewListener.setOverviewImages(false);
					}
				}
			}
		} catch (Throwable e) {
			// A failure stops the remaining images; rows inserted before it stay in place.
			e.printStackTrace();
			JOptionPane.showMessageDialog(m_MainPanel, RxText.T_ERR_DB + "\n" + e.getMessage(), "Romexis",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Removes an image from its template slot. The join record is not deleted: a copy with status
	 * 3 is sent as an update, then the local join is dropped and the view is emptied. Nothing
	 * happens if the image is not joined to this view's template image.
	 */
	private void detachFromStudy(final CDecodedImage _image, ImageView _iv) {
		try {
			final CTemplateImage ti = _iv.getCTemplateImage();
			// --
			if (ti != null) {
				CStudyImage csi = ti.getCStudyImage(_image.getImageID());
				// --
				if (csi != null) {
					StudyImage si = csi.getStudyImage();
					// --
					final StudyImage newSI = new StudyImage(si);
					// The copy carries the new status, the updater and zeroed date and time; the
					// old row is passed with it so the proxy receives both.
					newSI.setStatus(3);
					newSI.setUpdatedBy(m_CUser.getPersonID());
					newSI.setUpdatedDate(0);
					newSI.setUpdatedTime(0);
					m_ImagingProxy.updatedStudyImage(si, newSI);
					// --
					ti.removeCStudyImage(csi);
					// The view is emptied only after the server update succeeded; an exception
					// skips this and the local removal.
					_iv.setViewImage(null);
					// --
					if (m_ImgOverviewListener != null) {
						m_ImgOverviewListener.setOverviewImages(false);
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(m_MainPanel, RxText.T_ERR_DB + "\n" + e.getMessage(), "Romexis",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	private void arrangeImages(final ImageView _iv1, final ImageView _iv2, boolean _swap) {
		// Moves the topmost study image of the first view into the second view's template slot
		// and, when _swap is set and the second slot is occupied, moves that image the other way.
		// Expects both views to carry template images and the first to hold a topmost study image.
		final CTemplateImage ti1 = _iv1.getCTemplateImage();
		final CTemplateImage ti2 = _iv2.getCTemplateImage();
		// --
		final CStudyImage csi1 = ti1.getTopmostStudyImage();
		final CStudyImage csi2 = ti2.getTopmostStudyImage();
		// -----
		final int ti1id = ti1.getTemplateImageID();
		final int ti2id = ti2.getTemplateImageID();
		// -----
		{
			StudyImage si = csi1.getStudyImage();
			// --
			final StudyImage oldSI = new StudyImage(si);
			// The current record is changed in place to status 3 and sent along with its previous
			// copy. The row the server returns then gets status 1 and the target template image ID
			// and is inserted as a new row.
			si.setStatus(3);
			si.setUpdatedBy(m_CUser.getPersonID());
			si.setUpdatedDate(0);
			si.setUpdatedTime(0);
			// --
			try {
				// Each move is wrapped separately, so a failed first move is reported and the swap
				// back is still attempted.
				final StudyImage newSI2 = m_ImagingProxy.updatedStudyImage(oldSI, si);
				newSI2.setStatus(1);
				newSI2.setTemplateImageID(ti2id);
				newSI2.setUpdatedDate(0);
				newSI2.setUpdatedTime(0);
				// --
				StudyImage checkNewSI = m_ImagingProxy.insertStudyImage(newSI2);
				// --
				csi1.setStudyImage(checkNewSI);// replace old join record
				// -----
				ti1.removeCStudyImage(csi1);
				// The local join object now points at the inserted row and moves from the source
				// template image to the target one.
				ti2.addCStudyImage(csi1);
			} catch (Throwable e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(m_MainPanel, RxText.T_ERR_DB + "\n" + e.getMessage(), "Romexis",
						JOptionPane.ERROR_MESSAGE);
			}
		}
		// -----
		if (csi2 != null && _swap) {
			// The swap back is skipped when the target slot was empty or _swap is false, which
			// turns the operation into a plain move.
			StudyImage si = csi2.getStudyImage();
			// --
			final StudyImage oldSI = new StudyImage(si);
			si.setStatus(3);
			si.setUpdatedBy(m_CUser.getPersonID());
			si.setUpdatedDate(0);
			si.setUpdatedTime(0);
			// --
			try {
				final StudyImage newSI2 = m_ImagingProxy.updatedStudyImage(oldSI, si);
				newSI2.setStatus(1);
				newSI2.setTemplateImageID(ti1id);
				newSI2.setUpdatedDate(0);
				newSI2.setUpdatedTime(0);
				// --
				StudyImage checkNewSI = m_ImagingProxy.insertStudyImage(newSI2);
				// --
				csi2.setStudyImage(checkNewSI);// replace old join record
				// -----
				ti2.removeCStudyImage(csi2);
				ti1.addCStudyImage(csi2);
			} catch (Throwable e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(m_MainPanel, RxText.T_ERR_DB + "\n" + e.getMessage(), "Romexis",
						JOptionPane.ERROR_MESSAGE);
			}
		}
		// -----
		if (m_ImgOverviewListener != null) {
			m_ImgOverviewListener.setOverviewImages(false);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	private void setCtrlWeight(ImageControl _ic, double _wx, double _wy, boolean _showBorder) {
		// Sets a control's weights inside its row or column panel, and when _showBorder is true
		// also the weights of that panel inside m_ImagePanel. Any failure, such as a parent that
		// is not a GridBagLayout JPanel, is silently ignored.
		try {
			JPanel p = (JPanel) _ic.getParent();
			// -----
			if (_showBorder) {// also adjust the parent panel in the image panel
				// The parent panel's own constraints in m_ImagePanel are what let a maximized
				// cell's row or column take the space.
				GridBagLayout gbl1 = (GridBagLayout) m_ImagePanel.getLayout();
				GridBagConstraints gbc1 = gbl1.getConstraints(p);
				// --
				gbc1.weightx = _wx;
				gbc1.weighty = _wy;
				// --
				gbl1.setConstraints(p, gbc1);
			}
			// -- then adjust the control inside parent p
			GridBagLayout gbl = (GridBagLayout) p.getLayout();
			GridBagConstraints gbc = gbl.getConstraints(_ic);
			// --
			gbc.weightx = _wx;
			gbc.weighty = _wy;
			// --
			gbl.setConstraints(_ic, gbc);
		} catch (Throwable e) {
		}
	}

	/**
	 * Called after most content changes in this class; it does nothing here.
	 */
	public void setDefaultMode() {
	}

	public void adjustContrast(int _min, int _max) {
	}

	public void disableAdjustmentPanel() {
		System.out.println("MultiImageFrame:disableAdjustmentPanel!");
	}

	public void enableAdjustmentPanel() {
		System.out.println("MultiImageFrame:enableAdjustmentPanel!");
	}

	public AbstractButton getPanModeButton() {
		return null;
	}

	public AbstractButton getAnnoModeButton() {
		return null;
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	public void maximizePrevNextCtrl(ImageControl _carrier, boolean _prev) {
		// -----
		if (m_ImageControls.size() == 1) {
			// Maximizes the next or previous control that holds an image, relative to _carrier,
			// wrapping around at both ends. With a single control there is no neighbour and
			// nothing changes.
			return;
		}
		// -----
		if (m_MaximizedCtrl != null) {
			// Any existing maximization is undone first, so that maximizeImageCtrl below starts
			// from the normal grid.
			for (ImageControl ic : m_ImageControls) {
				ic.setAdjustVisible(true);
				ic.setVisible(true);
			}
			setWeights();
			// -----
			m_MaximizedCtrl.toggleMaximize(false);
			// -----
			m_MaximizedCtrl = null;
		}
		// -----
		LinkedList<ImageControl> ctrls = (LinkedList<ImageControl>) m_ImageControls.clone();
		// --
		Collections.sort(ctrls, new Comparator<ImageControl>() {
			// Orders controls by template exposure order when both have template images; every
			// other pair compares equal. Collections.sort is stable, so free layouts keep their
			// grid order.
			public int compare(ImageControl ic1, ImageControl ic2) {
				if (ic1.hasTemplateImage(true) == true && ic2.hasTemplateImage(true) == true) {
					return ic1.getImageView().getCTemplateImage().getExposureOrder()
							- ic2.getImageView().getCTemplateImage().getExposureOrder();
				}
				return 0;
			}
		});
		// Example: controls A, B, C with images in order. With C as carrier and next requested,
		// the search runs off the end and wraps to first (A); with A as carrier and previous
		// requested, prevCtrl still holds its start value, the last control (C).
		ImageControl nextCtrl = null;
		ImageControl prevCtrl = null;
		ImageControl firstCtrl = null;
		ImageControl lastCtrl = null;
		// find last ctrl
		for (ImageControl current : ctrls) {
			// Only controls holding an image count, so the wrap target is the last filled control,
			// not the last cell.
			if (current.hasImage() == true) {
				lastCtrl = current;
			}
		}
		// previous of the first one wraps around to the last one
		prevCtrl = lastCtrl;
		{
			// If _carrier holds no image or is not in the list, nextCtrl stays null and nothing is
			// maximized.
			ListIterator<ImageControl> iterator = ctrls.listIterator();
			ImageControl current = iterator.next();// there are at least 2 ctrls
			while (current != null) {
				if (current.hasImage() == true) {
					if (firstCtrl == null) {
						firstCtrl = current;
					}
					if (current.equals(_carrier) == true) {
						if (_prev == true) {
							// prevCtrl is the filled control seen just before the carrier, or the
							// last filled control when the carrier comes first.
							nextCtrl = prevCtrl;
							break;
						} else {
							if (iterator.hasNext()) {
								do {
									// Skips empty controls until a filled one appears or the list
									// ends.
									nextCtrl = iterator.next();
								} while (nextCtrl.hasImage() == false && iterator.hasNext() == true);
								// -----
								if (nextCtrl.hasImage() == false) {
									// The list ended without a filled control after the carrier,
									// so the choice wraps to the first filled control.
									nextCtrl = firstCtrl;
								}
							} else {
								// The carrier was the last control in the list.
								nextCtrl = firstCtrl;
							}
							break;
						}
					}
					prevCtrl = current;
				}
				current = iterator.hasNext() ? iterator.next() : null;
			}
		}
		// --
		if (nextCtrl != null) {
			// m_MaximizedCtrl was cleared above, so this call maximizes the chosen control instead
			// of restoring the grid.
			maximizeImageCtrl(nextCtrl);
			// --
			nextCtrl.toggleMaximize(false);
		}
	}

	/**
	 * Toggles maximization. When nothing is maximized, the other controls are hidden and
	 * deselected and the carrier is given weights of 1000 in its own panel and in m_ImagePanel, so
	 * it takes almost all of the space. When a control is maximized, any call restores all
	 * controls, whatever the argument.
	 */
	public boolean maximizeImageCtrl(ImageControl _carrier) {
		if (m_MaximizedCtrl == null) {
			if (m_ImageControls.size() == 1) {
				// A one-cell grid cannot be maximized; this is the only case that returns false.
				return false;
			}
			m_MaximizedCtrl = _carrier;
			// -----
			boolean bParent = false;
			// -----
			for (ImageControl ic : m_ImageControls) {
				if (ic != _carrier) {
					setCtrlWeight(_carrier, 0.1D, 0.1D, bParent);
					// --
					ic.setAdjustVisible(false);
					ic.setVisible(false);
					// --
					ic.setSelected(false);
				}
			}
			// --
			setCtrlWeight(_carrier, 1000D, 1000D, true);
			// --
			_carrier.setSelected(true);
			// --
			setSelectedCtrl(m_MaximizedCtrl);
		} else {
			// Restoring makes every control visible again and recomputes the normal weights
			// through setWeights.
			for (ImageControl ic : m_ImageControls) {
				ic.setAdjustVisible(true);
				ic.setVisible(true);
			}
			// -----
			setWeights();
			// --
			m_MaximizedCtrl = null;
		}
		return true;
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	public void removeImageCtrls(final CDecodedImage _image) {
		// Removes every control's copy of an image with this ID. It goes through a copy of the
		// control list because removeImageCtrl can rebuild m_ImageControls.
		int imageID = _image.getImageID();
		// -----
		ImageControl _ic = null;
		CDecodedImage _image2 = null;
		// --
		LinkedList<ImageControl> tmpL = new LinkedList<ImageControl>(m_ImageControls);
		// --- iterate a copy since removing changes the control list
		for (ImageControl ic : tmpL) {
			_ic = null;
			_image2 = null;
			// --
			ArrayList<ImageView> ivl = ic.getImageViewStack();
			// -----
			for (ImageView iv : ivl) {
				if (iv != null) {
					CDecodedImage _curImage = iv.getViewImage();
					// --
					if (_curImage != null && _curImage.getImageID() == imageID) {
						// Within one control's stack the last matching view is the one passed on.
						_ic = ic;
						_image2 = _curImage;
					}
				}
			}
			// --
			if (_ic != null && _image2 != null) {
				// removeImageCtrl can rebuild the grid, so later entries in the copy may be
				// controls that are no longer in the layout.
				removeImageCtrl(_ic, _image2);
			}
		}
		tmpL.clear();
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	// helper: returns the image set (stack) containing the image
	private ArrayList getAssociatedImages(CDecodedImage _image){
		// Matching uses ArrayList.contains, that is equals on the image objects. A single image
		// stored directly in the sets is not found, and the method returns null for it.
		for (final Object o : m_BrowserImageSets) {// ArrayList == stack | CDecodedImage == single
			// -----
			if (o instanceof ArrayList) {
				ArrayList al = (ArrayList) o;
				// --
				if (al == null) continue;
				//--
				if (al.contains(_image)) {
					return al;
				}
			}
		}
		return null;
	}
	// helper
	private void updateCloseForCDImage(final CDecodedImage _di) {
		// Only images whose info status is 1 are written back and re-thumbnailed on close; the
		// results are not checked.
		if (_di!=null && _di.getCImage().getImageInfo().getStatus()==1) {
			updateImage(_di, true);
			updateThumbnail(_di);
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	// to override
	public void setSelectedCtrl(ImageControl _ctrl) {
	}

	// -----------------------------------------------------------------------------------------------------------------
	public void removeImageCtrl(ImageControl _ic, final CDecodedImage _image) {
		// Removes the set that contains _image from the lists, writes its members back, empties
		// the control and removes its cell. It then rebuilds the grid, shows the overview when the
		// frame is empty, and moves the selection if the removed control was selected.
		ArrayList l = getAssociatedImages(_image);
		boolean isSelected = _ic.isSelected();
		// -----
		if (l != null && !l.isEmpty()) {
			// For a stack, every member is written back and removed from m_Images, and the list is
			// removed from the sets and cleared.
			for (Object oimage : l) {
				CDecodedImage _di = (CDecodedImage) oimage;
				if (_di != null) {
					updateCloseForCDImage(_di);
					m_Images.remove(_di);
				}
			}
			// -----
			m_BrowserImageSets.remove(l);
			l.clear();
			l = null;
		} else {
			// Used for single images and for images that were not found by identity; an empty
			// stack also falls through to this branch.
			updateCloseForCDImage(_image);
			// -----			
			// main list
			m_Images.remove(_image);

			// check if this was a stack or a single image
			if (!m_BrowserImageSets.contains(_image)) {
				// The image is not a top-level entry, so stacks are searched for one whose first
				// element has the same ID. Only index 0 is compared, whether it holds a
				// CDecodedImage or a CStudyImage.
				ArrayList _imageStack = null;
				for (Object oarray : m_BrowserImageSets) {
					if (oarray != null && oarray instanceof ArrayList) {
						ArrayList al = (ArrayList) oarray;
						if (al != null && al.size() > 0) {
							// Index 0 can be a CStudyImage because setTemplateImagesToControls
							// stores study stacks as CStudyImage lists.
							Object oimage = al.get(0);
							if (oimage instanceof CDecodedImage) {
								CDecodedImage cdecodedimage = (CDecodedImage) oimage;
								if (cdecodedimage != null && cdecodedimage.getImageID() == _image.getImageID()) {
									_imageStack = al;
									break;
								}
							} else if (oimage instanceof CStudyImage) {
								CStudyImage csi = (CStudyImage) oimage;
								if (csi != null && csi.getCDecodedImage().getImageID() == _image.getImageID()) {
									_imageStack = al;
									break;
								}
							}
						}
					}
				}
				if (_imageStack != null) {
					// stack list
					System.out.println("MultiImageFrame:removeImageCtrl:removing from stacked image sets:"+_image.getImageID());
					m_BrowserImageSets.remove(_imageStack);
				}
			} else {
				// A single image sits in the sets directly and is removed by identity.
				m_BrowserImageSets.remove(_image);
			}
		}

		// The control is emptied before the layout changes, so the cell about to be removed no
		// longer shows anything.
		_ic.setImage(null, this.m_ShowAnnotations);
		// remove the cell of the emptied control from the layout
		// -----
		if (m_ImageControls.size() > 1) {
			// With only one control the cell is kept, so the grid never ends up with zero cells.
			Component[] components = m_ImagePanel.getComponents();
			// -----
			boolean bRemoved = false;
			for (int i = 0; bRemoved == false && i < components.length; i++) {
				if (components[i] instanceof JPanel) {
					JPanel p = (JPanel) components[i];
					Component[] components2 = p.getComponents();

					for (int j = 0; bRemoved == false && j < components2.length; j++) {
						if (components2[j] == _ic) {
							bRemoved = true;
						}
					}
					if (bRemoved) {
						// Passes the index of the row or column panel holding the control, not the
						// control's position within that panel.
						m_ViewLayout.removeCell(i);
					}
				}
			}
			// The rebuild replays the remaining sets, so the removed images do not come back.
			setImageLayout();
		}
		// -----
		if (m_MaximizedCtrl != null) {
			// Restores the full grid if a control is still maximized; this path is taken when no
			// rebuild ran.
			maximizeImageCtrl(m_MaximizedCtrl);
			// -----
			m_MaximizedCtrl = null;
		}
		// -----

		/**
		 * Show the overview when no image is left in the frame
		 */
		boolean bSeeOverview = true;
		// The overview opens only when no control still shows an image.
		for (ImageControl ic : m_ImageControls) {
			if (ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
				bSeeOverview = false;
			}
		}
		if (bSeeOverview && m_ImgOverviewListener != null) {
			m_ImgOverviewListener.showOverview(true);
		}
		// --
		if (isSelected) {
			// jump to next image to be selected
			for (ImageControl ic : m_ImageControls) {
				// --
				if (ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
					// The selection moves to the first control, in grid order, that still shows an
					// image.
					setSelectedCtrl(ic);
					ic.setSelected(true);
					break;
				}
			}
		}
		// --
		setDefaultMode();
		// --
		notifyListenersForImgChange();
	}

	// -----------------------------------------------------------------------------------------------------------------
	public void setImageCtrlOnReleased(ImageControl _ic2) {
		// Finishes a drag that began in m_ImageCtrlOnPressed. Releasing on another control moves
		// or swaps the topmost images. Releasing outside any control takes the image out of the
		// frame, and out of the study after confirmation. Releasing on the same control changes
		// nothing.
		boolean bDetachedFromFrame = false;
		// -----
		if (m_ImageCtrlOnPressed != null) {
			if (m_ImageCtrlOnPressed != _ic2) {
				// A void target cell cannot take an image, so the drop is ignored.
				if (_ic2 != null && _ic2.isVoid()) {
					return;
				}
				// Only images at the top of their stacks can be arranged; the target may also be
				// empty or missing.
				if (m_ImageCtrlOnPressed.isShowingTopmostImage() && (_ic2 == null || _ic2.isShowingTopmostImage())) {
					ImageView iv1 = m_ImageCtrlOnPressed.getImageView();
					// --
					if (iv1 != null) {
						// With no target view, imageType2 keeps the source type, so the study type
						// check passes.
						if (_ic2 != null) {// arrange the topmost images between the controls
							// --
							CDecodedImage image1 = iv1.getViewImage();
							// --
							if (image1 == null) {
								return;
							}
							int imageType1 = image1.getImageType();
							// -----
							int imageType2 = imageType1;// as default
							// -----
							CDecodedImage image2 = null;
							// -----
							ImageView iv2 = _ic2.getImageView();
							// --
							if (iv2 != null) {
								// In a study the target's type comes from its view, which may be a
								// template slot without an image.
								image2 = iv2.getViewImage();
								// --
								imageType2 = iv2.getImageType();
							}
							// -----
							boolean bSwap = true;
							// -----
							if (m_CStudy != null) {
								// Study slots accept only their own image type; a mismatch cancels
								// the drag.
								if (imageType1 != imageType2) {
									JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_INCOMPATIBLE_IMAGE_TYPES,
											ResBase.T_ARRANGE_IMAGES, JOptionPane.WARNING_MESSAGE);
									// --
									m_ImageCtrlOnPressed = null;
									return;
								} else {
									// optionChosen stays 0, which equals JOptionPane.YES_OPTION,
									// when the three-button dialog is used, so the check below
									// passes after move or swap. Choice 0 moves, 1 swaps, 2
									// cancels and -1 means the dialog was closed.
									int optionChosen = 0;
									// -----
									if (image2 != null) {
										final Object[] options = { ResBase.T_MOVE_IMAGE, ResBase.T_SWAP_IMAGES,
												ResBase.L_CANCEL };
										// --
										final int choice = JOptionPane.showOptionDialog(m_MainPanel,
												ResBase.T_ARRANGE_IMAGES_IN_STUDY, ResBase.T_ARRANGE_IMAGES,
												JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
												options, null);
										// --
										bSwap = (choice == 1) ? true : false;
										// -----
										// cancelled or dialog closed
										if (choice > 1 || choice < 0) {
											// Returning here skips the reset of the pressed
											// control below.
											return;
										}
									} else {
										// The target slot is empty, so the only question is
										// whether to move, and bSwap is forced to false.
										optionChosen = JOptionPane.showConfirmDialog(m_MainPanel,
												ResBase.T_ARRANGE_IMAGES_IN_STUDY, ResBase.T_ARRANGE_IMAGES,
												JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
										// -----
										bSwap = false;// just move image1 to control2
									}
									// -----
									if (optionChosen != JOptionPane.YES_OPTION) {
										// The study records change on the server before the
										// controls are updated below.
										return;
									}
									// -----
									arrangeImages(iv1, iv2, bSwap);
								}
							}
							// -----
							if (bSwap && image2 != null) {// swap type
								// Swap: both topmost images are removed first, and then each
								// control takes the other's image. Outside a study bSwap stays
								// true, so dropping onto an occupied cell swaps and dropping onto
								// an empty one moves.
								_ic2.removeTopMostImage(this.m_ShowAnnotations);
								m_ImageCtrlOnPressed.removeTopMostImage(this.m_ShowAnnotations);
								// --
								_ic2.addImage(image1, this.m_ShowAnnotations);
								m_ImageCtrlOnPressed.addImage(image2, this.m_ShowAnnotations);
							} else {// move type
								// Move: the source loses its topmost image and the target gains
								// it. m_Images and m_BrowserImageSets are unchanged by a move or a
								// swap.
								m_ImageCtrlOnPressed.removeTopMostImage(this.m_ShowAnnotations);
								_ic2.addImage(image1, this.m_ShowAnnotations);
							}
						} else {
							// Released outside every control: the image is taken out of this
							// frame.
							CDecodedImage image = iv1.getViewImage();
							if (m_CStudy != null) {
								if (JOptionPane.showConfirmDialog(m_MainPanel, ResBase.T_DETACH_IMAGE_FROM_STUDY,
										ResBase.T_DETACH_IMAGE, JOptionPane.YES_NO_OPTION,
										JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
									return;
								}
								// In a study the join record is marked first, and a refusal aborts
								// before anything changes.
								detachFromStudy(image, iv1);
							}
							// -----
							ArrayList listRef = getAssociatedImages(image);
							// A stack member leaves only its stack list and m_Images, and the
							// stack stays in the sets; a single image leaves both lists.
							if(listRef!=null) 
							{
								listRef.remove(image);
								m_Images.remove(image);
							}else { m_Images.remove(image); m_BrowserImageSets.remove(image); }
							m_ImageCtrlOnPressed.removeTopMostImage(this.m_ShowAnnotations);
							// --
							bDetachedFromFrame = true;
						}
						// Runs after a move, swap or detach to resize the cells for their new
						// contents.
						setWeights();
						// --
						m_ImagePanel.revalidate();
						repaintFrame();
					}
				} else {
					JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_ONLY_TOPMOST_IMAGES_CAN_BE_ARRANGED,
							ResBase.T_ARRANGE_IMAGES, JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
		}
		// -----
		m_ImageCtrlOnPressed = null;
		// -----
		if (bDetachedFromFrame) {// imageList changed -> bind imageCanvas to new list
			// Listeners are told only about a detach, since move and swap leave the image lists
			// unchanged.
			notifyListenersForImgChange();
		}
	}

	// helper
	private void create_GUI() {
		// The initial grid, a single cell of type 2, is built before the panels are wired.
		// Listeners registered later miss the study-change notification this sends.
		setImageLayout(new ImageLayout(new int[] { 1 }, 2), true);
		// -----
		m_MainPanel.setLayout(new BorderLayout());
		// --
		m_StudyTitlePanel.add(PanelFactory.createFillerX());
		m_StudyTitlePanel.add(m_StudyTitleLabel);
		m_StudyTitlePanel.setBackground(UITools.DARK_BLUE);
		// --
		JPanel wrapper = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// -
		wrapper.setOpaque(false);
		wrapper.setLayout(new BorderLayout());
		wrapper.add(m_StudyTitlePanel, BorderLayout.NORTH);
		wrapper.add(m_ImagePanel, BorderLayout.CENTER);
		// --
		m_StudyTitlePanel.setOpaque(false);
		m_ImagePanel.setOpaque(false);
		m_ImagePanel.setBackground(Color.PINK);
		// -----
		m_MainPanel.add(wrapper, BorderLayout.CENTER);
	}

	// helper
	public ImageControl findWidestFreeImageControl(int _imageType) {
		// Walks the controls in step with the layout array and picks the free, non-void,
		// type-matching control whose row or column has the fewest cells. Ties keep the earlier
		// one. Example: layout {3,1} with all cells free gives control 3, the only cell of the
		// second row, since 1 < 3. maxX starts at 100, so a row of 100 or more cells is never
		// picked.
		ImageControl ret = null;
		int maxX = 100;
		Iterator<ImageControl> iterator = m_ImageControls.iterator();
		// -----
		int[] curLayout = m_ViewLayout.getLayout();
		// find first widest free image control in viewlayout
		for (int x = 0; x < curLayout.length; x++) {
			for (int y = 0; y < curLayout[x]; y++) {
				if (iterator.hasNext()) {
					ImageControl ic = iterator.next();
					// -----
					if (ic.hasImage() == false && ic.isVoid() == false) {
						if (_imageType<=0  || ic.getImageType()==_imageType) {
							// The strict comparison keeps the first control among rows or columns
							// of equal size.
							if (curLayout[x] < maxX) {
								ret = ic;
								maxX = curLayout[x];
							}
						}
					}
				}
			}
		}
		return ret;
	}

	// helper
	public ImageControl findFirstFreeImageControl(int _imageType) {
		// Returns the first empty, non-void control whose type matches; an _imageType of 0 or less
		// accepts any type. Returns null when there is none.
		for (ImageControl ic : m_ImageControls) {
			if (ic.hasImage() == false && ic.isVoid() == false) {
				if (_imageType<=0 || ic.getImageType()==_imageType) {
					return ic;
				}
			}
		}
		return null;
	}

	// helper
	protected ImageControl createImageControl(int _row, int _col) {
		// Rows and columns are 1-based. Each control receives the frame's display flags, and a
		// close button only outside study mode.
		ImageControl ic = new ImageControl(m_ParentFrame, this, m_SetBorders, m_ShowTitlePanel, _row, _col);
		ic.setPaintSelection(m_PaintSelection);
		ic.showCloseButton(m_CStudy == null);
		ic.setPaintImageDate(m_PaintImageDate);
		// --
		m_MaxRow = Math.max(m_MaxRow, _row);
		m_MaxCol = Math.max(m_MaxCol, _col);
		// -----
		return ic;
	}

	// helper
	private void addControlsToRow(JPanel _row, int _index, int _cnt) {
		// Places _cnt new controls left to right, all weighted 1, in row _index+1, with columns 1
		// to _cnt.
		_row.setLayout(new GridBagLayout());
		// -----
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		// -----
		for (int i = 0; i < _cnt; i++) {
			// Controls are appended to m_ImageControls row by row, which gives the order
			// findWidestFreeImageControl relies on.
			ImageControl ic = createImageControl(_index + 1, i + 1);
			// add to array
			m_ImageControls.add(ic);
			// -----
			_row.add(ic, gbc);
			// --
			gbc.gridx++;
		}
	}

	// helper
	private void addControlsToColumn(JPanel _column, int _separatorNum, int _colNumber) {
		// Stacks _separatorNum new controls top to bottom in column _colNumber+1. Example: layout
		// {2,3} of type 2 gives (1,1),(2,1) in the first column and (1,2),(2,2),(3,2) in the
		// second.
		_column.setLayout(new GridBagLayout());
		// -----
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		// -----
		for (int i = 0; i < _separatorNum; i++) {
			// Column controls are appended column by column, matching the order of the layout
			// array.
			ImageControl ic = createImageControl(i + 1, _colNumber + 1);
			m_ImageControls.add(ic);
			// --
			_column.add(ic, gbc);
			// --
			gbc.gridy++;
		}
	}

	// helper
	private void setImagesToControls() {
		// images that did not fit into the available slots
		LinkedList<CDecodedImage> transit = null;
		// Replays m_BrowserImageSets into the new, empty controls in set order. A stack is placed
		// by its centre member; a stack of CStudyImage objects is turned into its decoded images.
		// Sets without a free cell are dropped from the lists, and listeners are told.
		ArrayList angioImgList = null;
		CDecodedImage tmpCDecodedImage = null;
		// --
		for (Object o : m_BrowserImageSets) {
			ImageControl ic = null;
			// -----
			angioImgList = null;
			tmpCDecodedImage = null;
			// A null entry, or a set with no usable image, is skipped.
			if (o != null && o instanceof CDecodedImage) {
				tmpCDecodedImage = (CDecodedImage) o;
			} else if (o != null && o instanceof ArrayList) {
				ArrayList imageStack = (ArrayList) o;
				if (imageStack.size() > 0) {
					// -----
					Object oi = imageStack.get(imageStack.size() / 2);// get center image for stack
					// -----
					if (oi instanceof CDecodedImage) {
						// For a stack of size 5 the centre member is index 2, and that image's
						// type decides the cell.
						tmpCDecodedImage = (CDecodedImage) oi;
						// --
						angioImgList = imageStack;
					}
					// -----
					if (oi instanceof CStudyImage) {
						// A study stack is turned into a list of decoded images for the control;
						// the stored set keeps its CStudyImage objects.
						tmpCDecodedImage = ((CStudyImage) oi).getCDecodedImage();
						// --
						angioImgList = new ArrayList();
						// --
						for (Object obj : imageStack) {
							CStudyImage csi = (CStudyImage) obj;
							// --
							angioImgList.add(csi.getCDecodedImage());
						}
						// -----
						if (angioImgList.size() == 1) {
							// A study stack of one member is shown as a single image; reassigning
							// o changes only the branch taken below, not the stored set.
							o = angioImgList.get(0);
						}
					}
				}
			}
			// -----
			if (tmpCDecodedImage == null) {
				continue;
			}
			// -----
			if ((tmpCDecodedImage.getImageType() == CImage.TYPE_PAN
					&& m_ViewLayout.getLayoutType() == 1)
					|| (tmpCDecodedImage.getImageType() == CImage.TYPE_CEPH
							&& m_ViewLayout.getLayoutType() == 2)) {
				// No type filter is used here, so the widest free cell of any type can be chosen;
				// a pan or ceph image that finds none falls back to the first free cell.
				ic = findWidestFreeImageControl(0);
			}
			// -----
			if (ic == null) {
				ic = findFirstFreeImageControl(0);
			}
			// -----
			if (ic != null) {
				// -----
				if (o != null && o instanceof CDecodedImage) {
					ic.setImage(tmpCDecodedImage, this.m_ShowAnnotations);
				} else if (o != null && o instanceof ArrayList) {
					ic.setImageStack(angioImgList, this.m_ShowAnnotations);
				}
			} else {
				// free slot not found
				// lazy list allocation
				if (transit == null) {
					transit = new LinkedList<CDecodedImage>();
				}
				// --
				System.out.println("Out of image slots ...");
				// The centre image stands for the whole set in the overflow list.
				transit.add(tmpCDecodedImage);
			}
		}
		// helper
		boolean bRemove = false;
		// -----
		if (transit != null) {
			// Each overflow image leaves m_Images, and its stack, if any, leaves the sets;
			// getAssociatedImages finds no stack for a single image.
			for (CDecodedImage tmpCImage : transit) {
				m_Images.remove(tmpCImage);
				bRemove = true;
				// -----
				ArrayList list = getAssociatedImages(tmpCImage);
				if (list != null) {
					m_BrowserImageSets.remove(list);
					list.clear();
					list = null;
				}
			}
			transit.clear();
			transit = null;
		}
		// -----
		setWeights();
		// --
		if (bRemove) {
			notifyListenersForImgChange();
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	protected void setTemplateImagesToControls() {
		// Fills the controls from the open template and does nothing without one. The lists are
		// cleared first and then mirror the template: every study image joins m_Images, and each
		// slot's join records form one stack of CStudyImage objects in the sets.
		if (m_CTemplate == null) {
			return;
		}
		// --
		clearLists();
		// --
		boolean bImageList = false;
		// -----
		for (ImageControl ic : m_ImageControls) {
			// Void cells have no template position to fill.
			if (ic.isVoid()) {
				continue;
			}
			// -----
			int col = ic.getCol();
			int row = ic.getRow();
			// -
			CTemplateImage ti = m_CTemplate.getImageByRowAndCol(row, col);
			// --
			if (ti != null && ti.getTemplateImage().getStatus() == 1) {
				// Only template images with status 1 are placed; a control with no match keeps no
				// template image.
				ic.setCTemplateImage(ti, this.m_ShowAnnotations);
				// -----
				LinkedList<CStudyImage> csis = ti.getCStudyImages();
				// -----
				if (csis != null) {
					for (CStudyImage csi : csis) {
						CDecodedImage cdi = csi.getCDecodedImage();
						// --
						if (cdi != null) {
							// Join records without a decoded image are left out of m_Images but
							// remain in the stored stack.
							m_Images.add(cdi);
						}
					}
					if (!csis.isEmpty()) {
						// The stack stores a copy of the join list, so later changes on the
						// template image do not change this set.
						ArrayList<CStudyImage> list = new ArrayList<CStudyImage>(csis);
						// -------save the whole image set (stack of images)
						m_BrowserImageSets.add(list);
						// -----
						bImageList = true;
					}
				}
			}
		}
		setWeights();
		// -----
		if (bImageList) {
			notifyListenersForImgChange();
		}
	}
	// -----------------------------------------------------------------------------------------------------------------

	public void setImageLayout() {
		// Rebuilds the whole grid from m_ViewLayout: empties and cleans up the old controls,
		// clears the title and maximized state, and creates one panel per layout entry. It then
		// refills from the template or from the sets, and finally resizes every control.
		for (ImageControl ic : m_ImageControls) {
			ic.setImage(null, this.m_ShowAnnotations);
		}
		// --
		m_StudyTitleLabel.setText(null);
		// -----
		m_MaximizedCtrl = null;
		// --
		m_ImagePanel.removeAll();
		// --
		m_MaxRow = m_MaxCol = 1;
		// --
		cleanupImageControls();
		// The old controls are cleaned up before the list drops them.
		m_ImageControls.clear();
		// -----
		int[] layout = m_ViewLayout.getLayout();
		int layoutType = m_ViewLayout.getLayoutType();
		// -----
		m_ImagePanel.setLayout(new GridBagLayout());
		// -
		m_GBConstraints.weighty = 1.0;
		m_GBConstraints.weightx = 1.0;
		m_GBConstraints.fill = GridBagConstraints.BOTH;
		// -----
		for (int i = 0; i < layout.length; i++) {
			// Each entry of the layout array becomes one transparent panel holding that many
			// controls.
			JPanel rowColumn = new JPanel();
			// -
			rowColumn.setOpaque(false);
			// -----
			if (layoutType == 1) {
				// Type 1 panels are rows stacked down the frame (gridy i); any other type gives
				// columns placed across it (gridx i).
				addControlsToRow(rowColumn, i, layout[i]);
				// -
				m_GBConstraints.gridx = 0;
				m_GBConstraints.gridy = i;
			} else // vertical
			{
				addControlsToColumn(rowColumn, layout[i], i);
				// -
				m_GBConstraints.gridx = i;
				m_GBConstraints.gridy = 0;
			}
			// -----
			m_ImagePanel.add(rowColumn, m_GBConstraints);
		}
		// --
		m_ImagePanel.revalidate();
		// --
		if (m_CTemplate != null) {
			// The template path clears and refills the lists itself, so earlier free-layout images
			// are dropped.
			setTemplateImagesToControls();
		} else {
			// Free layout: sets are replayed only while m_Images is not empty.
			if (m_Images.isEmpty() == false) {
				// retry a few times when the image sets are modified concurrently
				int retries = 0;
				while (true) {
					try {
						setImagesToControls();
						break;
					} catch (ConcurrentModificationException cme) {
						// --
						try {
							// Each retry waits 10 ms; after 10 failed tries the loop gives up and
							// the controls may stay partly filled.
							Thread.sleep(10);
						} catch (Exception ee) {
						}
						// --
						retries++;
						// --- loop failing
						if (retries >= 10) {
							// Ten attempts in all, so at most about 100 ms of waiting.
							break;
						}
					}
				}
			}
		}
		// -----
		// equalize image cell
		resizeImageControls();
	}

	// helper
	public void setWeights() {
		// Gives each control weights from its contents (ImageControl.getImageWeightX/Y over
		// m_Images). Each row or column panel then gets, along its stacking axis, the largest
		// weight of its controls, but never less than 0.5. Finally the controls are resized and a
		// uniform rescale is flagged for the next paint.
		Component[] components = m_ImagePanel.getComponents();
		//
		boolean vertical = (m_ViewLayout.getLayoutType() == 1) ? true : false;
		// -----
		for (int i = 0; i < components.length; i++) {
			// Example for type 1: a row whose controls have y weights 0.3 and 1.2 gets 1.2; a row
			// of controls at 0.3 each gets the floor of 0.5.
			double maxWeight = 0.5;
			// -----
			JPanel p = null;
			// -----
			if (components[i] instanceof JPanel) {
				p = (JPanel) components[i];
				// -----
				GridBagLayout gbl = (GridBagLayout) p.getLayout();
				// -----
				Component[] components2 = p.getComponents();
				// -----
				for (int j = 0; j < components2.length; j++) {
					if (components2[j] instanceof ImageControl) {
						ImageControl ic = (ImageControl) components2[j];
						// -----
						GridBagConstraints gbc = gbl.getConstraints(ic);
						// Control weights are set in both directions; only the stacking direction
						// feeds into the panel maximum.
						gbc.weightx = ic.getImageWeightX(m_Images);
						gbc.weighty = ic.getImageWeightY(m_Images);
						gbl.setConstraints(ic, gbc);
						// -----
						double maxTry = (vertical) ? ic.getImageWeightY(m_Images) : ic.getImageWeightX(m_Images);
						// -----
						if (maxTry > maxWeight) {
							maxWeight = maxTry;
						}
					}
				}
			}
			// --
			if (p != null) {
				GridBagLayout gbl2 = (GridBagLayout) m_ImagePanel.getLayout();
				GridBagConstraints gbc2 = gbl2.getConstraints(p);
				// -----
				if (vertical) {
					// In a type 1 layout rows share the height; in other layouts columns share the
					// width.
					gbc2.weighty = maxWeight;
				} else {
					gbc2.weightx = maxWeight;
				}
				// -----
				gbl2.setConstraints(p, gbc2);
			}
		}
		// resize also the image controls (if window is resized control needs to be
		// induced resize to calculate width & height for resized image)
		resizeImageControls();
		// -----
		m_ScalingNeeded = true;// uniform scaling is applied on next paint
	}

	protected boolean setUniformScaling(final int _imageType) {
		// For views of the given type, finds the smallest scale above 0.01 and at most 1.0,
		// tracked separately for views holding an image and views holding only a template image.
		// That scale is applied to every such view. Example: image scales 0.5, 0.8 and 1.3 all
		// become 0.5; if every scale is above 1, they all become 1.0.
		double minCScale = 1.0D;
		double minTScale = 1.0D;
		// -----
		int cViews = 0;
		int tViews = 0;
		// -----
		for (ImageControl ic : m_ImageControls) {
			// -----
			ImageView iv = ic.getImageView();
			// -----
			if (iv != null) {
				if (iv.getImageType() == _imageType) {
					// Scales of 0.01 or less are ignored, so an unsized view cannot shrink the
					// others.
					final double scale = iv.getImageScale();
					// --
					if (iv.getCImage() != null) {
						cViews++;
						// -
						if (scale < minCScale && scale > 0.01) {
							// Starting from 1.0 means the result never exceeds 1.0.
							minCScale = scale;
						}
					} else if (iv.getCTemplateImage() != null) {
						tViews++;
						// -
						if (scale < minTScale && scale > 0.01) {
							minTScale = scale;
						}
					}
				}
			}
		}
		// -----
		if (cViews > 1 || tViews > 0) {
			// Image views are only rescaled when there are at least two of them, and template
			// views likewise.
			for (ImageControl ic : m_ImageControls) {
				if (ic == null) {
					continue;
				}
				// -----
				ImageView iv = ic.getImageView();
				// -----
				if (iv != null) {
					if (iv.getImageType() == _imageType) {
						if (iv.getCImage() != null) {
							if (cViews > 1) {
								ic.setImageScale(minCScale);
							}
						} else {
							if (tViews > 1) {
								ic.setImageScale(minTScale);
							}
						}
					}
				}
			}
		}

		// Returns true when more than one image view, or any template view, of the given type was
		// found.
		return (cViews > 1 || tViews > 0);
	}

	public void resetDisplayImages() {
		for (ImageControl ic : m_ImageControls) {
			// --
			ImageView iv = ic.getImageView();
			// --
			if (iv != null) {
				iv.resetDisplayImage();
			}
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	public void frameMoved() {
		try {
			for (ImageControl ic : m_ImageControls) {
				ic.frameMoved();
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	public void unselectImageControls() {
		for (ImageControl ic : m_ImageControls) {
			ic.setSelected(false);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// clean up the controls before they are discarded
	private void cleanupImageControls() {
		// The loop sits inside the try, so an exception from one control's cleanUp skips the
		// controls after it.
		try {
			// -----
			for (ImageControl ic : m_ImageControls) {
				ic.cleanUp();
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}

	private void resizeImageControls() {
		// As with cleanup, a failing control skips the rest of the resize pass.
		try {
			// -----
			for (ImageControl ic : m_ImageControls) {
				ic.resizeContents();
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	public ImageControl findControlByImageId(int _imageID) {
		// Returns the first control whose visible view holds an image with this ID, or null. Other
		// stack layers are not searched.
		for (ImageControl ic : m_ImageControls) {
			ImageView iv = ic.getImageView();
			// --
			if (iv != null) {
				CImage cimage = iv.getCImage();
				if (cimage != null && cimage.getImageID() == _imageID) {
					return ic;
				}
			}
		}
		return null;
	}

	public ImageControl findControlByTemplateImage(CTemplateImage _ti) {
		// Compares template images by identity, so only the exact object held by a view matches.
		for (ImageControl ic : m_ImageControls) {
			ImageView iv = ic.getImageView();
			// --
			if (iv != null && iv.getCTemplateImage() == _ti) {
				return ic;
			}
		}
		return null;
	}

	public ImageControl findControlByRowAndCol(int _row, int _col) {
		// Uses the 1-based row and column given by createImageControl.
		for (ImageControl ic : m_ImageControls) {
			int row = ic.getRow();
			int col = ic.getCol();
			// --
			if (_row == row && _col == col) {
				return ic;
			}
		}
		return null;
	}

	/**
	 * Container for the row and column panels. The BoxLayout set here is replaced by a
	 * GridBagLayout in setImageLayout().
	 */
	protected class ImagePanel extends JPanel {
		// -----------------------------------------------------------------------------------------------------------------
		protected ImagePanel() {
			// Left and top alignment keep the panel anchored when a BoxLayout parent sizes it.
			super();
			// -----
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setAlignmentX(LEFT_ALIGNMENT);
			setAlignmentY(TOP_ALIGNMENT);
		}

		// -----------------------------------------------------------------------------------------------------------------
		public void paintComponent(Graphics g) {
			// The flag is cleared before scaling, so each setWeights call leads to at most one
			// scaling pass.
			if (m_ScalingNeeded) {
				m_ScalingNeeded = false;
				// retry since the control list may change while scaling
				int retries = 10;
				// --
				do {
					// Scaling for image type 3 is retried up to 10 times with 100 ms sleeps. Each
					// sleep blocks the thread that is painting, so a retry delays the paint.
					try {
						// -----
						setUniformScaling(3);
						retries = 0;
					} catch (Exception ex) {
						try {
							Thread.sleep(100);
						} catch (Exception ex2) {
						}
						// --
						retries--;
					}
				} while (retries > 0);
			}
			// -----
			super.paintComponent(g);
		}
	}

	// remembers the pressed ImageControl and hands the released one to setImageCtrlOnReleased()
	public class MoveListener implements MouseListener, MouseMotionListener {
		// -----------------------------------------------------------------------------------------------------------------
		private boolean showPopupIfRequested(ImageControl _comp, MouseEvent _me) {
			// Shows the control's popup only for a popup-trigger event. The event point is
			// translated into control coordinates by subtracting the control's bounds, its parent
			// panel's position and the image panel parent's bounds. Example: event (250,130),
			// control at (10,0) in a panel at (200,100), origin (20,20): the popup opens at
			// (20,10).
			if (_me.isPopupTrigger()) {
				Rectangle origin = m_ImagePanel.getParent().getBounds();
				Rectangle rc = _comp.getBounds();
				Container c = _comp.getParent();
				// -----
				rc.x += c.getX();
				rc.y += c.getY();
				// -----
				rc.x += origin.x;
				rc.y += origin.y;
				// -----
				_comp.showPopup(_me.getX() - rc.x, _me.getY() - rc.y);
				return true;
			}
			return false;
		}

		// -----------------------------------------------------------------------------------------------------------------
		// MouseListener
		public void mousePressed(MouseEvent _me) {
			// A left press on a control showing an image starts a drag. A press elsewhere clears
			// any earlier drag start, and other buttons may open the popup.
			final ImageControl ic = findControlAt(_me.getX(), _me.getY());
			// -----
			if (SwingUtilities.isLeftMouseButton(_me)) {
				if (ic != null && ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
					// The pressed control is remembered until the release, which
					// setImageCtrlOnReleased handles.
					m_ImageCtrlOnPressed = ic;
					m_ImagePanel.setCursor(MOVE_CURSOR);
				} else {
					m_ImageCtrlOnPressed = null;
				}
			} else {
				// check if this was a popup trigger
				if (ic != null) {
					// Popups are checked on both press and release because, depending on the
					// platform, isPopupTrigger is true on one of them or the other.
					showPopupIfRequested(ic, _me);
				}
			}
		}

		// -----------------------------------------------------------------------------------------------------------------
		public void mouseReleased(MouseEvent _me) {
			// The drop target may be null when the release is outside every control;
			// setImageCtrlOnReleased treats that as detaching the image from the frame.
			final ImageControl ic = findControlAt(_me.getX(), _me.getY());
			// --
			m_ImagePanel.setCursor(null);
			// -----
			if (SwingUtilities.isLeftMouseButton(_me)) {
				if (m_ImageCtrlOnPressed != null)// can be null if image is not shown here
				{
					// Only called when the press began on a control with an image.
					setImageCtrlOnReleased(ic);
				}
			} else {
				// check if this was a popup trigger
				if (ic != null) {
					showPopupIfRequested(ic, _me);
				}
			}
		}

		// -----------------------------------------------------------------------------------------------------------------
		public void mouseEntered(MouseEvent _me) {
		}

		// -----------------------------------------------------------------------------------------------------------------
		public void mouseExited(MouseEvent _me) {
		}

		// -----------------------------------------------------------------------------------------------------------------
		// MouseListener
		public void mouseClicked(MouseEvent _me) {
			// Click selection here applies only to controls that show a title panel: every other
			// view is deselected and its border redrawn, then the clicked view is selected.
			final ImageControl ic = findControlAt(_me.getX(), _me.getY());
			// -
			if (ic != null && ic.m_ShowTitlePanel) {
				ImageView iv = ic.getImageView();
				// --
				if (iv != null && !iv.isSelected()) {
					// Deselects every view first, so at most one view ends up selected.
					for (ImageControl ic2 : m_ImageControls) {
						// --
						if (ic2.getImageView() != null) {
							ic2.getImageView().setSelected(false);
							ic2.setBorder();
							ic2.repaint();
						}
					}
					if (iv != null && !iv.isSelected()) {
						iv.setSelected(true);
						ic.setBorder();
						ic.repaint();
					}
					// --
					setSelectedCtrl(ic);// wrapper
				}
			}
		}

		// -----------------------------------------------------------------------------------------------------------------
		// MouseMotionListener
		public void mouseDragged(MouseEvent _me) {
		}

		// -----------------------------------------------------------------------------------------------------------------
		public void mouseMoved(MouseEvent _me) {
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// helper
	public class MultiSelectionListener extends MouseAdapter {
		// -----------------------------------------------------------------------------------------------------------------
		public void mouseReleased(MouseEvent _me) {
			// Prints each mouse listener registered on the source panel, then handles a popup
			// trigger.
			if(_me.getSource() instanceof JPanel){
				for(MouseListener l :((JPanel)_me.getSource()).getMouseListeners()){
					System.out.println("LISTENER:"+l+":"+l.getClass().getName());
				}
			} 
			// check if this was a popup trigger
			if (_me.isPopupTrigger()) {
				// A popup trigger over a control holding an image is passed to the overview
				// listener in screen coordinates.
				final ImageControl ic = findControlAt(_me.getX(), _me.getY());
				ImageView iv = null;
				CDecodedImage image = null;
				if (ic != null) {
					if (ic.hasImage()) {
						iv = ic.getImageView();
						// -
						image = iv.getViewImage();
						// -
						if (image != null) {
							// Screen position is the event point plus the source component's
							// screen location.
							Point origin = ((Component) _me.getSource()).getLocationOnScreen();
							// --
							if (m_ImgOverviewListener != null) {
								m_ImgOverviewListener.imageRightClicked(image, _me.getX() + origin.x, _me.getY()
										+ origin.y);
							}
						}
					}
				}
			}
		}

		public void mouseClicked(MouseEvent _me) {
			// Swing first delivers a click with count 1 and then one with count 2, so a double
			// click toggles the selection once before the double-click handler runs.
			if (_me.getClickCount() == 2) {
				final ImageControl ic = findControlAt(_me.getX(), _me.getY());
				ImageView iv = null;
				CDecodedImage image = null;
				if (ic != null) {
					if (ic.hasImage()) {
						iv = ic.getImageView();
						// -
						image = iv.getViewImage();
					}
				}
				// -----
				if (m_ImgOverviewListener != null && image != null) {
					m_ImgOverviewListener.imageDblClicked(image);
				}
			} else {
				// Single clicks toggle the selection under the pointer and tell the overview
				// listener afterwards.
				toggleSelection(_me.getX(), _me.getY());
				// --
				if (m_ImgOverviewListener != null) {
					m_ImgOverviewListener.selectionChanged();
				}
			}
		}
	}

	// wrapper
	protected ImageControl findControlAt(int _x, int _y) {
		// Hit test using the same offsets as showPopupIfRequested, here taken from the image
		// panel's grandparent bounds. Returns the first control whose translated bounds contain
		// the point, or null when none does.
		Rectangle rc2 = new Rectangle();
		// --
		Rectangle origin = m_ImagePanel.getParent().getParent().getBounds();
		if (origin.x == 0) {
			origin.x = 0;
			origin.y = 0;
		}
		// -----
		ImageControl ic = null;
		Iterator<ImageControl> iterator = m_ImageControls.iterator();
		// The loop stops at the first hit, because ic stays non-null only when the point lies
		// inside that control.
		while (iterator.hasNext() && ic == null) {
			ic = iterator.next();
			// -
			ic.getBounds(rc2);
			// --
			Container c = ic.getParent();
			rc2.x += c.getX();
			rc2.y += c.getY();
			// -----
			rc2.x += origin.x;
			rc2.y += origin.y;
			// -
			if (rc2.contains(_x, _y) == false) {
				ic = null;
			}
		}
		// -----
		return ic;
	}

	// -----------------------------------------------------------------------------------------------------------------
	protected void toggleSelection(int _x, int _y) {
		// Void cells cannot be selected. m_LastSelectedCtrl follows the toggled control and
		// becomes null when it was deselected.
		final ImageControl ic = findControlAt(_x, _y);
		// --
		if (ic != null && !ic.isVoid()) {
			ic.toggleSelection();
			// -----
			if (ic.isSelected()) {
				m_LastSelectedCtrl = ic;
			} else {
				m_LastSelectedCtrl = null;
			}
			// -----
			repaintFrame();
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	public void zoomOneToOne() {
		// Sets every control to actual-size zoom, then repaints once.
		for (ImageControl ic : m_ImageControls) {
			ic.zoomActual();
		}
		repaintFrame();
	}
	
	public MoveListener getMoveListener(){
	    return null;
	}
	
	/**
	 * Returns the current value and then counts down: the first call gives -1, the next -2, and so
	 * on.
	 */
	public int getROI_ID() {
		// ids are handed out downwards from -1
		return m_ROIcounter--;
	}
}
