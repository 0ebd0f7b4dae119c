package belsatec.ui;
import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.STLSplitter;
import belsatec.uikit.UITools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.typesg.Implant;

public class ImageControl extends JPanel implements  IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener {
    
	private ImplantActionController m_ActionController;
	
	public void setActionController(ImplantActionController controller){
		m_ActionController = controller;
		
		m_ActionController.addModeChangeListener(this);
		m_ActionController.addModelChangeListener(this);
	}
    protected ImageView m_ImageView;
    private ArrayList<ImageView> m_ImageViewStack = new ArrayList<>();
    protected ImagePanel m_ImagePanel;
    protected TitlePanel m_TitlePanel;
    private JToolBar m_ToolBar;
    protected JPopupMenu m_PopupMenu;
    private JButton m_ButtonClose;   
    private AdjustmentDlg m_AdjustmentDlg;
    public OverviewDlg m_OverviewDlg;

    public boolean m_ShowTitlePanel;
    private boolean m_PaintSelection;
    private boolean m_PaintImageDate;
    private boolean m_PolyMeasure;
    private int m_Row;
    private int m_Col;
    private boolean m_ZoomFactorChanged;
    private int m_StackIndex = -1;
    
    public MultiImageFrame m_Parent;
    private UndoController m_UndoController;
    private STLSplitter m_STLSplitter;
    
    private ImageControlHandler m_ImageControlHandler;
    
    private static final Color TITLE_BACKGROUND_COLOR = UITools.DEFAULT_BACKGROUND_COLOR;    
    private static final Color TITLE_READONLY_BACKGROUND_COLOR = Color.LIGHT_GRAY;
    
    
    public void setSTLSplitter(STLSplitter spl){
    	m_STLSplitter = spl;
    }
    
    public void setVisible(boolean b) {
        super.setVisible(b);
        if (m_OverviewDlg != null) {
            m_OverviewDlg.setVisible(false);
        }
    }
    
    public void setBackground(Color c) {
        super.setBackground(c);
        if (m_ImagePanel != null) {
            m_ImagePanel.setBackground(c);
        }
    }
    
    public JPanel getImagePanel() {
        return m_ImagePanel;
    }
    
    public void resetCursor() {
        if (m_ImagePanel != null) {
            m_ImagePanel.setCursor(null);
        }
    }
    
    public void setPaintSelection(boolean b) {
        m_PaintSelection = b;
        if (m_ImageView != null) {
            m_ImageView.setPaintSelection(m_PaintSelection);
        }
    }
    
    public void showCloseButton(boolean b) {
        if (m_ButtonClose != null) {
            m_ButtonClose.setVisible(b);
        }
    }    
    
    public void setPaintImageDate(boolean b) {
        m_PaintImageDate = b;
        if (m_ImageView != null) {
            m_ImageView.setPaintImageDate(m_PaintImageDate);
        }
    }
    
    public void setPolyMeasure(boolean b) {
        m_PolyMeasure = b;
    }
    
    public void showPopup(int x, int y) {
        if ((m_PopupMenu == null) || 
            (m_ImageView == null) ||
            (m_ImageView.getViewImage() == null)) {
            return;
        }
        if (m_ShowTitlePanel) {
            y -= m_TitlePanel.getHeight();
        }
        m_PopupMenu.show(m_ImagePanel, x, y);        
    }
    
