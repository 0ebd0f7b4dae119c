package jallanex.viewmodel;

import jallanex.viewmodel.interfaces.IRefreshListener;

import java.util.LinkedList;

import javax.swing.JPanel;

abstract public class CBasePagePanel extends JPanel 
{
	/**
	 * Shared by every page, since the list is static. Listeners are only ever added, never
	 * removed, and the same one can be added twice.
	 */
	private static LinkedList<IRefreshListener> m_list = new LinkedList<IRefreshListener>(); // points to registered refresh listeners
	
	 public abstract void OnOK(); // Any user saves data
	 
	 public static void RefreshAll() // Refreshes all users of the data. Should be called after data save if user in another page uses the same data 
	 {
		 // Listeners are called in the order they were registered. One added twice is refreshed
		 // twice.
		 for (int i=0;i < m_list.size(); i++) 
		 {
			 IRefreshListener iref = m_list.get(i);
			 iref.OnRefresh();
		 }
	 }
	 
	 public static void AddRefreshListener(IRefreshListener iref)
	 {
		 m_list.add(iref);
	 }
	 
	 /**
	  * The text as a double, or dCurrent when it does not parse.
	  */
	 protected static double parseOr(String szText, double dCurrent)
	 {
		 try {
			 return Double.parseDouble(szText);
		 } catch (NumberFormatException ex) {
			 return dCurrent;
		 }
	 }
	 
	 public static void main(String[] args) 
	 {
	 }
}
