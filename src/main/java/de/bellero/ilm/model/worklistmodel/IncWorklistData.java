/*
 * Common base for the batches of items IncWorklistHandler returns on each retrieval. With
 * deduction, Jackson picks the subclass from the JSON properties present, such as awItems versus
 * cwItems, so the two subclasses must stay distinguishable by their fields.
 * MostCommonTypeResolverBuilder supplies the type resolution.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Abstraction of worklists to be fetched again and again, e.g. when temporarily storing worklists.
 */
@XmlType(name = "IncWorklistData")
@XmlSeeAlso({ IncAdminWorklistData.class, IncClientWorklistData.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes(value = { @JsonSubTypes.Type(IncAdminWorklistData.class), @JsonSubTypes.Type(IncClientWorklistData.class) })
public abstract class IncWorklistData<T extends WorklistItem>
		extends AbstractIncWorklistData<T> {

	private static final long serialVersionUID = 1L;

}
