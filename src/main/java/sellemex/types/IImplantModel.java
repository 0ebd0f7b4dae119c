package sellemex.types;

import sellemex.tools.IVoxelSource;

/** Dental implant model.
 */
public interface IImplantModel
{
   /** Manufacturer name, e.g. Nobel Biocare.
    */
   public String getManufacturer();

   /** Product line, e.g. Nobel Replace Select or Nobel Active.
    */
   public String getProductLine();

   /** ID in implant library.
    */
   public int getLibraryId();

   /** Name of source (VTK-)file.
    */
   public String getSourceFile();

   /** Name for display in user interface.
    */
   public String getName();

   /** Get basic implant parameters.
    */
   public CImplant getImplant();

   /** Get optional voxel source.
    */
   public IVoxelSource getVoxelSource();
}
