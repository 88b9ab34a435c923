/*
 * Carries the first response a server sends when a client opens a remote iterator: the list
 * content and status inherited from the base classes, plus whether the iterator is a snapshot and
 * whether it only moves forward. RemoteIteratorHandler.init gets an instance from its init-data
 * supplier, fills both flags from the iterator and returns it, or returns null when the first
 * chunk is empty; later chunks travel as RemoteIteratorData instead. The class is abstract, so
 * every instance is of a subclass, and each subclass must be listed both in XmlSeeAlso for JAXB
 * and in JsonSubTypes for Jackson. Under DEDUCTION Jackson picks the subclass from the property
 * names present in the JSON, with the builder named in JsonTypeResolver taking the place of the
 * default type resolver.
 */
package de.bellero.ilm.model.common.collection;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.RaInitialRemoteIteratorData;
import de.bellero.ilm.core.globalprovider.NamespaceInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ErrorDataInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ExecHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.WorkHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.core.processmanager.TemplKindInitialRemoteIteratorData;
import de.bellero.ilm.model.execution.EcInitialRemoteIteratorData;
import de.bellero.ilm.model.orgmodel.EntityInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstIdPairInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstRefInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstStatusInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRefInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplStatusInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.IdUdtInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResInstInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.AsInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.ScInitialRemoteIteratorData;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Data class used for the {@link RemoteIteratorHandler}
 * 
 * @param <T>
 *            The list entry data type
 */
@XmlSeeAlso({ QaInitialRemoteIteratorData.class, RaInitialRemoteIteratorData.class,
		EntityInitialRemoteIteratorData.class, EcInitialRemoteIteratorData.class,
		InstIdPairInitialRemoteIteratorData.class, InstIdInitialRemoteIteratorData.class,
		InstRefInitialRemoteIteratorData.class, InstInitialRemoteIteratorData.class,
		InstStatusInitialRemoteIteratorData.class, TemplIdInitialRemoteIteratorData.class,
		TemplRefInitialRemoteIteratorData.class, TemplInitialRemoteIteratorData.class,
		TemplStatusInitialRemoteIteratorData.class, TemplKindInitialRemoteIteratorData.class,
		IdUdtInitialRemoteIteratorData.class, ResInitialRemoteIteratorData.class,
		ResInstInitialRemoteIteratorData.class, AsInitialRemoteIteratorData.class, NsInitialRemoteIteratorData.class,
		ScInitialRemoteIteratorData.class, NamespaceInitialRemoteIteratorData.class,
		ErrorDataInitialRemoteIteratorData.class, ExecHistEntryInitialRemoteIteratorData.class,
		WorkHistEntryInitialRemoteIteratorData.class })
@XmlType(name = "InitialRemoteIteratorData")
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({ @JsonSubTypes.Type(QaInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(RaInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(EntityInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(EcInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(InstIdPairInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(InstIdInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(InstRefInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(InstInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(InstStatusInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(TemplIdInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(TemplRefInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(TemplInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(TemplStatusInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(TemplKindInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(IdUdtInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(ResInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(ResInstInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(AsInitialRemoteIteratorData.class), @JsonSubTypes.Type(NsInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(ScInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(NamespaceInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(ErrorDataInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(ExecHistEntryInitialRemoteIteratorData.class),
		@JsonSubTypes.Type(WorkHistEntryInitialRemoteIteratorData.class), })
public abstract class InitialRemoteIteratorData<T> extends AbstractListRemoteIteratorData<T> {

	// Used by Java serialization to match a stream to this class; changing it makes instances
	// written with the current value unreadable.
	private static final long serialVersionUID = 1L;

	// Copied from the iterator's isSnapshot in init and sent only in this first response, so the
	// client learns the mode once. NotNull and required make a missing value fail validation and
	// schema checks, and the Boolean wrapper keeps an absent value visible as null instead of a
	// silent false.
	@NotNull
	@XmlElement(required = true)
	public Boolean snapshot;

	// Copied from isForwardOnly in init, where it changes how the end is detected. A first chunk
	// shorter than requested closes either kind of iterator. A full chunk from a forward-only
	// iterator leaves it open, while any other iterator is probed with getNext(1) and stepped back
	// with getPrevious(1). Example: 10 requested and 10 returned; a forward-only iterator stays
	// open, otherwise a null probe closes it and a non-null probe leaves it open at its old
	// position.
	@NotNull
	@XmlElement(required = true)
	public Boolean forwardOnly;
}
