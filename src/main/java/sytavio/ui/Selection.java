/*
 * Wraps a PlainSelection of tooth surfaces, mucosal areas and extraoral areas, and tells
 * registered listeners when it changes. Most mutators change the wrapped selection and then call
 * broadcastChange. The flagged clear and toggleSurface overloads can skip that call, and clearSite
 * never makes it, so callers of these must broadcast themselves when needed. Adding or removing a
 * tooth surface looks up the tooth in the given Mouth to pass whether it is primary.
 */
package sytavio.ui;

import java.awt.Point;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import sytavio.enums.AreaType;
import sytavio.enums.ExtraoralAreaType;
import sytavio.enums.MucosalAreaType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;

public class Selection
{
  private PlainSelection m_PlainSelection = new PlainSelection();
  /**
   * Raw list of SelectionListener objects, called in the order they were added.
   */
  private LinkedList m_Listeners = new LinkedList();

  public void setSelection(PlainSelection selection)
  {
    // A null argument fails here, before the stored selection is replaced or any listener is told.
    m_PlainSelection = (PlainSelection) selection.clone();
    broadcastChange();
  }

  public PlainSelection getPlainSelection()
  {
    // Returns the wrapped object itself, so changes made through it reach listeners only after a
    // later broadcastChange.
    return m_PlainSelection;
  }

  public boolean isEmpty()
  {
    return m_PlainSelection.isEmpty();
  }

  public void addListener(SelectionListener listener)
  {
    m_Listeners.add(listener);
    // A new listener is called at once, so it shows the current state without waiting for the next
    // change.
    listener.selectionChanged(this);
  }

  public void broadcastChange()
  {
    ListIterator iterator = m_Listeners.listIterator();

    // Every listener receives this same Selection and reads whatever state it needs from it.
    while (iterator.hasNext())
    {
      ((SelectionListener) iterator.next()).selectionChanged(this);
    }
  }

  public boolean hasManySurfacesOnCrown(Tooth tooth)
  {
    return m_PlainSelection.hasManySurfacesOnCrown(tooth.toothnumber());
  }

  public int getSurfacesOnTooth(ToothSiteType toothSite)
  {
    return m_PlainSelection.getSurfacesOnTooth(toothSite);
  }

  public void clear()
  {
    m_PlainSelection.clear();
    broadcastChange();
  }

  public void clear(boolean broadcastSelectionChange)
  {
    // Same as clear(), but listeners are told only when the flag is true.
    m_PlainSelection.clear();

    if (broadcastSelectionChange)
      broadcastChange();
  }

  public void clearSite(ToothSiteType site, AreaType areaType)
  {
    // Rebuilds the selection. It keeps every entry on other sites and, on the given site, only the
    // entries whose areas include areaType. For example, an entry on that site without areaType is
    // dropped. Sites are compared by intValue, and the new object replaces the old one without a
    // broadcast.
    PlainSelection ps = new PlainSelection();

    for (SelectionEntry e : m_PlainSelection)
    {
      if (e.getToothSite().intValue() != site.intValue())
        ps.add(e);
      else
        if (e.getAreas().contains(areaType))
          ps.add(e);
    }

    m_PlainSelection = ps;
  }

  public void clearBridge(boolean broadcastSelectionChange)
  {
    // The flag is passed on to PlainSelection, but this method broadcasts whatever its value.
    m_PlainSelection.clearBridge(broadcastSelectionChange);
    broadcastChange();
  }

  public Iterator iterator()
  {
    return m_PlainSelection.iterator();
  }

  public boolean contains(ToothSiteType toothSite, AreaType areaType)
  {
    return m_PlainSelection.contains(toothSite, areaType);
  }

  public boolean contains(ToothSiteType toothSite)
  {
    return m_PlainSelection.contains(toothSite);
  }

  public boolean contains(AreaType areaType)
  {
    return m_PlainSelection.contains(areaType);
  }

  public boolean contains(MucosalAreaType areaType)
  {
    return m_PlainSelection.contains(areaType);
  }

  public boolean contains(ExtraoralAreaType areaType)
  {
    return m_PlainSelection.contains(areaType);
  }

  public void addSurface(Mouth model, ToothSiteType toothSite, AreaType areaType)
  {
    // Asks the model whether the tooth at the site is primary, so the model must hold a tooth
    // there.
    m_PlainSelection.add(model.getTooth(toothSite).isPrimary(), toothSite, areaType);
    broadcastChange();
  }

  public void addMucosal(Mouth model, MucosalAreaType areaType, Point pos)
  {
    m_PlainSelection.add(areaType, pos);
    broadcastChange();
  }

  public void addExtraoral(Mouth model, ExtraoralAreaType areaType, Point pos)
  {
    m_PlainSelection.add(areaType, pos);
    broadcastChange();
  }

  public void toggleMucosal(Mouth model, MucosalAreaType areaType, Point pos)
  {
    // Removes the area if it is already selected, otherwise adds it at pos; listeners are told in
    // both cases.
    if (m_PlainSelection.contains(areaType))
      m_PlainSelection.remove(areaType);
    else
      m_PlainSelection.add(areaType, pos);

    broadcastChange();
  }

  public void toggleExtraoral(Mouth model, ExtraoralAreaType areaType, Point pos)
  {
    if (m_PlainSelection.contains(areaType))
      m_PlainSelection.remove(areaType);
    else
      m_PlainSelection.add(areaType, pos);

    broadcastChange();
  }

  public void toggleSurface(Mouth model, ToothSiteType toothSite, AreaType areaType, boolean broadcastSelectionChange)
  {
    // Same toggle as the three-argument overload, but it broadcasts only when the flag is true, so
    // several toggles can be followed by a single broadcastChange.
    if (m_PlainSelection.contains(toothSite, areaType))
    {
      m_PlainSelection.remove(model.getTooth(toothSite).isPrimary(), toothSite, areaType);
    }
    else
    {
      m_PlainSelection.add(model.getTooth(toothSite).isPrimary(), toothSite, areaType);
    }

    if (broadcastSelectionChange)
      broadcastChange();
  }

  public void toggleSurface(Mouth model, ToothSiteType toothSite, AreaType areaType)
  {
    if (m_PlainSelection.contains(toothSite, areaType))
      m_PlainSelection.remove(model.getTooth(toothSite).isPrimary(), toothSite, areaType);
    else
      m_PlainSelection.add(model.getTooth(toothSite).isPrimary(), toothSite, areaType);

    broadcastChange();
  }

  // ------------------------------------------------------
  // Generate strings
  // ------------------------------------------------------
  public String asString(Mouth model)
  {
    // The text comes from the wrapped selection's asString.
    return m_PlainSelection.asString();
  }

  public void adjusfForBridge(Mouth mouth)
  {
    // PlainSelection adjusts its entries against the bridges in the mouth, and then every listener
    // is notified.
    m_PlainSelection.adjusfForBridge(mouth);
    broadcastChange();
  }

}
