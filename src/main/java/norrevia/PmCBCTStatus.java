/*
 * Declares callbacks through which a running acquisition reports status changes, prompts for user
 * action, errors, completion, and grey, scan and colour image data to its implementer. The four
 * status enums list the states of the ProMax unit, the sensor, the reconstruction PC and the
 * overall process. StatusType names which status or counter a statusChanged call concerns, and the
 * int argument carries the value for that kind.
 */
package norrevia;

public interface PmCBCTStatus {
	
	
	
	public enum ProMaxStatusValue {Connecting, UnableToConnect, NoSensor, WrongSensor, Busy, ProMaxError, Connected, 
								   ReadyNotPressed, ReadyPressed, WaitingForExposure, Exposure, ExposureDone}
	public enum SensorStatusValue {Connecting, UnableToConnect, Connected, Ready, GotDarkFrames, PreExposure,
								   GotFrames, SendingFrames, Done, ErrorExit}
	public enum RecPCStatusValue {Idle, ConnectingToProMax, ConnectingToSensor, Initializing, WaitingForReady,
							     WaintingForExposure, Exposure, ExposureDone, Reconstructing, ReconstructionDone,
							     SendingVoxelImage, Done}
	public enum GeneralStatusValue {ConnectingToRecPC, ConnectingToProMax, ConnectingToSensor, Initializing,
	 							    WaitingForReady, WaitingForTheExposure, CapturingDarkFrames, Exposures, DownloadingFramesFromSensor,
	 							    Reconstruction, DownloadingVoxelImage, Done}
		
	/**
	 * Four constants name the status enums above; the rest name counts or progress values, so the
	 * meaning of the state argument to statusChanged depends on which constant is passed.
	 */
	public enum StatusType {GeneralStatus, ProMaxStatus, SensorStatus, RecPCStatus, FramesGrabbed, 
		                    FramesMovedFromSensor, RecProgress, ExposureProgramNumber, TotalVolumes, CurrentVolume, volumeReady}
    
	public void statusChanged(StatusType type, int state);
	public void userActionNeededToProceed(int Program, String Message);
	public void error(int errorKind, String message);
	public void done();
	public void setImage(int start, int width, int height, short image[], int imageStatus);
	public void setScanImage(int direct, int ap, int xDimension, byte image[]);
	public void setColorImage(int width, int height, int index, int colorImage[]);
}
