/*
 * Describes a filter on a single URI value in three forms: an And or Or combination of further URI
 * filters, or a UriSelection holding optional filters for individual URI components. JAXB learns
 * the subtypes through XmlSeeAlso, and Jackson picks the subtype by deduction from the properties
 * present in the JSON.
 */
package de.bellero.ilm.util;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.IntegerFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;

import java.io.Serializable;
import java.net.URI;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "UriFilter")
@XmlSeeAlso({ UriFilter.AndUriFilter.class, UriFilter.OrUriFilter.class, UriFilter.UriSelection.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({ @JsonSubTypes.Type(value = UriFilter.AndUriFilter.class), @JsonSubTypes.Type(value = UriFilter.OrUriFilter.class),
                @JsonSubTypes.Type(value = UriFilter.UriSelection.class) })
public interface UriFilter extends AtomicAttributeFilter<URI> {

   @XmlType(name = "AndUriFilter")
   @XmlSeeAlso({})
   @JsonSubTypes({})
   class AndUriFilter extends MultipleFilter.AndFilter<URI, @Valid UriFilter> implements UriFilter {

      private static final long serialVersionUID = 1L;
   }

   @XmlType(name = "OrUriFilter")
   @XmlSeeAlso({})
   @JsonSubTypes({})
   class OrUriFilter extends MultipleFilter.OrFilter<URI, @Valid UriFilter> implements UriFilter {

      private static final long serialVersionUID = 1L;
   }

   /**
    * The content of this class follows the getter methods from the URI class.
    */
   @XmlType(name = "UriSelection")
   @XmlSeeAlso({})
   @JsonSubTypes({})
   class UriSelection implements UriFilter, Serializable {

      private static final long serialVersionUID = 1L;

      public StringFilter        scheme;
      public StringFilter        rawSchemeSpecificPart;
      public StringFilter        schemeSpecificPart;
      public StringFilter        rawAuthority;
      public StringFilter        authority;
      public StringFilter        rawUserInfo;
      public StringFilter        userInfo;
      public StringFilter        host;
      // Integer filter because URI.getPort returns an int, which is -1 when the URI has no port.
      public IntegerFilter       port;
      public StringFilter        rawPath;
      public StringFilter        path;
      public StringFilter        rawQuery;
      public StringFilter        query;
      public StringFilter        rawFragment;
      public StringFilter        fragment;
      // Matched against URI.toASCIIString.
      public StringFilter        asciiString;
   }
}
