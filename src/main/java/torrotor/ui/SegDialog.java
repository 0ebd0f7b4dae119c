/*
 * Shows a noise-filter preview for one slice of the loaded volume and, once confirmed, filters the
 * whole volume in place. The constructor builds a slice viewer. Its scrollbar, strength slider and
 * sharpen and HQ checkboxes all lead to one adjustment listener, which calls filterSlice on the
 * chosen slice and blends the result with the unfiltered copy that filterSlice leaves in
 * orig_slice. onOK starts a background thread that filters slices along three axes in parallel
 * batches and adds a third of each pass into newdata. It may then sharpen, writes the result into
 * the controller's data arrays and can store it as a new image. strength, sharpen_mode, hq_mode,
 * axis and the SimFilter instances live in fields shared by the preview and that thread, so
 * filterSlice sees them as they are at call time.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;

import sellemex.types.CImage;

/**
 * All dialog state sits in package-private fields that the anonymous listeners, the paint override
 * and the filtering threads read and write directly.
 */
public class SegDialog extends RxDialog
{
    /**
     * Unfiltered slice as last rendered by paint through the lookup table; the preview shows it
     * unchanged when strength is 0.
     */
    BufferedImage slice;
    
    /**
     * Filtered preview image. Null tells paint to rebuild and draw the unfiltered slice instead,
     * which is what happens while the scrollbar is being dragged.
     */
    BufferedImage fslice;
    
    /**
     * Created near the end of the constructor; the adjustment listener rewrites its text after
     * every preview filter.
     */
    JLabel estimatedTime;

    @Override
    protected int getHelpCode()
    {
        return 0;
    }

    /**
     * Percentage from 1 to 100, set by the slider, giving the weight of the filtered data against
     * the original when blending, both in the preview and in the final volume.
     */
    int strength = 100;

    /**
     * Nanoseconds spent in SimilarAveFilter since the last settings change; divided by filterTimec
     * it gives the average time per slice behind the estimate.
     */
    long filterTime = 0;
    
    /**
     * Number of timed filter calls summed in filterTime; zero means there is no estimate yet and
     * the label shows 0.
     */
    long filterTimec = 0;
    
    /**
     * Copy of the last slice extracted by filterSlice, taken before filtering and indexed like the
     * filtered buffer, so the preview can blend pixel by pixel.
     */
    short[] orig_slice;
    
    /**
     * When true, filterSlice passes 6 instead of 3 as SimilarAveFilter's eighth argument.
     */
    boolean hq_mode = false;
    
    /**
     * When true, filterSlice sharpens after filtering; onOK saves it, clears it for the per-slice
     * work and sharpens the whole volume afterwards instead.
     */
    boolean sharpen_mode = false;
    
    /**
     * Accumulator with one xs*ys array per z-slice. It starts at zero, receives a third of each
     * axis pass in onOK and is dropped once written back.
     */
    short[][] newdata;
    
    /**
     * Direction filterSlice cuts along: 0 takes a whole z-slice, 1 one row and 2 one column from
     * every z-slice. The preview leaves it at 0; onOK steps it from 0 to 2.
     */
    int axis = 0;
    
    /**
     * Selects the external-program branch of filterSlice; while false, filtering uses SimFilter.
     */
    boolean m_NeatImageMode = false;

    /**
     * Preview filter instance, created on demand and dropped whenever a setting changes so the
     * next preview starts with a new one.
     */
    SimFilter m_SimFilter;

    JFrame m_DialogOwner;

    ImageController m_ImageController;
    
    ActionController m_Controller;

    /**
     * Read by onOK's worker thread to decide whether the filtered volume is also inserted as a new
     * image.
     */
    JRadioButton m_Store;
    
    Img3DModule m_Img3DModule;

    VoxelCubeUI m_VoxelCubeUI;

