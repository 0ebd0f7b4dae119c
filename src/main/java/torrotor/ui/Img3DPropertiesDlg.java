/*
 * Shows the properties of one image in a dialog and writes the user's edits back into that image
 * when OK is pressed. The constructor runs create_GUI, which builds three stacked views: general
 * parameters, a free-text diagnosis and a table of all parameters. The toggle buttons from
 * createButtonPanel switch between these views, hiding the other two. The general view holds file
 * info, the x-ray parameters filled by setXRayParams, an optional DICOM status block from
 * createDicomStatusPanel and a comments field. A scratch CImage holds the pending DICOM storage
 * choice. onOK compares that choice and each edited field with the image, replaces only values
 * that differ and then disposes; onCancel disposes without writing anything.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.ImgPropertiesDlg;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextArea;
import belsatec.uikit.RxTextField;

import torrotor.res.ResImg3D;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

/**
 * 
 * Dialog showing the properties of a 3D image.
 * 
 */
public class Img3DPropertiesDlg extends RxDialog
{
    /**
     * Stays null unless createExpDatePanel runs; onOK writes the exposure date back only when this
     * combo exists.
     */
    private DateComboBox     m_ExpDateCombo;
    /**
     * Read-only field showing the pixel size; on OK, getPixelSize parses its text back into the
     * image info for non-PM images.
     */
    private RxTextField      m_PixelSizeField;
    private RxTextField      m_SerialNumberField;
    private RxTextField      m_VoltageField;
    private RxTextField      m_CurrentField;
    private RxTextField      m_ExpTimeField;
    private RxTextField      m_DapField;
    private RxTextField      m_ExpQualityField;
    private RxTextField      m_CommentsField;
    /**
     * Created only by createDicomStatusPanel, in DICOM mode and while the stored status is not
     * Success. onOK applies the storage attribute only when this is non-null.
     */
    private JCheckBox        m_DicomStorageCheckBox;
    private IImagingProxy    m_ImagingProxy;
    private final CImage     m_CImage;
    /**
     * Built in the constructor from the image's info. It feeds the file-info and date panels and
     * the scratch image, while onOK writes the pixel size into m_CImage's own info object instead.
     */
    private final ImageInfo  m_ImageInfo;
    private RxTextField      m_DICOMStatusField;
    private RxTextField      m_DICOMcommitmentField;
    /**
     * Scratch image built from cloneAttributes() plus the image's ops, implants and overlays. The
     * storage checkbox writes attribute 102 here, so the choice reaches m_CImage only on OK and is
     * dropped on cancel.
     */
    private CImage           m_TmpImage;
    private JToggleButton    m_GeneralButton;
    private JToggleButton    m_DiagnoseButton;
    private JToggleButton    m_AllParamsButton;
    private JPanel           m_ParamPanel;
    private JPanel           m_DiagnosePanel;
    private JPanel           m_AllPanel;

    /**
     * Diagnosis editor, capped at 5000 characters; it is filled from getDiagnose in create_GUI and
     * read back in onOK.
     */
    private RxTextArea       m_DiagTextArea;

    /**
     * Standard-Constructor.
     * 
     * @param parentFrame   The owner frame
     * @param atComp        The component to place the dialog relative to, or null
     * @param aImagingProxy The ImagingProxy is used to load the DICOM attributes
     *                      of the current image
     * @param aCImage           The image to be used
     */
    public Img3DPropertiesDlg(Frame parentFrame, Component atComp,  
            IImagingProxy aImagingProxy,
            CImage aCImage)
    {
        super(parentFrame, ResImg3D.L_IMAGE_PROPERTIES, false, false, true);
        
        m_ImagingProxy = aImagingProxy;
        m_CImage = aCImage;
        // m_ImageInfo must exist before create_GUI runs, because the file-info panel and the
        // scratch image both read it.
        m_ImageInfo = new ImageInfo(m_CImage.getImageInfo());
        create_GUI();

        // Positioning comes after create_GUI has called pack, so the final dialog size is used
        // when placing it next to the component.
        if (atComp != null)
            setLocationRelativeTo(atComp);

    }

