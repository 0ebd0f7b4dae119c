package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import belsatec.archive.ArchiveTools;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;

import cyrerex.LAFConstants;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.ImgContext;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {
	private IntraNavigatorState m_IntraNavigatorState;
	private IRxApplication m_App;
	private ImgOverviewPanel2 m_OverviewPopup;

	private ImgContext m_ImgContext;
	private MainImageFrame m_MainImageFrame;
	private XRayModule m_Module;

	private AbstractButton m_ButtonShowOverview;

	protected double m_PageWidth = 297; // A4
	protected double m_PageHeight = 210;
	protected double m_LeftMargin = 10;
	protected double m_RightMargin = 10;
	protected double m_HeaderHeight = 25.4;
	protected double m_FooterHeight = 25.4;
	boolean m_SelectPosForAll = true;
	protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();
	LayoutObject m_Selected;

	protected EditorPane editorPane;
	JTable m_ContentTable;

	@Override
	public void selectionChanged() {
		m_OverviewPopup.selectionChanged();
	}

	@Override
	public ImgContext getImageContext() {
		return m_ImgContext;
	}

	private LinkedList<CDecodedImage> keepOnlySelected(AbstractList<CDecodedImage> input) {
		if (input == null)
			return null;
		LinkedList<CDecodedImage> result = new LinkedList<CDecodedImage>();
		for (CDecodedImage di : input)
			if (di.isSelected())
				result.add(di);
		return result;
	}

	/**
	 * Adds every selected image as a new layout object with an uncropped rectangle covering the
	 * whole image, copying the annotation and measurement flags from the main frame. Each image is
	 * deselected so a second call does not add it again; the last one added becomes the selection.
	 */
	private void viewSelected(AbstractList<CDecodedImage> list) {
		if (list != null) {
			for (CDecodedImage decodedImage : list) {
				if (decodedImage.isSelected()) {
					getFullSizedImage(decodedImage);
					LayoutObject obj = new LayoutObject(decodedImage, this);

					obj.m_ShowAnnotations = m_MainImageFrame.isShowAnnotations();
					obj.m_ShowMeasurements = m_MainImageFrame.isShowMesurements();

					m_Layout.add(obj);
					m_Selected = obj;
					m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, decodedImage.getWidth(), decodedImage.getHeight());
					decodedImage.setSelected(false);
				}
			}
		}
	}

	@Override
	public void viewSelected(final boolean viewStudy) {
		if (m_ImgContext == null || m_ImgContext.imagesLoaded() == false)
			return;
		setCursor(UITools.WAIT_CURSOR);
		boolean show_msg = false;
		try {
			LinkedList<CDecodedImage> selected = new LinkedList<CDecodedImage>();
			selected.addAll(m_ImgContext.getImages(1));
			selected.addAll(m_ImgContext.getImages(2));
			selected.addAll(m_ImgContext.getImages(4));
			selected.addAll(m_ImgContext.getImages(7));
			selected.addAll(m_ImgContext.getImages(5));
			if (viewStudy)
				selected.addAll(m_ImgContext.getImages(3));
			else
				selected.addAll(m_IntraNavigatorState.getImageSelection());

			// The candidate list is first reduced to selected images, then archived ones are
			// dropped; a size difference means at least one selected image was archived and
			// triggers the warning after the update.
			LinkedList<CDecodedImage> INonSelectedFree = keepOnlySelected(selected);
			LinkedList<CDecodedImage> OnnonSelectedFree = ArchiveTools.removeArchivedImages(INonSelectedFree);
			if (OnnonSelectedFree.size() != INonSelectedFree.size())
				show_msg = true;

			viewSelected(OnnonSelectedFree);
			if (m_OverviewPopup != null)
				m_OverviewPopup.clearSelection();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		editorPane.repaint();
		repaint();

		final boolean finalShow = show_msg;
		// Selection sync and the warning are deferred to the event queue so they run after the
		// repaints above are queued.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				editorPane.setSelected();
				if (finalShow)
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg.E_RETRIEVE_BEFORE_SELECTION, ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
			}
		});
		setCursor(UITools.DEFAULT_CURSOR);
	}

	@Override
	public void viewStudy(CStudy study) {
		setCursor(UITools.WAIT_CURSOR);
		m_Module.viewStudy(study);
		setCursor(UITools.DEFAULT_CURSOR);

		if (m_MainImageFrame.getImageList().isEmpty())
			return;

		String[] yesno = { RxText.L_CLEAR, ResImg.L_PRINT_EDITOR_KEEP };
		if (m_Layout.size() > 0) {
			int res = JOptionPane.showOptionDialog(this, ResImg.MSG_PRINT_EDITOR_KEEP, ResImg.L_VIEW_STUDY, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					yesno, yesno[0]);
			// Option 0 is the Clear button; closing the dialog returns -1 and keeps the current
			// layout.
			if (res == 0) {
				m_Layout.clear();
				m_Selected = null;
				editorPane.setSelected();
			}
		}
		m_OverviewPopup.setVisible(false);
		m_ButtonShowOverview.setSelected(false);

		Dimension nft;
		double ratio;
		nft = m_MainImageFrame.m_ImagePanel.getSize();
		// Ratio of the printable area's aspect to the image panel's aspect. Example: 297x210 page
		// with 10 mm side margins and 25.4 mm header and footer gives 277/159.2 ≈ 1.74; a panel
		// 1000 wide and 600 high multiplies that by 0.6, giving ≈ 1.04.
		ratio = (m_PageWidth - m_LeftMargin - m_RightMargin) / (m_PageHeight - m_FooterHeight - m_HeaderHeight) * ((double) nft.height / nft.width);
		if (m_MainImageFrame.isInStudyMode())
			ratio = CTemplate.getDefaultAspectRatio();
		int numImageTypes = CDecodedImage.getNumImageTypes(m_MainImageFrame.getImageList());
		double pixelSize = m_MainImageFrame.getMaxPixelSize_mm();
		// With mixed image types no single pixel size applies, so -1 is passed instead of the
		// frame's maximum.
		if (numImageTypes > 1)
			pixelSize = -1;
		this.arrangeFrame(ratio, pixelSize, 0, 0, m_MainImageFrame.m_UsePrintCrop);
	}

	@Override
	public boolean deleteStudy(CStudy study) {
		return false;
	}

	@Override
	public void imageRightClicked(Object info, int x, int y) {
	}

	@Override
	public void prepareImageDblClicked(Object info) {
	}

	@Override
	public void imageDblClicked(Object info) {
		CDecodedImage diToShowInUI = null;
		if (info instanceof CDecodedImage) {
			diToShowInUI = (CDecodedImage) info;
		} else if (info instanceof ArrayList) {
			ArrayList<CDecodedImage> al = (ArrayList<CDecodedImage>) info;
			if (al.isEmpty())
				return;
			CDecodedImage di = al.get(0);
			if (di == null)
				return;
			Object[] options = null;
			if (di.getCImage().isSmartPanImage()) {
				// For a smart pan stack the middle layer is offered as the single image; otherwise
				// the top layer.
				diToShowInUI = al.get(al.size() / 2);
				options = new Object[] { ResBase.T_WHOLE_STACK, ResBase.T_MIDDLE_LAYER };
			} else {
				diToShowInUI = al.get(0);
				options = new Object[] { ResBase.T_WHOLE_STACK, ResBase.T_TOP_LAYER };
			}

			int res = JOptionPane.showOptionDialog(this, ResBase.T_HOW_TO_OPEN_STACK, ResBase.T_IMAGE_OPEN, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
					options[1]);
			// Option 0 is the whole stack: each non-null layer is added by a recursive call, and
			// each call does its own archive and duplicate checks.
			if (res == 0) {
				for (CDecodedImage item : al)
					if (item != null)
						imageDblClicked(item);
				return;
			}
		}

		CDecodedImage di = diToShowInUI;

		if (diToShowInUI.getCImage().isArchived()) {
			JOptionPane.showMessageDialog(this, ResImg.E_RETRIEVE_BEFORE_SELECTION, ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
			return;
		}

		boolean alreadyOnLayout = false;
		LayoutObject intoSlot = null;
		for (LayoutObject o : m_Layout) {
			// Duplicates are found by image id; the user may still add the same image again.
			if (o.m_Image != null && o.m_Image.getImageID() == di.getImageID()) {
				alreadyOnLayout = true;
				break;
			}
		}
		// An empty slot whose type and positive subtype both match is preferred; failing that, any
		// empty slot of the same type is used.
		for (LayoutObject o : m_Layout) {
			if (o.m_Image == null && o.m_ImageType == di.getImageType() && o.m_ImageSubType > 0 && o.m_ImageSubType == di.getCImage().getIntAttrib(190)) {
				intoSlot = o;
				break;
			}
		}
		if (intoSlot == null) {
			for (LayoutObject o : m_Layout) {
				if (o.m_Image == null && o.m_ImageType == di.getImageType()) {
					intoSlot = o;
					break;
				}
			}
		}

		if (alreadyOnLayout) {
			int res = JOptionPane.showConfirmDialog(this, ResImg.MSG_PRINT_EDITOR_ADD_AGAIN, ResImg.MSG_PRINT_EDITOR_IMAGE_EXISTS, JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			// Option 1 is No; closing the dialog returns -1 and the image is still added.
			if (res == 1)
				return;
		}

		getFullSizedImage(di);
		if (alreadyOnLayout) {
			// A repeat of an image already on the layout gets its display image rebuilt.
			di.regenerateImage();
		}

		if (intoSlot != null) {
			intoSlot.m_Image = di;
			intoSlot.m_PixelSize_mm = di.getCImage().getCalibScale();
			intoSlot.m_NotCalibrated = di.getCImage().isCalibrated();
			double origW = di.getWidth() * intoSlot.m_PixelSize_mm; // mm
			double origH = di.getHeight() * intoSlot.m_PixelSize_mm; // mm

			// Fits the image into the slot keeping its aspect. Example: slot 100x50 mm, image
			// 2000x1000 px at 0.1 mm per pixel is 200x100 mm, so the scale is min(0.5, 0.5) = 0.5.
			intoSlot.m_Scale = Math.min(intoSlot.m_Width / origW, intoSlot.m_Height / origH);
			m_Selected = intoSlot;
			m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, di.getWidth(), di.getHeight());
		} else {
			LayoutObject obj = new LayoutObject(di, this);
			m_Layout.add(obj);
			m_Selected = obj;
			m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, di.getWidth(), di.getHeight());
		}
		editorPane.setSelected();
		editorPane.repaint();
		this.repaint();
	}

	/** Makes sure a full sized image is encoded in decoded image, or returns false */
	public boolean getFullSizedImage(CDecodedImage di) {
		if (di.getCImage().isThumbnail() && !di.getCImage().isArchived()) {
			CImage dbi = di.getCImage();
			CImage full = null;

			try {
				full = m_App.getImagingProxy().getCImage(dbi.getImageInfo(), true, false);
			} catch (Throwable t) {
				String msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + dbi.getImageID() + "\n\n" + t;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return false;
			}
			CDecodedImage dec = new CDecodedImage(full);
			try {
				dec.decode(true);
			} catch (Throwable t) {
				String msg = ResImg.E_DECODE_IMAGE + " image id: " + dbi.getImageID() + "\n\n" + t;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// The stored image is updated and the thumbnail flag cleared only after both fetch and
			// decode succeeded, so a failure never leaves a half-updated record.
			dbi.updateContents(full);
			di.setImage(dec.getOrigImage());
			dbi.setIsThumbnail(false);

			try {
				di.regenerateImage();
			} catch (Throwable t) {
				String msg = ResImg.E_REGENERATE_IMAGE + " image id: " + di.getImageID() + "\n\n" + t;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// Forces the overview to recompute its layout, since the image it shows is now full
			// size.
			m_OverviewPopup.m_Resize = true;
			m_OverviewPopup.repaint();
		}
		return true;
	}

	@Override
	public void setOverviewImages(boolean toClipboard) {
	}

	@Override
	public void showOverview(boolean visible) {
	}

	@Override
	public void refreshImageList(boolean keepSelectedStudies) {
	}

	@Override
	public boolean getSelectedAsFullSized() {
		return false;
	}

	@Override
	public boolean deleteImage(Component parent, CDecodedImage dbi) {
		return false;
	}

	@Override
	public boolean inactivateImage(Component parent, CDecodedImage dbi) {
		return false;
	}

	@Override
	public boolean inactivateImage(Component parent, ArrayList<CDecodedImage> imgbufs) {
		return false;
	}

	@Override
	public boolean moveImage(Component parent, CDecodedImage dbi) {
		return false;
	}

	@Override
	public boolean moveImage(Component parent, ArrayList<CDecodedImage> imgbufs) {
		return false;
	}

	@Override
	public void exportImages(AbstractList<CDecodedImage> list) {
	}

	@Override
	public IRxApplication getApp() {
		return m_App;
	}

	/**
	 * Small panel for choosing where the text box sits relative to an image; each index in the
	 * rectangle table is a position code stored in the selected object's text box positions.
	 */
	class TextPositionSelection extends JPanel {
		int m_Position;

		Rectangle[] m_PosRecs = {
				new Rectangle(0, 21, 26, 20), // outside left, top
				new Rectangle(27, 0, 26, 20), // above, left
				new Rectangle(27, 21, 26, 20), // inside top left
				new Rectangle(108, 21, 26, 20), // outside right, top
				new Rectangle(81, 21, 26, 20), // inside top right
				new Rectangle(81, 0, 26, 20), // above, right
				new Rectangle(108, 57, 26, 20), // outside right, bottom
				new Rectangle(81, 78, 26, 20), // below, right
				new Rectangle(81, 57, 26, 20), // inside bottom right
				new Rectangle(0, 57, 26, 20), // outside left, bottom
				new Rectangle(27, 57, 26, 20), // inside bottom left
				new Rectangle(27, 78, 26, 20), // below, left
				new Rectangle(54, 39, 26, 20), // center
		};

		public TextPositionSelection() {
			setBackground(new Color(RxSettings.getGN(200, -13158596)));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					// The first rectangle that contains the click wins; a click outside all
					// rectangles keeps the previous position.
					for (int i = 0; i < m_PosRecs.length; i++) {
						if (m_PosRecs[i].contains(e.getPoint())) {
							m_Position = i;
							repaint();
							break;
						}
					}
					if (m_Selected != null) {
						// Applies to every text row, or only to the selected table row; without a
						// selected row nothing changes.
						if (m_SelectPosForAll) {
							for (int i = 0; i < m_Selected.m_TextBoxPos.length; i++)
								m_Selected.m_TextBoxPos[i] = m_Position;
						} else {
							int selected = m_ContentTable.getSelectedRow();
							if (selected >= 0)
								m_Selected.m_TextBoxPos[selected] = m_Position;
						}
						editorPane.repaint();
					}
				}
			});
		}

		public void setPosition(int pos) {
			m_Position = pos;
			repaint();
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(134, 98);
		}

		@Override
		public Dimension getMaximumSize() {
			return new Dimension(134, 98);
		}

		@Override
		public Dimension getMinimumSize() {
			return new Dimension(134, 98);
		}

		@Override
		public void paint(Graphics g) {
			super.paint(g);
			Graphics2D g2d = (Graphics2D) g;
			g.setColor(Color.GRAY);
			g.fillRect(26, 20, 81, 57);
			g.setColor(Color.WHITE);
			g.drawRect(26, 20, 81, 57);
			Composite old = g2d.getComposite();
			// The image preview is drawn half transparent so the position boxes over it stay
			// visible.
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.50f));
			// Requires a selected layout object whenever the panel is painted.
			if (m_Selected.m_ScreenImage != null) {
				g2d.drawImage(m_Selected.m_ScreenImage, 27, 21, 107, 77, 0, 0, m_Selected.m_ScreenImage.getWidth(null), m_Selected.m_ScreenImage.getHeight(null), null);
			} else {
				g.setColor(Color.DARK_GRAY);
				g.fillRect(27, 21, 79, 55);
			}
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));

			for (int i = 0; i < m_PosRecs.length; i++) {
				drawPosRect(g2d, m_PosRecs[i], m_Position == i);
			}
			g2d.setComposite(old);
		}

		private void drawPosRect(Graphics2D g2d, Rectangle rec, boolean selected) {
			if (selected)
				g2d.setColor(Color.LIGHT_GRAY);
			else
				g2d.setColor(Color.GRAY);
			// Widths and heights are reduced by one so adjacent boxes keep a gap of one pixel.
			g2d.fillRect(rec.x, rec.y, rec.width - 1, rec.height - 1);
			if (selected)
				g2d.setColor(LAFConstants.BACKGROUND);
			else
				g2d.setColor(Color.LIGHT_GRAY);
			if (selected) {
				Stroke stroke = g2d.getStroke();
				// Selected box gets a thick inner frame plus a thin black outline; the previous
				// stroke is restored afterwards.
				g2d.setStroke(new BasicStroke(3));
				g2d.drawRect(rec.x + 1, rec.y + 1, rec.width - 3, rec.height - 3);
				g2d.setColor(Color.BLACK);
				g2d.setStroke(new BasicStroke(1));
				g2d.drawRect(rec.x, rec.y, rec.width - 1, rec.height - 1);
				g2d.setStroke(stroke);
			}
		}
	}

	class EditorPane extends JPanel implements TableModelListener {
		int m_Cursor = Cursor.DEFAULT_CURSOR;
		int m_MouseX, m_MouseY, m_DragStartX, m_DragStartY;
		boolean m_Dragging, m_Dropping, m_CopyDropping;
		int m_DropPage;
		volatile boolean m_Printing;
		volatile boolean m_SmallPrinting;
		int m_PrintWidth, m_PrintHeight;
		double m_DragObjectX, m_DragObjectY, m_DragObjectWidth, m_DragObjectHeight;
		double m_Scale;
		double m_DragScale;
		LayoutObject m_UnderMouse;
		int m_TranslateX, m_TranslateY;

		ContentTableModel m_TableModel;
		boolean m_EditorPaneOpen = false;
		JDialog m_EditorDialog;
		JEditorPane m_EditorPane;
		JTextArea m_EditorArea;
		LayoutObject m_EditorSelected;
		public volatile boolean m_Painting = false;

		/**
		 * Skips the call when the cursor type is unchanged, avoiding needless cursor updates on
		 * every mouse move.
		 */
		private void setCursor(int cursor) {
			if (m_Cursor == cursor)
				return;
			m_Cursor = cursor;
			ImgPrintEditor.this.setCursor(Cursor.getPredefinedCursor(cursor));
		}

		@Override
		public void tableChanged(TableModelEvent e) {
			repaint();
		}
	}
}
