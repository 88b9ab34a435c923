/*
 * Every change call takes the UUID returned by startChangeTransaction. The transaction is ended by
 * commitChangeTransaction or rollbackChangeTransaction with that UUID, and only the commit
 * declares AbortTransactionException.
 */
package de.bellero.adept2.core.resmodelmanager;

import de.bellero.adept2.base.service.AbortTransactionException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.resourcemodel.Resource;

import java.io.IOException;
import java.util.UUID;

/**
 * Changes the resource model. Changes are made inside a change transaction, which is started,
 * and then committed (validated and stored) or rolled back.
 */
@ProxyAllow
public interface ResModelChangeOperations {

    UUID startChangeTransaction(SessionToken session);

    void commitChangeTransaction(SessionToken session, UUID transaction) throws AbortTransactionException;

    void rollbackChangeTransaction(SessionToken session, UUID transaction);

    /**
     * Resources are addressed by the Resource object in addResourceTo and
     * updateResourceAttributes, and by string id in moveResource and removeResource. All four
     * return a Resource.
     */
    Resource addResourceTo(SessionToken session, UUID transaction, Resource res, String parentId);

    Resource updateResourceAttributes(SessionToken session, UUID transaction, Resource res);

    Resource moveResource(SessionToken session, UUID transaction, String resId, String newParentId);

    Resource removeResource(SessionToken session, UUID transaction, String resId);

    /**
     * The UDT operations report a boolean rather than a Resource, and only addOrUpdateUdt declares
     * IOException.
     */
    boolean addOrUpdateUdt(SessionToken session, UUID transaction, UDTValue value) throws IOException;

    boolean removeUdt(SessionToken session, UUID transaction, String udtId);
}
