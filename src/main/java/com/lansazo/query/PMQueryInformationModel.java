package com.lansazo.query;

import java.util.HashSet;
import java.util.Set;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.CodeStringAttribute;
import com.lansazo.dicom.InformationEntity;
import com.lansazo.dicom.TagFromName;
import com.lansazo.network.Association;
import com.lansazo.network.AssociationFactory;
import com.lansazo.network.CFindRequestCommandMessage;
import com.lansazo.network.CompositeResponseHandler;
import com.lansazo.network.DicomNetworkException;
import com.lansazo.network.IdentifierMessage;
import com.lansazo.network.PresentationContextListFactory;

import valroro.types.IDicomResponseLogger;

/**
 * Base of the query/retrieve information models: the remote AE to ask and the hierarchy of
 * information entities, which subclasses define. performQuery sends a C-FIND at the root level
 * and collects the responses as a PMQueryTreeModel.
 */
public abstract class PMQueryInformationModel {

	protected String remoteHost;
	protected int remotePort;
	protected String[] remoteAETitle;
	protected String calledAETitle;
	protected String callingAETitle;
	protected int myPort;
	protected IDicomResponseLogger logger;

	/**
	 * @param remoteHost the SCP's host
	 * @param remotePort its port
	 * @param remoteAETitle AE titles of the SCP, kept for retrieves
	 * @param calledAETitle the SCP's AE title
	 * @param callingAETitle our AE title
	 * @param myPort our port, where a C-MOVE sends the retrieved instances
	 * @param logger told of progress, or null
	 */
	public PMQueryInformationModel(String remoteHost, int remotePort, String[] remoteAETitle, String calledAETitle, String callingAETitle,
			int myPort, IDicomResponseLogger logger) {
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.remoteAETitle = remoteAETitle;
		this.calledAETitle = calledAETitle;
		this.callingAETitle = callingAETitle;
		this.myPort = myPort;
		this.logger = logger;
	}

	/** @return the top level of the hierarchy */
	protected abstract InformationEntity getRoot();

	/** @return the level below of, or null at the bottom */
	protected abstract InformationEntity getChildTypeForParent(InformationEntity of);

	/** @return the entities whose attributes a query at this level may hold */
	protected abstract HashSet getAllInformationEntitiesToIncludeAtThisQueryLevel(InformationEntity queryLevel);

	/** @return the C-FIND SOP class */
	protected abstract String getFindSOPClassUID();

	/** @return the C-MOVE SOP class */
	protected abstract String getMoveSOPClassUID();

	/** @return the text of a tree node for a response */
	protected abstract String getStringValueForTreeFromResponseIdentifier(InformationEntity informationEntity, AttributeList list);

	/**
	 * Without a logger this does nothing. A RemoteException from a remote logger is dropped, so
	 * logging never stops a query.
	 */
	private void log(String text) {
		if (logger == null) return;
		try {
			logger.setLogText(text);
		} catch (java.rmi.RemoteException e) {
			// the log is only informative
		}
	}

	/**
	 * Sends a C-FIND at the root level with the filter's matching and return keys.
	 * @return the responses under a root node
	 */
	public PMQueryTreeModel performQuery(AttributeList filter) throws Exception {
		final InformationEntity level = getRoot();
		AttributeList identifier = new AttributeList();
		// The entries are copied into a new list, so the caller's filter does not gain the level
		// attribute.
		identifier.putAll(filter);
		Attribute qrl = new CodeStringAttribute(TagFromName.QueryRetrieveLevel);
		qrl.addValue(level.getQueryRetrieveLevel());
		// This is added after the filter's entries, so the query level is always the root's.
		identifier.put(qrl);

		Set<String> sop = new HashSet<String>();
		sop.add(getFindSOPClassUID());
		Association a = AssociationFactory.createNewAssociation(remoteHost, remotePort, calledAETitle, callingAETitle,
			PresentationContextListFactory.createNewPresentationContextList(sop, 0, true, false, true, null), null, false, 0);
		final PMQueryTreeModel model = new PMQueryTreeModel(calledAETitle);
		try {
			// A one-element array lets the anonymous handler record the last status. It stays -1
			// until a response arrives.
			final int[] status = { -1 };
			CompositeResponseHandler h = new CompositeResponseHandler(0) {
				{
					// Without this, response data sets would not reach makeUseOfDataSet.
					allowData = true;
				}

				@Override
				protected void evaluateStatusAndSetSuccess(AttributeList list) {
					status[0] = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, 0xffff);
					// 0x0000 ends the query successfully, and 0xFF00 and 0xFF01 are pending
					// responses that carry a match. Any other status counts as failure, including
					// a missing one read as 0xffff.
					success = status[0] == 0x0000 || status[0] == 0xFF00 || status[0] == 0xFF01;
				}

				@Override
				protected void makeUseOfDataSet(AttributeList list) {
					model.addResponse(new PMQueryTreeModel.Record(level, list, getStringValueForTreeFromResponseIdentifier(level, list)));
				}
			};
			a.setReceivedDataHandler(h);
			byte pcid = a.getSuitablePresentationContextID(getFindSOPClassUID());
			log("C-FIND " + level + " " + calledAETitle);
			a.send(pcid, new CFindRequestCommandMessage(getFindSOPClassUID()).getBytes(),
				new IdentifierMessage(identifier, a.getTransferSyntaxForPresentationContextID(pcid)).getBytes());
			// Each pending response is followed by its identifier. The loop ends only at the final
			// success status, and a failure throws into the abort below.
			do {
				a.waitForCommandPDataPDUs();
				if (!h.wasSuccessful()) throw new DicomNetworkException("C-FIND failed, status 0x" + Integer.toHexString(status[0]));
				if (status[0] != 0) a.waitForDataPDataPDUs();
			} while (status[0] != 0);
			a.release();
		} catch (Exception e) {
			a.abort();
			throw e;
		}
		// The number of root children is the number of responses received.
		log(model.getChildCount(model.getRoot()) + " " + level);
		return model;
	}
}
