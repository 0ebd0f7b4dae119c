package belsatec.imodule;

import javax.swing.JComponent;

import belsatec.iadmin.IAdminModule;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Lifecycle contract run by the application: initModule, loadServices, createUI, createUIDone,
 * then setSelected on demand and exitModule on shutdown.
 */
public interface IRxModule
{
    // Central Application Hook
    public final String CMD_PATIENTS = "patients";

    /**
     * The CMD_ strings identify a module or action and are what moduleChanged receives; changing a
     * value breaks matching on the listener side.
     */
    public final String CMD_FILES = "files";

    public final String CMD_APP_BOOK = "app_book";

    public final String CMD_CLINIC = "clinic";

    public final String CMD_RECORD = "record";

    public final String CMD_XRAY = "xray";

    public final String CMD_IMG3D = "img3d";

    public final String CMD_IMPLANT = "implant";

    public final String CMD_EDU = "edu";

    public final String CMD_CEPH = "ceph";

    public final String CMD_CADCAM = "cadcam";

    public final String CMD_ADMIN = "admin";

    /**
     * Login and logout share the command namespace with modules even though they are actions.
     */
    public final String CMD_LOGIN = "login";

    public final String CMD_LOGOUT = "logout";

    public final String CMD_SMILEDESIGN = "smiledesign";
    
    /**
     * Init Module Routine. Called before createUI.
     **/
    public abstract void initModule(IRxApplication _application) throws Exception;

    /**
     * Pre-Load any services and load services from other modules. Called after
     * initModule and pre-loads any system elements. Do NOT change the state of other
     * modules here. Call sync if external modules need to be created for this
     * module.
     **/
    public abstract void loadServices();

    /**
     * Builds the whole Module UI. This Method may make use of any other Module's
     * Panel from other Modules. The Other Module can be accessed by the Application
     * Engine.
     **/
    public abstract void createUI();

    /**
     * Perform a synchronization to other component, i.e. other Modules or load a
     * service from an external template. This method is called after createUI.
     * 
     * @return true on success otherwise throws an exception
     **/
    public abstract boolean createUIDone();

    /**
     * Clean up everything.
     **/
    public abstract void exitModule();

    /**
     * Return Module Name
     **/
    public abstract String getName();

    /**
     * Return Module Version
     **/
    public abstract int[] getVersion();

    /**
     * Returns a HelpCode
     **/
    public abstract int getHelpCode();

    /**
     * Called when module is selected.
     **/
    public abstract void setSelected();

    /**
     * Called when frame has been moved.
     **/
    public abstract void frameMoved();

    /**
     * Return Main Panel
     **/
    public abstract JComponent getMainPanel();

    /**
     * Return Admin Panel
     **/
    public abstract IAdminModule getAdminModule();

    /**
     * Return true if the module needs a patient. Module is shown only if a patient
     * has been selected.
     **/
    public abstract boolean needsPatient();

    /**
     * Return false if module can not be closed because it is busy. Ask user for
     * what to do.
     **/
    public abstract boolean canClose();

    /**
     * Method to set a new Patient in the Module, not to be set by the Module. Called
     * by the main engine.
     * 
     * @param _patient Patient to set
     **/
    public abstract void setPatient(CPatient _patient);

    /**
     * Method to set a new User in the Module, not to be set by the Module. Called by
     * the main engine.
     * 
     * @param _user User to set
     **/
    public abstract void setUser(CUser _user);

    /**
     * If current module is busy with background threads, a message is returned here.
     **/
    public abstract String isBusyOnBackground();

}