    private void setImageView(ImageView imageView) {
        setImageView(imageView, true);
    }
    private void setImageView(ImageView imageView, boolean forceScaleRecalculation) {
        m_ImageView = imageView;
        if (m_ImageView != null) {
            m_ImageView.setParent(m_ImagePanel);
            m_ImageView.setPaintSelection(m_PaintSelection);
            m_ImageView.setPaintImageDate(m_PaintImageDate);
            m_ImagePanel.setBackground(new Color(RxSettings.getGN(200, -13158596)));
            setUndoControllerImages();

            CDecodedImage image = m_ImageView.getViewImage();
            if (image != null) {
                if(image.getImageType() == 4) {
                    m_ImagePanel.setBackground(new Color(RxSettings.getGN(201, -13158596)));
                }
                if (image.getCImage().isReadOnly()) {
                    if (m_ShowTitlePanel && !RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
                        m_TitlePanel.setBackground(TITLE_READONLY_BACKGROUND_COLOR);
                        m_ToolBar.setBackground(TITLE_READONLY_BACKGROUND_COLOR);
                    }
                } else if (m_ShowTitlePanel && !RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
                    m_TitlePanel.setBackground(TITLE_BACKGROUND_COLOR);
                    m_ToolBar.setBackground(TITLE_BACKGROUND_COLOR);
                }
                
                if (forceScaleRecalculation) {
                    m_ImageView.zoomToFit();
                    m_ImageView.resized(true);    
                }
                
                if (m_ShowTitlePanel) {
                    if (isShowing()) {
                        m_TitlePanel.setVisible(true);
                    }
                    // A new ancestor listener is added on every call with a view image, so title
                    // visibility is re-applied each time this control is added to or removed from
                    // a container hierarchy.
                    addAncestorListener(new AncestorListener() {
                        public void ancestorAdded(AncestorEvent event) {
                            m_TitlePanel.setVisible(true);
                            checkTitlePosition();
                        }
                        
                        public void ancestorRemoved(AncestorEvent event) {
                            m_TitlePanel.setVisible(false);
                        }
                        
                        public void ancestorMoved(AncestorEvent event) {
                        }
                    });
                    
                    enableButtons(true);
                    updateUndoRedoStatus();
                }                
            } else {
                // With no view image there is nothing to measure yet, so scaling is only flagged
                // for recomputation and happens once an image arrives.
                m_ImageView.setForceScaleRecalculation();
                // A template without a decoded image still gets a visible title panel; only a view
                // holding neither keeps the title hidden.
                if (m_ImageView.getCTemplateImage() == null) {
                    if (m_ShowTitlePanel) {
                        m_TitlePanel.setVisible(false);
                    }
                } else {
                
                    if (m_ShowTitlePanel) {
                        if (isShowing()) {
                            m_TitlePanel.setVisible(true);
                        }
                        addAncestorListener(new AncestorListener() {
                            public void ancestorAdded(AncestorEvent event) {
                                m_TitlePanel.setVisible(true);
                                checkTitlePosition();
                            }
                        
                            public void ancestorRemoved(AncestorEvent event) {
                                m_TitlePanel.setVisible(false);
                            }
                        
                            public void ancestorMoved(AncestorEvent event) {
                            }
                        });
                    }
                }
                // Buttons stay disabled until a decoded image is shown, even when a template title
                // is visible.
                enableButtons(false);
            }
            
            if (m_ShowTitlePanel) {
                String text = m_ImageView.getImageTitle();
                StringBuilder add = new StringBuilder(m_ImageView.getImageComment() != null ? m_ImageView.getImageComment() : "");
                if (image != null) {
                    String snapshotinfo = getSnapshotInfo(image);
                    add.append(snapshotinfo);
                }
                m_TitlePanel.setImageTitle(text, m_ImageView.getImageEval(), add.toString(), m_ImageView.isMirrored());
            }
        } else {
            // Clearing the view also clears the undo controller's images, so undo and redo cannot
            // act on an image that is no longer displayed.
            m_UndoController.setViewImage(null);
            if (m_ShowTitlePanel) {
                m_TitlePanel.setImageTitle(null, null, null, false);
                m_TitlePanel.setVisible(false);
            }
            enableButtons(false);
        }
                    
        // Flagged on every call, including a null view, so the next repaint refreshes
        // zoom-dependent state.
        m_ZoomFactorChanged = true;
        setBorder();
        repaintFrame();
    }
    
    private String getSnapshotInfo(CDecodedImage image) {
		CImage cimage = image.getCImage();
		StringBuilder b = new StringBuilder();

		DecimalFormat df = new DecimalFormat("00.0");
		
		// Slice info is added only when string attribute 194 exists; without it the title gets no
		// suffix, even if thickness or distance are set.
		if (cimage == null || cimage.getStringAttrib(194) == null)
			return "";
		else {
            // A value of -1 marks an unset attribute. With thickness 0.5 and distance 1.25 the
            // suffix reads ", <thickness label> 00.5<mm label>, <distance label> 01.2<mm label>"
            // because of the "00.0" pattern.
            if (cimage.getDoubleAttrib(191) != -1) {
    			double d = cimage.getDoubleAttrib(191);
    			b.append(", "); //$NON-NLS-1$
    			b.append(ResImg.L_SLICE_THICKNESS);
    			b.append(" ");
                b.append(df.format(d));
    			b.append(ResImg.L_SLICE_UNIT_MM);
            }

            if (cimage.getDoubleAttrib(192) != -1) {
    			double d = cimage.getDoubleAttrib(192);
    			b.append(", "); //$NON-NLS-1$
    			b.append(ResImg.L_SLICE_DISTANCE);
    			b.append(" ");
                b.append(df.format(d));
                b.append(ResImg.L_SLICE_UNIT_MM);
            }			
		}
		return b.toString();
	}
    
