package belsatec.ui;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.res.RxText;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

////////////////////////////////////////////////////////////////////////////////
//
//			class ImageControl
//
////////////////////////////////////////////////////////////////////////////////

public class ImageControl extends JPanel implements //
		IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener
{
	private static Cursor m_DrawingCursor;
	private static final Cursor m_SelectionCursor = ResImg.getCursor("c_select_object.gif");

	protected boolean m_AllowIPoperations = true;
	protected boolean m_RefreshMainFrame = false;
	protected ImageView m_ImageView;
	private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();
	protected ImagePanel m_ImagePanel;
	private JPanel m_IpToolBarPanel;
	protected JPopupMenu m_PopupMenu;

	protected JButton m_ButtonUndo;
	protected JButton m_ButtonRedo;
	protected JToggleButton m_ButtonPseudoColors;
	protected JToggleButton m_ButtonOptimizeContrast;

	private LinkedList<AbstractButton> m_Buttons;

	public OverviewDlg m_OverviewDlg;
	public boolean m_ShowTitlePanel;

	private int m_X, m_Y;
	public MultiImageFrame m_Parent;

	private JScrollBar m_StackScrollBar;

	private ImageControlHandler m_ImageControlHandler;

	

	
	protected void createPopupMenu()
	{
		m_PopupMenu = new JPopupMenu();

		//
		// Image Properties
		//

		AbstractAction  showPropertiesAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				showProperties();
			}
		};

		JMenuItem menuitem = new JMenuItem(ResImg.TIP_IMAGE_PROPERTIES);
		menuitem.addActionListener(showPropertiesAction);

		m_PopupMenu.add(menuitem);

		//
		// Image Alignments
		//

		AbstractAction  setAlignmentsAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				setAlignments();
			}
		};

		menuitem = new JMenuItem(ResImg.L_ALIGNMENTS);
		menuitem.addActionListener(setAlignmentsAction);

		m_PopupMenu.add(menuitem);

		//
		// Copy to Clipboard
		//

		AbstractAction copyImageAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				copyToClipboard();
			}
		};

		JMenuItem copyItem = new JMenuItem (ResImg.L_COPY_TO_CLIPBOARD);
		copyItem.addActionListener(copyImageAction);

		m_PopupMenu.addSeparator();
		m_PopupMenu.add(copyItem);

		//
		// Move Image
		//

		AbstractAction moveImageAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				moveImage();
			}
		};

		JMenuItem moveItem = new JMenuItem (ResImg.L_MOVE_IMAGE);
		moveItem.addActionListener(moveImageAction);

		m_PopupMenu.addSeparator();
		m_PopupMenu.add(moveItem);

		//
		// Assign Photo
		//

		AbstractAction assignPhotoAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				assignPhoto();
			}
		};

		JMenuItem assignPhotoItem = new JMenuItem (ResImg.L_ASSIGN_PHOTO);
		assignPhotoItem.addActionListener(assignPhotoAction);


		m_PopupMenu.addSeparator();
		m_PopupMenu.add(assignPhotoItem);

		//
		// Separator
		//
		m_PopupMenu.addSeparator();

		//
		// Inactivate Image
		//
		m_PopupMenu.addSeparator();

		AbstractAction inactivateImageAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				inactivateImage();
			}
		};

		ImageIcon icon = ResImg.loadIcon("icon_delete.png");
		JMenuItem inactivateItem = new JMenuItem (RxText.L_INACTIVATE,icon);
		inactivateItem.addActionListener(inactivateImageAction);
		m_PopupMenu.add(inactivateItem);


		//
		// Separator
		//
		m_PopupMenu.addSeparator();

		//
		// Delete Image (the item is created but not added to the menu)
		//

		AbstractAction deleteImageAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				deleteImage();
			}
		};

		// This item is built but never added to the popup menu.
		JMenuItem deleteImageItem = new JMenuItem (RxText.L_DELETE,icon);
		deleteImageItem.addActionListener(deleteImageAction);
	}

	
	public void copyToClipboard()
	{
		// 8-bit images are converted to ARGB and deeper images are copied, so the overlay is drawn
		// on a copy rather than on the view's own screen image.
		if   (m_ImageView != null && m_ImageView.getScreenImage() != null)
		{
			BufferedImage image = m_ImageView.getScreenImage();
			BufferedImage image2 = null;
			int bits = ImageTools.getBitDepth(image);

			if   (bits == 8)
			{
				image2 = new BufferedImage (image.getWidth(),
						image.getHeight(),BufferedImage.TYPE_INT_ARGB);		// set it the same size fo the original image

				ImageTools.convertBW8toColor ( image,image2);
			}
			else if   (bits <= 16)
				return;
			else
			{
				image2 = ImageTools.createCompatibleImage(image);
				ImageTools.copyImageData( image,image2, bits);
			}

			Graphics2D g = image2.createGraphics();

			// The overlay is painted onto the converted copy, so the view image itself never
			// receives the annotations.
			m_ImageView.paintImage(g, null, true,true);

			if   (image2 != null)
				new ClipBoardProcessor(image2);
		}
	}
	
	public BufferedImage getSmileDesignImage ( )
	{
		ImageControl imageControl = this;
		ImageView imageView = imageControl.getImageView();
		
		if (imageView==null || imageView.getViewImage() == null || m_ImageControlHandler == null) return null;
		
		CDecodedImage orgCDecodedImage = imageControl.getImageView().getViewImage();
		CDecodedImage cDecodedImage = new CDecodedImage(orgCDecodedImage.getCImage());
		
		BufferedImage imageResult = orgCDecodedImage.getProcessedImage();
		// Falls back to the display image when no processed image exists yet, so sizes always come
		// from an actual bitmap.
		if (imageResult == null) imageResult = orgCDecodedImage.getDisplayImage(true);
		
		Rectangle rcControl = new Rectangle(0,0, imageResult.getWidth(), imageResult.getHeight());
		BufferedImage image = new BufferedImage(imageResult.getWidth(), imageResult.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2D = image.createGraphics();
		// A separate view renders the image at scale 1.0, so the on-screen view's zoom and offset
		// are not disturbed.
		ImageView imageViewSave = new ImageView(orgCDecodedImage);
		Rectangle rcImageContainerSave = imageView.getViewSize();
		Point ptOffSetSave = imageView.getOffset();
		double scaleFactorSave = getZoomFactor();

		g2D.setClip(0, 0, imageResult.getWidth(), imageResult.getHeight());
		IImageControlPaintListener.ImageControlPaintData data = new IImageControlPaintListener.ImageControlPaintData(g2D, rcControl, 1.0);
		
		imageViewSave.setShowAnnotationsMode(imageView.getShowAnnotationsMode());
		imageViewSave.setShowMeasurementsMode(imageView.getShowMeasurementsMode());
		imageViewSave.setImageScale(1.0);
		imageViewSave.setIsPrinting(false);
		imageViewSave.paintImage(g2D, null,true); 
		// The paint data reports the on-screen zoom, not 1.0, so the handler can size its overlay
		// to match what the user sees.
		data.scale = imageView.getZoomFactor();
		
		m_ImageControlHandler.imageContolPaint(data);
        g2D.dispose();
        
        int x = 0;
        int y = 0;
        int width;
        int height;
        
        // A negative offset means the view is panned so the image's left or top edge is off
        // screen; dividing by the zoom turns screen pixels into image pixels. With offset -300 and
        // zoom 2.0, cropping starts at image column 150.
        if (ptOffSetSave.x < 0)
        {
        	x = (int)(-ptOffSetSave.x / scaleFactorSave);
        }
        if (ptOffSetSave.y < 0)
        {
        	y = (int)(-ptOffSetSave.y / scaleFactorSave);
        }
        
        // The visible container size is also converted to image pixels, so a 1000x800 view at zoom
        // 2.0 yields a 500x400 crop.
        width = (int)(rcImageContainerSave.width / scaleFactorSave);
        height = (int)(rcImageContainerSave.height / scaleFactorSave);
        
        // Clamp the crop so getSubimage never reaches past the right or bottom edge of the
        // rendered image, which would throw.
        if (x + width > imageResult.getWidth())
        {
        	width = imageResult.getWidth() - x;
        }
        if (y + height > imageResult.getHeight())
        {
        	height = imageResult.getHeight() - y;
        }
        
        // The result is only the part of the image that was visible in the view, taken from a
        // full-resolution render with the overlay.
        BufferedImage image2 = image.getSubimage(x, y, width, height);
        
        cDecodedImage.setImage(image2);
        cDecodedImage.setDisplayImage(image2);
        cDecodedImage.setProcessedImage(image2);
        BufferedImage bInage = cDecodedImage.getDisplayImage(false); 
        return bInage;
	}
	
	public void copyToClipboardSmileDesign()
	{
		BufferedImage bInage = getSmileDesignImage();
		if (bInage != null)
			new ClipBoardProcessor(bInage);
	}
	
	public BufferedImage getSnapshot()
	{
		BufferedImage image2 = null;
		
		if   (m_ImageView != null && m_ImageView.getScreenImage() != null)
		{
			BufferedImage image = m_ImageView.getScreenImage();
			int bits = ImageTools.getBitDepth(image);
			
			if   (bits == 8)
			{
				image2 = new BufferedImage (image.getWidth(),
						image.getHeight(),BufferedImage.TYPE_INT_ARGB);		// set it the same size fo the original image
			
				ImageTools.convertBW8toColor ( image,image2);
			}
			else if   (bits > 16)
			{    
				image2 = ImageTools.createCompatibleImage(image);     
				ImageTools.copyImageData( image,image2, bits);
			}
			
			if   (image2 != null)
			{
				// Unlike copyToClipboard, the snapshot paints the whole panel, controls included,
				// onto the converted image. Images between 9 and 16 bits yield null.
				Graphics2D g = image2.createGraphics();
				paint(g);
				g.dispose();
			}
			
		}
		
		return image2;
	}

	private void updateUndoRedoStatus()
	{
		if   (m_ImageView != null)
		{
			CDecodedImage image;

			if   (m_ShowTitlePanel && (image = m_ImageView.getViewImage()) != null)
			{
				CImageOp undoIP = image.getLastUndoable();
				CImageOp redoIP = image.getLastRedoable();

				updateUndoRedoStatus (m_ButtonUndo, undoIP, ResImg.TIP_EDIT_UNDO);
				updateUndoRedoStatus (m_ButtonRedo, redoIP, ResImg.TIP_EDIT_REDO);

				// While optimize contrast is on, an empty undo list means the image is back to its
				// original state, so the contrast and pseudocolor modes are reset.
				if   (image.isOptimizeContrast())
				{
					updateOpState (undoIP == null);
				}		
			}
		}

		if   (m_OverviewDlg != null && m_OverviewDlg.isVisible())
		{
			m_OverviewDlg.refreshImage();
			m_OverviewDlg.repaint();
		}
	}

	private void updateUndoRedoStatus (JButton rxbUndoRedo,CImageOp imImageOperation,String buttonToolTip)
	{
		if   (rxbUndoRedo == null)
			return;

		rxbUndoRedo.setEnabled (imImageOperation != null);

		if   (imImageOperation == null)
		{
			rxbUndoRedo.setToolTipText (buttonToolTip);

			return;
		}

		String   strOperation;
		int      iOpCode = imImageOperation.getOperationCode();

		// Maps an operation code to a tooltip label; unknown codes leave only the plain Undo or
		// Redo text followed by a space.
		if   (iOpCode == 2)
			strOperation = ResImg.L_ADJUST_LEVELS;
		else if   (iOpCode == 1)
			strOperation = ResImg.L_ADJUST_CONTRAST;
		else if   (iOpCode == 4)
			strOperation = ResImg.TIP_PROCESS_INVERT;
		else if   (iOpCode == 6)
			strOperation = ResImg.TIP_PROCESS_LOWPASS;
		else if   (iOpCode == 9)
			strOperation = ResImg.TIP_PROCESS_UNSHARP_MASK;
		else if   (iOpCode == 8)
			strOperation = ResImg.TIP_PROCESS_MEDIAN;
		else if   (iOpCode == 10)
			strOperation = ResImg.TIP_PROCESS_OPT_CONTRAST;
		else if   (iOpCode == 12)
			strOperation = ResImg.TIP_PROCESS_CEPH_FILTER;
		else if   (iOpCode == 13)
			strOperation = ResImg.TIP_LOCAL_CONTRAST;
		else
			strOperation = "";

		rxbUndoRedo.setToolTipText ((buttonToolTip + " " + strOperation));
	}

	private void updateOpState (boolean bNoUndoable)
	{
		// Clears the reference point and both toggle buttons before switching the modes off, so
		// the buttons agree with the image state.
		if   (bNoUndoable)
		{
			m_ImageView.setOptimizeContrastLastPoint (null);

			if   (m_ButtonOptimizeContrast != null)
				m_ButtonOptimizeContrast.setSelected (false);
			if   (m_ButtonPseudoColors != null)
				m_ButtonPseudoColors.setSelected (false);

			optimizeContrast (false);
			setOptContrastMode (false,false);
			showPseudocolors (false);
		}
		else
		{
			CDecodedImage image = m_ImageView.getViewImage();

			if   (image != null)
				setOptContrastMode (image.isOptimizeContrast(),true);
		}
	}

	@Override
	public void repaintFrame()
	{
		repaintFrame(true);
	}
	
	public void repaintFrame(boolean bRefreshImage)
	{
		// Rebuilds the screen image before repainting; pass false when only the overlay changed to
		// skip that work.
		if   (bRefreshImage && m_ImageView != null)
			m_ImageView.updateScreenImage();

		// When hosted in a frame, the whole frame repaints so that neighbouring views stay in
		// step.
		if   (m_Parent != null)
		{
			m_Parent.repaintFrame();
		}
		else
			repaint();
	}

	private void updateOverview()
	{
		// Repainting is queued on the event thread so callers on other threads never touch the
		// overview panel directly.
		if   (m_OverviewDlg != null)
			SwingUtilities.invokeLater (
					new Runnable()
					{
						public void run()
						{
							m_OverviewDlg.getInnerPanel().repaint();
						}
					}
					);
	}

	public void setImageControlHandler ( ImageControlHandler imageControlHandler)
	{
		m_ImageControlHandler = imageControlHandler;
	}

	public boolean mousePressedControls(MouseEvent e)
	{
		boolean bProcessed = true;

		if   (m_ImageView!= null && m_ImageControlHandler != null)
		{
			m_ImageControlHandler.processMouseEvent(e);
		}

		return(bProcessed);
	}

	/**
	 * Handler drawing runs in image coordinates: translate by the pan offset, then scale by the
	 * zoom. The graphics transform, composite and clip are saved first and restored afterwards, so
	 * later painting is unaffected.
	 */
	public void paintControls(Graphics2D g, Rectangle rcControl)
	{
		if   (m_ImageView != null && m_Parent != null && m_ImageControlHandler != null)
		{
			g.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			Shape shpClip1 = g.getClip();	
			IImageControlPaintListener.ImageControlPaintData data;
            Rectangle rcImageContainer = m_ImageView.getScreenImageSize();
            double scaleFactor = getZoomFactor();
            scaleFactor = getZoomFactor();
			Point ptOffSet = m_ImageView.getOffset();
            int moveX = m_X - ptOffSet.x;
            int moveY = m_Y - ptOffSet.y;

            getBounds().intersection(m_Parent.getMainPanel().getBounds()); 
            AffineTransform transform = g.getTransform();
            Composite comp = g.getComposite();
            
            AffineTransform at = AffineTransform.getTranslateInstance(ptOffSet.x, ptOffSet.y);
            at.scale( scaleFactor, scaleFactor);
            g.transform(at);
            
            {
                data = new IImageControlPaintListener.ImageControlPaintData(g, rcImageContainer, scaleFactor);
            }

            m_ImageControlHandler.imageContolPaint(data);
          
            g.setComposite(comp);
            g.setTransform(transform);
            g.setClip(shpClip1);
		}
	}

	public void setRefreshMainFrame (boolean bRefreshMainFrame)
	{
		m_RefreshMainFrame = bRefreshMainFrame;
	}

	public void setAllowIPoperations (boolean bAllow)
	{
		m_AllowIPoperations = bAllow;
	}

	public boolean getAllowIPoperations()
	{
		return(m_AllowIPoperations);
	}

	public void setIpToolBarVisible(boolean bVisible)
	{
		if   (m_ShowTitlePanel)
			m_IpToolBarPanel.setVisible(bVisible);

		if   (m_StackScrollBar != null)
		{
			if   (bVisible)
			{
				// A smart pan image hides the stack scroll bar while the toolbar shows; any
				// failure while checking leaves the bar as it is.
				try {
					if   (m_ImageView != null
							&& m_ImageView.getViewImage() != null
							&& m_ImageView.getViewImage().getCImage().isSmartPanImage())	// smart pan
					{
						m_StackScrollBar.setEnabled(false);
						m_StackScrollBar.setVisible(false);
					}
				}
				catch (Exception e)		{ ; }
			}
			else	
			{
				m_StackScrollBar.setEnabled(true);

				// The scroll bar is shown again only when there is more than one view to scroll
				// through.
				if   (m_ImageViewStack != null && m_ImageViewStack.size() > 1)
					m_StackScrollBar.setVisible(true);
			}
		}

		// Every view in the stack is resized, not only the current one, so switching views later
		// shows the right layout.
		if   (m_ImageViewStack != null && !m_ImageViewStack.isEmpty())
		{
			Iterator<ImageView> iter = m_ImageViewStack.iterator();
			ImageView orgImageView;

			while (iter.hasNext())
				(orgImageView = iter.next()).resized(true,false);
		}
		else  if   (m_ImageView != null)
			m_ImageView.resized(true,false);

		revalidate();
		repaintFrame();
	}

	public void setStackScrollBarVisible (boolean bVisible)
	{
		if   (m_StackScrollBar != null)
			m_StackScrollBar.setVisible(bVisible);

		if   (m_ImageViewStack != null && !m_ImageViewStack.isEmpty())
		{
			Iterator<ImageView> iter = m_ImageViewStack.iterator();
			ImageView orgImageView;

			while (iter.hasNext())
				(orgImageView = iter.next()).resized(true,false);
		}
		else  if   (m_ImageView != null)
			m_ImageView.resized(true,false);

		revalidate();
		repaintFrame();
	}

	public double getZoomFactor()
	{	
		double dFactor = 1.0;
		
		if   (m_ImageView != null)
			dFactor = m_ImageView.getZoomFactor();

		return(dFactor);
	}
	


	public void unselectAllButtons()
	{
		// doClick fires each selected button's action, so its mode switches off just as if the
		// user had clicked it.
		for (AbstractButton button : m_Buttons)
		{
			if   (button.isSelected())
			{
				System.out.println ("ImageControl::unselectAllButtons: " + button.getText());
				button.doClick();
			}
		}
	}

	private PickColorListener m_PickColorListener;

	public void onPickColorMode (boolean bOn,ActionListener listener)
	{
		if   (bOn)
		{
			// The listener is built on first use and re-registered afterwards; it keeps the image
			// view it was created with.
			if   (m_PickColorListener == null)
			{
				System.out.println ("PickColor created, on");
				m_PickColorListener = new PickColorListener(m_ImagePanel,m_ImageView,m_DrawingCursor,m_ImageControlHandler);
				m_PickColorListener.setListener (listener);
			}
			else
			{
				System.out.println ("PickColor on");
				m_PickColorListener.register();
			}
		}
		else if   (m_PickColorListener != null)
		{
			System.out.println ("PickColor off");
			m_PickColorListener.unregister();
		}
	}

	private CloneBrushListener m_CloneBrushListener;

	public void onCloneBrushMode (boolean bOn,ActionListener listener)
	{
		if   (bOn)
		{
			if   (m_CloneBrushListener == null)
			{
				System.out.println ("CloneBrush created, on");
				m_CloneBrushListener = new CloneBrushListener(m_ImagePanel,m_ImageView,m_DrawingCursor, m_ImageControlHandler);
			}
			else
			{
				System.out.println ("CloneBrush on");
				m_CloneBrushListener.register(m_ImageView, m_ImageControlHandler);
			}
			
			// The action listener is replaced on every activation, unlike in pick color mode,
			// where it is set only at creation.
			m_CloneBrushListener.setListener (listener);
		}
		else if   (m_CloneBrushListener != null)
		{
			System.out.println ("CloneBrush off");
			m_CloneBrushListener.unregister();
		}
	}
	
	private final class OptContrastListener extends ImgListener
	{
		private boolean bStateInImage = false;
		
		@Override
		public void mouseEntered(MouseEvent e)
		{
		  Point point = e.getPoint();
            if   (m_ImagePanel != null) 
        	{ 
          	  if   (m_ImageView.pointInImage(point.x, point.y))
          	  {
          		 m_ImagePanel.setCursor(m_SelectionCursor);
          	  }
        	}
            else
            {                		
            	m_ImagePanel.setCursor(null);
            }
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
            Point point = e.getPoint();

            m_ImagePanel.setCursor(null);
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			if   (SwingUtilities.isLeftMouseButton (e))
			{			
				Point point = e.getPoint();
				if  (m_ImageView  != null) 
            	{ 
              	  if   (m_ImageView.pointInImage(point.x, point.y))
              	  {
              		  
              		Point ptOffset = m_ImageView.getOffset();
        			Point pt1 = new Point (point.x-ptOffset.x,point.y-ptOffset.y);
        			
        			// Screen point relative to the image origin, divided by the zoom, gives image
        			// pixels. A click at 250 with offset 50 and zoom 2.0 lands on pixel 100.
        			pt1.x = (int)((double)pt1.x / m_ImageView.getZoomFactor());
                    pt1.y = (int)((double)pt1.y / m_ImageView.getZoomFactor());
                    
              		m_ImagePanel.setCursor(m_SelectionCursor);
              		
              		optimizeContrastUpdateRefPoint(pt1);
              	  }
              	  else
              	  {
              		m_ImagePanel.setCursor(null);
              	  }
            	}
                else
                {                		
                	System.out.printf("OptContrastListener mouseClicked - m_ImageView is null");
                } 				
			}
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
			if  (m_ImageView  != null)
			{
				Point point = e.getPoint();
				boolean bNewStateInImage = m_ImageView.pointInImage(point.x, point.y);
				 
				// The cursor changes only when the pointer crosses the image border, not on every
				// move.
				if   (bStateInImage != bNewStateInImage)			// state has changed - leaving image or returning inside image
				{
					// Assignment inside the condition records the new state and tests it in a
					// single step.
					if   ((bStateInImage = bNewStateInImage))
					{
						System.out.printf("OptContrastListener  mouseMoved inside (%d, %d):\n",e.getX(),e.getY());
						m_ImagePanel.setCursor(m_SelectionCursor);
					}
					else
					{
						System.out.printf("OptContrastListener  mouseMoved outside (%d, %d):\n",e.getX(),e.getY());
						m_ImagePanel.setCursor(null);
					}
				}
			}
		}
	}
}