    /**
     * Builds every panel in a fixed order: the views, then the scratch image, then the DICOM
     * block, comments and buttons. It then equalises sizes, loads comments and diagnosis, and
     * packs last.
     */
    protected void create_GUI()
    {
        getContentPane();
        JPanel contents = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel buttonPanel = createButtonPanel();
       
        m_ParamPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ParamPanel.setBorder(BorderFactory.createEmptyBorder(0,16,16,16));
        m_ParamPanel.setOpaque(false);
        m_DiagnosePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_DiagnosePanel.setBorder(BorderFactory.createEmptyBorder(0,16,16,16));
        m_DiagnosePanel.setOpaque(false);
        m_AllPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_AllPanel.setBorder(BorderFactory.createEmptyBorder(0,16,16,16));
        m_AllPanel.setOpaque(false);

        // prepare dicom attrib before
        // create all panels
        // it will collect the image dicom-attributes

        Boolean dicomStorageCheckBoxSelection = null;
        // These three fields are assigned only in createDicomStatusPanel, which runs further down.
        // On this build, therefore, each value handed to createParamTables is null.
        if (m_DicomStorageCheckBox != null)
            dicomStorageCheckBoxSelection = new Boolean(m_DicomStorageCheckBox.isSelected());
        
        String dicomStatusFieldText = null;
        if (m_DICOMStatusField != null)
            dicomStatusFieldText = m_DICOMStatusField.getText();

        String dicomCCFieldText = null;
        if (m_DICOMcommitmentField != null)
            dicomCCFieldText = m_DICOMcommitmentField.getText();
        
        // Table of every parameter for the third view. Its 370×350 preferred size sits next to the
        // diagnosis pane's 370×330 so the switchable views have similar extents.
        JPanel paramTables = ImgPropertiesDlg.createParamTables(this, null,
                m_CImage, dicomStorageCheckBoxSelection,
                dicomStatusFieldText, dicomCCFieldText, true);
        m_AllPanel.add(Box.createVerticalStrut(8));
        m_AllPanel.add(paramTables );
        paramTables.setOpaque(false);
        paramTables.setPreferredSize(new Dimension(370, 350));
        PanelFactory.setTitleBorder(paramTables, ResBase.L_ALL_PARAMETERS);
        
        // Text wraps at word boundaries and is limited to 5000 characters. The dark colours match
        // the comments field.
        m_DiagTextArea = new RxTextArea(0);
        m_DiagTextArea.setMaxLength(5000);
        m_DiagTextArea.setLineWrap(true);
        m_DiagTextArea.setWrapStyleWord(true);
        m_DiagTextArea.setBackground(Color.DARK_GRAY);
        m_DiagTextArea.setForeground(Color.WHITE);
        m_DiagTextArea.setCaretColor(Color.WHITE);
        JScrollPane scrollPane = new JScrollPane(m_DiagTextArea);
        m_DiagnosePanel.add(Box.createVerticalStrut(8));
        m_DiagnosePanel.add(scrollPane );
        PanelFactory.setTitleBorder(scrollPane, ResImg.TAB_DIAGNOSIS);
        scrollPane.setPreferredSize(new Dimension(370, 330));
        scrollPane.setOpaque(false);
        
        JPanel fileInfoPanel = createFileInfoPanel();
        m_ParamPanel.add(Box.createVerticalStrut(8));
        m_ParamPanel.add(fileInfoPanel);
        m_ParamPanel.add(Box.createVerticalStrut(8));
        fileInfoPanel.setOpaque(false);
            
        JPanel xrayParamsPanel = createXRayParamsPanel();
        m_ParamPanel.add(Box.createVerticalStrut(8));
        m_ParamPanel.add(xrayParamsPanel);
        m_ParamPanel.add(Box.createVerticalStrut(8));
        xrayParamsPanel.setOpaque(false);

        //
        // Copy m_CImage and set some attributes edited and then apply/discard
        //
        LinkedList imageOps = m_CImage.getImageOps();
        // The scratch image must be built before createDicomStatusPanel is called. The storage
        // checkbox listener created there writes into m_TmpImage and ignores clicks while it is
        // null.
        LinkedList attribs = m_CImage.cloneAttributes();
        LinkedList implants = m_CImage.getImplants();
        LinkedList csOverlays = m_CImage.getActiveCSurfaceOverlays();
        
        m_TmpImage = new CImage(m_ImageInfo, null, attribs,
                null, null, null, 
                imageOps, implants);
        m_TmpImage.setCSurfaceOverlays(csOverlays);
        
        // Null when there is no DICOM data to show and no checkbox was created. In that case the
        // general view gets no DICOM block and no extra struts.
        JPanel dicomStatusPanel = createDicomStatusPanel();
        if (dicomStatusPanel != null)
        {
            m_ParamPanel.add(Box.createVerticalStrut(8));
            m_ParamPanel.add(dicomStatusPanel);
            m_ParamPanel.add(Box.createVerticalStrut(8));
            dicomStatusPanel.setOpaque(false);
        }

        contents.add(Box.createVerticalStrut(8));
        contents.add(buttonPanel);
        contents.add(m_ParamPanel);
        contents.add(m_DiagnosePanel);
        contents.add(m_AllPanel);
        // The dialog starts on the general view, matching the General toggle that
        // createButtonPanel selects.
        m_DiagnosePanel.setVisible(false);
        m_AllPanel.setVisible(false);
        contents.setOpaque(false);

        // add contents to the outermost panel
        m_OutermostPanel.add(contents);

        // Comments Panel
        m_CommentsField = new RxTextField(30);
        // Comments are limited to 260 characters; onOK stores them as string attribute 2.
        m_CommentsField.setMaxLength(260);
        m_CommentsField.setBackground(Color.DARK_GRAY);
        m_CommentsField.setForeground(Color.WHITE);
        PanelFactory.createRoundShadedBorder(m_CommentsField);
        JPanel commentsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        commentsPanel.setOpaque(false);
        commentsPanel.add(m_CommentsField);
        PanelFactory.setTitleBorder(commentsPanel, ResImg3D.L_COMMENTS);
        m_ParamPanel.add(Box.createVerticalStrut(8));
        m_ParamPanel.add(commentsPanel);
        
        JPanel ctrlButtons = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        ctrlButtons.setOpaque(false);
        JButton ok = new JButton(ResBase.L_OK);
        ok.setOpaque(false);
        PanelFactory.createRoundShadedBorder(ok);
        JButton cancel = new JButton(ResBase.L_CANCEL);
        cancel.setOpaque(false);
        PanelFactory.createRoundShadedBorder(cancel);

        ok.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
        cancel.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);

