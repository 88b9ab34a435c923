/*
 * One chunk of a string remote iterator: the text read plus the iteration state inherited from
 * AbstractRemoteIteratorData. InitialStringRemoteIteratorData is the only listed subtype, and
 * subClass records the runtime simple name.
 */
package de.bellero.ilm.model.common;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "StringRemoteIteratorData")
@XmlSeeAlso(InitialStringRemoteIteratorData.class)
@JsonTypeInfo(use=JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes(@JsonSubTypes.Type(InitialStringRemoteIteratorData.class))
public class StringRemoteIteratorData extends AbstractRemoteIteratorData
{
	private static final long serialVersionUID = 1L;
	
	@Size(min=1)
	public String subClass = getClass().getSimpleName();
	
	/**
	 * Null when a read produced no text; ServerStreamStringHandler never stores an empty string
	 * here.
	 */
	public String stringValue;
}
