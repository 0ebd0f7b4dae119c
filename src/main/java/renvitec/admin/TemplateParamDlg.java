/*
 * A modal dialog that edits the parameters of one template image. The constructor copies the
 * image's TemplateImage into m_Temp. The radio buttons and the OrientationPanel change only that
 * copy, and the ToothRangePanel starts from its tooth mask. Two text fields, capped at the given
 * maximum, hold the exposure and send orders. Only onOK writes the values back to the original
 * image; cancel closes the dialog and discards them.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import belsatec.res.AdmText;
import belsatec.ui.OrientationPanel;
import belsatec.ui.ToothRangePanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import renvitec.res.ImagingLabels;

import ralradex.res.RxText;

import sellemex.types.CImage;
import sellemex.types.CTemplateImage;
import sellemex.typesg.TemplateImage;

public class TemplateParamDlg extends RxDialog
{
    private CTemplateImage m_CTemplateImage;
    private final ToothRangePanel m_ToothRangePanel;
    private final TemplateImage m_Temp;
    private final RxTextField m_ExpOrderField;
    private final RxTextField m_SendOrderField;
    private JCheckBox m_CheckVoid;

    /**
     * Both order fields are built before create_GUI, because the order panels add them. The first
     * RxTextField argument is 1 for a maximum up to 10 and 2 above that, so a maximum of 12 gives
     * 2. Each field gets the same maximum and a min/max focus listener bound to this dialog.
     */
    public TemplateParamDlg(JDialog a_Dlg, Component a_Parent, CTemplateImage a_CTemplateImage, int a_nMaxOrder)
    {
        super(a_Dlg, AdmText.L_TEMPLATE_PARAM_DLG_TITLE, true, true);

        m_CTemplateImage = a_CTemplateImage;
        m_Temp = new TemplateImage(m_CTemplateImage.getTemplateImage());
        m_ToothRangePanel = new ToothRangePanel(m_Temp.getToothMask());

        int nCols = 1;
        if (a_nMaxOrder > 10)
        {
            nCols = 2;
        }
        m_ExpOrderField = new RxTextField(nCols, 4);
        m_ExpOrderField.setMaxValue(a_nMaxOrder);
        m_ExpOrderField.addMinMaxFocusListener(this);
        m_ExpOrderField.setText(Integer.toString(m_Temp.getExposureOrder()));

        m_SendOrderField = new RxTextField(nCols, 4);
        m_SendOrderField.setMaxValue(a_nMaxOrder);
        m_SendOrderField.addMinMaxFocusListener(this);
        m_SendOrderField.setText(Integer.toString(m_Temp.getSendOrder()));

        create_GUI();

        if (a_Parent != null)
            setLocationRelativeTo(a_Parent);
    }

    /**
     * Five panels are placed in one horizontal row between glue: type, orientation, X alignment, Y
     * alignment, and a column with the two order fields. A first makeSameSize call covers all
     * five. A second covers only the type panel and the order column. The tooth range panel and
     * the OK/Cancel buttons sit centred below the row. m_CheckVoid is created here, inside
     * createImageTypePanel, and onOK relies on it.
     */
    protected void create_GUI()
    {
        Container xRoot = getContentPane();

        JPanel xMainPanel = PanelFactory.createEmptyPanel(0);
        xMainPanel.add(Box.createHorizontalGlue());
        JPanel xImageTypePanel = createImageTypePanel();
        xMainPanel.add(xImageTypePanel);

        OrientationPanel xOrientationPanel = new OrientationPanel(m_Temp, 100, null);
        xMainPanel.add(xOrientationPanel);

        JPanel xAlignmentPanel = createAlignmentPanelX();
        xMainPanel.add(xAlignmentPanel);

        JPanel xAlignmentPanelY = createAlignmentPanelY();
        xMainPanel.add(xAlignmentPanelY);

        JPanel xPanel = PanelFactory.createEmptyPanel(1);
        xPanel.add(createExposureOrderPanel());
        xPanel.add(createSendOrderPanel());
        xMainPanel.add(xPanel);

        LayoutTools.makeSameSize(
                new JComponent[] {
                        xImageTypePanel, xOrientationPanel, xAlignmentPanel, xAlignmentPanelY, xPanel },
                (short) 2);

        LayoutTools.makeSameSize(
                new JComponent[] {
                        xImageTypePanel, xPanel },
                (short) 4);

        xMainPanel.add(Box.createHorizontalGlue());
        xMainPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_ToothRangePanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        xRoot.add(xMainPanel);
        xRoot.add(PanelFactory.createFillerY());
        xRoot.add(m_ToothRangePanel);
        xRoot.add(PanelFactory.createFillerY());
        JPanel xButtonPanel = createOkCancelPanel();
        xButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        xRoot.add(xButtonPanel);

        pack();
    }

    /**
     * Orientation is copied only when the type is TYPE_INTRA; any other type stores 0. Order text
     * that does not parse as an integer leaves the stored order unchanged. The void check runs
     * after the order is parsed, so a typed exposure order is overwritten with 0 when the box is
     * ticked.
     */
    protected void onOK()
    {
        TemplateImage xTemplateImage = m_CTemplateImage.getTemplateImage();
        xTemplateImage.setAlignmentX(m_Temp.getAlignmentX());
        xTemplateImage.setAlignmentY(m_Temp.getAlignmentY());
        if (m_Temp.getImageType() == CImage.TYPE_INTRA)
        {
            xTemplateImage.setOrientation(m_Temp.getOrientation());
        } else
        {
            xTemplateImage.setOrientation(0);
        }
        m_CTemplateImage.setImageType(m_Temp.getImageType());
        xTemplateImage.setToothMask(m_ToothRangePanel.getToothMask());

        try
        {
            xTemplateImage.setExposureOrder(Integer.parseInt(m_ExpOrderField.getText()));
        } catch (NumberFormatException e)
        {

        }

        try
        {
            xTemplateImage.setSendOrder(Integer.parseInt(m_SendOrderField.getText()));
        } catch (NumberFormatException e)
        {

        }

        if (m_CheckVoid.isSelected())
        {
            xTemplateImage.setIsVoid((byte) 1);
            // voided images get exposure order zero
            xTemplateImage.setExposureOrder(0);
        } else
        {
            xTemplateImage.setIsVoid((byte) 0);
        }

        dispose();
    }//OnOK

    protected void onCancel()
    {
        dispose();
    }

    protected int getHelpCode()
    {
        return 0;
    }

    /**
     * Each radio button carries its type code as its action command. The action parses the code
     * back and stores it in m_Temp, then repaints. The button whose code equals the current type
     * starts selected; if no code matches, none starts selected. The void checkbox starts ticked
     * when getIsVoid is non-zero.
     */
    private JPanel createImageTypePanel()
    {
        String[] xTypeTexts = {
                RxText.L_PANORAMIC,
                RxText.L_CEPHALOMETRIC,
                RxText.L_INTRAORAL,
                RxText.L_PHOTO,
                RxText.L_CBCT,
        };

        int[] xTypeCodes = {
                1,
                2,
                3,
                4,
                5,
        };

        JRadioButton xRButtons[] = new JRadioButton[xTypeCodes.length];
        for (int i = 0; i < xTypeCodes.length; i++)
        {
            Action xAction = new AbstractAction(xTypeTexts[i])
            {
                public void actionPerformed(ActionEvent e)
                {
                    String xCmd = e.getActionCommand();
                    int nVal = Integer.parseInt(xCmd);
                    m_Temp.setImageType(nVal);
                    getContentPane().repaint();
                }
            };
            xAction.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(xTypeCodes[i]));
            xRButtons[i] = new JRadioButton(xAction);
            int nParamImageType = m_Temp.getImageType();
            int nButtonType = xTypeCodes[i];
            if (nParamImageType == nButtonType)
                xRButtons[i].setSelected(true);
        }

        JPanel xPanel = PanelFactory.createRadioButtonPanel(RxText.L_IMAGE_TYPE, xRButtons);
        xPanel.add(Box.createVerticalGlue());

        m_CheckVoid = new JCheckBox(AdmText.L_VOID, (m_Temp.getIsVoid() != 0));
        xPanel.add(m_CheckVoid);

        return xPanel;
    }

    /**
     * Centres the exposure order field between glue inside a titled border.
     */
    private JPanel createExposureOrderPanel()
    {
        JPanel xPanel = PanelFactory.createEmptyPanel(0);
        xPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_EXPOSURE_ORDER));
        xPanel.add(Box.createHorizontalGlue());
        xPanel.add(m_ExpOrderField);
        m_ExpOrderField.setHorizontalAlignment(SwingConstants.CENTER);
        xPanel.add(Box.createHorizontalGlue());

        return xPanel;
    }

    /**
     * Same layout as the exposure order panel, for the send order field.
     */
    private JPanel createSendOrderPanel()
    {
        JPanel xPanel = PanelFactory.createEmptyPanel(0);
        xPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_SEND_ORDER));
        xPanel.add(Box.createHorizontalGlue());
        xPanel.add(m_SendOrderField);
        m_SendOrderField.setHorizontalAlignment(SwingConstants.CENTER);
        xPanel.add(Box.createHorizontalGlue());

        return xPanel;
    }

    /**
     * The buttons are listed left, centre, right, but their codes are 1, 0, 2. The button index
     * therefore differs from the stored alignment value, and the code travels in the action
     * command.
     */
    private JPanel createAlignmentPanelX()
    {
        String[] xTypeTexts = {
                AdmText.L_ALIGN_LEFT,
                AdmText.L_ALIGN_CENTER,
                AdmText.L_ALIGN_RIGHT,
        };
        int[] xTypeCodes = {
                1,
                0,
                2,
        };

        JRadioButton xRButtons[] = new JRadioButton[xTypeCodes.length];
        for (int i = 0; i < xTypeCodes.length; i++)
        {
            Action xAction = new AbstractAction(xTypeTexts[i])
            {
                public void actionPerformed(ActionEvent e)
                {
                    String xCmd = e.getActionCommand();
                    int nVal = Integer.parseInt(xCmd);
                    m_Temp.setAlignmentX(nVal);
                    getContentPane().repaint();
                }
            };
            xAction.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(xTypeCodes[i]));
            xRButtons[i] = new JRadioButton(xAction);
            int nAlignment = m_Temp.getAlignmentX();
            int nButtonType = xTypeCodes[i];
            if (nAlignment == nButtonType)
                xRButtons[i].setSelected(true);
        }

        return PanelFactory.createRadioButtonPanel(ImagingLabels.L_AlignmentX, xRButtons);
    }

    /**
     * Works like the X alignment panel, with top as 1, centre as 0 and bottom as 2, and stores the
     * choice through setAlignmentY on m_Temp.
     */
    private JPanel createAlignmentPanelY()
    {
        String[] xTypeTexts = {
                AdmText.L_ALIGN_TOP,
                AdmText.L_ALIGN_CENTER,
                AdmText.L_ALIGN_BOTTOM,
        };
        int[] xTypeCodes = {
                1,
                0,
                2,
        };

        JRadioButton xRButtons[] = new JRadioButton[xTypeCodes.length];
        for (int i = 0; i < xTypeCodes.length; i++)
        {
            Action xAction = new AbstractAction(xTypeTexts[i])
            {
                public void actionPerformed(ActionEvent e)
                {
                    String xCmd = e.getActionCommand();
                    int nVal = Integer.parseInt(xCmd);
                    m_Temp.setAlignmentY(nVal);
                    getContentPane().repaint();
                }
            };
            xAction.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(xTypeCodes[i]));
            xRButtons[i] = new JRadioButton(xAction);
            int nAlignmentY = m_Temp.getAlignmentY();
            int nButtonType = xTypeCodes[i];
            if (nAlignmentY == nButtonType)
                xRButtons[i].setSelected(true);
        }

        return PanelFactory.createRadioButtonPanel(ImagingLabels.L_AlignmentY, xRButtons);
    }
}
