/*
 * Carries each follow-up chunk of a remote iterator after the initial response: list content plus
 * the closed flag, iterator id and remaining alive time from the base classes, with no fields of
 * its own. RemoteIteratorHandler gets instances from its data supplier in getNext and getPrevious.
 * In getNext a closed result gets remAliveTime 0 and no iterator id, and an open one gets the id
 * and the iterator's remaining alive time. For example, asking a forward-only iterator for 5
 * elements and getting 3 marks the result closed; the public getNext then removes and closes that
 * iterator, and returns null if no elements came back. getPrevious marks any result it returns as
 * open. Every subclass must appear both in XmlSeeAlso for JAXB and in JsonSubTypes for Jackson,
 * where DEDUCTION chooses the subclass from the JSON properties through the builder given in
 * JsonTypeResolver.
 */
package de.bellero.ilm.model.common.collection;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.base.sessionmanagement.QaRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.RaRemoteIteratorData;
import de.bellero.ilm.core.globalprovider.NamespaceRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ErrorDataRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ExecHistEntryRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.WorkHistEntryRemoteIteratorData;
import de.bellero.ilm.core.processmanager.TemplKindRemoteIteratorData;
import de.bellero.ilm.model.execution.EcRemoteIteratorData;
import de.bellero.ilm.model.orgmodel.EntityRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstIdPairRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstIdRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstRefRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstStatusRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplIdRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRefRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplStatusRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.IdUdtRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResInstRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.AsRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.NsRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.ScRemoteIteratorData;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Data class used for the {@link RemoteIteratorHandler}
 * 
 * @param <T>
 *            The list entry data type
 */
@XmlSeeAlso({ QaRemoteIteratorData.class, RaRemoteIteratorData.class, EntityRemoteIteratorData.class,
		EcRemoteIteratorData.class, InstIdPairRemoteIteratorData.class, InstIdRemoteIteratorData.class,
		InstRefRemoteIteratorData.class, InstRemoteIteratorData.class, InstStatusRemoteIteratorData.class,
		TemplIdRemoteIteratorData.class, TemplRefRemoteIteratorData.class, TemplRemoteIteratorData.class,
		TemplStatusRemoteIteratorData.class, TemplKindRemoteIteratorData.class, IdUdtRemoteIteratorData.class,
		ResRemoteIteratorData.class, ResInstRemoteIteratorData.class, AsRemoteIteratorData.class,
		NsRemoteIteratorData.class, ScRemoteIteratorData.class, NamespaceRemoteIteratorData.class,
		ErrorDataRemoteIteratorData.class, ExecHistEntryRemoteIteratorData.class,
		WorkHistEntryRemoteIteratorData.class })
@XmlType(name = "RemoteIteratorData")
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({ @JsonSubTypes.Type(QaRemoteIteratorData.class), @JsonSubTypes.Type(RaRemoteIteratorData.class),
		@JsonSubTypes.Type(EntityRemoteIteratorData.class), @JsonSubTypes.Type(EcRemoteIteratorData.class),
		@JsonSubTypes.Type(InstIdPairRemoteIteratorData.class), @JsonSubTypes.Type(InstIdRemoteIteratorData.class),
		@JsonSubTypes.Type(InstRefRemoteIteratorData.class), @JsonSubTypes.Type(InstRemoteIteratorData.class),
		@JsonSubTypes.Type(InstStatusRemoteIteratorData.class), @JsonSubTypes.Type(TemplIdRemoteIteratorData.class),
		@JsonSubTypes.Type(TemplRefRemoteIteratorData.class), @JsonSubTypes.Type(TemplRemoteIteratorData.class),
		@JsonSubTypes.Type(TemplStatusRemoteIteratorData.class), @JsonSubTypes.Type(TemplKindRemoteIteratorData.class),
		@JsonSubTypes.Type(IdUdtRemoteIteratorData.class), @JsonSubTypes.Type(ResRemoteIteratorData.class),
		@JsonSubTypes.Type(ResInstRemoteIteratorData.class), @JsonSubTypes.Type(AsRemoteIteratorData.class),
		@JsonSubTypes.Type(NsRemoteIteratorData.class), @JsonSubTypes.Type(ScRemoteIteratorData.class),
		@JsonSubTypes.Type(NamespaceRemoteIteratorData.class), @JsonSubTypes.Type(ErrorDataRemoteIteratorData.class),
		@JsonSubTypes.Type(ExecHistEntryRemoteIteratorData.class),
		@JsonSubTypes.Type(WorkHistEntryRemoteIteratorData.class) })
public abstract class RemoteIteratorData<T> extends AbstractListRemoteIteratorData<T> {

	// Used by Java serialization to match a stream to this class; keep it unchanged so instances
	// written with the current value stay readable.
	private static final long serialVersionUID = 1L;
}
