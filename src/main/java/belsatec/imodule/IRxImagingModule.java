/*
 * Extends the module contract with a way to receive a worklist entry.
 */
package belsatec.imodule;

import valroro.types.CWorklistEntry;

public interface IRxImagingModule extends IRxModule
{
    
    /**
     * Set Worklist entry.
     **/
    public void setWorklistEntry(CWorklistEntry _wlEntry);

}
