/*
 * Describes who is logging in, either as a single org position with a user name or as a list of
 * qualified agents, and exposes an org position ID and a user name for both through one interface.
 * JSON deserialization deduces the concrete class from the properties present, with a resolver
 * picking the most specific type, and XML binding registers both classes. The list variant derives
 * its two values by scanning its agents, and its derived getters are hidden from XML and JSON, so
 * only the agents list is written.
 */
package de.bellero.ilm.base.security;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.util.jackson.MostSpecificTypeResolverBuilder;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AuthDataOrgPosSpecList")
@XmlSeeAlso({ AuthDataOrgPosSpec.QualifiedAgentList.class, AuthDataOrgPosSpec.OrgPosSpec.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostSpecificTypeResolverBuilder.class)
@JsonSubTypes({ @JsonSubTypes.Type(AuthDataOrgPosSpec.QualifiedAgentList.class),
		@JsonSubTypes.Type(AuthDataOrgPosSpec.OrgPosSpec.class) })
public interface AuthDataOrgPosSpec extends Serializable {

	public Long getOrgPosId();

	public String getUserName();

	@XmlSeeAlso({})
	@JsonSubTypes({})
	public static class OrgPosSpec extends OrgPos implements AuthDataOrgPosSpec {

		private static final long serialVersionUID = 1L;

		@Override
		public Long getOrgPosId() {
			return orgPosId;
		}

		@Override
		public String getUserName(){
			return userName;
		}

	}

	@XmlSeeAlso({})
	@JsonSubTypes({})
	public static class QualifiedAgentList implements AuthDataOrgPosSpec {

		private static final long serialVersionUID = 1L;

		@NotEmpty
		@XmlElement(required = true)
		public List<@NotNull @Valid QualifiedAgent> agents;

		/**
		 * Returns the first non-null org position ID of the agents.
		 */
		@Override
		@XmlTransient
		@JsonIgnore
		public Long getOrgPosId() {
			// Example: orgPosIds null, 7, 9 return 7; a null list, an empty list or a list whose
			// IDs are all null falls through and returns null.
			Long ret = null;
			if (agents != null) {
				for (QualifiedAgent qa : agents) {
					ret = qa.orgPosId;
					if (ret != null) {
						return ret;
					}
				}
			}
			return ret;
		}

		/**
		 * Returns the first non-null agent name of the agents.
		 */
		@Override
		@XmlTransient
		@JsonIgnore
		public String getUserName() {
			// Same scan as getOrgPosId but over agentName, so the name and the ID can come from
			// different agents: names "a", null with IDs null, 5 give name "a" and ID 5.
			String ret = null;
			if (agents != null) {
				for (QualifiedAgent qa : agents) {
					ret = qa.agentName;
					if (ret != null) {
						return ret;
					}
				}
			}
			return ret;
		}
	}

}
