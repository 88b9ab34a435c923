/*
 * Common supertype of embedded and referenced processes that adds no fields to
 * ExecutableBusinessProcess. The JSON form carries no type tag: with DEDUCTION, Jackson picks
 * EmbeddedProcess or ReferencedProcess from the set of property names present, with
 * MostCommonTypeResolverBuilder taking part in that resolution. The subtypes' property sets must
 * therefore stay distinguishable, or a payload cannot be mapped to one class.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Common base class describing referenced and embedded processes.
 * </p>
 */
@XmlType(name = "LightWeightProcess")
@XmlSeeAlso({EmbeddedProcess.class, ReferencedProcess.class})

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({@JsonSubTypes.Type(EmbeddedProcess.class), @JsonSubTypes.Type(ReferencedProcess.class)})
public class LightWeightProcess extends ExecutableBusinessProcess {

	private static final long serialVersionUID = 1L;

}
