/*
 * Shows a patient's attachments in a table and lets the user add, open, save and inactivate them.
 * The table rows are CDecodedImage objects set through setAttachments. A custom renderer turns
 * each row's stored original path into a short label and an approval icon. Selecting a row tells
 * the dental record service which image is selected, while selectAttachment moves the selection
 * without triggering that listener. Add reads a chosen file and stores it on the imaging server
 * through insertAttachment, View and Save fetch the original bytes back from the server, and
 * Inactivate hands the selected rows to the overview listener after a permission check.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.TableModelImages;
import belsatec.uikit.RxTable;
import belsatec.uikit.UITools;

import sytavio.enums.AttributeType;
import sytavio.enums.NumericInputType;
import sytavio.menueditor.MenuRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.res.ResDR;
import sytavio.ui.InputDialog;
import sytavio.ui.MenuViewItem;

import vallanix.tools.LoginDialog;

import cyrerex.ImageFactory;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import evronia.iclient.IDentalRecordServices;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CUser;

import sun.awt.shell.ShellFolder;

public class AttachmentPanel extends JPanel
   {
   	 /**
   	  * Table built on a TableModelImages; every handler casts getModel() to that type and indexes
   	  * its data list directly with the selected row numbers, so view rows are taken to be in model
   	  * order.
   	  */
   	 private RxTable m_AttachmentTable=null;
	   /**
	    * Kept in a field so selectAttachment can detach it while changing the selection in code
	    * and attach it again afterwards.
	    */
	   private ListSelectionListener m_AttachmentTableSelectionListener=null;
	   private JScrollPane m_AttachmentTableScroll=null;
	   private IRxApplication m_App=null;
	
	 /**
	  * Receives the inactivation requests from the Inactivate button.
	  */
	 private IImgOverviewListener m_ImgOverviewListener=null;	 
	    
	  public AttachmentPanel(IRxApplication a_app,IImgOverviewListener a_ImgOverviewListener)
	    {
	       this.m_App=a_app;
	       this.m_ImgOverviewListener=a_ImgOverviewListener;
	       // The model starts with no data; rows arrive later through setAttachments.
	       String[] c_names={"File Name","Format","File Date","Attachment Date","By",ResImg.L_BROWSER_COL_COMMENT};
	       TableModelImages m_AttachmentTableModel=new  TableModelImages(c_names,null);
	      m_AttachmentTable=new RxTable(m_AttachmentTableModel);
		    // No horizontal bar ever appears; the vertical bar shows only when the rows overflow
		    // the visible height.
		    m_AttachmentTableScroll=new JScrollPane(m_AttachmentTable,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		    m_AttachmentTableScroll.setVisible(true);
		  
		   m_AttachmentTableScroll.setBorder(null);
		  
		
		
		   m_AttachmentTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer(){
       
         public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int column)
          {
            Component c=super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
          
            // Only cells holding a CDecodedImage are decorated; any other value keeps the default
            // label rendering.
            if(c instanceof JLabel && value instanceof CDecodedImage)
             {
            
            	ImageIcon icn=null;
              // Attachments whose approval attribute is above zero get the problem-marker icon,
              // all others the plain leaf icon.
              if(((CDecodedImage)value).getCImage().getIntAttrib(CImage.AT_ATTACHMENT_APPROVAL)>0)
                icn=ResDR.loadIcon("i_plan_selected_problem.png"); 
              else
              icn=ImageFactory.loadIcon("tree_leaf.png");
              ((JLabel)c).setIcon(icn);
              
              String s_Label=((CDecodedImage)value).getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
              if(s_Label==null) s_Label= "<unknown>";
              else
                 {
                   
                   // Strips the directory and then the extension. With a separator of \,
                   // C:\docs\scan.pdf gives lsi 7 and becomes scan.pdf, then dpt 4 gives scan.
                   // Both checks need an index above 1, so a dot at index 0 or 1 is kept: a.pdf
                   // and .cfg stay as they are.
                   int lsi=s_Label.lastIndexOf(FileTools.getFileSeparator());
                   if(lsi>1)
                   	{
                   	  s_Label=s_Label.substring(lsi +1,s_Label.length());
                   	}
                   int dpt=s_Label.lastIndexOf(".");
                   if(dpt>1)
                   	{
                   	  s_Label=s_Label.substring(0,dpt);
                   	}
                   
                 }
               ((JLabel)c).setText(" " + s_Label);
              
              // Lets RxTable apply its label styling for this cell's selection and focus state
              // after the text and icon are set.
              RxTable.setLabelStyle(table,((JLabel)c),isSelected,hasFocus,row,column,false);
            }
                        
            return c; 
         }
       });
	    
	    
		   
		  // Walks the model rows with counter i and, at the first row whose index is in the
		  // current selection, which is the lowest selected row, passes that image to the dental
		  // record service and returns. With rows 2 and 5 selected, only row 2 is reported.
		  // Nothing is sent when no row is selected or the service is not available.
		  m_AttachmentTableSelectionListener=new ListSelectionListener()
		     {
		        public void valueChanged(ListSelectionEvent a_Ev)
		          {
		          	int i=0;
		          	
		          	AbstractList<CDecodedImage> imgs=((TableModelImages)(m_AttachmentTable.getModel())).getData();
		          	System.out.println("ImgOverviewPanel:AttachmentTable:setSelectedWith:"+imgs.size());
		          	for(CDecodedImage dimg:imgs)
		          	 {  
 		          	     int[] sl=m_AttachmentTable.getSelectedRows();
 		          	    	for(int s:sl)
 		          	    	  {		          	    		  
 		          	    	  	if(s==i)
 		          	    	  	 {
         		          	    	  	System.out.println("ImgOverviewPanel:AttachmentTable:setSelectedWith:"+dimg.getCImage().getImageID());
         		          	    	  	IDentalRecordServices drs=(IDentalRecordServices)m_App.getServiceProvider(IDentalRecordServices.class);
         		          	    	  	if(drs!=null)
         		          	    	  	  drs.setSelectedWith(dimg.getCImage());
               	            		        return;	 		          	    		  		
 		          	    	  	 }		          			          	    		        
 		          	    	  }	
		          		i++;
		          	 }
		          }
		     };
		     
		    m_AttachmentTable.getSelectionModel().addListSelectionListener(m_AttachmentTableSelectionListener);
	      
	      JPanel pnlData=new JPanel();
	      pnlData.setLayout(new BoxLayout(pnlData,BoxLayout.Y_AXIS));
	      pnlData.setOpaque(false);
	  
	    JPanel pnlAButtons=new JPanel();
	pnlAButtons.setLayout(new BoxLayout(pnlAButtons,BoxLayout.X_AXIS));
		 JButton btnAdd=new JButton("Add");
		  btnAdd.addActionListener(new ActionListener()
		     {
		     	 public void actionPerformed(ActionEvent e)
		     	   {
		     	   	 addAttachment();
		       }
		     });
		 JButton btnView=new JButton("View");
		 
		 btnView.addActionListener(new ActionListener()
		    {
		    	 public void actionPerformed(ActionEvent e)
		    	  {
		    	  	
		    	  	// View opens only the first selected row; any further selected rows are
		    	  	// collected but not opened.
		    	  	if(m_AttachmentTable.getSelectedRowCount()<1)
		    	  	  return;
		    	  	
		    	  	
		    	  	ArrayList<CDecodedImage> selected=new ArrayList<CDecodedImage>();
		    	  	
		    	   int[] sl=m_AttachmentTable.getSelectedRows();
		    	   
		    	   for(Integer s:sl)
		    	  	   selected.add((CDecodedImage) ((TableModelImages)(m_AttachmentTable.getModel())).getData().get(s));
		    	  	
		    	  	
		    	  	
		    	if(selected.size()>0)
		    	  {
		    	  	
		    	      byte[] imgdata=null;
		    	      try{
		    	      	// Fetches the stored original bytes from the server; a failure is printed
		    	      	// and leaves imgdata null, which ends in the message below.
		    	      	imgdata=m_App.getImagingProxy().getOrigImageData(selected.get(0).getCImage());
		    	    }catch(Exception ex) {ex.printStackTrace(System.out);}
                    if(imgdata!=null)
                       {
				            // Keeps only the file name part of the stored original path, with an
				            // empty default when the attribute is missing.
				            String s_Label=selected.get(0).getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_NAME,"");
             		    int lsi=s_Label.lastIndexOf(FileTools.getFileSeparator());
				           if(lsi>1)
				           	{
				           	  s_Label=s_Label.substring(lsi +1,s_Label.length());
				           	}
				           s_Label=toTempFileLabel(s_Label);
				           
				          // The temp name joins the temp directory, a fixed prefix, the current
				          // milliseconds and the cleaned label, e.g. rx_temp_12345_scan.pdf, so
				          // each view of the same attachment writes a separate file.
				          String os_name=FileTools.getTempDir()+"rx_temp_"+System.currentTimeMillis()+"_"+s_Label;
				             
				               try{       
			                      FileTools.writeByteArr(os_name,imgdata,false);
             		          
             		                       System.out.println("ImgOverviewPanel:attachment:calling desktop:"+os_name);
             		                       
                                    // The file goes to the platform's default application only if
                                    // the write produced it; an exception from either the write or
                                    // the open leads to the shell fall-back below.
                                    if((new File(os_name)).exists())
                                        Desktop.getDesktop().open(new File(os_name));
                                     
                                       System.out.println("ImgOverviewPanel:attachment:return from desktop");
                                    
					      }catch(Exception ex) {ex.printStackTrace(System.out);
						      // fall back to the Windows shell when the desktop cannot open the file
						      try{ 
    						      String cmd="cmd /c start \"view\" \""+os_name+"\"";
    						      System.out.println(cmd);
						           Runtime.getRuntime().exec(cmd);
						      }catch(Exception ex2) {ex2.printStackTrace(System.out);}
					      }
	                      }
	                  else System.out.println("ImgOverviewPanel:attachment:no transferimage data from server");
                    }
		    	   }
		    	});
		    	
		    	JButton btnSave=new JButton("Save");
		    	btnSave.addActionListener(new ActionListener()
		    	    {
		    	     	public void actionPerformed(ActionEvent e)
		    	     	  {
		    	     	  	 
		    	     	  	// Like View, Save writes only the first selected row.
		    	     	  	if(m_AttachmentTable.getSelectedRowCount()<1)
		    	    	  	  return;
		    	    	  	ArrayList<CDecodedImage> selected=new ArrayList<CDecodedImage>();
		    	    	  	
		    	      int[] sl=m_AttachmentTable.getSelectedRows();
		    	      
		    	      for(Integer s:sl)
		    	  	    selected.add((CDecodedImage) ((TableModelImages)(m_AttachmentTable.getModel())).getData().get(s));
		    	    	  	
		    	    	if(selected.size()>0)
		    	    	  {
		    	             // A user without export permission needs approval from a second login
		    	             // that holds it; a null result or one lacking the permission ends
		    	             // with a warning and nothing is written.
		    	             if(!m_App.getCurrentUser().hasPermission(CUser.PERM_EXPORT_IMAGE))
		 	                 {
	    	          		       // General setting 7 equal to 1 removes the option to skip the
	    	          		       // login, and setting 12 above zero offers to remember the
	    	          		       // approval.
	    	          		       boolean m_EnableSkip=true;
	    	          		       if(RxSettings.getGN(7, -1)==1)
	    	          		        m_EnableSkip=false;
	
	    	          		       boolean m_EnableRemember=(RxSettings.getGN(12, 0)>0);

		  	                   CUser approval=new LoginDialog(m_App.getMainFrame(), m_App.getResourceProxy(), true, m_EnableSkip, ResImg.L_APPROVAL_FOR_EXPORT,RxText.T_ERR_APPROVAL,true,m_EnableRemember).getApproval(AttachmentPanel.this);
		  	                   if(approval==null || !approval.hasPermission(CUser.PERM_EXPORT_IMAGE))
		  	                   	{
	                                JOptionPane.showMessageDialog(AttachmentPanel.this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
	                                return;
		  		
		  	                    }
		    	                     
		                       }
		    	          else
		    	           {
		    		  	           m_App.getCurrentUser();
		    		           
		    	           }
		    	           
		    	           byte[] imgdata=null;
		    	           try{
		    	      	       imgdata=m_App.getImagingProxy().getOrigImageData(selected.get(0).getCImage());
                            }catch(Exception ex) {ex.printStackTrace(System.out);}
                            
                           if(imgdata!=null)
                               {
									 // The chooser is shown in the system look and feel, and the
									 // application's own look and feel is restored as soon as it
									 // closes, before the file is written.
									 UITools.setSystemLookAndFeel();
									
								    File selectedFile=null;	
								    String filename=selected.get(0).getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
								  String comment=selected.get(0).getCImage().getStringAttrib(CImage.AT_ATTACHMENT_TYPE);
								  JFileChooser fd=null;
								   // The suggested file comes from the stored original path when
								   // present, and the chooser starts there; otherwise it is built
								   // from the type attribute and the image format, e.g. type
								   // Referral with format pdf suggests Referral.pdf.
								   if(filename!=null)
								   	{
								   	  selectedFile=new File(filename);
								   	  filename=selectedFile.getPath();
								   	  fd=new JFileChooser(filename);
								   	}
								   else
								   	{
								   	  selectedFile=new File(comment+"."+selected.get(0).getCImage().getImageInfo().getImageFormat());
								   	  fd=new JFileChooser();
								   	}
    					         	   fd.setDialogType(JFileChooser.SAVE_DIALOG);
								   fd.setMultiSelectionEnabled(false);
								   fd.setFileSelectionMode(JFileChooser.FILES_ONLY);
								   if(selectedFile!=null)
								     fd.setSelectedFile(selectedFile);
								   int returnVal = fd.showSaveDialog(AttachmentPanel.this);
									UITools.setRomexisLookAndFeel();
						
									 String os_name=null;
									   
									// Cancelling or closing the chooser leaves os_name null, so
									// nothing is written.
									if(returnVal == JFileChooser.APPROVE_OPTION) 
									     os_name=fd.getSelectedFile().getAbsolutePath();
									   	 
								       if(os_name!=null)
								         {
      		                      try{       
			                                 FileTools.writeByteArr(os_name,imgdata,false);
              		                    }catch(Exception ex) {ex.printStackTrace(System.out);}
              	                 }
                           	}
                        else System.out.println("ImgOverviewPanel:attachment:no transferimage data from server");
		    	    	  }
		          }
		      });
		    	
		      	   	 
		      
	pnlAButtons.setOpaque(false);		    		 		
	      pnlAButtons.add(btnAdd);
	      pnlAButtons.add(btnView);
	      pnlAButtons.add(Box.createHorizontalStrut(4));
	      pnlAButtons.add(btnSave);
	      // The glue after Save pushes the Inactivate button to the right end of the row.
	      pnlAButtons.add(Box.createHorizontalGlue());
	         JButton btnInactivate=new JButton("Inactivate");
		       btnInactivate.addActionListener(new ActionListener()
		         {
		    	      public void actionPerformed(ActionEvent e)
		     	      {	            
		     	     	    // Inactivation covers all selected rows. If any of them is approved,
		     	     	    // the current user needs the all-permissions right; otherwise an error
		     	     	    // is shown and none of the rows is inactivated.
		     	     	    if(m_AttachmentTable.getSelectedRowCount()<1) return;
		     	     	    ArrayList<CDecodedImage> selected=new ArrayList<CDecodedImage>();
		     	            boolean approved=false;
		    	            int[] sl=m_AttachmentTable.getSelectedRows();
		    	            CDecodedImage dic=null;
		    	            for(Integer s:sl)
		    	             { 
		    	      	         dic=(CDecodedImage) ((TableModelImages)(m_AttachmentTable.getModel())).getData().get(s);
		    	                selected.add(dic);
		    	                if(dic.getCImage().getIntAttrib(CImage.AT_ATTACHMENT_APPROVAL)>0)
		    	                      approved=true;
		    	             }
		    	            
		    	            
		    	            if(approved && !m_App.getCurrentUser().hasPermission(CUser.PERM_ALL))
		    	              {
		    	              	JOptionPane.showMessageDialog(AttachmentPanel.this, "User has no permission to inactivate Approved Attachments", "Unable to Inactivate", JOptionPane.ERROR_MESSAGE);	              	
		    	              	return;
		    	              }
		    	            // The actual inactivation is left to the overview listener, which
		    	            // receives this panel and the selected images.
		    	            m_ImgOverviewListener.inactivateImage(AttachmentPanel.this, selected);
		           }
		          });
		 	      
		    	        pnlAButtons.add(btnInactivate);
		 	    
	      
	      pnlData.add(pnlAButtons);
	      pnlData.add(Box.createVerticalStrut(2));
	      
	      // Caps the button row at its preferred height while letting it stretch to nearly any
	      // width, so the vertical BoxLayout gives extra height to the table rather than to the
	      // buttons.
	      Dimension cmax=pnlAButtons.getPreferredSize();
	      cmax.width=9999;
	      pnlAButtons.setMaximumSize(cmax);
	      
	      pnlData.add(m_AttachmentTableScroll);
	    
	    
	      setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
	      setOpaque(false);
	      add(pnlData);
	    
	    }
	  
	  
	  /**
	   * Reduces a label to its last path element and replaces each of " & | < > ^ % ! / \ : * ? CR
	   * and LF with an underscore, e.g. notes & plan?.txt becomes notes _ plan_.txt. The result
	   * goes into the temp file name and into the quoted cmd start command, where these characters
	   * have special meaning.
	   */
	  private static String toTempFileLabel(String a_Label)
	    {
	      String name=new File(a_Label).getName();
	      return name.replaceAll("[\"&|<>^%!/\\\\:*?\\r\\n]", "_");
	    }
	  
	  /**
	   * Asks for a file and a comment through the shared input dialog set up for file input. On
	   * confirmation with an existing file, it builds the attachment type from the custom
	   * attribute tag plus the dialog's attribute values and stores the file via insertAttachment.
	   * A confirmed dialog without a usable file shows an error; a cancelled dialog does nothing.
	   */
	  public void addAttachment()
	    {
	      DentalMenuItem dmis=new DentalMenuItem(MenuRoot.ATTACHMENT_MENU_ID,"Attachment:[sub][t][i]",true,false);
	      dmis.setInputPrompt("Enter Attachment Comment");
	      dmis.m_InputType=NumericInputType.FILE;
	      MenuViewItem mit=new MenuViewItem(null,"",dmis);
	      
                          
            if(InputDialog.getInput(m_App.getMainFrame(), this, mit, -1, -1,false))
               {
               	 if(mit.m_Attach!=null && mit.m_Attach.exists())
               	    {
               	    	String attr_note=AttributeType.getTag(AttributeType.CUSTOM);
                       
                       attr_note=ADentalNote.plugInAttributes(attr_note, mit.getAttributeValues());
               
               	    	  insertAttachment(m_App,mit.m_Attach,mit.getInputText(), attr_note);
                     }
                  else JOptionPane.showMessageDialog(this, null, "No File to Attach",JOptionPane.ERROR_MESSAGE);
               }
	    }
	    
     /**
      * Reads the whole file into memory, describes it in an ImageInfo, stores it on the imaging
      * server for the current patient and registers the result with the client imaging service.
      * Returns false only when the file cannot be read, and then nothing is stored. A current
      * patient must be set, since its person ID is read unconditionally.
      */
     public static boolean insertAttachment(IRxApplication a_App,File a_AttachmentFile,String a_ContextText,String a_TypeName)
          {
          	  boolean success=true;
    	      String mediafilename=a_AttachmentFile.getAbsolutePath();
    	      
    	      byte[] m_TransferImageData=null;
    	      try{
    	      	 m_TransferImageData=FileTools.readAsBytes(a_AttachmentFile);
                }catch(IOException ex){success=false;}
                
              
               
               if(success)
               	 {	
                   
    				  ImageInfo ii=new ImageInfo();
    			          
    				      // Date and time come from the file's last-modified time, not from the
    				      // moment of attaching.
    				      long lfd=a_AttachmentFile.lastModified();
    				      Calendar t_calendar=Calendar.getInstance();
    				      t_calendar.setTimeInMillis(lfd);
    				    
    				      int the_date=RxTimeTools.getDateInt(t_calendar);
    				      int the_time=RxTimeTools.getTimeInt(t_calendar);  
    				      
    				        ii.setImageDate(the_date);
    				        ii.setImageTime(the_time);
    				
    			       String format="-";
    		         // Format is the text after the last dot of the absolute path, e.g.
    		         // C:\scans\xray.pdf gives pdf; without any dot it stays -.
    		         int ed_idx=mediafilename.lastIndexOf('.');
    		         if(ed_idx>=0)
    		         	{
    		         	   format=mediafilename.substring(ed_idx + 1);
    		         	}
    		         ii.setImageFormat(format);
    		         ii.setImageSize(m_TransferImageData.length);
    		    
    		         ii.setImageSource(CImage.SOURCE_IMPORTED);// attachment source
    		         ii.setImageType(CImage.TYPE_BINARY);// document modality
    		         ii.setPatientID(a_App.getCurrentPatient().getPerson().getPersonID());
    				      
    					 CImage c_Img=new CImage(ii,m_TransferImageData);
    					 // Operator fields are filled only when a user is logged in.
    					 if(a_App.getCurrentUser()!=null)
    					   {   
    					   	ii.setUpdatedBy(a_App.getCurrentUser().getPersonID());
    					   	ii.setOperatorID(a_App.getCurrentUser().getPersonID());  
    					   	c_Img.replaceAttribute(CImage.AT_OPERATOR_ID, a_App.getCurrentUser().getPersonID());
    					    }
    					    
    					  // These attributes drive the panel: the original name feeds the table
    					  // label and the View and Save file names, and the type is the Save
    					  // fallback name.
    					  c_Img.replaceAttribute(CImage.AT_IMAGE_COMMENTS, a_ContextText);
    					  c_Img.replaceAttribute(CImage.AT_ATTACHMENT_TYPE, a_TypeName);
    					  c_Img.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME,mediafilename);
    					  
    					 
                        try{ 
                        // The shell's type description of the file is recorded when it can be
                        // read; a failure is printed and the attachment is stored without it.
                        ShellFolder sf=ShellFolder.getShellFolder(new File(mediafilename));
                        c_Img.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, sf.getFolderType());     
                        }
                        catch(Exception ex2) {ex2.printStackTrace(System.out);}
    					  
    					  System.out.println("AttachmentPanel:insertAttachment:storing comment attr:"+a_ContextText+":type attr:"+a_TypeName+":name attr:"+mediafilename);
    					       try{
    					       	  // The server's returned image replaces the local one; if the
    					       	  // call throws, the exception is dropped and the local c_Img is
    					       	  // kept.
    					       	  c_Img=(a_App.getImagingProxy().insertImage(a_App.getCurrentPatient(),null,c_Img,m_TransferImageData,a_App.getClientWorkstation().getDeviceID(),false));
    				    }catch(RemoteException ex2){}
    				    catch(Exception ex) {}	
    					 IImagingServices ims=(IImagingServices)a_App.getServiceProvider(IImagingServices.class);
    					
    					 CDecodedImage dec=new CDecodedImage(c_Img);	    					
    					    
    					
    				   // The stored image, wrapped for display, is registered with the client
    				   // imaging service.
    				   ims.addImage(dec);   
             }
          
          return success;
	  }
	  
	   
	  
	  /**
	   * Replaces the table data with the given list after removing CAD/CAM case entries, then
	   * refreshes the table. The removal changes the caller's list itself.
	   */
	  public void setAttachments(ArrayList<CDecodedImage> a_Attached)
	   {
	   	
	   	 if(m_AttachmentTable!=null)
	   	   {
	   	   	 
	   	   	 for(Iterator<CDecodedImage> it=a_Attached.iterator();it.hasNext();)
	   	   	 	 if(it.next().getImageInfo().getImageSubType()==CImage.IST_CADCAM_CASE) it.remove();
	   	 	
	   	 	((TableModelImages)(m_AttachmentTable.getModel())).setData(a_Attached);
	   	 	((TableModelImages)(m_AttachmentTable.getModel())).fireTableDataChanged();
	   	   }
	   }
	   
	   
	  /**
	   * Selects the row whose image ID matches, with the selection listener detached so the dental
	   * record service is not told about this change. When no row matches, i ends equal to the row
	   * count.
	   */
	  public void selectAttachment(CDecodedImage selected)
	    {
	  	  if(m_AttachmentTable!=null)
	  	   {
	  	   	  int i=0;			   	 
              for (Iterator<CDecodedImage> it = ((TableModelImages)(m_AttachmentTable.getModel())).getData().iterator(); it.hasNext();) 
	 	          {
                   CDecodedImage image = it.next();
    			   if (image.getImageID()==selected.getImageID())
                     {				
				        break;
                     }
                   i++;
                }	
                System.out.println("ImgOverviewPanel:selectAttachment:selecting row:"+i);  
                m_AttachmentTable.getSelectionModel().removeListSelectionListener(m_AttachmentTableSelectionListener);
			   m_AttachmentTable.getSelectionModel().setSelectionInterval(i,i);
			   m_AttachmentTable.getSelectionModel().addListSelectionListener(m_AttachmentTableSelectionListener);
			
		    }
	  	   
	    }
}
