/*
 * Shows a dialog of rendering presets as thumbnail cells; selecting a cell passes that preset to
 * setPreset, which pushes its values into the image controller, the UI and the renderer panel.
 * Every instance shares the static presets vector. It is loaded from system files by readPresets,
 * or built from eight built-in definitions when nothing loads. Adding a preset snapshots the
 * current rendering state and panel image, and deleting removes a non-built-in one. Both then
 * rebuild the list and write the whole collection back through updatePresets, as one XML file plus
 * one PNG per list position. A context menu stores the selected index as the default preset.
 */
package torrotor.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.FileTools;
import ralradex.typesg.LocalSetting;

import sellemex.tools.BeanXmlCheck;
import sellemex.tools.Lut;

public class RendOptions extends RxDialog
{
    /**
     * The three collaborators that setPreset receives each time the list selection changes.
     */
    RendererPanelRT m_Panel ;
    ImageController m_ImageController;
    AbstractUI m_UI;
    
    /**
     * Replaced by resetList after every add or delete, so renderer and listeners are attached
     * again to each new instance.
     */
    JList presetList;
    JScrollPane sp;
    /**
     * Width of the vertical scroll bar; it is subtracted from the scroll pane width to size the
     * cells.
     */
    int sbw;
    /**
     * Font size; it is added to the cell height to leave a caption band under each thumbnail.
     */
    int fh;
    /**
     * Fixed 110x320 size of the scroll pane; the cell width is derived from its width.
     */
    Dimension d;
    
    IRxApplication m_App;
    
    /**
     * Static, so the loaded or built-in presets survive between dialog instances and are reachable
     * through getPresets and getDefaultPreset without a dialog. The same vector object is shown by
     * the list and persisted by updatePresets.
     */
    static Vector<RendPreset> presets = new Vector<RendPreset>();
   
    
    /**
     * Index into presets, not a preset object. The cell renderer compares it with each cell index
     * to draw the default frame, and getDefaultPreset bounds-checks it against the vector size.
     */
    public static int m_DefaultPreset = 2;
    
    
    
