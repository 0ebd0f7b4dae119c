/*
 * Modal dialog that lists a patient's volumes, given as ImageInfo entries, lets the user choose
 * one and hands it back. create_GUI fetches each volume through the module's imaging proxy and
 * attaches a thumbnail: the matching image from the module's volume preview if present, otherwise
 * one rendered from the middle frame. It then shows the volumes in a three-column table whose
 * preview cells get 150x150 icons built on first display. OK or a double click calls onOK, which
 * re-reads the chosen volume from the database and stores it for getSelectedImage. Load failures
 * are printed and reported in a message box instead of stopping the dialog from opening.
 */
package torrotor.compare;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.TableModelSurfaceScan;

import cyrerex.LAFConstants;

import ralradex.res.RxText;

import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;

public class VolumeSelectionDlg extends RxDialog
{

	protected Frame m_ParentFrame;
	private Img3DModule m_Module;	// to get cursor and access imaging proxy

	/**
	 * Its size fixes the length of the thumbnail and icon arrays, which can be longer than
	 * m_VolumesList when some fetches fail.
	 */
	private Vector<ImageInfo> m_ClosedImagesOfThisPatient;

	protected RxTable m_ImageTable;
	protected JPanel m_TablePanel;	// holding the m_ImageTable

	// used to return selection to caller...
	protected CImage m_SelectedImage;

	/**
	 * Holds only the volumes that loaded; m_Thumbnails[i] belongs to m_VolumesList.get(i), which
	 * is table row i.
	 */
	protected LinkedList<CImage> m_VolumesList;
	protected BufferedImage[] m_Thumbnails;

	protected ImageIcon[] m_Icons;		// this array keeps the converted ImageIcons...
	/**
	 * Set once a row's icon is built; from then on that row's thumbnail slot is null and the icon
	 * is served from m_Icons.
	 */
	protected boolean[] m_IconInitializedArray;

	protected ImageIcon m_NoPreviewIcon;

	public VolumeSelectionDlg(Frame parentFrame, Img3DModule module, Vector<ImageInfo> closedVolumesOfThisPatient)
	{
		super(parentFrame, ResImg3D.L_SELECT + " Volume", true, true);

		m_NoPreviewIcon = ResImg.loadIcon("icon_no_preview.png");

		m_ParentFrame = parentFrame;
		m_Module = module;
		m_ClosedImagesOfThisPatient = closedVolumesOfThisPatient;

		// The content must exist before pack so the dialog is sized to the table.
		create_GUI();
		pack();

	}

