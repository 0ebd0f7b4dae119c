/*
 * Exports the surface of a 16-bit volume image as an STL mesh file through a dialog. The
 * constructor builds the resolution, smoothing and crop options, two linked projection panels and
 * the folder and name fields. The folder and name are kept in static fields so the next dialog
 * starts with the last choice. Dragging a rectangle in either panel writes voxel crop bounds into
 * the renderer's ray-tracing panel. onOK can halve the resolution, smooth and crop the data, then
 * runs marching cubes and writes the mesh. onCancel, which also runs after a successful export,
 * restores the renderer's crop, mode, threshold and transparency.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.vecmath.Point3f;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.renderer.MarchingCubes;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.res.RxText;
import ralradex.tools.FileTools;

import sellemex.tools.RxMeshTools;
import sellemex.types.CImage;
import sellemex.types.RawImage;

/**
 * Dialog for make 3D print
 */
public class ExportSTLDlg extends RxDialog {

	private RxTextField m_FolderField;
	private JButton m_ButtonBrowseFolder;
	private RxTextField m_NameField;
	/**
	 * Static, so a later dialog can prefill its fields; onOK sets these before it validates them.
	 */
	private static String m_Folder;
	private static String m_FileName;
	private static String m_Path;
	private CImage m_CImage;
	private JCheckBox m_ApplySmoothing;
	private JCheckBox m_ExportCropped;
	private RendererPanelRT m_Renderer;

	private JRadioButton m_NormalRes;
	private JRadioButton m_LowRes;
	/**
	 * Renderer state taken at construction and put back by onCancel; set only when a renderer is
	 * given.
	 */
	private int m_OldMode;
	private int m_OldThres;
	private double m_OldTransp;
	private int[] m_OldCrop;


