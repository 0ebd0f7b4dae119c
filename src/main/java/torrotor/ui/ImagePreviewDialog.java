/*
 * Shows the given strings as a scrolling list, each wrapped in its own panel with a label, with OK
 * and Cancel buttons below; OK disposes the dialog.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

@SuppressWarnings("serial")
public class ImagePreviewDialog extends RxDialog {
	
	ArrayList<JPanel> m_ImagePanes = new ArrayList<JPanel>();
	
	public ImagePreviewDialog(Frame parent, String images[]) {		
		super(parent, ResImg3D.L_IMAGE_PREVIEW, true, true);
		
		for(String i: images) {
			JPanel imagePane = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			JLabel label = new JLabel(i);
			imagePane.add(label);
			m_ImagePanes.add(imagePane);
		}

		JList imageList = new JList(m_ImagePanes.toArray());
		imageList.setCellRenderer(new ListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Returns the stored panel itself and ignores the selection and focus flags, so
				// rows are drawn with no selection highlight.
				return (Component) value;
			}
		});
		
		this.add(new JScrollPane(imageList));
		this.addOkCancelPanel();
		this.pack();
	}

	@Override
	public void onOK() {
		this.dispose();	
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

}
