/*
 * A modal editor for the images of one CTemplate. The dialog owns a TemplateFrame, which is a
 * MultiImageFrame with one ImageControl per layout cell, and it works on the list returned by
 * getCTemplateImages. A layout change and a double-click on a cell are the two ways to edit. Both
 * end in changeImageLayout, which fills empty cells with new images, gives status 3 to images that
 * have no control, and can renumber the send and exposure orders. OK closes the dialog only when
 * every image has a non-zero image type.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import belsatec.ui.LayoutChooserDlg;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.tools.StrTools;

import sellemex.tools.ImageView;
import sellemex.types.CImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImageLayout;
import sellemex.typesg.TemplateImage;

public class TemplateEditorDlg extends RxDialog
{
	private static final Point PT_MIN = new Point(5,5);
	private static final Point PT_MAX = new Point(1019,763);
	
	private LinkedList<CTemplateImage> m_CTemplateImages;
	private CTemplate m_CTemplate;
	private TemplateFrame m_TemplateFrame;
	private Frame m_Owner;
	private int m_nCurrentExpOrderPos = 0;
	private int m_nMaxExpOrder;
	private int m_nDeltaNewImage = PT_MIN.x;
	private int m_x0 = 0; 
	private int m_y0 = 0;
	private int m_prevX;
	private int m_prevY;
	private CTemplateImage m_selectedImage = null;
	private boolean m_bSelectedOnDown = false;
	private IRxApplication m_App;
	
	
	/**
	 * create_GUI must run before setTemplateLayout because it builds m_TemplateFrame.
	 * m_CTemplateImages is assigned first because the frame's layout code adds to that list and
	 * scans it.
	 */
	public TemplateEditorDlg(IRxApplication a_App, Frame a_Owner, CTemplate a_CTemplate)
	{
		super(a_Owner, AdmText.L_TEMPLATE_EDITOR, true, true);
		
		m_Owner = a_Owner;
		m_App = a_App;
		m_CTemplate = a_CTemplate;
		m_CTemplateImages = m_CTemplate.getCTemplateImages();
		
		create_GUI();
		
		m_TemplateFrame.setTemplateLayout(m_CTemplate);
		
		setLocationRelativeTo(a_Owner);
	}
	
	
	/**
	 * Each axis is sized on its own: 1024x768 by default, 800 wide in small X mode and 600 high in
	 * small Y mode. Small X alone gives 800x768. The root sits inside two nested empty panels,
	 * with a vertical filler above it and the button row below.
	 */
	private void create_GUI()
	{
		m_TemplateFrame = new TemplateFrame();
		JComponent xRoot = m_TemplateFrame.getMainPanel();
		
		int nW = 1024;
		if (m_App.isInSmallXMode())
			nW = 800;
		int nH = 768;
		if (m_App.isInSmallYMode())
			nH = 600;
		
		Dimension d = new Dimension(nW,nH);
		LayoutTools.setComponentSize(xRoot, nW, nH);
		
		xRoot.setBorder(BorderFactory.createEtchedBorder());
		
		JPanel xEmptyPanel = PanelFactory.createEmptyPanel(0);
		JPanel xEmptyPanel2 = PanelFactory.createEmptyPanel(0);
		xEmptyPanel2.add(xRoot);
		xEmptyPanel.add(xEmptyPanel2);
		
		getContentPane().add(PanelFactory.createFillerY());
		getContentPane().add(xEmptyPanel);
		addButtonPanel();		
		
		pack();
		
		//we must after the pack set weights in correct way 
		m_TemplateFrame.setWeights();
	}

	
	/**
	 * createOkCancelButtons has to run first, because the array reads m_ButtonOK and
	 * m_ButtonCancel. The two null entries go to createButtonPanel unchanged, between the layout
	 * button and OK/Cancel.
	 */
	private final void addButtonPanel()
	{
		
		JButton xLayoutButton = new JButton(new AbstractAction(ResImg.L_LAYOUT)
				{

					public void actionPerformed(ActionEvent e)
					{
						onSelectLayout();

					}

				});

		createOkCancelButtons();
		
		add(PanelFactory.createButtonPanel(
				new JComponent[] {xLayoutButton, null, null, m_ButtonOK, m_ButtonCancel}
		));
		
	}
	
	
	/**
	 * Builds a vertical panel with a shortened, left-aligned layout button and a 20-pixel gap
	 * under it. The button runs the same onSelectLayout as the main layout button.
	 */
	private final JPanel createImageButtonPanel()
	{
		JPanel xPanel = PanelFactory.createEmptyPanel(1);
		
		JButton xLayoutButton = new JButton(new AbstractAction(StrTools.getSmallString(ResImg.L_LAYOUT))
			{

				public void actionPerformed(ActionEvent e)
				{
					onSelectLayout();

				}

			});
		
		xLayoutButton.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		xLayoutButton.setHorizontalAlignment(SwingConstants.LEFT);
		
		xPanel.add(xLayoutButton);
		xPanel.add(Box.createRigidArea(new Dimension(0,20)));
		
		return xPanel;	
	}

	/**
	 * The check stops at the first image whose type is 0. It shows the message and returns, so the
	 * dialog stays open until the user has given every image a type.
	 */
	protected final void onOK()
	{
		// check all images for imageType != 0  -> they must have type
		for (CTemplateImage xImage: m_CTemplateImages) {
			if (xImage.getImageType() == 0) {
				JOptionPane.showMessageDialog(m_Owner, AdmText.M_SET_IMAGE_TYPES, getTitle(), JOptionPane.INFORMATION_MESSAGE);
				return;
			}
		}
		dispose();
	}
	
	protected int getHelpCode()
	{
		return 410;
	}

	protected final void onCancel()
	{
		dispose();
	}

	
	/**
	 * The chooser starts from the frame's current layout. Only OK with a non-null selection
	 * changes anything: the template's layout type is stored, the controls are rebuilt with orders
	 * renumbered, and the weights are recomputed. Any Throwable from these steps is printed to
	 * standard output and is not rethrown.
	 */
	private void onSelectLayout()
	{
		ImageLayout xViewLayout = m_TemplateFrame.getCurrentLayout();

		LayoutChooserDlg dlg = new LayoutChooserDlg(m_Owner, xViewLayout);
		dlg.setVisible(true);

		if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
			try
			{
				xViewLayout = dlg.getSelectedLayout();
				if (xViewLayout != null) {
					m_CTemplate.getTemplate().setLayoutType(xViewLayout.getLayoutType());
					m_TemplateFrame.changeImageLayout(xViewLayout, true);
					m_TemplateFrame.setWeights();
					repaint();

				}
			}
			catch (Throwable t)
			{
				System.out.println(t);
			}
		}//if JOptionPane.OK_OPTION

	}//OnSelectLayout()
	
	/**
	 * The exposure order and void flag are captured before the parameter dialog opens and compared
	 * after setVisible returns. The list size is passed as the maximum order the dialog's fields
	 * accept.
	 */
	private void editTemplateImage(Component a_Comp, CTemplateImage a_CTemplateImage)
	{
		TemplateParamDlg xDlg = new TemplateParamDlg(this, 
				a_Comp, a_CTemplateImage, m_CTemplateImages.size());
	
		int nExpOrder = a_CTemplateImage.getExposureOrder();
		boolean bIsVoid = a_CTemplateImage.isVoid();
		
		xDlg.setVisible(true);
		
		int nNewExpOrder = a_CTemplateImage.getExposureOrder();
		
		// Orders are swapped to keep them distinct. If the image moved from order 2 to 4, the
		// first other image that holds 4 gets 2. The break means only one image is changed.
		if (nExpOrder != nNewExpOrder)
		{
			for (Iterator iter = m_CTemplateImages.iterator(); iter.hasNext();)
			{
				CTemplateImage xImage = (CTemplateImage)iter.next();
				if (xImage != a_CTemplateImage)
				{
					if (xImage.getExposureOrder() == nNewExpOrder)
					{
						xImage.setExposureOrder(nExpOrder);
						break;
					}//if
				}//if
			}//for all images
		}//if
		
		ImageLayout xImageLayout = m_TemplateFrame.getCurrentLayout();
		
		boolean bUpdateOrders = false;
		
		// A full renumbering is needed only when the void flag flipped, because setExpOrders skips
		// void images. Otherwise the controls are rebuilt and the edited orders stay as set.
		if (bIsVoid != a_CTemplateImage.isVoid())
			bUpdateOrders = true;
		
		m_TemplateFrame.changeImageLayout(xImageLayout, bUpdateOrders);//redistribute images & set orders
		
		//forces new images (with black window) to show on screen
		m_TemplateFrame.zoomOneToOne();
					
		repaint();
		
		m_TemplateFrame.setWeights();
		repaint();
	}
	
	/**
	 * Stores the largest exposure order in m_nMaxExpOrder. For an empty list, or one whose orders
	 * are all 0 or less, the result is 0.
	 */
	private void getMaxExpOrder()
	{
		m_nMaxExpOrder = 0;
		for (Iterator iter = m_CTemplateImages.iterator(); iter.hasNext();)
		{
			CTemplateImage xImage = (CTemplateImage)iter.next();
			int nOrder = xImage.getExposureOrder();
			m_nMaxExpOrder = Math.max(m_nMaxExpOrder, nOrder);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	
	private class TemplateFrame extends MultiImageFrame
	{
		/**
		 * One EditListener gets both the button events and the motion events of the image panel,
		 * so they share the press coordinates kept in the dialog's fields.
		 */
		public TemplateFrame()
		{
			super(m_Owner, null);
			m_SetBorders = true;
			EditListener xListener = new EditListener();
			m_ImagePanel.addMouseListener(xListener);
			m_ImagePanel.addMouseMotionListener(xListener);
		}
		
		/**
		 * Runs in three passes, in a set order. The layout is applied and the existing images are
		 * assigned to controls. Each control still empty gets a new TemplateImage, with its column
		 * as X, its row as Y and TYPE_INTRA as type, and that image is added to m_CTemplateImages.
		 * The list is then scanned, and any image with no control gets status 3. New images are
		 * added before that scan, so they are found and keep their status.
		 */
		public void changeImageLayout(ImageLayout a_Layout, boolean a_bUpdateOrders)
		{
			super.setImageLayout(a_Layout, false);
			super.setTemplateImagesToControls();
			
			for (ImageControl xControl: m_ImageControls)
			{
				int col = xControl.getCol();
				int row = xControl.getRow();
				if (xControl.hasTemplateImage(false) == false)
				{
					//create new CTemplateImage and put it to the window
					TemplateImage xTempImg = new TemplateImage();
					xTempImg.setX(col);
					xTempImg.setY(row);
					xTempImg.setImageType(CImage.TYPE_INTRA);
					CTemplateImage xCTemplImg = new CTemplateImage(xTempImg);
					m_CTemplateImages.add(xCTemplImg);
					
					xControl.setCTemplateImage(xCTemplImg, false);
				}//if
			}//for
			
			//now all removed CTemplateImages should have status DELETED 
			for (CTemplateImage xCTemplImg: m_CTemplateImages)
			{
				ImageControl xControl = findControlByTemplateImage(xCTemplImg);
				if (xControl == null)
				{
					xCTemplImg.getTemplateImage().setStatus(3);
				}
			}//for m_CTemplateImages
			
			if (a_bUpdateOrders)
				setExpOrders();
			setWeights();
		}//void changeImageLayout
		
		public void repaint()
		{
			repaintFrame();
		}
		
		public ImageControl getControlAt(int x, int y)
		{
			return super.findControlAt(x,y);
		}
		
		/**
		 * Makes the inherited setWeights callable from the dialog, which calls it after pack and
		 * after each layout change.
		 */
		public void setWeights()
		{
			super.setWeights();
		}
		
		/**
		 * Send order and exposure order get the same value, starting at 1. Void images, and
		 * controls without an image, get no number and use none up. For layout type 1, numbering
		 * follows the order of m_ImageControls.
		 */
		public void setExpOrders()
		{
			int nType = m_ViewLayout.getLayoutType();
			
			if (nType == 1)
			{
				int ndx = 1;
				for (ImageControl xControl: m_ImageControls)
				{
					CTemplateImage xImage = xControl.getImageView().getCTemplateImage();
					if ( (xImage != null) && (!xImage.isVoid()) ) {
						xImage.setSendOrder(ndx);
						xImage.setExposureOrder(ndx++);
					}
				}
			}//if auto-layout
			else
			{
				// Here getLayout holds one entry per column, each entry being that column's row
				// count. The scan runs row by row, columns left to right, and skips cells where no
				// control is found. For {2,1,2}: row 1 gives columns 1 to 3 the numbers 1, 2, 3,
				// and row 2 gives columns 1 and 3 the numbers 4 and 5.
				int nMaxRow = 0;
				int a_ArrColCount[] = m_ViewLayout.getLayout();
				for (int ndx = 0;  ndx < a_ArrColCount.length; ndx++)
				{
					nMaxRow = Math.max(nMaxRow, a_ArrColCount[ndx]);
				}
				
				
				//set exposure order & send order by scanning each row from left to right 
				int ndx = 1;
				for (int nRow = 1; nRow <= nMaxRow; nRow++)
				{
					for (int nCol = 1; nCol <= a_ArrColCount.length; nCol++)
					{
						ImageControl xControl = findControlByRowAndCol(nRow, nCol);
						if (xControl != null)
						{
							ImageView xImageView = xControl.getImageView();
							if (xImageView != null)
							{
								CTemplateImage xImage = xImageView.getCTemplateImage();
								if ( (xImage != null) && (!xImage.isVoid()) )
								{
									xImage.setSendOrder(ndx);
									xImage.setExposureOrder(ndx++);
								}
							}
						}
					}//for columns
				}//for rows
			}//if fixed layout
		}//void setExpOrders()
	}//class TemplateFrame


	/////////////////////////////////////////////////////////////////////////////////////
	
	private class EditListener implements MouseListener, MouseMotionListener
	{

		private boolean multiSelect(MouseEvent ev)
		{
			return ev.isShiftDown() || ev.isControlDown() || SwingUtilities.isRightMouseButton(ev);
		}
		
		/**
		 * Stores the press point as both the start point and the previous point, and clears the
		 * selected-on-down flag before each new gesture.
		 */
		public void mousePressed(MouseEvent ev)
		{
			m_bSelectedOnDown = false;
			m_x0 = ev.getX();
			m_y0 = ev.getY();
			m_prevX = m_x0;
			m_prevY = m_y0;
			
			if (m_nCurrentExpOrderPos == 0)
			{
			}
		}
		
		public void mouseReleased(MouseEvent ev)
		{
		}
		
		public void mouseClicked(MouseEvent ev)
		{
			// Only a double-click does anything. The click point is mapped to a control, and a
			// control without a template image is ignored.
			if (ev.getClickCount() == 2)
			{
				ImageControl xControl = m_TemplateFrame.getControlAt(ev.getX(), ev.getY());
				if (xControl != null)
				{
					CTemplateImage xTemplImage = xControl.getImageView().getCTemplateImage();
					if (xTemplImage != null)
						editTemplateImage(xControl, xTemplImage);
				}
			}//if
			
			if (m_nCurrentExpOrderPos > 0 || !m_bSelectedOnDown)
			{
			}
		}
		
		public void mouseEntered(MouseEvent ev)
		{
		}
		
		public void mouseExited(MouseEvent ev)
		{
		}
		
		public void mouseDragged(MouseEvent ev)
		{
		}
		
		public void mouseMoved(MouseEvent ev)
		{
		}
		
	}//class EditListener
	
}//class TemplateEditorDlg
