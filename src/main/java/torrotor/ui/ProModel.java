/*
 * Shows a modal order form that collects delivery, billing and dealer details, either for a model
 * order or for a troubleshooting request, and packages the current volume with a text order form
 * for delivery. The form's text fields are static, so their contents stay from one opening to the
 * next within the process; the constructor and the billing and dealer sub-dialogs preload them
 * from local settings through setSaved, and storeTemplate writes them back. The OK button is
 * enabled once troubleshoot mode is chosen, or in order mode once the mandatory fields are filled
 * and the terms box is ticked. onOK asks for a delivery method, then a background thread writes
 * OrderForm.txt and calls send. send saves the image as DICOM, zips it with the order form, and
 * then saves the zip to the user's default directory, burns it to disc, or reads it in chunks
 * under a progress monitor.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileSystemView;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.ExportTools;
import belsatec.tools.RxBurner;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import vallanix.res.ResourceLabels;

import ralradex.res.ResCountry;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import valroro.service.DcmImage;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

/**
 * Builds on RxDialog and uses its m_ButtonOK, m_ButtonCancel, m_ButtonPanel, m_TitleLabel,
 * addOkCancelPanel and getReturnValue, and supplies its own onOK and getHelpCode.
 */
public class ProModel extends RxDialog
{
    /**
     * The module supplies the parent frame, the patient, the local settings store, the database
     * proxy, the workstation and the image controller that send reads the volume from.
     */
    Img3DModule     m_Module;
    /**
     * The controller passed to the constructor. send reads the voxel cube level and window from
     * it, but reads the image itself through m_Module.m_ImageController.
     */
    ImageController m_ImageController;
    String          m_FileName;
    /**
     * This is the terms checkbox. In this class, order mode enables OK only while it is ticked.
     */
    JCheckBox       m_Agreement;
    /**
     * Read on the background thread for the NERVES line of the order form, and in send to decide
     * whether overlay models are burned into the image.
     */
    JCheckBox       m_Nerves;

    static boolean        m_StoreTemplate = false;
    /**
     * Set by the two mode radio buttons. When true, checkMandatoryFields requires only the two
     * name fields, the option dialog and progress titles switch wording, the order form gets a
     * leading marker line, and send skips nerve burning.
     */
    boolean               m_TroubleShoot  = false;
    /**
     * Static, so each field is created once per class load. Text typed in one dialog instance is
     * still there the next time the dialog opens, unless setSaved overwrites it with a stored
     * value.
     */
    static RxTextField    m_Title         = new RxTextField(9);
    static RxTextField    m_Company       = new RxTextField(30);
    static RxTextField    m_FirstName     = new RxTextField(9);
    static RxTextField    m_LastName      = new RxTextField(13);
    static RxTextField    m_Address1      = new RxTextField(30);
    static RxTextField    m_Address2      = new RxTextField(30);
    static RxTextField    m_Postcode      = new RxTextField(13);
    static RxTextField    m_City          = new RxTextField(13);
    static RxTextField    m_State         = new RxTextField(30);
    static RxTextField    m_Country       = new RxTextField(30);
    static RxTextField    m_Email         = new RxTextField(30);
    static RxTextField    m_Tele          = new RxTextField(13);
    static RxTextField    m_Fax           = new RxTextField(13);
    static RxTextField    m_ProModelID    = new RxTextField(30);
    static RxTextField    m_Reference     = new RxTextField(30);
    static RxTextField    m_Notes1        = new RxTextField(30);
    static RxTextField    m_Notes2        = new RxTextField(30);
    /**
     * Recreated by every constructor call. m_Country holds the country text that is checked,
     * stored and written to the order form; the combo only feeds it.
     */
    static JComboBox      m_CountryCB;
    static JTextArea      m_NotesArea;
    static JButton        m_PricingInfo;

    /**
     * These fields are edited only in BillingInfo, but onOK writes them to the order form in every
     * case. If the sub-dialog was never opened, the form gets whatever they last held, possibly
     * empty text.
     */
    static RxTextField    m_BillingAddress1     = new RxTextField(30);
    static RxTextField    m_BillingAddress2     = new RxTextField(30);
    static RxTextField    m_BillingPostcode     = new RxTextField(13);
    static RxTextField    m_BillingCity         = new RxTextField(13);
    static RxTextField    m_BillingState        = new RxTextField(30);
    static RxTextField    m_BillingCountry      = new RxTextField(30);
    static RxTextField    m_BillingReference    = new RxTextField(30);

    /**
     * Edited only in DealerInfo and always written to the order form. The same carry-over rules
     * apply as for the billing fields.
     */
    static RxTextField    m_DealerCompany       = new RxTextField(30);
    static RxTextField    m_DealerAddress1      = new RxTextField(30);
    static RxTextField    m_DealerAddress2      = new RxTextField(30);
    static RxTextField    m_DealerPostcode      = new RxTextField(13);
    static RxTextField    m_DealerCity          = new RxTextField(13);
    static RxTextField    m_DealerState         = new RxTextField(30);
    static RxTextField    m_DealerCountry       = new RxTextField(30);
    static RxTextField    m_DealerReference     = new RxTextField(30);
    static RxTextField    m_DealerContactPerson = new RxTextField(30);

    /**
     * Recreated by each constructor call. The same-address pair controls whether the billing
     * button is enabled, and the payment pair sets the PAYMENT line in the order form.
     */
    static JRadioButton   m_SameAddress;
    static JRadioButton   m_DifferentAddress;
    static JRadioButton   m_PaymentUPS;
    static JRadioButton   m_PaymentDEA;

