package belsatec.tools;

import java.util.LinkedList;

/**
 * Sequence for a caller: init, setFileList, createIsoImage, performNextBurnStep until it returns
 * true, then cleanUp. Cancel may come at any step.
 */
public interface IBurner 
{
	/**
	 * Used as the volume name whenever the caller sets no volume ID of its own.
	 */
	final String DEFAULT_VOL_ID = "TALTALOR";

	/**
	 * 734003200 bytes is 700 * 1024 * 1024, so a 700 MiB disc.
	 */
	final long CD_VOLUME_MAX_SIZE = 734003200;
	
	/**
	 * Status codes passed to burn listeners. They start at 1, so 0 never means a burn outcome.
	 */
	final int BURN_SUCCESSED = 0x01;
	final int BURN_FAILED    = 0x02;
	final int BURN_CANCELLED = 0x03;
	
	/**
	 * Sets the files that will be burned onto the CD.
	 * @param files Files to be burned to CD.
	 */
	public abstract void setFileList(String files[]);
	
	/**
	 * Defines volume ID to be set into CD.
	 * @param volID defines the CD-volume ID.
	 */
	public abstract void setVolumeID(String volID);
	
	/**
	 * Gets devices supporting burning from IBurner object.
	 * @return Devices as s string list format. LinkedList will be empty, if 
	 * device enumeration failed.
	 */
	public abstract LinkedList<String> getDevices();
	
	/**
	 * Sets a devices to IBurner object for burning processing.
	 * @param devId Device identifier used to set a device.
	 */
	public abstract void setDevice(String devId);
	
	/**
	 * @return True if DVD burning is supported else false.
	 */
	public abstract boolean isDVDBurnSupported();
	
	/**
	 * @return True if ISO imaging is supported else false.
	 */
	public abstract boolean isISOCreationSupported();
	
	/**
	 * @return True if burning process can be simulated.
	 */
	public abstract boolean isSimulationSupported();
	
	/**
	 * Sets a burning process in simulation mode.
	 * @param state Enable simulating if true else not.
	 */
	public abstract void setSimulationMode(boolean state);
	
	/**
	 * Adds a burn session listener into internal listener-container.
	 * @param listener BurnSession listen for different events from burn session.
	 */
	public abstract void addBurnSessionListener(IBurnProcessListener listener);
	
	/**
	 * Does preparing procedures e.g. could be used for removing temporary files.
	 * @return True if performed successfully else false.
	 */
	public abstract boolean init();
	
	/**
	 * @return Returns a step count that are supported by burn process
	 */
	public abstract int getBurnStepCount();
	
	/**
	 * Performs a single step of a current burn process created with call to createIsoImage. 
	 * Used to do certain amount of work in buring of data. Determing a time used for
	 * performing a single step depends on implementation.
	 * @return False if needs more steps to be completed else true.
	 * 
	 */
	public abstract boolean performNextBurnStep();
	
	/**
	 * Creates a iso image into a specified filename file.
	 * After this performNextBurnStep should be called to do a actual step in burning process.
	 * @param pathAndFile File name and file where the iso-image will be created tp.
	 * @return True if iso creation succeed else false.
	 */
	public abstract boolean createIsoImage(String pathAndFile);
	
	/**
	 * Does clean-up processes e.g. remove temporary files after burning or canceling
	 * a burn process.
	 */
	public abstract void cleanUp();
	
	/**
	 * Cancels the current burning process.
	 */
	public abstract void cancel();
}
