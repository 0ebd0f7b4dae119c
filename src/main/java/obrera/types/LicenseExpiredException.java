package obrera.types;

/* CLASS EXTENDER */
public class LicenseExpiredException extends Exception {

	/**
	 * Creates an exception signalling that a license has expired
	 */
    public LicenseExpiredException() {}
    
	/**
	 * Creates an exception signalling that a license has expired
	 * @param message
	 */
    public LicenseExpiredException(String message) { super(message); }
}
