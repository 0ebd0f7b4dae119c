package belsatec.imodule;

import belsatec.localunit.LocalUnit;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Callbacks pushed from the application to modules; register with IRxApplication.addAppListener.
 */
public interface IRxAppListener
{
    // called if patient selection has been changed
    public void patientChanged(CPatient _patient);

    // called on user change
    public void userChanged(CUser _user);

    // called on module change
    public void moduleChanged(String _cmd);

    // called on dental unit connection
    public void dentalUnitConnected(LocalUnit _unit);

}
