/*
 * Plain serializable holder for a cloud user's email, order status (one of the two constants) and
 * used and maximum storage in bytes, filled either through the constructor or through setters.
 */
package sellemex.cloud;

import java.io.Serializable;

public class CloudAccountInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int ORDER_STATUS_ACTIVE = 1;
	public static final int ORDER_STATUS_INACTIVE = 0;
	private String userEmail;
	private int orderStatus;
	/**
	 * Stored as int, so byte counts are limited to the int range.
	 */
	private int usedSpaceBytes;
	private int maxSpaceBytes;
	public CloudAccountInfo(){}
	public CloudAccountInfo(String userEmail, int orderStatus, int usedSpaceBytes, int maxSpaceBytes){
		super();
		this.userEmail = userEmail;
		this.orderStatus = orderStatus;
		this.usedSpaceBytes = usedSpaceBytes;
		this.maxSpaceBytes = maxSpaceBytes;
	}
	public String getUserEmail() {
		return userEmail;
	}
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
	public int getOrderStatus() {
		return orderStatus;
	}
	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}
	public int getUsedSpaceBytes() {
		return usedSpaceBytes;
	}
	public void setUsedSpaceBytes(int usedSpaceBytes) {
		this.usedSpaceBytes = usedSpaceBytes;
	}
	public int getMaxSpaceBytes() {
		return maxSpaceBytes;
	}
	public void setMaxSpaceBytes(int maxSpaceBytes) {
		this.maxSpaceBytes = maxSpaceBytes;
	}
}