    private void setUndoControllerImages() {
        ArrayList<CDecodedImage> imageList = null;
        if (m_ImageView != null) {
            imageList = new ArrayList<CDecodedImage>();
            CDecodedImage cdi = m_ImageView.getViewImage();
            if (cdi != null) {
                // A smart pan image contributes every decoded image in the stack to undo, so one
                // undo step covers all slices; any other image registers only itself.
                if (cdi.getCImage().isSmartPanImage()) {
                    if (m_ImageViewStack != null) {
                        Iterator<ImageView> iterator = m_ImageViewStack.iterator();
                        while (iterator.hasNext()) {
                            ImageView iv = iterator.next();
                            imageList.add(iv.getViewImage());
                        }
                    }
                } else {
                    imageList.add(cdi);
                }
            }
        }
        
        m_UndoController.setViewImage(imageList);
    }    
    
    public void removeTopMostImage(boolean showAnnotations) {
        // Index 0 is the topmost image. Dropping from two images to one hides the stack scroll bar
        // and resets it with -1; with three or more, the bar stays and moves to position 0.
        if (m_ImageViewStack != null && m_ImageViewStack.size() > 1) {
            if (m_ImageViewStack.size() == 2) {
                ImageView iv = m_ImageViewStack.get(0);
                m_ImageViewStack.remove(iv);
            
                updateStackSBLimitsAndValue(-1);
                setStackScrollBarVisible(false);
                
                setImageView(m_ImageViewStack.get(0));
                m_ImageView.setForceScaleRecalculation();
            } else {
                m_ImageViewStack.remove(0);
            
                updateStackSBLimitsAndValue(0);
                setStackScrollBarVisible(true);
                setImageView(m_ImageViewStack.get(0));
                m_ImageView.setForceScaleRecalculation();
            }            
        } else {
        	// The last remaining view is removed before setImage(null), so the stack is empty once
        	// the control has been cleared.
        	if(m_ImageViewStack != null && m_ImageViewStack.size() == 1)
        	{        		
        		m_ImageViewStack.remove(0);
        	}
            setImage(null, showAnnotations);
        }        
    }
    
