package belsatec.implant;

import java.util.Vector;

import belsatec.tools.DatabaseController;

import sellemex.tools.IVoxelSource;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;

/**
 * What the implant dialogs (library, properties, abutment) ask of the controller of the view they
 * serve: changes of the current implant and abutment, implant adding, and the implant library.
 */
public interface IImplantActionController
{
  /**
   * Returns the controller of the database the library is kept in.
   */
  public DatabaseController getDatabaseController();

  /**
   * Adds a listener of the implant model changes.
   */
  public void addModelChangeListener(ModelChangeListener ml);

  /**
   * Starts adding an implant of the given library implant.
   */
  public void setImplantAdding(CImplantLib implant);

  /**
   * Starts adding an abutment of the given library abutment.
   */
  public void setAbutmentAdding(CAbutmentLib abutment);

  /**
   * Makes the library implant the one used when no other is chosen.
   */
  public void setDefaultImplant(CImplantLib implant);

  /**
   * Adds the given library implants to the view.
   */
  public void addAllImplants(Vector<CImplantLib> implants);

  /**
   * Stores a new library implant.
   */
  public void addLibraryImplant(CImplantLib implant) throws Exception;

  /**
   * Stores the changes of a library implant.
   */
  public void updateLibraryImplant(CImplantLib implant) throws Exception;

  /**
   * Stores the changes of a library abutment.
   */
  public void updateLibraryAbutment(CAbutmentLib abutment) throws Exception;

  /**
   * Deletes a library implant.
   */
  public void deleteLibraryImplant(CImplantLib implant) throws Exception;

  /**
   * Deletes the library implants of a manufacturer, or of one of its product lines if
   * description is not null.
   */
  public void deleteLibraryImplants(String modality, String description) throws Exception;

  /**
   * Gives the current implant the shape of the library implant.
   */
  public void matchCurrentImplant(CImplantLib implant);

  /**
   * Gives the current implant's abutment the shape of the library abutment.
   */
  public void matchCurrentAbutment(CAbutmentLib abutment);

  /**
   * Gives the current implant's abutment the given shape.
   */
  public void matchCurrentAbutment(Abutment abutment);

  /**
   * Applies the given values to the current implant.
   */
  public void updateCurrentImplant(Implant influences);

  /**
   * Applies the given values to the current implant and its abutment.
   */
  public void updateCurrentImplant(Implant influences, Abutment abutInfluences);

  /**
   * Applies the given values to the abutment of the current implant.
   */
  public void updateCurrentAbutment(Abutment abutInfluences);

  /**
   * Rotates the current implant about its axis.
   */
  public void axisRotateImplant(double rad, boolean steal, boolean align);

  /**
   * Puts the library abutment on the current implant.
   */
  public void addAbutment(CAbutmentLib abut);

  /**
   * Puts the abutment, with its voxel data, on the current implant.
   */
  public void addAbutment(Abutment abut, IVoxelSource source);

  /**
   * Removes the abutment of the current implant.
   */
  public void deleteAbutmentOfCurrentImplant();

  /**
   * Returns the voxel data the abutments are cut from.
   */
  public IVoxelSource getAbutmentVoxelSource();
}
