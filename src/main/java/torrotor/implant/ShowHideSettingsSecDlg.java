/*
 * Builds a dialog of check boxes that switch the display options of a cross-section view on and
 * off, and keeps those options both in the ActionController and in the bit set m_Values. The
 * constructor registers the dialog for mode-change events and then builds the GUI, whose
 * overridden createSingleEditPanel adds this view's check boxes. Each check box listener forwards
 * its new state to the controller and sets or clears one bit of m_Values. setValues reads those
 * bits back into the check boxes, and controller events keep the nerve and implant boxes in step.
 */
package torrotor.implant;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.ShowHideSettingPanDlg;
import torrotor.res.ResImg3D;

public class ShowHideSettingsSecDlg extends ShowHideSettingPanDlg implements ActionModeChangeListener
{
  /**
   * Created in createSingleEditPanel, so these stay null until createGUI has run.
   */
  protected JCheckBox m_SecLinesCB, m_SectionSelectionCB, m_SectionLabelCB, m_MirrorSectionsCB;
  protected JCheckBox m_ShowEvery5thCB, m_ShowImplantExtensionCB,m_ShowImplantSafetyAreaCB;
  protected boolean   m_ImplantOption=true;

  /**
   * Holds the section-label check box state at the moment a full cross-section mode was switched
   * on.
   */
  private boolean m_OrginalOrdinal=false;


  /**
   * ImpOption decides whether the implant check boxes are added to the panel; values seeds the bit
   * set kept in m_Values.
   */
  public ShowHideSettingsSecDlg(Frame frame, ActionController controller, boolean ImpOption, int values, Component source, String uiKey)
  {
    super(frame, controller, values, false, source, uiKey);
    m_Controller = controller;
    // Registered under uiKey, so the controller can push nerve, implant and cross-section mode
    // changes back into this dialog.
    m_Controller.addModeChangeListener(uiKey, this);

    // Must be set before createGUI, because createSingleEditPanel reads it to decide which check
    // boxes to add.
    m_ImplantOption=ImpOption;
    // now create the GUI
    createGUI();
  }

  /**
   * Runs when the controller reports a mode change and mirrors it into the check boxes without any
   * user action.
   */
  public void actionModeChangePerformed(ActionModeChangeEvent e)
  {
    int     type = e.getID();
    boolean on   = e.on();

    if (type==ActionModeChangeEvent.SHOW_NERVES)
    {
      // setSelected fires the box's ItemListener only when the state really changes, so
      // onShowNerves runs again only on a change and also updates bit 256.
      m_NervesCB.setSelected(on);
    }
    else if (type==ActionModeChangeEvent.SHOW_IMPLANTS)
    {
      m_ImplantsCB.setSelected(on);
    }
    else if (type==ActionModeChangeEvent.FULL_CROSSEC)
    {
	  // Only the switch-on is recorded; switching the full cross section off leaves the saved
	  // value unchanged.
	  if(on==true) m_OrginalOrdinal=m_SectionLabelCB.isSelected();
    }
  }