    public RendOptions(IRxApplication app, RendererPanelRT panel,ImageController imagecontroller,AbstractUI ui)
    {
        super(app.getMainFrame(),ResImg3D.L_RENDERING_OPT,false,true,true);
        m_Panel = panel;
        m_ImageController = imagecontroller;
        m_UI = ui;
        m_App = app;
        
        
        JPanel dummypanel  = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        dummypanel.setOpaque(false);
        dummypanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        // Parallel to preset_icons and to the cases of getBuildInPreset: entry i names built-in
        // preset i, so all three must stay in the same order and hold at least eight entries.
        String [] preset_names = new String[]{ResImg3D.L_REND_MODE_MIP,ResImg3D.L_REND_MODE_XRAY,
                                ResImg3D.L_REND_MODE_XRAY_SHADED,ResImg3D.L_REND_MODE_COMBO,
                                ResImg3D.L_REND_MODE_SHINY,ResImg3D.L_REND_MODE_SURFACE,
                                ResImg3D.L_REND_MODE_BW_XRAY,ResImg3D.L_REND_MODE_SOFT_TISSUE};       
        
        String [] preset_icons = new String[]{"i_rend_preset_0.png","i_rend_preset_1.png","i_rend_preset_2.png","i_rend_preset_3.png","i_rend_preset_4.png","i_rend_preset_5.png","i_rend_preset_6.png","i_rend_preset_7.png"};
        
        // Reads stored presets only while the shared vector is empty, so later dialogs reuse what
        // an earlier one loaded. readPresets assigns the static field itself.
        if((presets==null) || (presets.size()<1))
            readPresets(m_App);

        System.out.println("RendOptions:read:"+presets.size()+" presets");
        
        // Falls back to the built-in set when storage supplied no presets, so the list is never
        // empty.
        if(presets.isEmpty())
        	presets = getBuildInPresets(preset_names,preset_icons);
        
        
        // The list reads the vector directly but is not told about later changes, which is why
        // resetList builds a new list after each add or delete.
        presetList = new JList(presets);
        sp = new JScrollPane(presetList);
        sp.setVerticalScrollBarPolicy(	    		JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        sp.setHorizontalScrollBarPolicy(	    	JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        presetList.setOpaque(false);
        
        m_OutermostPanel.add(sp);
        
        sp.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        sp.getViewport().setBorder(null);
        
        d = new Dimension(110,320);
        
        sp.setMinimumSize(d);
        sp.setPreferredSize(d);
        sp.setMaximumSize(d);
        sp.setSize(d);
        
        sp.setAlignmentX(Component.LEFT_ALIGNMENT);
        sp.setAlignmentY(Component.TOP_ALIGNMENT);
        
        sp.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack",Boolean.TRUE);

        // sbw and fh must be set before addListRendererAndSelectionListener runs, because the
        // fixed cell size is computed from them.
        sbw = sp.getVerticalScrollBar().getPreferredSize().width;
        fh = RomexisLookAndFeel.getFont().getSize();
        
        sp.getVerticalScrollBar().setBlockIncrement(presetList.getFixedCellHeight()/3);
        
        // Installs the thumbnail renderer, the selection listener that applies presets, and the
        // context menu for choosing the default.
        addListRendererAndSelectionListener();
        
        
        
        JPanel addremovepanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        addremovepanel.setOpaque(false);
        
        JButton add_button = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_ADD);add_button.setOpaque(false);
        PanelFactory.createRoundShadedBorder(add_button);
        JButton del_button = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_DEL);del_button.setOpaque(false);
        PanelFactory.createRoundShadedBorder(del_button);
        add_button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        del_button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        
        addremovepanel.add(Box.createHorizontalGlue());
        addremovepanel.add(add_button);
        addremovepanel.add(Box.createHorizontalStrut(4));
        addremovepanel.add(del_button);
        addremovepanel.add(Box.createHorizontalGlue());
       
       
        m_OutermostPanel.add(Box.createVerticalStrut(4));
        m_OutermostPanel.add(addremovepanel);
        m_OutermostPanel.add(Box.createVerticalStrut(8));
        
        
        add_button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent arg0)
            {
                onAddPreset();
            }
        });
        
        del_button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent arg0)
            {
                onDeletePreset();
            }
        });
        
        // Keeps the delete button at its minimum width but makes it ten pixels taller than its
        // font size.
        del_button.setPreferredSize(new Dimension(del_button.getMinimumSize().width,del_button.getFont().getSize()+10));
        
        Border border1 =BorderFactory.createLineBorder(Color.BLACK,1);
        Border border2 =BorderFactory.createLineBorder(UITools.DEFAULT_BACKGROUND_COLOR,1);

        
        // Sizes the dialog to the fixed scroll pane plus the button row.
        pack();
    }

    /**
     * Sets a fixed cell size so the list need not measure each cell. The width is d.width minus
     * the scroll bar, and the height adds the font size for the caption. Example: with sbw 17 and
     * fh 12, cells are 93 wide and 105 high.
     */
    private void addListRendererAndSelectionListener()
    {
        presetList.setFixedCellWidth(d.width-sbw);
        presetList.setFixedCellHeight(d.width-sbw+fh);

        DefaultListCellRenderer plcr = new DefaultListCellRenderer()
        {
            // One composed thumbnail per preset. It is drawn once, on the first paint, with frame
            // and caption, and later paints only blit it and add the selection frames. Each
            // renderer has its own cache, so a rebuilt list starts empty.
            Hashtable<RendPreset,BufferedImage> imagecache = new Hashtable<RendPreset,BufferedImage>();

            @Override
            public Component getListCellRendererComponent(JList list,
                                                          Object value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus)
            {
                Component c = super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
                
                if(value instanceof RendPreset)
                {
                    final RendPreset rp = (RendPreset)value;
                    final boolean selected = isSelected;
                    // Compares the list position with the static default index, so the highlight
                    // follows the position, not the preset object.
                    final boolean defaultpreset =  index==m_DefaultPreset;
                   
                    JPanel panel = new JPanel()
                    {
                              @Override
                         public void paint(Graphics g)
                         {
                             // Subtracts the scroll bar width a second time from the cell width,
                             // so the drawing area is narrower than the cell. Example: cell width
                             // 93 and sbw 17 give 76 wide and 88 high.
                             final int fixedwidth = presetList.getFixedCellWidth()-sbw;
                             final int fixedheight = fixedwidth+fh;
                             
                             BufferedImage bi = imagecache.get(rp);
                            
                             if(bi==null)
                             {
                                 // Sized from the panel at its first paint and then reused, so
                                 // later changes to the cell size do not redraw cached thumbnails.
                                 bi = new BufferedImage(this.getWidth(),this.getHeight(),BufferedImage.TYPE_INT_ARGB);
                                 imagecache.put(rp, bi);
                                 
                                 Graphics g2 = bi.createGraphics();
                                 ((Graphics2D)g2).setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                                 ((Graphics2D)g2).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                                 ((Graphics2D)g2).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RomexisLookAndFeel.getTextAntialias());

                                 
                                 g2.setColor(Color.BLACK);
                                 // Black rounded background inset by 5 pixels; its height leaves
                                 // out the fh caption band at the bottom.
                                 g2.fillRoundRect(5,5,fixedwidth-5-1, fixedheight-fh-5-1, 16, 16);
                                 // Scales the preset image into the box regardless of its own
                                 // size, so non-square images are stretched.
                                 g2.drawImage(rp.bi,2,2,fixedwidth-5-4,fixedheight-5-4-fh,null);
                                 
                                 g2.setColor(Color.DARK_GRAY);
                                 ((Graphics2D)g2).setStroke(new BasicStroke(3));
                                 g2.drawRoundRect(1,1,fixedwidth-5-2, fixedheight-fh-5-2, 10, 10);
                                               
                                 g2.setColor(Color.WHITE);
                                 g2.setFont( RomexisLookAndFeel.getFont().deriveFont((float)  (RomexisLookAndFeel.getFontSize() - 1)) );

                                 FontMetrics fm = ((Graphics2D)g2).getFontMetrics();
                                 Rectangle2D r = fm.getStringBounds(rp.m_Name,g2);
                                 
                                 // Centres the caption within fixedwidth minus 5. Example: 76 wide
                                 // and text 41 wide give (76-5-41)/2 = 15. The baseline sits at
                                 // fixedheight, the bottom of the caption band.
                                 int hs = (int)((fixedwidth-5-r.getWidth())/2);
                                 g2.drawString(rp.m_Name,hs, fixedheight);
                             }
                               
                             // The selection frames are drawn over the cached image, not into it,
                             // so changing the selection never invalidates the cache.
                             g.drawImage(bi,0,0,null);
                             
                             // An unselected default cell gets a blue frame. A selected cell gets
                             // a white frame if it is the default and a light gray one otherwise.
                             if(!selected && defaultpreset)
                             {
                                 ((Graphics2D)g).setStroke(new BasicStroke(3));
                                 g.setColor(LAFConstants.TAB_BLUE);
                                 g.drawRoundRect(1,1,fixedwidth-5-2, fixedheight-fh-5-2, 10, 10);
                             }
                             
                             if(selected)
                             {
                                 ((Graphics2D)g).setStroke(new BasicStroke(3));
                                 g.setColor(defaultpreset ? Color.WHITE : Color.LIGHT_GRAY);
                                 g.drawRoundRect(1,1,fixedwidth-5-2, fixedheight-fh-5-2, 10, 10);
                             }
                             
         
                         }
                    };
                    
                    // Uses the scroll bar's actual width, which is 0 before the scroll pane is
                    // laid out, so early cells may come out a scroll bar width wider.
                    final int width = sp.getPreferredSize().width - sp.getVerticalScrollBar().getWidth();
                    final int height = width+fh;
                    final Dimension d = new Dimension(width, height);
                    panel.setSize(d);
                    panel.setMinimumSize(d);
                    panel.setPreferredSize(d);
                    panel.setMaximumSize(d);

                    return panel;
                }
                // Values that are not presets keep the plain label from the default renderer.
                return c;
            }
        };
        
        presetList.setCellRenderer(plcr);
        
        presetList.addListSelectionListener(new ListSelectionListener()
        {
            // Applies the preset as soon as the selection changes. No separate apply step exists,
            // and OK and Cancel only close the dialog.
            public void valueChanged(ListSelectionEvent arg0)
            {
                Object obj = presetList.getSelectedValue();
                if(obj!=null)
                    if(obj instanceof RendPreset)
                    {
                        RendPreset rp  = ((RendPreset)obj);
                        
                        setPreset(m_UI,m_ImageController,m_Panel,rp);
                    }
            }
        });
        
        presetList.addMouseListener(new MouseAdapter()
        {
            // Checked on click, press and release because platforms differ in which of these mouse
            // events reports isPopupTrigger.
            public void mouseClicked(final MouseEvent e)
            {
                if(e.isPopupTrigger())
                    popup(e);
            }

             public void mousePressed(final MouseEvent e)
            {
                 if(e.isPopupTrigger())
                    popup(e);
            }

            public void mouseReleased(final MouseEvent e)
            {
                if(e.isPopupTrigger())
                    popup(e);
            }
                
            private void popup(final MouseEvent e)
            {
              // The menu acts on the current selection, not on the item under the mouse, and no
              // menu opens when nothing is selected.
              final  Object o = presetList.getSelectedValue();
              
              if(o!=null && (o instanceof RendPreset))
              {
                  JPopupMenu pm = new JPopupMenu();
                  JMenuItem jmi = new JMenuItem(ResImg3D.L_SET_AS_DEFAULT_PRESET);
                  
                  jmi.addActionListener(new ActionListener()
                  {
                      public void actionPerformed(ActionEvent arg0)
                      {
                          // Stores the selected index as an integer setting stamped with the
                          // current user's person ID and written for this workstation's device ID.
                          LocalSetting ls = new LocalSetting();
                          ls.setIntValue(presetList.getSelectedIndex());
                          ls.setUpdatedBy(m_App.getCurrentUser().getPersonID());
                          
                          try
                          {
                              DbTools.updateSetting(m_App.getBaseProxy(),m_App.getLocalSettings(),63,m_App.getClientWorkstation().getDeviceID(), ls);
                          }
                          catch(Exception e1)
                          {
                              // A failed save is only printed; the in-memory default below still
                              // changes, so the choice lasts for this session even when storage
                              // refuses it.
                              e1.printStackTrace(System.out);
                          }
                          
                          m_DefaultPreset = presetList.getSelectedIndex();
                      }
                  });
                  pm.add(jmi);
                  
                  pm.show(presetList,e.getX(),e.getY());
              }
                
            }
        });
        
    }       
    /**
     * Builds presets 0 to 7 from getBuildInPreset. With null names, each gets the name Preset_i
     * and no thumbnail is loaded. Otherwise preset_icons is read at the same index and must have
     * at least eight entries. If an icon fails to load, the no-preview icon is used instead.
     */
    public static Vector<RendPreset> getBuildInPresets(String[] preset_names, String[] preset_icons)
    {
        Vector<RendPreset> presets= new Vector<RendPreset>();
        
        
        for (int i = 0; i < 8; i++)
        {
            RendPreset rp = getBuildInPreset(i);
           
            rp.m_Name = (preset_names==null) ? String.format("Preset_%d",i) : preset_names[i];
            if(preset_names!=null)
            {
                BufferedImage bi = null;
                try
                {
                    ImageIcon ic = ResImg3D.loadIcon(preset_icons[i]);
                    // Copies the icon into an ARGB BufferedImage because rp.bi must be a
                    // BufferedImage for the cell renderer and for ImageIO.write in updatePresets.
                    bi = new BufferedImage(ic.getIconWidth(),ic.getIconHeight(),BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = bi.createGraphics();
                    g.drawImage(ic.getImage(), 0, 0,null);
                    g.dispose();
                }
                catch(Exception e)
                {
                    e.printStackTrace(System.out);
                }
              
                if(bi!=null)
                {
                    rp.bi= bi;          
                }
                else
                {
                    ImageIcon ic = ResImg.loadIcon("icon_no_preview.png");

                    rp.bi = new BufferedImage(ic.getIconWidth(),ic.getIconHeight(),BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = rp.bi.createGraphics();
                    g.drawImage(ic.getImage(), 0, 0,null);
                    g.dispose();
                }
            }
            presets.add(rp);
        }
        return presets;
    }
    
    /**
     * Sets only the fields each case lists; every other field keeps what a new RendPreset holds. A
     * number outside 0 to 7 returns an unmodified new RendPreset. Case 6 reuses mode 1 and case 7
     * reuses mode 2 with different values and a colour map.
     */
    public static RendPreset getBuildInPreset(int preset)
    {
        RendPreset rp = new RendPreset();
        
        switch(preset)
        {   
            case 0: //MIP
            {
                rp.mode=0;
                rp.transparency = 0;
                rp.threshold = 50;
                rp.gamma = 0.65;
                rp.brightness=1800;
                rp.contrast=3500;
                break;
            }
            case 1: //X-Ray
            {
                rp.mode=1;
                rp.transparency = 4;
                rp.threshold = 1100;
                rp.brightness=2050;
                rp.contrast=2000;
                break;               
            }
            case 2: //X-Ray shaded
            {
                rp.mode=2;
                rp.transparency = 2;
                rp.smoothing=true;
                rp.brightness=2200;
                rp.contrast=2000;
                break;           
            }
            case 3: //Combo
            {
                rp.mode=3;
                rp.transparency = 1;
                rp.threshold = 1500;
                rp.brightness=2500;
                break;              
            }
            case 4: //Shiny
            {
                rp.mode=4;
                rp.transparency=1;
                rp.threshold=1500;
                rp.brightness=2500;
                break;            
            }
            case 5: //Surface
            {
                rp.mode=5;
                rp.transparency=0;
                rp.threshold=1500;
                rp.brightness=2500;
                break;         
            }
            case 6: //BW xray
            {
                rp.mode=1;
                rp.transparency=5;
                rp.gamma = 0.85;
                rp.threshold = 1100;
                rp.brightness=2050;
                rp.contrast=2000;
                
                // Four pseudo-colour control points at x 0, 0.2, 0.5 and 1, all with y 10, paired
                // by index with the four colours below. setPreset turns these pairs into a
                // 256-entry lookup table.
                rp.pointArray = new Point2D.Double[]{new Point2D.Double(0,10),new Point2D.Double(0.2,10),new Point2D.Double(0.5,10),new Point2D.Double(1,10)};
                rp.colorArray =  new Color[]{new Color(0.0f,0.0f,0.0f),new Color(0.33f,0.33f,0.33f),new Color(0.66f,0.66f,0.66f),new Color(1.0f,1.0f,1.0f)};
                break;          
            }
            case 7: //Soft tissue
            {
                rp.mode=2;
                rp.transparency=2;
                rp.gamma=0.9;
                rp.threshold=250;
                rp.brightness=1100;
                rp.contrast=1800;
                rp.smoothing=true;
                
                // Same layout as case 6, but the last point is at x 0.8 instead of 1 and the
                // colours run from dark red through brown to near white.
                rp.pointArray = new Point2D.Double[]{new Point2D.Double(0,10),new Point2D.Double(0.2,10),new Point2D.Double(0.5,10),new Point2D.Double(0.8,10)};
                rp.colorArray =  new Color[]{new Color(20,0,0),new Color(136,52,38),new Color(186,167,103),new Color(255,255,250)};

                
                break;
            }
        }
        return rp;
    }
    /**
     * Applies a preset in a fixed order. The settings combo is reset to index 0, the controller
     * gets brightness, contrast, gamma, threshold and transparency for index 0, and smoothing goes
     * to the UI. The colour map follows, then the mode, then the UI refresh, with rpanel.update
     * last so the render sees every new value. Presets without colours leave the current lookup
     * table and pseudo settings untouched.
     */
    public static void setPreset(AbstractUI ui,
                                 ImageController ic,
                                 RendererPanelRT rpanel,
                                 RendPreset rp)
    {
        
       
        ui.setRendSettingsComboIndex(0);
                      
        ic.setRendBrightness(rp.brightness);
        ic.setRendContrast(rp.contrast);
        ic.setRendGamma(rp.gamma);
        ic.setRendThreshold(0,rp.threshold);
        ic.setRendTransparency(0,rp.transparency);
        ui.setRendSmoothing(rp.smoothing);
        
        int [] lut=new int[256];
        if(rp.colorArray!=null)
        {
            // The colours and points are copied to the image only when one is loaded, while the
            // renderer's lookup table below is set even without an image.
            if(ic.imageAvailable())
                ic.getCImage().setPseudoColors(rp.colorArray);
        }
        
        if(rp.pointArray!=null)
        {
            if(ic.imageAvailable())
                ic.getCImage().setPseudoPoints(rp.pointArray);
        }
        
        
        if(rp.colorArray!=null)
        {
            // Fills all 256 lut entries from the point and colour pairs, which is why a preset
            // that carries colours also needs its points.
            Lut.calculatePseudoLUT(lut, rp.pointArray, rp.colorArray);
            rpanel.setColorLookupTable(lut);
        }
        ic.setRendMode(rp.mode);

        ui.updateRendValues();
        ui.updateRendSliderValues();
        
        rpanel.update();
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCancel()
    {
        dispose();

    }
    /**
     * Built-in presets are refused with a message. Any other selected preset is removed from the
     * shared vector, the list is rebuilt, and the whole collection is saved again, so stored PNG
     * indices are renumbered to match the new positions.
     */
    public void onDeletePreset()
    {
        Object obj = presetList.getSelectedValue();
        if(obj!=null)
        {
            if(obj instanceof RendPreset)
            {
                RendPreset rp  = ((RendPreset)obj);
                
               if(rp.builtin)
               {
                   JOptionPane.showMessageDialog(this, null, ResImg3D.E_DELETE_BUILTIN_PRESET, JOptionPane.INFORMATION_MESSAGE);
                   return;
               }
               else
               {
                   presets.remove(rp);
                   resetList();
                    updatePresets(presets);
               }
            }
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onOK()
    {
        // Closes without further action, since selected presets were already applied.
        dispose();

    }
    /**
     * showInputDialog returns null on Cancel, so nothing is added then. An empty name is accepted.
     * The thumbnail is the renderer's current image cropped to a square from the top-left corner:
     * 800x600 becomes 600x600.
     */
    public void onAddPreset()
    {
        Object[] possibilities = null;
        
        String s = new String();
        
        Object obj = JOptionPane.showInputDialog(
                                                 null,
                                                 ResImg3D.L_ENTER_NAME_FOR_PRESET,
                                                 ResImg3D.L_ADD_NEW_PRESET,
                                                 JOptionPane.QUESTION_MESSAGE,
                                                 null,
                                                 possibilities,
                                                 s);

        if(obj!=null)
        {
            RendPreset rp = new RendPreset();
            rp.m_Name = (String)obj;
            BufferedImage bi = m_Panel.getImage(false);
            if(bi.getWidth()!=bi.getHeight())
            {
                int t = bi.getWidth();
                if(bi.getHeight()<t)
                    t=bi.getHeight();
                
                bi = bi.getSubimage(0,0,t,t);
            }
            
            
            rp.bi =bi ;
            rp.mode = m_ImageController.getRendMode(); 
            rp.brightness = m_ImageController.getRendBrightness();
            rp.contrast = m_ImageController.getRendContrast();
            rp.gamma = m_ImageController.getRendGamma();
            rp.threshold = m_ImageController.getRendThreshold(0);
            rp.transparency = m_ImageController.getRendTransparency(0);
            rp.builtin= false;
            
            // The colour map is copied from the controller's image. The points are also reduced to
            // their x values below, because readPresets rebuilds pointArray from points alone.
            rp.pointArray = m_ImageController.getCImage().getPseudoPoints();
            rp.colorArray = m_ImageController.getCImage().getPseudoColors();
            
            
            if(rp.pointArray!=null)
            {
                // Only x coordinates are kept, because readPresets recreates every point as (x,
                // 10). Example: points at (0,10) and (0.5,10) are stored as {0, 0.5}.
                rp.points = new double[rp.pointArray.length];
                    
                int i = 0;
                for(Point2D p : rp.pointArray)
                    rp.points[i++] = p.getX();
                    
            }
            presets.add(rp);
            resetList();
            updatePresets(presets);
        }
    }

    /**
     * Builds a new list over the same vector, because the existing list is not notified of
     * changes, and attaches renderer and listeners again. The scroll to the bottom is deferred so
     * that layout has computed the new preferred height, leaving the newest preset in view.
     */
    private void resetList()
    {
        presetList = new JList(presets);
        sp.getViewport().setView(presetList);
        sp.getViewport().setOpaque(false);
        presetList.setOpaque(false);
        addListRendererAndSelectionListener();

      
        
       SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                sp.getViewport().setViewPosition(new Point(0,presetList.getPreferredSize().height));
            }
        });
       
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected int getHelpCode()
    {
        // Returns 0, the only value given for this dialog's help.
        return 0;
    }
    static public Vector<RendPreset> getPresets()
    {
        return presets;
    }
    /**
     * Returns null when no presets are loaded or the stored default index is at or beyond the
     * vector size, for example after presets were deleted.
     */
    static public RendPreset getDefaultPreset()
    {
        if(presets!=null)
            if(m_DefaultPreset<presets.size())
                return presets.get(m_DefaultPreset);
        
        return null;
    }
    
    /**
     * Fetches the XML collection from system files. Any failure to fetch or decode is swallowed
     * and yields an empty vector. Decoding runs only when BeanXmlCheck.isAllowed accepts the data
     * for the listed classes. Each preset at position i then gets its thumbnail from
     * rend_preset_i.png. The result is stored in the static field even when empty, which lets the
     * constructor fall back to the built-ins.
     */
    public static Vector<RendPreset> readPresets(IRxApplication app)
    {
        Vector<RendPreset> presets = new Vector<RendPreset>();
        
        XMLDecoder dec = null;
        InputStream is = null;
        
        byte [] data =null;
        try
        {
            data = app.getBaseProxy().getSysFile("rend_presets/rend_presets.xml");
        }
        catch(Exception e)
        {
            
        }
        
        if(data!=null && BeanXmlCheck.isAllowed(data, Vector.class, RendPreset.class, Color.class, Point2D.Double.class,
                String.class, double.class, int.class, float.class, boolean.class))
        {
            try
            {
                is = new ByteArrayInputStream(data);
                dec = new XMLDecoder(new BufferedInputStream(is));
                Object o = dec.readObject();
                // The decoded object is cast without checking its element type; a mismatch would
                // only surface later, when elements are used as RendPreset.
                presets = (Vector<RendPreset>)o;
                
                dec.close();
            }
             catch(Exception e)
            {
                 
            }
        }
        int i = 0;
        for( RendPreset rp : presets)
        {
            data = null;
            try
            {
               // Images are paired with presets by position only, matching the numbering that
               // updatePresets writes.
               data  = app.getBaseProxy().getSysFile("rend_presets/rend_preset_"+i+".png");
            }
            catch(Exception e)
            {
                
            }
            
            if(data!=null)
            {
                try
                {
                    rp.bi = ImageIO.read(new ByteArrayInputStream(data));
                }
                catch (IOException e)
                {
                  
                }
            } 
            // Rebuilds the control points from the stored x values, each with y 10, the same
            // layout the built-in presets use.
            if(rp.points!=null && rp.points.length>0)
            {
                rp.pointArray = new Point2D[rp.points.length];
                    
                int j = 0;
                for(double p : rp.points)
                    rp.pointArray[j++] = new Point2D.Double(p,10);
                    
            }
            i++;
        }
        RendOptions.presets = presets;
        
        return presets;
    }

    /**
     * Writes the whole collection as XML to a temporary file, uploads it as rend_presets.xml and
     * deletes the file. Then each preset's image is written as PNG to rend_preset_i.png by
     * position. Failures are printed and not raised, so the XML and the images can end up saved
     * partly.
     */
    public void updatePresets(Vector<RendPreset> presets)
    {
        File f =null;
        FileOutputStream fos = null;
        XMLEncoder enc = null;
        
        try
        {
            f = File.createTempFile("rend_presets", "xml");
            fos = new FileOutputStream(f);
            enc = new XMLEncoder(new BufferedOutputStream(fos));
            enc.writeObject(presets);
            enc.close();

        }
        catch (IOException e)
        {
            System.out.println("RendOptions:Unable to save presets:" + e);
        }
        finally
        {
            try
            {
                if (fos != null)
                    fos.close();
            }
            catch (IOException ioe)
            {

            }
        }
        
        try
        {
            byte []data = FileTools.readAsBytes(f);
             m_App.getBaseProxy().saveSysFile("rend_presets/rend_presets.xml", data);
             f.delete();
        }
        catch(Exception e)
        {
            System.out.println("RendOptions:Unable to save presets:" + e);
        }
        
        int i=0;
       
        // The image index i must follow list order so that readPresets pairs each PNG with the
        // same preset.
        for( RendPreset rp : RendOptions.presets)
        {
            try
            {
                BufferedImage bi = rp.bi;
                f = File.createTempFile("rend_preset", "png");
                
                ImageIO.write(bi,"png",f);
                
                byte []data = FileTools.readAsBytes(f);
                 m_App.getBaseProxy().saveSysFile("rend_presets/rend_preset_"+i+".png", data);
                 f.delete();
            }
            catch(Exception e)
            {
                System.out.println("RendOptions:Unable to save presets:" + e);
            }
            i++;
        }
        
    }
}
