/*
 * Exposes an InstanceExecutionMonitor as a web service. It converts incoming ILM session tokens,
 * filters and data elements into their adept2 forms and calls the wrapped service. Results are
 * handed back through paging sub-services that this object owns. Template-tree elements go to the
 * Ttde iterator service, instance data values to the Idv iterator service, and single values to
 * the string stream service. Each query first builds its whole result in memory, then wraps it in
 * a remote iterator or server stream that uses the keep-alive times copied from the parent
 * service.
 */
package de.bellero.ilm.ws.core.executionmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.core.executionmanager.InstanceExecutionMonitor;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.communication.ServerInputStream;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.monitor.InstanceDataValues;
import de.bellero.adept2.model.monitor.TemplTreeDataElement;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.tools.InstanceRefBaseTemplComparator;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.RereadableContent;
import de.bellero.adept2.util.io.RereadableContentBuilder;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.InitialStringRemoteIteratorData;
import de.bellero.ilm.model.datamanagement.InvalidDataTypeException;
import de.bellero.ilm.model.monitor.IdvInitialRemoteIteratorData;
import de.bellero.ilm.model.monitor.TtdeInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstanceFilter;
import de.bellero.ilm.model.processmodel.InstanceStatusFilter;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.ServerStreamStringWebService;
import de.bellero.ilm.ws.model.monitor.IdvRemoteIteratorWebService;
import de.bellero.ilm.ws.model.monitor.TtdeRemoteIteratorWebService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.Size;

import lombok.SneakyThrows;

public class InstanceExecutionMonitorWebService extends AbstractSubResourceWebService<InstanceExecutionMonitor> {
    
    /**
     * Copied from the parent ExecutionManagerWebService in the constructor. Every iterator and
     * server stream created here receives them as its initial lifetime and its extension value.
     */
    protected final long REM_IT_INIT_ALIVE_TIME;
    protected final long REM_IT_ALIVE_TIME_EXTENSION;
    
    /**
     * Each sub-service is constructed with this object as its owner and is reachable through the
     * matching get…WebService accessor.
     */
    protected final TtdeRemoteIteratorWebService triws;
    protected final IdvRemoteIteratorWebService iriws;
    protected final ServerStreamStringWebService sssws;
    
    /**
     * Used only by getValue, to read the latest stored value of one data element of one instance.
     */
    protected final ProcessUnawareAccess pua;
    
    /**
     * Looked up by name from the parent's service access. ff converts instance and status filters,
     * and ef converts template-tree data elements, both in getCurrentDataValues.
     */
    protected final FilterFactory ff;
    protected final ExecutionFactory ef;
    
    
    
    public InstanceExecutionMonitorWebService(InstanceExecutionMonitor service, ProcessUnawareAccess pua, ExecutionManagerWebService parent) throws ServiceNotKnownException {
	super(service, parent);
	
	this.REM_IT_INIT_ALIVE_TIME = parent.REM_IT_INIT_ALIVE_TIME;
	this.REM_IT_ALIVE_TIME_EXTENSION = parent.REM_IT_ALIVE_TIME_EXTENSION;
	
	this.triws = new TtdeRemoteIteratorWebService(this);
	this.iriws = new IdvRemoteIteratorWebService(this);
	this.sssws = new ServerStreamStringWebService(this);
	
	final ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
	
	this.ff = serviceAccess.getModelFactory("FilterFactory", FilterFactory.class);
	this.ef = serviceAccess.getModelFactory("ExecutionFactory", ExecutionFactory.class);
	
	this.pua = pua;
    }
    
    
    
    /**
     * Shuts down the base class first, then the Idv and Ttde iterator services.
     */
    @Override
    public void shutdown() {
	super.shutdown();
	iriws.shutdown();
	triws.shutdown();
    }
    
    public IdvRemoteIteratorWebService getIdvRemoteIteratorWebService() {
	return iriws;
    }
    
    
    
    /*************/
    /* execution */
    /*************/
    
