package de.bellero.ilm.ws.rest.core.resmodelmanager;

import static de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.service.AbortTransactionException;
import de.bellero.ilm.model.datamanagement.UdtValue;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.resmodelmanager.ResModelChangeOperationsWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.model.resourcemodel.ResWithParent;

import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * This interface contains operations for the ResourceModel Manager that are intended to use for­Resource­Change­Transactions. Basically,
 * these operations are wrappers for the operations of the resmodel.manipulation.ResourceModelManipulationInterface. So, the user is not allowed
 * to call operations of the SYSTEM part of the ResourceModelManipulationInterface.
 * <p>
 * The calls of the operations are related to a specific ResourceModelChangeTransaction id. Each ResourceModelChangeTransaction is executed
 * independently.
 * <p>
 * The managed ResourceModelChangeTransactions are local for each session. In other words: Another session does not know about these
 * transactions.
 */

@Resource("ResModelChangeOperations")
@ApiLevel(Level.EXPERT)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ResModelChangeOperationsRest extends AbstractSubResource<ResModelChangeOperationsWebService>
{

   /**
    * Sub-resource for change operations on the session's in-memory
    * ResourceModelChangeTransactions. It adds no state of its own. Every collaborator goes
    * straight to the base class, so a request depends only on the web service and on the session
    * read from that request's header.
    */
   public ResModelChangeOperationsRest(ResModelChangeOperationsWebService wService, RequestHandler reqHandler, ResponseHandler respHandler,
         ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter)
   {
      super(wService, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
   }

   /**
    * Create a new in-memory ResourceModelChangeTransaction in the currently selected ResourceModel.
    *
    * @return The new transaction id.
    *
    * @throws ParameterException
    *            if {@link SessionHeader} is caused by a deserialization error of the session token.
    *
    * @throws WebApplicationException
    *            A general wrapping of checked exceptions. In particular:
    * <p>
    *            the known cause {@link IllegalStateException}: a ResourceModel is not selected<br>
    *            the known cause {@link IllegalOperationException}: If the ResourceModel already contains a started ResourceModelChangeTransaction
    *            with the determined transaction identifier. Caused by the known cause {@link DataConsistencyException}: If the RModel cannot be
    *            restored from the data source.<br>
    *            the known cause {@link DataSourceException}: If there are problems with the connection to the internal database while
    *            dumping the new transaction.
    */
   @GET
   @Path("/transaction/start")
   @SessionHeader
   @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
   @NotNull
   public UUID startChangeTransaction(@Context Application restApplication)
   {
      // @Context helps to determine the REST application the resource method is living in

      try
      {
         // The session is rebuilt from the request's session header on every call and never
         // cached. Per the declared 400 response, a header that cannot be deserialised raises
         // ParameterException, which is caught below. The returned id is the handle for all later
         // calls in this class. Per the class doc, it is known only to this session.
         return getWebService().startChangeTransaction(fromRest(getRequestHandler()));
      }
      catch (ParameterException pe)
      {
         // Only ParameterException is turned into a 400 here, after adaptHeaderData has seen it.
         // Anything else propagates unchanged to the general wrapping, such as the
         // IllegalStateException for an unselected ResourceModel.
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), BAD_REQUEST);
      }
   }

   /**
    * Commit a ResourceModelChangeTransaction.
    * <p>
    * Committing means that this transaction is added to the RModel.
    *
    * @param transactionId
    *           the transactionId
    *
    * @throws ParameterException
    *            The wrapping of checked exceptions:
    *           <ul>
    *           <li>Caused by {@link SessionHeader} a deserialization error of the session token.
    *           <li>The known cause {@link UseCase} is {@link Usage#UNKNOWN}.
    *           </ul>
    *
    * @throws IllegalArgumentException
    *            The wrapping of checked exceptions:
    *           <ul>
    *           <li>If the transactionId is null
    *           <li>If different transactions have operations/resources with the same and contradictory attribute update logic types, similar to
    *           attribute labels with the same label
    *           <li>If there are used resources in operations that are not added to the resource model using an <i>ADD</i>, <i>MOVE</i> or
    *           <i>PARENT_UPDATE</i> operation
    *           </ul>
    *
    * @throws AbortTransactionException
    *            The wrapping of checked exceptions:
    *           <ul>
    *           <li>If one of the transactions is inconsistent.
    *           <li>If the input parameters are inconsistent (e.g. cycles exist or attributes are missing), intransitive operations are present, or
    *           the resource model definitions are invalid.
    *           <li>If the given transactionToCommit is empty or null.
    *           <li>If no ResourceModel is selected for the session.
    *           <li>If the transaction with the given id is already committed.
    *           </ul>
    *
    * @throws WebApplicationException
    *            A general wrapping of checked exceptions. In particular:
    * <p>
    *            the known cause {@link IllegalStateException}: a ResourceModel is not selected<br>
    *            For all exceptions thrown in case of optimistic locking problems, see
    *            {@link LockingHandler#adaptToBaseWebService(Throwable, RestRequest)}.
    */
   @DELETE
   @Path("/transaction/{tId}/commit")
   @SessionHeader
   @OperationResponse(statusCode = 400, value = {ParameterException.class, IllegalArgumentException.class, AbortTransactionException.class},
         description = "ParameterException caused by invalid header data for deserialising session token.")
   public void commitChangeTransaction(@NotNull @PathParam("tId") UUID transactionId)
   {
      try
      {
         // transactionId comes from the path segment. JAX-RS has already converted it to a UUID
         // and @NotNull has checked it, so an unparsable id fails before this method runs.
         getWebService().commitChangeTransaction(fromRest(getRequestHandler()), transactionId);
      }
      catch (ParameterException | IllegalArgumentException | AbortTransactionException e)
      {
         // Commit expects three kinds of failure, and all of them end as 400: a bad header, an
         // invalid argument, and an inconsistent or already committed transaction
         // (AbortTransactionException). An exception of any other type is not caught here.
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
      }
   }

   /**
    * Roll back a ResourceModelChangeTransaction.
    * <p>
    * Rolling back means that all modifications of this transaction are undone (e.g. deleted resources are re-added).
    *
    * @param transactionId
    *           The id of the transaction to be rolled back.
    *
    * @throws ParameterException
    *            If Caused by {@link SessionHeader} a deserialization error of the session token.
    *
    * @throws WebApplicationException
    *            A general wrapping of checked exceptions. In particular:
    * <p>
    *            the known cause {@link IllegalArgumentException}: If the transactionId is null<br>
    *            the known cause {@link IllegalStateException}: If no ResourceModel is selected for the session<br>
    *            the known cause {@link IllegalOperationException}: If the transaction with the given id is already committed or rolled back<br>
    *            the known cause {@link DataSourceException}: If there are problems with the connection to the internal database while
    *            deleting the transaction<br>
    *            the known cause {@link DataConsistencyException}: If the RModel could not be correctly restored by applying the transaction
    *            operations
    */
   @DELETE
   @Path("/transaction/{tId}/rollback")
   @SessionHeader
   @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
   public void rollbackChangeTransaction(@NotNull @PathParam("tId") UUID transactionId)
   {
      try
      {
         // Rollback catches only ParameterException. An id that is already committed or rolled
         // back is reported by the web service with a different exception, which leaves through
         // the general wrapping rather than this catch.
         getWebService().rollbackChangeTransaction(fromRest(getRequestHandler()), transactionId);
      }
      catch (ParameterException pe)
      {
         // Same mapping as for starting a transaction: header problems become 400.
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), BAD_REQUEST);
      }
   }

   /**
    * Add a Resource to the ResourceModel with respect to a given Resource parent (and implicit to an ADD operation). The operation must not be synchronized, because
    * all in-memory operations are sequentially executed. Refer to modifyResource(...) for more details about resource content.
    *
    * @param transactionId
    *           The id of the corresponding resource transaction.
    * @param resWithParent
    *           The resource with the parent id.
    *
    * @return The resource that was added to the resource model.
    *
    * @throws ParameterException
    *            In particular:
    *            <ul>
    *            <li>If serialisation error of the session token (caused by {@link SessionHeader}
    *            <li>If transactionId is null
    *            <li>If the given resource, label or the given parentResourceId is null
    *            <li>If the given parentResourceId is empty
    *            <li>If the given Resource's ID is empty and idCreationBehaviour is null
    *            <li>If the label has wrong length or there are already attributes with this label in the resource model
    *            <li>If there is already a resource with the given ID or the structure would not be tree-like
    *            <li>If the parent with the given ID doesn't exists or the label was not already added to the model
    *            <li>If the type with the given ID is not a superclass for the type with the determined parent ID
    *            <li>If a type with the given ID is not existent in the model
    *            <li>If a non-hierarchical Resource is associated with a type as a parent and/or if a hierarchical Resource is associated with a
    *            type that is not of hierarchical ResourceType <li>If the label ID doesn't exists in the model
    *            </ul>
    *
    * @throws IllegalArgumentException
    *            In particular:
    *            <ul>
    *            <li>If the transaction has a transactionToCommit with the same id
    *            <li>If the id of the transaction already exists in the active transactions (The transaction was previously used.)
    *            </ul>
    *
    * @throws WebApplicationException
    *            A general wrapping of checked exceptions. In particular:
    * <p>
    *            the known cause {@link IllegalStateException}: a ResourceModel is not selected<br>
    *            the known cause {@link IllegalArgumentException}: If the given resource or label is null, if the given parentResourceId is null
    *            or empty, if the given Resource's ID is empty and idCreationBehaviour is null<br>
    *            the known cause {@link IllegalOperationException}: If the label has wrong length or there are already attributes with this label
    *            in the resource model, if there is already a resource with the given ID or the structure would not be tree-like, or if the parent
    *            with the given ID doesn't exists or the label was not already added to the model<br>
    *            If the type with the given ID is not a superclass for the type with the determined parent ID, if a type with the given ID is not
    *            existent in the model, if a non-hierarchical Resource is associated with a type as a parent and/or if a hierarchical Resource is
    *            associated with a type that is not of hierarchical ResourceType, or if the label ID doesn't exists in the model
    */
   @POST
   @Path("/resource/{tId}")
   @SessionHeader
   @OperationResponse(statusCode = 400, value = { ParameterException.class, IllegalArgumentException.class },
         description = "ParameterException caused by invalid header data for deserialising session token.")
   @Valid
   public de.bellero.ilm.model.resourcemodel.Resource addResourceTo(@NotNull @PathParam("tId") UUID transactionId,
         @NotNull @Valid ResWithParent resourceWithParent)
   {
      try
      {
         // The request body carries the resource and its parent id together, and they are handed
         // on as two separate arguments. @NotNull keeps the body itself from being null, and
         // @Valid applies ResWithParent's own constraints before this line. Any further check on
         // the two fields is left to the web service.
         return getWebService().addResourceTo(fromRest(getRequestHandler()), transactionId, resourceWithParent.resource, resourceWithParent.parent);
      }
      catch (ParameterException | IllegalArgumentException e)
      {
         // Both caught types pass through adaptHeaderData and become 400, even though an
         // IllegalArgumentException here stems from the transaction, not from the header.
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
      }
   }

   /**
    * Overwrite attributes of a given Resource. The operation (indirectly) stores the operation within the passed transaction if the transaction is
    * not a dummy transaction. A dummy transaction is identified by the id {@link OwnContext#MGMT_TRANS_ID}.
    * <p>
    *
    * @param transactionId
    *           The id of the corresponding resource transaction.
    * @param resource
    *           A Resource object containing the ID of the Resource to modify and the Resource's attributes corresponding to the Resource ID. In
    *           particular, this method allows ADD operations for Resource object attributes that do not already exist in the resource model.
    * @return The resource that has been modified.
    *
    * @throws ParameterException
    *            In particular: <br>
    *            <ul>
    *            <li>If the input parameter of the transaction ID is null
    *            <li>If the input parameter of the transaction is not the dummy transaction and the passed transaction ID is not equal to the given
    *            transaction ID
    *            <li>If the input parameter Resource is null, or if the Resource ID is null or empty
    *            <li>If the input parameter Resource contains invalid attribute IDs
    *            <li>If serialisation error of the session token (caused by {@link SessionHeader}
    *            </ul>
    *
    * @throws IllegalArgumentException
    *            If the given resource transaction already contains a committed transaction with the same id.
    *
    * @throws WebApplicationException
    *            A general wrapping of checked exceptions. In particular, <br>
    * 
    *            the known cause {@link IllegalStateException}: If no RModel is selected<br>
    *            the known cause {@link IllegalArgumentException}: If the input parameter of the transaction ID is null, if the input parameter of
    *            the transaction is not the dummy transaction and the passed transaction ID is not equal to the given transaction ID, if the input
    *            parameter Resource is null, if the Resource ID is null or empty, or if the input parameter Resource contains invalid attribute
    *            IDs<br>
    *            the known cause {@link IllegalOperationException}: If the target Resource ID isn't valid (resource not available in the resource
    *            model, or resource isn't active at the timestamp of the resource transaction)
    *
    *            For more see {@link de.bellero.ilm.core.resmodelmanager.restore.ResModelRestorer#applyTransaction(Transaction)}
    */
   @PUT
   @Path("/resource/{tId}")
   @SessionHeader
   @OperationResponse(statusCode = 400, value = { ParameterException.class, IllegalArgumentException.class },
         description = "ParameterException caused by invalid header data for deserialising session token.")
   @Valid
   public de.bellero.ilm.model.resourcemodel.Resource updateResourceAttributes(@NotNull @PathParam("tId") UUID transactionId,
         @NotNull @Valid de.bellero.ilm.model.resourcemodel.Resource resource)
   {
      try
      {
         // The resource's own ID selects the resource to modify. transactionId only chooses the
         // transaction the change is recorded in. Attributes not yet in the model are added rather
         // than rejected.
         return getWebService().updateResourceAttributes(fromRest(getRequestHandler()), transactionId, resource);
      }
      catch (ParameterException | IllegalArgumentException e)
      {
         // Same mapping as for adding a resource: header and argument problems become 400.
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
      }
   }

   /**
    * Move a Resource to the top level in a ResourceModel. It is not allowed to move a Resource under one of it's children, even if parent and child
    * belongs to different types. It is also not allowed to move a Resource <b>R</b>0 under a Resource <b>R</b>1 that is itself a child of <b>R</b>0
    * and only via different Resources <b>R</b>2 and <b>R</b>2 is connected with <b>R</b>0, see <i>transitive children</i>. A Resource cannot be
    * moved to top level when it would be invisible using sessions limited to single types.
    * <p>
    * The default logic to update visible attributes of resources is ATTRIBUTE_UPDATE. All authorised attributes will not be overwritten, but
    * missing attributes will be added. Further, all not affected attributes will not be overwritten. The call of this method must not be
    * synchronized.
    * 
    * @param transactionId
    *           The currently active in-memory transaction id.
    * @param resourceIdToMove
    *           The Resource to move within the Resource hierarchy.
    * @return The moved resource.
    * 
    * @throws ParameterException
    *            In particular, <br>
    *            <ul>
    *            <li>If serialisation error of the session token (caused by {@link SessionHeader}
    *            <li>If transaction ID is null
    *            <li>If the target Resource ID is null
    *            <li>If the given target Resource is a top-level Resource already
    *            </ul>
    *
    * @throws IllegalArgumentException
    *            If there is a directed acyclic graph detected in the transaction
    *
    * @throws WebApplicationException
    *            A general wrapping of checked exceptions. In particular, <br>
    * 
    *            the known cause {@link IllegalArgumentException}: If a hierarchical resource would have no parent or if the given transaction ID is
    *            null, if the target Resource ID is null, if the given target Resource is a top-level Resource already<br>
    *            the known cause {@link IllegalOperationException}: If the target Resource ID isn't valid (resource not available in the resource
    *            model, or resource isn't active at the timestamp of the resource transaction), If the operation would violate the resource model
    *            structure, if the operation would violate some of the resource model label typing, or if the operation would lead to inconsistent
    *            resource and/or label scopes
    *
    *            For more see {@link TransactionIntegrityChecker#checkTransientTransactionIntegrity(Transaction, ResourceModelGraph)} and
    *            {@link TransactionIntegrityChecker#getLabelTransactionFromResourceTransaction(Transaction, ChangeOperation, ResourceModelGraph)}.
    */
   @GET
   @Path("/resource/{tId}/{resId}")
   @SessionHeader
   @OperationResponse(statusCode = 400, value = { ParameterException.class, IllegalArgumentException.class },
         description = "ParameterException caused by invalid header data for deserialising session token.")
   @Valid
   public de.bellero.ilm.model.resourcemodel.Resource moveResourceToTopLevel(@NotNull @PathParam("tId") UUID transactionId,
         @NotNull @PathParam("resId") String resourceIdToMove)
   {
      // A null parent is what marks this as a move to top level. If _moveResource or the web
      // service stopped treating null that way, this endpoint would turn into an invalid move.
      return _moveResource(transactionId, resourceIdToMove, null);
   }

   /**
    * Move a Resource to under a parent Resource in a ResourceModel. It is not allowed to move a Resource under one of it's children, even if parent and
    * child belongs to different types. It is also not allowed to move a Resource <b>R</b>0 under a Resource <b>R</b>1 that is itself a child of
    * <b>R</b>0 and only via different Resources <b>R</b>2 and <b>R</b>2 is connected with <b>R</b>0, see <i>transitive children</i>. A Resource cannot be
    * moved to top level when it would be invisible using sessions limited to single types.
    * <p>
    * The default logic to update visible attributes of resources is ATTRIBUTE_UPDATE. All authorised attributes will not be overwritten, but
    * missing attributes will be added. Further, all not affected attributes will not be overwritten. The call of this method must not be
    * synchronized.
    * 
    * @param transactionId
    *           The currently active in-memory transaction id.
    * @param resourceIdToMove
    *           The Resource to move within the Resource hierarchy.
    * @param parentResourceId
    *           The parent Resource to move the child to. The resource must be of a type that is associated with the type of the Resource to move.
    * @return The moved resource.
    * 
    * @throws ParameterException
    *            In particular, <br>
    *            <ul>
    *            <li>If serialisation error of the session token (caused by {@link SessionHeader}
    *            <li>If transaction ID is null
    *            <li>If the target Resource ID is null
    *            <li>If the given target Resource is identical to the parent Resource ID
    *            </ul>
    *
    * @throws IllegalArgumentException
    *            If there is a directed acyclic graph detected in the transaction
    *
    * @throws WebApplicationException
    *            A general wrapping of checked exceptions. In particular, <br>
    * 
    *            the known cause {@link IllegalArgumentException}: If a hierarchical resource would have no parent or if the given transaction ID is
    *            null, if the target Resource ID is null, if the given target Resource is identical to the parent Resource ID<br>
    *            the known cause {@link IllegalOperationException}: If the target Resource ID isn't valid (resource not available in the resource
    *            model, or resource isn't active at the timestamp of the resource transaction), If the operation would violate the resource model
    *            structure, if the operation would violate some of the resource model label typing, or if the operation would lead to inconsistent
    *            resource and/or label scopes
    *
    *            For more see {@link TransactionIntegrityChecker#checkTransientTransactionIntegrity(Transaction, ResourceModelGraph)} and
    *            {@link TransactionIntegrityChecker#getLabelTransactionFromResourceTransaction(Transaction, ChangeOperation, ResourceModelGraph)}.
    */
   @PUT
   @Path("/resource/{tId}/{resId}")
   @SessionHeader
   @OperationResponse(statusCode = 400, value = { ParameterException.class, IllegalArgumentException.class },
         description = "ParameterException caused by invalid header data for deserialising session token.")
   @Valid
   public de.bellero.ilm.model.resourcemodel.Resource moveResource(@NotNull @PathParam("tId") UUID transactionId,
         @NotNull @PathParam("resId") String resourceIdToMove, @NotNull String parentResourceId)
   {
      // parentResourceId is the raw request body. @NotNull matters here, because a null body would
      // otherwise silently select the top-level move.
      return _moveResource(transactionId, resourceIdToMove, parentResourceId);
   }

   /**
    * Shared by both move endpoints so they report errors identically. parentResourceId is null
    * only when called from moveResourceToTopLevel. Because the method is protected, an override
    * changes both endpoints at once.
    */
   protected de.bellero.ilm.model.resourcemodel.Resource _moveResource(UUID transactionId, String resourceIdToMove, String parentResourceId)
   {
      try
      {
         // The move is recorded in the given in-memory transaction. Cycle and structure checks
         // happen in the web service, not here.
         return getWebService().moveResource(fromRest(getRequestHandler()), transactionId, resourceIdToMove, parentResourceId);
      }
      catch (ParameterException | IllegalArgumentException e)
      {
         // Header and argument problems, including a cycle found in the transaction, become 400.
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
      }
   }

   /**
    * Remove a Resource from a resource model. The call of this method must not be synchronized.
    *
    * @param transactionId
    *           The currently active in-memory transaction id.
    * @param resourceId
    *           The Resource to remove from the resource model.
    *
    * @return The removed resource.
    *
    * @throws ParameterException
    *            In particular: <br>
    *            <ul>
    *            <li>If serialisation error of the session token (caused by {@link SessionHeader}
    *            <li>If the given transaction ID is null
    *            <li>If the resourceId is null or empty
    *            </ul>
    *
    * @throws IllegalArgumentException
    *            If there is a directed acyclic graph detected in the transaction
    *
    * @throws WebApplicationException
    *            A general wrapping of checked exceptions. In particular, <br>
    * 
    *            the known cause {@link IllegalArgumentException}: If the input resourceId is null or empty, if the given transaction ID is null<br>
    *            the known cause {@link IllegalOperationException}: If the target Resource ID isn't valid (resource not available in the resource
    *            model, or resource isn't active at the timestamp of the resource transaction)
    *
    *            For more see {@link TransactionIntegrityChecker#checkTransientTransactionIntegrity(Transaction, ResourceModelGraph)}.
    */
   @DELETE
   @Path("/resource/{tId}/{resId}")
   @SessionHeader
   @OperationResponse(statusCode = 400, value = { ParameterException.class, IllegalArgumentException.class },
         description = "ParameterException caused by invalid header data for deserialising session token.")
   @Valid
   public de.bellero.ilm.model.resourcemodel.Resource removeResource(@NotNull @PathParam("tId") UUID transactionId,
         @NotNull @PathParam("resId") String resourceId)
   {
      try
      {
         // The removed resource is returned, so the caller still has its content after it has left
         // the model.
         return getWebService().removeResource(fromRest(getRequestHandler()), transactionId, resourceId);
      }
      catch (ParameterException | IllegalArgumentException e)
      {
         // Same mapping as for the other resource operations: header and argument problems become
         // 400.
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
      }
   }

   /**
    * Add or update the given UDT within the given transaction.
    *
    * @param transactionId
    *           The currently active in-memory transaction id.
    * @param udt
    *           The UDT to add or update.
    */
   @PUT
   @Path("/udt/{tId}")
   @SessionHeader
   @OperationResponse(statusCode = 400, value = { ParameterException.class, IllegalArgumentException.class },
         description = "ParameterException caused by invalid header data for deserialising session token.")
   @NotNull
   public Boolean addOrUpdateUdt(@NotNull @PathParam("tId") UUID transactionId, @NotNull @Valid UdtValue udt)
   {
      try
      {
         // The UDT is added or replaced within the transaction, not in the committed model. The
         // Boolean result of the web service is returned unchanged.
         return getWebService().addOrUpdateUdt(fromRest(getRequestHandler()), transactionId, udt);
      }
      catch (ParameterException | IllegalArgumentException e)
      {
         // Header and argument problems become 400. Other failures go to the general wrapping.
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
      }
   }

   /**
    * Remove the UDT with the given id within the given transaction.
    *
    * @param transactionId
    *           The currently active in-memory transaction id.
    * @param udtId
    *           The id of the UDT to be removed.
    */
   @DELETE
   @Path("/udt/{tId}/{udtId}")
   @SessionHeader
   @OperationResponse(statusCode = 400, value = { ParameterException.class, IllegalArgumentException.class },
         description = "ParameterException caused by invalid header data for deserialising session token.")
   @NotNull
   public Boolean removeUdt(@NotNull @PathParam("tId") UUID transactionId, @NotNull @PathParam("udtId") String udtId)
   {
      try
      {
         // udtId is taken from the path as is. Only null is excluded by @NotNull, so further
         // checks on the id are the web service's.
         return getWebService().removeUdt(fromRest(getRequestHandler()), transactionId, udtId);
      }
      catch (ParameterException | IllegalArgumentException e)
      {
         // Same mapping as for adding a UDT.
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
      }
   }

}
