package vallanix.admin.resource;

/**
 * Exception for incorrect group data
 * 
 */
public class InCorrectGroupException extends Exception {

	/**
	 * Carries the message to show for invalid group data.
	 */
	public InCorrectGroupException(String msg) {
		super(msg);
	}
}
