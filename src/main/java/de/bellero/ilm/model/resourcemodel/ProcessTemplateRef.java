/*
 * Abstract way of naming a process template, either directly by UUID or by process type with an
 * optional version. No type id is written: Jackson deduces the subtype from whether templId or
 * type appears. JAXB learns both kinds from XmlSeeAlso.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({@JsonSubTypes.Type(DirectTemplate.class), @JsonSubTypes.Type(TemplFromProcessType.class)})
@XmlType(name = "ProcessTemplateRef")
@XmlSeeAlso({DirectTemplate.class, TemplFromProcessType.class})
public abstract class ProcessTemplateRef implements Serializable {

	private static final long	serialVersionUID	= 1L;

	// Holds the runtime simple class name, for example "DirectTemplate".
	@Size(min = 1)
	public String				subClass			= getClass().getSimpleName();

}