    /**
     * Builds the whole form, preloads saved values and wires the listeners, then packs and centres
     * the dialog on the module's frame. OK starts disabled, with order mode selected.
     */
    public ProModel(Img3DModule module, ImageController imageController)
    {
        super(module.getAppFrame(), "              " + ResImg3D.L_ORDER_FORM, true, true);
        m_Module = module;
        m_ImageController = imageController;

        // The two mode buttons are local and share one action, so any click on either one
        // recomputes m_TroubleShoot and the OK state.
        final JRadioButton orderButton = new JRadioButton(ResImg3D.L_PROMODEL_OPTION_ORDER);
        final JRadioButton troubleshootButton = new JRadioButton(ResImg3D.L_PROMODEL_OPTION_TROUBLESHOOT);

        orderButton.setSelected(true);
        ButtonGroup bg = new ButtonGroup();
        bg.add(orderButton);
        bg.add(troubleshootButton);

        // Sets m_TroubleShoot before calling checkMandatoryFields, because that method reads the
        // flag to decide which fields are required.
        AbstractAction a = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(troubleshootButton.isSelected())
                {
                    // Troubleshoot mode enables OK without looking at the mandatory fields or the
                    // terms checkbox.
                    m_TroubleShoot = true;
                    m_ButtonOK.setEnabled(true);
                }
                else
                {
                    m_TroubleShoot = false;
                    // In order mode OK is enabled only when the terms box is ticked and every
                    // order-mode mandatory field is non-blank. Switching back from troubleshoot
                    // mode with the box unticked therefore disables OK.
                    boolean allMandatoryFieldsFilled = checkMandatoryFields();
                    if(m_Agreement.isSelected())
                    {
                        if(allMandatoryFieldsFilled)
                            m_ButtonOK.setEnabled(true);
                        else
                            m_ButtonOK.setEnabled(false);
                    }
                    else
                        m_ButtonOK.setEnabled(false);
                }
            }
        };
        // Typing in the fields does not re-enable OK. The state is recomputed only when a mode
        // button or the terms checkbox fires.
        orderButton.setToolTipText(ResImg3D.TIP_PROMODEL_OPTION_ORDER);
        troubleshootButton.setToolTipText(ResImg3D.TIP_PROMODEL_OPTION_TROUBLESHOOT);

        orderButton.addActionListener(a);
        troubleshootButton.addActionListener(a);

        add(orderButton);
        add(troubleshootButton);
        add(Box.createVerticalStrut(2));

        // Fills the combo from COUNTRY_STRINGS, then selects the entry whose code in COUNTRY_CODES
        // matches global setting 61.
        m_CountryCB = PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
        String code = RxSettings.getGS(61, "");
        UITools.setComboBoxSelection(m_CountryCB, ResCountry.COUNTRY_CODES, code);

        // Copies the preselected country into m_Country, so the field has a value even when no
        // country has been stored locally.
        Object o = m_CountryCB.getSelectedItem();
        if (o != null)
            m_Country.setText(o.toString());

        boolean USAMode = RxSettings.getGN(101, 1) == 1;
        // The state row's caption comes from global setting 103. A missing or blank value, such as
        // "  ", falls back to L_STATE.
        String stateAbbr = RxSettings.getGS(103, "");
        if(stateAbbr == null || stateAbbr.trim().length() < 1)
            stateAbbr = ResImg3D.L_STATE;

        // The labels are built in step with the objects array below. Each index pairs a caption
        // with its component; for example, index 5 pairs the postcode caption with the
        // postcode/city panel, and the blank caption at index 4 belongs to the second address
        // line.
        String labels[] =
        {
            ResourceLabels.L_Title, ResImg3D.L_FIRSTNAME,      ResImg3D.L_COMPANY, ResImg3D.L_ADDRESS, "        ",     ResImg3D.L_POSTCODE,
            stateAbbr, ResImg3D.L_COUNTRY,        ResImg3D.L_EMAIL,   ResImg3D.L_TELE, ResImg3D.L_PROMODEL_ID, ResImg3D.L_NOTES, ResImg3D.L_REFERENCE, ResImg3D.L_PRICING_INFO
        };
        // These per-row flags are passed to createInputPanel together with labels and objects.
        // Only rows 10 (ProModel ID) and 13 (pricing) are set in mCells.
        boolean mCells[] = new boolean[16];
        boolean alignRight[] = new boolean[16];
        alignRight[0] = false;
        alignRight[1] = true;
        alignRight[2] = true;
        alignRight[3] = true;
        alignRight[4] = false;
        alignRight[5] = true;
        alignRight[6] = false;
        alignRight[7] = true;
        alignRight[8] = true;
        alignRight[9] = false;
        alignRight[10] = true;
        alignRight[11] = false;
        alignRight[12] = true;
        alignRight[13] = false;
        mCells[10] = true;
        mCells[13] = true;

        // Puts first and last name on one row, with a bold last-name caption between them.
        JPanel namePanel = PanelFactory.createEmptyPanel(0);
        JLabel lastname = new JLabel(ResImg3D.L_LASTNAME);
        lastname.setFont(lastname.getFont().deriveFont(Font.BOLD));
        namePanel.add(m_FirstName);
        namePanel.add(Box.createHorizontalStrut(6));
        namePanel.add(lastname);
        namePanel.add(Box.createHorizontalStrut(2));
        namePanel.add(m_LastName);

        // Puts postcode and city on one row, so the form keeps a single caption per row.
        JPanel panel = PanelFactory.createEmptyPanel(0);
        JLabel cityLabel = new JLabel(ResImg3D.L_CITY);
        cityLabel.setFont(cityLabel.getFont().deriveFont(Font.BOLD));
        panel.add(m_Postcode);
        panel.add(Box.createHorizontalStrut(2));
        panel.add(cityLabel);
        panel.add(Box.createHorizontalStrut(2));
        panel.add(m_City);

        // Telephone and fax share a row. The horizontal glue pushes the fax caption and field to
        // the right.
        JPanel facPanel = PanelFactory.createEmptyPanel(0);
        JLabel faxLabel = new JLabel(ResImg3D.L_FAX);
        facPanel.add(m_Tele);
        facPanel.add(Box.createHorizontalStrut(2));
        facPanel.add(Box.createHorizontalGlue());
        facPanel.add(faxLabel);
        facPanel.add(Box.createHorizontalStrut(2));
        facPanel.add(m_Fax);

        // The notes area wraps at word boundaries and never scrolls sideways. Its full text,
        // including any line breaks, becomes the COMMENTS value in the order form.
        JPanel notesPanel = PanelFactory.createEmptyPanel(0);
        m_NotesArea = new JTextArea(3,30);
        m_NotesArea.setWrapStyleWord(true);
        m_NotesArea.setLineWrap(true);
        JScrollPane scroll = new JScrollPane(m_NotesArea);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        notesPanel.add(scroll);

        // The two payment choices are exclusive. onOK writes "UPS COD" when the UPS button is
        // selected and "Dealer Invoice" otherwise.
        m_PaymentUPS = new JRadioButton(ResImg3D.L_PAYMENT_UPS);
        m_PaymentDEA = new JRadioButton(ResImg3D.L_PAYMENT_DEA);
        ButtonGroup pbg = new ButtonGroup();
        pbg.add(m_PaymentUPS);
        pbg.add(m_PaymentDEA);

        // Opens the pricing page in the system browser.
        m_PricingInfo = new JButton(ResImg3D.L_PRICING_INFO_GET);
        m_PricingInfo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                // The address comes from global setting 106, with a built-in default when that
                // setting is absent.
                String addr = RxSettings.getGS(106, "http://www.vendor.example/models");
                boolean showErrMsg = false;
                try
                {
                    new DesktopWrapper().browse(addr);
                }
                catch (Throwable t)
                {
                    t.printStackTrace(System.out);
                    RxLogWriter.writeLogMsg("ProModel:ProModel() - Failed to open browser: " + t.getMessage());
                    showErrMsg = true;
                }
                if(showErrMsg)
                {
                    try
                    {
                        JOptionPane.showMessageDialog(m_Module.getAppFrame(), ResImg3D.L_PRICELIST_FOUND_AT + "\n" + addr);
                    }
                    catch(Exception e){e.printStackTrace();}
                }
            }
        });
        // The pricing button sits in a left column and the payment buttons stack in a right
        // column, with glue and an 8-pixel strut between them.
        JPanel pricePanel = PanelFactory.createEmptyPanel(0);
        JPanel priceLeftPanel = PanelFactory.createEmptyPanel(1);
        JPanel priceRightPanel = PanelFactory.createEmptyPanel(1);
        pricePanel.add(priceLeftPanel);
        pricePanel.add(Box.createHorizontalGlue());
        pricePanel.add(Box.createHorizontalStrut(8));
        pricePanel.add(Box.createHorizontalGlue());
        pricePanel.add(priceRightPanel);
        priceLeftPanel.add(Box.createVerticalGlue());
        priceLeftPanel.add(m_PricingInfo);
        priceLeftPanel.add(Box.createVerticalGlue());
        m_PaymentUPS.setToolTipText(ResImg3D.TIP_PAYMENT);
        priceRightPanel.add(m_PaymentDEA);
        priceRightPanel.add(m_PaymentUPS);


        // Fourteen components, one per caption in labels, in the same order.
        JComponent objects[] = new JComponent[14];
        objects[0] = m_Title;
        objects[1] = namePanel;
        objects[2] = m_Company;
        objects[3] = m_Address1;
        objects[4] = m_Address2;
        objects[5] = panel;
        objects[6] = m_State;
        objects[7] = m_CountryCB;
        objects[8] = m_Email;
        objects[9] = facPanel;
        objects[10] = m_ProModelID;
        objects[11] = notesPanel;
        objects[12] = m_Reference;
        objects[13] = pricePanel;

        // Caps the plain text fields among the rows at 100 characters. Composite rows are panels,
        // not RxTextFields, so the fields inside them are capped one by one afterwards.
        for(JComponent obj : objects)
        {
            if(obj instanceof RxTextField)
                ((RxTextField) obj).setMaxLength(100);
        }

        m_Country.setMaxLength(100);
        m_FirstName.setMaxLength(100);
        m_LastName.setMaxLength(100);
        m_Postcode.setMaxLength(100);
        m_City.setMaxLength(100);
        m_Tele.setMaxLength(100);
        m_Fax.setMaxLength(100);


        // Preloads each field from its local-setting id. A field with no stored value keeps its
        // current text, which for these static fields may come from an earlier opening.
        setSaved(m_Title, 105);
        setSaved(m_FirstName, 91);
        setSaved(m_LastName, 92);
        setSaved(m_Company, 90);
        setSaved(m_Address1, 93);
        setSaved(m_Address2, 94);
        setSaved(m_Postcode, 95);
        setSaved(m_City, 96);
        setSaved(m_State, 98);
        setSaved(m_Country, 97);
        setSaved(m_Email, 99);
        setSaved(m_Tele, 100);
        setSaved(m_Email, 99);
        setSaved(m_Fax, 101);
        setSaved(m_Notes1, 103);
        setSaved(m_Notes2, 104);

        // The ProModel ID defaults to the patient's display ID, chosen by global setting 52. This
        // overwrites any earlier text only when the result is non-null.
        String key = m_Module.m_CPatient.getDispID(RxSettings.getGN(52, 0));
        if(key != null)
            m_ProModelID.setText(key);

        m_ProModelID.setToolTipText(ResImg3D.TIP_ID_FOR_PROMODEL);
        m_Reference.setToolTipText(ResImg3D.TIP_OWN_REF_FOR_ORDER_PROCESSING);
        m_NotesArea.setToolTipText(ResImg3D.TIP_SPECIAL_PROMODEL_REQUESTS);

        // Keeps m_Country in step with the combo, so picking a country updates the text that is
        // stored and sent.
        m_CountryCB.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Object o = m_CountryCB.getSelectedItem();
                if (o != null)
                    m_Country.setText(o.toString());
            }
        });

        // Syncs the other way after a stored country was loaded. The first item that equals
        // m_Country ignoring case is selected, for example stored "FRANCE" selects an item
        // "France". Selecting it fires the listener above, which rewrites m_Country in the item's
        // own spelling. If nothing matches, the combo keeps its code-based choice.
        for (int i = 0; i < m_CountryCB.getItemCount(); i++)
        {
            o = m_CountryCB.getItemAt(i);
            if (o != null && m_Country.getText().toLowerCase().equals(o.toString().toLowerCase()))
            {
                m_CountryCB.setSelectedIndex(i);
                break;
            }
        }

        // The listeners and stored values must be in place before the panel is built, because it
        // holds the same component instances.
        JPanel cpanel = PanelFactory.createInputPanel(labels, objects, mCells, false, alignRight);

        JLabel deliveryLabel = new JLabel(ResImg3D.L_DELIVERY_DETAILS);
        // Scales the default label font by 1.5, for example 12 points becomes 18 points. The
        // payment label reuses this enlarged font.
        deliveryLabel.setFont(deliveryLabel.getFont().deriveFont(deliveryLabel.getFont().getSize() * 1.5f));
        deliveryLabel.setForeground(new Color(55, 100, 130));
        add(Box.createVerticalStrut(8));
        add(cpanel);
        add(Box.createVerticalStrut(8));

        JLabel paymentLabel = new JLabel(ResImg3D.L_PAYMENT_AND_DELIVERY);
        paymentLabel.setFont(deliveryLabel.getFont());
        paymentLabel.setForeground(new Color(55, 100, 130));

        // Local setting 107, defaulting to 1, selects the payment: 0 selects UPS and 1 selects
        // dealer invoice. Any other value leaves both unselected, and the order form then reads
        // "Dealer Invoice".
        m_PaymentUPS.setSelected(0 == m_Module.m_CLocalSettings.getIntVal(107, 1));
        m_PaymentDEA.setSelected(1 == m_Module.m_CLocalSettings.getIntVal(107, 1));


        JPanel billingDealerPanel = PanelFactory.createEmptyPanel(0);
        JPanel billingRadioPanel = PanelFactory.createEmptyPanel(1);
        JPanel billingButtonPanel = PanelFactory.createEmptyPanel(1);
        m_SameAddress = new JRadioButton(ResImg3D.L_SAME_ADDRESS);
        m_DifferentAddress = new JRadioButton(ResImg3D.L_DIFFERENT_ADDRESS);
        ButtonGroup binfobg = new ButtonGroup();
        binfobg.add(m_SameAddress);
        binfobg.add(m_DifferentAddress);
        billingRadioPanel.add(m_SameAddress);
        billingRadioPanel.add(m_DifferentAddress);
        // Local setting 106, defaulting to 1, selects same or different billing address. A value
        // other than 0 or 1 selects neither, so the billing button starts enabled.
        m_SameAddress.setSelected(m_Module.m_CLocalSettings.getIntVal(106, 1) == 1);
        m_DifferentAddress.setSelected(m_Module.m_CLocalSettings.getIntVal(106, 1) == 0);

        // Both buttons pass the clicked button as the sub-dialog's parent, which places the
        // sub-dialog next to it.
        final JButton addBillingButton = new JButton(ResImg3D.L_ADD_BILLING_ADDRESS);
        addBillingButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                addBillingInfo((Component)ev.getSource());
            }
        });
        final JButton addDealerButton = new JButton(ResImg3D.L_ADD_DEALER_INFO);
        addDealerButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                addDealerInfo((Component)ev.getSource());
            }
        });
        LayoutTools.makeSameSize(new JComponent[]{addBillingButton,addDealerButton}, (short) 1);
        billingButtonPanel.add(addBillingButton);
        billingButtonPanel.add(addDealerButton);
        // Sets the starting enabled state from the preloaded radio selection, because the
        // listeners below run only on later clicks.
        if(m_SameAddress.isSelected())
            addBillingButton.setEnabled(false);
        else
            addBillingButton.setEnabled(true);

        m_SameAddress.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(m_SameAddress.isSelected())
                    addBillingButton.setEnabled(false);
                else
                    addBillingButton.setEnabled(true);
            }
        });
        // Choosing a different billing address also forces payment by dealer invoice, and enables
        // the billing button.
        m_DifferentAddress.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(m_SameAddress.isSelected())
                    addBillingButton.setEnabled(false);
                else
                {
                    m_PaymentDEA.setSelected(true);
                    addBillingButton.setEnabled(true);
                }
            }
        });

        billingDealerPanel.add(billingRadioPanel);
        billingDealerPanel.add(Box.createHorizontalGlue());
        billingDealerPanel.add(billingButtonPanel);
        add(billingDealerPanel);
        add(Box.createVerticalStrut(4));

        // Runs when the terms box is toggled. Ticking it with fields missing shows the
        // mandatory-field message and unticks it again, so the user has to tick it once more after
        // completing the form. Unticking it always disables OK.
        AbstractAction conditionsAction = new AbstractAction(ResImg3D.L_PROMODEL_TERMS_AND_CONDITIONS1)
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean allMandatoryFieldsFilled = checkMandatoryFields();
                if(m_Agreement.isSelected())
                {
                    if(allMandatoryFieldsFilled)
                        m_ButtonOK.setEnabled(true);
                    else
                    {
                        JOptionPane.showMessageDialog(m_Agreement, ResImg3D.MSG_MANDATORY_FIELDS_ARE_IN_BOLD, ResImg3D.MSG_FILL_MANDATORY_FIELDS, JOptionPane.ERROR_MESSAGE);
                        m_Agreement.setSelected(false);
                    }
                }
                else
                    m_ButtonOK.setEnabled(false);
            }
        };
        m_Agreement = new JCheckBox(conditionsAction);
        JPanel agreePanel = PanelFactory.createEmptyPanel(0);
        agreePanel.add(m_Agreement);
        // HTML lets StrTools render the caption as a link. The label itself only reacts to the
        // mouse listener below.
        final JLabel condlabel = new JLabel("<html><body>" + StrTools.getLinkString(ResImg3D.L_PROMODEL_TERMS_AND_CONDITIONS2));
        condlabel.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent ev)
            {
                // Opens the terms only for a non-right-button release inside the label's screen
                // bounds. Pressing on the label and dragging off before releasing does nothing.
                if(!SwingUtilities.isRightMouseButton(ev))
                {
                    Point pt = new Point(ev.getPoint());
                    SwingUtilities.convertPointToScreen(pt, condlabel);

                    Point ppt = condlabel.getLocationOnScreen();
                    Rectangle rect = new Rectangle(ppt.x, ppt.y, condlabel.getWidth(), condlabel.getHeight());

                    if (rect.contains(pt))
                    {
                        // Reads the terms resource again on every click and shows it read-only as
                        // HTML in a 600×300 scroll pane.
                        final JEditorPane edpane = new JEditorPane("text/html", getTerms());
                        edpane.setEditable(false);
                        final JScrollPane scr = new JScrollPane(edpane);
                        scr.setPreferredSize(new Dimension(600,300));
                        // Queued with invokeLater so that it runs while the modal message dialog
                        // is showing and laid out. Events keep being dispatched while
                        // showMessageDialog blocks.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                scr.getViewport().setViewPosition(new Point(0,0));   //scroll to the top of the terms
                            }
                        });
                        JOptionPane.showMessageDialog(condlabel, scr, ResImg3D.MSG_TERMS_AND_CONDITIONS, JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }

            // Shows a hand cursor over the link label and restores the default cursor when the
            // mouse leaves.
            public void mouseEntered(MouseEvent ev)
            {
                condlabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            public void mouseExited(MouseEvent ev)
            {
                condlabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });
        agreePanel.add(condlabel);

        JPanel nervesPanel = PanelFactory.createEmptyPanel(0);
        m_Nerves = new JCheckBox(ResImg3D.L_INCLUDE_NERVES_AND_IMPLANTS);
        m_Nerves.setToolTipText(ResImg3D.TIP_NERVES);
        nervesPanel.add(m_Nerves);
        // The nerves option is shown only when CBCT init is done and feature 3 is licensed.
        // Otherwise the checkbox still exists but stays unticked, so the order form says "No" and
        // send burns nothing.
        if(m_Module.m_CBCTInitDone && m_Module.m_App.isModuleOrFeatureLicensed(3))
            add(nervesPanel);

        add(agreePanel);

        // Saves the delivery-side template (type 0) without closing the dialog.
        JButton saveTemplate = new JButton();
        AbstractAction saveAction = new AbstractAction(ResImg3D.L_PROMODEL_SAVE_TEMPLATE)
        {
            public void actionPerformed(ActionEvent e)
            {
                storeTemplate(0);
            }
        };
        saveTemplate.setAction(saveAction);
        saveTemplate.setToolTipText(ResImg3D.TIP_PROMODEL_SAVE_TEMPLATE);


        // Both inserts go at index 0, so the button panel ends up as the save button, an 80-pixel
        // strut, and then whatever addOkCancelPanel added.
        addOkCancelPanel();
        m_ButtonPanel.add(Box.createHorizontalStrut(80), 0);
        m_ButtonPanel.add(saveTemplate,0);
        m_ButtonOK.setText(ResImg3D.L_PROMODEL_CONTINUE);
        m_ButtonOK.setEnabled(false);

        m_TitleLabel.setIcon(ResImg3D.loadIcon("TaltalorProModel.png"));

        pack();
        setLocationRelativeTo(module.getAppFrame());
    }

    /**
     * Shows the billing sub-dialog modally. Unless it was cancelled, the billing fields are
     * persisted at once with storeTemplate(1).
     */
    private void addBillingInfo(Component parent)
    {
        // A local class, so it can reach ProModel's static billing fields and use ProModel.this as
        // its owner.
        class BillingInfo extends RxDialog
        {
            public BillingInfo()
            {
                super(ProModel.this,  "              " + ResImg3D.L_BILLING_ADDRESS, true, true);

                // Each opening builds a new combo, preselected by global setting 61 like the main
                // form, while the billing text fields keep their static contents.
                final JComboBox m_BCountryCB = PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
                String code = RxSettings.getGS(61, "");
                UITools.setComboBoxSelection(m_BCountryCB, ResCountry.COUNTRY_CODES, code);

                Object o = m_BCountryCB.getSelectedItem();
                if (o != null)
                    m_BillingCountry.setText(o.toString());

                boolean USAMode = RxSettings.getGN(101, 1) == 1;
                String stateAbbr = RxSettings.getGS(103, "");
                if(stateAbbr == null || stateAbbr.trim().length() < 1)
                    stateAbbr = ResImg3D.L_STATE;

                // Six captions paired by index with the six objects below. The blank caption at
                // index 1 belongs to the second address line.
                String labels[] =
                {
                    ResImg3D.L_ADDRESS, "        ",     ResImg3D.L_POSTCODE,
                    stateAbbr, ResImg3D.L_COUNTRY, ResImg3D.L_REFERENCE
                };
                boolean mCells[] = new boolean[labels.length];
                boolean alignRight[] = new boolean[labels.length];
                alignRight[0] = true;
                alignRight[1] = false;
                alignRight[2] = true;
                alignRight[3] = false;
                alignRight[4] = true;
                alignRight[5] = true;

                JPanel panel = PanelFactory.createEmptyPanel(0);
                JLabel cityLabel = new JLabel(ResImg3D.L_CITY);
                cityLabel.setFont(cityLabel.getFont().deriveFont(Font.BOLD));
                panel.add(m_BillingPostcode);
                panel.add(Box.createHorizontalStrut(2));
                panel.add(cityLabel);
                panel.add(Box.createHorizontalStrut(2));
                panel.add(m_BillingCity);

                JComponent objects[] = new JComponent[6];
                objects[0] = m_BillingAddress1;
                objects[1] = m_BillingAddress2;
                objects[2] = panel;
                objects[3] = m_BillingState;
                objects[4] = m_BCountryCB;
                objects[5] = m_BillingReference;

                for(JComponent obj : objects)
                {
                    if(obj instanceof RxTextField)
                        ((RxTextField) obj).setMaxLength(100);
                }

                m_BillingCountry.setMaxLength(100);
                m_BillingPostcode.setMaxLength(100);
                m_BillingCity.setMaxLength(100);

                // Local settings 120 to 126 preload the billing fields. The country is preloaded
                // before the combo sync loop so that the stored value can pick the matching item.
                setSaved(m_BillingAddress1, 120);
                setSaved(m_BillingAddress2, 121);
                setSaved(m_BillingPostcode, 122);
                setSaved(m_BillingCity, 123);
                setSaved(m_BillingState, 124);
                setSaved(m_BillingCountry, 125);
                setSaved(m_BillingReference, 126);

                m_BCountryCB.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        Object o = m_BCountryCB.getSelectedItem();
                        if (o != null)
                            m_BillingCountry.setText(o.toString());
                    }
                });

                // Case-insensitive match as in the main form. Selecting a match fires the listener
                // above, which rewrites m_BillingCountry in the item's spelling.
                for (int i = 0; i < m_BCountryCB.getItemCount(); i++)
                {
                    o = m_BCountryCB.getItemAt(i);
                    if (o != null && m_BillingCountry.getText().toLowerCase().equals(o.toString().toLowerCase()))
                    {
                        m_BCountryCB.setSelectedIndex(i);
                        break;
                    }
                }

                JPanel cpanel = PanelFactory.createInputPanel(labels, objects, mCells, false, alignRight);

                add(cpanel);

                addOkCancelPanel();
                m_ButtonOK.setText(ResImg3D.L_PROMODEL_ACCEPT);
                // OK starts disabled here, and checkMandatoryFields at the end of the constructor
                // immediately recomputes it from the preloaded values.
                m_ButtonOK.setEnabled(false);

                m_TitleLabel.setIcon(ResImg3D.loadIcon("TaltalorProModel.png"));

                pack();
                setLocationRelativeTo(parent);

                // Re-checks the mandatory fields on every edit of the watched fields, so OK
                // follows the typing live, unlike the main form.
                DocumentListener dl = new DocumentListener()
                {
                    public void changedUpdate(DocumentEvent e)
                    {
                        checkMandatoryFields();
                    }

                    public void insertUpdate(DocumentEvent e)
                    {
                        checkMandatoryFields();
                    }

                    public void removeUpdate(DocumentEvent e)
                    {
                        checkMandatoryFields();
                    }
                };
                m_BillingAddress1.getDocument().addDocumentListener(dl);
                m_BillingPostcode.getDocument().addDocumentListener(dl);
                m_BillingCity.getDocument().addDocumentListener(dl);
                m_BillingCountry.getDocument().addDocumentListener(dl);
                m_BillingReference.getDocument().addDocumentListener(dl);
                checkMandatoryFields();
            }

            /**
             * Closing just disposes the sub-dialog. The entered values remain in the static fields
             * for storeTemplate and the order form.
             */
            public void onOK()
            {
                dispose();
            }

            protected int getHelpCode()
            {
                return 522;
            }

            private void checkMandatoryFields()
            {
                boolean enableOK = true;
                if(m_BillingAddress1.getText().trim().length() < 1)
                    enableOK = false;
                if(m_BillingPostcode.getText().trim().length() < 1)
                    enableOK = false;
                if(m_BillingCity.getText().trim().length() < 1)
                    enableOK = false;
                if(m_BillingCountry.getText().trim().length() < 1)
                    enableOK = false;
                if(m_BillingReference.getText().trim().length() < 1)
                    enableOK = false;
                m_ButtonOK.setEnabled(enableOK);
            }
        }

        BillingInfo binfo = new BillingInfo();
        binfo.setVisible(true);
        // A return value of 2, the value JOptionPane.CANCEL_OPTION has, skips saving. Any other
        // result persists the billing fields.
        if(binfo.getReturnValue() == 2)
            return;
        storeTemplate(1);
    }

    /**
     * Same flow as addBillingInfo, for dealer details, ending in storeTemplate(2).
     */
    private void addDealerInfo(Component parent)
    {
        class DealerInfo extends RxDialog
        {
            public DealerInfo()
            {
                super(ProModel.this,  "              " + ResImg3D.L_DEALER_INFO, true, true);

                // A fresh country combo per opening, preselected by global setting 61. Its
                // listener below writes into m_DealerCountry.
                final JComboBox m_BCountryCB = PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
                String code = RxSettings.getGS(61, "");
                UITools.setComboBoxSelection(m_BCountryCB, ResCountry.COUNTRY_CODES, code);

                Object o = m_BCountryCB.getSelectedItem();
                if (o != null)
                    m_DealerCountry.setText(o.toString());

                boolean USAMode = RxSettings.getGN(101, 1) == 1;
                String stateAbbr = RxSettings.getGS(103, "");
                if(stateAbbr == null || stateAbbr.trim().length() < 1)
                    stateAbbr = ResImg3D.L_STATE;

                // Eight captions paired by index with the eight objects below. The blank caption
                // at index 3 belongs to the second address line.
                String labels[] =
                {
                    ResImg3D.L_COMPANY, ResImg3D.L_DEALER_CONTACT_PERSON, ResImg3D.L_ADDRESS, "        ",     ResImg3D.L_POSTCODE,
                    stateAbbr, ResImg3D.L_COUNTRY, ResImg3D.L_REFERENCE
                };
                boolean mCells[] = new boolean[labels.length];
                boolean alignRight[] = new boolean[labels.length];
                alignRight[0] = true;
                alignRight[1] = false;
                alignRight[2] = true;
                alignRight[3] = false;
                alignRight[4] = true;
                alignRight[5] = false;
                alignRight[6] = true;
                alignRight[7] = true;

                JPanel panel = PanelFactory.createEmptyPanel(0);
                JLabel cityLabel = new JLabel(ResImg3D.L_CITY);
                cityLabel.setFont(cityLabel.getFont().deriveFont(Font.BOLD));
                panel.add(m_DealerPostcode);
                panel.add(Box.createHorizontalStrut(2));
                panel.add(cityLabel);
                panel.add(Box.createHorizontalStrut(2));
                panel.add(m_DealerCity);

                JComponent objects[] = new JComponent[8];
                objects[0] = m_DealerCompany;
                objects[1] = m_DealerContactPerson;
                objects[2] = m_DealerAddress1;
                objects[3] = m_DealerAddress2;
                objects[4] = panel;
                objects[5] = m_DealerState;
                objects[6] = m_BCountryCB;
                objects[7] = m_DealerReference;

                for(JComponent obj : objects)
                {
                    if(obj instanceof RxTextField)
                        ((RxTextField) obj).setMaxLength(100);
                }

                m_DealerCountry.setMaxLength(100);
                m_DealerPostcode.setMaxLength(100);
                m_DealerCity.setMaxLength(100);


                // Preloads from local settings 130 to 138. The contact person uses id 138, after
                // the reference's 137.
                setSaved(m_DealerCompany, 130);
                setSaved(m_DealerContactPerson, 138);
                setSaved(m_DealerAddress1, 131);
                setSaved(m_DealerAddress2, 132);
                setSaved(m_DealerPostcode, 133);
                setSaved(m_DealerCity, 134);
                setSaved(m_DealerState, 135);
                setSaved(m_DealerCountry, 136);
                setSaved(m_DealerReference, 137);

                m_BCountryCB.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        Object o = m_BCountryCB.getSelectedItem();
                        if (o != null)
                            m_DealerCountry.setText(o.toString());
                    }
                });

                // Selects the first item matching the stored dealer country, ignoring case, and
                // lets the listener normalise the field's spelling.
                for (int i = 0; i < m_BCountryCB.getItemCount(); i++)
                {
                    o = m_BCountryCB.getItemAt(i);
                    if (o != null && m_DealerCountry.getText().toLowerCase().equals(o.toString().toLowerCase()))
                    {
                        m_BCountryCB.setSelectedIndex(i);
                        break;
                    }
                }

                JPanel cpanel = PanelFactory.createInputPanel(labels, objects, mCells, false, alignRight);

                add(cpanel);

                addOkCancelPanel();
                m_ButtonOK.setText(ResImg3D.L_PROMODEL_ACCEPT);
                m_ButtonOK.setEnabled(false);

                m_TitleLabel.setIcon(ResImg3D.loadIcon("TaltalorProModel.png"));

                pack();
                setLocationRelativeTo(parent);
                // The listener is registered on the fields that the check below requires.
                DocumentListener dl = new DocumentListener()
                {
                    public void changedUpdate(DocumentEvent e)
                    {
                        checkMandatoryFields();
                    }

                    public void insertUpdate(DocumentEvent e)
                    {
                        checkMandatoryFields();
                    }

                    public void removeUpdate(DocumentEvent e)
                    {
                        checkMandatoryFields();
                    }
                };

                m_DealerCompany.getDocument().addDocumentListener(dl);
                m_DealerAddress1.getDocument().addDocumentListener(dl);
                m_DealerPostcode.getDocument().addDocumentListener(dl);
                m_DealerCity.getDocument().addDocumentListener(dl);
                m_DealerCountry.getDocument().addDocumentListener(dl);
                m_DealerReference.getDocument().addDocumentListener(dl);
                checkMandatoryFields();
            }

            public void onOK()
            {
                dispose();
            }

            private void checkMandatoryFields()
            {
                boolean enableOK = true;

                if(m_DealerCompany.getText().trim().length() < 1)
                    enableOK = false;
                if(m_DealerAddress1.getText().trim().length() < 1)
                    enableOK = false;
                if(m_DealerPostcode.getText().trim().length() < 1)
                    enableOK = false;
                if(m_DealerCity.getText().trim().length() < 1)
                    enableOK = false;
                if(m_DealerCountry.getText().trim().length() < 1)
                    enableOK = false;
                if(m_DealerReference.getText().trim().length() < 1)
                    enableOK = false;
                m_ButtonOK.setEnabled(enableOK);
            }

            protected int getHelpCode()
            {
                return 522;
            }
        }

        DealerInfo dinfo = new DealerInfo();
        dinfo.setVisible(true);
        // 2 means cancelled, and nothing is stored. Otherwise the dealer fields are saved as
        // template type 2.
        if(dinfo.getReturnValue() == 2)
            return;
        storeTemplate(2);
    }

    /**
     * Copies a stored local-setting string into the field. When the id has no value, the field
     * keeps its current text.
     */
    private void setSaved(RxTextField field, int id)
    {
        String val = m_Module.m_CLocalSettings.getStringVal(id);
        if(val != null)
            field.setText(val);
    }

    /**
     * Loads the terms HTML bundled next to ResImg3D. Returns the placeholder text "error reading
     * terms" when the resource is missing or reading throws an IOException.
     */
    String getTerms()
    {
        char[] text = null;
        try
        {
            InputStream is = ResImg3D.class.getResourceAsStream("taltalor_promodel_standard_terms_and_conditions_clean_2008.htm");
            if(is != null)
            {
                // The buffer size comes from available(), and a single read call fills it. The
                // decoded text is built from that buffer.
                int sz = is.available();
                System.out.println("resource:" + sz);
                // Without an explicit charset, the reader decodes using the platform default.
                InputStreamReader isr = new InputStreamReader(is);
                text = new char[sz];
                isr.read( text, 0, sz);
                System.out.println("resource:" + text[0] + ":" + text[1]);
            }
        }
        catch(IOException e)
        {
            e.printStackTrace(System.out);
        }

        if(text != null)
        {
            String s = new String(text);
            System.out.println("resource:" + s.length() + ":" + s.substring(0,20));
            return s;
        }
        else
            return "error reading terms";
    }

    boolean checkMandatoryFields()
    {
        boolean fieldsOK = true;
        if(m_FirstName.getText().trim().length() < 1)
        {
            fieldsOK = false;
        }
        if(m_LastName.getText().trim().length() < 1)
        {
            fieldsOK = false;
        }
        // Troubleshoot mode requires only the two name fields.
        if(!m_TroubleShoot)
        {
            if(m_Company.getText().trim().length() < 1)
            {
                fieldsOK = false;
            }
            if(m_Address1.getText().trim().length() < 1)
            {
                fieldsOK = false;
            }
            if(m_Postcode.getText().trim().length() < 1)
            {
                fieldsOK = false;
            }
            if(m_City.getText().trim().length() < 1)
            {
                fieldsOK = false;
            }
            if(m_Country.getText().trim().length() < 1)
            {
                fieldsOK = false;
            }
            if(m_Email.getText().trim().length() < 1)
            {
                fieldsOK = false;
            }
            if(m_ProModelID.getText().trim().length() < 1)
            {
                fieldsOK = false;
            }
            if(m_Reference.getText().trim().length() < 1)
            {
                fieldsOK = false;
            }
        }

        return fieldsOK;
    }
    /**
     * Persists form values as local settings. Type 0 covers the delivery fields, the same-address
     * flag and the contact, reference and notes fields; type 1 covers billing; type 2 covers
     * dealer. Only type 0 ends with the "template saved" message.
     */
    private void storeTemplate(int type)
    {
        if(type == 0)
        {
            // Writes the same-address flag only when it differs from the stored value, which
            // defaults to 1.
            int sameAddress = m_SameAddress.isSelected()?1:0;
            if(sameAddress != m_Module.m_CLocalSettings.getIntVal(106, 1))
            {
                LocalSetting ls = new LocalSetting();
                ls.setIntValue(sameAddress);
                updateSetting(106, ls);
            }

            // Every field below follows one rule: write only when the text is non-empty and
            // differs from what is stored. Clearing a field therefore keeps the old value; for
            // example, with "North" stored and an empty field, nothing is written.
            String val = m_Company.getText();
            String old = m_Module.m_CLocalSettings.getStringVal(90);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(90, ls);
            }

            val = m_FirstName.getText();
            old = m_Module.m_CLocalSettings.getStringVal(91);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(91, ls);
            }

            val = m_LastName.getText();
            old = m_Module.m_CLocalSettings.getStringVal(92);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(92, ls);
            }

            val = m_Address1.getText();
            old = m_Module.m_CLocalSettings.getStringVal(93);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(93, ls);
            }

            val = m_Address2.getText();
            old = m_Module.m_CLocalSettings.getStringVal(94);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(94, ls);
            }

            val = m_Postcode.getText();
            old = m_Module.m_CLocalSettings.getStringVal(95);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(95, ls);
            }

            val = m_City.getText();
            old = m_Module.m_CLocalSettings.getStringVal(96);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(96, ls);
            }

            val = m_Country.getText();
            old = m_Module.m_CLocalSettings.getStringVal(97);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(97, ls);
            }

            val = m_State.getText();
            old = m_Module.m_CLocalSettings.getStringVal(98);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(98, ls);
            }

        }

        // Billing template. Address lines, postcode, city, country and state go to ids 120 to 125.
        // The billing reference (126) is saved only by the type-0 block further down.
        if(type == 1)
        {
            String val = m_BillingAddress1.getText();
            String old = m_Module.m_CLocalSettings.getStringVal(120);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(120, ls);
            }

            val = m_BillingAddress2.getText();
            old = m_Module.m_CLocalSettings.getStringVal(121);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(121, ls);
            }

            val = m_BillingPostcode.getText();
            old = m_Module.m_CLocalSettings.getStringVal(122);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(122, ls);
            }

            val = m_BillingCity.getText();
            old = m_Module.m_CLocalSettings.getStringVal(123);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(123, ls);
            }

            val = m_BillingCountry.getText();
            old = m_Module.m_CLocalSettings.getStringVal(125);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(125, ls);
            }

            val = m_BillingState.getText();
            old = m_Module.m_CLocalSettings.getStringVal(124);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(124, ls);
            }
        }

        // Dealer template, covering all nine dealer fields, ids 130 to 138.
        if(type == 2)
        {
            String val = m_DealerCompany.getText();
            String old = m_Module.m_CLocalSettings.getStringVal(130);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(130, ls);
            }

            val = m_DealerContactPerson.getText();
            old = m_Module.m_CLocalSettings.getStringVal(138);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(138, ls);
            }

            val = m_DealerAddress1.getText();
            old = m_Module.m_CLocalSettings.getStringVal(131);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(131, ls);
            }

            val = m_DealerAddress2.getText();
            old = m_Module.m_CLocalSettings.getStringVal(132);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(132, ls);
            }

            val = m_DealerPostcode.getText();
            old = m_Module.m_CLocalSettings.getStringVal(133);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(133, ls);
            }

            val = m_DealerCity.getText();
            old = m_Module.m_CLocalSettings.getStringVal(134);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(134, ls);
            }

            val = m_DealerCountry.getText();
            old = m_Module.m_CLocalSettings.getStringVal(136);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(136, ls);
            }

            val = m_DealerState.getText();
            old = m_Module.m_CLocalSettings.getStringVal(135);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(135, ls);
            }

            val = m_DealerReference.getText();
            old = m_Module.m_CLocalSettings.getStringVal(137);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(137, ls);
            }
        }

        // A second type-0 block for email, telephone, fax, the order reference, the billing and
        // dealer references, and the two notes fields. It runs after the type 1 and type 2 blocks
        // but only when type is 0.
        if(type == 0)
        {
            String val = m_Email.getText();
            String old = m_Module.m_CLocalSettings.getStringVal(99);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(99, ls);
            }

            val = m_Tele.getText();
            old = m_Module.m_CLocalSettings.getStringVal(100);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(100, ls);
            }

            val = m_Fax.getText();
            old = m_Module.m_CLocalSettings.getStringVal(101);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(101, ls);
            }

            val = m_Reference.getText();
            old = m_Module.m_CLocalSettings.getStringVal(102);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(102, ls);
            }

            val = m_BillingReference.getText();
            old = m_Module.m_CLocalSettings.getStringVal(126);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(126, ls);
            }

            val = m_DealerReference.getText();
            old = m_Module.m_CLocalSettings.getStringVal(137);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(137, ls);
            }

            val = m_Notes1.getText();
            old = m_Module.m_CLocalSettings.getStringVal(103);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(103, ls);
            }

            val = m_Notes2.getText();
            old = m_Module.m_CLocalSettings.getStringVal(104);
            if(val != null && val.length() > 0 && (old == null || !val.equals(old)) )
            {
                LocalSetting ls = new LocalSetting();
                ls.setStringValue(val);
                updateSetting(104, ls);
            }

            // Shown even if some updateSetting call failed, because updateSetting reports its own
            // errors and does not rethrow.
            JOptionPane.showMessageDialog(this, null, ResImg3D.MSG_PROMODEL_TEMPLATE_SAVED, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    protected int getHelpCode()
    {
        return 522;
    }

    /**
     * Asks how to deliver the data. On any answer other than cancel, it starts a thread that
     * writes the order form and calls send, then closes this dialog without waiting for the
     * thread.
     */
    public void onOK()
    {
        // Offers three delivery methods, whose indices become the method argument of send: 0 send
        // online, 1 burn to disc, 2 export to the desktop or home directory.
        class OptionDialog extends RxDialog
        {
            String options[] = null;
            JRadioButton buttons[];

            public OptionDialog()
            {
                super(ProModel.this, m_TroubleShoot?ResImg3D.L_PROMODEL_TROUBLE_OPTIONS:ResImg3D.L_PROMODEL_SEND_OPTIONS, true, true);
                options = new String[3];
                options[0] = ResImg3D.L_SEND_ONLINE;
                options[1] = ResImg3D.L_BURN_CD;
                // On macOS the export option is labelled as going to the user's home folder. send
                // uses the file chooser's default directory on every platform.
                options[2] = RxTools.isMacOS()?ResImg3D.L_EXPORT_TO_USER_HOME:ResImg3D.L_EXPORT_TO_DESKTOP;

                buttons = new JRadioButton[options.length];
                JPanel button_panel = PanelFactory.createEmptyPanel(1);
                ButtonGroup bg = new ButtonGroup();
                for(int i = 0; i < options.length; i++)
                {
                    buttons[i] = new JRadioButton(options[i]);
                    button_panel.add(buttons[i]);
                    bg.add(buttons[i]);
                    // The first option starts selected. The burn option is disabled when RxBurner
                    // reports no burner, so it cannot be chosen.
                    if(i == 0)
                        buttons[i].setSelected(true);

                    if(i == 1)
                    {
                        buttons[i].setEnabled(RxBurner.isBurnerAvailable());
                    }
                }
                add(button_panel);
                addOkCancelPanel();
                m_ButtonOK.setText(ResImg3D.L_PROMODEL_ACCEPT);
                m_ButtonCancel.setText(ResImg3D.L_PROMODEL_BACK);
                LayoutTools.makeSameSize(new JComponent[]{m_ButtonOK, m_ButtonCancel}, (short) 1);

                pack();
            }

            public void onOK()
            {
                dispose();
            }

            protected int getHelpCode()
            {
                return 522;
            }

            /**
             * Returns the index of the selected radio button, or -1 if none is selected. send
             * treats -1 like option 0.
             */
            public int getSelectedOption()
            {
                for(int i = 0; i < options.length; i++)
                {
                    if(buttons[i].isSelected())
                        return i;
                }
                return -1;
            }
        }
        final OptionDialog op = new OptionDialog();
        op.setVisible(true);
        // Compared with JOptionPane.CANCEL_OPTION, the same value 2 that the billing and dealer
        // sub-dialogs test for.
        if(op.getReturnValue() == JOptionPane.CANCEL_OPTION)
            return;

        // The order form and the upload or burn run off the event thread. The dialog is disposed
        // straight after start, but the thread still reads the static fields and m_Nerves, which
        // disposal does not clear.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Everything is staged under a "promodel" folder in the app's temp directory,
                    // and mkdirs creates it when missing.
                    String path = FileTools.getTempDir() + "promodel" + File.separator;
                    new File(path).mkdirs();

                    String file = path + "OrderForm.txt";
                    File f = new File(file);
                    // Each key=value line ends in CRLF, and FileWriter encodes with the platform
                    // default charset.
                    FileWriter fw = new FileWriter(f);

                    // The troubleshoot marker must be the first line so that it precedes the
                    // header.
                    if(m_TroubleShoot)
                        fw.write( "// FOR TROUBLESHOOTING ONLY!\r\n");
                    fw.write( "Vendor ProModel Order Form\r\n");
                    writeValuePair("ORDER_TIME", RxTimeTools.getDateTimeString(), fw);

                    fw.write( "// Delivery Info\r\n");
                    writeValuePair("TITLE", m_Title.getText(), fw);
                    writeValuePair("FIRST_NAME", m_FirstName.getText(), fw);
                    writeValuePair("LAST_NAME", m_LastName.getText(), fw);
                    writeValuePair("COMPANY", m_Company.getText(), fw);
                    writeValuePair("ADDRESS1", m_Address1.getText(), fw);
                    writeValuePair("ADDRESS2", m_Address2.getText(), fw);
                    writeValuePair("POSTCODE", m_Postcode.getText(), fw);
                    writeValuePair("CITY", m_City.getText(), fw);
                    writeValuePair("COUNTRY", m_Country.getText(), fw);
                    writeValuePair("STATE", m_State.getText(), fw);
                    writeValuePair("EMAIL", m_Email.getText(), fw);
                    writeValuePair("TELE", m_Tele.getText(), fw);
                    writeValuePair("FAX", m_Fax.getText(), fw);
                    writeValuePair("PROMODELID", m_ProModelID.getText(), fw);
                    writeValuePair("COMMENTS", m_NotesArea.getText(), fw);
                    writeValuePair("REFERENCE", m_Reference.getText(), fw);
                    // Any state other than UPS selected, including neither button selected, is
                    // written as a dealer invoice.
                    writeValuePair("PAYMENT", m_PaymentUPS.isSelected()?"UPS COD":"Dealer Invoice", fw);
                    writeValuePair("NERVES", m_Nerves.isSelected()?"Yes":"No", fw);

                    fw.write( "// Billing Info\r\n");
                    writeValuePair("BILLING_ADDRESS1", m_BillingAddress1.getText(), fw);
                    writeValuePair("BILLING_ADDRESS2", m_BillingAddress2.getText(), fw);
                    writeValuePair("BILLING_POSTCODE", m_BillingPostcode.getText(), fw);
                    writeValuePair("BILLING_CITY", m_BillingCity.getText(), fw);
                    writeValuePair("BILLING_COUNTRY", m_BillingCountry.getText(), fw);
                    writeValuePair("BILLING_STATE", m_BillingState.getText(), fw);
                    writeValuePair("BILLING_REFERENCE", m_BillingReference.getText(), fw);

                    fw.write( "// Dealer Info\r\n");
                    writeValuePair("DEALER_COMPANY", m_DealerCompany.getText(), fw);
                    writeValuePair("DEALER_ADDRESS1", m_DealerAddress1.getText(), fw);
                    writeValuePair("DEALER_ADDRESS2", m_DealerAddress2.getText(), fw);
                    writeValuePair("DEALER_POSTCODE", m_DealerPostcode.getText(), fw);
                    writeValuePair("DEALER_CITY", m_DealerCity.getText(), fw);
                    writeValuePair("DEALER_COUNTRY", m_DealerCountry.getText(), fw);
                    writeValuePair("DEALER_STATE", m_DealerState.getText(), fw);
                    writeValuePair("DEALER_REFERENCE", m_DealerReference.getText(), fw);

                    // The writer is closed before send so that the zipped order form contains all
                    // the lines.
                    fw.close();
                    int selectedOption = op.getSelectedOption();
                    send(file, selectedOption);
                }
                catch (Throwable t)
                {
                    t.printStackTrace(System.out);
                    final String msg = String.valueOf(t);
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            JOptionPane.showMessageDialog(m_Module, msg, ResImg3D.MSG_ERROR_SENDING_DATA, JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
            }
        }).start();

        dispose();
    }

    /**
     * Writes one "key=value" line with CRLF, and null becomes empty. For example, ("CITY", "Lyon")
     * writes "CITY=Lyon\r\n". Values are written raw, so multi-line notes span several lines.
     */
    private void writeValuePair(String key, String val, FileWriter fw) throws Exception
    {
        String value = "";
        if(val != null)
            value = val;
        fw.write( new String(key + "=" + value + "\r\n"));
    }

    /**
     * Stores one setting for this workstation's device ID through DbTools. A failure is shown in a
     * message and swallowed, so callers carry on.
     */
    private void updateSetting(int id, LocalSetting s)
    {
        try
        {
            DbTools.updateSetting(m_Module.m_BaseProxy, m_Module.m_CLocalSettings, id, m_Module.m_ClientWorkstation.getDeviceID(), s);
        }
        catch (Throwable t)
        {
            JOptionPane.showMessageDialog(m_Module, t.getMessage(), ResImg3D.MSG_ERROR_SAVING_TEMPLATE, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * fileHL is the order-form path. method is the option index: 2 exports the zip, 1 burns it,
     * and any other value takes the chunked read path. step chooses the error-message prefix in
     * the catch block.
     */
    public void send(String fileHL, int method)
    {
        // Stays 0 until the read loop starts, so earlier failures are reported with the init
        // message, and failures during the loop are reported with the send message.
        int step = 0;
        String fileRXP = null;
        ProgressMonitor progMon = null;
        String zipFile = null;
        try
        {
            // A 0–100 monitor that pops up immediately. The padding in the note widens the monitor
            // for longer notes later.
            progMon = new ProgressMonitor(m_Module, (m_TroubleShoot?ResImg3D.MSG_SENDING_TROUBLESHOOT_DATA:ResImg3D.MSG_SENDING_PROMODEL_DATA),
                                                    ResImg3D.MSG_CREATING_DATA_PACKET_TO_SEND + "                  ", 0, 100);
            progMon.setMillisToDecideToPopup(0);
            progMon.setMillisToPopup(0);
            progMon.setProgress(1);

            CImage ci = m_Module.m_ImageController.getCImage();
            // In order mode, the selected overlay models are burned into the image before it is
            // saved, so the DICOM file contains them.
            if(!m_TroubleShoot && m_Nerves.isSelected())
            {
                System.out.println("ProModel:send:burning nerves");
                m_Module.burnOverlayModels(ci, 12, true, false, true, 1, false);
            }

            String dir = FileTools.getTempDir() + "promodel" + File.separator;
            new File(dir).mkdirs();
            // The image is staged as Rx3D.DCM in the same temp folder as OrderForm.txt.
            fileRXP = dir + "Rx3D.DCM";

            String devName = m_Module.m_CLocalSettings.getDefaultClientAeTitle(m_Module.m_ClientWorkstation.getDeviceID());

            CDecodedImage cdi = new CDecodedImage(ci);
            // The window centre is the voxel cube level shifted by -1000; for example, a level of
            // 1040 gives a centre of 40. The width is copied unchanged.
            cdi.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
            cdi.m_WindowWidth = m_ImageController.getVoxelCubeWindow();

            System.out.println("ProModel:send:Writing Temp File");
            DcmImage.saveImage(devName, m_Module.m_CPatient, cdi, true, true, null, fileRXP, null, false, true, 1, false, null, null);

            // Set only outside export mode. The burn branch also requires it to be non-null.
            String zipFlderPath = null;
            if(method == 2)
            {
                // Export goes to the file chooser's default directory, named first name_last
                // name_date_time.zip.
                FileSystemView fw = (new JFileChooser()).getFileSystemView();
                File hdir = fw.getDefaultDirectory();
                zipFile = hdir.getAbsolutePath()+File.separator;
                zipFile += m_FirstName.getText()+"_"+m_LastName.getText()+"_"+RxTimeTools.getDateInt()+"_"+
                            RxTimeTools.getTimeInt() + ".zip";
            }
            else
            {
                // Other methods zip into a separate "zip" subfolder, so that the burner writes
                // just that folder.
                zipFlderPath = FileTools.getTempDir() + "promodel" + File.separator+"zip" + File.separator;
                new File(zipFlderPath).mkdirs();
                zipFile = zipFlderPath + "Rx3D.DCM" + ".zip";
            }
            // The zip holds the DICOM and the order form, each under its own file name.
            String[] fileList = new String[]{fileRXP, fileHL};

            System.out.println("ProModel:send:Compressing Temp File");
            createZIP(fileList, zipFile);

            // Export returns before the cleanup at the end of this method, so the exported zip is
            // left in place.
            if(method == 2)
            {
                progMon.close();
                JOptionPane.showMessageDialog(m_Module, zipFile, ResImg3D.MSG_PROMODEL_DATA_SAVED_SUCCESS, JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            else if(method == 1 && zipFlderPath != null)
            {
                RxBurner burner = RxBurner.getInstance(m_Module.m_BaseProxy);
                burner.setFolderToBurn(zipFlderPath);

                if(!burner.init())
                    JOptionPane.showMessageDialog(m_Module, ResImg.MSG_CDR_BURNING_CD_FAILED, ResImg.MSG_CDR_BURNING_CD_FAILED, JOptionPane.ERROR_MESSAGE);
                else
                {
                    boolean spaceOK = true;
                    if(ExportTools.checkDiskSpace(zipFlderPath, m_Module, burner) != 1)
                        spaceOK = false;

                    if(spaceOK)
                    {
                        // Burning drives the same monitor from 25 to 100 percent.
                        ExportTools.burnFiles(m_Module.m_BaseProxy, zipFlderPath, "PROMODEL " + RxTimeTools.getDateString(), progMon, 25, 100, burner);
                    }

                    FileTools.deleteAllFiles(new File(zipFlderPath));
                    if(fileRXP != null)
                        FileTools.deleteAllFiles(new File(fileRXP));
                }
                progMon.close();
                return;
            }

            // Reached for method 0 and for -1.
            progMon.setNote(ResImg3D.L_PROMODEL_CONNECTING);
            String hostname = "upload.vendor.example";
            String uname = "USERNAME_PLACEHOLDER";
            String pwd = "PASSWORD_PLACEHOLDER";

            File f = new File(zipFile);
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
            // available() on the fresh file stream serves as the zip size for the progress and
            // rate figures.
            int comprSize = bis.available();
            long startTime = System.currentTimeMillis();

            String dstName = "";
            if(m_TroubleShoot)
                dstName += "TROUBLE_";
            dstName += m_FirstName.getText()+"_"+m_LastName.getText()+"_"+RxTimeTools.getDateInt()+"_"+
                                        RxTimeTools.getTimeInt() + ".zip";

            // Reads in 1 MiB chunks. Progress starts at 1 and grows by 99 divided by the number of
            // chunks; for example, a 5 MiB zip gives 5 chunks and steps of 19.8 (1, 20.8, 40.6 and
            // so on).
            final int bufferSize = 1024 * 1024;
            byte buf[] = new byte[bufferSize];
            double maxSize = 1;
            double progress = maxSize;
            double maxProgress = 100-maxSize;
            double increase = maxProgress / ((double) comprSize / buf.length);

            int sent = 0;
            int read = 0;
            boolean stopped = false;

            do
            {
                // Checked before each chunk. Confirming the abort sets stopped and leaves the
                // loop.
                if(progMon.isCanceled())
                {
                    int res = JOptionPane.showConfirmDialog(this, ResImg3D.MSG_PROMODEL_ABORT_TRANSFER,
                            ResImg3D.L_PROMODEL_ABORT_TRANSFER, JOptionPane.YES_NO_OPTION);
                    if(res == JOptionPane.YES_OPTION)
                    {
                        stopped = true;
                        break;
                    }
                }

                step = 4;
                read = bis.read(buf);
                // Counters shown in whole kilobytes by integer division, for example 1,500,000
                // bytes shows as 1464 kB.
                int kbProgress = sent/1024;
                int kbSize = comprSize/1024;

                progMon.setNote(ResImg3D.MSG_PROMODEL_SENDING_DATA + " (" + kbProgress + "/" + kbSize + " kB)" + " " + ((int) progress) + "%");
                progMon.setProgress((int) progress);

                progress += increase;
                sent += read;

                // The note and progress are updated before the end check, so the final pass still
                // refreshes the monitor.
                if(read <= 0)
                    break;

                System.out.println("ProModel:send:sending " + read + " bytes");
            }while(true);

            bis.close();

            if(progMon != null)
                progMon.close();
            progMon = null;

            // An aborted transfer returns here, skipping the success message and the temp-file
            // cleanup.
            if(stopped)
                return;

            // The rate uses whole kilobytes over seconds; for example, 2,048,000 bytes in 4000 ms
            // gives 2000 kB in 4.0 s, shown as 500.0 kB/s.
            long totalTime = System.currentTimeMillis() - startTime;
            double secs = (double) totalTime / (double) 1000;
            DecimalFormat df = new DecimalFormat("0.0");

            JOptionPane.showMessageDialog(m_Module, ResImg3D.MSG_DATA_SENT_1 + " " + comprSize/1024 + " " + ResImg3D.MSG_DATA_SENT_2 + " " + df.format(secs) + " " + ResImg3D.MSG_DATA_SENT_3 + " (" + df.format(((double)(comprSize/1024) / secs)) + " kB/s).",
                                                        ResImg3D.MSG_PROMODEL_DATA_SENT_SUCCESS, JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception t)
        {
            t.printStackTrace(System.out);
            String name = "";
            // Turns the step reached into a message prefix. A step with no matching case leaves
            // the prefix empty.
            switch(step)
            {
                case 0:
                    name = ResImg3D.MSG_PROMODEL_SEND_ERROR_INIT;
                    break;
                case 1:
                    name = ResImg3D.MSG_PROMODEL_SEND_ERROR_OPEN;
                    break;
                case 2:
                    name = ResImg3D.MSG_PROMODEL_SEND_ERROR_LOGIN;
                    break;
                case 3:
                    name = ResImg3D.MSG_PROMODEL_SEND_ERROR_INPUT;
                    break;
                case 4:
                    name = ResImg3D.MSG_PROMODEL_SEND_ERROR_SEND;
                    break;
            }
            JOptionPane.showMessageDialog(m_Module, name + ":" + t, ResImg3D.MSG_ERROR_SENDING_DATA, JOptionPane.ERROR_MESSAGE);
        }

        // The monitor is closed here after an exception. The normal path has already closed it and
        // set it to null.
        if(progMon != null)
            progMon.close();

        // Removes the staged DICOM, the zip and the order form. A failed delete is only printed.
        try
        {
            if(fileRXP != null)
            {
                System.out.println("ProModel:deleting temp file:" + fileRXP);
                new File(fileRXP).delete();
            }
            if(zipFile != null)
            {
                System.out.println("ProModel:deleting temp file:" + zipFile);
                new File(zipFile).delete();
            }
            if(fileHL != null)
            {
                System.out.println("ProModel:deleting temp file:" + fileHL);
                new File(fileHL).delete();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes each listed file into a new zip at fZIP, copying in 1 KiB blocks. Returns true when
     * it finishes; any I/O error propagates to send.
     */
    private boolean createZIP(String[] files, String fZIP) throws Exception
    {
        byte[] buf = new byte[1024]; //temp buffer

        //create zip stream
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(fZIP));
        for (int i=0; i <files.length; i++)
        {
            //open file stream to read
            FileInputStream in = new FileInputStream(files[i]);

            // Entries use only the last path segment, so two inputs with the same file name would
            // collide inside the archive.
            String short_name = (new File(files[i])).getName();
            System.out.println("ProModel:createZIP:adding:" + short_name);
            out.putNextEntry(new ZipEntry(short_name));

            int len;
            // Copies until read returns 0 or -1, then closes the entry before moving to the next
            // file.
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            out.closeEntry();
            in.close();
        }
        out.close();

        return true;
    }

}
