/*
 * Exports a delegation manager. Worklist items arrive in ilm form and are converted with the
 * worklist model and execution factories looked up at construction; sessions are converted with
 * the session factory. Possible recipients are served through the supplied QA remote iterator web
 * service, and delegation takes a set of converted agents. The core
 * InvalidWorklistItemStateException is rethrown as the ilm exception.
 */
package de.bellero.ilm.ws.core.worklistmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.worklistmanager.DelegationManager;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.worklistmodel.ClientWorklistItem;
import de.bellero.ilm.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.ilm.model.worklistmodel.Transformation;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;

import java.util.Collection;
import java.util.HashSet;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * Web service for a {@link DelegationManager}: delegates worklist items to other agents and back.
 */
public class DelegationManagerWebService extends AbstractSubResourceWebService<DelegationManager> {

	/**
	 * Supplied by the caller and neither created nor shut down here; getDelegationRecipients hands
	 * its iterators to it.
	 */
	protected final QaRemoteIteratorWebService qriws;

	protected final WorklistModelFactory wmf;

	/**
	 * Both factories are needed together to convert a ClientWorklistItem.
	 */
	protected final ExecutionFactory ef;

	/**
	 * @param service the wrapped service
	 * @param parent the web service of the worklist manager
	 * @param qriws the iterator service for the delegation recipients
	 * @throws ServiceNotKnownException if the worklist model factory or the execution factory is not known
	 */
	public DelegationManagerWebService(DelegationManager service, WorklistManagerWebService parent,
			QaRemoteIteratorWebService qriws) throws ServiceNotKnownException {
		super(service, parent);
		this.qriws = qriws;
		// The factories come from the metadata of the parent worklist manager service, so an
		// unknown factory fails the construction.
		ServiceAccess sa = parent.getServiceMetaData().getServiceAccess();
		this.wmf = sa.getModelFactory("WorklistModelFactory", WorklistModelFactory.class);
		this.ef = sa.getModelFactory("ExecutionFactory", ExecutionFactory.class);
	}

	public QaRemoteIteratorWebService getQaRemoteIteratorWebService() {
		return qriws;
	}

	@Valid
	public QaInitialRemoteIteratorData getDelegationRecipients(@NotNull @Valid SessionToken session,
			@NotNull @Valid ClientWorklistItem item, @Positive Integer count)
			throws ParameterException, DataSourceException, DataConsistencyException {
		// The core iterator of possible recipients is registered with the iterator service
		// together with count, and its initial data is what the client gets back.
		return qriws.init(getService().getDelegationRecipientsIterator(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
				Transformation.fromIlm(wmf, ef, item)), count);
	}

	public void delegateWorkItem(@NotNull @Valid SessionToken session, @NotNull @Valid ClientWorklistItem item,
			@NotEmpty Collection<@NotNull @Valid QualifiedAgent> recipients, String comment)
			throws ParameterException, InvalidWorklistItemStateException {
		try {
			// @NotEmpty requires at least one recipient. Each is converted to the core agent and
			// collected into a HashSet, so agents equal after conversion are passed only once; for
			// example, three entries with two equal agents yield a set of two.
			getService().delegateWorkItem(
					de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
					Transformation.fromIlm(wmf, ef, item),
					new HashSet<>(CollectionTools.transformList(recipients,
							(QualifiedAgent qa) -> de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(qa))),
					comment);
		} catch (de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException iwise) {
			// Wrapping keeps the core exception as the cause while clients see the ilm type.
			throw new InvalidWorklistItemStateException(iwise);
		}
	}

	public void delegateBack(@NotNull @Valid SessionToken session, @NotNull @Valid ClientWorklistItem item, String comment)
			throws ParameterException, InvalidWorklistItemStateException {
		try {
			// The comment carries no constraint, so it may be null, and it is passed on unchanged.
			getService().delegateBack(
					de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
					Transformation.fromIlm(wmf, ef, item), comment);
		} catch (de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException iwise) {
			throw new InvalidWorklistItemStateException(iwise);
		}
	}
}