    public void addImage(CDecodedImage image, boolean showAnnotations) {
        
        // A new image shares the template of the current top view and is pushed at index 0, so it
        // becomes the topmost, visible image.
        if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
            CTemplateImage cti = m_ImageViewStack.get(0).getCTemplateImage();
            ImageView imageView = new ImageView(cti);
            imageView.setViewImage(image);
            imageView.setShowAnnotationsMode(showAnnotations);
            imageView.setShowMeasurementsMode(showAnnotations);
            m_ImageViewStack.add(0, imageView);
            
            setImageView(imageView);
            m_ImageView.setForceScaleRecalculation();
            
            updateStackSBLimitsAndValue(0);
            setStackScrollBarVisible(true);
            update2DImplants(-1);
        } else {
            // With an empty stack the image becomes the single view rather than the start of a
            // stack.
            setImage(image, showAnnotations);
        }        
    }
    
	public void setImage(CDecodedImage image, boolean showAnnotations){
		setImage(image, showAnnotations, true);
	}
	
    public void setImage(CDecodedImage image, boolean showAnnotations, boolean fitToImage) {
        // A void template blocks image replacement entirely, including clearing with null.
        if (isVoid()) {
            return;
        }
        
        CDecodedImage oldImage = null;
        
        // The old image is only remembered here; it is detached from the parent at the end, after
        // the view has moved to the new image.
        if (image == null) {
            if (m_ImageView != null && m_ImageView.getViewImage() != null) {
                System.out.println("ImageControl:setImage:detaching image:"+m_ImageView.getViewImage().getImageID()); //$NON-NLS-1$
                oldImage = m_ImageView.getViewImage();
            }
            if (m_AdjustmentDlg != null) {
                m_AdjustmentDlg.onCancel();
            }
        }
        // The stack is cleared before the view is reused, so the control afterwards holds at most
        // this one image.
        m_ImageViewStack.clear();
        if (m_ImageView != null) {
            m_ImageView.setViewImage(image);
            if (m_ShowTitlePanel && isShowing()) {
                m_TitlePanel.setVisible(true);
            }
            checkTitlePosition();
        } else {
            // The first image creates the view; later calls reuse it so its listeners and settings
            // carry over.
            m_ImageView = new ImageView(image);
        }
        setImageView(m_ImageView, fitToImage);
        
        // A null image leaves the stack empty, so isStackedControl and removeTopMostImage treat
        // the control as empty.
        if (image != null) {
            m_ImageViewStack.add(m_ImageView);
        }
        m_ImageView.setShowAnnotationsMode(showAnnotations);
        m_ImageView.setShowMeasurementsMode(showAnnotations);
        
        updateStackSBLimitsAndValue(-1);
        setStackScrollBarVisible(false);
        update2DImplants(-1);
        
        if (oldImage != null) {
            m_Parent.detachImage(oldImage, this);
        }
    }
    
    private void update2DImplants(int currentlyActiveImplantId) {
    	
		if (m_ImageView != null) {
			CImage cimage = m_ImageView.getCImage();
			if (cimage != null) {
				
				// Without a splitter no implant shapes are pushed, so the view keeps whatever
				// shapes it already has.
				if(m_STLSplitter == null)
					return;
					
				LinkedList<CImplant> implants = cimage.getImplants();

				Vector<ImplantShape2D> shapes = new Vector<ImplantShape2D>();

				// Shapes use the image's calibration scale and pixel size, so implant outlines
				// match the image geometry.
				double scale = cimage.getCalibScale();

				if (implants != null) {
					Iterator<CImplant> iterator = implants.iterator();

					while (iterator.hasNext()) {
						CImplant current = iterator.next();
						if (!current.isDeleted()) {
							ImplantShape2D shape = new ImplantShape2D(current,
									scale);
							shape.setDataDimensions(m_ImageView.getImageWidth(),
									m_ImageView.getImageHeight());
							// Only the implant whose id matches is drawn as active; -1 activates
							// none.
							if (current.getImplantId() == currentlyActiveImplantId) {
								shape.setActivated(true);
							}
							Implant impl = current.getImplant();
							String fileName = current.getImplant().getSourceFile();
							if (fileName != null) {					
								try {
									byte[] bytes = m_STLSplitter.getVoxelBytes(fileName);
									shape.setVoxelBytes(bytes);
								} catch (Exception e) {
									JOptionPane.showMessageDialog(this,
											"Geometry corresponding "
													+ impl.getManufacturer() + " implant "
													+ impl.getProductLine() + " - "
													+ impl.getModel() + " is missing",
											ResImg.L_IMPLANT_LIBRARY,
											JOptionPane.ERROR_MESSAGE);
									// When one implant's geometry cannot be loaded, the error is
									// shown once and the remaining implants are skipped; the
									// shapes built so far are still applied below.
									break;
								}
							}

							shapes.add(shape);
						}					
					}
				}
				m_ImageView.updateImplants(shapes);
			}
		}
	}
    
    public void addImplant(CImplant implant){
    	if (m_ImageView != null) {
			CImage cimage = m_ImageView.getCImage();

			if (cimage != null) {
				cimage.addImplant(implant);
				try {
					update2DImplants(-1);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this,
							"Geometry corresponding this implant is missing",
							ResImg.L_IMPLANT_LIBRARY,
							JOptionPane.ERROR_MESSAGE);
				}
				if (m_ActionController != null)
					m_ActionController.setImplantAdding(false);
				m_ImagePanel.repaint();
			}
		}
    }
    
    public void updateImplant(CImplant implant) {
		if (m_ImageView != null) {
			CImage cimage = m_ImageView.getCImage();
			if (cimage != null && implant != null) {
				// Shapes are rebuilt and the panel repainted only when the image reports that it
				// accepted the update; the changed implant becomes the active one.
				if(cimage.updateImplant(implant)){
					update2DImplants(implant.getImplantId());
					m_ImagePanel.repaint();
				}				
			}
		}
	}

    public void setImageStack(ArrayList<CDecodedImage> images, boolean showAnnotations) {
        if (images == null || isVoid()) {
            return;
        }
        
        // By default the middle slice is shown, e.g. index 2 for five images. Integer attribute
        // 172 on the first image overrides this when it lies within 0..size-1.
        int masterStackIndex = images.size() / 2;
        if (!images.isEmpty()) {
            int storedIndex = images.get(0).getCImage().getIntAttrib(172);
            if (storedIndex >= 0 && storedIndex < images.size()) {
                masterStackIndex = storedIndex;
            }
        }
        
        m_ImageViewStack.clear();
        // Images are pushed in reverse, so images.get(0) ends up last in the stack and the last
        // image sits at index 0, the topmost position.
        for (int i = images.size() - 1; i >= 0; i--) {
            ImageView imageView = new ImageView(images.get(i));
            imageView.setShowAnnotationsMode(showAnnotations);
            imageView.setShowMeasurementsMode(showAnnotations);
            m_ImageViewStack.add(imageView);
            
        }
        
        // An empty list reaches this get with index 0 and throws IndexOutOfBoundsException.
        setImageView(m_ImageViewStack.get(masterStackIndex));
        // The scroll bar value is one past the stack index; every call site adds 1 to the index it
        // shows.
        updateStackSBLimitsAndValue(masterStackIndex + 1);
        setStackScrollBarVisible(true);
        update2DImplants(-1);
    }
    
    /** Updates stack according to the study images of templateImage. */
    public void setCTemplateImage(CTemplateImage templateImage, boolean showAnnotations) {        
        // Without study images the template alone forms the view; the existing stack is not
        // cleared here.
        if (templateImage.getCStudyImages() == null ||
            templateImage.getCStudyImages().size() <= 0) {
            setImageView(new ImageView(templateImage));
            if(m_ImageView != null){
				m_ImageView.setShowAnnotationsMode(showAnnotations);
				m_ImageView.setShowMeasurementsMode(showAnnotations);
				update2DImplants(-1);
			}
        } else {
            int stackSize = templateImage.getCStudyImages().size();
            int masterStackIndex = 0;
            m_ImageViewStack.clear();
            for (int i = 0; i < stackSize; i++) {
                ImageView imageView = new ImageView(templateImage);
                imageView.setShowAnnotationsMode(showAnnotations);
                imageView.setShowMeasurementsMode(showAnnotations);
                if (templateImage.getCStudyImages() != null) {
                    if(((CStudyImage)templateImage.getCStudyImages().get(i)).getCDecodedImage() != null)
                        imageView.setViewImage(((CStudyImage)templateImage.getCStudyImages().get(i)).getCDecodedImage());
                }
                m_ImageViewStack.add(imageView);
            }
            
            if (stackSize > 0) {
                CDecodedImage decodedImage = null;

                masterStackIndex = 0;

                // Only smart pan studies start on the middle slice or on stored attribute 172;
                // other studies always start at index 0.
                decodedImage = ((CStudyImage)templateImage.getCStudyImages().get(0)).getCDecodedImage();
                if (decodedImage != null) {
                    CImage cimage = decodedImage.getCImage();
                    if (cimage != null && cimage.isSmartPanImage()) {
                        masterStackIndex = stackSize / 2;
                        int storedIndex = cimage.getIntAttrib(172);
                        System.out.println("ImageControl:setCTemplateImage:setting stored stack position:"+storedIndex);
                        if (storedIndex >= 0 && storedIndex < stackSize) {
                            masterStackIndex = storedIndex;
                        }
                    }
                }
            }            
            setImageView(m_ImageViewStack.get(masterStackIndex));
            updateStackSBLimitsAndValue(masterStackIndex + 1);
            // The scroll bar is shown only for two or more slices, but it is never hidden here, so
            // one left visible by an earlier stack stays on screen.
            if (stackSize > 1) {
                setStackScrollBarVisible(true);
            }
            update2DImplants(-1);
        }
    }    
    
    public int getRow() {
        return m_Row;
    }
    
    public int getCol() {
        return m_Col;
    }    
    
    public ImageView getImageView() {
        return m_ImageView;
    }

    public boolean isStackedControl() {
        return (m_ImageViewStack != null && m_ImageViewStack.size() > 1);
    }    
    
    public ArrayList<ImageView> getImageViewStack() {
        return m_ImageViewStack;
    }
    
    public boolean isShowingTopmostImage() {
        // Index -1 marks a control with no stack and 0 marks the top of a stack; both count as
        // showing the topmost image.
        return (m_StackIndex <= 0);
    }
    
    public double getImageWeightX(LinkedList<CDecodedImage> imageList) {
        
        if (m_ImageView != null) {
            return m_ImageView.getImageWeightX(imageList);
        }
        // Without a view, 0.5 is returned as a centred weight.
        return 0.5;
    }
    
    public double getImageWeightY(LinkedList<CDecodedImage> imageList) {
        
        if (m_ImageView != null) {
            return m_ImageView.getImageWeightY(imageList);
        }
        return 0.5;
    }
    
    public boolean hasImage() {
        boolean hasImage = (m_ImageView != null && m_ImageView.getViewImage() != null);
        return hasImage;
    }
    
    public boolean hasTemplateImage(boolean checkNotVoid) {
        boolean hasImage = false;
        if (m_ImageView != null) {
            CTemplateImage ti = m_ImageView.getCTemplateImage();
            if (ti != null) {
                if (!checkNotVoid || !ti.isVoid()) {
                    hasImage = true;
                }
            }
        }
        return hasImage;
    }
    
    public boolean isVoid() {
        boolean isVoid = false;
        if (m_ImageView != null) {
            CTemplateImage ti = m_ImageView.getCTemplateImage();
            if (ti != null) {
                isVoid = ti.isVoid();
            }
        }
        return isVoid;
    }
    
    public int getImageType() {
        int type = 0;
        if (m_ImageView != null) {
            CTemplateImage ti = m_ImageView.getCTemplateImage();
            if (ti != null) {
                type = ti.getImageType();
            }
        }
        return type;
    }    
    
    public void resizeContents() {
        if (m_ImageView != null) {
            if (m_ImageView.getViewImage() != null) {
                if (m_ImageView.getViewImage().getImage() != null) {
                    // Resizing is skipped until the decoded image has pixel data, so the view only
                    // rescales when there is something to draw.
                    m_ImageView.resized(false);
                }                
            }
        }
        m_ZoomFactorChanged = true;
    }
    
    public void setImageScale(double scale) {
        if (m_ImageView != null) {
        	
            m_ImageView.setImageScale(scale);
            m_ZoomFactorChanged = true;
            
            if(m_ImageControlHandler != null){
            	// The handler is told the resulting zoom factor, which the view computes from the
            	// requested scale.
            	m_ImageControlHandler.setImageVewScale(m_ImageView.getZoomFactor());
            }
        }
    }
    
    public void cleanUp() {
        cleanUp(true);
    }
    
    public void cleanUp(boolean removeTitlePanel) {
        
        // A pending adjustment is accepted before the views are torn down, so its result is not
        // lost.
        acceptAdjustment();
    	
        if (m_ActionController != null) {
			m_ActionController.removeModeChangeListener(this);
			m_ActionController.removeModelChangeListener(this);		
		}
        
        removeAnnosOfType(53);
        
        if (m_OverviewDlg != null) {
            m_OverviewDlg.onOK();
            m_OverviewDlg = null;
        }
        
        closeOpHistoryDlg();
        if (m_TitlePanel != null && removeTitlePanel) {
            if (!FadeBoxPanel.m_BlackMode) {
                // The title panel is removed from the main frame's layered pane only when black
                // mode is off.
                m_Parent.m_App.getMainFrame().getLayeredPane().remove(m_TitlePanel);
            }
        }        
        setIpToolBarVisible(false);
        
        if (m_ImageViewStack != null) {
            Iterator<ImageView> iterator = m_ImageViewStack.iterator(); 
            while (iterator.hasNext()) {
                ImageView iv = iterator.next();
                if (iv != null) {
                    iv.cleanup();
                }
            }
        }
        
        // The current view is replaced by an empty one that is cleaned up immediately, so later
        // calls still find a non-null m_ImageView.
        m_ImageView = new ImageView((CDecodedImage)null);
        m_ImageView.cleanup();
        
        m_UndoController.setViewImage(null);
    }    
    
}