    /**
     * The controller must already hold the volume, since its sizes and data arrays are read here
     * to size newdata and the scrollbar.
     */
    public SegDialog(final Frame p_parent, final String p_title, final boolean p_bModal, final boolean p_bResizable, final JFrame owner, final ImageController controller, final ActionController p_Controller, final Img3DModule p_Img3DModule, final VoxelCubeUI p_VoxelCubeUI)
    {
        super(p_parent, p_title, p_bModal, p_bResizable);
        m_DialogOwner = owner;
        m_ImageController = controller;
        m_Controller = p_Controller;
        m_Img3DModule = p_Img3DModule;
        m_VoxelCubeUI = p_VoxelCubeUI;

        final int xs = m_ImageController.getSizeX();
        final int ys = m_ImageController.getSizeY();
        
        // One xs*ys array per z-slice, zero on creation, so onOK can add into it without clearing
        // first; it is allocated only once per dialog.
        newdata = new short[m_ImageController.getData().length][];
        for(int i=0;i<m_ImageController.getData().length;i++)
        {
            newdata[i] = new short[xs*ys];
        }

        final JPanel slicer = new JPanel();

        // The value is the slice number, starting at the middle slice. With a visible amount of 10
        // the highest value a Swing scrollbar reaches is sizeZ-11.
        final JScrollBar sc = new JScrollBar(JScrollBar.VERTICAL, m_ImageController.getSizeZ() / 2, 10, 0, m_ImageController.getSizeZ() - 1);
        final JCheckBox hq = new JCheckBox("HQ Mode");
        final JCheckBox sharpen = new JCheckBox("Sharpen");
        // Filters the preview only once the user lets go. During a drag it just clears fslice, so
        // paint shows the quick unfiltered slice.
        final AdjustmentListener al = new AdjustmentListener()
        {
            public void adjustmentValueChanged(final AdjustmentEvent e)
            {
                if(!e.getValueIsAdjusting())
                {
                    System.out.println("not adjusting:");
                    // At strength 0 the unfiltered slice built by paint is shown as is, with no
                    // filtering.
                    if(strength == 0)
                    {
                        fslice = slice;
                        slicer.repaint();
                        return;
                    }
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // Lazily created here and reused for later previews until a setting change
                    // sets it to null.
                    if(m_SimFilter == null)
                    {
                        m_SimFilter = new SimFilter();
                    }
                    // hq_mode is forced on around the preview call so SimilarAveFilter gets the
                    // larger setting, then switched back off.
                    hq_mode = true;
                    fslice = filterSlice(sc.getValue(), axis, true, m_SimFilter);
                    hq_mode = false;
                    
                    // Average milliseconds per slice times the X+Y+Z slice count, then seconds,
                    // divided by 4, then minutes, plus 0.5. For example 200 ms with sizes 512, 512
                    // and 400 gives 200*1424/1000/4/60 = 1.19, plus 0.5 = 1.69.
                    float estimate = filterTimec == 0 ? 0.0F : (float)(filterTime / filterTimec / 1000000.0) * (m_ImageController.getSizeX()+m_ImageController.getSizeY()+m_ImageController.getSizeZ()) / 1000.0F / 4.0F / 60.0F + 0.5F;

                    // Another 0.5 is added before truncating, so 1.69 shows as 2 mins.
                    estimatedTime.setText("Estimated Time to Filter on this Computer:"+(int)(estimate+0.5)+" mins");
                    if(fslice != null)
                    {   
                        final short data[] = ((DataBufferUShort) fslice.getRaster().getDataBuffer()).getData();
                        // ws weights the original and id the filtered value; at strength 80, ws is
                        // 0.2 and id 0.8.
                        final double ws = (100-strength)/100.0;
                        final double id = 1.0-ws;
                        for(int i=0;i<data.length;i++)
                        {
                            // Blended raw value: filtered 900 and original 1000 at strength 80
                            // give 0.8*900 + 0.2*1000 = 920, which then indexes the lookup table.
                            int ti = (int)(id*data[i]+ws*orig_slice[i]);
                            final short lutdata[] = m_ImageController.getLookupTable();
                            // Values outside the table fall back to its last entry.
                            short rd = lutdata[lutdata.length-1];
                            if((ti>=0)&&(ti<lutdata.length))
                            {
                                rd = lutdata[ti];
                            }
                            // Table entries are scaled by 256 and capped at 65535 to fill the
                            // 16-bit gray range, the same mapping paint uses for the unfiltered
                            // slice.
                            int ri = rd * 256;
                            if(ri > 65535)
                            {
                                ri = 65535;
                            }
                            
                            data[i] = (short)ri;
                        }
                    }
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
                else
                {
                    System.out.println("NULLING");
                    // Dragging discards the filtered image so the repaint below draws the
                    // unfiltered slice at the new position.
                    fslice = null;
                }
                slicer.repaint();
            }
        };
        
        // Changing quality drops the filter instance and the timings, so the estimate is rebuilt
        // from calls made under the new setting, then reruns the preview with a non-adjusting
        // event.
        hq.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                hq_mode = hq.isSelected();
                m_SimFilter = null;
                filterTime = 0;
                filterTimec = 0;
                al.adjustmentValueChanged(new AdjustmentEvent(sc, 0, 0, sc.getValue(), false));
            }
        });
        
        // Same reset as the HQ box, so the estimate and the preview reflect the sharpen setting
        // right away.
        sharpen.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                sharpen_mode = sharpen.isSelected();
                m_SimFilter = null;
                filterTime = 0;
                filterTimec = 0;
                al.adjustmentValueChanged(new AdjustmentEvent(sc, 0, 0, sc.getValue(), false));
            }
        });
        
        sc.addAdjustmentListener(al);

        slicer.setLayout(new BoxLayout(slicer, BoxLayout.X_AXIS));
        // Draws fslice when it exists, or builds and draws the unfiltered slice, scaled to the
        // panel's full size with bilinear interpolation.
        final JPanel panel = new JPanel()
        {
            @Override
            public void paint(final Graphics g)
            {
                super.paint(g);

                // The scrollbar value is the z-slice index; anything outside the data arrays draws
                // nothing.
                final int fr = sc.getValue();

                if ((fr >= 0) && (fr < m_ImageController.getData().length))
                {
                    if (fslice != null)
                    {
                    	System.out.println("NOT NULLING");
                        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                        g.drawImage(fslice, 0, 0, getWidth(), getHeight(), null);
                    }
                    else
                    {
                    	System.out.println("WAS NULLING");
                        // A new image is built on every repaint without a filtered slice, so the
                        // unfiltered view always follows the current scrollbar value.
                        slice = new BufferedImage(xs, ys, BufferedImage.TYPE_USHORT_GRAY);

                        final short data[] = ((DataBufferUShort) slice.getRaster().getDataBuffer()).getData();
                        final short lutdata[] = m_ImageController.getLookupTable();

                        if ((fr >= 0) && (fr < m_ImageController.getData().length))
                        {
                            for (int i = 0; i < m_ImageController.getData()[fr].length; i++)
                            {
                                int val = m_ImageController.getData()[fr][i];
                                // Raw values past the end of the lookup table are clamped to its
                                // last index.
                                if (val >= lutdata.length)
                                {
                                    val = lutdata.length - 1;
                                }
                                
                                // The mask reads the table entry as unsigned before scaling; an
                                // entry of 256 times 256 gives 65536, which the next check caps at
                                // 0xffff.
                                int ival = ((int)lutdata[val])&0xFFFF;
                                ival = ival*256;
                                
                                if(ival > 0xffff) ival = 0xffff;
                                
                                data[i] = (short)ival;
                            }
                        }
                        else
                        {
                            System.out.println("VoxelCubeUI:SegDialog:fr:" + fr + ":data:" + m_ImageController.getData().length);
                        }

                        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                        g.drawImage(slice, 0, 0, this.getWidth(), this.getHeight(), null);
                    }
                }
            }
        };

        int size;
        if(xs < 300)
            size = 1;
        else
            size = 2;
        size = 1;

        // The preview area is fixed at 501 by 501 pixels, with size 1 here, and every slice is
        // scaled to fill it whatever its own dimensions.
        Dimension additOneDim = new Dimension(500 + size, 500 + size);
        panel.setSize(additOneDim);
        panel.setMinimumSize(additOneDim);
        panel.setPreferredSize(additOneDim);
        panel.setMaximumSize(additOneDim);
        sc.setPreferredSize(new Dimension(15, 500 + size));
        slicer.add(panel);
        slicer.add(sc);

        this.add(slicer);

        final JPanel panel2 = new JPanel();
        panel2.setLayout(new BoxLayout(panel2, BoxLayout.X_AXIS));
        final JLabel label = new JLabel("Strength: ");
        // The range starts at 1, so the slider itself never sets strength to 0; it opens at 100%.
        final JSlider str = new JSlider(JSlider.HORIZONTAL, 1, 100, 100);
        final JLabel strl = new JLabel("100%");
        // Every move updates strength and the label, but filtering waits until the drag ends.
        str.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(final ChangeEvent e)
            {
                strength = str.getValue();
                // Any strength change drops the preview filter and timings, like the checkboxes.
                m_SimFilter = null;
                filterTime = 0;
                filterTimec = 0;
                strl.setText("" + strength + "%");
                if (((JSlider) e.getSource()).getValueIsAdjusting())
                {
                    return;
                }

                final int val = sc.getValue();
                // Sends a TRACK event to every scrollbar listener at the current slice, so the
                // preview is refiltered by the same path as a scrollbar release.
                for (final AdjustmentListener l : sc.getAdjustmentListeners())
                {
                    l.adjustmentValueChanged(new AdjustmentEvent(sc, 1, AdjustmentEvent.TRACK, val, false));
                }
            }
        });

        panel2.add(label);
        panel2.add(str);
        panel2.add(Box.createHorizontalStrut(4));
        panel2.add(strl);
        panel2.add(sharpen);

        this.add(panel2);

        final JPanel panel3 = new JPanel();
        panel3.setLayout(new BoxLayout(panel3, BoxLayout.X_AXIS));

        estimatedTime = new JLabel("Estimated Time to Filter on this Computer:");
        panel3.add(estimatedTime);
        panel3.add(Box.createHorizontalGlue());

        this.add(Box.createVerticalStrut(8));
        this.add(panel3);
        this.add(Box.createVerticalStrut(8));
        
        final JRadioButton p_Filter = new JRadioButton("Filter Current Volume without Storing Result to Database");
        p_Filter.setAlignmentX(0.0f);
        
        m_Store = new JRadioButton("Create a New Filtered Volume");
        // p_Filter is selected first and m_Store after it, so through the ButtonGroup the dialog
        // opens with the new-volume option chosen.
        p_Filter.setSelected(true);
        m_Store.setAlignmentX(0.0f);

        final ButtonGroup bg = new ButtonGroup();
        bg.add(p_Filter);
        bg.add(m_Store);
        m_Store.setSelected(true);
        
        final JPanel pops = new JPanel();
        pops.setLayout(new BoxLayout(pops, BoxLayout.X_AXIS));
        final JPanel pops2 = new JPanel();
        pops2.setLayout(new BoxLayout(pops2, BoxLayout.X_AXIS));
        
        pops.add(p_Filter);
        pops.add(Box.createHorizontalGlue());
        pops2.add(m_Store);
        pops2.add(Box.createHorizontalGlue());
        this.add(pops);
        this.add(pops2);
        
        // The OK button is relabelled; pressing it runs onOK, which filters the whole volume.
        addOkCancelPanel();
        super.m_ButtonOK.setText("Filter");

        this.pack();
        this.setLocationRelativeTo(null);
        
        // Setting 99 and then 100 fires two change events even though the value was already 100,
        // so the first preview is filtered as soon as the dialog appears.
        this.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentShown(ComponentEvent e)
            {
            	str.setValue(99);
            	str.setValue(100);
            }
        });
    }
    
    /**
     * Walks the tree depth first, enabling or disabling every child before its container.
     */
    private void enableComps(Component pComponent, boolean pShouldEnable) 
    {
        if(pComponent instanceof Container) 
        {
            int componentCount = ((Container) pComponent).getComponentCount();
            for(int i=0; i < componentCount; i++) 
            {
                enableComps(((Container) pComponent).getComponent(i), pShouldEnable);
            }
        }
        pComponent.setEnabled(pShouldEnable);
    }

    /**
     * Extracts one slice along p_Axis, filters it and returns it as a 16-bit gray image whose
     * width is ys and height zs. An all-zero slice is returned unfiltered. On any exception a
     * message is shown and the result set so far, normally null, is returned, so callers check for
     * null as the preview and onOK do.
     */
    private BufferedImage filterSlice(int sliceNumber, int p_Axis, boolean hqMode, SimFilter p_SimFilter)
    {
        BufferedImage result = null;
        
        try
        {
            final int xs = m_ImageController.getSizeX();
            final int ys = m_ImageController.getSizeY();
            final int zs = m_ImageController.getSizeZ();
    
            // External path: the slice goes to a temporary TIFF, a separate program filters it,
            // and the written output file is read back.
            if (m_NeatImageMode)
            {
                final int pixelsize = (int)(m_ImageController.getPixelSizeMM() * 1000);
    
                final String inputFileName = FileTools.getTempDir() + "slice" + sliceNumber + ".tif";
                final String outputFileName = FileTools.getTempDir() + "slice" + sliceNumber + "_out.tif";
                final String presetFileName = "C:\\Program Files\\Neat Image\\PRESETS\\150_percent_sharpen.nfp";
                
                final String defaultProfileName;
                // The profile passed to the program depends only on whether the axis is 0.
                if(p_Axis == 0)
                {
                    defaultProfileName = "C:\\Program Files\\Neat Image\\PROFILES\\promax_max_z_100.dnp";
                }
                else
                {
                    defaultProfileName = "C:\\Program Files\\Neat Image\\PROFILES\\promax_max_x_100.dnp";
                }
                    
                final String exeFileName = "C:\\Program Files\\Neat Image\\NeatImage.exe";
    
                // Image is ys wide and zs tall; the axis loops below index it row by row with that
                // width.
                final BufferedImage bi = new BufferedImage(ys, zs, BufferedImage.TYPE_USHORT_GRAY);
    
                final short data[] = ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData();
    
                boolean blank = true;
                if(p_Axis == 0)
                {
                    for (int i = 0; i < m_ImageController.getData()[sliceNumber].length; i++)
                    {
                        data[i] = m_ImageController.getData()[sliceNumber][i];
                        if(data[i] != 0)
                            blank = false;
                    }
                }
                else
                {
                    for(int i=0;i<zs;i++)
                    {
                        for(int j=0;j<ys;j++)
                        {
                            data[i * ys + j] = m_ImageController.getData()[i][sliceNumber * xs + j];
                            if (data[i*ys+j] != 0)
                                blank = false;
                        }
                    }
                }
    
                // A blank slice skips the external program and comes back unfiltered.
                if (blank)
                {
                    result = bi;
                    return result;
                }
                
                final File inputFile = new File(inputFileName);
    
                try
                {
                    ImageIO.write(bi, "tiff", inputFile);
                }
                catch (final IOException ex)
                {
                    ex.printStackTrace(System.out);
                }
                
                // Each path is quoted so spaces in file names survive Runtime.exec's splitting.
                final String command = "\"" + exeFileName + "\" \"" + inputFileName + "\" \"" + outputFileName + "\" \"" + defaultProfileName + "\" \"" + presetFileName + "\" /sl";
                final Process p1 = Runtime.getRuntime().exec(command);
                System.out.println("VoxelCubeUI:filter:starting filter process");
                System.out.println(command);
                
                // Blocks this thread until the program exits, then copies only the bytes already
                // buffered on its output and error streams to standard output.
                p1.waitFor();
                
                int av = p1.getInputStream().available();
                if (av > 0)
                {
                    byte output[] = new byte[av];
                    p1.getInputStream().read(output);
                    System.out.write(output);
                }
                av = p1.getErrorStream().available();
                if (av > 0)
                {
                    byte output[] = new byte[av];
                    p1.getErrorStream().read(output);
                    System.out.write(output);
                }
                
                final File temp = new File(outputFileName);
                
                // Wait until the output file exists and is not empty
                boolean exists;
                // Polls up to 100 times, 100 ms apart, so roughly 10 seconds at most, until the
                // output file exists and is non-empty.
                int loops = 0;
                long length = 0;
                do
                {
                    exists = temp.exists();
                    if(exists)
                        length = temp.length();
    
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (final Exception e)
                    {
                    }
                }
                while ((++loops < 100) && !(exists&&(length>0)));
                
                // The output file is read back as the filtered slice.
                final BufferedImage result_out = ImageIO.read(temp);
    
                final File temp2 = new File(inputFileName);
    
                result = result_out;
            }
            else
            {
                // Use the filter in this program.
    
                final BufferedImage bi = new BufferedImage(ys, zs, BufferedImage.TYPE_USHORT_GRAY);
                // Writing into this array writes the image pixels directly.
                final short data[] = ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData();
    
                boolean blank = true;
                // Axis 0 copies a whole z-slice as stored.
                if (p_Axis == 0)
                {
                    for (int i = 0; i < m_ImageController.getData()[sliceNumber].length; i++)
                    {
                        data[i] = m_ImageController.getData()[sliceNumber][i];
                        if (data[i] != 0)
                            blank = false;
                    }
                }
                else if (p_Axis == 1)
                {
                    // Row sliceNumber of every z-slice becomes image row i, giving one row per
                    // z-slice.
                    for(int i=0;i<zs;i++)
                    {
                        for(int j=0;j<ys;j++)
                        {
                            data[i * ys + j] = m_ImageController.getData()[i][sliceNumber * xs + j];
                            if (data[i*ys+j] != 0)
                                blank = false;
                        }
                    }
                }
                else 
                {
                    // Column sliceNumber of every z-slice is read with a stride of xs; with
                    // sliceNumber 5 and xs 512 the indices are 5, 517, 1029 and so on.
                    for(int i=0;i<zs;i++)
                    {
                        for(int j=0;j<xs;j++)
                        {
                            data[i * xs + j] = m_ImageController.getData()[i][j * xs + sliceNumber];
                            if (data[i*xs+j] != 0)
                                blank = false;
                        }
                    }
                }
                // The unfiltered copy is taken before the blank check, so orig_slice always
                // matches the slice just extracted.
                orig_slice = new short[data.length];
                System.arraycopy(data, 0, orig_slice, 0, data.length);
    
                // All-zero slices skip the filter and are not timed.
                if (blank)
                {
                    result = bi;
                    return result;
                }
    
                // data is the filter input and data2 its output; the final pixels go back into
                // data, which backs bi.
                final short data2[] = new short[data.length];
                long t0 = System.nanoTime();
                // Only the SimilarAveFilter call is timed; its total and count feed the preview
                // estimate.
                p_SimFilter.SimilarAveFilter(data, data2, xs, ys, 0, 5, 0, hq_mode==true?6:3, hqMode);
                filterTime += (System.nanoTime() - t0);
                filterTimec++;
                
                // Sharpening reads the filtered data2 and writes data, so every neighbour used is
                // an unsharpened filtered value.
                if(sharpen_mode)
                {
                    for(int y=0;y<ys;y++)
                    {
                        for(int x=0;x<xs;x++)
                        {
                            int avg;
                            int avgc;
                        
                            avg = 0;
                            avgc = 0;
                            // Of the 3 by 3 window only cells in another row with xd+yd at most 1
                            // pass, which leaves the pixels directly above and below; the top and
                            // bottom rows use just the one that exists.
                            for(int yy=y-1;yy<=y+1;yy++)
                            {
                                for(int xx=x-1;xx<=x+1;xx++)
                                {
                                    if((yy >= 0) && (yy < ys))
                                    {
                                        if(yy != y)
                                        {
                                            if((xx >= 0) && (xx < xs))
                                            {
                                                if(xs != x)
                                                {
                                                    int xd = xx - x;
                                                    if(xd<0) xd = -xd;
                                                    int yd = yy - y;
                                                    if(yd<0) yd = -yd;
                                                    if((xd + yd) <= 1)
                                                    {
                                                        avg += data2[yy*xs+xx];
                                                        avgc++;
                                                    }
                                                }
                                            }
                                        }        
                                    }
                                }
                            }
                            if(avgc > 0)
                            {
                                avg = avg / avgc;
                                
                                int sd = data2[y*xs+x];
                                // Pushes the pixel away from its neighbours' mean by the same
                                // amount: sd 1000 with avg 900 gives 1100, and the result is
                                // clamped to 0 through 20000.
                                int nd = sd + (sd - avg);
                                
                                if(nd < 0)
                                    nd = 0;
                                
                                if(nd > 20000)
                                {
                                    nd = 20000;
                                }
                                
                                data[y*xs+x] = (short)nd;
                            }
                            else
                            {
                                // With no usable neighbour, which only happens when ys is 1, the
                                // filtered value is kept.
                                data[y*xs+x] = data2[y*xs+x];
                            }
                        }
                    }
                }
                else
                {
                    // Without sharpening the filtered output is copied straight into the image
                    // buffer.
                    System.arraycopy(data2, 0, data, 0, data2.length);
                }
                        
                result = bi;
            }
    
            
            return result;
        }
        catch (Exception ex)
        {
            // Failures print a stack trace and show an error dialog parented to this dialog before
            // returning.
            ex.printStackTrace(System.out);
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Romexis Noise Removal Component Not Found", JOptionPane.ERROR_MESSAGE);
            return result;
        }
    }

    /**
     * Filters the whole volume on a separate thread started through invokeLater and disposes the
     * dialog at once; the thread shows its own ProgressMonitor and ends by writing into the
     * controller's data arrays.
     */
    @Override
    public void onOK()
    {
        final Thread progressthread = new Thread("Filter3DThread "+RxTimeTools.getDateTimeString())
        {
            @Override
            public void run()
            {
                // The flag stays set while the volume is being filtered and is cleared on cancel
                // and after the data is written back.
                m_VoxelCubeUI.m_FilteringVolume = true;
                
                final ProgressMonitor pm = new ProgressMonitor(SegDialog.this, "Filtering", "0%", 0, 100);
                // Zero delays make the monitor appear right away instead of after Swing's default
                // wait.
                pm.setMillisToDecideToPopup(0);
                pm.setMillisToPopup(0);
                pm.setProgress(1);

                // At least two workers, or one per available processor when there are more.
                final int jump = 2;
                int numThreads = jump;
                if(Runtime.getRuntime().availableProcessors() > jump)
                {
                    numThreads = Runtime.getRuntime().availableProcessors();
                }

                final BufferedImage fslice[] = new BufferedImage[numThreads];
                final Thread t[] = new Thread[numThreads];
                // Progress is counted against X+Y+Z slices, one unit per slice in each of the
                // three passes.
                final int total = (m_ImageController.getSizeX() + m_ImageController.getSizeY() + m_ImageController.getSizeZ());
                int progress = 0;
                final long t1 = System.nanoTime();

                // Per-slice sharpening is turned off for the passes; sm remembers the choice so
                // the whole volume can be sharpened once afterwards.
                final boolean sm = sharpen_mode;
                sharpen_mode = false;
                m_SimFilter = null;
                
                final int zs = m_ImageController.getSizeZ();
                final int ys = m_ImageController.getSizeY();
                final int xs = m_ImageController.getSizeX();
                
                // One SimFilter per worker slot, created on first use and reused across batches
                // and axes, so no two concurrent filterSlice calls share an instance.
                final SimFilter sfs[] = new SimFilter[numThreads];
                
                // At strength 5 or below the three filter passes are skipped entirely and newdata
                // stays zero.
                if(strength > 5)
                {
                    // The axis field itself is stepped; workers read it when they run, and all of
                    // them are joined before it changes.
                    for(axis =0;axis <= 2;axis++)
                    {
                        // Every axis is walked from 0 to zs in batches of numThreads, worker i
                        // taking slice number fd+i.
                        for(int fd=0;fd<zs;fd+=numThreads)
                        {
                            // Cancelling zeroes the accumulator and leaves the controller's data
                            // untouched, since nothing is written back until all passes finish.
                            if(pm.isCanceled())
                            {
                                for(int i=0;i<newdata.length;i++)
                                {
                                    Arrays.fill(newdata[i], (short)0);
                                }
                                m_VoxelCubeUI.m_FilteringVolume = false;
                                return;
                            }
    
                            progress += numThreads;
                            // Percentage of total, never below 1: with total 1424 and progress 8
                            // it is 9*100/1424 = 0, raised to 1.
                            int p = (progress + 1) * 100 / total;
                            if (p < 1)
                            {
                                p = 1;
                            }
                            String progressText = p + "%";
    
                            final long t2 = System.nanoTime();
                            final double ct = (t2 - t1) / 1000000000.0;
                            // Seconds per slice so far, times the slices left; 30 s after 300
                            // slices gives about 0.0997 s each, and 1124 remaining is about 112 s,
                            // shown as 1:52.
                            final double st = ct / (progress + 1);
                            int ts = (int) ((total - progress) * st);
                            if (ts < 0)
                            {
                                ts = 0;
                            }
                            int m = ts / 60;
                            int s = ts - m * 60;
                            // The remaining time is only shown after 200 slices, once the average
                            // has settled.
                            if (progress > 200)
                            {
                                progressText += " ~ " + m + ":" + String.format("%02d", s) + " remaining";
                            }
    
                            final int fdf = fd;
    
                            System.out.println(progressText+":"+p+":"+st+":"+(t2-t1));
                            pm.setProgress(p);
                            pm.setNote(progressText);
    
                            for (int i = 0; i < numThreads; i++)
                            {
                                final int fj = i;
                                fslice[fj] = null;
                                if(sfs[i] == null)
                                {
                                    sfs[i] = new SimFilter();
                                }
                                // Slots past the last slice get no thread, which is how the final
                                // partial batch is handled.
                                if(fdf + fj < m_ImageController.getSizeZ())
                                {
                                    t[i] = new Thread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            fslice[fj] = filterSlice(fdf + fj, axis, false, sfs[fj]);
                                        }
                                    });
                                }
                                else
                                {
                                    t[i] = null;
                                }
                            }
    
                            // All workers start before any is joined, so the batch runs in
                            // parallel; an interrupted join is ignored and the next is still
                            // awaited.
                            for (int i = 0; i < numThreads; i++)
                            {
                                if(t[i] != null)
                                    t[i].start();
                            }
                            for (int i = 0; i < numThreads; i++)
                            {
                                try
                                {
                                    if(t[i] != null)
                                        t[i].join();
                                }
                                catch (final InterruptedException ex)
                                {
                                }
                            }
    
                            // A null result, from a failed filterSlice, adds nothing for that
                            // slice.
                            for (int i = 0; i < numThreads; i++)
                            {
                                if(fslice[i] != null)
                                {
                                    final short data[] = ((DataBufferUShort) fslice[i].getRaster().getDataBuffer()).getData();
                                    if(axis == 0)
                                    {
                                        for(int j=0;j<data.length;j++)
                                        {
                                            // Each pass adds a third of its value, so after three
                                            // passes newdata holds the average of the filtering
                                            // along each axis, each share truncated by integer
                                            // division.
                                            newdata[fdf+i][j] += (data[j]/3);
                                        }
                                    }
                                    else
                                    {
                                        if(axis == 1)
                                        {
                                            for(int k=0;k<zs;k++)
                                            {
                                                for(int j=0;j<ys;j++)
                                                {
                                                    // Undoes the axis 1 extraction: image row k goes
                                                    // back into row fdf+i of z-slice k.
                                                    newdata[k][(fdf+i)*xs+j] += (data[k*ys+j]/3);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            for(int k=0;k<zs;k++)
                                            {
                                                for(int j=0;j<xs;j++)
                                                {
                                                    // Undoes the axis 2 extraction: image row k goes
                                                    // back into column fdf+i of z-slice k, stepping by
                                                    // xs.
                                                    newdata[k][j*xs+(fdf+i)] += (data[k*xs+j]/3);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    final long t2 = System.nanoTime();
                    System.out.println("Total Filter Time:"+(float)((t2-t1)/1000000.0)+"ms");
                }
                if (sm)
                {
                    System.out.println("Sharpening result volume");
                    
                    // Before sharpening, the filtered result is first blended into the
                    // controller's data, so the sharpen step below reads the blended volume.
                    if(strength > 5)
                    {
                        // At full strength the averaged result replaces the data outright.
                        if(strength == 100)
                        {
                            for(int i=0;i<m_ImageController.getData().length;i++)
                            {
                                System.arraycopy(newdata[i], 0, m_ImageController.getData()[i], 0, newdata[i].length);
                            }                            
                        }
                        else
                        {
                            // Same weights as the preview: at strength 80 an original 1000 and
                            // filtered 900 give 0.2*1000 + 0.8*900 = 920.
                            final double ws = (100-strength)/100.0;
                            final double id = 1.0-ws;
                            for(int i=0;i<m_ImageController.getData().length;i++)
                            {
                                for(int j=0;j<m_ImageController.getData()[i].length;j++)
                                {
                                    m_ImageController.getData()[i][j] = (short)(ws*m_ImageController.getData()[i][j] + id*newdata[i][j]);
                                }
                            }                            
                        }                        
                    }
                    else
                    {
                        System.out.println("Using original volume data");
                    }
                    
                    // Volume sharpening: each voxel is compared with the mean of its 3 by 3 by 3
                    // neighbourhood, including itself, read from the controller's data and written
                    // to newdata.
                    for(int k=0;k<zs;k++)
                    {
                        for(int j=0;j<ys;j++)
                        {
                            for(int i =0;i<xs;i++)
                            {
                                int avg = 0;
                                int avgc = 0;
                                for(int kk=k-1;kk<=k+1;kk++)
                                {
                                    for(int jj=j-1;jj<=j+1;jj++)
                                    {
                                        for(int ii=i-1;ii<=i+1;ii++)
                                        {
                                            // Neighbours outside the volume are skipped, so a
                                            // corner voxel averages 8 values instead of 27.
                                            if(kk < 0) continue;
                                            if(kk >= zs) continue;
                                            if(jj < 0) continue;
                                            if(jj >= ys) continue;
                                            if(ii < 0) continue;
                                            if(ii >= xs) continue;
                                            
                                            avg += m_ImageController.getData()[kk][jj*xs+ii];
                                            avgc ++;
                                        }
                                    }
                                }
                                
                                if(avgc > 0)
                                {
                                    avg = avg / avgc;
                                    
                                    // Works out to (5*v - 2*avg)/3, that is v plus two thirds of
                                    // its difference from the mean: v 1000 with avg 900 gives
                                    // 3200/3 = 1066.
                                    final int sd = (m_ImageController.getData()[k][j*xs+i] + (m_ImageController.getData()[k][j*xs+i] - avg))*2+m_ImageController.getData()[k][j*xs+i];
                                    final int nd = sd / 3;
                                    // Results are clamped to 0 through 20000 before being stored
                                    // as short.
                                    if(nd < 0)
                                    {
                                        newdata[k][j*xs+i] = 0;
                                    }
                                    else if(nd > 20000)
                                    {
                                        newdata[k][j*xs+i] = 20000;
                                    }
                                    else
                                    {
                                        newdata[k][j*xs+i] = (short)nd;
                                    }
                                }
                                else
                                {
                                    newdata[k][j*xs+i] = m_ImageController.getData()[k][j*xs+i];
                                }
                            }
                        }
                    }
                    System.out.println("Sharpen done");
                    // newdata is copied back only after every voxel is computed, so no voxel's
                    // neighbours are already sharpened.
                    for(int i=0;i<m_ImageController.getData().length;i++)
                    {
                        System.arraycopy(newdata[i], 0, m_ImageController.getData()[i], 0, newdata[i].length);
                    }
                }
                else
                {
                    if(strength == 100)
                    {
                        for(int i=0;i<m_ImageController.getData().length;i++)
                        {
                            System.arraycopy(newdata[i], 0, m_ImageController.getData()[i], 0, newdata[i].length);
                        }                            
                    }
                    else
                    {
                        // Same strength blend as in the sharpen branch, applied to the averaged
                        // result.
                        final double ws = (100-strength)/100.0;
                        final double id = 1.0-ws;
                        for(int i=0;i<m_ImageController.getData().length;i++)
                        {
                            for(int j=0;j<m_ImageController.getData()[i].length;j++)
                            {
                                m_ImageController.getData()[i][j] = (short)(ws*m_ImageController.getData()[i][j] + id*newdata[i][j]);
                            }
                        }                            
                    }                        
                }
                // The accumulator is released once its contents are in the controller's arrays.
                newdata = null;
                
                pm.close();
                setVisible(false);
                m_VoxelCubeUI.m_FilteringVolume = false;
                dispose();

                // Toggle the thickness to force a refresh of the views
                int needToRefresh = m_ImageController.getThickness();
                int needToRefresh1 = needToRefresh;
                // Moves the thickness by one in a direction that keeps it at least 1, for example
                // 1 becomes 2 and 5 becomes 4, and the next two calls set it there and back.
                if (needToRefresh < 2)
                {
                    needToRefresh++;
                }
                else
                {
                    needToRefresh--;
                }
                m_ImageController.setThicknessInVoxels(needToRefresh);
                m_ImageController.setThicknessInVoxels(needToRefresh1);
                m_VoxelCubeUI.m_RendererPanel.updateSwitches();

                // The new-volume option also stores the filtered data as a separate image.
                if (m_Store.isSelected())
                {
                    // Store the filtered volume as a new image
                    if (m_ImageController.getCImage().isDirty())
                    {
                        System.out.println("VoxelCubeUI:onFilter:updating image");
                        m_ImageController.updateImage(m_Img3DModule, m_ImageController.getCImage());
                    }
                    // The current ID is kept so it can be put back if the insert fails; it is set
                    // to 0 before insertImage is called.
                    int imageID = m_ImageController.getCImage().getImageInfo().getImageID();
                    m_ImageController.getCImage().getImageInfo().setImageID(0);
                    CImage cImage = null;
                    try
                    {
                        m_ImageController.getCImage().replaceAttribute(613, 1);
                        cImage = m_Img3DModule.insertImage(m_ImageController.getCImage());
                        // The image returned by the insert gets the raw data of the image just
                        // filtered.
                        cImage.setRawImage(m_ImageController.getCImage().getRawImage());
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace(System.out);
                        // On failure the original ID is restored and an error is shown; the
                        // filtered data stays in the controller's arrays.
                        m_ImageController.getCImage().getImageInfo().setImageID(imageID);
                        JOptionPane.showMessageDialog(m_Img3DModule, ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + ex, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // The controller is cleared first, then the module is cleared and handed the
                    // newly inserted image.
                    m_ImageController.setCImage(null, 0);
                    m_Img3DModule.setCImage(null, false);
                    m_Img3DModule.setCImage(cImage, true);
                }
                
            }
        };
        
        // The thread is started from the event queue after this method returns.
        javax.swing.SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    progressthread.start();
                }
            }
        );
        // The dialog closes right away; the worker thread hides and disposes it again when it
        // finishes.
        this.dispose();
    }
}
