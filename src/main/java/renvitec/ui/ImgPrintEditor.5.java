package renvitec.ui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.GradientJPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.IncrementPanel;
import belsatec.ui.QuickColorChooser;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import renvitec.module.XRayModule;

import cyrerex.LAFConstants;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import sellemex.types.CDecodedImage;

public final class ImgPrintEditor
    extends RxDialog
    implements IImgOverviewListener , IFontChangeListener , IPrintImage
{
    private RxTextField m_XField;
    private RxTextField m_YField;
    private RxTextField m_WField;
    private RxTextField m_HField;
    private RxTextField m_BorderWField;
    private RxTextField m_BorderHField;
    private RxTextField m_BorderRField;
    private JTextField m_MarginLeftField;
    private JTextField m_MarginRightField;
    private JTextField m_MarginTopField;
    private JTextField m_MarginBottomField;
    private JComboBox m_OrientationCombo;
    private IRxApplication m_App;
    private ImgOverviewPanel2 m_OverviewPopup;
    private FontSelectorPane ofont;
    private AbstractButton m_ButtonShowOverview;
    private AbstractButton m_ButtonPrintSetup;
    private AbstractButton m_ButtonPrint;
    private AbstractButton m_ButtonSavePrint;
    private AbstractButton m_ButtonCrop;
    private AbstractButton m_ButtonAddTextBox;
    private AbstractButton m_ButtonAddToothgraphics;
    private AbstractButton m_ButtonAddPage;
    private AbstractButton m_ButtonNextPage;
    private AbstractButton m_ButtonPrevPage;
    private AbstractButton m_ButtonShowAnnotations;
    private AbstractButton m_ButtonShowMeasurements;
    private AbstractButton m_ButtonShowPages;
    private AbstractButton m_ButtonSave;
    private AbstractButton m_ButtonSelect;
    private AbstractButton m_ButtonDelete;
    private AbstractButton m_ButtonZoomIn;
    private AbstractButton m_ButtonZoomOut;
    private AbstractButton m_ButtonZoomToFit;
    private AbstractButton m_ButtonClose;
    private AbstractButton m_ButtonExport;
    protected boolean m_DICOMMode;
    boolean m_SelectPosForAll = true;
    LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<>();
    protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<>();
    private int m_PageNumber;
    private ImgPrintEditorDocument m_Document;
    private JPanel m_ObjectPanel;
    private JLabel m_ObjectLabel;
    TextPositionSelection m_TextPositionPane;
    JLabel m_TextPositionLabel;
    JLabel m_NotCalibratedLabel;
    JPanel m_InnerProperties;
    LayoutObject m_Selected;
    JComboBox m_ScaleCombo;
    JCheckBox snapToEdges;
    JCheckBox snapToObjects;
    JCheckBox scaleWithBox;
    JPanel m_PagesPanel;
    ImageList m_PageThumbnails;
    JScrollPane m_PageScroll;
    protected EditorPane editorPane;
    protected EditorPane editorPane2;
    protected EditorPane editorPane3;
    JSlider m_AlphaSlider;
    JLabel m_AlphaLabel;
    JPanel bgcolor;
    JPanel fgcolor;
    JTable m_ContentTable;
    JCheckBox m_SetForAll;
    JCheckBox m_ShowTextBox;
    ProgressMonitor m_ProgressMonitor;
    JScrollPane m_EditorScroll;
    ContentTablePanel m_ContentPanel;
    String[] scale_strings = { "0.5","1.0","1.5","2.0","2.5","3.0","3.5","4.0","4.5","5.0"};
    private boolean m_SmileDesign;

    /**
     * Creates the GUI of the image print editor.
     */
    private void createGUI()
    {
        GradientJPanel gradientJPanel;
        final ImgPrintEditor dialog = this;
        Container contentPane = getContentPane();
        JPanel toolBarPanel;

        gradientJPanel = new GradientJPanel(new Color(110, 155, 191), false, false, 0, 0, 0);
        gradientJPanel.setBackground(new Color(66, 119, 161));

        JPanel rootBox = gradientJPanel;

        rootBox.setLayout(new BoxLayout(rootBox, BoxLayout.Y_AXIS));

        rootBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        rootBox.setAlignmentY(Component.TOP_ALIGNMENT);

        toolBarPanel = new JPanel();
        toolBarPanel.setBackground(FadeBoxPanel.m_ToolBarColor);
        toolBarPanel.setLayout(new BoxLayout(toolBarPanel, BoxLayout.X_AXIS));
        toolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        toolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        m_ButtonShowOverview = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {onShowOverview(ev);}},
                        ResImg.loadIcon("icon_navigator.png"), ResImg.loadIcon("icon_navigator_s.png"), ResImg.loadIcon("icon_navigator_h.png"),ResImg.L_OVERVIEW,true,false,ResImg.L_TB_PE_BROWSER);
        m_ButtonShowOverview.setSelected(true);

        m_ButtonPrintSetup = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {onPrintSetup();}},
                        ResImg.loadIcon("icon_print_setup.png"), ResImg.loadIcon("icon_print_setup_s.png"), ResImg.loadIcon("icon_print_setup_h.png"),ResImg.L_PAGE_SETUP,false,false,ResImg.L_TB_PE_PAGE_SETUP);

        m_ButtonPrint = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {

            try {
                // ProgressMonitor takes its dialog title from this UIManager key, so the print
                // text is swapped in here and the previous value is put back once the worker
                // thread has started.
                String old = UIManager.getString("ProgressMonitor.progressText");
                UIManager.put("ProgressMonitor.progressText",ResImg.MSG_PRINT_EDITOR_PRINTING);
                m_ProgressMonitor = new ProgressMonitor(dialog, null,ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + "     ", 0, 100);
                m_ProgressMonitor.setMillisToDecideToPopup(0);
                m_ProgressMonitor.setMillisToPopup(0);
                // With both delays at zero, this call makes the monitor dialog appear at once,
                // while the print title is still in UIManager. Moving it after the restore would
                // show the old title.
                m_ProgressMonitor.setProgress(1);
                Runnable doit = new Runnable() {
                    public void run() {
                            updateCurrentThumbnail();
                            onPrint();
                            m_ProgressMonitor.close();
                    }
                };

                // Thumbnail update, printing and closing the monitor run on their own thread,
                // which keeps the event thread free to repaint the progress dialog.
                new Thread(doit).start();
                UIManager.put("ProgressMonitor.progressText",old );
            }
            catch (Throwable t)
            {
                t.printStackTrace(System.out);
                m_ProgressMonitor.close();
            }
        }},
                        ResImg.loadIcon("icon_print.png"), ResImg.loadIcon("icon_print_s.png"), ResImg.loadIcon("icon_print_h.png"),RxText.L_PRINT,false,false,ResImg.L_TB_PE_PRINT);

        m_ButtonCrop = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
                        onCrop();
                        }},
                        ResImg.loadIcon("icon_print_crop.png"), ResImg.loadIcon("icon_print_crop_s.png"), ResImg.loadIcon("icon_print_crop_h.png"),ResImg.TIP_ADJUST_PRINT_CROP,true,false,ResImg.L_TB_PE_ADJUST_CROP);
        m_ButtonCrop.setEnabled(false);

        m_ButtonShowAnnotations = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
                        onShowAnno();
                        }},
                        ResImg.loadIcon("i_show_annotations.png"), ResImg.loadIcon("i_show_annotations_s.png"), ResImg.loadIcon("i_show_annotations_h.png"),ResImg.TIP_SHOW_ANNOTATIONS,true,false,ResImg.L_TB_PE_SHOW_ANNOTATIONS);
        m_ButtonShowAnnotations.setEnabled(false);

        m_ButtonShowMeasurements = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
                        onShowAnno();
                        }},
                        ResImg.loadIcon("i_show_measurements.png"), ResImg.loadIcon("i_show_measurements_s.png"), ResImg.loadIcon("i_show_measurements_h.png"),ResImg.TIP_SHOW_MEASUREMENTS,true,false,null);
        m_ButtonShowMeasurements.setEnabled(false);

        m_ButtonShowPages = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
                        onShowPages();
                        }},
                        ResImg.loadIcon("i_print_editor_show_pages.png"), ResImg.loadIcon("i_show_measurements_s.png"), ResImg.loadIcon("i_show_measurements_h.png"),ResImg.TIP_PRINT_EDITOR_SHOW_PAGE_THUMBNAILS,true,false,ResImg.L_PRINT_EDITOR_PAGE_THUMBNAILS);
        m_ButtonShowPages.setEnabled(true);

        m_ButtonSave = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ae) {
                JPopupMenu popup = new JPopupMenu();
                AbstractAction defaultAction = new AbstractAction(ResImg.L_PRINT_EDITOR_SAVE_AS_DEFAULT_TEMPLATE){
                    public void actionPerformed(ActionEvent ev) {
                        // The default template name depends on m_DICOMMode, so DICOM and non-DICOM
                        // layouts are saved under separate defaults.
                        if(m_DICOMMode)
                            onSaveLayout("Default DICOM",true);
                        else
                            onSaveLayout("Default",true);

                    }};

                AbstractAction namedAction = new AbstractAction(ResImg.L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE){
                    public void actionPerformed(ActionEvent ev) {
                        Object answer = null;
                        // The current date string is offered as the proposed template name.
                        String def = new String(RxTimeTools.getDateString());

                        answer = JOptionPane.showInputDialog(dialog,ResImg.L_PRINT_EDITOR_ENTER_NAME_FOR_TEMPLATE,ResImg.L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE,JOptionPane.QUESTION_MESSAGE,null,null,def);

                        // showInputDialog returns null when the user cancels. An empty name is
                        // ignored as well, so nothing is saved in either case.
                        if (answer != null) {
                            String ans = (String) answer;
                            if (ans.length() > 0) {
                                onSaveLayout(ans,true);
                            }
                        }
                    }};

                popup.add(new JMenuItem(defaultAction));
                popup.addSeparator();
                popup.add(new JMenuItem(namedAction));

                if(ae.getSource() instanceof JComponent)
                {
                    JComponent btn = (JComponent) ae.getSource();
                    // A button that is not showing cannot anchor a popup. In that case the menu is
                    // shown on the panel stored under the "Romexis.TextButtonPanel" client
                    // property.
                    if (btn.isShowing()) {
                        popup.show(btn, 16, 16);
                    }
                    else {
                    	JPanel btnPanel=(JPanel)btn.getClientProperty("Romexis.TextButtonPanel");
                    	System.out.println("LOCATION ON SCREEN:" + btnPanel.getLocationOnScreen());
                    	popup.show(btnPanel, 16, 16);
                    }
                }
            }}, ResImg.loadIcon("i_print_editor_save.png"), ResImg.loadIcon("i_print_editor_save_s.png"), ResImg.loadIcon("i_print_editor_save_h.png"),ResImg.TIP_PRINT_EDITOR_SAVE,false,false,ResImg.L_TB_PE_SAVE_TEMPLATE);
        m_ButtonSave.setEnabled(true);

        m_ButtonSelect = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
             // The pressed component is passed on so the template list can be placed next to it.
             // The boolean selects delete mode for m_ButtonDelete and select mode here.
             onShowTemplates(false, (Component)ev.getSource());
            }},
                        ResImg.loadIcon("i_print_editor_select.png"), ResImg.loadIcon("i_print_editor_select_s.png"), ResImg.loadIcon("i_print_editor_select_h.png"),ResImg.TIP_PRINT_EDITOR_SELECT,false,false,ResImg.L_TB_PE_SELECT_TEMPLATE);
        m_ButtonSelect.setEnabled(true);

        m_ButtonDelete = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onShowTemplates(true, (Component)ev.getSource());
            }},
        ResImg.loadIcon("i_print_editor_delete.png"), ResImg.loadIcon("i_print_editor_delete_s.png"), ResImg.loadIcon("i_print_editor_delete_h.png"),ResImg.TIP_PRINT_EDITOR_DELETE,false,false,ResImg.L_TB_PE_DELETE_TEMPLATE);
        m_ButtonDelete.setEnabled(true);

        m_ButtonZoomIn = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onZoomIn(ev);
        }},
            ResImg.loadIcon("i_zoom_in.png"), ResImg.loadIcon("i_zoom_in_s.png"), ResImg.loadIcon("i_zoom_in_h.png"),ResImg.L_ZOOM_IN,false,false,ResImg.L_TB_PE_ZOOM_IN);


        m_ButtonZoomOut = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onZoomOut(ev);
        }},    ResImg.loadIcon("i_zoom_out.png"), ResImg.loadIcon("i_zoom_out_s.png"), ResImg.loadIcon("i_zoom_out_h.png"),ResImg.L_ZOOM_OUT,false,false,ResImg.L_TB_PE_ZOOM_OUT);

        m_ButtonZoomToFit = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onZoomToFit(ev);
        }},    ResImg.loadIcon("i_zoom_to_fit.png"), ResImg.loadIcon("i_zoom_to_fit_s.png"), ResImg.loadIcon("i_zoom_to_fit_h.png"),ResImg.L_ZOOM_TO_FIT,false,false,ResImg.L_TB_PE_ZOOM_FIT);

        m_ButtonAddTextBox = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onAddTextBox((Component)ev.getSource());
        }},    ResImg.loadIcon("i_draw_text.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"),ResImg.TIP_PRINT_EDITOR_ADD_TEXT_BOX,false,false,ResImg.L_TB_PE_ADD_TEXT_BOX);

        m_ButtonAddToothgraphics = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onAddToothgraphics((Component)ev.getSource());
        }},    ResImg.loadIcon("i_dentalreco2.png"), ResImg.loadIcon("i_dentalreco2_s.png"), ResImg.loadIcon("i_dentalreco2_h.png"),ResImg.L_ADD_MOUTH_GRAPHICS,false,false,ResImg.L_ODONTOGRAM);

        m_ButtonAddPage = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onAddNewPage((Component)ev.getSource());
        }},    ResImg.loadIcon("i_print_editor_add_page.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"),ResImg.TIP_PRINT_EDITOR_ADD_NEW_PAGE,false,false,ResImg.L_PRINT_EDITOR_ADD_NEW_PAGE);

        m_ButtonNextPage = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onNextPage();
        }},    ResImg.loadIcon("i_print_editor_next_page.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"),ResImg.TIP_PRINT_EDITOR_NEXT_PAGE,false,false,ResImg.L_PRINT_EDITOR_NEXT_PAGE);

        m_ButtonPrevPage = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onPrevPage();
        }},    ResImg.loadIcon("i_print_editor_prev_page.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"),ResImg.TIP_PRINT_EDITOR_PREV_PAGE,false,false,ResImg.L_PRINT_EDITOR_PREV_PAGE);

        m_ButtonExport = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            try
            {
                // Same title swap as for printing. The monitor text is set to the export message
                // only while the monitor is being created.
                String old = UIManager.getString("ProgressMonitor.progressText");
                UIManager.put("ProgressMonitor.progressText",ResImg.MSG_PRINT_EDITOR_EXPORTING);
                m_ProgressMonitor = new ProgressMonitor(dialog, null,ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + "     ", 0, 100);
                Runnable doit = new Runnable() {
                    public void run() {
                        onExport();
                        m_ProgressMonitor.close();
                    }
                };

                // Export runs off the event thread so the progress dialog can update, and the
                // monitor is closed when onExport returns.
                new Thread(doit).start();
                UIManager.put("ProgressMonitor.progressText",old );
            }
            catch (Throwable t)
            {
                t.printStackTrace(System.out);
                m_ProgressMonitor.close();
            }
       }},    ResImg.loadIcon("icon_export.png"), ResImg.loadIcon("icon_export_s.png"), ResImg.loadIcon("icon_export_h.png"),ResImg.T_EXPORT_IMAGES,false,false,ResImg.L_TB_PE_EXPORT);

        m_ButtonSavePrint = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
                onSavePrint(ev); 
                }},
                        ResImg.loadIcon("i_print_editor_save_print.png"), ResImg.loadIcon("i_print_editor_save_print_s.png"), ResImg.loadIcon("i_print_editor_save_print_h.png"),ResImg.TIP_PRINT_EDITOR_SAVE_PRINT,false,false,ResImg.L_PRINT_EDITOR_SAVE_PRINT);


        m_ButtonClose= new JButton(ResImg.L_PRINT_EDITOR_CLOSE);
        m_ButtonClose.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent ev) {
            onOK();
        }});
        m_ButtonClose.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ButtonClose.setAlignmentY(Component.TOP_ALIGNMENT);

        RomexisToolBar.registerMainToolBar(toolBarPanel, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, ResBase.L_TOOLBAR_PRINTEDITOR_HORIZONTAL);
        JPanel panel;
        LinkedList group = new LinkedList();

        group.add(m_ButtonPrint);
        group.add(m_ButtonPrintSetup);
        group.add(m_ButtonExport);
        // In Smile Design mode the save-print button is left out of the toolbar group, although it
        // is still created and enabled below.
        if (!m_SmileDesign) {
        	group.add(m_ButtonSavePrint);        	
        }

        m_ButtonPrint.setEnabled(true);
        m_ButtonPrintSetup.setEnabled(true);
        m_ButtonExport.setEnabled(true);
        m_ButtonSavePrint.setEnabled(true);
        // the width of this first group also sets the width of the page thumbnail panel
        JPanel printGroupPanel = RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G1, group, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S1);

        toolBarPanel.add(printGroupPanel);
        toolBarPanel.add(Box.createHorizontalStrut(4));
        group = new LinkedList();
        
        group.add(m_ButtonShowOverview);
        group.add(m_ButtonAddTextBox);
        // The odontogram button joins the toolbar only when the application reports this module or
        // feature as licensed. Otherwise it stays out of the group.
        if(m_App.isModuleOrFeatureLicensed(25))
        {        
	        group.add(m_ButtonAddToothgraphics);
	        m_ButtonAddToothgraphics.setEnabled(true);
        }
        group.add(m_ButtonAddPage);

        m_ButtonShowOverview.setEnabled(true);
        m_ButtonAddTextBox.setEnabled(true);
        m_ButtonAddPage.setEnabled(true);


        panel = RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G2, group, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S2);

        toolBarPanel.add(panel);
        toolBarPanel.add(Box.createHorizontalStrut(4));

        group = new LinkedList();
        group.add(m_ButtonPrevPage);
        group.add(m_ButtonNextPage);

        m_ButtonPrevPage.setEnabled(true);
        m_ButtonNextPage.setEnabled(true);

        // The title of the page navigation group starts at "1/1" for a single page.
        panel = RomexisToolBar.createToolBarPanel(ResImg.L_PRINT_EDITOR_PAGE + " 1/1", group, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S6);

        toolBarPanel.add(panel);
        toolBarPanel.add(Box.createHorizontalStrut(4));
        group = new LinkedList();
        group.add(m_ButtonShowPages);
        group.add(m_ButtonCrop);
        group.add(m_ButtonShowAnnotations);

        m_ButtonShowPages.setSelected(true);

        panel = RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G3, group, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S3);

        toolBarPanel.add(panel);
        toolBarPanel.add(Box.createHorizontalStrut(4));
        group = new LinkedList();
        group.add(m_ButtonSave);
        group.add(m_ButtonSelect);
        group.add(m_ButtonDelete);

        panel = RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G4, group, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S4);

        toolBarPanel.add(panel);
        toolBarPanel.add(Box.createHorizontalStrut(4));

        group = new LinkedList();
        group.add(m_ButtonZoomIn);
        group.add(m_ButtonZoomOut);
        group.add(m_ButtonZoomToFit);
        m_ButtonZoomIn.setEnabled(true);
        m_ButtonZoomOut.setEnabled(true);
        m_ButtonZoomToFit.setEnabled(true);

        panel = RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G5, group, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S5);

        toolBarPanel.add(panel);
        toolBarPanel.add(Box.createHorizontalGlue());


        toolBarPanel.add(m_ButtonClose);

        m_XField = new RxTextField(3, 5);
        m_YField = new RxTextField(3, 5);
        m_WField = new RxTextField(3, 5);
        m_HField = new RxTextField(3, 5);

        m_BorderWField = new RxTextField(3, 5);
        m_BorderHField = new RxTextField(3, 5);
        m_BorderRField = new RxTextField(3, 5);

        // Position, size and border fields accept at most 8 characters.
        m_XField.setMaxLength(8);
        m_YField.setMaxLength(8);
        m_WField.setMaxLength(8);
        m_HField.setMaxLength(8);

        m_BorderWField.setMaxLength(8);
        m_BorderHField.setMaxLength(8);
        m_BorderRField.setMaxLength(8);


        m_ObjectPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_ObjectPanel.setAlignmentX(0.5f);
        JPanel iPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        iPanel.setAlignmentX(0.5f);
        iPanel.setOpaque(false);

        JPanel tmpPanel = new JPanel();

        tmpPanel.setAlignmentX(0.5f);
        tmpPanel.setAlignmentY(0f);
        tmpPanel.setLayout(new GridLayout(2, 2, 0, 2));
        tmpPanel.setOpaque(false);
        JPanel subPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        subPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        subPanel.setOpaque(false);
        subPanel.add(Box.createHorizontalGlue());
        subPanel.add(new JLabel("X: "));
        subPanel.add(m_XField);
        subPanel.add(new IncrementPanel(m_XField, 1.0));


        JPanel subPanel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        subPanel2.setAlignmentX(Component.RIGHT_ALIGNMENT);
        subPanel2.setOpaque(false);
        subPanel2.add(Box.createHorizontalGlue());
        subPanel2.add(new JLabel("Y: "));
        subPanel2.add(m_YField);
        subPanel2.add(new IncrementPanel(m_YField, 1.0));

        JPanel subPanel3 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        subPanel3.setAlignmentX(Component.RIGHT_ALIGNMENT);
        subPanel3.setOpaque(false);
        subPanel3.add(Box.createHorizontalGlue());
        subPanel3.add(new JLabel(ResImg.L_PRINT_EDITOR_WIDTH_SHORT + ": "));
        subPanel3.add(m_WField);
        subPanel3.add(new IncrementPanel(m_WField, 1.0));

        JPanel subPanel4 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        subPanel4.setAlignmentX(Component.RIGHT_ALIGNMENT);
        subPanel4.setOpaque(false);
        subPanel4.add(Box.createHorizontalGlue());
        subPanel4.add(new JLabel(ResImg.L_PRINT_EDITOR_HEIGHT_SHORT + ": "));
        subPanel4.add(m_HField);
        subPanel4.add(new IncrementPanel(m_HField, 1.0));

        tmpPanel.add(subPanel);
        tmpPanel.add(subPanel2);
        tmpPanel.add(subPanel3);
        tmpPanel.add(subPanel4);
        // Each row of the 2x2 grid holds two field rows, so the grid is sized to twice the width
        // of the width row and twice the field height plus 3 for the 2-pixel row gap. For example,
        // a 90-pixel row and a 20-pixel field give 180 x 43.
        Dimension d = new Dimension(subPanel3.getPreferredSize().width*2, m_XField.getPreferredSize().height*2+3);

        // The same size is reused for the border grid, so both grids line up.
        tmpPanel.setPreferredSize(d);
        tmpPanel.setMaximumSize(d);

        JPanel orientatedPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        orientatedPanel.setAlignmentX(0.5f);
        orientatedPanel.setOpaque(false);
        orientatedPanel.add(new JLabel(RxText.L_SCALE+": "));
        m_ScaleCombo = new JComboBox(scale_strings);
        // The drop-down is tall enough to list all ten scale values without scrolling.
        m_ScaleCombo.setMaximumRowCount(scale_strings.length);
        addActions();
        addActionListeners();
        Dimension comboSize = m_ScaleCombo.getMinimumSize();
        // The combo is made twice its minimum width and capped there, so it cannot stretch across
        // the properties column.
        comboSize.width *=2;
        m_ScaleCombo.setPreferredSize(comboSize);
        m_ScaleCombo.setMaximumSize(comboSize);
        // The scale combo is editable, so values outside scale_strings can be typed in.
        m_ScaleCombo.setEditable(true);

        orientatedPanel.add(m_ScaleCombo);
        JPanel checkPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        checkPanel.setAlignmentX(0.5f);
        checkPanel.setOpaque(false);
        snapToEdges = new JCheckBox(ResImg.L_PRINT_EDITOR_SNAP_TO_AREA_EDGES);
        snapToEdges.setSelected(true);
        // Snap and scale checkboxes write straight into the selected layout object. With nothing
        // selected, they change only the checkbox state.
        snapToEdges.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                if (m_Selected!=null){
                    if (snapToEdges.isSelected()) m_Selected.m_SnapToEdges=true;
                    else m_Selected.m_SnapToEdges=false;
                }
            }

        });
        snapToObjects = new JCheckBox(ResImg.L_PRINT_EDITOR_SNAP_TO_OBJECT_EDGES);
        snapToObjects.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                if (m_Selected!=null){
                    if (snapToObjects.isSelected()) m_Selected.m_SnapToObjects=true;
                    else m_Selected.m_SnapToObjects=false;
                }
            }

        });
        snapToObjects.setSelected(true);

        scaleWithBox = new JCheckBox(ResImg.L_PRINT_EDITOR_SCALE_IMAGE_WITH_SLOT);
        scaleWithBox.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                if (m_Selected!=null){
                    if (scaleWithBox.isSelected()) m_Selected.m_ScaleWithBox=true;
                    else m_Selected.m_ScaleWithBox=false;
                }
            }

        });
        scaleWithBox.setSelected(true);
        checkPanel.add(snapToEdges);
        checkPanel.add(snapToObjects);
        checkPanel.add(scaleWithBox);

        iPanel.add(orientatedPanel);



        iPanel.add(Box.createVerticalStrut(8));
        JLabel posLabel = new JLabel(ResImg.L_PRINT_EDITOR_POSITION_AND_SIZE);
        posLabel.setAlignmentX(0.5f);
        posLabel.setAlignmentY(0f);
        posLabel.setHorizontalAlignment(JLabel.CENTER);
        iPanel.add(posLabel);
        iPanel.add(Box.createVerticalStrut(4));
        iPanel.add(tmpPanel);
        iPanel.add(Box.createVerticalStrut(8));
        JLabel borderLabel = new JLabel(ResImg.L_PRINT_EDITOR_IMAGE_BORDER);
        borderLabel.setAlignmentX(0.5f);
        borderLabel.setAlignmentY(0f);
        borderLabel.setHorizontalAlignment(JLabel.CENTER);
        JPanel colorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        colorPanel.setAlignmentX(0.5f);
        colorPanel.setOpaque(false);
        bgcolor =new JPanel();
        bgcolor.setSize(new Dimension(40,40));
        bgcolor.setBackground(Color.BLACK);
        bgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE,1));
        colorPanel.add(new JLabel(ResImg.L_PRINT_EDITOR_BACKGROUND_SHORT + " ")); //fill color
        colorPanel.add(bgcolor);
        bgcolor.addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent ev)
            {
                // The color chooser is opened with the current border fill of the selected object,
                // and the result is written back to that object and to the swatch.
                QuickColorChooser cc = new QuickColorChooser(dialog,bgcolor,m_Selected.m_BorderFill,true);
                Color c = cc.getColor();
                m_Selected.m_BorderFill = c;
                bgcolor.setBackground(c);
                editorPane.repaint();
            }
        });
        colorPanel.add(Box.createHorizontalStrut(4));
        fgcolor =new JPanel();
        fgcolor.setSize(new Dimension(40,40));
        fgcolor.setBackground(Color.GRAY);
        fgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE,1));
        colorPanel.add(new JLabel(ResImg.L_PRINT_EDITOR_FOREGROUND_SHORT+ " ")); //edge color
        colorPanel.add(fgcolor);
        fgcolor.addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent ev)
            {
            // Same as the fill swatch, but for the border edge color.
            QuickColorChooser cc = new QuickColorChooser(dialog,fgcolor,m_Selected.m_BorderEdge,true);
            Color c = cc.getColor();
            m_Selected.m_BorderEdge = c;
            fgcolor.setBackground(c);
            editorPane.repaint();
            }
        });


        JPanel tmpPanel2 = new JPanel();

        tmpPanel2.setAlignmentX(0.5f);
        tmpPanel2.setAlignmentY(0f);
        tmpPanel2.setLayout(new GridLayout(2, 2, 0, 2));
        tmpPanel2.setOpaque(false);
        subPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        subPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        subPanel.setOpaque(false);
        subPanel.add(Box.createHorizontalGlue());
        subPanel.add(new JLabel(ResImg.L_PRINT_EDITOR_WIDTH_SHORT + ": "));
        subPanel.add(m_BorderWField);
        subPanel.add(new IncrementPanel(m_BorderWField, 1.0));

        subPanel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        subPanel2.setAlignmentX(Component.RIGHT_ALIGNMENT);
        subPanel2.setOpaque(false);
        subPanel2.add(Box.createHorizontalGlue());
        subPanel2.add(new JLabel(ResImg.L_PRINT_EDITOR_HEIGHT_SHORT + ": "));
        subPanel2.add(m_BorderHField);
        subPanel2.add(new IncrementPanel(m_BorderHField, 1.0));

        subPanel3 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        subPanel3.setAlignmentX(Component.RIGHT_ALIGNMENT);
        subPanel3.setOpaque(false);
        subPanel3.add(Box.createHorizontalGlue());
        subPanel3.add(colorPanel);

        subPanel4 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        subPanel4.setAlignmentX(Component.RIGHT_ALIGNMENT);
        subPanel4.setOpaque(false);
        subPanel4.add(Box.createHorizontalGlue());
        subPanel4.add(new JLabel(ResImg.L_PRINT_EDITOR_RADIUS_SHORT + ": "));
        subPanel4.add(m_BorderRField);
        subPanel4.add(new IncrementPanel(m_BorderRField, 1.0));

        tmpPanel2.add(subPanel);
        tmpPanel2.add(subPanel2);
        tmpPanel2.add(subPanel3);
        tmpPanel2.add(subPanel4);
        tmpPanel2.setPreferredSize(d);
        tmpPanel2.setMaximumSize(d);
        // The border heading is given the grid's width and its own text height, so it centers over
        // the border fields.
        Dimension d2 = new Dimension(d);
        d2.height = borderLabel.getPreferredSize().height;
        borderLabel.setMinimumSize(d2);
        borderLabel.setPreferredSize(d2);
        borderLabel.setMaximumSize(d2);
        iPanel.add(borderLabel);
        iPanel.add(Box.createVerticalStrut(4));
        iPanel.add(tmpPanel2);
        iPanel.add(Box.createVerticalStrut(4));
        iPanel.add(checkPanel);

        m_ObjectPanel.add(Box.createHorizontalStrut(16));
        m_ObjectPanel.add(iPanel);
        m_ObjectPanel.add(Box.createHorizontalStrut(32));
        m_ObjectPanel.setOpaque(false);

        m_MarginLeftField = new RxTextField(4, 5);
        m_MarginRightField = new RxTextField(4, 5);
        m_MarginTopField = new RxTextField(4, 5);
        m_MarginBottomField = new RxTextField(4, 5);
        String[] orientations = { "PORTRAIT", "LANDSCAPE" };

        m_OrientationCombo = new JComboBox(orientations);

        rootBox.add(toolBarPanel);

        // The object panel is fully built at this point, so its preferred size is used below as
        // the fixed width of the properties column.
        Dimension d3 = m_ObjectPanel.getPreferredSize();



        JPanel contentArea= PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel m_PropertiesPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        m_ObjectLabel= new JLabel(ResImg.L_PRINT_EDITOR_NO_IMAGE_SELECTED);
        m_ObjectLabel.setVisible(true);

        JPanel slotPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        slotPanel.setAlignmentX(0.5f);
        slotPanel.setOpaque(false);
        m_TextPositionPane=new TextPositionSelection();
        m_TextPositionPane.setAlignmentX(0.5f);
        m_TextPositionPane.setAlignmentY(0f);
        slotPanel.add(Box.createHorizontalGlue());
        slotPanel.add(m_TextPositionPane);
        slotPanel.add(Box.createHorizontalGlue());



        m_PropertiesPanel.add(this.getLabelPanel(m_ObjectLabel));
        m_PropertiesPanel.add(Box.createVerticalStrut(4));
        m_InnerProperties = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_InnerProperties.setAlignmentX(0.5f);
        m_InnerProperties.setOpaque(false);
        m_NotCalibratedLabel=new JLabel(ResImg.MSG_PRINT_EDITOR_NOT_CALIBRATED);
        m_NotCalibratedLabel.setFont(m_NotCalibratedLabel.getFont().deriveFont(Font.BOLD));
        m_NotCalibratedLabel.setForeground(Color.WHITE);
        m_NotCalibratedLabel.setVisible(false);
        m_NotCalibratedLabel.setAlignmentX(0.5f);
        m_NotCalibratedLabel.setAlignmentY(0f);
        JLabel scaleLabel=new JLabel(RxText.L_SCALE);
        scaleLabel.setAlignmentX(0.5f);
        scaleLabel.setAlignmentY(0f);
        m_InnerProperties.add(m_NotCalibratedLabel);
        m_InnerProperties.add(m_ObjectPanel);
        m_InnerProperties.add(Box.createVerticalStrut(4));
        m_TextPositionLabel = new JLabel(ResImg.L_PRINT_EDITOR_RELATIVE_POSITION);
        m_TextPositionLabel.setAlignmentX(0.5f);
        m_TextPositionLabel.setAlignmentY(0f);
        //TEXT BOX
        JLabel textSlotLabel = new JLabel(ResImg.L_PRINT_EDITOR_TEXT_BOX);
        m_InnerProperties.add(this.getLabelPanel(textSlotLabel));
        m_InnerProperties.add(Box.createVerticalStrut(4));
        // The show-text-box checkbox sets the flag on the selected object and repaints the editor.
        AbstractAction showTextBoxAction = new AbstractAction(ResImg.L_PRINT_EDITOR_SHOW_TEXT_BOX) {public void actionPerformed(ActionEvent ev) {m_Selected.m_ShowTextBox=m_ShowTextBox.isSelected();editorPane.repaint();}};
        m_ShowTextBox = new JCheckBox(showTextBoxAction);
        m_ShowTextBox.setAlignmentX(0.5f);
        m_ShowTextBox.setAlignmentY(0f);
        m_ShowTextBox.setSelected(true);
        m_InnerProperties.add(m_ShowTextBox);
        m_InnerProperties.add(Box.createVerticalStrut(4));
        m_InnerProperties.add(m_TextPositionLabel);
        m_InnerProperties.add(Box.createVerticalStrut(4));
        m_InnerProperties.add(slotPanel);
        m_InnerProperties.add(Box.createVerticalStrut(4));
        // This checkbox only records the choice in m_SelectPosForAll. Other code decides whether a
        // text position applies to every field.
        AbstractAction setForAllAction =new AbstractAction(ResImg.L_PRINT_EDITOR_SET_FOR_ALL_FIELDS) {public void actionPerformed(ActionEvent ev) {m_SelectPosForAll=m_SetForAll.isSelected();}};
        m_SetForAll = new JCheckBox(setForAllAction);
        m_SetForAll.setAlignmentX(0.5f);
        m_SetForAll.setAlignmentY(0f);
        m_SetForAll.setSelected(true);
        m_InnerProperties.add(m_SetForAll);
        m_InnerProperties.add(Box.createVerticalStrut(4));

        JLabel fontLabel= new JLabel(ResImg.L_PRINT_EDITOR_FONT);
        fontLabel.setAlignmentX(0.5f);
        fontLabel.setAlignmentY(0f);
        JPanel fontPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        ofont=new FontSelectorPane(dialog, null, null, null);
        ofont.registerChangeListener(this);
        fontPanel.setAlignmentX(0.5f);
        fontPanel.add(ofont);
        fontPanel.setBackground(LAFConstants.BACKGROUND);
        fontPanel.setOpaque(false);

        m_InnerProperties.add(fontLabel);
        m_InnerProperties.add(Box.createVerticalStrut(4));
        m_InnerProperties.add(fontPanel);
        m_InnerProperties.add(Box.createVerticalStrut(8));

        JLabel alphaLabel= new JLabel(ResImg.L_PRINT_EDITOR_OPACITY);
        alphaLabel.setAlignmentX(0.5f);
        alphaLabel.setAlignmentY(0f);
        JPanel alphaPanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        alphaPanel.setOpaque(false);
        alphaPanel.setAlignmentX(0.5f);

        //Create the slider.
        m_AlphaSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
        m_AlphaSlider.setOpaque(false);
        // "100%" sizes the label for the widest text before it is fixed below, so the layout does
        // not shift as the value changes. The slider itself starts at 50.
        m_AlphaLabel=new JLabel("100%");
        alphaPanel.add(m_AlphaSlider);
        alphaPanel.add(Box.createHorizontalStrut(4));
        alphaPanel.add(m_AlphaLabel);


        Dimension d1 = new Dimension(m_AlphaLabel.getPreferredSize());
        m_AlphaLabel.setMinimumSize(d1);
        m_AlphaLabel.setPreferredSize(d1);
        m_AlphaLabel.setMaximumSize(d1);


        // A width of 9999 lets the slider and its panel stretch across the column, while the
        // height stays at the slider's preferred height.
        d1 = new Dimension(9999,m_AlphaSlider.getPreferredSize().height);
        m_AlphaSlider.setPreferredSize(d1);
        m_AlphaSlider.setMaximumSize(d1);
        alphaPanel.setPreferredSize(d1);
        alphaPanel.setMaximumSize(d1);
        alphaPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));

        m_AlphaSlider.addChangeListener( new ChangeListener(){
            public void stateChanged(ChangeEvent ev) {
                // The slider runs from 0 to 100 and is stored as a fraction, so 50 becomes a text
                // box alpha of 0.5.
                int a = m_AlphaSlider.getValue();

                m_AlphaLabel.setText(a + "%");
                if (m_Selected!=null){
                    m_Selected.m_TextBoxAlpha=a/100.;
                    editorPane.repaint();
                }
            }});

        m_InnerProperties.add(alphaLabel);
        m_InnerProperties.add(Box.createVerticalStrut(4));
        m_InnerProperties.add(alphaPanel);
        m_InnerProperties.add(Box.createVerticalStrut(8));







        JLabel contentsLabel= new JLabel(ResImg.L_PRINT_EDITOR_CONTENTS);
        contentsLabel.setAlignmentX(0.5f);
        contentsLabel.setAlignmentY(0f);
        m_ContentPanel = new ContentTablePanel();
        m_ContentPanel.setAlignmentX(0.5f);
        m_ContentPanel.setOpaque(false);
        m_ContentPanel.setBorder(BorderFactory.createEmptyBorder(0,2,0,2));

        m_ContentTable=m_ContentPanel.getTable();
        m_ContentTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent ev)
            {
                // A row index of -1 means the selection was cleared. Rows beyond the selected
                // object's text box positions are ignored.
                int si = m_ContentTable.getSelectedRow();
                if (si >= 0)
                {
                    if(si<m_Selected.m_TextBoxPos.length)
                        m_TextPositionPane.setPosition(m_Selected.m_TextBoxPos[si]);
                }
            }
        });

        m_InnerProperties.add(contentsLabel);
        m_InnerProperties.add(Box.createVerticalStrut(4));
        m_InnerProperties.add(m_ContentPanel);
        m_InnerProperties.add(Box.createVerticalGlue());

        m_PropertiesPanel.add(m_InnerProperties);

        // Object properties start hidden, and only the label saying no image is selected is
        // visible.
        m_InnerProperties.setVisible(false);

        m_PropertiesPanel.setBackground(LAFConstants.BACKGROUND);
        // The properties column keeps the object panel's width at every size, while its height may
        // grow up to 9999.
        m_PropertiesPanel.setMinimumSize(d3);
        m_PropertiesPanel.setPreferredSize(new Dimension(d3.width,9999));
        m_PropertiesPanel.setMaximumSize(new Dimension(d3.width,9999));

        m_PropertiesPanel.add(Box.createVerticalGlue());

        RoundedBorder editorBorder = new RoundedBorder(10, 2.0f, LAFConstants.DARK_BLUE);

        m_PropertiesPanel.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));

        m_XField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_X);
        m_YField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_Y);
        m_WField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_WIDTH);
        m_HField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_HEIGHT);
        m_BorderWField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_WIDTH);
        m_BorderHField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_HEIGHT);
        m_BorderRField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_RADIUS);
        bgcolor.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_FILL);
        fgcolor.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_EDGE);
        m_SetForAll.setToolTipText(ResImg.TIP_PRINT_EDITOR_APPLY_POS_FOR_ALL);
        m_TextPositionPane.setToolTipText(ResImg.TIP_PRINT_EDITOR_SET_TEXT_BOX_POS);

        editorPane= new EditorPane();
        editorPane2= new EditorPane();
        editorPane3= new EditorPane();
        editorPane.setLayout(new BoxLayout(editorPane,BoxLayout.X_AXIS));
        editorPane.setAlignmentX(0f);
        editorPane.setAlignmentY(0f);
        editorPane.setBackground(Color.WHITE);
        editorPane.setPreferredSize(new Dimension(500,200));
        editorPane.setMaximumSize(new Dimension(9999,9999));

        // A placeholder label and glue keep the editor pane non-empty before any page is laid out.
        editorPane.add(new JLabel(" "));
        editorPane.add(Box.createHorizontalGlue());

        JPanel innerEditorPane= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        m_EditorScroll=new JScrollPane(editorPane);
        innerEditorPane.add(m_EditorScroll);
        // The overview panel sits under the editor scroll pane in the same vertical box.
        innerEditorPane.add(m_OverviewPopup);


        // Scrolling moves 10 pixels per arrow step and 100 pixels per block.
        m_EditorScroll.getHorizontalScrollBar().setUnitIncrement(10);
        m_EditorScroll.getHorizontalScrollBar().setBlockIncrement(100);
        m_EditorScroll.getVerticalScrollBar().setUnitIncrement(10);
        m_EditorScroll.getVerticalScrollBar().setBlockIncrement(100);

        m_PagesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        // The pages column is the print group's width plus 4, but never less than 200 pixels.
        int wd=printGroupPanel.getPreferredSize().width+4;
        if (wd<200)wd=200;
        m_PagesPanel.setMinimumSize(new Dimension(wd, 400));
        m_PagesPanel.setPreferredSize(new Dimension(wd, 400));
        m_PagesPanel.setMaximumSize(new Dimension(wd, 9999));
        m_PagesPanel.setOpaque(false);
        RoundedBorder pagesBorder = new RoundedBorder(10, 2.0f, LAFConstants.DARK_BLUE);

        Border empty = BorderFactory.createEmptyBorder(0,2,0,5);
        m_PagesPanel.setBorder(empty);
        m_PagesPanel.setOpaque(false);
        JPanel inner_page_panel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        inner_page_panel.setOpaque(false);
        m_PagesPanel.add(inner_page_panel);
        inner_page_panel.add(this.getLabelPanel(new JLabel(ResImg.L_PRINT_EDITOR_PAGES)));
        m_PageThumbnails = new ImageList();
        m_PageThumbnails.setBackground(Color.DARK_GRAY);
        ToolTipManager.sharedInstance().registerComponent(m_PageThumbnails);
        m_PageScroll = new JScrollPane(m_PageThumbnails);
        m_PagesPanel.addComponentListener(
                new ComponentAdapter() {
                    // The cell size has to wait for layout, so it is set on a later event-thread
                    // turn, once m_PagesPanel has a real width. Cells are 50 pixels narrower than
                    // the panel and 100 pixels high.
                    public void componentShown(final ComponentEvent ce) {
                    	  SwingUtilities.invokeLater(new Runnable() {
                              public void run() {
                              		m_PageThumbnails.setCellSize(m_PagesPanel.getWidth()-50,100);
                            	  	m_PagesPanel.invalidate();
                                	m_PagesPanel.validate();
                                	m_PagesPanel.revalidate();
                              }
                            });

                    }
                }
        );
  	  // Same deferred sizing for the first layout, which does not depend on a componentShown
  	  // event.
  	  SwingUtilities.invokeLater(new Runnable() {
          public void run() {
          		m_PageThumbnails.setCellSize(m_PagesPanel.getWidth()-50,100);
        	  	m_PagesPanel.invalidate();
            	m_PagesPanel.validate();
            	m_PagesPanel.revalidate();
          }
        });        
        class ImageListMouseAdapter extends MouseAdapter {
            private ImageList m_List;

            public ImageListMouseAdapter(ImageList list)
            {
                m_List=list;
            }


            @Override
            public void mousePressed(MouseEvent ev){
                // Some platforms raise the popup trigger on press and others on release, so a
                // press trigger is handled in mouseReleased.
                if (ev.isPopupTrigger()) mouseReleased(ev);
            }

            @Override
            public void mouseReleased(MouseEvent ev) {
                if (ev.isPopupTrigger()) {
                    final int index = m_List.locationToIndex(ev.getPoint());
                    // Removal is offered only when the click hits a page and there is more than
                    // one page, so the layout always keeps at least one page.
                    if (index >= 0 && m_List.getModel().getSize() > 1 ){
                        JPopupMenu popup = new JPopupMenu();
                        popup.add(new JMenuItem(new AbstractAction(ResImg.L_PRINT_EDITOR_REMOVE_PAGE_FROM_LAYOUT) {
                            public void actionPerformed(ActionEvent ev) {
                                if(JOptionPane.showConfirmDialog(ImageListMouseAdapter.this.m_List, ResImg.MSG_PRINT_EDITOR_REMOVE_PAGE,ResImg.L_PRINT_EDITOR_REMOVE_PAGE+ " " +(index+1),JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.NO_OPTION)
                                    return;

                                // m_Pages and m_Layouts are parallel lists, so the same index is
                                // removed from both to keep pages and layouts aligned.
                                m_Pages.remove(index);
                                m_Layouts.remove(index);

                                // If the current page is removed, the editor moves to the previous
                                // page, or stays on index 0 when the first page was removed.
                                // Thumbnails are then rebuilt from the document.
                                if (index==m_PageNumber){
                                    if (m_PageNumber==0)changePage(0);
                                    else changePage(m_PageNumber-1);
                                }
                                setThumbnails(m_Document);

                            }

                        }));
                        popup.show(m_List, ev.getX(), ev.getY());
                    }
                    // The popup-trigger event is consumed and returns early, so it is never
                    // treated as a page-selecting click.
                    ev.consume();
                    return;
                }

                // Only single clicks change the page. Double clicks fall through without action.
                if (ev.getClickCount() < 2)
                {
                    Object di = m_List.getSelectedImage();
                    m_List.clearSelection();
                    if (di != null)
                    {
                        if (di instanceof CDecodedImage)
                        {
                            CDecodedImage img = (CDecodedImage) di;

                            img.setSelected(true);
                            // The position of the clicked image in the thumbnail list is used as
                            // the page index.
                            int m_PageNumber=m_List.getCDImages().indexOf(di);
                            System.out.println("ImgPrintEditor:Image List Mouse Listener:changing page:" + m_PageNumber);
                            changePage(m_PageNumber);
                        }
                    }
                    m_List.repaint();
                }
            }

        };

        m_PageThumbnails.addMouseListener(new ImageListMouseAdapter(m_PageThumbnails));

        m_PageScroll.setBorder(null);
        // Both scroll bars are turned off, and the cell width is derived from the panel width
        // instead.
        m_PageScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        m_PageScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        inner_page_panel.add(m_PageScroll);



        contentArea.add(m_PagesPanel);
        contentArea.add(innerEditorPane);
        contentArea.add(m_PropertiesPanel);

        // The content area takes whatever space is left below the toolbar.
        contentArea.setPreferredSize(new Dimension(9999,9999));
        contentArea.setMaximumSize(new Dimension(9999,9999));
        contentArea.setOpaque(false);
        m_PagesPanel.setOpaque(false);
        m_PropertiesPanel.setOpaque(false);
        
        rootBox.add(contentArea);

        add(rootBox);
        contentPane.setBackground(LAFConstants.BACKGROUND);

        // pack sizes the dialog from the preferred sizes set above, so it must run after all
        // components are added.
        pack();
    }
}