        ctrlButtons.add(Box.createHorizontalGlue());
        ctrlButtons.add(ok);
        ctrlButtons.add(Box.createHorizontalStrut(4));
        ctrlButtons.add(cancel);
        ctrlButtons.add(Box.createHorizontalGlue());
        m_ParamPanel.add(Box.createVerticalStrut(4));
        
        contents.add(ctrlButtons);
        contents.add(Box.createVerticalStrut(8));

        // listener
        cancel.addActionListener( new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        Img3DPropertiesDlg.this.onCancel();
                    }
                });

        ok.addActionListener( new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        Img3DPropertiesDlg.this.onOK();
                    }
                });

        // Make the buttons the same size

        Dimension dim = new Dimension(
                cancel.getMinimumSize().width,
                cancel.getFont().getSize() + 10);
        // Both buttons get the cancel button's minimum width and a height of its font size plus
        // 10. For example, a 12-point font gives 22 pixels.
        ok.setPreferredSize(dim);
        cancel.setPreferredSize(dim);

        //
        // Make the views the same size
        // ***************************************************

        JComponent[] sameSizeLeftPanelComps =
        {
            fileInfoPanel, xrayParamsPanel, m_ParamPanel, commentsPanel, m_AllPanel
        };
        // When a DICOM block exists it replaces m_AllPanel in the first group. m_AllPanel is then
        // sized only through the second group.
        if (dicomStatusPanel != null)
        {
            sameSizeLeftPanelComps = new JComponent[] 
                   {fileInfoPanel, xrayParamsPanel, m_ParamPanel , commentsPanel, dicomStatusPanel};
        }

        JComponent[] sameSizeRightPanelComps =
        {
            m_ParamPanel, m_DiagnosePanel, m_AllPanel
        };

        LayoutTools.makeSameSize(sameSizeLeftPanelComps,
                (short) 1);
        LayoutTools.makeSameSize(sameSizeRightPanelComps,
                (short) 2);
 
        // widen the comments-field to fill its panel (at most 20 steps)
        int maxRetry = 0;
        // Grows the comments field one column at a time until its preferred width reaches the
        // panel's width minus 20. The maxRetry test stops after 20 added columns, so a field
        // starting at 30 columns ends at 50 at most.
        int maxWidth = commentsPanel.getPreferredSize().width - 20;
        int width = m_CommentsField.getPreferredSize().width;
        while (width < maxWidth)
        {
            if (maxRetry++ >= 20)
                break;

            int colCount = m_CommentsField.getColumns();
            m_CommentsField.setColumns(colCount + 1);
            width = m_CommentsField.getPreferredSize().width;
        }

        String comments = m_CImage.getStringAttrib(2);
        // Only a non-empty attribute 2 is loaded; when it is null or empty the field stays blank.
        if (comments != null &&
                comments.length() > 0)
        {
            m_CommentsField.setText(comments);
        }
        // set default state = clean
        m_CommentsField.setClean();

        // DIAGNOSE
        if (m_CImage != null)
        {
            String diagText = m_CImage.getDiagnose();
            m_DiagTextArea.setText(diagText);
        }
        
        // pack must stay last so that every preferred size set above, including the widened
        // comments field, is taken into account.
        pack();
    }
    
    /**
     * Builds the three-way view switch: one toggle per view, centred between glue and two spacer
     * panels, and joined in a ButtonGroup.
     */
    private JPanel createButtonPanel()
    {
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        m_GeneralButton = new JToggleButton(ResImg.TAB_GENERAL);
        m_DiagnoseButton = new JToggleButton(ResImg.TAB_DIAGNOSIS);
        m_AllParamsButton = new JToggleButton(ResBase.L_ALL_PARAMETERS);
        
        // A single listener serves all three toggles and checks which toggle is selected rather
        // than the event source. Because the ButtonGroup allows one selection, the final else
        // stands for All Parameters. Each branch acts only while its view is hidden, so clicking
        // the already selected toggle changes nothing.
        ActionListener al = new AbstractAction()
        {
            public void actionPerformed(ActionEvent aE)
            {
                    if (m_GeneralButton.isSelected())
                    {
                        if (!m_ParamPanel.isVisible())
                        {
                            m_AllPanel.setVisible(false);
                            m_DiagnosePanel.setVisible(false);
                            m_ParamPanel.setVisible(true);
                        }
                    }
                    else if (m_DiagnoseButton.isSelected())
                    {
                        if (!m_DiagnosePanel.isVisible())
                        {
                            m_DiagTextArea.revalidate();                     
                            m_DiagnosePanel.setVisible(true);
                            m_ParamPanel.setVisible(false);
                            m_AllPanel.setVisible(false);
                        }
                    }
                    else
                    {
                        if (!m_AllPanel.isVisible())
                        {
                            m_AllPanel.setVisible(true);
                            m_DiagnosePanel.setVisible(false);
                            m_ParamPanel.setVisible(false);
                        }
                    }
            }
        };
        m_GeneralButton.addActionListener(al);
        m_DiagnoseButton.addActionListener(al);
        m_AllParamsButton.addActionListener(al);
        m_GeneralButton.setOpaque(false);
        m_DiagnoseButton.setOpaque(false);
        m_AllParamsButton.setOpaque(false);
        
        buttonPanel.add(Box.createHorizontalGlue());
        
        // A 70-pixel spacer with a blank label and an empty title border, repeated on the right so
        // the toggles stay centred between the glue.
        JPanel dummy  = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        dummy.setPreferredSize(new Dimension(70, 10));
        dummy.add(new JLabel("        "));
        dummy.setOpaque(false);
        PanelFactory.setTitleBorder(dummy, "");
        buttonPanel.add(dummy);
        
        buttonPanel.add(m_GeneralButton);
        buttonPanel.add(m_DiagnoseButton);
        buttonPanel.add(m_AllParamsButton);
        
        dummy  = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        dummy.setPreferredSize(new Dimension(70, 10));
        dummy.add(new JLabel("        "));
        dummy.setOpaque(false);
        PanelFactory.setTitleBorder(dummy, "");
        buttonPanel.add(dummy);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.setOpaque(false);

        // The group keeps the toggles mutually exclusive. setSelected fires no ActionEvent, so the
        // listener does not run here; the initial visibility comes from create_GUI.
        ButtonGroup bg = new ButtonGroup();
        bg.add(m_GeneralButton);
        bg.add(m_DiagnoseButton);
        bg.add(m_AllParamsButton);
        m_GeneralButton.setSelected(true);
        
        m_GeneralButton.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
        m_DiagnoseButton.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
        m_AllParamsButton.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
        
        return buttonPanel;
    }

    @Override
    protected int getHelpCode()
    {
       return 520;
    }
    
    /**
     * Applies the edits directly to m_CImage. Each value is compared with the stored one first, so
     * only differing values are replaced, and then the dialog is disposed.
     */
    @Override
    protected void onOK()
    {
        ImageInfo imgInfo = m_CImage.getImageInfo();

        // PM images skip both the pixel-size write-back and the typed exposure write-back,
        // matching the exposure fields locked for them in createXRayParamsPanel.
        if (! m_CImage.isPmImage())
        {
            // put the pixel size into img
            getPixelSize(imgInfo);
        }
        
        if (m_ExpDateCombo != null &&
                imgInfo.getImageDate() != m_ExpDateCombo.getDateInt())
        {
            m_CImage.setImageDate(m_ExpDateCombo.getDateInt());
        }

        if (! m_CImage.isPmImage())
        {
            // put all editable fields like exposure parameter back
            // to img without regarding damage-clean !!
            getTypedExpValues();
        }

        // check if the value of dicomStorage has changed
        if (m_DicomStorageCheckBox != null)
        {
            // The checkbox listener changed only the scratch image. Attribute 102 is copied to
            // m_CImage here when it differs; for example, an image at 3 with the box ticked gives
            // a scratch value of 1, which is written.
            int attribValue = m_CImage.getIntAttrib(102);
            int tmpValue = m_TmpImage.getIntAttrib(102);
            if (attribValue != tmpValue)
            {
                m_CImage.replaceAttribute(102, tmpValue);
            }
        }

        String comments = m_CommentsField.getText();
        if (comments != null)
        {
            // Missing comments count as empty. An empty field over an image without attribute 2
            // therefore writes nothing.
            String existingComments = m_CImage.getStringAttrib(2, "");
            if (!comments.equals(existingComments))
                m_CImage.replaceAttribute(2, comments);
        }

        // DIAGNOSE
        String diagText = m_DiagTextArea.getText();
        if (diagText != null)
        {
            // When getDiagnose returns null, equals is false for any text, even an empty one, so
            // the text is written.
            String existingText = m_CImage.getDiagnose();
            if (!diagText.equals(existingText))
                m_CImage.setDiagnose(diagText); 
        }

        
        dispose();
    }

    @Override
    protected void onCancel()
    {
        // Cancel only disposes, so field edits and the scratch image's storage choice are
        // discarded.
        dispose();
    }

    /**
     * @return The exposure-date
     */
    private JPanel createExpDatePanel()
    {
        boolean expand = true;
        
        JPanel expPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        
        // The combo spans 1990 to the current year. An image date of 0 is replaced by today's date
        // before it is shown.
        m_ExpDateCombo = new DateComboBox(1990, RxTimeTools.getCurrentYear(),
                expand);
        expPanel.add(m_ExpDateCombo);

        int imgDate = m_ImageInfo.getImageDate();
        if (imgDate == 0)
            imgDate = RxTimeTools.getDateInt();

        m_ExpDateCombo.setDateInt(imgDate);
        
        expPanel.setBorder(BorderFactory.createTitledBorder(
                ResImg3D.L_EXPOSURE_DATE));
        return expPanel;
    }

    /**
     * @return The file-info panel
     */
    private JPanel createFileInfoPanel()
    {
        // Labels pair with the fields array below by index: date and time, width, height, frames
        // and voxel size.
        String[] labels =
            {
              ResImg3D.L_EXPOSURE_DATE, 
              RxText.L_WIDTH,
              RxText.L_HEIGHT,
              ResImg3D.L_NUM_FRAMES,
              ResImg3D.L_VOXEL_SIZE,
            };

        // Without a raw image, width, height and frame count start at 0.
        RawImage ri = m_CImage.getRawImage();
        int imgWidth = 0;
        if (ri != null)
            imgWidth = ri.getWidth();
        
        int imgHeight = 0;
        if (ri != null)
            imgHeight = ri.getHeight();
        
        int numFrames = 0;
        if (ri != null)
            numFrames = ri.getNumFrames();
        
        // Attributes 140 to 142 override the raw image's values when positive. For example, a raw
        // width of 256 with attribute 140 at 512 shows 512, while 0 keeps 256.
        int scaledWidth = m_CImage.getIntAttrib(140);
        int scaledHeight = m_CImage.getIntAttrib(141);
        int scaledFrames = m_CImage.getIntAttrib(142);

        if (scaledWidth > 0 && scaledWidth != imgWidth)
            imgWidth = scaledWidth;
        
        if (scaledHeight > 0 && scaledHeight != imgHeight)
            imgHeight = scaledHeight;

        if (scaledFrames > 0 && scaledFrames != numFrames)
            numFrames = scaledFrames;

        int pixSize = m_ImageInfo.getPixelSize();

        m_PixelSizeField = new RxTextField(4);

        RxTextField[] fields =
            {
              new RxTextField(9),
              new RxTextField(4),
              new RxTextField(4),
              new RxTextField(4),
              m_PixelSizeField,
            };

        // The first field joins the formatted date and time with a space and is capped at 20
        // characters.
        fields[0].setMaxLength(20);
        fields[0].setText(RxTimeTools.formatDate(
                m_ImageInfo.getImageDate()) + " " +
                RxTimeTools.formatTime(
                        m_ImageInfo.getImageTime()) );
        fields[1].setText(Integer.toString(imgWidth));
        fields[2].setText(Integer.toString(imgHeight));
        fields[3].setText(Integer.toString(numFrames));
        fields[4].setText(Integer.toString(pixSize));

        // Every file-info field is display-only and right-aligned. Because the pixel-size field is
        // one of them, getPixelSize later parses exactly the Integer.toString text set above.
        for (int i = 0; i < fields.length; i++)
        {
            fields[i].setEditable(false);
            fields[i].setFocusable(false);

            fields[i].setHorizontalAlignment(JTextField.RIGHT);
        }

        JPanel fileInfoPanel = PanelFactory.createInputPanel(labels, fields,
                null, true, null, false, true);

        PanelFactory.setTitleBorder(fileInfoPanel, ResImg3D.L_FILE_INFO);
        fileInfoPanel.add(Box.createVerticalGlue());
        return fileInfoPanel;
    }

    /**
     * @return The export DICOM status or null if we're not working DICOM mode
     */
    private JPanel createDicomStatusPanel()
    {
        // The storage status and commitment values come from the imaging server when possible and
        // fall back to the image's own attributes 102 and 103 on an exception. The panel also
        // creates the storage checkbox in DICOM mode.
        JPanel dicomStatusPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        ImageAttrib ia = null;
        ImageAttrib caeAttrib = null;

        // Without a proxy, both attributes stay null: the status defaults to 3 and the commitment
        // field stays blank.
        if (m_ImagingProxy != null)
        {
            // We ask the server for the real DICOM-storage-attribute.
            // If the request fails the server might be down. Then we take
            // the storage-info of the received image object.

            try
            {
                ImageAttrib iaByExample = new ImageAttrib();
                iaByExample.setImageID(m_CImage.getImageID());
                iaByExample.setAttribType(102);
                // A null or empty result leaves ia null without any fallback; only an exception
                // falls back to the image's attribute.
                LinkedList list = m_ImagingProxy.selectImageAttrib(iaByExample);
                if (list != null && list.size() > 0)
                    ia = (ImageAttrib) list.getFirst();
            }
            catch (Exception ex)
            {
                ia = m_CImage.getAttrib(102);
            }

            try
            {
                ImageAttrib iaByExample = new ImageAttrib();
                iaByExample.setImageID(m_CImage.getImageID());
                iaByExample.setAttribType(103);
                LinkedList list = m_ImagingProxy.selectImageAttrib(iaByExample);
                if (list != null && list.size() > 0)
                    caeAttrib = (ImageAttrib) list.getFirst();
            }
            catch (Exception ex)
            {
                caeAttrib = m_CImage.getAttrib(103);
            }


        }

        boolean allEmpty = true;

        // Setting 175 is read with a default of 0 (Off), and only 1 (On) enables DICOM mode.
        int workAsDicomInt = RxSettings.getGN(175, 0/*Off*/);
        boolean workAsDicom = workAsDicomInt == 1/*On*/ ? true : false;

        int storageAttrib = 3/*Not Scheduled*/;
        if (ia != null)
            storageAttrib = ia.getIntValue();
        
        // The checkbox appears only in DICOM mode while the storage value is not 2. It starts
        // ticked for any value other than 3; for example, 1 or 99 start ticked and 3 starts
        // unticked.
        if (workAsDicom && storageAttrib != 2/*Success*/)
        {
            boolean selected = (storageAttrib == 3) ? false : true;

            String label = ResImg3D.L_IMG_IS_SCHED_TO_BE_STORED;

            m_DicomStorageCheckBox = new JCheckBox(label, selected);

            m_DicomStorageCheckBox.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent aE)
                        {
                            // Writes 1 or 3 into the scratch image only; onOK later copies it to
                            // m_CImage.
                            if (m_TmpImage != null)
                            {
                                int value = 3;
                                if (m_DicomStorageCheckBox.isSelected())
                                    value = 1/*Scheduled*/;
                                else
                                    value = 3/*Not Scheduled*/;

                                m_TmpImage.replaceAttribute(
                                        102,
                                        value);
                            }

                        }});
            dicomStatusPanel.add(m_DicomStorageCheckBox);

            // Uses the checkbox's current font, made bold and one point smaller.
            int fontStyle = Font.BOLD;
            int fontSize = m_DicomStorageCheckBox.getFont().getSize();
            fontSize -= 1;
            Font fnt = m_DicomStorageCheckBox.getFont().deriveFont(fontStyle, fontSize);
            m_DicomStorageCheckBox.setFont(fnt);
            PanelFactory.setDockedLookAndFeel(m_DicomStorageCheckBox);
        }

        // get the storage attribute (always)
        ia = m_CImage.getAttrib(102);

        // Date, time and destination come from the image's own attribute 102, re-read just above.
        // The status text uses storageAttrib, which came from the server when the query succeeded.
        String[] labels =
            {
                ResImg3D.L_STORAGE_STATUS,
                ResImg3D.L_DATE,
                ResImg3D.L_TIME,
                ResImg3D.L_DESTINATION,
                ResBase.L_COMMITMENT,
            };

        m_DICOMStatusField = new RxTextField(10);
        // Status text is set only for 2 and 99. Any other value leaves the field blank, which the
        // emptiness check below counts as empty.
        if (storageAttrib == 2/*Success*/)
        {
            m_DICOMStatusField.setText(ResImg3D.L_SUCCESS);
        }
        else if (storageAttrib == 99/*Failed*/)
        {
            m_DICOMStatusField.setText(ResImg3D.L_FAILED);
        }
        m_DICOMStatusField.setEditable(false);
        m_DICOMStatusField.setFocusable(false);

        JTextField dateField = new JTextField(10);
        if (ia != null)
            dateField.setText(RxTimeTools.formatDate(ia.getUpdatedDate()));
        dateField.setEditable(false);
        dateField.setFocusable(false);

        JTextField timeField = new JTextField(10);
        if (ia != null)
            timeField.setText(RxTimeTools.formatTime(ia.getUpdatedTime()));
        timeField.setEditable(false);
        timeField.setFocusable(false);

        RxTextField destField = new RxTextField(16);
        if (ia != null)
            destField.setText(ia.getStringValue());
        destField.setEditable(false);
        destField.setFocusable(false);

        m_DICOMcommitmentField = new RxTextField(16);
        m_DICOMcommitmentField.setMaxLength(50);
        // Codes 1, 2, 272, 274, 281, 290, 305 and 531 each pick a fixed text. Any other code keeps
        // the plain unknown-failure text, without the failure prefix that code 2 adds.
        if (caeAttrib != null)
        {
            String cae = ResBase.T_SC_UNKNOWN_FAILURE;
            int commitAttrib = caeAttrib.getIntValue();
            switch (commitAttrib)
            {
            case 1:
                cae = ResBase.T_SC_SUCCESS;
                break;
            case 2:
                cae = ResBase.L_FAILURE + ": " + ResBase.T_SC_UNKNOWN_FAILURE;
                break;
            case 274:
                cae = ResBase.L_FAILURE + ": " + ResBase.T_SC_NO_SUCH_OBJECT_INSTANCE;
                break;
            case 305:
                cae = ResBase.L_FAILURE + ": " + ResBase.T_SC_DUPLICATE_TRANSACTION_UID;
                break;
            case 281:
                cae = ResBase.L_FAILURE + ": " + ResBase.T_SC_CLASS_INSTANCE_CONFLICT;
                break;
            case 290:
                cae = ResBase.L_FAILURE + ": " + ResBase.T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED;
                break;
            case 272:
                cae = ResBase.L_FAILURE + ": " + ResBase.T_SC_PROCESSING_FAILURE;
                break;
            case 531:
                cae = ResBase.L_FAILURE + ": " + ResBase.T_SC_RESOURCE_LIMITATION;
                break;
            }
            m_DICOMcommitmentField.setText(cae);
        }
        m_DICOMcommitmentField.setEditable(false);
        m_DICOMcommitmentField.setFocusable(false);
        
        JComponent[] fields =
            {
                m_DICOMStatusField,
                dateField,
                timeField,
                destField,
                m_DICOMcommitmentField,
            };

        JPanel pnl = PanelFactory.createInputPanel(labels,
                fields, null, true, null, false, true);

        dicomStatusPanel.add(pnl);

        dicomStatusPanel.add(Box.createVerticalGlue());

        PanelFactory.setTitleBorder(dicomStatusPanel,
                ResImg3D.L_DICOM_STATUS);

        // Is DICOM mode active ?   
        for (int i=0; i < fields.length; ++i)
        {
            // One non-blank field after trimming is enough to keep the panel. It is dropped only
            // when all five fields are blank and no checkbox exists.
            if (((JTextField) fields[i]).getText().trim().length() > 0)
            {
                allEmpty = false;
                break;
            }
        }
        if (allEmpty && m_DicomStorageCheckBox == null)
            // Not in DICOM mode
            // and no storage checkbox is shown
            return null;
        else
            return dicomStatusPanel;
    }

  /**
   * @return XRay-Params
   */
    private JPanel createXRayParamsPanel()
    {
        String[] labels =
            {
                ResImg.L_XRAY_SERIAL_NUMBER,
                ResImg.L_XRAY_VOLTAGE,
                ResImg.L_XRAY_CURRENT,
                ResImg.L_XRAY_EXP_TIME,
                ResImg.L_XRAY_DAP,
            };

        // The voltage, current and exposure-time fields use a second constructor argument of 5,
        // unlike the other fields.
        m_SerialNumberField = new RxTextField(12);
        m_VoltageField = new RxTextField(7, 5);
        m_CurrentField = new RxTextField(7, 5);
        m_ExpTimeField = new RxTextField(7, 5);
        m_DapField = new RxTextField(7);
        m_ExpQualityField = new RxTextField(7);

        RxTextField[] fields =
            {
                m_SerialNumberField,
                m_VoltageField,
                m_CurrentField,
                m_ExpTimeField,
                m_DapField,
            };

        // Must run after all fields exist, because setXRayParams writes into them.
        setXRayParams();

        // For PM images the three exposure fields are locked whatever values they hold.
        if (m_CImage.isPmImage())
        {
            // must not change
            m_VoltageField.setEditable(false);
            m_VoltageField.setFocusable(false);
        
            m_CurrentField.setEditable(false);
            m_CurrentField.setFocusable(false);

            m_ExpTimeField.setEditable(false);
            m_ExpTimeField.setFocusable(false);
        }

        // DAP, exposure quality and serial number are read-only for every image.
        m_DapField.setEditable(false);
        m_DapField.setFocusable(false);

        m_ExpQualityField.setEditable(false);
        m_ExpQualityField.setFocusable(false);

        m_SerialNumberField.setEditable(false);
        m_SerialNumberField.setFocusable(false);

        JPanel xrayParamsPanel = PanelFactory.createInputPanel(labels, fields,
                null, true, null, false, true);

        // The border draws only a one-pixel grey line at the top, with a bold white title.
        xrayParamsPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY),
                ResImg3D.L_XRAY_PARAMS, TitledBorder.LEADING, TitledBorder.TOP,
                RomexisLookAndFeel.getFont().deriveFont(Font.BOLD),
                Color.WHITE));

        xrayParamsPanel.add(Box.createVerticalGlue());
        return xrayParamsPanel;
    }

    private void setCephImageParams()
    {
        setXRayParams();
    }

    private void setIntraImageParams()
    {
        setXRayParams();
    }
    
    private void setXRayParams()
    {
        // Passes parameter types 100, 101 and 102, the same types that getTypedExpValues checks
        // before writing anything back.
        setXRayParams((short) 100,
                (short) 101,
                (short) 102);
    }

    /**
     * Sets the x-ray-parameter in the UI
     * 
     */
    private void setXRayParams(short voltageParamType, short currentParamType,
            short expTimeParamType)
    {
        // remember Serial Number
        String szSerialNumber = m_CImage.getStringParam(500);
        // The serial number comes from string param 500, falling back to string attribute 19. When
        // both are null the field stays empty.
        if (szSerialNumber == null)
            szSerialNumber = m_CImage.getStringAttrib(19);
        
        if (szSerialNumber != null)
            m_SerialNumberField.setText(szSerialNumber);
        
        double voltage = m_CImage.getDoubleParam(voltageParamType);
        double current = m_CImage.getDoubleParam(currentParamType);
        double expTime = m_CImage.getDoubleParam(expTimeParamType);
        double dap = m_CImage.getDoubleParam(107);
        double csurfaceExpQuality = m_CImage.getDoubleParam(507);
        
        // Numeric params are used only when all three are positive. Locale.US makes the decimal
        // separator a dot; for example, 90, 8 and 12.5 show as 90, 8.0 and 12.500. DAP and quality
        // are shown only when positive.
        if (expTime > 0 && current > 0 && voltage > 0)
        {
            // If there are valid numeric values put them to the fields
            // and don't allow to edit these values.
            // In the other case there are the values from ImageAttrib.
            
            m_VoltageField.setText(String.format(Locale.US, "%.0f", voltage));
            m_CurrentField.setText(String.format(Locale.US, "%.1f", current));
            m_ExpTimeField.setText(String.format(Locale.US, "%.3f", expTime));
            if (dap > 0)
                m_DapField.setText(String.format(Locale.US, "%.0f", dap));
            if (csurfaceExpQuality > 0)
                m_ExpQualityField.setText(String.format(Locale.US, "%.0f",
                        csurfaceExpQuality));

            // no longer editable
            m_VoltageField.setEditable(false);
            m_CurrentField.setEditable(false);
            m_ExpTimeField.setEditable(false);
        }
        else
        {
            // Otherwise string attributes 11 to 14 fill the fields, with empty text when an
            // attribute is missing. These fields stay editable unless the PM check in
            // createXRayParamsPanel locks them.
            m_VoltageField.setText(m_CImage.getStringAttrib(
                    11, ""));
            m_CurrentField.setText(m_CImage.getStringAttrib(
                    12, ""));
            m_ExpTimeField.setText(m_CImage.getStringAttrib(
                    13, ""));
            
            m_DapField.setText(m_CImage.getStringAttrib(
                    14, ""));
        }
    }

    /**
     * Blank text leaves the pixel size unchanged, and an equal value is not rewritten.
     * Integer.parseInt throws on non-numeric text, but this read-only field holds only
     * Integer.toString output.
     */
    private void getPixelSize(ImageInfo aImgInfo)
    {
        String str = m_PixelSizeField.getText();
        if (str != null && str.length() > 0)
        {
            int pixelSize = Integer.parseInt(str);
            int existingPixelSize = aImgInfo.getPixelSize();
            if (pixelSize != existingPixelSize)
                aImgInfo.setPixelSize(pixelSize);
        }
    }
    
    /**
     * Get the currently populated values of exposure into the image
     */
    private void getTypedExpValues()
    {
        // Technique params stored as numeric values
        // are not written back from here

        double voltage = 0;
        double current = 0;
        double mas = 0;
        
        // If any of params 100 to 102 is positive, nothing is written back. Only when all three
        // are 0 or less are the three fields stored as string attributes 11, 12 and 13.
        voltage = m_CImage.getDoubleParam(100);
        current = m_CImage.getDoubleParam(101);
        mas = m_CImage.getDoubleParam(102);
        
        if (voltage > 0 || current > 0 || mas > 0)
        {
            // numeric values present, no manual edition
            return;
        }
        else 
        {
            // we get it as String (ATTRIB)
            // not as numeric value (PARAM)
         
            replaceModifiedAttrib(11,
                    m_VoltageField.getText());
    
            replaceModifiedAttrib(12,
                    m_CurrentField.getText());
    
            replaceModifiedAttrib(13,
                    m_ExpTimeField.getText());            
         
            // we don't allow manual edition of DAP
        }
    }
    
    private void replaceModifiedAttrib(int aAttribType,
            String aValue)
    {
        // A null existing value always counts as modified, so even empty text is stored. An equal
        // string skips the write.
        String existingVal = m_CImage.getStringAttrib(aAttribType);
        if (existingVal != null &&
                existingVal.equals(aValue))
        {
            // not modified
        }
        else
        {
            // modified
            m_CImage.replaceAttribute(aAttribType, aValue);
        }
    }
    
}