    //---------------------------------------------------------------------------
    public void createGUI()
  {
    Container panMain=getContentPane();

    // add the special part
    JPanel panMainTemp=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    JPanel singleEditPanel=createSingleEditPanel(false, true, true); // special check boxes for this frame
    panMainTemp.add(singleEditPanel);
    panMain.add(panMainTemp);

    addOkCancelPanel();
    pack();

    // widen the dialog if the title does not fit
    String text=this.getTitle();
    // The first pack makes the window displayable, so graphics and font metrics are available for
    // measuring the title.
    Graphics g=panMain.getGraphics();
    FontMetrics fontMetrics=g.getFontMetrics();
    Rectangle2D rect=fontMetrics.getStringBounds(text, g);
    // 28 pixels of margin are added to the title width; a title measuring 300 px gives a target
    // width of 328 px.
    int newWidth=(int)rect.getWidth()+28;

    if (newWidth>panMain.getWidth())
    {
      // Resizing is enabled only while the forced size is applied and is disabled again
      // afterwards.
      setResizable(true);
      // Only the width changes; the height is taken from the current minimum size.
      Dimension dim=panMain.getMinimumSize();
      panMain.setMinimumSize(new Dimension(newWidth, dim.height));
      panMain.setMaximumSize(new Dimension(newWidth, dim.height));
      panMain.setPreferredSize(new Dimension(newWidth, dim.height));
      panMain.setSize(new Dimension(newWidth, dim.height));
      setResizable(false);
    }
    // The dialog has no cancel step: the OK button is relabelled as a close button and is the only
    // way to leave it.
    m_ButtonCancel.setVisible(false);
    m_ButtonOK.setText(ResImg.L_CLOSE);
    // The second pack recomputes the window size from the widened preferred size.
    pack();
  }

//--------------------------------------------------------------------------------
    protected JPanel createSingleEditPanel(boolean withPair, boolean withCol, boolean whitScroll)
  {
    // The super panel is always built with no column and no scroll, so the withCol and whitScroll
    // arguments passed in here are ignored.
    JPanel singleEditPanel=super.createSingleEditPanel(withPair, false, false);

    // now add the check boxes
    this.m_SecLinesCB=new JCheckBox(ResImg3D.L_CROSS_SECTION_LINES);
    this.m_SecLinesCB.setSelected(true);
    this.m_SecLinesCB.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        onShowSections(e);
      }
    });
    singleEditPanel.add(this.m_SecLinesCB);

    this.m_SectionSelectionCB=new JCheckBox(ResImg3D.L_SECONDARY_CROSS_SECTION_LINES);
    this.m_SectionSelectionCB.setSelected(true);
    this.m_SectionSelectionCB.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        onShowSectionSelection(e);
      }
    });
    singleEditPanel.add(this.m_SectionSelectionCB);

    this.m_ShowEvery5thCB=new JCheckBox(ResImg3D.L_SHOW_EVERY_FIFTH_SECTION);
    this.m_ShowEvery5thCB.setSelected(false);
    this.m_ShowEvery5thCB.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        onShowEvery5th(e);
      }
    });
    singleEditPanel.add(this.m_ShowEvery5thCB);

    this.m_SectionLabelCB=new JCheckBox(ResImg3D.L_CROSS_SECTION_LABELS);
    this.m_SectionLabelCB.setSelected(true);
    this.m_SectionLabelCB.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        onShowSectionLabels(e);
      }
    });
    singleEditPanel.add(this.m_SectionLabelCB);

    this.m_NervesCB=new JCheckBox(ResImg3D.L_NERVES);
    this.m_NervesCB.setSelected(true);
    this.m_NervesCB.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        onShowNerves(e);
      }
    });
    singleEditPanel.add(this.m_NervesCB);

    this.m_ImplantsCB=new JCheckBox(ResImg3D.L_IMPLANTS);
    this.m_ImplantsCB.setSelected(true);
    this.m_ImplantsCB.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        onShowImplants(e);
      }
    });
    // The implant boxes are always created, so setValues and the handlers can use them, but they
    // appear only when the implant option is on.
    if (this.m_ImplantOption==true)
    {
      singleEditPanel.add(this.m_ImplantsCB);
    }

   this.m_ShowImplantExtensionCB=new JCheckBox("Show Implant extension");
   this.m_ShowImplantExtensionCB.setSelected(false);
   this.m_ShowImplantExtensionCB.addItemListener(new ItemListener()
   {
     public void itemStateChanged(ItemEvent e)
     {
       onShowImplantExtension(e);
     }
   });
   if (this.m_ImplantOption==true)
   {
     singleEditPanel.add(this.m_ShowImplantExtensionCB);
   }
   this.m_ShowImplantSafetyAreaCB=new JCheckBox("Show safety area of implant");
   this.m_ShowImplantSafetyAreaCB.setSelected(false);
   this.m_ShowImplantSafetyAreaCB.addItemListener(new ItemListener()
   {
     public void itemStateChanged(ItemEvent e)
     {
       onShowImplantSafetyArea(e);
     }
   });
   if (this.m_ImplantOption==true)
   {
     singleEditPanel.add(this.m_ShowImplantSafetyAreaCB);
   }

    // created but not added to the panel
    this.m_MirrorSectionsCB=new JCheckBox(ResImg3D.L_MIRROR_CROSS_SECTIONS);
    this.m_MirrorSectionsCB.setSelected(false);
    this.m_MirrorSectionsCB.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        onMirrorSections(e);
      }
    });

    return singleEditPanel;
  }

  // called be the subclasses to show or hide the panoramic cursors
  protected void onShowPanoramic(ItemEvent e)
  {
    JCheckBox source = (JCheckBox)e.getSource();
    // Each handler follows the same pattern: tell the controller, then set the handler's bit when
    // checked, or AND with a 20-bit mask that has only that bit clear. Here 0xffff7 clears 8.
    m_Controller.showPanoramicCursor(m_UIKey, source.isSelected());

    if (source.isSelected())
      m_Values|=8;
    else
      m_Values&=0xffff7;
  }

  // called be the subclasses to show or hide the contour
  protected void onShowHideContour(ItemEvent e)
  {
    JCheckBox source=(JCheckBox)e.getSource();
    m_Controller.showPanoramicContour(m_UIKey, source.isSelected());
    if (source.isSelected())
      m_Values|=16;
    else
      m_Values&=0xfffef;
  }

  // called be the subclasses to show or hide the cross section lines
  protected void onShowSections(ItemEvent e)
  {
    JCheckBox source=(JCheckBox)e.getSource();
    m_Controller.showSections(m_UIKey, source.isSelected());
    if (source.isSelected())
      m_Values|=32;
    else
      m_Values&=0xfffdf;
  }

  // called be the subclasses to show or hide the secondary section selection
  protected void onShowSectionSelection(ItemEvent e)
  {
    m_SectionSelectionCB=(JCheckBox)e.getSource();
    m_Controller.showAllSections(m_UIKey, m_SectionSelectionCB.isSelected());
    if (m_SectionSelectionCB.isSelected())
      m_Values|=64;
    else
      m_Values&=0xfffbf;
  }

  // called be the subclasses to show or hide the section labels
  protected void onShowSectionLabels(ItemEvent e)
  {

    JCheckBox source=(JCheckBox)e.getSource();
    // The controller flag is inverted: a checked label box turns ordinal labels off.
    m_Controller.showOrdinalSectionLabels(m_UIKey, !source.isSelected());
    if (source.isSelected())
      m_Values|=128;
    else
      m_Values&=0xfff7f;
  }


  // called be the subclasses to show or hide the nerves
  protected void onShowNerves(ItemEvent e)
  {
    JCheckBox source=(JCheckBox)e.getSource();
    m_Controller.showNerves(source.isSelected());
    if (source.isSelected())
      m_Values|=256;
    else
      m_Values&=0xffeff;
  }

  // called be the subclasses to show or hide the implants
  protected void onShowImplants(ItemEvent e)
  {
    JCheckBox source=(JCheckBox)e.getSource();
    m_Controller.showImplants(source.isSelected());
    if (source.isSelected())
      m_Values|=512;
    else
      m_Values&=0xffdff;
  }

  protected void onShowImplantExtension(ItemEvent e)
   {
     JCheckBox source=(JCheckBox)e.getSource();
     // The extension and safety-area handlers only notify the controller and keep no bit in
     // m_Values, so setValues cannot restore them.
     m_Controller.showImplantExtension(m_UIKey, source.isSelected());

   }

   protected void onShowImplantSafetyArea(ItemEvent e)
    {
      JCheckBox source=(JCheckBox)e.getSource();
     m_Controller.showImplantSafetyArea(m_UIKey, source.isSelected());
    }
  // called be the subclasses to mirror the cross sections
  protected void onMirrorSections(ItemEvent e)
  {
    JCheckBox source = (JCheckBox)e.getSource();
    // Mirroring is sent for the fixed view key "CC" rather than m_UIKey.
    m_Controller.mirrorView("CC", source.isSelected());

    if (source.isSelected())
      m_Values|=1024;
    else
      m_Values&=0xffbff;
  }

  protected void onShowEvery5th(ItemEvent e)
  {
    JCheckBox source=(JCheckBox)e.getSource();
    m_Controller.showEvery5th(m_UIKey, source.isSelected());
    if (source.isSelected())
      m_Values|=2048;
    else
      m_Values&=0xff7ff;
  }

  // called be the subclasses to show or hide all axial slices
  protected void onShowAllAxial(ItemEvent e)
  {
    JCheckBox source=(JCheckBox)e.getSource();
    m_Controller.showAllSlices("CA", source.isSelected());

    // The sense is inverted here: bit 4096 is set when the box is unchecked and cleared when it is
    // checked. setValues reads it back with != for that reason.
    if (source.isSelected())
      m_Values&=0xfefff;
    else
      m_Values|=4096;
  }

  // called be the subclasses to show or hide all panoramic slices
  protected void onShowAllPanoramic(ItemEvent e)
  {
    JCheckBox source=(JCheckBox)e.getSource();
    m_Controller.showAllSlices("CP", source.isSelected());

    // Inverted like the axial case: bit 8192 set means the panoramic "all slices" box is off.
    if (source.isSelected())
      m_Values&=0xfdfff;
    else
      m_Values|=8192;
  }

  protected void onShowPanoramicAutofocus(ItemEvent e)
  {
    JCheckBox source=(JCheckBox)e.getSource();
    m_Controller.showPanoramicAutofocus(m_UIKey, source.isSelected());

    if (source.isSelected())
      m_Values|=16384;
    else
      m_Values&=0xfbfff;
  }

  protected void onShowPanoramicAutofocusLayers(ItemEvent e)
  {
    JCheckBox source=(JCheckBox)e.getSource();
    m_Controller.showPanoramicAutofocusLayers(m_UIKey, source.isSelected());

    if (source.isSelected())
      m_Values|=32768;
    else
      m_Values&=0xf7fff;
  }

  protected void onShowRulersInMilli(ItemEvent e)
  {
    JCheckBox source=(JCheckBox)e.getSource();
    m_Controller.showRulersInMillimeters(m_UIKey, source.isSelected());

    if (source.isSelected())
      m_Values|=65536;
    else
      m_Values&=0xeffff;
  }

  // this section selection is shown ?
  public boolean sectionSelectionSelected()
  {
    // Reflects the secondary cross-section lines box; it can only be called after createGUI has
    // built it.
    return this.m_SectionSelectionCB.isSelected();
  }

  //------------------------------------------------------------------------------
  // the dialog has to set its controls depending on the controller
  public void setValues()
  {
    // Restores each check box from its bit, for example m_Values 0x1A0 (32+128+256) checks section
    // lines, labels and nerves. The inverted bits 4096 and 8192 are clear, so both "all slices"
    // boxes are checked. A box whose state changes fires its listener, which sends the state to
    // the controller again and rewrites its bit.
    boolean b;
    // this one ruler = 1
    b=((m_Values&1)==1);
    this.m_RulerCB.setSelected(b);
    // this one numbers = 2
    b=((m_Values&2)==2);
    this.m_NumberCB.setSelected(b);
    // this one is axial lines = 4
    b=((m_Values&4)==4);
    this.m_AxialLineCB.setSelected(b);
    // this one is pan line = 8
    b=((m_Values&8)==8);
    this.m_PanLineCB.setSelected(b);
    // this one is contour = 16
    b=((m_Values&16)==16);
    this.m_PanContourCB.setSelected(b);
    // this one is sec lines = 32
    b=((m_Values&32)==32);
    this.m_SecLinesCB.setSelected(b);
    // this one is section selection = 64
    b=((m_Values&64)==64);
    this.m_SectionSelectionCB.setSelected(b);
     // this one is sec labels = 128
    b=((m_Values&128)==128);
    this.m_SectionLabelCB.setSelected(b);
    // this one is nerves = 256
    b=((m_Values&256)==256);
    this.m_NervesCB.setSelected(b);
    // this one is implants = 512
    b=((m_Values&512)==512);
    this.m_ImplantsCB.setSelected(b);
    // this one is every 5th = 2048
    b=((m_Values&2048)==2048);
    this.m_ShowEvery5thCB.setSelected(b);
    // this one is axial all lines = 4096
    b=((m_Values&4096)!=4096);
    this.m_AxialAllLinesCB.setSelected(b);
    // this one is pan all lines = 8192
    b=((m_Values&8192)!=8192);
    this.m_PanAllLineCB.setSelected(b);
    // this one is autofocus on = 16384
    b=((m_Values&16384)==16384);
    this.m_PanAutofocusCB.setSelected(b);
    // this one is show autofocus layers = 32768
    b=((m_Values&32768)==32768);
    this.m_PanAutofocusLayersCB.setSelected(b);
    // this one is rulers in millimeters = 65536
 b=((m_Values&65536)==65536);
 this.m_RulerInMMCB.setSelected(b);


  }


  protected void onOK()
  {
    // m_Source is deselected before dispose, so it no longer reads as open once the dialog is
    // gone.
    m_Source.setSelected(false);
    dispose();
  }
}