	protected void create_GUI()
	{
		try
		{
			// assemble image information for ImageInfo class
			ImageInfo info = new ImageInfo();
			info.setPatientID(m_Module.m_CPatient.getPersonID());

			info.setImageType(5);
			info.setImageSubType(1);

			m_VolumesList = new LinkedList<CImage>();
			// Sized by the input count, not by how many volumes actually load.
			m_Thumbnails = new BufferedImage[m_ClosedImagesOfThisPatient.size()];

			m_IconInitializedArray = new boolean[m_ClosedImagesOfThisPatient.size()];
			m_Icons = new ImageIcon[m_ClosedImagesOfThisPatient.size()];

			// get images from database...
			Iterator<ImageInfo> iter = m_ClosedImagesOfThisPatient.iterator();
			int counterIndex = 0;

			BufferedImage previewImage = null;

			while (iter.hasNext())
			{
				ImageInfo nextImageInfo = iter.next();
				nextImageInfo.getImageID();
				
				CImage nextCImage = null;
				try
				{
					// A failed fetch is printed and leaves nextCImage null, so that volume gets no
					// row.
					nextCImage = m_Module.m_ImagingProxy.getCImage(nextImageInfo, false, true);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.out);
				}


				if (nextCImage != null)
				{
					m_VolumesList.add(nextCImage);

					// find a preview image for this volume in the volume preview
					int rawImageCounter = 0;
					// rawImageCounter tracks the index of the matching entry, and the preview
					// image is read from m_PreviewImages at that same index.
					CImage[] cImages = m_Module.m_VolumePreview.m_VolumeTableModel.m_CImages;
					for (CImage cImage : cImages)
					{
						if (cImage.getImageID() == nextCImage.getImageID())	// main imageID matches
						{
							// now we have the right index in the preview images array
							if (rawImageCounter < m_Module.m_VolumePreview.m_VolumeTableModel.m_CImages.length)
							{
								if (m_Module.m_VolumePreview.m_PreviewImages[rawImageCounter] != null)
								{
									previewImage = m_Module.m_VolumePreview.m_PreviewImages[rawImageCounter];
								}
							}
							// No stored preview, so one is rendered from the preview table's own
							// CImage.
							if (previewImage == null)
							{
								previewImage = createPreviewImage(cImage);
							}
							m_Thumbnails[counterIndex] = previewImage;
							// Reset so the next volume does not inherit this preview.
							previewImage = null;
							break;
						}	// end if ids match...
						rawImageCounter++;
					}	// end for searching the matching image
					
					// Advances only for loaded volumes, even when no preview match was found; that
					// slot stays null and the row shows the no-preview icon.
					counterIndex++;
				}	// end if cImage != null
			}	// end while iterator has next

			
		}
		catch (Throwable e)	// catches Throwable so that errors such as NoClassDefFoundError are handled here too
		{
			// The GUI below is still built after this handler, so the dialog opens with whatever
			// volumes were gathered before the failure.
			e.printStackTrace(System.out);
			System.out.println("VolumeSelectionDlg:create_GUI() - " + e );
			for (StackTraceElement element : e.getStackTrace())
			{
				System.out.println(element);
			}
			JOptionPane.showMessageDialog(m_ParentFrame, ResImg3D.MSG_FAILED_GET_IMAGES, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}

		// build GUI
		m_TablePanel = PanelFactory.createEmptyPanel(javax.swing.BoxLayout.Y_AXIS);

		m_TablePanel.setCursor(null);

		// Preview must stay the third column because the custom renderer below is installed on
		// column index 2.
		String[] s =
		{
			ResImg3D.L_EXPOSURE_DATE, ResImg3D.L_COMMENTS, ResImg.L_PREVIEW
		};
		// init table
		TableModelSurfaceScan model = new TableModelSurfaceScan(s, m_VolumesList);
		m_ImageTable = new RxTable(model);

		m_ImageTable.setCursor(null);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().setBackground(m_ImageTable.getBackground());
		scrollPane.getViewport().add(m_ImageTable);
		scrollPane.setCursor(null);

		m_TablePanel.add(scrollPane);
		m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
		setBackground(LAFConstants.TAB_BLUE);


		MouseAdapter ma = new MouseAdapter()
		{

			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A double click acts like pressing OK.
				if (e.getClickCount() == 2)
				{
					VolumeSelectionDlg.this.onOK();
				}
			}
		};
		m_ImageTable.addMouseListener(ma);

		getContentPane().add(PanelFactory.createFillerY());
		getContentPane().add(m_TablePanel);

		// Widths are derived from the panel's preferred size, which is only meaningful once the
		// scroll pane has been added.
		model.setColumnWidths(m_TablePanel.getPreferredSize().width);

