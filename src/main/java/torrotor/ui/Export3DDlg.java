/*
 * Collects the settings for exporting a 3D volume: format, resolution, bit depth, overlay options,
 * destination, viewer options, and the target folder and file name. The constructor seeds the
 * format and folder from local settings and can build the file name from the current patient's
 * name; create_GUI then builds the widgets and wires listeners. The listeners keep the enabled and
 * selected states consistent through updateOverlayOptionsState and setFolderEnabledIfNecessery.
 * onOK validates the input, copies every widget's state into static fields and builds m_Path; the
 * caller reads those values through the getters and can persist format, folder and name with
 * updateSettings. Because most option fields are static, each new dialog reopens with the choices
 * made in the previous one.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.RxBurner;
import belsatec.types.ClientLanguage;
import belsatec.types.ClientLanguageList;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import renvitec.res.ImagingLabels;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxRes;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import solmetra.types.CPatient;

public class Export3DDlg extends RxDialog
{
  /**
   * Each type value equals the index of its button in m_ExportTypeButtons: create_GUI selects
   * button t when t equals the stored type, and onOK reads the type back from the selected button.
   */
  public static final int     TYPE_DICOM_ENH_CT  = 0;
  public static final int     TYPE_DICOM_STD_CT  = 1;
  /**
   * The name field allows MAX_FILENAME_LEN characters normally and MAX_FILENAME_LEN_CD_BURN while
   * the ISO or CD destination is selected; the item listener in create_GUI swaps between the two.
   */
  public final  int           MAX_FILENAME_LEN        = 100;
  public final  int           MAX_FILENAME_LEN_CD_BURN= 22;

  /**
   * The constructor reads keys 7 and 5 only when this is not null, but updateSettings dereferences
   * it without a check, so a dialog whose settings will be saved must be built with non-null
   * settings.
   */
  private CLocalSettings      m_CLocalSettings;
  private Img3DModule         m_Module;

  /**
   * Button labels in type order; the array's length fixes the size of m_ExportTypeButtons.
   */
  private final  String[]        EXPORT_TYPES            = new String[]{ ResImg3D.L_EXP_SMFDF, ResImg3D.L_EXP_SSFDF};
  private final  JRadioButton[]  m_ExportTypeButtons     = new JRadioButton[EXPORT_TYPES.length];

  private JComboBox           m_ComboResolution;
  private JComboBox           m_ComboBitDepth;
  private JComboBox           m_ComboLanguage;
  private JRadioButton        m_RadioExportFile;
  private JRadioButton        m_RadioExportISOImage;
  private JRadioButton        m_RadioExportToCD;
  private JRadioButton        m_RadioExportAsNewImage;
  private JCheckBox           m_CheckExportAutoLaunch;
  private JCheckBox           m_CheckExportWithViewer;
  private JCheckBox           m_CheckExportOriginal;
  private JCheckBox           m_CheckBurnNervesAndImplants;
  private JCheckBox           m_CheckBurnOffSegmentedTeeth;
  private JCheckBox           m_CheckExportNervesAndImplants;
  private JCheckBox           m_CheckExportAnnotations;
  private JCheckBox           m_CheckExportCropped;
  private JCheckBox           m_CheckExportCompressed;
  private JCheckBox           m_CheckAnonymize;
  private JCheckBox           m_CheckExportProface;
  private JCheckBox           m_CheckExportProfaceObj;
  private JCheckBox           m_CheckExportIOScan;
  private JCheckBox           m_CheckExportSegmentedTeeth;

  /**
   * Sorted and shown in the viewer language combo; m_DefaultLanguage is the entry preselected
   * there.
   */
  ClientLanguageList          m_LanguageList         = new ClientLanguageList();
  ClientLanguage              m_DefaultLanguage;


  private RxTextField         m_FolderField;
  private JButton             m_ButtonBrowseFolder;
  private RxTextField         m_NameField;
  /**
   * True switches to cloud export: create_GUI hides the destination, viewer and folder panels,
   * forces folder export and disables the TYPE_DICOM_STD_CT button; onOK does not read the folder
   * and name fields; updateSettings does not store the file name.
   */
  private boolean             m_bDDXCloud            = false;

  private final static String[]  VIEWS_2D     = new String[]{ ResImg3D.L_CORONAL,  ResImg3D.L_SAGITTAL, ResImg3D.L_AXIAL  };
  private final JCheckBox[]      m_ViewCheckBoxes     = new JCheckBox[VIEWS_2D.length];

  /**
   * Per instance, unlike the options below. It is seeded from setting 7, may be changed by the
   * new-image listener or setExportType, and is overwritten from the buttons in onOK.
   */
  private int                 m_ExportType  = TYPE_DICOM_ENH_CT;
  /**
   * Static and final: getViewSelection returns this same array, so a change made through it
   * persists for every later dialog.
   */
  private static final boolean[] m_2DViewSelection  = new boolean[]{ true, true, true};
  /**
   * m_Folder and m_FileName are set by the constructor, the setters and onOK (onOK skips them in
   * cloud mode). m_Path is built only by onOK, and only for destinations that need a folder and
   * name.
   */
  private static String          m_Folder;
  private static String          m_FileName;
  private static String          m_Path;
  private static String          m_ExportLanguage;

  /**
   * These static options outlive each dialog: create_GUI seeds the widgets from them, and onOK and
   * onCancel write the widget states back. The initializers therefore apply only to the first
   * dialog in the process.
   */
  private static int             m_ResolutionIndex        = 0;
  private static int             m_BitDepthIndex          = 0;
  /**
   * Any value above zero makes the constructor build m_FileName from the patient's name; it is
   * re-read from global setting 56 on each construction.
   */
  private static int             m_usePatientName         = 0;
  protected static boolean       m_ExportWithAutolaunch;
  protected static boolean       m_ExportImage;
  protected static boolean       m_ExportWithViewer;
  protected static boolean       m_ExportToFile;
  protected static boolean       m_ExportToCD;
  protected static boolean       m_ExportAsNewImage;
  protected static boolean       m_ExportToISOImage;
  protected static boolean       m_ExportOriginal         = true;
  protected static boolean       m_BurnNervesAndImplants;
  protected static boolean       m_ExportAnnotations      = true;
  protected static boolean       m_ExportCropped;
  protected static boolean       m_ExportCompressed       = false;
  protected static boolean       m_Anonymize;
  protected static boolean       m_ExportProface;
  protected static boolean       m_ExportProfaceObj;
  protected static boolean       m_ExportIoScan;
  protected static boolean       m_ExportSegmentedTeeth;
  protected static boolean       m_ExportImplantsAndNerves;
  protected static boolean       m_BurnOffSegmentedTooth;

  //-----------------------------------------------------------------------------------------------------------------------------------
  public Export3DDlg(Img3DModule fullModule, Component c, CLocalSettings localSettings, double pixelSpacingMM, boolean bDDXCloud )
  {
    super( fullModule.m_App.getMainFrame(), ResImg3D.L_EXPORT, true, true );
    m_CLocalSettings= localSettings;
    m_Module        = fullModule;
    m_bDDXCloud     = bDDXCloud;

    // Without local settings the type stays TYPE_DICOM_ENH_CT and the folder keeps whatever static
    // value an earlier dialog left.
    if (m_CLocalSettings != null)
    {
      m_ExportType= m_CLocalSettings.getIntVal( 7, TYPE_DICOM_ENH_CT );
      m_Folder    = m_CLocalSettings.getStringVal( 5 );
    }

    CPatient patient = null;
    // read the "use patient name on export" setting
    m_usePatientName    = RxSettings.getGN( 56, 0 );

    if (m_Module != null && m_Module.m_App != null)
      patient = m_Module.m_App.getCurrentPatient();

    // Joins the upper-cased, trimmed last and first names with "_". Last name " ab " and first
    // name "cd" give "AB_CD"; a first name "cd" alone gives "_CD"; neither gives an empty string.
    // With the setting off or no patient, the previous static name is kept.
    if (patient != null && m_usePatientName > 0)
    {
      m_FileName = "";
      if(patient.getLastName() != null)
      {
        m_FileName = m_FileName + patient.getLastName().toUpperCase().trim();
      }
      if(patient.getFirstName() != null)
      {
        m_FileName = m_FileName + "_" + patient.getFirstName().toUpperCase().trim();
      }
    }
    // Runs after m_Folder and m_FileName are settled, because create_GUI copies them into the text
    // fields.
    create_GUI( c, pixelSpacingMM );

    // Replaces the ResImg3D.L_EXPORT title passed to the super constructor.
    if (m_bDDXCloud)
      setTitle("Export 3D Volume to DDX");

    System.gc();
  }
  //-----------------------------------------------------------------------------------------------------------------------------------
  //-----------------------------------------------------------------------------------------------------------------------------------
  public int     getExportType(         ) { return m_ExportType; }
  /**
   * Changes only the field and does not select a button; onOK reads the type from the buttons
   * again, so a value set after create_GUI is replaced on OK.
   */
  public void    setExportType( int type) { m_ExportType= type; }
  
  /**
   * Hands out the shared static array itself, not a copy.
   */
  public boolean[] getViewSelection( ) { return m_2DViewSelection; }
  public String    getPath(          ) { return m_Path;            }

  //-----------------------------------------------------------------------------------------------------------------------------------
  public int       getRescaleFactor( ) { return m_ResolutionIndex+1; }

  /**
   * Stores factor minus one in the static index, so factor 1 becomes index 0. It does not touch an
   * existing combo; create_GUI applies the value to the next dialog built.
   */
  public void setRescaleFactor(int rescaleFactor) {
    m_ResolutionIndex = rescaleFactor - 1;
  }

  //-----------------------------------------------------------------------------------------------------------------------------------
  // 12 / 15
  public int getBitDepth( )
  {
    // Reads the live combo rather than the saved index, so it needs create_GUI to have run: index
    // 0 gives 12, any other index gives 15.
    int bitDepthCount=  m_ComboBitDepth.getSelectedIndex()==0 ? 12:15;
    return  bitDepthCount;
  }

  public void setBitDepth( int bitDepth )
  {
    // The argument is a combo index, 0 for 12 bits and 1 for 15 bits, not a bit count; JComboBox
    // throws IllegalArgumentException for indexes past its two items.
    m_ComboBitDepth.setSelectedIndex(bitDepth);
  }

  /**
   * These getters return the static values last written by onOK, onCancel or the listeners, not
   * the live widget state, so callers read them after the dialog closes.
   */
  public boolean getBurnNervesAndImlants(){return m_BurnNervesAndImplants;}
  public boolean getIncludeAnnotations(){return m_ExportAnnotations;}
  public boolean getIncludeImplantsAndNerves(){return m_ExportImplantsAndNerves;}
   public boolean getExportCropped(){return m_ExportCropped;}
   public boolean getExportCompressed(){return m_ExportCompressed;}
   public boolean getLauncherAutostart(){return m_ExportWithAutolaunch;}
   public boolean getExportWithViewer(){return m_ExportWithViewer;}
   public boolean getExportToCD(){return m_ExportToCD;}
   public boolean getExportAsNewImage(){return m_ExportAsNewImage;}
   public boolean getExportToISOImage(){return m_ExportToISOImage;}
   public boolean getExportOriginal(){return m_ExportOriginal;}
   public boolean getAnonymize(){return m_Anonymize;}
   public boolean getExportProface(){return m_ExportProface;}
   public boolean getExportProfaceObj(){return m_ExportProfaceObj;}
   public boolean getExportIoScan(){return m_ExportIoScan;}
   public boolean getExportSegmentedTooth(){return m_ExportSegmentedTeeth;}
   public boolean getBurnOffSegmentedTooth(){return m_BurnOffSegmentedTooth;}
   public String getExportLanguage(){return m_ExportLanguage;}
  //-----------------------------------------------------------------------------------------------------------------------------------
  // Write and read export mode folder and filename
  public String     getFolder(      ) { return m_Folder;   }
  public void       setFolder(String folder) { m_Folder = folder;}
  public void       setFileName(String fileName) { m_FileName = fileName;}
  public String     getFileName(   ) { return m_FileName; }

  //-----------------------------------------------------------------------------------------------------------------------------------
  public void       updateSettings( IBaseProxy server, int ID ) throws Exception
  {
    // The -1 default makes a missing stored type always count as changed, so the current type is
    // written.
    int oldType  = m_CLocalSettings.getIntVal( 7, -1);
    if (m_ExportType != oldType)
    {
      LocalSetting setting= new LocalSetting();
                   setting.setIntValue( m_ExportType);
      DbTools.updateSetting(server, m_CLocalSettings, 7, ID, setting);
    }

    String oldFolder= m_CLocalSettings.getStringVal( 5 );
    if (!m_Folder.equals(oldFolder))
    {
      LocalSetting setting= new LocalSetting();
                   setting.setStringValue( m_Folder );
      DbTools.updateSetting(server, m_CLocalSettings, 5, ID, setting);
    }
    // An empty name is not stored, so the previously saved name remains in the settings.
    if ((m_FileName !=null) && (m_FileName.length() > 0) && (!m_bDDXCloud))
    {
      String oldFilename  = m_CLocalSettings.getStringVal( 6 );
      if (!m_FileName.equals(oldFilename))
      {
        LocalSetting setting= new LocalSetting();
        setting.setStringValue(m_FileName);
        DbTools.updateSetting(server, m_CLocalSettings, 6, ID, setting);
      }
    }
  }
  //----------------------------------------------------------------------------------------------------------------------------------
  private void create_GUI(Component c, double pixelSpacingMM )
  {
    // Dialogue contents is put in this container:
    Container pane=getContentPane();
    // The upper line has two columns: format, resolution, bit depth and volume options on the
    // left; overlays, destination and viewer options on the right. The folder and name rows sit
    // below. Listeners refer to widgets created further down, and only the final
    // updateOverlayOptionsState(true) call sets the enabled states once every widget exists.
    JPanel panelUpperLine= new JPanel( new GridLayout( 1, 2 ) );
           panelUpperLine.setAlignmentY(TOP_ALIGNMENT);

    // Button t stands for type value t, so the stored type selects its own button.
    for (int t=0; t < EXPORT_TYPES.length; t++)
    {
      m_ExportTypeButtons[t]= new JRadioButton( EXPORT_TYPES[t] );
      if (t == m_ExportType)
        m_ExportTypeButtons[t].setSelected( true );

      // Switching format re-evaluates the overlay boxes, keeping the current checks, and the
      // folder enabling; this listener does not change m_ExportType.
      m_ExportTypeButtons[t].addActionListener( new ActionListener()
                                                {
                                                  @Override
                                                  public void actionPerformed(ActionEvent e)
                                                  {
                                                    updateOverlayOptionsState(true);
                                                    setFolderEnabledIfNecessery();
                                                  }
                                                });
    }
    JPanel panelFBXTypes= PanelFactory.createRadioButtonPanel( ResImg3D.L_EXP_FORMATOPTIONS, m_ExportTypeButtons);
           panelFBXTypes.setAlignmentX( LEFT_ALIGNMENT );
           panelFBXTypes.add( PanelFactory.createFillerX() );
           panelFBXTypes.add( PanelFactory.createFillerY(5) );

    // create layout components for resolution:
    m_ComboResolution = new JComboBox();

    // Entry i shows the spacing times i+1; at 0.25 mm the entries read "Original 0.25 mm ", "
    // 1/2 0.50 mm ", "    1/3 0.75 mm " and "    1/4 1.00 mm ". The %.2f format uses the default
    // locale's decimal separator.
    for (int i=0; i < 4; i++)
    {
     if (i==0)
     {
      m_ComboResolution.addItem( String.format("Original %.2f mm ", pixelSpacingMM*(i+1)) );
     }
     else
     {
      String factorStr = "    ";
      if (i == 1) factorStr +="1/2";
      if (i == 2) factorStr +="1/3";
      if (i == 3) factorStr +="1/4";
      m_ComboResolution.addItem( String.format( factorStr + " %.2f mm ", pixelSpacingMM*(i+1)) );
     }
    }
    JPanel panelResol = PanelFactory.createComboBoxPanel(ResImg3D.L_RESOLUTION, m_ComboResolution );
    // The saved selection is restored before the listener is added, so no event reaches
    // updateOverlayOptionsState while the overlay check boxes are still null.
    m_ComboResolution.setSelectedIndex(m_ResolutionIndex);
    m_ComboResolution.setEnabled(true);
    // Only the original resolution, index 0, allows overlays. Index 0 re-evaluates the overlay
    // boxes; any other index disables and clears all of them.
    m_ComboResolution.addActionListener( new ActionListener()
                                        {
                                          @Override
                                          public void actionPerformed(ActionEvent e)
                                          {
                                            m_ResolutionIndex = m_ComboResolution.getSelectedIndex();
                                            if (m_ComboResolution.getSelectedIndex() == 0)
                                              updateOverlayOptionsState(true);
                                            else
                                              updateOverlayOptionsState(false);
                                          }
                                         });
    panelFBXTypes.add( panelResol );

    // create layout components for bit depth:
    m_ComboBitDepth = new JComboBox();
    m_ComboBitDepth.addItem( "12"     );
    m_ComboBitDepth.addItem( "15"      );
    JPanel panelBitDepth = PanelFactory.createComboBoxPanel(ImagingLabels.L_BitDepth, m_ComboBitDepth);
    // Restores the bit-depth index saved by the last onOK or onCancel.
    m_ComboBitDepth.setSelectedIndex( m_BitDepthIndex);
    panelFBXTypes.add( panelBitDepth );
    panelFBXTypes.add( PanelFactory.createFillerY(5) );
    m_CheckExportOriginal = new JCheckBox( ResImg3D.L_ORIG_ORIENTATION );
    m_CheckExportOriginal.setAlignmentX( LEFT_ALIGNMENT );
    m_CheckExportOriginal.setSelected( m_ExportOriginal);
    // Checking the box forces the resolution back to index 0. JComboBox fires the combo listener
    // from setSelectedIndex while m_ExportOriginal is still false, which disables the overlays, so
    // the explicit call after setting the flag re-enables them with the final state. Unchecking
    // disables and clears every overlay box.
    m_CheckExportOriginal.addActionListener( new ActionListener()
                                            {
                                              @Override
                                              public void actionPerformed( ActionEvent e )
                                              {
                                                if (m_CheckExportOriginal.isSelected())
                                                {
                                                  m_ComboResolution.setSelectedIndex(0);
                                                  m_ExportOriginal = true;
                                                  updateOverlayOptionsState(true);
                                                }
                                                else
                                                {
                                                  m_ExportOriginal = false;
                                                  updateOverlayOptionsState(false);
                                                }
                                              }
                                            });
    panelFBXTypes.add( m_CheckExportOriginal );

    // Checking "cropped" disables and clears all overlay boxes, and unchecking re-evaluates them.
    // The box is unusable when the module's rendering is off.
    m_CheckExportCropped = new JCheckBox( ResImg3D.L_EXPORT_CROPPED );
    m_CheckExportCropped.setSelected( m_ExportCropped);
    m_CheckExportCropped.addActionListener(new ActionListener()
                                            {
                                              @Override
                                              public void actionPerformed( ActionEvent e )
                                              {
                                                if (m_CheckExportCropped.isSelected()){
                                                  m_ExportCropped = true;
                                                  updateOverlayOptionsState(false);
                                                }
                                                else{
                                                  m_ExportCropped = false;
                                                  updateOverlayOptionsState(true);
                                                }
                                              }
                                            });
    panelFBXTypes.add( m_CheckExportCropped );
    if (!m_Module.m_RenderingEnabled)
      m_CheckExportCropped.setEnabled( false );

    // Checking "compressed" disables the overlay boxes and unchecking re-evaluates them, the same
    // as the cropped box.
    m_CheckExportCompressed = new JCheckBox( ResImg3D.L_EXPORT_COMPRESSED );
    m_CheckExportCompressed.setSelected( m_ExportCompressed);
    m_CheckExportCompressed.addActionListener(new ActionListener()
                                            {
                                              @Override
                                              public void actionPerformed( ActionEvent e )
                                              {
                                                if (m_CheckExportCompressed.isSelected()){
                                                  m_ExportCompressed = true;
                                                  updateOverlayOptionsState(false);
                                                }
                                                else{
                                                  m_ExportCompressed = false;
                                                  updateOverlayOptionsState(true);
                                                }
                                              }
                                            });
    panelFBXTypes.add( m_CheckExportCompressed );

    // No listener here: the new-image destination clears and disables this box, and onOK and
    // onCancel read it.
    m_CheckAnonymize = new JCheckBox( ResImg3D.L_ANONYMIZE );
    m_CheckAnonymize.setSelected( m_Anonymize );
    panelFBXTypes.add( m_CheckAnonymize );

    panelFBXTypes.add( PanelFactory.createFillerY(2) );
    panelFBXTypes.add( PanelFactory.createFillerX() );

    ////////////////////////////////////////////////////////////////////
    panelUpperLine.add(panelFBXTypes);
    JPanel newPanel= new JPanel();
    GroupLayout layout2= new GroupLayout(newPanel);
    newPanel.setLayout(layout2);

    JPanel panelOverlays = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
           panelOverlays.setBorder( BorderFactory.createTitledBorder( ResImg3D.L_EXP_OVERLAYOPTIONS ));
    // include annotations:
    m_CheckExportAnnotations = new JCheckBox( ResImg3D.L_INCLUDE_ANNOTATIONS );
    m_CheckExportAnnotations.setAlignmentX( LEFT_ALIGNMENT );
    m_CheckExportAnnotations.setSelected( m_ExportAnnotations );
    // The same condition as allowOverlay in updateOverlayOptionsState: original orientation, not
    // cropped, resolution index 0.
    m_CheckExportAnnotations.setEnabled( m_ExportOriginal && !m_ExportCropped && m_ResolutionIndex == 0);

    m_CheckBurnNervesAndImplants = new JCheckBox( ResImg3D.L_BURN_NERVES_AND_IMPLANTS );
    m_CheckBurnNervesAndImplants.setAlignmentX( LEFT_ALIGNMENT );
    m_CheckBurnNervesAndImplants.setSelected( m_BurnNervesAndImplants );

    m_CheckExportNervesAndImplants = new JCheckBox( ResImg3D.L_INCLUDE_NERVES_AND_IMPLANTS );
    m_CheckExportNervesAndImplants.setAlignmentX( LEFT_ALIGNMENT );
    m_CheckExportNervesAndImplants.setSelected( m_ExportImplantsAndNerves );

    panelOverlays.add( m_CheckBurnNervesAndImplants );
    panelOverlays.add( m_CheckExportNervesAndImplants );
    panelOverlays.add( m_CheckExportAnnotations );

    // proface
    m_CheckExportProface = new JCheckBox( ResImg3D.L_INCLUDE_PROFACE_PRO );
    m_CheckExportProface.setSelected( m_ExportProface );
    panelOverlays.add( m_CheckExportProface );

    // proface
    m_CheckExportProfaceObj = new JCheckBox( ResImg3D.L_INCLUDE_PROFACE_OBJ );
    m_CheckExportProfaceObj.setSelected( m_ExportProfaceObj );
    panelOverlays.add( m_CheckExportProfaceObj );
    // The two boxes get an initial state here only when the module reports an overlay list; the
    // final updateOverlayOptionsState call sets them either way.
    if (m_Module.checkOverlayList())
    {
      m_CheckExportProface.setEnabled(m_ExportOriginal && !m_ExportCropped && m_ResolutionIndex == 0);
      m_CheckExportProfaceObj.setEnabled(m_ExportOriginal && !m_ExportCropped && m_ResolutionIndex == 0);
    }

    // export IO scans
    m_CheckExportIOScan=new JCheckBox( ResImg3D.L_INCLUDE_IO_SCAN);
    m_CheckExportIOScan.setSelected( m_ExportIoScan );
    panelOverlays.add( m_CheckExportIOScan);

    //export segmented teeth
    m_CheckExportSegmentedTeeth=new JCheckBox( ResImg3D.L_INCLUDE_SEGMENTED_TEETH);
    m_CheckExportSegmentedTeeth.setSelected( m_ExportSegmentedTeeth );
    // The burn-off box starts unselected; unlike the others, it is not seeded from its static
    // field.
    m_CheckBurnOffSegmentedTeeth= new JCheckBox( ResImg3D.L_REMOVE_SEGMENTED_TEETH_FROM_DATA);
    m_CheckBurnOffSegmentedTeeth.setAlignmentX( LEFT_ALIGNMENT );
    panelOverlays.add( m_CheckExportSegmentedTeeth);
    panelOverlays.add( m_CheckBurnOffSegmentedTeeth);

    //Disable check boxes unless module 3 or 4 is licensed
     if(m_Module.m_App.isModuleOrFeatureLicensed(3) ||
         m_Module.m_App.isModuleOrFeatureLicensed(4))
     {
      m_CheckBurnNervesAndImplants.setEnabled(true);
      m_CheckExportNervesAndImplants.setEnabled(m_ExportOriginal && !m_ExportCropped && m_ResolutionIndex == 0);
      if(m_Module.checkIOScans())
           m_CheckExportIOScan.setEnabled(m_ExportOriginal && !m_ExportCropped && m_ResolutionIndex == 0);
     } else
       {
         m_CheckBurnNervesAndImplants.setEnabled(false);
         m_CheckExportNervesAndImplants.setEnabled(false);
         m_CheckExportIOScan.setEnabled(false);

       }

    // Each destination starts selected according to its static flag from the last dialog.
    JRadioButton[] radioButtons   =new JRadioButton[4];
                                   radioButtons[0]   =m_RadioExportFile       = new JRadioButton( ResImg.L_EXP_TOFOLDER,  m_ExportToFile       );
                                   radioButtons[1]   =m_RadioExportISOImage   = new JRadioButton( ResImg.L_EXP_TOISO,     m_ExportToISOImage   );
                                   radioButtons[2]   =m_RadioExportToCD       = new JRadioButton( ResImg.L_EXP_BURNTOCD,  m_ExportToCD         );
                                   radioButtons[3]   =m_RadioExportAsNewImage = new JRadioButton( ResImg.L_EXP_ASNEWIMAGE,m_ExportAsNewImage );

    // Falls back to folder export when no destination flag is set, as on the first opening.
    if ( !m_ExportToFile && !m_ExportToISOImage && !m_ExportToCD && !m_ExportAsNewImage)  m_RadioExportFile.setSelected( true );
    JPanel panelExportMedia     = PanelFactory.createRadioButtonPanel( ResImg3D.L_EXP_EXPORTTO, radioButtons );

    panelExportMedia.setAlignmentX( LEFT_ALIGNMENT );
    panelExportMedia.add( PanelFactory.createFillerX() );

    JPanel panelViewerOptions = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
    panelViewerOptions.setBorder( BorderFactory.createTitledBorder(           ResImg.L_EXP_VIEWEROPTIONS ));

    m_CheckExportWithViewer=new JCheckBox( ResImg.L_EXP_WITHVIEWER       );
    m_CheckExportWithViewer.setSelected( m_ExportWithViewer );
    panelViewerOptions.add(m_CheckExportWithViewer  );
    // The new-image destination excludes the viewer, so the viewer box starts disabled if that was
    // the last choice.
    if (m_ExportAsNewImage)
      m_CheckExportWithViewer.setEnabled(false);

    m_CheckExportAutoLaunch=new JCheckBox( ResImg.L_EXP_SKIPLAUNCHER    );
    m_CheckExportAutoLaunch.setSelected( m_ExportWithAutolaunch );
    // Autolaunch and the language combo are usable only while the viewer is included.
    m_CheckExportAutoLaunch.setEnabled( m_ExportWithViewer);
    panelViewerOptions.add(m_CheckExportAutoLaunch  );

    m_LanguageList.sortLanguageList( true );

    String currentLanguage= RxRes.getLanguage();
    // Prefers the saved export language's abbreviation and, when none was saved yet, the current
    // UI language, stopping at the first match. A saved abbreviation with no match leaves
    // m_DefaultLanguage null, so the combo stays on its first entry.
    for (ClientLanguage lang : m_LanguageList.getLanguageList())
    {
      if ((m_ExportLanguage != null) && (lang.getAbbreviation().equals( m_ExportLanguage)))
      {
        m_DefaultLanguage= lang;
        break;
      } else
     if ((m_ExportLanguage == null) && (lang.getAbbreviation().equals( currentLanguage)))
     {
       m_DefaultLanguage= lang;
       break;
     }
    }
    // The combo holds ClientLanguage objects; onOK and onCancel cast the selected item back to
    // read its abbreviation.
    m_ComboLanguage = new JComboBox( m_LanguageList.getLanguageList().toArray());
    JPanel languagePanel= PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
    languagePanel.setAlignmentY( TOP_ALIGNMENT );
    languagePanel.add( new JLabel(ResImg.L_EXP_VIEWERLANGUAGE));
    languagePanel.add( PanelFactory.createFillerX( 3 ));
    languagePanel.add( m_ComboLanguage );
    m_ComboLanguage.setEnabled(m_ExportWithViewer);
    if (m_DefaultLanguage != null)
      m_ComboLanguage.setSelectedItem( m_DefaultLanguage );
    panelViewerOptions.add(languagePanel);

    // Stacks the three right-hand panels vertically in one leading-aligned column, and linkSize
    // gives them equal width.
    layout2.setVerticalGroup( layout2.createSequentialGroup().addComponent(panelOverlays).addComponent(panelExportMedia).addComponent(panelViewerOptions) );
    layout2.setHorizontalGroup( layout2.createSequentialGroup().
                               addGroup(layout2.createParallelGroup(GroupLayout.Alignment.LEADING).
                               addComponent(panelOverlays).addComponent(panelExportMedia).addComponent(panelViewerOptions)) );
    layout2.linkSize(SwingConstants.HORIZONTAL,new Component[]{panelOverlays, panelExportMedia, panelViewerOptions});


    panelUpperLine.add(newPanel);

    // Without a burner the ISO and CD destinations are hidden, and the viewer and anonymize boxes
    // are enabled unless the new-image destination is chosen.
    if( !RxBurner.isBurnerAvailable( ) ) {
      m_RadioExportISOImage   .setSelected( false );
      m_RadioExportISOImage   .setVisible( false );
      m_RadioExportToCD       .setSelected( false );
      m_RadioExportToCD       .setVisible( false );
      if (!m_ExportAsNewImage) {
        m_CheckExportWithViewer .setEnabled( true );
        m_CheckAnonymize        .setEnabled( true );
      }
    }

    // Each destination listener clears the new-image flag first, because updateOverlayOptionsState
    // reads that flag to decide the viewer, IO-scan, segmented-teeth and proface boxes.
    m_RadioExportFile.addActionListener( new AbstractAction()
                                        {
                                          @Override
                                          public void actionPerformed( ActionEvent e )
                                          {
                                            m_ExportAsNewImage = false;
                                            updateOverlayOptionsState(true);
                                            setFolderEnabledIfNecessery();
                                            m_CheckExportWithViewer.setEnabled( true );
                                            m_CheckAnonymize       .setEnabled( true );
                                          }
                                        });
    // ISO leaves the viewer box to updateOverlayOptionsState, which enables it for the enhanced
    // format.
    m_RadioExportISOImage.addActionListener( new AbstractAction()
                                        {
                                          @Override
                                          public void actionPerformed( ActionEvent e )
                                          {
                                            m_ExportAsNewImage = false;
                                            updateOverlayOptionsState(true);
                                            setFolderEnabledIfNecessery();
                                            m_CheckAnonymize       .setEnabled( true );
                                          }
                                        });
    m_RadioExportToCD.addActionListener( new AbstractAction()
                                        {
                                          @Override
                                          public void actionPerformed( ActionEvent e )
                                          {
                                            m_ExportAsNewImage = false;
                                            updateOverlayOptionsState(true);
                                            setFolderEnabledIfNecessery();
                                            m_CheckExportWithViewer.setEnabled( true );
                                            m_CheckAnonymize       .setEnabled( true );
                                          }
                                        });
    // A new image takes the enhanced format: a standard-CT choice is switched over and its button
    // reselected. The viewer and anonymize boxes are cleared and disabled. The flag is set before
    // updateOverlayOptionsState runs, so the IO-scan, segmented-teeth and proface boxes stay off,
    // and the folder field becomes disabled.
    m_RadioExportAsNewImage.addActionListener( new AbstractAction()
                                        {
                                          @Override
                                          public void actionPerformed( ActionEvent e )
                                          {
                                            m_ExportAsNewImage = true;
                                            if (m_ExportAsNewImage)
                                            {
                                              if (m_ExportType == Export3DDlg.TYPE_DICOM_STD_CT)
                                              {
                                                m_ExportType = Export3DDlg.TYPE_DICOM_ENH_CT;
                                                m_ExportTypeButtons[m_ExportType].setSelected(true);
                                              }
                                              m_CheckExportWithViewer.setSelected( false                       );
                                              m_CheckExportWithViewer.setEnabled ( false                       );
                                            }
                                            m_CheckAnonymize       .setSelected (false                         );
                                            m_CheckAnonymize       .setEnabled  ( false                         );
                                            updateOverlayOptionsState(true);
                                            setFolderEnabledIfNecessery();
                                          }
                                        });
    // Unchecking the viewer saves the autolaunch choice in the static field before clearing the
    // box; checking it again restores that choice.
    m_CheckExportWithViewer.addActionListener( new AbstractAction()
                                               {
                                                 @Override
                                                 public void actionPerformed(ActionEvent e)
                                                 {
                                                   if (m_CheckExportWithViewer.isSelected())
                                                   {
                                                     m_CheckExportAutoLaunch.setEnabled( true                         );
                                                     m_CheckExportAutoLaunch.setSelected(m_ExportWithAutolaunch );
                                                     m_ComboLanguage.setEnabled( true );
                                                   } else {
                                                      m_ExportWithAutolaunch = m_CheckExportAutoLaunch.isSelected();
                                                      m_CheckExportAutoLaunch.setEnabled(false);
                                                      m_CheckExportAutoLaunch.setSelected(false);
                                                      m_ComboLanguage.setEnabled( false );
                                                   }
                                                   setFolderEnabledIfNecessery();
                                                 }
                                               });

    pane.add(panelUpperLine);
    panelUpperLine.setAlignmentX( LEFT_ALIGNMENT );

    pane.add( PanelFactory.createFillerY());

    // Opens the folder chooser, which writes the chosen path into the folder field.
    AbstractAction actionBrowse= new AbstractAction( "..." )
                                            {
                                              @Override
                                              public void actionPerformed(ActionEvent e)
                                              {
                                                selectFolder();
                                              }
                                            };
    JPanel panel= PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
    // Takes up to 256 characters and starts with the static folder, if any.
    m_FolderField= new RxTextField( 32 );
    m_FolderField.setMaxLength(256);
    if (m_Folder != null) m_FolderField.setText( m_Folder );
    m_ButtonBrowseFolder= new JButton(actionBrowse);
    JPanel pathPanel=PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
    JLabel label=  new JLabel( ""+ResImg3D.L_FOLDER+": ");
           label.setHorizontalAlignment(SwingConstants.RIGHT);
    pathPanel.add(label);
    pathPanel.add( m_FolderField );
    pathPanel.add( PanelFactory.createFillerX() );
    pathPanel.add( m_ButtonBrowseFolder);
    pathPanel.add( PanelFactory.createFillerX( 3));
    panel.add(pathPanel);
    panel.add( PanelFactory.createFillerY() );
    // Called here because the folder field and browse button now exist; earlier calls returned at
    // the null guard.
    setFolderEnabledIfNecessery();

    //Change maxlength when using CD burner
    m_NameField  = new RxTextField( 20 );
    m_NameField.setMaxLength(this.MAX_FILENAME_LEN);
    // Shared by the ISO and CD buttons. Selecting either cuts the limit to
    // MAX_FILENAME_LEN_CD_BURN and truncates the text, so a 30-character name keeps its first 22
    // characters. Deselecting restores MAX_FILENAME_LEN, which leaves any shorter text unchanged.
    // The length is read before either branch so substring never exceeds it.
    ItemListener itemListener = new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent itemEvent) {
        //retrieve fileName string length to cut it to fit the maxLength limit
        int filenameSubLength = m_NameField.getText().length();

        if(itemEvent.getStateChange() == ItemEvent.SELECTED)
        {
          m_NameField.setMaxLength(MAX_FILENAME_LEN_CD_BURN);
          m_NameField.setText(m_NameField.getText().substring(0, Math.min(filenameSubLength,MAX_FILENAME_LEN_CD_BURN)));
        }
        else if (itemEvent.getStateChange() == ItemEvent.DESELECTED)
        {
          m_NameField.setMaxLength(MAX_FILENAME_LEN);
          m_NameField.setText(m_NameField.getText().substring(0, Math.min(filenameSubLength,MAX_FILENAME_LEN)));
        }
      }
    };

    m_RadioExportISOImage.addItemListener(itemListener);
    m_RadioExportToCD.addItemListener(itemListener);

    // Seeded from the static name, which may have been built from the patient's name in the
    // constructor.
    if (m_FileName != null) m_NameField.setText( m_FileName );
    JPanel nameLine= PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    JLabel nameLabel=  new JLabel( ""+ResImg3D.L_FILENAME+": ");
           nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    nameLine.add(nameLabel);
    nameLine.add( m_NameField );
    nameLine.add( PanelFactory.createFillerX() );
    panel.add(nameLine);
    panel.add( PanelFactory.createFillerY() );

    // Gives both labels the same size so the folder and name fields line up.
    LayoutTools.makeSameSize( new JComponent[]{label, nameLabel}, (short) 1 );
    pathPanel.setAlignmentX(LEFT_ALIGNMENT);
    nameLine .setAlignmentX(LEFT_ALIGNMENT);
    panel.add( PanelFactory.createFillerY() );
    pane.add(panel);

    //if DDX cloud export make necessary changes to the UI
    if (m_bDDXCloud)
    {
      // In cloud mode the user sees only the format and volume options: export goes to a file
      // without the viewer, and onOK uses the static folder and name.
      panelExportMedia.setVisible(false);
      panelViewerOptions.setVisible(false);
      panel.setVisible(false);
      m_RadioExportToCD.setSelected(false);
      m_RadioExportFile.setSelected(true);
      m_RadioExportISOImage.setSelected(false);
      m_CheckExportWithViewer.setSelected(false);
      // Button 1 is the TYPE_DICOM_STD_CT button.
      m_ExportTypeButtons[1].setEnabled(false);
    }
    addOkCancelPanel();

    // The final sync of enabled states once every widget exists; true keeps the current checks
    // wherever overlays are allowed.
    updateOverlayOptionsState(true);
    if (c != null)
      setLocationRelativeTo(c);
    pack();
  }
  /**
   * Export to folder or other radio boxes are not affected by this.
   */
  private void setFolderEnabledIfNecessery()
  {
    // Lets callers run this before the folder widgets exist; it then does nothing.
    if (     m_RadioExportToCD         == null ||
             m_FolderField             == null ||
             m_ButtonBrowseFolder      == null)
      return;

    // CD counts only while its button is enabled. The folder is disabled for CD or new image and
    // enabled for folder and ISO export, the two destinations onOK requires a folder for.
    boolean exportToCDWithViewer =(m_RadioExportToCD.isSelected() && m_RadioExportToCD.isEnabled());

    boolean setDisabled = (exportToCDWithViewer || m_RadioExportAsNewImage.isSelected());

    m_FolderField       .setEnabled( !setDisabled );
    m_ButtonBrowseFolder.setEnabled( !setDisabled );
  }

  /**
   * With true, records the current overlay checks in the statics, then enables each box according
   * to allowOverlay, licensing and the module's content; enabled boxes get their recorded value
   * back and disabled ones are cleared. With false, disables and clears every overlay box,
   * recording its selection in the static first.
   */
  private void updateOverlayOptionsState(boolean saveOptionState)
  {
    // Only the enhanced format re-enables the destinations and the viewer box here; the other
    // format leaves them as they are.
    if (m_ExportType == Export3DDlg.TYPE_DICOM_ENH_CT)
    {
      if (!m_ExportAsNewImage)
        m_CheckExportWithViewer .setEnabled( true );
      m_RadioExportISOImage .setEnabled( true );
      m_RadioExportToCD     .setEnabled( true );
      m_RadioExportAsNewImage.setEnabled( true );
    }

    if (saveOptionState)
    {
      m_ExportImplantsAndNerves=   m_CheckExportNervesAndImplants.isSelected();
      m_ExportIoScan           =   m_CheckExportIOScan           .isSelected();
      m_ExportSegmentedTeeth   =   m_CheckExportSegmentedTeeth   .isSelected();
      m_BurnOffSegmentedTooth  =   m_CheckBurnOffSegmentedTeeth  .isSelected();
      m_ExportAnnotations      =   m_CheckExportAnnotations      .isSelected();
      m_ExportProface          =   m_CheckExportProface          .isSelected();
      m_ExportProfaceObj       =   m_CheckExportProfaceObj       .isSelected();

      // Original checked, not cropped and resolution index 0 give true; picking the 1/2 resolution
      // or checking "cropped" gives false.
      boolean allowOverlay      =   m_ExportOriginal && !m_ExportCropped && m_ResolutionIndex == 0;
      // Without a licence for 3 or 4, the nerve and IO-scan boxes are not touched here and keep
      // the disabled state from create_GUI.
      if(m_Module.m_App.isModuleOrFeatureLicensed(3) ||
         m_Module.m_App.isModuleOrFeatureLicensed(4))
      {
        m_CheckExportNervesAndImplants.setEnabled(allowOverlay);
        if (allowOverlay == false)
          m_CheckExportNervesAndImplants.setSelected(false);
        else
          m_CheckExportNervesAndImplants.setSelected(m_ExportImplantsAndNerves);
        // IO scans additionally need a destination other than new image.
        if (m_Module.checkIOScans())
        {
          m_CheckExportIOScan.setEnabled(allowOverlay && !m_ExportAsNewImage);
          if ((allowOverlay == true) && !m_ExportAsNewImage)
            m_CheckExportIOScan.setSelected(m_ExportIoScan);
          else
            m_CheckExportIOScan.setSelected(false);
        } else
        {
          m_CheckExportIOScan.setEnabled(false);
          m_ExportIoScan = m_CheckExportIOScan.isSelected();
          m_CheckExportIOScan.setSelected(false);
        }
      }
      // The burn-off box follows allowOverlay alone, while the include box also excludes the
      // new-image destination.
      if (m_Module.checkSegmentedTeeth())
      {
        m_CheckExportSegmentedTeeth.setEnabled(allowOverlay && !m_ExportAsNewImage);
        m_CheckBurnOffSegmentedTeeth.setEnabled(allowOverlay);
        if ((allowOverlay == true) && !m_ExportAsNewImage)
          m_CheckExportSegmentedTeeth.setSelected(m_ExportSegmentedTeeth);
        else
          m_CheckExportSegmentedTeeth.setSelected(false);
      } else
      {
        m_CheckExportSegmentedTeeth.setEnabled(false);
        m_CheckBurnOffSegmentedTeeth.setEnabled(false);
        m_ExportSegmentedTeeth = m_CheckExportSegmentedTeeth.isSelected();
        m_CheckExportSegmentedTeeth.setSelected(false);
      }

      // Annotations depend only on allowOverlay, not on the destination.
      m_CheckExportAnnotations.setEnabled(allowOverlay);
      if (allowOverlay == false)
        m_CheckExportAnnotations.setSelected(false);
      else
        m_CheckExportAnnotations.setSelected(m_ExportAnnotations);

      // The proface boxes are offered only when the module reports an overlay list, and never for
      // a new image.
      if (m_Module.checkOverlayList())
      {
        m_CheckExportProface.setEnabled(allowOverlay && !m_ExportAsNewImage);
        m_CheckExportProfaceObj.setEnabled(allowOverlay && !m_ExportAsNewImage);
        if ((allowOverlay == true) && !m_ExportAsNewImage)
        {
          m_CheckExportProface.setSelected(m_ExportProface);
          m_CheckExportProfaceObj.setSelected(m_ExportProfaceObj);
        } else
            {
              m_CheckExportProface.setSelected(false);
              m_CheckExportProfaceObj.setSelected(false);
            }
      } else
         {
           m_CheckExportProface.setEnabled(false);
           m_ExportProface = m_CheckExportProface.isSelected();
           m_CheckExportProface.setSelected(false);
           m_CheckExportProfaceObj.setEnabled(false);
           m_ExportProfaceObj = m_CheckExportProfaceObj.isSelected();
           m_CheckExportProfaceObj.setSelected(false);

        }
    } else
      {
        // Each box's selection is recorded in its static before the box is cleared, so getters
        // read right afterwards still report the previous choice.
        m_CheckExportNervesAndImplants    .setEnabled(false);
        m_ExportImplantsAndNerves         = m_CheckExportNervesAndImplants.isSelected();
        m_CheckExportNervesAndImplants    .setSelected(false);
        m_CheckExportIOScan               .setEnabled(false);
        m_ExportIoScan                    = m_CheckExportIOScan.isSelected();
        m_CheckExportIOScan               .setSelected(false);
        m_CheckExportSegmentedTeeth       .setEnabled(false);
        m_ExportSegmentedTeeth            = m_CheckExportSegmentedTeeth.isSelected();
        m_CheckExportSegmentedTeeth       .setSelected(false);
        m_CheckBurnOffSegmentedTeeth      .setEnabled(false);
        m_CheckBurnOffSegmentedTeeth      .setSelected(false);
        m_CheckExportAnnotations          .setEnabled( false );
        m_ExportAnnotations               = m_CheckExportAnnotations.isSelected();
        m_CheckExportAnnotations          .setSelected(false);
        m_CheckExportProface              .setEnabled(false);
        m_ExportProface                   = m_CheckExportProface.isSelected();
        m_CheckExportProface              .setSelected(false);
        m_CheckExportProfaceObj           .setEnabled(false);
        m_ExportProfaceObj                = m_CheckExportProfaceObj.isSelected();
        m_CheckExportProfaceObj           .setSelected(false);
      }
  }
  // ---------------------------------------------------------------------------
  @Override
  protected int   getHelpCode(){ return 521; }
  // ---------------------------------------------------------------------------
  @Override
  protected void  onOK()
  {
    // Any failed check returns without dispose, so the dialog stays open for correction; only a
    // full pass copies the widget states into the statics and closes.
    String extension= null;
    // The type is refreshed from the buttons because the format listeners do not update
    // m_ExportType.
    m_ExportType= UITools.getSelectedRadioButton(m_ExportTypeButtons);

     // CD export of the enhanced format is refused without a burner.
     if (m_ExportType == TYPE_DICOM_ENH_CT && m_RadioExportToCD.isSelected() && !RxBurner.isBurnerAvailable( )) {
        JOptionPane.showMessageDialog( this, ResImg.MSG_BURN_NOT_SUPPORTED, getTitle(), JOptionPane.WARNING_MESSAGE );
        return;
      }
    // In cloud mode the hidden fields are ignored, so the folder and name must come from the
    // settings, an earlier dialog or setFolder and setFileName.
    if (!m_bDDXCloud)
    {
      m_Folder    = m_FolderField.getText();
      m_FileName  = m_NameField  .getText();
    }
    // no folder and filename needed for CD-ROM or new image
    boolean    needFolderAndName= !m_RadioExportToCD.isSelected() && !m_RadioExportAsNewImage.isSelected();

    // Folder and ISO export both need a folder and a name; CD and new image skip this check.
    if (needFolderAndName)
    {
      if ((m_Folder==null) || (m_Folder.length()==0))
      {
        JOptionPane.showMessageDialog( this, ResImg3D.MSG_SPECIFY_FOLDER, getTitle(), JOptionPane.WARNING_MESSAGE );
        return;
      }
      if ((m_FileName==null) || (m_FileName.length()==0))
      {
        JOptionPane.showMessageDialog( this, ResImg.MSG_FILENAME_REQUIRED, getTitle(), JOptionPane.WARNING_MESSAGE );
        return;
      }
    }

    // Only the CD destination reaches this default in practice, since ISO export already returned
    // above on an empty name.
    if (( m_RadioExportISOImage.isSelected()  || m_RadioExportToCD.isSelected() ) && ((m_FileName==null) || (m_FileName.length()==0)))
       m_FileName = "image";

    // Any destination other than ISO gets ".dcm".
    if (m_RadioExportISOImage.isSelected())
      extension = ".ISO";
    else
      extension = ".dcm";

    if (needFolderAndName)
    {
      // Folder "D:\out" and name "scan" give "D:\out" plus the separator plus "scan.dcm". A name
      // "scan.DCM" passes the lower-cased ".dcm" test and is kept as it is.
      m_Path= m_Folder + FileTools.getFileSeparator() + m_FileName;
      if (!m_Path.toLowerCase().endsWith( extension ))
        m_Path+= extension;

      // An existing file needs an explicit Yes; No or closing the prompt keeps the dialog open.
      if (new File( m_Path ).exists() && JOptionPane.showConfirmDialog( this, RxText.Q_FILE_EXISTS_OVERWRITE+"\n\n"+m_Path, getTitle(), JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)
        return;
    }
    // Saved only after validation, so the next dialog reopens with these choices and the getters
    // report them.
    m_ResolutionIndex   = m_ComboResolution.getSelectedIndex();
    m_BitDepthIndex     = m_ComboBitDepth.getSelectedIndex();
    m_ExportOriginal    = m_CheckExportOriginal.isSelected();
    m_ExportCropped     = m_CheckExportCropped.isSelected();
    m_ExportCompressed  = m_CheckExportCompressed.isSelected();
    m_Anonymize         = m_CheckAnonymize.isSelected();
    m_BurnNervesAndImplants = m_CheckBurnNervesAndImplants.isSelected();
    m_ExportImplantsAndNerves = m_CheckExportNervesAndImplants.isSelected();
    m_ExportAnnotations = m_CheckExportAnnotations.isSelected();
    m_ExportProface     = m_CheckExportProface.isSelected();
    m_ExportProfaceObj  = m_CheckExportProfaceObj.isSelected();
    m_ExportIoScan      = m_CheckExportIOScan.isSelected();
    m_ExportSegmentedTeeth = m_CheckExportSegmentedTeeth.isSelected();
    m_BurnOffSegmentedTooth = m_CheckBurnOffSegmentedTeeth.isSelected();
    m_ExportToFile      = m_RadioExportFile.isSelected();
    m_ExportToCD        = m_RadioExportToCD.isSelected();
    m_ExportAsNewImage  = m_RadioExportAsNewImage.isSelected();
    m_ExportToISOImage  = m_RadioExportISOImage.isSelected();
    m_ExportWithViewer  = m_CheckExportWithViewer.isSelected();

    m_ExportWithAutolaunch=m_CheckExportAutoLaunch.isSelected();
    // Stores the language as its abbreviation, which create_GUI matches the next time.
    m_ExportLanguage=  ((ClientLanguage)m_ComboLanguage.getSelectedItem()).getAbbreviation();
    // OBJ proface with the viewer but without the other proface export asks for confirmation.
    // Cancel returns with the statics already updated and the dialog still open.
    if (m_ExportProfaceObj && m_ExportWithViewer && !m_ExportProface)
    {
      if ((JOptionPane.showConfirmDialog( this, ResImg3D.L_EXP_OBJWARNING, getTitle(), JOptionPane.OK_CANCEL_OPTION ))==JOptionPane.CANCEL_OPTION)
       return;
    }
    dispose();
  }

  // ---------------------------------------------------------------------------
  @Override
  protected void onCancel()
  {
    // Records the widget states so the next dialog reopens as the user left it, even though
    // nothing is exported; m_Folder, m_FileName and m_Path keep their previous values.
    m_ResolutionIndex = m_ComboResolution.getSelectedIndex();
    m_BitDepthIndex   = m_ComboBitDepth.getSelectedIndex();
    m_ExportOriginal  = m_CheckExportOriginal.isSelected();
    m_ExportCropped   = m_CheckExportCropped.isSelected();
    m_Anonymize       = m_CheckAnonymize.isSelected();
    m_BurnNervesAndImplants = m_CheckBurnNervesAndImplants.isSelected();
    m_ExportImplantsAndNerves = m_CheckExportNervesAndImplants.isSelected();
    m_ExportAnnotations = m_CheckExportAnnotations.isSelected();
    m_ExportProface   =  m_CheckExportProface.isSelected();
    m_ExportProfaceObj = m_CheckExportProfaceObj.isSelected();
    m_ExportIoScan    = m_CheckExportIOScan.isSelected();
    m_ExportSegmentedTeeth = m_CheckExportSegmentedTeeth.isSelected();
    m_ExportToFile      = m_RadioExportFile.isSelected();
    m_ExportToCD        = m_RadioExportToCD.isSelected();
    m_ExportAsNewImage  = m_RadioExportAsNewImage.isSelected();
    m_ExportToISOImage  = m_RadioExportISOImage.isSelected();
    m_ExportWithViewer  = m_CheckExportWithViewer.isSelected();
    m_ExportWithAutolaunch= m_CheckExportAutoLaunch.isSelected();
    m_ExportLanguage      = ((ClientLanguage)m_ComboLanguage.getSelectedItem()).getAbbreviation();
    dispose();
  }
  // ---------------------------------------------------------------------------
  private void selectFolder()
  {
    // The chooser runs under the system look and feel, and the application look and feel is set
    // back right after it closes, whatever the result.
    UITools.setSystemLookAndFeel();
    File folder=null;
    String initDir= m_FolderField.getText();
    // Starts from the folder field's text; an empty field passes null, so JFileChooser opens the
    // user's default directory.
    if (initDir != null && initDir.length()>0)
        folder= new File( initDir );

    JFileChooser chooser= new JFileChooser( folder );
                 chooser.setDialogType(JFileChooser.SAVE_DIALOG);
                 chooser.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
                 chooser.setDialogTitle(ResImg.T_CHOOSE_EXPORT_FOLDER);
                 chooser.setApproveButtonText("OK");

    int result= chooser.showSaveDialog( this );
    UITools.setRomexisLookAndFeel();
    if (result == JFileChooser.APPROVE_OPTION)
    {
      folder= chooser.getSelectedFile();
      // A typed path that is missing or is not a directory falls back to the chooser's current
      // directory. Cancel leaves the field unchanged.
      if ((!folder.exists()) || (!folder.isDirectory()))
      {
        folder=chooser.getCurrentDirectory();
      }
      String path= folder.getAbsolutePath();
      m_FolderField.setText( path );
    }
  }
  //----------------------------------------------------------------------------------------------------------------------------------

}
