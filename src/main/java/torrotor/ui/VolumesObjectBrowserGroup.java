package torrotor.ui;

import java.awt.Color;
import java.util.HashMap;
import java.util.Vector;

import torrotor.compare.CompareUI;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import sellemex.types.CImage;

/**
 * Object browser group of the compare module listing its two volumes: the reference volume (cube
 * 0) and the compared volume (cube 1), each with its date and comment; under the compared volume a
 * colour bar sets its pseudo colours. The rows follow the image controller's cube load (2, 8) and
 * remove (3) events.
 */
public class VolumesObjectBrowserGroup extends ObjectSelectionGroup implements ImageChangeListener {

	private CompareUI m_ParentUI;
	private ImageController m_ImageController;

	/**
	 * @param imageController image controller holding both volumes
	 * @param controller action controller of the module
	 * @param parentUI compare UI the group is shown in
	 * @param uiKey key of that UI
	 * @param maxWidth width of the rows
	 */
	public VolumesObjectBrowserGroup(ImageController imageController, ActionController controller, CompareUI parentUI, String uiKey, int maxWidth) {
		super(parentUI.getDialogOwner(), maxWidth, Color.WHITE);
		m_ImageController = imageController;
		m_ParentUI = parentUI;
		m_UIKey = uiKey;
		// The group registers itself here and is never removed as a listener in this class.
		m_ImageController.addImageChangeListener(this);
	}

	@Override
	protected void createToolPanels() {
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showColorButton(false);
		m_ToolElement.showCheckBox(false);
		m_ToolElement.createToolPanel(ResImg3D.L_VOLUMES);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	/**
	 * Rebuilds the rows from the volumes loaded in cubes 0 and 1.
	 */
	public void updateVolumes() {
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();
		// A cube without an image is skipped, so there are 0 to 2 rows. A row's id is its cube
		// number.
		for (int cube = 0; cube < 2; cube++) {
			CImage image = m_ImageController.imageAvailable(cube) ? m_ImageController.getCImage(cube) : null;
			if (image == null)
				continue;
			Vector<ObjectSelectionElement> children = new Vector<ObjectSelectionElement>();
			// A comment row is added only when attribute 2 is not empty.
			String comment = image.getStringAttrib(2, "");
			if (comment != null && comment.length() > 0) {
				ObjectSelectionElement commentRow = new ObjectSelectionElement(this, m_MaxWidth);
				commentRow.createCommentElementPanel(cube, comment);
				children.add(commentRow);
			}
			// Only the compared volume gets the colour bar for its pseudo colours.
			if (cube == 1) {
				ObjectSelectionElement colorBar = new ObjectSelectionElement(this, m_MaxWidth);
				colorBar.createColorBarElementPanel(cube, m_ImageController.getComparePseudoPoints(),
						m_ImageController.getComparePseudoColors(), m_ImageController, m_ParentUI);
				children.add(colorBar);
			}
			ObjectSelectionElement row = new ObjectSelectionElement(this, m_MaxWidth);
			row.showColorButton(false);
			row.showCheckBox(false);
			// The row itself cannot be selected. Its comment and colour bar are grouped under it.
			row.allowPanelSelecting(false);
			row.setGroupedElements(children);
			String name = (cube == 0 ? ResImg3D.L_REFERENCE + " " : "") + image.getImageDateTime();
			row.createBasicElementPanel(cube, name, null);
			elements.add(row);
		}
		if (!elements.isEmpty())
			m_ElementGroups.put(ResImg3D.L_VOLUMES, elements);
		updateElements(false, false);
		m_ParentUI.updateObjectBrowserSize();
	}

	@Override
	public void imageChangePerformed(ImageChangeEvent event) {
		int id = event.getID();
		if (id == ImageChangeEvent.OPEN_IMAGE || id == ImageChangeEvent.INIT_DONE || id == ImageChangeEvent.CLEAR_IMAGE)
			updateVolumes();
	}

	@Override
	protected void elementSelected(int id) {
	}

	@Override
	protected void elementColorChanged(int id, Color color) {
	}

	@Override
	protected void colorOfSelectedChanged(Color color) {
	}

	@Override
	public void toolDoubleClicked() {
		super.toolDoubleClicked();
		m_ParentUI.updateObjectBrowserSize();
	}
}
