package renvitec.ui;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import sellemex.types.CDecodedImage;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage
{
	private RxTextField							m_XField;
	private RxTextField							m_YField;
	private RxTextField							m_WField;
	private RxTextField							m_HField;
	private RxTextField							m_BorderWField;
	private RxTextField							m_BorderHField;
	private RxTextField							m_BorderRField;

	LinkedList<ImgPrintEditorPage>				m_Pages							= new LinkedList<ImgPrintEditorPage>();

	protected LinkedList<LayoutObject>			m_Layout						= new LinkedList<LayoutObject>();
	protected LinkedList<LinkedList<LayoutObject>> m_Layouts					= new LinkedList<LinkedList<LayoutObject>>();

	private int									m_PageNumber;

	LayoutObject								m_Selected;

	JComboBox									m_ScaleCombo;

	JPanel										m_PagesPanel;

	ImageList									m_PageThumbnails;

	JScrollPane									m_PageScroll;

	protected EditorPane						editorPane;

	protected EditorPane						editorPane3;

	AbstractAction								posact;

	AbstractAction								m_BorderAction;

	Thread										updateWaiter;

	LinkedList<LayoutObject>					lastlist;

	volatile boolean							waitingToUpdateFlag				= false;

	BufferedImage								m_DICOMPrintBufferedImage;

	CDecodedImage								m_DICOMPrintCDImage;

	private void onNextPage()
	{
		int n = m_PageNumber;
		// Stays on the last page instead of wrapping; changePage is still called so the page is
		// refreshed.
		if (n < m_Pages.size() - 1)
			n++;
		changePage(n);
	}

	private void onPrevPage()
	{
		int n = m_PageNumber;
		// Stays on page 0 instead of wrapping.
		if (n > 0)
			n--;
		changePage(n);
	}

	private void changePage(int pagenumber)
	{
		// Pending or unsaved layout edits for the page being left are flushed into its thumbnail
		// before m_Layout is switched, otherwise the thumbnail would show the old page content.
		if (waitingToUpdateFlag || checkForLayoutChanges())
		{
			try
			{
				updateWaiter.interrupt();
			}
			catch (Exception e)
			{
			}
			waitingToUpdateFlag = false;
			updateWaiter = null;
			updateCurrentThumbnail();
		}
		m_PageNumber = pagenumber;
		m_Layout = m_Layouts.get(m_PageNumber);
		// Snapshot of the new page's objects as clones, so later edits to m_Layout can be detected
		// by comparison against this copy.
		lastlist = new LinkedList<LayoutObject>();
		for (LayoutObject lo : m_Layout)
		{
			lastlist.add((LayoutObject) lo.clone());
		}
		m_Selected = null;
		editorPane.setSelected();
		editorPane.repaint();
		RomexisToolBar.setSubToolBarTitle(RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL,
				RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S6, ResImg.L_PRINT_EDITOR_PAGE + " " + (m_PageNumber + 1)
						+ "/" + m_Pages.size());
		m_PageThumbnails.clearSelection();
		// pick the thumbnail from the imagelist
		((CDecodedImage) m_PageThumbnails.getCDImages().get(m_PageNumber)).setSelected(true);
		m_PagesPanel.invalidate();
		m_PagesPanel.revalidate();
		m_PagesPanel.validate();
		m_PagesPanel.repaint();
		m_PageThumbnails.repaint();
		scrollCurrentPageToView();
	}

	private void scrollCurrentPageToView()
	{
		// Deferred to the event queue so the list has been revalidated and cell bounds reflect the
		// new selection before scrolling.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				Rectangle rect = m_PageThumbnails.getCellBounds(m_PageNumber, m_PageNumber);
				if (m_PageScroll.getVerticalScrollBar() != null)
				{
					if (!m_PageScroll.getViewport().getViewRect().contains(rect))
					{
						// Only scrolls when the page's thumbnail cell is not fully visible,
						// aligning its top edge with the viewport top; getCellBounds returns null
						// for an index outside the list.
						m_PageScroll.getVerticalScrollBar().setValue(rect.y);
					}
				}
			}
		});
	}

	private void removeActionListeners()
	{
		m_ScaleCombo.removeActionListener(posact);
		m_XField.removeActionListener(posact);
		m_YField.removeActionListener(posact);
		m_WField.removeActionListener(posact);
		m_HField.removeActionListener(posact);

		m_BorderRField.removeActionListener(m_BorderAction);
		m_BorderWField.removeActionListener(m_BorderAction);
		m_BorderHField.removeActionListener(m_BorderAction);
	}

	private void addActionListeners()
	{
		m_ScaleCombo.addActionListener(posact);
		m_XField.addActionListener(posact);
		m_YField.addActionListener(posact);
		m_WField.addActionListener(posact);
		m_HField.addActionListener(posact);

		m_BorderRField.addActionListener(m_BorderAction);
		m_BorderWField.addActionListener(m_BorderAction);
		m_BorderHField.addActionListener(m_BorderAction);
	}

	private void addActions()
	{
		posact = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (m_Selected != null)
				{
					Double scale = null;
					Double x = null, y = null, w = null, h = null;
					DecimalFormat df = new DecimalFormat("0.00");
					try
					{
						// Plain parse first, then the locale-aware format as fallback for decimal
						// commas; if both fail scale stays null and the old scale is kept.
						scale = Double.parseDouble(m_ScaleCombo.getSelectedItem().toString());
					}
					catch (NumberFormatException ee)
					{
						try
						{
							scale = df.parse(m_ScaleCombo.getSelectedItem().toString()).doubleValue();
						}
						catch (Exception iexp)
						{
						}
					}
					x = m_XField.getDoubleValue();
					y = m_YField.getDoubleValue();
					w = m_WField.getDoubleValue();
					h = m_HField.getDoubleValue();
					if ((scale != null || x != null || y != null))
					{
						if (w != null)
						{
							// Width is compared after rounding to two decimals, as shown in the
							// field, so an unchanged field does not count as an edit; e.g. a width
							// of 12.345 shows as "12.35" and equals a field value of 12.35.
							String wstr = df.format(m_Selected.m_Width);
							Double wval = null;
							try
							{
								wval = df.parse(wstr).doubleValue();
							}
							catch (ParseException pe)
							{
							}
							if (wval != null && w.doubleValue() != wval.doubleValue())
							{
								// Without a crop there is no pixel size to derive scale from, so
								// scale stays 1.0 and the typed dimension is used directly.
								if (m_Selected.m_CropRec == null)
								{
									m_Selected.m_Scale = 1.0;
									m_Selected.m_Width = w;
								}
								else
								{
									// With a crop, typing a width sets a uniform scale so the
									// aspect ratio holds: width 50 mm on a 500 px crop at 0.1
									// mm/px gives scale 1.0. Scale is clamped to 0.1..50 and width
									// is recomputed from the clamped value.
									double nw = w / (m_Selected.m_CropRec.getWidth() * m_Selected.m_PixelSize_mm);
									if (nw < 0.1)
										nw = 0.1;
									if (nw > 50)
										nw = 50d;
									m_Selected.m_Scale = nw;
									m_Selected.m_Width = nw * m_Selected.m_CropRec.getWidth() * m_Selected.m_PixelSize_mm;
									m_Selected.m_Height = nw * m_Selected.m_CropRec.getHeight() * m_Selected.m_PixelSize_mm;
								}
								// Listeners are detached while fields are rewritten so setText and
								// setSelectedItem do not re-fire this action recursively; every
								// such block must reattach them before returning.
								removeActionListeners();
								m_WField.setText(df.format(m_Selected.m_Width));
								m_HField.setText(df.format(m_Selected.m_Height));
								m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
								addActionListeners();
								editorPane.repaint();
								// A width change wins; height and position are not applied in the
								// same event.
								return;
							}
							String hstr = df.format(m_Selected.m_Height);
							Double hval = null;
							try
							{
								hval = df.parse(hstr).doubleValue();
							}
							catch (ParseException pe)
							{
							}
							// Height edit is checked only when width was unchanged; it rescales
							// both dimensions the same way as width.
							if (h != null && hval != null && h.doubleValue() != hval.doubleValue())
							{
								if (m_Selected.m_CropRec == null)
								{
									m_Selected.m_Scale = 1.0;
									m_Selected.m_Height = h;
								}
								else
								{
									double nh = h / (m_Selected.m_CropRec.getHeight() * m_Selected.m_PixelSize_mm);
									if (nh < 0.1)
										nh = 0.1;
									if (nh > 50)
										nh = 50d;
									m_Selected.m_Scale = nh;
									m_Selected.m_Width = nh * m_Selected.m_CropRec.getWidth() * m_Selected.m_PixelSize_mm;
									m_Selected.m_Height = nh * m_Selected.m_CropRec.getHeight() * m_Selected.m_PixelSize_mm;
								}
								removeActionListeners();
								m_WField.setDoubleValue(m_Selected.m_Width);
								m_HField.setDoubleValue(m_Selected.m_Height);
								m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
								addActionListeners();
								editorPane.repaint();
								return;
							}
						}
						if (scale != null)
							m_Selected.m_Scale = scale;
						if (x != null)
							m_Selected.m_X = x;
						if (y != null)
							m_Selected.m_Y = y;
						// After scale or position changes, size is rederived from scale for
						// cropped images; uncropped ones are forced back to scale 1.0.
						if (m_Selected.m_CropRec != null)
						{
							m_Selected.m_Width = m_Selected.m_Scale * m_Selected.m_CropRec.getWidth()
									* m_Selected.m_PixelSize_mm;
							m_Selected.m_Height = m_Selected.m_Scale * m_Selected.m_CropRec.getHeight()
									* m_Selected.m_PixelSize_mm;
						}
						else
							m_Selected.m_Scale = 1.0;
						// Position is adjusted against the other objects of the current page
						// before being written back to the fields.
						m_Selected.checkPosition(m_Layout);
						removeActionListeners();
						m_XField.setDoubleValue(m_Selected.m_X);
						m_YField.setDoubleValue(m_Selected.m_Y);
						m_WField.setDoubleValue(m_Selected.m_Width);
						m_HField.setDoubleValue(m_Selected.m_Height);
						m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
						addActionListeners();
						editorPane.repaint();
					}
				}
			}
		};

		m_BorderAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (m_Selected != null)
				{
					Double br = m_BorderRField.getDoubleValue();
					Double bw = m_BorderWField.getDoubleValue();
					Double bh = m_BorderHField.getDoubleValue();
					if ((br != null || bw != null || bh != null))
					{
						// Negative or unparsable border values are ignored and the field is reset
						// to the stored value.
						if (br != null && br >= 0.0)
							m_Selected.m_BorderRadius = br.doubleValue();
						if (bw != null && bw >= 0.0)
							m_Selected.m_BorderWidth = bw.doubleValue();
						if (bh != null && bh >= 0.0)
							m_Selected.m_BorderHeight = bh.doubleValue();

						removeActionListeners();
						m_BorderRField.setDoubleValue(m_Selected.m_BorderRadius);
						m_BorderWField.setDoubleValue(m_Selected.m_BorderWidth);
						m_BorderHField.setDoubleValue(m_Selected.m_BorderHeight);
						addActionListeners();
						editorPane.repaint();
					}
				}
			}
		};
	}

	public static JPanel getLabelPanel(JLabel label)
	{
		return RomexisToolBar.getLabelPanel(label, null, false, 100, null, (float) 0.5d);
	}

	/**
	 * IPrintImage interface uses this interface for getting images
	 */
	public CDecodedImage getPrintImage(int pageno)
	{
		// Renders the requested page into the shared print image, temporarily swapping m_Layout
		// and m_PageNumber; both are restored afterwards, so the editor view is unchanged. The
		// same CDecodedImage is returned for every page, so each result must be consumed before
		// the next call.
		System.out.println("ImgPrintEditor:getPrintImage:getting image for page:" + (pageno + 1));
		Graphics g = m_DICOMPrintBufferedImage.createGraphics();
		m_Layout = m_Layouts.get(pageno);
		int pageno2 = m_PageNumber;
		m_PageNumber = pageno;
		// m_Printing is set only for this paint so editorPane3 draws the print form of the page.
		editorPane3.m_Printing = true;
		editorPane3.paintInner(g);
		editorPane3.m_Printing = false;
		g.dispose();
		m_PageNumber = pageno2;
		m_Layout = m_Layouts.get(m_PageNumber);
		return m_DICOMPrintCDImage;
	}

	public int getNumberOfPages()
	{
		// Page count comes from the layouts list, one entry per page.
		return m_Layouts.size();
	}

}
