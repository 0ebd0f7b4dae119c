package belsatec.implant;

import sellemex.types.CImplant;

/**
 * Source of the implant model change events that tell of a new or changed current implant.
 */
public interface IImplantStateNotifier
{
  /**
   * Returns the implant now selected, or null.
   */
  public CImplant getCurrentImplant();
}