	/**
	 * Constructor
	 * @param parent a parent frame
	 * @param image a C image
	 */
	public ExportSTLDlg(Frame parent, CImage image, RendererPanelRT renderer, int oldMode, int oldThres, double oldTransp) {
		super(parent, ResImg3D.L_STLEXPORT, false, true);
		m_CImage = image;
		m_Renderer = renderer;
		if (m_Renderer != null) {
			RayTracingPanel rtPanel = m_Renderer.getRayTracingPanel();
			m_OldCrop = rtPanel.getCrop();
			m_OldMode = oldMode;
			m_OldThres = oldThres;
			m_OldTransp = oldTransp;
		}

		// Pixel size appears in both option labels, doubled for the low-resolution choice; onOK
		// divides it by 1000 to convert the labels' micrometres to millimetres.
		int iPixelSize = m_CImage.getImageInfo().getPixelSize();
		
		// options group 
		JPanel optionsPanel = PanelFactory.createEmptyPanel(0);
		optionsPanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_STLEXPORT_OPTIONS));

		JPanel radioPanel = PanelFactory.createEmptyPanel(1);
		JPanel checkPanel = PanelFactory.createEmptyPanel(1);
		
		// controls
		JRadioButton normalResButton = new JRadioButton(ResImg3D.L_STLEXPORT_NORMAL_RESOLUTION+" ("+iPixelSize+" \u00b5m)");
		JRadioButton lowResButton = new JRadioButton(ResImg3D.L_STLEXPORT_LOW_RESOLUTION+" ("+(iPixelSize*2)+" \u00b5m)");
		JCheckBox applySmoothing = new JCheckBox(ResImg3D.L_STLEXPORT_APPLY_SMOOTHING);
		m_ApplySmoothing = applySmoothing;
		JCheckBox exportCropped = new JCheckBox(ResImg3D.L_EXPORT_CROPPED);
		m_ExportCropped = exportCropped;
		m_NormalRes=normalResButton;
		m_LowRes=lowResButton ;

		// The group makes the two resolution choices exclusive; normal resolution starts selected.
		ButtonGroup resolutionGroup = new ButtonGroup();
		resolutionGroup.add(lowResButton);
		resolutionGroup.add(normalResButton);

		normalResButton.setSelected(true);

		radioPanel.add(normalResButton);
		radioPanel.add(lowResButton);

		checkPanel.add(applySmoothing);
		checkPanel.add(exportCropped);
		m_ExportCropped.setSelected(true);
		
		optionsPanel.add(radioPanel);
		optionsPanel.add(Box.createHorizontalGlue());
		optionsPanel.add(checkPanel);
		
		add(optionsPanel);

		//panel with front and side window to set crop region
		
		JPanel cropPanel = PanelFactory.createEmptyPanel(0);
		cropPanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.TIP_STLEXPORT_CROP));
		
		// Shows a grey projection of the volume in a fixed 250 by 250 area with a draggable crop
		// rectangle. Direction 0 is the front view, with width across and height down. Direction 1
		// is the side view, with width across and frames down. Crop coordinates are panel pixels
		// measured from the image offset. The two panels share the width axis through m_Linked.
		class CropPanel extends JPanel implements MouseListener, MouseMotionListener{
			private int m_xs=250;
			private int m_ys=250;
			int m_Xoffset=0;
			int m_Yoffset=0;
			
			int m_dir=0;
			int[] m_image;
			private int m_CropOriginY;
			private int m_CropOriginX;
			private int m_CropH;
			private int m_CropW;
			BufferedImage m_bimage;
			public CropPanel m_Linked;
			
			
			/**
			 * Constructor
			 */
			public CropPanel(int dir){
				super();
				m_dir=dir;
				setBackground(Color.BLACK);
				addMouseListener(this);
				addMouseMotionListener(this);
			}
			
			/**
			 * callback
			 */
			public void mouseClicked(MouseEvent event) {			
			}

			/**
			 * A press starts a new rectangle. The origin is clamped to zero, and only the x origin
			 * is copied to the linked panel, because that is the only axis the two views share.
			 */
			public void mousePressed(MouseEvent event) {
				m_CropOriginX=event.getX()-m_Xoffset;
				m_CropOriginY=event.getY()-m_Yoffset;
				if (m_CropOriginX<0) m_CropOriginX =0;
				if (m_CropOriginY<0) m_CropOriginY =0;
				repaint();
								
				if(m_Linked!=null) {
					m_Linked.m_CropOriginX=m_CropOriginX;
					m_Linked.repaint();
				}
			}

			/**
			 * Converts the panel rectangles to voxel bounds by dividing by the display scale. For
			 * example, with width 500 the scale is 0.5, so origin 50 and width 100 give x from 100
			 * to 300. The y range always comes from the front panel and the z range from the side
			 * panel, whichever panel was released.
			 */
			public void mouseReleased(MouseEvent event) {
				if(m_Renderer != null && m_Renderer instanceof RendererPanelRT){
					int iWidth=m_CImage.getRawImage().getWidth();
					int iHeight=m_CImage.getRawImage().getHeight();
					int iFrames=m_CImage.getRawImage().getNumFrames();
					
					RayTracingPanel rtPanel = m_Renderer.getRayTracingPanel();
		
					//get scale factor of front view
					int minx=0, maxx=iWidth, miny=0, maxy=iHeight, minz=0, maxz=iFrames;
					double scale0=(double)m_xs/iWidth;
					double scale1=(double)m_ys/iHeight;
					double scale2=(double)m_xs/iFrames;
		
					minx=(int)(m_CropOriginX/scale0);
					maxx=(int)((m_CropOriginX+m_CropW)/scale0);
					if(m_dir==0){
						miny=(int)(m_CropOriginY/scale1);
						maxy=(int)((m_CropOriginY+m_CropH)/scale1);
					}else{
						miny=(int)(m_Linked.m_CropOriginY/scale1);
						maxy=(int)((m_Linked.m_CropOriginY+m_Linked.m_CropH)/scale1);
					}
					if(m_dir==1){
						minz=(int)(m_CropOriginY/scale2);
						maxz=(int)((m_CropOriginY+m_CropH)/scale2);
					}else{
						minz=(int)(m_Linked.m_CropOriginY/scale2);
						maxz=(int)((m_Linked.m_CropOriginY+m_Linked.m_CropH)/scale2);
					}
					System.out.println("ExportSTLDlg:set crop" +
							":minx:"+minx+":maxx:"+maxx+
							":miny:"+miny+":maxy:"+maxy+
							":minz:"+minz+":maxz:"+maxz);					
	
					rtPanel.setCrop( minx,maxx,miny,maxy,minz,maxz);
					// Setting the crop alone does not redraw; the flag and repaint force a new
					// trace.
					rtPanel.m_NeedToTrace=true;
					rtPanel.repaint();
				}				
			}
			public void mouseEntered(MouseEvent event) {
			}
			public void mouseExited(MouseEvent event) {
			}

			@Override
			public void mouseDragged(MouseEvent event) {
				// Width and height are at least 1 and are cut so the rectangle ends at the panel
				// edge. For example, origin 200 dragged to 300 gives 100, which is cut to 50
				// because the panel is 250 wide.
				m_CropW=event.getX()-m_Xoffset-m_CropOriginX;
				m_CropH=event.getY()-m_Yoffset-m_CropOriginY;
				if(m_CropW<1) m_CropW=1;
				if(m_CropH<1) m_CropH=1;
				if (m_CropW+m_CropOriginX >= m_xs) m_CropW =m_xs -m_CropOriginX;
				if (m_CropH+m_CropOriginY >= m_ys) m_CropH =m_ys -m_CropOriginY;

				repaint();
				if(m_Linked!=null){
					m_Linked.m_CropW=m_CropW;
					m_Linked.repaint();
				}
			}
			@Override
			public void mouseMoved(MouseEvent event) {
			}
			
			public void paint(Graphics g){
				super.paint(g);
				if(m_CImage!=null){
					
					short[][] data = m_CImage.getRawImage().getData16();
					int iWidth=m_CImage.getRawImage().getWidth();
					int iHeight=m_CImage.getRawImage().getHeight();
					int iFrames=m_CImage.getRawImage().getNumFrames();
					

					//get scale factor of front view
					double scale0=(double)m_xs/iWidth;
					double scale1=(double)m_ys/iHeight;
					double scale2=(double)m_xs/iFrames;

					// The projection and grey image are built once, on the first paint, and reused
					// for later repaints.
					if(m_image==null){
						// The front view keeps the maximum of each pixel over all frames. m_image
						// starts at zero, so negative values show as 0.
						if(m_dir==0){
							m_image=new int[iWidth*iHeight];
							for(int k=0; k<iFrames; k++){
								for(int i=0; i<iHeight; i++){
									for(int j=0; j<iWidth; j++){
										if(data[k][i*iWidth+j] > m_image[i*iWidth+j])
											m_image[i*iWidth + j] = data[k][i*iWidth+j];
									}
								}
							}
							m_CropW=m_xs;
							m_CropH=m_ys;
							// A non-square image gets an offset from the scaled size difference.
							// The crop shrinks by the full offset, and the offset is then halved
							// to centre the image. For example, 500 by 400 gives a scale of 0.625,
							// an offset of 62, a crop height of 188 and a final offset of 31.
							if(iHeight <iWidth){
								//there is an offset in y direction
								m_Yoffset = (int)((iWidth-iHeight)*scale1);
							}
							if(iWidth <iHeight){
								m_Xoffset=(int)((iHeight-iWidth)*scale0);
							}
							m_CropH-=m_Yoffset;
							m_CropW-=m_Xoffset;
							m_Yoffset/=2;
							m_Xoffset/=2;
						}
						// The side view keeps, for each frame and column, the maximum over all
						// rows.
						if(m_dir==1){
							m_image=new int[iWidth*iFrames];
							for(int i=0; i<iHeight; i++){
								for(int k=0; k<iFrames; k++){
									for(int j=0; j<iWidth; j++){
										short v=data[k] [i*iWidth+j];
										if(v > m_image[k*iWidth + j])
											m_image[k*iWidth + j] = v;
									}
								}
							}
							m_CropW=m_xs;
							m_CropH=m_ys;
							if(iFrames <iWidth){
								//there is an offset in y direction
								m_Yoffset = (int)((iWidth-iFrames)*scale1);
							}
							if(iWidth <iFrames){
								m_Xoffset=(int)((iFrames-iWidth)*scale2);
							}
							m_CropH-=m_Yoffset;
							m_CropW-=m_Xoffset;
							m_Yoffset/=2;
							m_Xoffset/=2;
						}

						// The mean and the maximum set a two-part contrast stretch for the grey
						// image.
						int average=0;
						int max=0;
						for(int k=0; k<m_image.length; k++) {
							average+=m_image[k];
							if(m_image[k]>max) max=m_image[k];
						}
						average/=m_image.length;

						System.out.println("AVERAGE:"+average+":MAX:"+max+":WIDTH:"+getWidth()+":HEIGHT:"+getHeight());

						double ph=(double)average/128.0;
						double pl=(double)(max-average)/128.0;
						// The buffer matches the projection: width by height for the front view
						// and width by frames for the side view.
						m_bimage = new BufferedImage(iWidth, m_dir==1 ? iFrames : iHeight, BufferedImage.TYPE_BYTE_GRAY);
						byte[] cropImage = ((DataBufferByte) m_bimage.getRaster().getDataBuffer()).getData();
						int v;
						// Values up to the mean map linearly to 0..128, and values above it map to
						// 128..255, with the result clamped. For example, with mean 1000 and max
						// 3000, 500 maps to 64 and 2000 maps to 192.
						for(int k=0; k<m_image.length; k++) {
							v=m_image[k];
							if(v<=average) v= (int)(v/ph);
							else {
								v-=average;
								v= (int)((double)(v)/pl);
								v+=128;
							}
							if(v<0) v=0;
							if(v>255) v = 255;
							cropImage[k] = (byte)(v & 0xFF);
						}					
					}
					((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					// The image is always stretched to the full 250 by 250 area, starting at the
					// centring offset.
					g.drawImage(m_bimage, m_Xoffset,m_Yoffset,m_xs,m_ys,null);

					//draw transparent colored rectangle outside the crop region
					g.setColor(new Color(0,0,0,50));
					g.fillRect(m_Xoffset, m_Yoffset, getWidth(), m_CropOriginY-m_Yoffset);
					g.fillRect(m_Xoffset, m_CropOriginY+m_Yoffset+m_CropH, getWidth(), getHeight() -(m_CropOriginY+m_Yoffset+m_CropH));
					g.fillRect(0, m_Yoffset+m_CropOriginY, m_CropOriginX +m_Xoffset, m_CropH +1);
					g.fillRect( m_CropOriginX +m_Xoffset+m_CropW,m_Yoffset+m_CropOriginY, getWidth() -(m_CropOriginX +m_Xoffset+m_CropW), m_CropH +1);
					if(m_CropW>0 && m_CropH>0){
						g.setColor(new Color(255,255,255,40));
						g.drawLine(m_CropOriginX+m_Xoffset, 0, m_CropOriginX+m_Xoffset, getHeight());
						g.drawLine(m_CropOriginX+m_Xoffset+m_CropW-1, 0, m_CropOriginX+m_Xoffset+m_CropW-1, getHeight());
						g.drawLine(0,m_CropOriginY+m_Yoffset, getWidth(), m_CropOriginY+m_Yoffset);
						g.drawLine(0, m_CropOriginY+m_Yoffset+m_CropH-1, getWidth(), m_CropOriginY+m_Yoffset+m_CropH-1);
					}
					g.setColor(Color.WHITE);
					g.drawRect( m_CropOriginX +m_Xoffset,m_CropOriginY+m_Yoffset, m_CropW -1, m_CropH -1);
					

				}
			}
        
	        /**
	         * The size methods pin the panel to its 250 by 250 drawing area so the layout cannot
	         * resize it.
	         */
	        public Dimension getPreferredSize() {
		   	 return new Dimension(m_xs, m_ys);
		   }

		   public Dimension getMinimumSize() {
			   return getPreferredSize();
		   }

		   public Dimension getSize() {
			   return getPreferredSize();
		   }

		}
		
		final CropPanel frontCrop = new CropPanel(0);
		final CropPanel sideCrop = new CropPanel(1);
		// Links go both ways, so pressing or dragging in either panel updates the other's x range.
		frontCrop.m_Linked=sideCrop;
		sideCrop.m_Linked=frontCrop;
		cropPanel.add(frontCrop);
		cropPanel.add(Box.createHorizontalStrut(8));
		cropPanel.add(sideCrop);
		
		add(cropPanel);

		
		// fields and labels
		m_NameField = new RxTextField(20);
		m_NameField.setMaxLength(50);
		
		//try to prefill name and folder fields with last choice
		if (m_FileName != null)
			m_NameField.setText(m_FileName);		
		m_FolderField = new RxTextField(35);
		m_FolderField.setMaxLength(256);
		//try to prefill name and folder fields with last choice
		if (m_Folder != null)
			m_FolderField.setText(m_Folder);

		AbstractAction browseAction = new AbstractAction("...") {

			public void actionPerformed(ActionEvent e) {
				selectFolder();
			}

		};

		m_ButtonBrowseFolder = new JButton(browseAction);

		JPanel folderPanel = PanelFactory.createEmptyPanel(0);
		JLabel folderLabel = new JLabel(ResImg3D.L_FOLDER+": ");
		folderLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		folderPanel.add(folderLabel);
		folderPanel.add(m_FolderField);
		folderPanel.add(PanelFactory.createFillerX());
		folderPanel.add(m_ButtonBrowseFolder);
		add(folderPanel);
		add(PanelFactory.createFillerY());

		JPanel namePanel = PanelFactory.createEmptyPanel(0);
		JLabel nameLabel = new JLabel(ResImg3D.L_FILENAME+": ");
		nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		namePanel.add(nameLabel);
		namePanel.add(m_NameField);
		add(namePanel);
		add(PanelFactory.createFillerY());

		LayoutTools.makeSameSize(new JComponent[] {folderLabel, nameLabel}, (short) 1 );
		LayoutTools.makeSameSize(new JComponent[] {optionsPanel, folderPanel,cropPanel}, (short) 1 );
		
		add(PanelFactory.createFillerY());
		
		setHelpText(ResImg3D.TIP_STLEXPORT);

		addOkCancelPanel();

		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Opens a filechooser for output path
	 */
	private void selectFolder() {

		// The chooser is shown in the system look and feel, and the application look and feel is
		// restored once it closes.
		UITools.setSystemLookAndFeel();

		// An empty folder field leaves defDir null, so the chooser opens in its default directory.
		File defDir = null;
		String sPath = m_FolderField.getText();
		if (sPath != null && sPath.length() > 0) {
			defDir = new File(sPath);
		}

		JFileChooser fileChooser = new JFileChooser(defDir);
		fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setDialogTitle(ResImg.T_CHOOSE_EXPORT_FOLDER);
		fileChooser.setApproveButtonText(RxText.L_OK);

		int iDlgResult = fileChooser.showSaveDialog(this);

		UITools.setRomexisLookAndFeel();

		if (iDlgResult == JFileChooser.APPROVE_OPTION) {
			File selFile = fileChooser.getSelectedFile();

			// If the selected entry does not exist or is not a directory, the chooser's current
			// directory is used instead.
			if ((!selFile.exists())
					|| (!selFile.isDirectory())) {
				selFile = fileChooser.getCurrentDirectory();
			}

			sPath = selFile.getAbsolutePath();
			m_FolderField.setText(sPath);
		}
	}

	/**
	 * @see belsatec.uikit.RxDialog#getHelpCode()
	 */
	public int getHelpCode() {
		return 0;
	}

	/**
	 * handle an ok
	 */
	public void onOK() {

		// Both values are stored before validation, so a rejected attempt is still remembered; a
		// warning then returns and leaves the dialog open.
		m_FileName = m_NameField.getText();
		m_Folder = m_FolderField.getText();

		if ((m_Folder == null) || (m_Folder.length() == 0)) {
			JOptionPane.showMessageDialog(this, ResImg.T_CHOOSE_EXPORT_FOLDER,
					getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}

		if ((m_FileName == null) || (m_FileName.length() == 0)) {

			JOptionPane.showMessageDialog(this, ResImg.MSG_FILENAME_REQUIRED,
					getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}

		try {

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			RawImage rawImage = m_CImage.getRawImage();
			
			short[][] data = rawImage.getData16();
			int iWidth=rawImage.getWidth();
			int iHeight=rawImage.getHeight();
			int iFrames=rawImage.getNumFrames();
						
			int iNewWidth=iWidth, iNewHeight=iHeight, iNewFrames=iFrames;
			
			// Low resolution halves each dimension with integer division, and each output voxel is
			// the mean of the 2x2x2 block at twice its coordinates. Neighbours past the last row,
			// column or frame are replaced by the block's first voxel. An odd size drops its last
			// layer; for example, a width of 501 becomes 250.
			if(m_LowRes.isSelected()){
				iNewWidth=iWidth/2;
				iNewHeight=iHeight/2;
				iNewFrames=iFrames/2;
				
				System.out.println("ExportSTLDlg:onOK:Allocating Interpolated Volume:"+iNewWidth+":"+iNewHeight+":"+iNewFrames);
				short[][] newData=new short[iNewFrames][iNewWidth*iNewHeight];
				int x=0,y=0,z=0;
				for (z=0; z<iNewFrames; z++){ //z
					for (y=0; y<iNewHeight; y++){ //y
						for (x=0; x<iNewWidth; x++){ //x
							int ix=x*2, iy=y*2, iz=z*2;
							short v000=data[iz][iy*iWidth+ix];
							
							short v100=v000, v010=v000, v001=v000, v101=v000, v110=v000, v011=v000, v111=v000;
							if(ix<iWidth-1){
								v100=data[iz][iy*iWidth+ix+1];
								if(iy<iHeight-1){
									v110=data[iz][(iy+1)*iWidth+ix+1];
									if(iz<iFrames-1)
										v111=data[iz+1][(iy+1)*iWidth+ix+1];
								}
							}
							if(iy<iHeight-1){
								v010=data[iz][(iy+1)*iWidth+ix];
								if(iz<iFrames-1)
									v011=data[iz+1][(iy+1)*iWidth+ix];
							}
							if(iz<iFrames-1){
								v001=data[iz+1][iy*iWidth+ix];
								if(ix<iWidth-1)
									v101=data[iz+1][iy*iWidth+ix+1];
							}
							// The eight shorts are summed as ints, so the sum cannot overflow
							// before it is divided by 8.
							newData[z][y*iNewWidth+x]=(short)((v000+v100+v010+v001+v110+v101+v011+v111)/8);
						}
					}
				}
				data=newData;
				iFrames=iNewFrames;
				iWidth=iNewWidth;
				iHeight=iNewHeight;
			}
			
			// The iNew sizes equal the current grid here, whether or not it was halved. Each inner
			// voxel becomes the mean of 24 values, eight from each of three adjacent planes. The
			// one-voxel outer shell of the new array is never written, so it stays 0.
			if (m_ApplySmoothing.isSelected()) {
				System.out.println("ExportSTLDlg:onOK:Allocating Smoothed Volume:"+iNewWidth+":"+iNewHeight+":"+iNewFrames);
				short[][] newData=new short[iNewFrames][iNewWidth*iNewHeight];
				int x=0,y=0,z=0;
				for (z=1; z<iFrames-1; z++){ //z
					for (y=1; y<iHeight-1; y++){ //y
						for (x=1; x<iWidth-1; x++){ //x
							int s=data[z][y*iWidth+x]+
							data[z][(y+1)*iWidth+x]+
							data[z][(y+1)*iWidth+x+1]+
							data[z][(y)*iWidth+x+1]+
							data[z][(y)*iWidth+x-1]+
							data[z][(y-1)*iWidth+x]+
							data[z][(y-1)*iWidth+x+1]+
							data[z][(y-1)*iWidth+x-1]+
							data[z+1][(y)*iWidth+x]+
							data[z+1][(y+1)*iWidth+x]+
							data[z+1][(y+1)*iWidth+x+1]+
							data[z+1][(y)*iWidth+x+1]+
							data[z+1][(y)*iWidth+x-1]+
							data[z+1][(y-1)*iWidth+x]+
							data[z+1][(y-1)*iWidth+x+1]+
							data[z+1][(y-1)*iWidth+x-1]+
							data[z-1][(y)*iWidth+x]+
							data[z-1][(y+1)*iWidth+x]+
							data[z-1][(y+1)*iWidth+x+1]+
							data[z-1][(y)*iWidth+x+1]+
							data[z-1][(y)*iWidth+x-1]+
							data[z-1][(y-1)*iWidth+x]+
							data[z-1][(y-1)*iWidth+x+1]+
							data[z-1][(y-1)*iWidth+x-1];
							s=s/24;
							newData[z][y*iNewWidth+x]=(short)s;
						}
					}
				}
				data=newData;
			}
	
			MarchingCubes mc = new MarchingCubes(false, null);
	        // Voxel spacing is in millimetres and is doubled when the grid was halved, so the mesh
	        // keeps its physical size.
	        float pixelSizeOut = m_CImage.getImageInfo().getPixelSize() / 1000f;
	        if(m_LowRes.isSelected())
	        	pixelSizeOut*=2;
	        int i,j,k;
	        int iMin=0;
	        iNewWidth=iWidth;
	        iNewHeight=iHeight;
	        iNewFrames=iFrames;
	        // Cropping is skipped without a renderer or when the crop box is unchecked.
	        if(m_Renderer!=null && m_ExportCropped.isSelected()){
	        	RayTracingPanel rtPanel = m_Renderer.getRayTracingPanel();
	        	// Crop order is min and max for x, y and z, with each max exclusive, as in
	        	// setCrop. On the halved grid every bound is halved; for example, x from 100 to
	        	// 300 becomes 50 to 150, a width of 100.
	        	int[] crop=rtPanel.getCrop();
	        	if(m_LowRes.isSelected()){
	        		crop[0]/=2;
	        		crop[1]/=2;
	        		crop[2]/=2;
	        		crop[3]/=2;
	        		crop[4]/=2;
	        		crop[5]/=2;
	        	}
	        	iNewWidth=crop[1]-crop[0];
	        	iNewHeight=crop[3]-crop[2];
	        	iNewFrames=crop[5]-crop[4];
	        	
				short[][] newData=new short[iNewFrames][iNewWidth*iNewHeight];
				for (k=crop[4]; k<crop[5]; k++){
					for (i=crop[2]; i<crop[3]; i++){
						for (j=crop[0]; j<crop[1]; j++){
							newData[k-crop[4]][(i-crop[2])*iNewWidth +(j-crop[0])]=data[k][i*iWidth+j];
						}
					}
				}
				data=newData;
				iFrames=iNewFrames;
				iWidth=iNewWidth;
				iHeight=iNewHeight;
	        	
	        }
			System.out.println("ExportSTLDlg:onOK:start marching cubes");
	        // Without a renderer a fixed threshold is used; otherwise the renderer's current
	        // threshold is narrowed to a short for marching cubes.
	        int iThreshold=1630;	        
	        if(m_Renderer!=null)
				iThreshold=m_Renderer.getThreshold();

	        // The surface is extracted over the whole current grid with the same spacing on all
	        // three axes.
	        mc.GenerateSurface(data, (short)iThreshold , iWidth, iHeight, iFrames, 0,
	        		iWidth, 0,iHeight, 0,
	        		iFrames,	
	        		pixelSizeOut, pixelSizeOut, pixelSizeOut);
			System.out.println("ExportSTLDlg:onOK:stop marching cubes");	        
	        Point3f[] vertices = mc.getVertices();
	        int[] indices = mc.getIndices();

			// With no vertices or no triangles, the dialog is disposed and an error is shown;
			// nothing is written, and the renderer state is not restored.
			if( (vertices==null) || (indices==null) ||
				(vertices.length < 1) || (indices.length < 1) ) {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				dispose();
				m_CImage = null;
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_STLEXPORT_ERROR,
						ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
				return;
			}
				
	        // The extension is added unless the name already ends in .stl in any case; the static
	        // name then keeps the extension.
	        if (!m_FileName.toLowerCase().endsWith(".stl")) {
	        	m_FileName += ".stl";
			}
	        
	        RxMeshTools.writeSTL(vertices, null, indices, new File(m_Folder + FileTools.getFileSeparator() + m_FileName));
		
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(this, ex.getMessage(),
					ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);

			return;
		} finally {
			
			// This runs on every exit from the try, including the early returns, so the wait
			// cursor never stays on.
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		// 3D print done
		onCancel();
	}

	/*
	 * @see belsatec.uikit.RxDialog#onCancel()
	 */
	public void onCancel() {
		// The image reference is dropped after the base close. The saved crop, mode, threshold and
		// transparency are then written back, and a retrace is forced so the view shows them.
		super.onCancel();
		m_CImage = null;
		if (m_Renderer != null && m_Renderer instanceof RendererPanelRT) {
			RayTracingPanel rtPanel = m_Renderer.getRayTracingPanel();
	        rtPanel.setCrop(m_OldCrop[0],m_OldCrop[1],m_OldCrop[2],m_OldCrop[3],m_OldCrop[4],m_OldCrop[5]);
			m_Renderer.setMode(m_OldMode);
			m_Renderer.updateThreshold(m_OldThres, false);
			m_Renderer.setTransparency(m_OldTransp, false);
			rtPanel.m_NeedToTrace = true;
			rtPanel.repaint();
		}
	}
	
}
