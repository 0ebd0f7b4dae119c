/*
 * Simple XML mapping of a response root; strict=false skips other elements, and getAccountList
 * returns null when the optional accounts list is absent.
 */
package belsatec.ddx;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="response",strict=false)
public class AccountsInfoXML {

    @ElementList(name="accounts", required=false)
    private List<AccountXML> accountList;

	/**
	 * @return the accountList
	 */
	public List<AccountXML> getAccountList() {
		return accountList;
	}

	/**
	 * @param accountList the accountList to set
	 */
	public void setAccountList(List<AccountXML> accountList) {
		this.accountList = accountList;
	}
    
    
}
