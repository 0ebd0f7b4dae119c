/*
 * Defines a project that holds a list of IShell items and creates new shells.
 */
package renvitec.smiledesign.interfaces;

import java.util.ArrayList;

public interface IProject {

  public ArrayList<IShell> getItems();

  public void setItems(ArrayList<IShell> items);

  public IShell createShell();
}
