package torrotor.panoramic;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;
import torrotor.ui.IPrintablePanel;

import ralradex.res.RxText;

/**
 * Dialog of the 2D save and print of the 3D views: the options (colour, double size, one image per
 * view group, large fonts, as shown, keep as default) over the views that will be saved. The views
 * are added as panel groups before the dialog is shown; after OK the images are made from them with
 * the chosen options (see ViewSaver).
 */
public class ViewSaveDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	private ViewSaver m_Saver = new ViewSaver();
	private JCheckBox m_ColorBox = new JCheckBox(ResImg.L_COLOR);
	private JCheckBox m_LargeBox = new JCheckBox("Double size");
	private JCheckBox m_SingleBox = new JCheckBox("One image per view group");
	private JCheckBox m_LargeFontsBox = new JCheckBox("Large fonts");
	private JCheckBox m_AsShownBox = new JCheckBox("As shown");
	private JCheckBox m_DefaultBox = new JCheckBox(ResImg3D.L_SET_AS_DEFAULT_PRESET);
	private JLabel m_ViewsLabel = new JLabel();
	private boolean m_ForScreenshot;

	/**
	 * @param owner owner frame
	 * @param onlyPrint true when the images are only printed
	 * @param colorAllowed false when the output is grey only (DICOM)
	 * @param forScreenshot true for canvas snapshots (surface scans): scale options do not apply
	 * @param dicom true when the images are saved as DICOM
	 */
	public ViewSaveDlg(Frame owner, boolean onlyPrint, boolean colorAllowed, boolean forScreenshot, boolean dicom) {
		super(owner, onlyPrint ? RxText.L_PRINT : ResImg3D.L_SAVE_2D, true);
		m_ForScreenshot = forScreenshot;
		// DICOM output is never in colour, so the colour box is greyed out there even when colour
		// is otherwise allowed.
		m_ColorBox.setEnabled(colorAllowed && !dicom);
		// Screenshots are canvas snapshots, which have no as-shown or double-size rendering, so
		// both options are disabled for them.
		m_AsShownBox.setEnabled(!forScreenshot);
		m_LargeBox.setEnabled(!forScreenshot);

		JPanel options = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		options.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		options.add(m_ViewsLabel);
		options.add(m_ColorBox);
		options.add(m_LargeBox);
		options.add(m_SingleBox);
		options.add(m_LargeFontsBox);
		options.add(m_AsShownBox);
		options.add(m_DefaultBox);
		getContentPane().add(options, BorderLayout.CENTER);
		addOkCancelPanel();
	}

	/** @see ViewSaver#setDataParameters(double, int) */
	public void setDataParameters(double pixelSizeMM, int sizeX) {
		m_Saver.setDataParameters(pixelSizeMM, sizeX);
	}

	/** @see ViewSaver#setActionController(ActionController) */
	public void setActionController(ActionController controller) {
		m_Saver.setActionController(controller);
	}

	/**
	 * The options the dialog starts with.
	 */
	public void setDefaultOptions(boolean color, boolean large, boolean single, boolean largeFonts, boolean printAsShown) {
		// Each default is masked by the box's enabled state, so a disabled option never starts
		// selected; this relies on the constructor having set the enabled states first.
		m_ColorBox.setSelected(color && m_ColorBox.isEnabled());
		m_LargeBox.setSelected(large && m_LargeBox.isEnabled());
		m_SingleBox.setSelected(single);
		m_LargeFontsBox.setSelected(largeFonts);
		m_AsShownBox.setSelected(printAsShown && m_AsShownBox.isEnabled());
	}

	/** @see ViewSaver#addPanelGroup(IPrintablePanel[], int, boolean, boolean, boolean, boolean) */
	public void addPanelGroup(IPrintablePanel[] panels, int rows, boolean cursors, boolean header, boolean footer, boolean border) {
		m_Saver.addPanelGroup(panels, rows, cursors, header, footer, border);
	}

	/**
	 * Lays the dialog out once the panel groups are added.
	 */
	public void setupDialog() {
		// Call this after the last addPanelGroup: the label counts every panel of every group, and
		// null or empty groups were never added.
		int n = 0;
		for (ViewSaver.PanelGroup g : m_Saver.m_Groups)
			n += g.m_Panels.length;
		m_ViewsLabel.setText(n + " " + (m_ForScreenshot ? "snapshot(s)" : "view(s)"));
		pack();
	}

	/**
	 * Makes the images with the chosen options.
	 */
	public Vector<BufferedImage> getPrintableImages(ProgressMonitor monitor) {
		// The options are read from the boxes at this call, not when OK is pressed; the
		// one-image-per-group option is not part of PrintOptions and is set on its own.
		m_Saver.setPrintOptions(new PrintOptions(colorImage(), largeImage(), largeFonts(), printAsShown()));
		m_Saver.m_SingleImage = singleImage();
		return m_Saver.getPrintableImages(monitor);
	}

	/** @see ViewSaver#getPrintablePanelInfos() */
	public Object[][] getPrintablePanelInfos() {
		return m_Saver.getPrintablePanelInfos();
	}

	public boolean largeImage() {
		return m_LargeBox.isSelected();
	}

	public boolean colorImage() {
		return m_ColorBox.isSelected();
	}

	public boolean singleImage() {
		return m_SingleBox.isSelected();
	}

	public boolean largeFonts() {
		return m_LargeFontsBox.isSelected();
	}

	public boolean printAsShown() {
		return m_AsShownBox.isSelected();
	}

	/** @return true when the options are to be kept as the defaults */
	public boolean setAsDefault() {
		return m_DefaultBox.isSelected();
	}

	@Override
	protected void onOK() {
		// OK only records IDOK and closes; the images are made afterwards through
		// getPrintableImages, which still reads the boxes after dispose.
		m_ReturnValue = IDOK;
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
