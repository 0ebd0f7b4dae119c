package belsatec.ui;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import ralradex.types.RxProperties;
import sellemex.tools.ImageView;

public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener,
    ModelChangeListener {
  protected ImageView m_ImageView; //the imageview to display the image
  private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();// stack für images mit mehreren ebenen
  private JToolBar m_IpToolBar;
  private JPanel m_IpToolBarPanel;
  private JPanel m_EastPanel;
  protected JPopupMenu m_PopupMenu;
  private int m_IpToolBarHeight;
  protected JButton m_ButtonUndo;
  protected JButton m_ButtonRedo;
  protected JButton m_UnsharpButton;
  protected JToggleButton m_ButtonPseudoColors;
  protected JToggleButton m_ButtonOptimizeContrast;
  private AdjustmentDlg m_AdjustmentDlg;
  public ImageOpHistoryDlg m_ImageOpHistoryDlg;
  public MultiImageFrame m_Parent;
  private FlashlightListener m_FlashListener;
  protected boolean m_AllowIPoperations = true;
  protected boolean m_RefreshMainFrame = false;
  private JScrollBar m_StackScrollBar;
  private int m_StackIndex = -1;
  public LinkedList<AbstractButton> m_IpToolbarButtons;

  /** creates and populates the IP toolbar panel */
  private void createIpToolbar() {
    // Creates the vertical IP toolbar, its panel, and the layer scrollbar, and places them in the
    // east area of this control.
    m_IpToolBar = new JToolBar(SwingConstants.VERTICAL);
    m_IpToolBar.setAlignmentX(0.0f);
    m_IpToolBar.setAlignmentY(0.0f);
    m_IpToolBar.setLayout(new BoxLayout(m_IpToolBar, BoxLayout.Y_AXIS));
    m_IpToolBar.setFloatable(false);
    m_IpToolBar.setRollover(true);
    // The buttons are added before the panel is built because createToolBarPanel reads
    // m_IpToolbarButtons, which this call fills.
    createIpToolbarButtons(m_IpToolBar);
    m_IpToolBar.setMargin(new java.awt.Insets(0, 0, 0, 0));

    m_IpToolBarPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    RomexisToolBar.registerMainToolBar(m_IpToolBarPanel, RomexisToolBar.TOOLBAR_2DIMAGING_PROCESSING,
        ResBase.L_TOOLBAR_2DIMAGING_PROCESSING);
    m_IpToolBarPanel.add(RomexisToolBar.createToolBarPanel("IP", m_IpToolbarButtons, BoxLayout.Y_AXIS,
        RomexisToolBar.TOOLBAR_2DIMAGING_PROCESSING, 1));

    // Reads the panel height right after creation, before layout, so it may be 0 at this point.
    m_IpToolBarHeight = m_IpToolBarPanel.getHeight();
    setIpToolBarVisible(false);

    // -- create scrollbar
    this.m_StackScrollBar = new JScrollBar(JScrollBar.VERTICAL, 5, 0, 1, 9);

    // The large preferred height lets the scrollbar stretch to the full height of the east panel.
    this.m_StackScrollBar.setPreferredSize(new Dimension(15, 9999));
    java.awt.event.AdjustmentListener stackListener = new java.awt.event.AdjustmentListener() {
      @Override
      public void adjustmentValueChanged(AdjustmentEvent e) {
        // The scrollbar runs from 1 to the stack size while m_ImageViewStack is indexed from 0, so
        // the value is shifted down by one; updateStackSBLimitsAndValue keeps the same offset in
        // reverse, e.g. scrollbar value 3 selects stack entry 2.
        m_StackIndex = e.getValue() - 1; // reduce by one

        // The stack position is written into smart-pan images before the empty-stack check, so it
        // is recorded even when there are no layers to switch to.
        updateStackPositionToImages(m_StackIndex);

        if (m_ImageViewStack == null || m_ImageViewStack.isEmpty())
          return;

        // Zoom, fit modes, offset and parent are read from the outgoing view before m_ImageView is
        // replaced, so the newly shown layer can take over the same viewport.
        double oldZoom = m_ImageView.getZoomFactor();
        boolean bZoomToFit = m_ImageView.getZoomToFit();
        boolean bZoomToFitWidth = m_ImageView.getZoomToFitWidth();
        Point offset = m_ImageView.getOffset();
        JComponent parent = m_ImageView.getParent();

        // Relies on m_StackIndex lying inside the stack; a scrollbar value outside 1..size throws
        // IndexOutOfBoundsException here.
        m_ImageView = m_ImageViewStack.get(m_StackIndex);
        m_ImageView.resetDisplayImage();
        update2DImplants(-1);

        // Every layer, not only the selected one, gets the same zoom and offset, so a later switch
        // starts from a matching view.
        for (ImageView v : m_ImageViewStack) {
          v.setImageScale(oldZoom); // reset old zoom
          v.setZoomToFit(bZoomToFit);
          v.setZoomToFitWidth(bZoomToFitWidth);
          v.setOffset(offset);
          v.resetAnnotation();
        }

        // The parent component moves to the new view only when the old one had one; otherwise the
        // new view keeps its own.
        if (parent != null)
          m_ImageView.setParent(parent);

        // The flashlight buffer belongs to the displayed image, so it is rebuilt whenever the
        // layer changes while a flashlight listener is active.
        if (m_FlashListener != null)
          calculateFlashBuffer();

        removeAnnosOfType(52);

        // A line profile dialog is hidden on a layer switch, while a visible histogram dialog is
        // refreshed for the new layer.
        if (m_AdjustmentDlg != null) {
          if (m_AdjustmentDlg instanceof LineProfileDlg)
            m_AdjustmentDlg.setVisible(false);
          else if (m_AdjustmentDlg instanceof HistogramDlg) {
            if (m_AdjustmentDlg.isVisible()) {
              setShowHistogramMode(true);
            }
          }
        }

        m_ImageView.setSelected(true);
        // The parent frame is told this control is selected after the switch, so its selection
        // follows the layer change.
        m_Parent.setSelectedCtrl(ImageControl.this);

        repaintFrame();
      }
    };

    this.m_StackScrollBar.addAdjustmentListener(stackListener);
    // Hidden until a multi-layer stack is shown.
    this.m_StackScrollBar.setVisible(false);

    // add scrollbar and ip toolbar panel to east container:
    m_EastPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // In the new look only the scrollbar goes into the east panel, below a 24-pixel strut; the IP
    // toolbar panel is added only in the other layout.
    if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
      JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      panel.setBackground(Color.BLACK);

      this.m_EastPanel.setBackground(Color.BLACK);
      panel.setOpaque(false);

      panel.add(Box.createVerticalStrut(24));
      panel.add(this.m_StackScrollBar);

      this.m_EastPanel.add(panel);
    } else {
      this.m_EastPanel.add(this.m_StackScrollBar);
      this.m_EastPanel.add(this.m_IpToolBarPanel);
    }

    this.add(this.m_EastPanel, BorderLayout.EAST);
  }

  /**
   * Builds the IP buttons, adds them to toolbar and fills m_IpToolbarButtons; viewer mode decides
   * both the icon set and which buttons exist. The returned list may differ from
   * m_IpToolbarButtons: the image-ops button is returned but not registered there.
   */
  protected LinkedList<AbstractButton> createIpToolbarButtons(JToolBar toolbar) {
    LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
    ImageIcon localContrastIcon;
    // m_IpToolbarButtons is recreated on every call, so buttons from a previous call are dropped
    // from it.
    m_IpToolbarButtons = new LinkedList<AbstractButton>();
    ImageIcon localContrastHIcon;
    ImageIcon localContrastSIcon;
    ImageIcon medianIcon;
    ImageIcon medianHIcon;
    ImageIcon medianSIcon;
    ImageIcon contrastOptIcon;
    ImageIcon contrastOptSIcon;
    ImageIcon invertIcon;
    ImageIcon invertHIcon;
    ImageIcon invertSIcon;
    ImageIcon cephFilterIcon;
    ImageIcon cephFilterHIcon;
    ImageIcon cephFilterSIcon;
    ImageIcon levelIcon;
    ImageIcon levelHIcon;
    ImageIcon levelSIcon;
    ImageIcon contrastIcon;
    ImageIcon contrastHIcon;
    ImageIcon contrastSIcon;
    ImageIcon unsharpMaskIcon;
    ImageIcon unsharpMaskHIcon;
    ImageIcon unsharpMaskSIcon;
    ImageIcon lowpassIcon;
    ImageIcon lowpassHIcon;
    ImageIcon lowpassSIcon;
    ImageIcon pseudoColorIcon;
    ImageIcon pseudoColorSIcon;
    ImageIcon imageOpsIcon;
    ImageIcon imageOpsHIcon;
    ImageIcon imageOpsSIcon;
    ImageIcon revertToOriginalIcon;
    ImageIcon revertToOriginalHIcon;
    ImageIcon revertToOriginalSIcon;
    ImageIcon undoIcon;
    ImageIcon undoHIcon;
    ImageIcon undoSIcon;
    ImageIcon redoIcon;
    ImageIcon redoHIcon;
    ImageIcon redoSIcon;

    // viewer mode decides which icons and buttons are used
    boolean viewerMode = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

    localContrastIcon = ResImg.loadIcon(viewerMode ? "i_local_contrast_20.png" : "i_clarify_8.png");
    localContrastHIcon = ResImg.loadIcon("i_local_contrast_20_h.png");
    localContrastSIcon = ResImg.loadIcon("i_local_contrast_20_s.png");
    JButton localContrast = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Each IP action does nothing while m_AllowIPoperations is false, and sets
        // m_RefreshMainFrame before running so the parent frame updates its button mode
        // afterwards.
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        setAdjustLocalContrast(e);
      }
    }, localContrastIcon, localContrastHIcon, localContrastSIcon, ResImg.TIP_LOCAL_CONTRAST, true);

    medianIcon = ResImg.loadIcon(viewerMode ? "i_process_median_20.png" : "i_noise_reduction_8.png");
    medianHIcon = ResImg.loadIcon("i_process_median_20_h.png");
    medianSIcon = ResImg.loadIcon("i_process_median_20_s.png");
    JButton median = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        applyMedianFilter();
      }
    }, medianIcon, medianHIcon, medianSIcon, ResImg.TIP_PROCESS_MEDIAN, true);

    contrastOptIcon = ResImg.loadIcon(viewerMode ? "i_process_opt_contrast_20.png" : "i_optimize_contrast_8.png");
    contrastOptSIcon = ResImg.loadIcon("i_process_opt_contrast_16_s.gif");
    m_ButtonOptimizeContrast = UITools.createToggleButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The toggle state is read from the button model, so the action follows what the user just
        // toggled rather than any stored flag.
        boolean selected = ((AbstractButton) e.getSource()).getModel().isSelected();
        optimizeContrast(selected);
      }
    }, contrastOptIcon, contrastOptSIcon, ResImg.TIP_PROCESS_OPT_CONTRAST, true);

    invertIcon = ResImg.loadIcon(viewerMode ? "i_process_invert_20.png" : "i_invert_8.png");
    invertHIcon = ResImg.loadIcon("i_process_invert_20_h.png");
    invertSIcon = ResImg.loadIcon("i_process_invert_20_s.png");
    JButton invert = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        invert();
      }
    }, invertIcon, invertHIcon, invertSIcon, ResImg.TIP_PROCESS_INVERT, true);

    unsharpMaskIcon = ResImg.loadIcon(viewerMode ? "i_adjust_unsharp_mask_20.png" : "i_adv_sharpen_8.png");
    unsharpMaskHIcon = ResImg.loadIcon("i_adjust_unsharp_mask_20_h.png");
    unsharpMaskSIcon = ResImg.loadIcon("i_adjust_unsharp_mask_20_s.png");
    JButton unsharpMask = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        setAdjustUnsharpMaskMode(e);
      }
    }, unsharpMaskIcon, unsharpMaskHIcon, unsharpMaskSIcon, ResImg.TIP_ADJUST_UNSHARP_MASK, true);

    cephFilterIcon = ResImg.loadIcon(viewerMode ? "i_process_ceph_20.png" : "i_ceph_filter_8.png");
    cephFilterHIcon = ResImg.loadIcon("i_process_ceph_20_h.png");
    cephFilterSIcon = ResImg.loadIcon("i_process_ceph_20_s.png");
    JButton cephFilter = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        setCephFilterMode();
      }
    }, cephFilterIcon, cephFilterHIcon, cephFilterSIcon, ResImg.TIP_PROCESS_CEPH_FILTER, true);

    // With viewer mode off only six buttons are added and the method returns early; the remaining
    // buttons are built only in viewer mode.
    if (!viewerMode) {
      toolbar.add(localContrast);
      buttonList.add(localContrast);
      m_IpToolbarButtons.add(localContrast);
      toolbar.add(median);
      buttonList.add(median);
      m_IpToolbarButtons.add(median);
      toolbar.add(m_ButtonOptimizeContrast);
      buttonList.add(m_ButtonOptimizeContrast);
      m_IpToolbarButtons.add(m_ButtonOptimizeContrast);
      toolbar.add(invert);
      buttonList.add(invert);
      m_IpToolbarButtons.add(invert);
      toolbar.add(unsharpMask);
      buttonList.add(unsharpMask);
      m_IpToolbarButtons.add(unsharpMask);
      toolbar.add(cephFilter);
      buttonList.add(cephFilter);
      m_IpToolbarButtons.add(cephFilter);
      return buttonList;
    }

    levelIcon = ResImg.loadIcon("i_adjust_levels_20.png");
    levelHIcon = ResImg.loadIcon("i_adjust_levels_20_h.png");
    levelSIcon = ResImg.loadIcon("i_adjust_levels_20_s.png");
    JButton levels = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        setAdjustLevelsMode(true);
      }
    }, levelIcon, levelHIcon, levelSIcon, ResImg.L_ADJUST_LEVELS, true);

    contrastIcon = ResImg.loadIcon("i_adjust_contrast_20.png");
    contrastHIcon = ResImg.loadIcon("i_adjust_contrast_20_h.png");
    contrastSIcon = ResImg.loadIcon("i_adjust_contrast_20_s.png");
    JButton contrastBrightness = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        setAdjustContrastBrightnessMode(true, true);
      }
    }, contrastIcon, contrastHIcon, contrastSIcon, ResImg.L_ADJUST_CONTRAST, true);

    AbstractAction unsharpMaskAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        applyUnsharpMaskFilter();
      }
    };

    // The tooltip shows the unsharp-mask values as fixed text, e.g. "<tip> (3,  1.3)".
    String unsharpTip = ResImg.TIP_PROCESS_UNSHARP_MASK + " (" + 3 + ",  "
        + 1.3 + ")";
    unsharpMaskIcon = ResImg.loadIcon("i_process_unsharp_mask_20.png");
    unsharpMaskHIcon = ResImg.loadIcon("i_process_unsharp_mask_20_h.png");
    unsharpMaskSIcon = ResImg.loadIcon("i_process_unsharp_mask_20_s.png");
    m_UnsharpButton = UITools.createButton(unsharpMaskAction, unsharpMaskIcon, unsharpMaskHIcon, unsharpMaskSIcon, unsharpTip, true);

    lowpassIcon = ResImg.loadIcon("i_process_lowpass_20.png");
    lowpassHIcon = ResImg.loadIcon("i_process_lowpass_20_h.png");
    lowpassSIcon = ResImg.loadIcon("i_process_lowpass_20_s.png");
    JButton lowpass = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        applyLowpassFilter();
      }
    }, lowpassIcon, lowpassHIcon, lowpassSIcon, ResImg.TIP_PROCESS_LOWPASS, true);

    pseudoColorIcon = ResImg.loadIcon("i_process_pseudo_20.png");
    pseudoColorSIcon = ResImg.loadIcon("i_process_pseudo_20_s.png");
    m_ButtonPseudoColors = UITools.createToggleButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        boolean selected = ((AbstractButton) e.getSource()).getModel().isSelected();
        showPseudocolors(selected);
      }
    }, pseudoColorIcon, pseudoColorSIcon, ResImg.TIP_PSEUDOCOLORS, true);

    imageOpsIcon = ResImg.loadIcon("i_image_ops_20.png");
    imageOpsHIcon = ResImg.loadIcon("i_image_ops_20_h.png");
    imageOpsSIcon = ResImg.loadIcon("i_image_ops_20_s.png");
    JButton imageOps = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The image-ops button toggles the history dialog: it opens when the dialog is missing or
        // hidden and closes when it is visible. It does not check m_AllowIPoperations.
        int visible = 0;
        if (m_ImageOpHistoryDlg != null && m_ImageOpHistoryDlg.isVisible())
          visible = 1;

        setImageOpHistoryMode((visible == 1) ? false : true);
      }
    }, imageOpsIcon, imageOpsHIcon, imageOpsSIcon, ResImg.TIP_IMAGE_OPS, true);

    revertToOriginalIcon = ResImg.loadIcon("i_revert_to_original_20.png");
    revertToOriginalHIcon = ResImg.loadIcon("i_revert_to_original_20_h.png");
    revertToOriginalSIcon = ResImg.loadIcon("i_revert_to_original_20_s.png");
    JButton revertToOriginal = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        revertToOriginal();
      }
    }, revertToOriginalIcon, revertToOriginalHIcon, revertToOriginalSIcon, ResImg.TIP_REVERT_TO_ORIGINAL, true);

    undoIcon = ResImg.loadIcon("i_edit_undo_20.png");
    undoHIcon = ResImg.loadIcon("i_edit_undo_20_h.png");
    undoSIcon = ResImg.loadIcon("i_edit_undo_20_s.png");
    m_ButtonUndo = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        editUndo();
      }
    }, undoIcon, undoHIcon, undoSIcon, ResImg.TIP_EDIT_UNDO, true);

    redoIcon = ResImg.loadIcon("i_edit_redo_20.png");
    redoHIcon = ResImg.loadIcon("i_edit_redo_20_h.png");
    redoSIcon = ResImg.loadIcon("i_edit_redo_20_s.png");
    m_ButtonRedo = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        editRedo();
      }
    }, redoIcon, redoHIcon, redoSIcon, ResImg.TIP_EDIT_REDO, true);

    toolbar.add(localContrast);
    buttonList.add(localContrast);
    m_IpToolbarButtons.add(localContrast);
    toolbar.add(m_ButtonOptimizeContrast);
    buttonList.add(m_ButtonOptimizeContrast);
    m_IpToolbarButtons.add(m_ButtonOptimizeContrast);
    toolbar.add(levels);
    buttonList.add(levels);
    m_IpToolbarButtons.add(levels);
    toolbar.add(contrastBrightness);
    buttonList.add(contrastBrightness);
    m_IpToolbarButtons.add(contrastBrightness);
    toolbar.add(unsharpMask);
    buttonList.add(unsharpMask);
    m_IpToolbarButtons.add(unsharpMask);
    toolbar.add(m_UnsharpButton);
    buttonList.add(m_UnsharpButton);
    m_IpToolbarButtons.add(m_UnsharpButton);
    toolbar.add(lowpass);
    buttonList.add(lowpass);
    m_IpToolbarButtons.add(lowpass);
    toolbar.add(median);
    buttonList.add(median);
    m_IpToolbarButtons.add(median);
    toolbar.add(invert);
    buttonList.add(invert);
    m_IpToolbarButtons.add(invert);
    toolbar.add(m_ButtonPseudoColors);
    buttonList.add(m_ButtonPseudoColors);
    m_IpToolbarButtons.add(m_ButtonPseudoColors);
    toolbar.add(cephFilter);
    buttonList.add(cephFilter);
    m_IpToolbarButtons.add(cephFilter);
    // A 6-pixel gap separates the filter buttons from the history, revert and undo/redo group.
    toolbar.add(Box.createRigidArea(new Dimension(0, 6)));
    toolbar.add(imageOps);
    buttonList.add(imageOps);
    toolbar.add(revertToOriginal);
    buttonList.add(revertToOriginal);
    m_IpToolbarButtons.add(revertToOriginal);
    toolbar.add(m_ButtonUndo);
    buttonList.add(m_ButtonUndo);
    m_IpToolbarButtons.add(m_ButtonUndo);
    toolbar.add(m_ButtonRedo);
    buttonList.add(m_ButtonRedo);
    m_IpToolbarButtons.add(m_ButtonRedo);

    return buttonList;
  }

  /**
   * Writes the current stack index as attribute 172 into each smart-pan image of the stack; null
   * views, views without an image and other images are skipped.
   */
  private void updateStackPositionToImages(int stackIndex) {
    if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
      for (ImageView v : m_ImageViewStack) {
        if (v != null && v.getCImage() != null && v.getCImage().isSmartPanImage()) {
          v.getCImage().replaceAttribute(172, stackIndex);
        }
      }
    }
  }

  /**
   * Updates the scrollbar limits and value without triggering the stack listener: all adjustment
   * listeners are detached first and reattached at the end, so setting the value does not run the
   * layer switch.
   */
  private void updateStackSBLimitsAndValue(int value) {
    if (this.m_StackScrollBar != null && this.m_ImageViewStack != null) {
      java.awt.event.AdjustmentListener[] listener = this.m_StackScrollBar.getAdjustmentListeners();

      for (int j = 0; j < listener.length; j++) {
        this.m_StackScrollBar.removeAdjustmentListener(listener[j]);
      }

      // The range is 1..stack size; an empty stack gives a maximum of 0 below the minimum of 1.
      this.m_StackScrollBar.setMinimum(1);
      this.m_StackScrollBar.setMaximum(this.m_ImageViewStack.size());

      // Out-of-range values leave the scrollbar value and m_StackIndex unchanged, e.g. value 0 or
      // size+1 is ignored.
      if (value > 0 && value <= this.m_ImageViewStack.size()) {
        this.m_StackScrollBar.setValue(value);
        // Keeps m_StackIndex zero-based, matching the listener's value minus one.
        this.m_StackIndex = value - 1;
      }

      for (int j = 0; j < listener.length; j++) {
        this.m_StackScrollBar.addAdjustmentListener(listener[j]);
      }
    }
  }

  /**
   * Asks the parent frame to refresh its button mode, if a refresh was requested.
   */
  private void refreshMainFrameMode() {
    if (m_RefreshMainFrame && m_Parent != null)
      m_Parent.refreshButtonMode(this);

    m_RefreshMainFrame = false;
  }

  /**
   * Sets the popup menu of this control.
   * 
   * @param popupMenu the popup menu
   */
  public void setPopupMenu(JPopupMenu popupMenu) {
    m_PopupMenu = popupMenu;
  }

}
