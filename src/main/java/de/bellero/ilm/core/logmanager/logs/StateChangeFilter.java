/*
 * Filter over ExecutionHistory.StateChange values, expressed as an IN or NOT IN comparison against
 * a non-empty list. The custom Deserialiser lets JSON give either a full comparison object or bare
 * enum values; a single value or a list of values becomes a StateChangeIn. StateChangeComparison
 * switches the custom deserialiser back off, so the concrete subtypes are bound by property
 * deduction.
 */
package de.bellero.ilm.core.logmanager.logs;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.ComparisonOperator;
import de.bellero.ilm.model.filter.Deserialisers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "StateChangeFilter" )
@XmlSeeAlso( { StateChangeFilter.StateChangeIn.class, StateChangeFilter.StateChangeNotIn.class } )
@JsonTypeInfo( use = JsonTypeInfo.Id.DEDUCTION )
@JsonSubTypes( { @JsonSubTypes.Type( StateChangeFilter.StateChangeIn.class ), @JsonSubTypes.Type( StateChangeFilter.StateChangeNotIn.class ) } )
@JsonDeserialize( using = StateChangeFilter.Deserialiser.class )
public interface StateChangeFilter extends AtomicAttributeFilter<ExecutionHistory.StateChange> {

	// Supplies the comparison base class and the enum class to the shared enum deserialiser; the
	// two factory methods build the IN comparison for shorthand input.
	public static class Deserialiser extends Deserialisers.EnumComparisonDeserialiser<ExecutionHistory.StateChange, StateChangeComparison> {

		public Deserialiser() {
			super( StateChangeComparison.class, ExecutionHistory.StateChange.class );
		}

		@Override
		protected StateChangeComparison createSingletonComparison( ExecutionHistory.StateChange v ) {
			StateChangeIn ret = new StateChangeIn();

			if( v != null ) {
				ret.in = List.of( v );
			}

			return ret;
		}

		@Override
		protected StateChangeComparison createInCompFromEnumValues( List<ExecutionHistory.StateChange> enumValues ) {
			StateChangeIn in = new StateChangeIn();

			if( enumValues != null ) {
				// Copied before wrapping, so later changes to the caller's list do not reach the
				// filter. A null list stays null.
				enumValues = Collections.unmodifiableList( new ArrayList<>( enumValues ) );
			}

			in.in = enumValues;
			return in;
		}
	}

	@XmlType( name = "StateChangeComparison" )
	@XmlSeeAlso( { StateChangeFilter.StateChangeIn.class, StateChangeFilter.StateChangeNotIn.class } )
	@JsonTypeInfo( use = JsonTypeInfo.Id.DEDUCTION )
	@JsonSubTypes( { @JsonSubTypes.Type( StateChangeIn.class ), @JsonSubTypes.Type( StateChangeNotIn.class ) } )
	@JsonDeserialize
	public static abstract class StateChangeComparison
			implements StateChangeFilter, Serializable, AtomicAttributeFilter.EnumComparison<ExecutionHistory.StateChange> {

		private static final long serialVersionUID = 1L;
	}

	@XmlType( name = "StateChangeIn" )
	@XmlSeeAlso( {} )
	@JsonSubTypes( {} )
	public static class StateChangeIn extends StateChangeComparison {

		private static final long serialVersionUID = 1L;

		// Must be present and hold at least one value, and no element may be null.
		@NotNull
		@XmlElement( required = true )
		@Size( min = 1 )
		public List<ExecutionHistory.@NotNull @Valid StateChange> in;

		@Override
		public ComparisonOperator.Collection getOperatorAbstract() {
			return ComparisonOperator.Collection.IN;
		}

		@Override
		public List<ExecutionHistory.StateChange> getValuesAbstract() {
			List<ExecutionHistory.StateChange> ret = null;

			if( in != null ) {
				// An unmodifiable view, not a copy: later changes to the in list still show
				// through it. A null list gives null.
				ret = Collections.unmodifiableList( in );
			}

			return ret;
		}
	}

	@XmlType( name = "StateChangeNotIn" )
	@XmlSeeAlso( {} )
	@JsonSubTypes( {} )
	public static class StateChangeNotIn extends StateChangeComparison {

		private static final long serialVersionUID = 1L;

		// The same rules as for in: required, non-empty, and no null values.
		@NotNull
		@XmlElement( required = true )
		@Size( min = 1 )
		public List<ExecutionHistory.@NotNull @Valid StateChange> notIn;

		@Override
		public ComparisonOperator.Collection getOperatorAbstract() {
			return ComparisonOperator.Collection.NOT_IN;
		}

		@Override
		public List<ExecutionHistory.StateChange> getValuesAbstract() {
			List<ExecutionHistory.StateChange> ret = null;

			if( notIn != null ) {
				// The view reflects later changes to notIn; a null list gives null.
				ret = Collections.unmodifiableList( notIn );
			}

			return ret;
		}
	}
}
