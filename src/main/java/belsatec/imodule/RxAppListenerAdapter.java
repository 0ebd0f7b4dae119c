/*
 * A listener whose callbacks all have empty bodies, so a subclass overrides only the notifications
 * it cares about and inherits no-ops for the rest.
 */
package belsatec.imodule;

import belsatec.localunit.LocalUnit;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class RxAppListenerAdapter implements IRxAppListener
{

    @Override
    public void patientChanged(CPatient _patient)
    {
        
    }

    @Override
    public void userChanged(CUser _user)
    {
        
    }

    @Override
    public void moduleChanged(String _cmd)
    {
        
    }

    /**
     * Called on dental unit connection
     **/
    @Override
    public void dentalUnitConnected(LocalUnit _unit)
    {
        
    }

}
