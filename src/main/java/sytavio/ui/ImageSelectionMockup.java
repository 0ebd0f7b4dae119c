/*
 * Offers six toggle buttons, each tied to a minimal CImage that carries only an ID, an image type
 * and a tooth mask. Clicking a button adds its image to a shared selection list, or removes it if
 * it is already there. After every change, all buttons are re-synced from that list and the list
 * is passed to the dental record. clearSelection empties the list and goes through the same sync.
 */
package sytavio.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import sytavio.auxs.AuxStuff;

import sellemex.types.CImage;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageInfo;

/**
 * Panel with toggle buttons that simulate an image selection.
 */
public class ImageSelectionMockup extends JPanel {
	/**
	 * Selected images in click order; an image appears at most once, because the click handler
	 * removes it instead of adding it when it is already contained.
	 */
	private LinkedList<CImage> m_Selection = new LinkedList<CImage>();

	/** Mapping from JToggleButton to CImage. */
	private Hashtable<JToggleButton, CImage> m_Buttons = new Hashtable<JToggleButton, CImage>();

	private DentalRecord m_DR;

	/* dummy images of different types */
	private CImage m_PanImage;
	private CImage m_CephImage;
	private CImage m_PhotoImage;
	private CImage m_CBCTImage;
	private CImage m_IntraImage1;
	private CImage m_IntraImage2;

	//****************************************************************************
	/**
	 * Creates the Selection Simulation on the given Dental Record.
	 * 
	 * @param dr The Dental Record
	 */
	public ImageSelectionMockup(DentalRecord dr) {
		// Arguments are ID, type and tooth mask; the photo, CBCT and first intraoral images all
		// share ID 3 and differ only in type and mask.
		m_PanImage = createImage(1, 1, 0);
		m_CephImage = createImage(2, 2, 0);
		m_PhotoImage = createImage(3, 4, 0);
		m_CBCTImage = createImage(3, 5, 0);
		m_IntraImage1 = createImage(3, 3, 20480);
		m_IntraImage2 = createImage(4, 3, 199);

		m_DR = dr;
		setAlignmentX(0.0f);
		setAlignmentY(0.0f);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// A very large maximum lets a BoxLayout parent stretch this panel.
		setMaximumSize(new Dimension(10000, 10000));

		JPanel panel = AuxStuff.createVerticalBox();
		panel.setBorder(BorderFactory.createTitledBorder("Selection Simulation"));
		panel.add(createSelectionButton("Panoramic", m_PanImage));
		panel.add(createSelectionButton("Cephalometric", m_CephImage));
		panel.add(createSelectionButton("Computed Tomo", m_CBCTImage));
		panel.add(createSelectionButton("Photo", m_PhotoImage));
		panel.add(createSelectionButton("IntraOral 1", m_IntraImage1));
		panel.add(createSelectionButton("IntraOral 2", m_IntraImage2));
		add(panel);
	}

	//****************************************************************************
	private void selectionChanged() {
		// Sets every button from list membership, so clearSelection also deselects buttons it
		// never touched directly.
		for (JToggleButton button : m_Buttons.keySet()) {
			button.setSelected(m_Selection.contains(m_Buttons.get(button)));
		}

		m_DR.setImageSelection(m_Selection);
	}

	//****************************************************************************
	public void clearSelection() {
		m_Selection.clear();
		selectionChanged();
	}

	//****************************************************************************
	private JToggleButton createSelectionButton(String label, final CImage image) {
		JToggleButton button = new JToggleButton(label);
		// Equal minimum, preferred and maximum sizes keep every button at 200x40 inside the
		// vertical box.
		Dimension Dim = new Dimension(200, 40);
		button.setMinimumSize(Dim);
		button.setPreferredSize(Dim);
		button.setMaximumSize(Dim);

		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Membership is decided by contains, so it depends on CImage equality.
				if (!m_Selection.contains(image)) {
					m_Selection.add(image);
				} else {
					m_Selection.remove(image);
				}

				selectionChanged();
			}
		});

		m_Buttons.put(button, image);
		return button;
	}

	//****************************************************************************
	private CImage createImage(int ID, int Type, int ToothMask) {
		/* minimum to satisfy image selection - types and teeth */
		ImageInfo Info = new ImageInfo();
		// The image and thumbnail stay null and the lists stay empty; only the info fields below
		// are set.
		LinkedList DrawingList = new LinkedList();
		LinkedList ToothList = new LinkedList();
		TransferImage Image = null;
		byte[] Thumbnail = null;
		LinkedList NotesList = new LinkedList();
		LinkedList MasksList = new LinkedList();

		Info.setImageID(ID);
		Info.setImageType(Type);
		Info.setToothMask(ToothMask);

		return new CImage(Info, DrawingList, ToothList, Image, Thumbnail, NotesList, MasksList, null);
	}
}