    @Valid
    public TtdeInitialRemoteIteratorData getTemplTreeDataElemsForProcType(@NotNull @Valid SessionToken session,
	    @NotBlank String procType,
	    @Default("[]") Collection<UUID> virtualSysDeIdentifier,
	    @Positive Integer count)
	    throws ParameterException, DataSourceException, DataConsistencyException {
	// Every query here begins by turning the ILM session token into an adept2 token through the
	// session factory.
	final de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
	
	final Pair<Collection<UUID>, Collection<TemplTreeDataElement>> pair;
	// A null or empty identifier collection selects the overload without virtual system data
	// elements. Otherwise the identifiers are copied into a UUID array.
	if (virtualSysDeIdentifier == null || virtualSysDeIdentifier.isEmpty())
	    pair = getService().getTemplTreeDataElemsForProcType(st, procType);
	else
	    pair = getService().getTemplTreeDataElemsForProcType(st, procType, ArrayTools.toArray(virtualSysDeIdentifier, UUID.class));
	
	// The pair's second part holds the elements to page through. Its first part holds the root
	// template ids, which are attached to the response after init.
	final RemoteIterator<List<TemplTreeDataElement>> ri =
		new MemoryBasedCopyingRemoteIterator<>(pair.getSecond(), REM_IT_INIT_ALIVE_TIME,
			REM_IT_ALIVE_TIME_EXTENSION, getLogger());
	
	final TtdeInitialRemoteIteratorData ret = triws.init(ri, count);
	// The root template ids are copied into a new list so the response does not hold the service's
	// collection.
	ret.rootTemplates = new ArrayList<>(pair.getFirst());
	
	return ret;
    }
    
    public TtdeRemoteIteratorWebService getTtdeRemoteIteratorWebService() {
	return triws;
    }
    
    @Valid
    public TtdeInitialRemoteIteratorData getTemplTreeDataElemsForTemplate(@NotNull @Valid SessionToken session,
	    @NotNull UUID templId,
	    @Default("[]") Collection<UUID> virtualSysDeIdentifier,
	    @Positive Integer count)
	    throws ParameterException, DataSourceException, DataConsistencyException {
	final de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
	
	final Collection<TemplTreeDataElement> ttdes;
	if (virtualSysDeIdentifier == null || virtualSysDeIdentifier.isEmpty())
	    ttdes = getService().getTemplTreeDataElemsForTemplate(st, templId);
	else
	    ttdes = getService().getTemplTreeDataElemsForTemplate(st, templId, ArrayTools.toArray(virtualSysDeIdentifier, UUID.class));
	
	final RemoteIterator<List<TemplTreeDataElement>> ri =
		new MemoryBasedCopyingRemoteIterator<>(ttdes, REM_IT_INIT_ALIVE_TIME,
			REM_IT_ALIVE_TIME_EXTENSION, getLogger());
	
	final TtdeInitialRemoteIteratorData ret = triws.init(ri, count);
	// With a single template requested, that template is the only root, so no id list comes back
	// from the service.
	ret.rootTemplates = List.of(templId);
	
	return ret;
    }
    
    @Valid
    public IdvInitialRemoteIteratorData getCurrentDataValues(@NotNull @Valid SessionToken session,
	    @NotEmpty Collection<UUID> rootTemplIds,
	    @NotEmpty List<de.bellero.ilm.model.monitor.@Valid TemplTreeDataElement> dataElements,
	    @Valid InstanceFilter instFilter,
	    @Valid InstanceStatusFilter instStatusFilter,
	    @Size(min = 1) Map<@NotNull Integer, @NotNull Long> valueSizeLimits,
	    @Positive Integer count)
	    throws ParameterException, DataSourceException, DataConsistencyException {
	final de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
	
	// The converted list is used both for the query and, at the end, for iriws.init alongside the
	// iterator.
	final List<TemplTreeDataElement> ttdes = CollectionTools.transformList(dataElements, d -> de.bellero.ilm.model.monitor.Transformation.fromIlm(ef, d));
	
	// The filters may be null, since they carry no NotNull constraint. valueSizeLimits is passed
	// on unchanged.
	final Map<InstanceReference, Collection<InstanceDataValues>> values =
		getService().getCurrentDataValues(st, rootTemplIds, ttdes,
			de.bellero.ilm.model.processmodel.Transformation.fromIlm(ff, instFilter),
			de.bellero.ilm.model.processmodel.Transformation.fromIlm(ff, instStatusFilter),
			valueSizeLimits);
	
	// The result map's order is not relied on. Instances are sorted with
	// InstanceRefBaseTemplComparator and their values are flattened in that order, so one
	// instance's values stay contiguous. For example, {B:[b1,b2], A:[a1]} with A sorting first
	// yields [a1,b1,b2].
	final List<InstanceReference> instRefs = new ArrayList<>(values.size());
	instRefs.addAll(values.keySet());
	Collections.sort(instRefs, new InstanceRefBaseTemplComparator());
	final List<InstanceDataValues> idvs = new ArrayList<>();
	for (final InstanceReference ir : instRefs)
	    idvs.addAll(values.get(ir));
	
	
	final RemoteIterator<List<InstanceDataValues>> ri =
		new MemoryBasedCopyingRemoteIterator<>(idvs, REM_IT_INIT_ALIVE_TIME,
			REM_IT_ALIVE_TIME_EXTENSION, getLogger());
	
	return iriws.init(ri, count, ttdes);
    }
    
