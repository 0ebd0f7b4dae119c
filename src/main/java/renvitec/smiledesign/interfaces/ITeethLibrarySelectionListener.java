/*
 * Callback that receives a TeethLibraryUI.TeethLibraryElement when one is selected.
 */
package renvitec.smiledesign.interfaces;

import renvitec.smiledesign.ui.TeethLibraryUI;

public interface ITeethLibrarySelectionListener {
  public void onSelected(TeethLibraryUI.TeethLibraryElement element);
}
