package belsatec.ui;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import ralradex.types.RxProperties;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplantLib;
import sellemex.typesg.Annotation;

import solmetra.types.CUser;

public class ImageControl extends JPanel implements IAdjustListener, IUndoListener,
    ActionStateChangeListener, ModelChangeListener
{

	protected ImageView m_ImageView;
	private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();
	protected ImagePanel m_ImagePanel;
	private JPanel m_AnnotationPanel;
	private CAnnotation m_AnnotationSelection;
	
	protected JToggleButton m_ButtonOptimizeContrast;
	
	
	public OverviewDlg m_OverviewDlg; 
	public ImageOpHistoryDlg m_ImageOpHistoryDlg;
	private AdjustmentDlg m_AdjustmentDlg;

	private ImgListener m_CurrentListener;

	
	private final class StackMouseWheelListener implements MouseWheelListener
	{
		public void mouseWheelMoved( MouseWheelEvent evt )
		{
			int iClicks = evt.getWheelRotation();
			
			if( m_StackScrollBar != null && m_StackScrollBar.isEnabled() )
				m_StackScrollBar.setValue( m_StackScrollBar.getValue()+(iClicks > 0 ? 1 : -1) );
		}
	}
	
	private StackMouseWheelListener m_StackMouseWheelListener;
	
	
	private final class FlashMouseWheelListener implements MouseWheelListener
	{
		public void mouseWheelMoved( MouseWheelEvent evt )
		{
			
			// The upper bound is the smaller side of this control, never negative, so the
			// magnifier fits inside the visible area.
			int imgWidth = Math.max(0, Math.min(ImageControl.this.getWidth(),ImageControl.this.getHeight())); 
			// Grows or shrinks the magnifier size by scroll amount times wheel direction times 5
			// pixels; with a scroll amount of 3, one notch changes it by 15.
			m_SubImgSize += evt.getScrollAmount() * evt.getWheelRotation() * (int)(25*0.2);
			int maxSize = (int) (imgWidth * 1.0); 
			if (m_SubImgSize >= maxSize) m_SubImgSize = maxSize; 
			// The lower bound of 80 is applied after the upper one, so on a control smaller than
			// 80 pixels the size ends at 80.
			if (m_SubImgSize < 80) m_SubImgSize = 80; 
			repaintFrame(false);
			updateOverview();
		}
	}
	
	private FlashMouseWheelListener m_FlashMouseWheelListener;

	private ZoomMouseWheelListener m_ZoomMouseWheelListener; 
	
	
	private final class ZoomInListener extends ImgListener
	{
		public void mouseClicked( MouseEvent evt )
		{
		if( m_ImageView == null )
				return;
			
			int iMode = 1;
			// Any button other than the left one reverses the zoom direction; mode 1 is used for
			// zoom in and mode 2 for zoom out.
			if( SwingUtilities.isLeftMouseButton(evt) == false ) iMode = 2;
			if( m_ImageView.zoom( evt.getX(), evt.getY(), iMode ) ) 
			{
				repaintFrame();
				updateOverview();
				// The flag is set only when the view reports that the zoom actually changed.
				m_ZoomFactorChanged = true;
			}
		}
	}
	
	private final class ZoomOutListener extends ImgListener
	{
		public void mouseClicked( MouseEvent evt )
		{
			if( m_ImageView == null )
				return;
			
			int iMode = 2;
			// This mirrors the zoom in listener: the left button uses mode 2 and any other button
			// uses mode 1.
			if( SwingUtilities.isLeftMouseButton(evt) == false ) iMode = 1;
			if( m_ImageView.zoom( evt.getX(), evt.getY(), iMode ) ) 
			{
				repaintFrame();
				updateOverview();
				m_ZoomFactorChanged = true;
			}
		}
	}
	
	
	private ZoomInListener m_ZoomInListener;
	private ZoomOutListener m_ZoomOutListener;
	private PanListener m_PanListener;
	private MagnifierListener m_MagnListener;
	private int m_SubImgSize = 10;

	
	private DrawListener m_DrawListener;
	private ROIListener m_ROIListener;  
	
	private ImplantAddListener m_ImplantAddListener;
	
	private CalibrationListener m_CalibrationListener;
	
	private AnnotationListener m_AnnotationListener;

	
	private static Cursor m_ZoomInCursor;
	private static Cursor m_ZoomOutCursor;
	private static Cursor m_MagnifierCursor;
	private static Cursor m_DrawingCursor;
	private final static Cursor m_SelectionCursor = ResImg.getCursor( "c_select_object.gif" );

	protected boolean m_RefreshMainFrame = false;

	private OptContrastListener m_OptContrastListener;

	private ImgPropertiesDlg m_PropertiesDlg;

	
	private final class MagnifierListener extends ImgListener
	{
		public void mouseEntered(MouseEvent evt)
		{
		}

		public void mouseExited(MouseEvent evt) 
		{
			if( m_ImageView != null )
			{
				// Coordinates of -1 mark the pointer as outside, so the repaint draws no
				// magnifier.
				m_X = -1;
				m_Y = -1;
				repaintFrame(false);
			}
		}

		public void mouseMoved(MouseEvent evt)
		{
			if( m_ImageView != null )
			{
				m_X = evt.getX();
				m_Y = evt.getY();
				repaintFrame(false);
			}
		}

		public void mouseReleased(MouseEvent evt) 
		{
			// a single right click cycles through the magnifier modes
			if( SwingUtilities.isRightMouseButton(evt) && evt.getClickCount() == 1 )
			{
				// Cycles through modes 0 to 4; after 4 it returns to 0.
				m_MaginifierMode = (m_MaginifierMode+1) % 5;
			    repaintFrame(false);
			}
		}		
	}

	
	public void setAdjustVisible( boolean bSet ) 	
	{
		// An overview dialog held as the adjustment dialog is handled by the overview branch
		// below, not here.
		if( m_AdjustmentDlg != null && ! (m_AdjustmentDlg instanceof OverviewDlg) )
				m_AdjustmentDlg.setVisible( bSet ); 
		// In the new look only the adjustment dialog follows this call; the overview and history
		// dialogs are left unchanged.
		if( RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) ) return;
		if( m_OverviewDlg != null )
			m_OverviewDlg.setVisible( bSet ); 
		if( ! bSet )
		{
			if( m_ImageOpHistoryDlg != null )
				closeOpHistoryDlg();
		}
	}
	
	public void frameMoved()
	{
		if( m_AdjustmentDlg != null && ! (m_AdjustmentDlg instanceof OverviewDlg) )
			moveAdjustmentDialog( 1, m_AdjustmentDlg );
		if( RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) ) 
		{
			checkTitlePosition();
			return;
		}
		if( m_ImageOpHistoryDlg != null )
			moveAdjustmentDialog( 0, m_ImageOpHistoryDlg );
		if( m_OverviewDlg != null ) 
		{
		
			// The overview is hidden while the view is less than 100 pixels high and shown again
			// once it is taller.
			if ( m_ImageView.getViewSize().height < 100 )  
			{
				if (m_OverviewDlg.isVisible()) 
				{
					m_OverviewDlg.setVisible( false );
				}
			}
			else 
			{
				if (!m_OverviewDlg.isVisible())
					m_OverviewDlg.setVisible( true );
			}
				

			moveAdjustmentDialog( 3, m_OverviewDlg );
			// The repaint is deferred to a later event so it runs after the move; the dialog is
			// checked again because it may have been closed by then.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run() 
				{
					if( m_OverviewDlg != null )
						m_OverviewDlg.repaint();
				}
			});
		}
	}
	
	public void toggleSelection()		
	{
		if( m_ImageView != null )
			m_ImageView.toggleSelection();
	}
	
	public boolean isSelected()	
	{
		if( m_ImageView != null )
			return m_ImageView.isSelected();
		return false;
	}

	public void setSelected( boolean bSet ) 
	{
		if( m_ImageView != null )
			m_ImageView.setSelected( bSet );
		setBorder();
		repaint();	   
	}


	public void setZoomInMode( boolean modeEnabled ) 
	{
		if( m_ZoomInListener == null ) m_ZoomInListener = new ZoomInListener();
	   	if( m_ZoomInCursor == null ) m_ZoomInCursor = ResImg.getCursor( "c_zoom_in.gif" );
	   	setMode( m_ZoomInListener, m_ZoomInCursor, modeEnabled, true );
	   	// Zoom in, zoom out and pan share one wheel listener, which is created and registered the
	   	// first time any of them is set.
	   	if( m_ZoomMouseWheelListener == null ) 
	   	{
	   		m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
	   		addMouseWheelListener( m_ZoomMouseWheelListener );
	   	}
	}

	public void setZoomOutMode( boolean modeEnabled ) 
	{
		if( m_ZoomOutListener == null ) m_ZoomOutListener = new ZoomOutListener();
	   	if( m_ZoomOutCursor == null ) m_ZoomOutCursor = ResImg.getCursor( "c_zoom_out.gif" );
	   	setMode( m_ZoomOutListener, m_ZoomOutCursor, modeEnabled, true );
	   	if( m_ZoomMouseWheelListener == null ) 
	   	{
	   		m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
	   		addMouseWheelListener( m_ZoomMouseWheelListener );
	   	}
	}

	public void setPanMode( boolean modeEnabled ) 
	{
		if( m_PanListener == null ) m_PanListener = new PanListener();
	   	setMode( m_PanListener, null, modeEnabled, true );
	   	if( m_ZoomMouseWheelListener == null ) 
	   	{
	   		m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
	   		addMouseWheelListener( m_ZoomMouseWheelListener );
	   	}
	}

	public void setMagnifierMode( boolean modeEnabled ) 
	{
		if( m_MagnListener == null ) m_MagnListener = new MagnifierListener();
	   	// The starting magnifier size is a third of the smaller side of this control and overrides
	   	// the size left from earlier wheel changes.
	   	m_SubImgSize = Math.min(getWidth(),getHeight())/3;
	   	if( m_MagnifierCursor == null ) m_MagnifierCursor = ResImg.getCursor( "c_blank.gif" );
	   	setMode( m_MagnListener, m_MagnifierCursor, modeEnabled, true );
	   	// The wheel listener is added only once and then stays registered, even after the mode is
	   	// turned off.
	   	if( m_FlashMouseWheelListener == null )
	   	{
	   		m_FlashMouseWheelListener = new FlashMouseWheelListener();
	   		addMouseWheelListener( m_FlashMouseWheelListener );
	   	}
		} 
	
	public void setDrawMode(int type, boolean modeEnabled) 
	{
		if( m_DrawListener == null ) m_DrawListener = new DrawListener();
		m_DrawListener.setAnnotationType(type);
	   	if( m_DrawingCursor == null ) m_DrawingCursor = ResImg.getCursor( "c_draw.gif" );
	   	setMode(m_DrawListener, m_DrawingCursor, modeEnabled, true);
	   	if( modeEnabled )
	   	{
	   		setShowAnnotationsMode( true );
	   		if( CAnnotation.isMeasurement( type ) )
	   			setShowMeasurementsMode( true );
	   	}
	   	
	}												
		
	
	public void setROIMode( boolean modeEnabled ) 
	{
		if( m_ROIListener == null ) m_ROIListener = new ROIListener();
		m_ROIListener.setAnnotationType(9);
	   	if( m_DrawingCursor == null ) m_DrawingCursor = ResImg.getCursor( "c_draw.gif" );
	   	setMode( m_ROIListener, m_DrawingCursor, modeEnabled, true );
	   	// Pending ROI input is reset only on a real mode switch, not during a main frame refresh.
	   	if( modeEnabled && !m_RefreshMainFrame ) m_ROIListener.resetListener();
	}
	
	public void setImplantAddingMode(CImplantLib implantType)
	{
		if( m_ImplantAddListener == null) m_ImplantAddListener = new ImplantAddListener();
		m_ImplantAddListener.setImplantType(implantType);
		// This mode is always enabled; the cursor may still be null if no draw mode has been set
		// up before.
		setMode( m_ImplantAddListener, m_DrawingCursor, true, true);
		setShowAnnotationsMode( true );
	}
	
	public void setAnnotationSelectionMode( boolean modeEnabled ) 
	{
		if( m_AnnotationListener == null ) m_AnnotationListener = new AnnotationListener();
	   	setMode( m_AnnotationListener, m_SelectionCursor, modeEnabled, true );
	   	// Deselecting annotations and hiding the annotation panel is skipped during a main frame
	   	// refresh so the selection survives.
	   	if( !modeEnabled && !m_RefreshMainFrame && m_ImageView != null ) 
	   	{
	   		m_ImageView.deselectAnnotations();
	   		m_AnnotationPanel.setVisible( false );
	   		m_AnnotationSelection = null;
	   	}
	   	if( modeEnabled && m_StackMouseWheelListener == null )
	   	{
	   		m_StackMouseWheelListener = new StackMouseWheelListener();
	   		addMouseWheelListener( m_StackMouseWheelListener );
	   	}
	}
	
	public void setOptContrastMode(boolean bSet, boolean bSetMode)
	{
		System.out.println("setOptContrastMode bSet:" +bSet+"  bSetMode: "+bSetMode );
		
		// The previous listener and any earlier contrast listener are removed first, so the
		// contrast listener is never registered twice.
		removeCurrentListener();
		
		m_ImagePanel.removeMouseListener( m_OptContrastListener );
		m_ImagePanel.removeMouseMotionListener( m_OptContrastListener );
		
		if( m_OptContrastListener == null )
			m_OptContrastListener = new OptContrastListener();
		
		if (bSet)
		{
			
			if (m_ButtonOptimizeContrast != null)
				m_ButtonOptimizeContrast.setSelected(true);

			m_ImagePanel.addMouseListener( m_OptContrastListener );
			m_ImagePanel.addMouseMotionListener( m_OptContrastListener );
			m_CurrentListener = m_OptContrastListener;
		}
		else
		{
			if (m_ButtonOptimizeContrast != null)
				m_ButtonOptimizeContrast.setSelected(false);
			
			m_CurrentListener = null;
		}
	}
	

	public void removeAnnosOfType(int AnnoType) {
		// Applies to every view in the stack, not only the current one.
		if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
			for (ImageView tmpImageView : m_ImageViewStack) {
				if (tmpImageView != null) {
					CDecodedImage tmpImage = tmpImageView.getViewImage();
					if (tmpImage != null) {
						// Matches are collected first and removed afterwards, because removing
						// from the list while iterating it would throw a concurrent modification
						// error.
						LinkedList<CAnnotation> lRemovableAnno = new LinkedList<CAnnotation>();
						LinkedList<CAnnotation> lAnnotations = tmpImage.getCImage().getCAnnotations();
						if (lAnnotations != null) {
							for (CAnnotation anno : lAnnotations) {
								if (anno.getType() == AnnoType)
									lRemovableAnno.add(anno);
							}
							for (CAnnotation anno : lRemovableAnno) {
								lAnnotations.remove(anno);
							}
							lRemovableAnno.clear();
						}
					}
				}
			}
		}
	}

	
	public int getSelectedAnnoCount()
	{
		int iSelCount = 0;
	
		if( m_ImageView != null )
		{
			CDecodedImage decodedImage = m_ImageView.getViewImage();
			if( decodedImage != null )
			{
				LinkedList<CAnnotation> annos = decodedImage.getCImage().getCAnnotations();
				if( annos != null )
				{
					for( CAnnotation anno : annos )
						if( anno.isSelected() && anno.getStatus() == 1 )
							iSelCount++;
				}
			}
		}
		return iSelCount;
	}

	public boolean isOKtoDeleteAnnotations()
	{
		// Annotations cannot be deleted while an adjustment dialog is on screen.
		if( m_AdjustmentDlg != null && m_AdjustmentDlg.isShowing() ) return false;
		return true;
	}
	
	public void deleteSelected( CUser user )
	{
		// With the properties dialog open, delete acts on its selected text instead of on
		// annotations.
		if( m_PropertiesDlg != null && m_PropertiesDlg.isVisible() )
			m_PropertiesDlg.deleteSelectedText();
		else
			deleteSelectedAnnotations( user );
	}

	public void deleteSelectedAnnotations( CUser user )
	{
		if( isOKtoDeleteAnnotations() == false ) return;
		if( m_ImageView != null )
		{
			CDecodedImage decodedImage = m_ImageView.getViewImage();
			if( decodedImage != null )
			{
				ArrayList<Integer> annNumToLink = new ArrayList<Integer>();
				CImage cImage = decodedImage.getCImage();
				LinkedList<CAnnotation> annos = cImage.getCAnnotations();
				if( annos != null )
				{
					for( CAnnotation anno : annos )
						if( anno.isSelected() )
						{
							Annotation annotation = anno.getAnnotation();
							// Deleted annotations are marked with status 3 and stay in the list
							// instead of being removed.
							annotation.setStatus( 3 );
							annotation.setUpdatedDate( 0 );
							annotation.setUpdatedTime( 0 );
							if( user != null )
								annotation.setUpdatedBy( user.getPersonID() );
							anno.resetShapes();
							
							// The IDs of deleted annotations of type 9, the type the ROI mode
							// draws, are collected so their image operations can be deleted too.
							if( anno.getType() == 9 )
							{
								annNumToLink.add( annotation.getAnnotationID() );
							}
						}
				}
				
				// image operations bound to a deleted ROI are deleted as well
				LinkedList<CImageOp> lImageOps = cImage.getImageOps();
				if (lImageOps != null) {
					for (Integer annNum: annNumToLink) {

						// An annotation number of 0 is skipped, so operations not tied to an ROI
						// are not deleted.
						if (annNum == 0) continue;
						for (CImageOp imgOp : lImageOps) {
							if ((imgOp.getStatus() != 3)
								&& (annNum == imgOp.getAnnotationNumber())) {
								imgOp.setStatus(3);
								imgOp.setUpdatedDate( 0 );
								imgOp.setUpdatedTime( 0 );
								if( user != null )
									imgOp.setUpdatedBy( user.getPersonID() );
							}
						}
					}
					// The image is regenerated only when an ROI was deleted, so the operations
					// marked with status 3 drop out of the displayed result.
					if (annNumToLink.size() > 0) {
						decodedImage.regenerateImage();
						m_ImageView.resetDisplayImage();
						repaintFrame();
					}
				}
			
				if( m_ROIListener != null ) m_ROIListener.resetListener();
		
				if( m_ImageView.deleteActivatedImplants() )
				{
					update2DImplants( -1 );
					repaintFrame();
				}
			}
		}
	}
	
	public boolean activeImplants()
	{
		if( m_ImageView != null )
			return m_ImageView.activeImplants();
		return false;
	}

	public void setShowAnnotationsMode( boolean enable ) 
	{
		if( m_ImageViewStack != null )
		{
			for( ImageView imv : m_ImageViewStack )
				imv.setShowAnnotationsMode( enable );
			if( ! enable )
				setDefaultMode();
		}
	}
	
	public void setShowMeasurementsMode( boolean enable ) 
	{
		if( m_ImageViewStack != null )
		{
			for( ImageView imv : m_ImageViewStack )
				imv.setShowMeasurementsMode( enable );
			if( ! enable )
				setDefaultMode();
		}
	}
	
	public void setCalibrationMode( boolean modeEnabled ) 
	{
		if( m_CalibrationListener == null ) m_CalibrationListener = new CalibrationListener();
		m_CalibrationListener.setAnnotationType(50);
	   	if( m_DrawingCursor == null ) m_DrawingCursor = ResImg.getCursor( "c_draw.gif" );
	   	setMode( m_CalibrationListener, m_DrawingCursor, modeEnabled, true );
	}

	
	public void setMeasureAngleMode( boolean modeEnabled ) 
	{
		setDrawMode(21, modeEnabled);
	}
	
	public void setMeasureLengthMode( boolean modeEnabled )	
	{
		CDecodedImage decodedImage = getViewImage();
		// Length measurement needs a positive calibration scale; without one the default mode is
		// set instead.
		if( decodedImage != null && getCalibScale( decodedImage, true) > 0.0 )
			setDrawMode(20, modeEnabled);			
		else
			setDefaultMode();
	}
	
	public void setMeasureProfileMode( boolean modeEnabled ) 
	{
		if( m_ImageView == null ) return;
		// The default mode is set first, so turning the mode off still clears the current
		// listener.
		setDefaultMode();
		if( ! modeEnabled ) return;
		
		if( m_ImageView.getDisplayImage() == null || m_ImageView.getViewImage() == null ||
				m_ImageView.getViewImage().getImage() == null )
				return;
		int iBitsPerPixel = m_ImageView.getViewImage().getBitsPerPixel();
		// Profiles and histograms accept only 8 or 16 bits per pixel; any other depth shows a
		// grayscale-only warning.
		if( iBitsPerPixel !=8 && iBitsPerPixel != 16 )
		{
			JOptionPane.showMessageDialog( this, ResImg.MSG_GRAYSCALE_ONLY , ResImg.TIP_MEASURE_PROFILE, JOptionPane.WARNING_MESSAGE );
			return;
		}
		m_ImageView.deselectAnnotations();
		if( m_ProfileListener == null ) m_ProfileListener = new ProfileListener();
		m_ProfileListener.setAnnotationType(52);
	   	setMode( m_ProfileListener, ResImg.getCursor( "c_adjust.gif" ), modeEnabled, true );
	}

	
	public void setShowHistogramMode( boolean modeEnabled ) 
	{
		if( m_ImageView == null ) return;
		setDefaultMode();
		if( ! modeEnabled ) return;
		
		if( m_ImageView.getDisplayImage() == null || m_ImageView.getViewImage() == null ||
				m_ImageView.getViewImage().getImage() == null )
				return;
		int iBitsPerPixel = m_ImageView.getViewImage().getBitsPerPixel();
		if( iBitsPerPixel != 8 && iBitsPerPixel != 16 )
		{
			JOptionPane.showMessageDialog( this, ResImg.MSG_GRAYSCALE_ONLY , ResImg.TIP_MEASURE_HISTOGRAM, JOptionPane.WARNING_MESSAGE );
			return;
		}	
		m_AdjustmentDlg = new HistogramDlg( m_ParentFrame, null, this, 
				m_ImageView.getViewImage().getImage(), m_ImageView, getActiveROI(), false );
		setAdjustMode( 1, false );
	}
	
	public void setShowOverviewMode( boolean modeEnabled, AbstractButton clickedButton ) 
	{
		if( m_ImageView == null ) return;
		// The default mode is set only when the call comes from a button; a call with no button
		// keeps the current mode.
		if( clickedButton != null ) setDefaultMode();
		if( m_OverviewDlg != null )
		{
			// Any open overview is closed before a new one is made, so only one exists at a time.
			m_OverviewDlg.onOK();
			m_OverviewDlg = null;
		}
		if( ! modeEnabled ) return;		
		if( m_ImageView.getDisplayImage() == null ) return;
		
		m_AdjustmentDlg = new OverviewDlg(  m_ParentFrame, m_Parent, clickedButton, this, 
				m_ImageView );
		// The same dialog is kept as both the adjustment dialog and the overview, which is why the
		// checks above exclude OverviewDlg.
		m_OverviewDlg = (OverviewDlg)m_AdjustmentDlg;
		setAdjustMode( 3, true );
	}
}
