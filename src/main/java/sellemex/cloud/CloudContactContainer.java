/*
 * Root XML wrapper for a list of CloudContact entries; since the list is optional, it stays null
 * when absent.
 */
package sellemex.cloud;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class CloudContactContainer {
	@ElementList(required = false)
    private List<CloudContact> cloudContacts;
    
	public List<CloudContact> getCloudContacts() {
		return cloudContacts;
	}
	public void setCloudContacts(List<CloudContact> cloudContacts) {
		this.cloudContacts = cloudContacts;
	}
}
