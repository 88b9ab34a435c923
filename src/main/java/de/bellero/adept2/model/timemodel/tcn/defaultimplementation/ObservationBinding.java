/*
 * Immutable binding of one observation to one of its options, carrying an edge code as well.
 * Construction checks that the option index lies in [0, options). Equality, hashing and ordering
 * use only the observation and the value, and ignore the edge code. The ordering sorts by
 * observation first, so sorted sets of bindings group entries by variable, which the label code
 * relies on.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.timemodel.tcn.Label;

public class ObservationBinding implements Label.ChoiceVariableBinding, Comparable<ObservationBinding>
{
    private final long edgeCode;
    private final int value;
    private final Observation observation;

    public ObservationBinding(final Observation observation, final long edgeCode, final int value)
    {
        // Valid values are 0 to options-1; for example, with 3 options only 0, 1 and 2 pass.
        if (value < 0)
        {
            throw new IllegalArgumentException("n");
        }
        int options = observation.getOptions();
        if (value >= options)
        {
            throw new IllegalArgumentException("n");

        }
        this.observation = observation;
        this.edgeCode = edgeCode;
        this.value = value;
    }

    /** Create a new Observation literal.
     * @param observation the observed variable
     * @param edgeCode code of the edge
     * @param id chosen option of the observation
     * @return create Literal
     */
    public static ObservationBinding createObservationBinding(Observation observation, long edgeCode, int id)
    {
        // Repeats the constructor's range check, so a bad id is rejected before construction.
        if (id < 0)
        {
            throw new IllegalArgumentException("n");
        }
        int options = observation.getOptions();
        if (id >= options)
        {
            throw new IllegalArgumentException("n");
        }

        assert id >=0;
        assert options > id;

        return new ObservationBinding(observation, edgeCode, id);
    }

    public int getValue()
    {
        return this.value;
    }

    @Override
    public int hashCode()
    {
        // Multiplication binds tighter than XOR, so this is (hash*31)^value. The edge code is left
        // out to match equals.
        return this.observation.hashCode() * 31 ^ this.value;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else
        {
            // Two bindings that differ only in edge code are equal.
            if (obj instanceof ObservationBinding)
            {
                ObservationBinding other = (ObservationBinding)obj;
                if (this.observation.equals(other.getVariable()) && this.value == other.value)
                {
                    return true;
                }

                return false;
            }
            else
            {
                // Object.equals is identity, and obj is not this here, so any non-binding gives
                // false.
                return super.equals(obj);
            }
        }
    }


    @Override
    public Observation getVariable()
    {
        return this.observation;
    }


    public long getEdgeCode()
    {
        return this.edgeCode;
    }

    @Override
    public String toString()
    {
        // Prints the choice one-based, as "(decisionPoint;choice:options)"; value 0 of 3 options
        // prints "(tp;1:3)".
        int choice = this.value;
        int options = this.observation.getOptions();
        StringBuilder s = new StringBuilder();
        s.append("(");
        s.append(this.observation.getDecisionTimePoint());

        s.append(';');

        s.append(choice+1);
        s.append(':');
        s.append(options);
        s.append(")");

        return s.toString();
    }

    @Override
    public int compareTo(ObservationBinding other)
    {
        // Observation order decides first, and the value breaks ties. This matches equals because
        // both ignore the edge code.
        int compare = this.observation.compareTo(other.observation);
        if (compare != 0)
        {
            return compare;
        }
        int thisVal = this.value;
        int anotherVal = other.value;
        compare = (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
        return compare;
    }

}
