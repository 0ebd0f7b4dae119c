/*
 * Modal dialog that offers one button per available capture type and records which one the user
 * picks. a_AvailableDevices is read at indexes 1 to 4 for panoramic, cephalometric, intraoral and
 * photo, and a button appears only where the entry is above zero. A button click stores its code
 * and closes the dialog, after which getSelectedType returns it; cancelling leaves -1.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;

public class CaptureTypeSelectionDlg extends RxDialog
 {
     /**
      * Stays -1 until a type button is pressed, including when the dialog is cancelled.
      */
     private int m_ImageType=-1;
     
     private CaptureTypeSelectionDlg(Frame pOwner, String aTitle, Component pComponent, int[] a_AvailableDevices) 
       {
         super(pOwner,aTitle, true);
         create_GUI(a_AvailableDevices);
       }

    public int getSelectedType()
      {
         return m_ImageType;
      }


     /**
      * The array needs at least five entries, since index 4 is read directly; index 0 adds no
      * button.
      */
     private void create_GUI(final int[] a_AvailableDevices)
      {
        int t=0;
        for(int i=0;i<a_AvailableDevices.length;i++)
             if(a_AvailableDevices[i]>0) t++;
       
       JPanel pnlButtons=PanelFactory.createEmptyPanel(0);
       
          if(a_AvailableDevices[1]>0)
             {
             	 pnlButtons.add(createButton(1, RxText.L_PANORAMIC, ResImg.loadIcon("icon_xpan.png")));
             }
             
           if(a_AvailableDevices[2]>0)
             {
             	 pnlButtons.add(createButton(2, RxText.L_CEPHALOMETRIC, ResImg.loadIcon("icon_xceph.png")));
             }  
                    
           if(a_AvailableDevices[3]>0)
             {
             	 pnlButtons.add(createButton(3, RxText.L_INTRAORAL, ResImg.loadIcon("icon_xintra.png")));
             }
             
             if(a_AvailableDevices[4]>0)
             {
             	 pnlButtons.add(createButton(4, RxText.L_PHOTO, ResImg.loadIcon("icon_cam.png")));
             }              
       
           // The standard OK/Cancel row is created but OK is hidden, so a type button is the only
           // way to choose.
           createOkCancelPanel();
           m_ButtonOK.setVisible(false);
           pnlButtons.add(Box.createRigidArea(new Dimension(5,0)));
           getContentPane().add(pnlButtons);
           pack();
                                      
      
      
      
      }
     
      protected void onOK()
       {
       	//Dummy, should not be called
       }
       
       
    protected void onCancel()
       {
        dispose();
       }
       
       
      protected int getHelpCode()
       {
        return 0;
       }
       
       
       /**
        * The code travels in the button's action command and is parsed back on click, e.g. code 3
        * sets command "3", and pressing the button stores type 3.
        */
       private JButton createButton(int a_code,String a_buttontitle,Icon a_icon)
         {
         	AbstractAction bntAction=new AbstractAction(a_buttontitle,a_icon)
               {
                public void actionPerformed(ActionEvent e)
                  {
                   String cmd=e.getActionCommand();
                   
                   
                 
                   m_ImageType=Integer.parseInt(cmd);
                   dispose();
                  }
               };
             	
             JButton cbtn =new JButton(bntAction);
            cbtn.setActionCommand(Integer.toString(a_code));
             return cbtn;
         }
 }
