/*
 * Table model for an editable list of content rows, each with a label, a free text and a
 * line-break flag. It keeps three parallel arrays passed in by reference, so edits land in the
 * caller's arrays. The row count comes from the contents array, and the other two must be at least
 * as long. Labels are held as indexes into ImgPrintEditor.item_strings.
 */
package renvitec.ui;

import javax.swing.table.AbstractTableModel;

import ralradex.res.RxText;

public class ContentTableModel extends AbstractTableModel
          {
          	int[] m_Contents=null;
          	 boolean[] m_Breaks=null;
          	 String[] m_CustomStrings=null;

              public ContentTableModel(int[] a_Contents,boolean[] a_Breaks,String[] a_CustomStrings)
                 {
                 	 this.m_Contents=a_Contents;
                 	 this.m_Breaks=a_Breaks;
                    this.m_CustomStrings=a_CustomStrings;
                 }

             public int getRowCount()
               {
                 if(m_Contents==null) return 0;
                 else return m_Contents.length;
               }
             public boolean isCellEditable(int row,int col)
                {
                	return true;
                }

              public String getColumnName(int col)
                 {
                 	if(col==0) return "Label";
                 	else if(col==1) return "Text";
                 	else if(col==2) return "LB";
                 	else return "-";
                 }

              public int getColumnCount()
                {
                  return 3;
                }

               /**
                * Column 0 accepts either the localized or the English item string, stores its
                * index and, for items 3 to 7, 17, 26 and 27, replaces the row's text with a
                * default unit such as mm. An unmatched label leaves the row unchanged. Column 1
                * stores the text as given. Every edit refreshes the whole table, and any exception
                * is printed instead of thrown.
                */
               public void setValueAt(Object value,int row,int col)
                 {
                 	try{
                 	   	if(col==0)
                 	   	  {
                 	   	  	 for(int i=0;i<ImgPrintEditor.item_strings.length;i++)
	                 	        {
		               	          if(value.toString().equals(ImgPrintEditor.item_strings[i]) || value.toString().equals(ImgPrintEditor.english_item_strings[i]))
		                   	         {
		                   	         	m_Contents[row]=i;
		                   	         	if(i==3) m_CustomStrings[row]="kV";
		                   	         	if(i==4) m_CustomStrings[row]="mA";
		                   	         	if(i==5) m_CustomStrings[row]="s";
		                   	         	if(i==6) m_CustomStrings[row]="mGy×cm²";
		                   	         	if(i==7) m_CustomStrings[row]="%";
		                   	         	if(i==17) m_CustomStrings[row]="mm";
		                   	         	if(i==26) m_CustomStrings[row]="mm";
		                   	         	if(i==27) m_CustomStrings[row]="mm";
		                   	         	
		                   	         	break;
		                   	         }
		                 	   	}
                 	   	  }
                 	   	if(col==1)
                 	   	   {
                 	   	   	m_CustomStrings[row]=new String(value.toString());

                 	   	  }

                 	   fireTableDataChanged();
                 	}
                 	catch(Throwable T) {T.printStackTrace(System.out);}
                 }

              /**
               * Column 0 always shows the localized string, even when the English one was entered,
               * and column 2 shows the localized yes or no text. Any other column shows row:col,
               * e.g. 4:3.
               */
              public Object getValueAt(int row,int col)
                {
                	if(col==0)
                	 {

                		 return ImgPrintEditor.item_strings[m_Contents[row]];
                    }
               if(col==1)
                 {
                 	return ((m_CustomStrings[row]==null)?null:m_CustomStrings[row]);
                 }
               if(col==2)
                 {

                 	return (m_Breaks[row])?RxText.L_YES:RxText.L_NO;
                 }


                  return ""+row +":"+col;
                }


          }