		// Row height of 150 matches the 150x150 icons built in the renderer.
		m_ImageTable.setRowHeight(150);
		m_ImageTable.getColumnModel().getColumn(2).setCellRenderer(new DefaultTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				if (c instanceof JLabel)
				{
					JLabel label = (JLabel) c;
					label.setToolTipText("");
					this.setToolTipText("");

					if (m_Thumbnails[row] != null)
					{
						if (!m_IconInitializedArray[row])	// if it is not initialized... will be inited when cell is displayed for the first time.
						{
							// init the icon
							// scale the image to fit the tablecells...

							BufferedImage scaledImage = new BufferedImage(150, 150, BufferedImage.TYPE_3BYTE_BGR);
							Graphics2D g = (Graphics2D) scaledImage.getGraphics();
							g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
							g.drawImage(m_Thumbnails[row], 0, 0, scaledImage.getWidth() - 1, scaledImage.getHeight() - 1, 0, 0, m_Thumbnails[row].getWidth() - 1, m_Thumbnails[row].getHeight() - 1, null);
							g.dispose();

							ImageIcon imageIcon = new ImageIcon(scaledImage);
							m_Icons[row] = imageIcon;
							m_IconInitializedArray[row] = true;
							// The full-size thumbnail is released; later renders of this row reach
							// the branch below, which uses the cached icon.
							m_Thumbnails[row] = null;
							label.setIcon(imageIcon);
						}	// end if not yet inited.
						else
						{
							label.setIcon(m_Icons[row]);
						}
					} else
					{
						// No thumbnail and no icon yet means no preview was found or rendered; an
						// initialised row whose thumbnail is gone reuses its cached icon instead.
						if (!m_IconInitializedArray[row])
						{
							label.setIcon(m_NoPreviewIcon);
						}
						else if (m_Icons != null)
						{
							if (m_Icons[row] != null)	// double prevention of NPE
							{
								label.setIcon(m_Icons[row]);
							}
						}
					}	// end else if thumbnail == null
				}	// end if C instanceof JLabel
				return c;
			}
		});

		m_ImageTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				if (!e.getValueIsAdjusting())
				{
				}
			}
		});

		addOkCancelPanel();
	}

	private BufferedImage createPreviewImage(CImage selectedImage)
	{
		RawImage rawImage = selectedImage.getRawImage();

		BufferedImage m_Preview = null;
		if (rawImage != null)
		{
			// Needs more than one pixel in each direction and 16-bit frame data.
			if (rawImage != null && rawImage.getWidth() > 1 && rawImage.getHeight() > 1 && rawImage.getData16() != null)
			{
				if (rawImage.getData16()[0] != null)
				{
					short[] data = rawImage.getData16()[0];

					// prefer the middle frame
					int numFrames = rawImage.getNumFrames();
					// Example: 9 frames pick index 4 and 1 frame picks index 0; if that frame is
					// null the first frame is used.
					int frameToShow = numFrames / 2;
					if (rawImage.getData16()[frameToShow] != null)
					{
						data = rawImage.getData16()[frameToShow];
					}
					int length = data.length;
					if (length < 1) length = rawImage.getWidth() * rawImage.getHeight();
					byte[] image = new byte[length + rawImage.getHeight()];

					for (int i = 0; i < data.length; i++)
					{
						short value = data[i];

						// Worked values: -400 becomes 600 and maps to 40, 1500 maps to 100, and
						// 4500 gives 300, which is clamped to 255.
						if (value < 0) value = (short) (value + 1000);

						short invandscale = (short) (value / 15);

						if (invandscale > 255) invandscale = 255;

						image[i] = (byte) invandscale;
					}	// end for

					// The byte buffer is read as a width by height grayscale image.
					m_Preview = ImageTools.createGrayscaleImage(rawImage.getWidth(), rawImage.getHeight(), image);
				}	// end if first frame != null
			}	// end if rawImage usable
		}	// end if rawImage != null
		return m_Preview;
	}	// end createPreviewImage

	@Override
	public int getHelpCode()
	{
		return 590;
	}

	@Override
	public void onOK()
	{
		CImage selectedCImage = null;
		try
		{
			selectedCImage = getSelectedCImage(m_ButtonOK);

			// Returning before dispose keeps the dialog open after the please-select message.
			if (selectedCImage == null) return;

			m_SelectedImage = selectedCImage;
		}
		catch (Throwable e)
		{
			// On any error nothing is stored, but the dialog still closes.
			System.out.println("VolumeSelectionDlg:onOK() - " + e);
		}
		dispose();
	}

	private CImage getSelectedCImage(Component cursorComponent) throws RemoteException, Exception
	{
		int selectedRow = m_ImageTable.getSelectedRow();

		if (selectedRow >= 0)
		{
			// The selected row indexes m_VolumesList directly because the table model was built
			// from that list in the same order.
			if (m_VolumesList.get(selectedRow) != null)
			{
				CImage nextCImage = null;
				ImageInfo selectedInfo = m_VolumesList.get(selectedRow).getImageInfo();

				// The volume is read again from the database rather than returning the list entry
				// fetched through the imaging proxy.
				nextCImage = m_Module.readImageFromDB(selectedInfo, false);

				if (nextCImage != null)
				{
					return nextCImage;
				}
			}
		}

		// Reached when no row is selected or the read returned null; the message is shown relative
		// to the OK button.
		JOptionPane.showMessageDialog(cursorComponent, ResImg3D.MSG_PLEASE_SELECT_AN_IMAGE, null, JOptionPane.PLAIN_MESSAGE);
		return null;
	}

	public CImage getSelectedImage()
	{
		// Stays null unless onOK completed a selection.
		return this.m_SelectedImage;
	}
}