    /**
     * SneakyThrows lets checked exceptions from the stream handling propagate even where they are
     * not declared.
     */
    @SneakyThrows
    @Valid
    public InitialStringRemoteIteratorData getValue(@NotNull @Valid SessionToken session, @NotNull UUID instId, @NotNull Integer deId,
	    @Default("USERDEFINED") ProcessConstants.AdeptDataType dataType, @Positive Integer count)
	    throws ParameterException, InvalidDataTypeException, IOException {
	final de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
	
	InputStream is;
	String udtName;
	try {
	    // A null type or STRING reads the value as a plain string. Any other type, including the
	    // default USERDEFINED, is read as a user-defined-type value.
	    if (dataType != null && ProcessConstants.AdeptDataType.STRING != dataType) {
		RereadableContent rc = null;
		try {
		    // The UDT value, builder and output stream are each held in try-with-resources, so
		    // they close in reverse order even if encoding fails.
		    try (final IoTools.Quiet<UDTValue> udtResource = IoTools.quiet(getLogger(), pua.retrieveLatestUDTValue(st, instId, deId.intValue()))) {
			final UDTValue udt = udtResource.getWrapped();
			// determine and pre-allocate expected size
			final Long size = udt.getSize();
			try (final IoTools.Quiet<RereadableContentBuilder> rcb = IoTools.quiet(getLogger(),
				size == null ? new RereadableContentBuilder() : new RereadableContentBuilder(size))) {
			    try (final IoTools.Quiet<OutputStream> os = IoTools.quiet(getLogger(), rcb.getWrapped().getOutputStream())) {
				// The value's content is written base64-encoded into the builder.
				StreamTools.writeBase64To(udt.getInputStream(), os.getWrapped(), true);
			    }
			    // build runs only after the output stream's try block has closed it, so everything
			    // written is part of the content.
			    rc = rcb.getWrapped().build();
			}
			is = rc.getInputStream();
			udtName = udt.getUserDefinedType();
		    }
		} finally {
		    // rc is closed on every path out of the UDT branch, including after its input stream
		    // has been taken.
		    IoTools.closeLogged(getLogger(), rc);
		}
	    } else {
		// For strings the value is UTF-8 encoded into a stream. A null udtName marks the result as
		// a plain string.
		final String s = pua.retrieveLatestStringValue(st, instId, deId);
		is = StreamTools.writeUtf8String(s);
		udtName = null;
	    }
	} catch (de.bellero.adept2.model.datamanagement.InvalidDataTypeException idte) {
	    // The adept2 exception is translated into the ILM exception declared by this method.
	    throw new InvalidDataTypeException(idte);
	}
	
	// Uses the same keep-alive times as the iterators. The stream, the UDT name and count go to
	// the string stream service, which returns the initial data.
	final ServerInputStream sis = new ServerInputStream(is, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION);
	return sssws.init(sis, udtName, count);
    }
    
    public ServerStreamStringWebService getServerStreamStringWebService() {
	return sssws;
    }
    
}
