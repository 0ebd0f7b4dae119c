package renvitec.smiledesign;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.ui.LayerImage;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.tools.ExtJarLoader;

import sellemex.iclient.IImageLoadListener;
import sellemex.smiledesign.SmileDesignReportData;
import sellemex.smiledesign.SmileDesignReportGenerator;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Builds the smile design report images from the open image, the intra-oral image and the
 * project's teeth holder, and creates the laboratory reports.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener
{
    JFrame m_MainFrame;

    protected CUser m_CUser;
    protected CPatient m_Patient;
    protected IRxApplication m_App;

    private final JPanel m_Panel;

    public Project m_Project;

    private IControl m_Control;

    private TeethHolderController m_TeethHolderController;

    private String m_LabReportClinic = new String("");
    private String m_LabReportComments = new String("");

 
    public BufferedImage getSmileImage()
    {
    	// When the view has no view image, the current display image is returned uncropped and
    	// without overlay.
    	BufferedImage img = getImageControl().getImageView().getDisplayImage();
    	
        if(getImageControl().getImageView().getViewImage() != null)
        {
            CDecodedImage cData = getImageControl().getImageView().getViewImage();
            new CDecodedImage(cData.getCImage());
        
            //get only the display image
            BufferedImage imgOrig = cData.getDisplayImage(true);

            //create the fullsize overview image
            img = new BufferedImage(imgOrig.getWidth(), imgOrig.getHeight(), BufferedImage.TYPE_INT_ARGB);
            
            //get the gaphics from image
            Graphics2D g2D_0 = (Graphics2D)img.createGraphics();

                    
            g2D_0.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            g2D_0.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2D_0.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2D_0.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            g2D_0.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            
            //draw original dental image
            g2D_0.drawImage(imgOrig, 0,0,null);

            Rectangle rect = new Rectangle(0,0, imgOrig.getWidth(), imgOrig.getHeight());
            g2D_0.setClip(0,0, imgOrig.getWidth(), imgOrig.getHeight());
            
            // The teeth holder is drawn at a fixed view scale of 0.10, so its bound box is
            // measured at that scale too, and the crop below depends on it.
            double scale = 0.10;
            
            //draw teethholder
            TeethHolder check = m_Project.getShell().getTeethHolder();
            if(check != null)
            {
            	SmileArea area = m_Project.getShell().getSmileArea();
            	// Drawing uses a copy so the view flags set below never change the holder shown in
            	// the editor.
            	TeethHolder th = check.copy();
            	th.m_forcemac = true;
            	th.setVisible(true);
            	th.setViewScale(scale);
            	th.setOutlineStyle(true);
            	th.setAnnotations(false);
            	th.setToothEditEnabled(false);
            	th.setShowEmptyBoxes(false);
            	th.setShowOutlines(false);
            	th.setSmileArea(area);
            	th.calcBoxPoints();
            	th.draw(g2D_0, rect, scale);
            	check = th;
            }
            
            g2D_0.dispose();
            
            //prepare return image
            BufferedImage returnImage = img;
            
            //crop image around the teeth holder bounds, no teeth holder gives no image
            if(check != null)
            {
                TeethHolder con = check;            
                Rectangle r = con.getBoundBox();

                //crop result as small image
                int dx = (int)( ((double)r.getWidth()) / 2.0);
                int dy = (int)( ((double)r.getHeight()) / 2.0);

                //add margin to the image
                r.x -= dx;
                r.y -= dy;
                r.width += 2*dx;
                r.height += 2*dy;

                //correct margin
                if(r.x < 1) r.x = 1;
                if(r.y < 1) r.y = 1;
                // The clamps keep the crop rectangle inside the image with a 1-pixel border on
                // every side; a bound box wider than the image can still leave a negative width or
                // height here.
                if(r.y + r.height > img.getHeight()) r.height = img.getHeight() - r.y - 1;
                if(r.x + r.width > img.getWidth()) r.width = img.getWidth() - r.x - 1;

                System.out.println("getSmileImage: crop: pos:("+r.x+","+r.y+"), size:("+r.width+","+r.height+") ");

                returnImage = ImageTools.cropImage(img, r.x, r.y, r.x + r.width, r.y + r.height, true);
            }
            else
            {
            	// Without a teeth holder there is nothing to crop around, so the result is null
            	// rather than the plain image.
            	returnImage = null;
            }
            img = returnImage;
        }
        
        return img;
    }
    
    /**
     * Renders only the teeth of the project's teeth holder at 800x600; returns null when the
     * project has no teeth holder.
     */
    public BufferedImage getTeethImage()
    {
    	BufferedImage imgt = null;
    	
    	TeethHolder teeth = m_Project.getShell().getTeethHolder();
    	if(teeth == null)
    	{
    		return imgt;
    	}
    	
    	imgt = SmileDesignImageGenerator.getTeethImage2(teeth, true, 800, 600, false);

    	return imgt;
    }
    
    
    /**
     * Renders the full-size image with a teeth holder overlay at scale 1.0 that shows annotations,
     * boxes and outlines, then crops it around the teeth.
     */
    public BufferedImage getTeethImageA()
    {
        BufferedImage img = getImageControl().getImageView().getDisplayImage();

        if(getImageControl().getImageView() != null)
        {
            BufferedImage img2 = getImageControl().getImageView().getViewImage().getDisplayImage(true);

            //create the fullsize overview image
            img = new BufferedImage(img2.getWidth(), img2.getHeight(), BufferedImage.TYPE_INT_ARGB);

            //get the gaphics from image
            Graphics2D g2D = (Graphics2D) img.createGraphics();

            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            Rectangle rect = new Rectangle(img2.getWidth(), img2.getHeight());

            double scale = 1.0;

            //draw teethholder
            TeethHolder check = m_Project.getShell().getTeethHolder();
            if(check != null)
            {
                TeethHolder th = check.copy();
                th.m_forcemac = true;
                th.setVisible(true);
                th.setOutlineStyle(true);
                th.setAnnotations(true);
                th.setToothEditEnabled(false);
                th.setShowEmptyBoxes(false);
                th.setShowBoxes(true);
                th.setShowOutlines(true);

                th.setSimTransparency(0);
                th.setTransparency(0);

                // No smile area is set here, unlike getSmileImage.
                th.setSmileArea(null);
                th.calcBoxPoints();
                th.setTextFadeOut(false);
                th.draw(g2D, rect, scale);
                check = th;
            }

            g2D.dispose();

            //prepare return image
            BufferedImage returnImage = img;

            if(check != null)
            {
                //crop image from teeths
                TeethHolder con = check;
                Rectangle rect2 = con.getBoundsTeeth();
                double caliber = con.getCaliber();

                //fall back to a default caliber when the measured one is out of range
                if(caliber < 0.001) caliber = 6.0/35.0;
                if(caliber > 1.) caliber = 6.0/35.0;

                // The margin grows with the caliber: at 6/35 it is about 171 pixels on each side,
                // so width and height grow by about 342 before clamping.
                rect2.x = (int)(rect2.x - caliber * 10 * 100);
                rect2.y = (int)(rect2.y - caliber * 10 * 100);

                rect2.height = (int) (rect2.height + caliber * 20 * 100);
                rect2.width = (int) (rect2.width + caliber * 20 * 100);

                //correct margin
                if(rect2.x < 1) rect2.x = 1;
                if(rect2.y < 1) rect2.y = 1;
                // Same 1-pixel border clamp as in getSmileImage.
                if(rect2.y + rect2.height > img.getHeight()) rect2.height = img.getHeight() - rect2.y - 1;
                if(rect2.x + rect2.width > img.getWidth()) rect2.width = img.getWidth() - rect2.x - 1;

                System.out.println("getSmileImage: crop: pos:("+rect2.x+","+rect2.y+"), size:("+rect2.width+","+rect2.height+") calib: "+caliber);

                returnImage = ImageTools.cropImage(img, rect2.x, rect2.y, rect2.x + rect2.width, rect2.y + rect2.height, true);
            }
            else
            {
                returnImage = null;
            }
            img = returnImage;
        }
        return img;
    }

    
    /**
     * Returns a copy of the intra-oral image, so drawing the overlay leaves the shell's image
     * unchanged; null when there is no shell or intra image.
     */
    public BufferedImage getIntraOralImage(boolean teethOverlay)
    {
        BufferedImage imgi = null;

        Shell shell = (Shell)m_Project.getShell();

        if(shell != null && shell.getIntraImage() != null)
        {
        	imgi = ImageTools.createCopy(shell.getIntraImage().getImage());
            
        	if(teethOverlay)
            {
                TeethHolder holder =  shell.getTeethHolder();
                if(holder != null)
                {
					// The holder is copied and fitted to the intra image before drawing, so the
					// shell's own holder keeps its position and scale.
					TeethHolder m_TeethHolder = holder.copy();
					TeethHolderController th = new TeethHolderController(null, m_TeethHolder);
					adjustTeethHolderToIntraImage(m_TeethHolder, th);
					m_TeethHolder.setContoller(new TeethHolderController(null, m_TeethHolder));
					

					LayerImage img = (LayerImage)shell.getIntraImage();
					
					Graphics2D g2D_0 = imgi.createGraphics();
		            
		            g2D_0.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		            g2D_0.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		            g2D_0.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
					
		            Rectangle area = new Rectangle(0,0, imgi.getWidth(), imgi.getHeight());
		            
		            m_TeethHolder.setTransparency(0);
		            m_TeethHolder.setShowOutlines(true);
		            m_TeethHolder.setOutlineStyle(Color.DARK_GRAY);
		            
		            m_TeethHolder.setViewScale(0.5d);
		            m_TeethHolder.drawSimpleShapeStyle(g2D_0, area, true);
		            
		            g2D_0.dispose();
                }
            }
        }
                
        return imgi; 
    }

    
    /**
     * Returns null when there is no project or shell. The shell's teeth holder must not be null
     * past this check.
     */
    public BufferedImage getIntraOralImage2()
    {
    	BufferedImage sImage = null;
    	
		if (!(m_Project != null && m_Project.getShell() != null))
		{
			return null;
		}
		
		getImageControl();
    	
    	Shell shell = (Shell)m_Project.getShell();

		if (shell != null && shell.getIntraImage() != null)
		{
			shell.getIntraImage().getImage();
		}
		
    	TeethHolder tc = shell.getTeethHolder().copy();

    	LayerImage img = (LayerImage)shell.getIntraImage();

        TeethHolderController th = m_TeethHolderController;

        // The copied holder is fitted to the intra image using the shared controller before the
        // image is generated.
        adjustTeethHolderImageMode(img, th, tc);

        sImage = SmileDesignImageGenerator.getIntraImage(img.getDecodedImage(), tc);

    	return sImage;
    }

    /**
     * Returns the original image of the current view, or null when there is no image view.
     */
    private BufferedImage getBeforeImage()
    {
    	BufferedImage imgb = null;
    	ImageView imgview = null;

    	imgview = getImageControl().getImageView();
    	if(imgview != null)
    	{
    		CDecodedImage decodedImg = imgview.getViewImage();
    		imgb = decodedImg.getOrigImage();
    		
    	}

    	return imgb;
    }

    
    /**
     * Does nothing unless an image is open. The edit in progress is finished first so the report
     * content includes it.
     */
    protected void onSaveReport()
    {
        if(!isImageOpen()) return;

        finishCurrentControl();

        SmileDesignReportDlg2 dlg = new SmileDesignReportDlg2(m_MainFrame, m_App.getImagingProxy(), m_App.getBaseProxy(), m_Patient, m_CUser);

        // Report content is built on demand by the dialog, not up front.
        dlg.setReportDataProvider(new ReportDataProvider(){

            public SmileDesignReportData getReportData()
            {
                return createReportContent();
            }});

        dlg.setVisible(true);


        try
        {
            if(dlg.getReturnValue() == JOptionPane.OK_OPTION)
            {
                File f = dlg.getFile();
                if(f != null && f.exists())
                {
                    // The saved report is opened only when the dialog was confirmed and the file
                    // exists.
                    Desktop.getDesktop().open(f);
                }
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    /**
     * Creates a PDF lab report with JasperReports; the jar files are added at run time and a
     * loading error is shown but does not stop the report.
     */
    protected void onSaveReportOld()
    {
        if(!isImageOpen()) return;

        //plugin packed jar file to load jasperreports jars
        try
        {
            ExtJarLoader.addFile("jasperreports-6.0.0.jar");
            ExtJarLoader.addFile("jasperreports-fonts-6.0.0.jar");
            ExtJarLoader.addFile("htmlcomponent.jar");
            ExtJarLoader.addFile("jasperreports-javaflow-6.0.0.jar");

            ExtJarLoader.addFile("commons-beanutils-1.9.2.jar");
            ExtJarLoader.addFile("commons-collections-3.2.1.jar");
            ExtJarLoader.addFile("commons-digester-2.1.jar");


            ExtJarLoader.addFile("itextpdf-5.5.0.jar");
        }
        catch(Throwable e)
        {
            e.printStackTrace(System.out);
            String name = e.getMessage();
            JOptionPane.showMessageDialog(m_MainFrame, name, "SmileDesign Report jasper jar loading",JOptionPane.ERROR_MESSAGE);
        }

        File file = null;

        String title = "Smile Design Laboratory Report";
        SmileDesignReportDlg dlg2 = new SmileDesignReportDlg(m_MainFrame, title, true);

        dlg2.setClinic(m_LabReportClinic);
        dlg2.setComments(m_LabReportComments);
        dlg2.setVisible(true);

        if(dlg2.getReturnValue() != JOptionPane.OK_OPTION)
        {
            System.out.println("onSaveReport canceled");
            return;
        }

        System.out.println("smiledesign report file: "+dlg2.getFolder());

        // Clinic and comments are kept so the dialog is prefilled the next time.
        m_LabReportClinic = dlg2.getClinic();
        m_LabReportComments = dlg2.getComments();
        file = new File(dlg2.getFolder());

        System.out.println("onSaveReport");
        if(file != null)
        {
            createProgressMonitor("Creating Smile Design Report");
            updateProgressMonitor(10);

            SmileDesignReportData data = createReportContent();
            data.setReferringClinic(dlg2.getClinic());
            data.setDocumentComments(dlg2.getComments());

            SmileDesignReportGenerator mReportGenerator = new SmileDesignReportGenerator();
            mReportGenerator.init(m_App.getBaseProxy());
            mReportGenerator.setReport(data);
            // Progress starts at 40 and rises by 10 per generator event, after an initial 10.
            mReportGenerator.setProgressListener(new ActionListener()
            {
                int progressCount = 40;

                public void actionPerformed(ActionEvent arg0)
                {
                    System.out.println("SmileDesignReportGenerator: progress update:"+arg0.getID()+" "+arg0.getModifiers());
                    updateProgressMonitor(progressCount);
                    progressCount += 10;
                }
            });

            mReportGenerator.exportToPdf(file.getAbsolutePath());

            stopProgressMonitor();

            if(dlg2.isLaunchReport())
            {
                try
                {
                    Desktop.getDesktop().open(file);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                JOptionPane.showMessageDialog(m_Panel, new String("SmileDesign Report created"));
            }

            stopProgressMonitor();
        }
    }

    /**
     * Stores the view position, finishes the current edit, then releases all controls, in that
     * order.
     */
    public void onCloseShell()
    {
        saveImageViewPosition();
        finishCurrentControl();
        releaseAllCurrentControls();
    }


    /**
     * Holds transparency, temperature and teeth color values of a simulation; toString omits
     * teethcolors.
     */
    private class SimulationSettings
    {
        public int transparency;
        public int[] teethcolors;
        public int simtransparency;
        public int simtemperature;
        public int intratransparency;

        public String toString()
        {
            return  String.format("th-transp:%d, io-transp:%d, sim-transp:%d, sim-temp:%d", transparency, intratransparency, simtransparency, simtemperature);
        }
    }

    /**
     * Action that only prints its name and action command when performed.
     */
    class SomeAction extends AbstractAction
    {
        public SomeAction(String name)
        {
            super();
            this.putValue(AbstractAction.NAME, name);
            this.putValue(AbstractAction.ACTION_COMMAND_KEY, "Command: "+name);
        }

        public void actionPerformed(ActionEvent e)
        {
            System.out.println("Name: "+this.getValue(AbstractAction.NAME));
            System.out.println(e.getActionCommand());
        }
    }

    /**
     * Paints one control's overlay onto the image control and passes view scale changes on to that
     * control.
     */
    final class ImagePaint implements IImageControlPaintListener
    {
    	Shell m_Shell;
    	IControl m_Control;
    	ImageControl m_ImageControl;
    	int zorder = 0;

		public ImagePaint(Shell shell, ImageControl imageControl, IControl contro)
		{
			m_Shell = shell;
			m_ImageControl = imageControl;
			m_Control = contro;
		}

		public String toString()
        {
	        String r = "";

	        r += ((super.toString() != null) ? (super.toString()) : "");

	        String ds_shell = (m_Shell != null) ? (String.format("%d", m_Shell.getIndex())) : "null";
	        String ds_ctrl = (m_Control != null) ? (m_Control.getClass().getSimpleName()) : "null";
	        String ds_ic = (m_ImageControl != null) ? (m_ImageControl.getClass().getSimpleName()) : "null";

	        r = (String.format("%s: Shell: %s, CTRL:%s, IMG_CRL:%s zorder: %d\n", r, ds_shell, ds_ctrl, ds_ic, zorder));

	        return r;
        }


		/**
		 * Nothing is drawn when no control is set.
		 */
		public void imageContolPaint(ImageControlPaintData data)
        {
			if(m_Control != null)
			{
				data.g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				data.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				data.g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				data.g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

				//draw the control overlay on the image
				m_Control.draw(data.g, data.rect, data.scale);
			}
        }


		public void imageContolScale(double scale)
        {
			if(m_Control != null)
			{
				m_Control.setViewScale(scale);
			}

        	return;
        }
	}
}
