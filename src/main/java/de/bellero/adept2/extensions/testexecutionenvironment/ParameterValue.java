package de.bellero.adept2.extensions.testexecutionenvironment;

import java.io.Serializable;

/**
 * Data container for parameter values. Flag isNull indicates whether value
 * can be regarded as null value (used since primitive types of
 * Java can not contain a null value).
 */
public class ParameterValue implements Serializable {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 6179729203566582662L;

    /**
     * Parameter value
     */
    public Serializable value;

    /**
     * Is parameter null?
     */
    public boolean isNull;

    /**
     * Constructor
     *
     * @param value
     *        Parameter value
     * @param isNull
     *        Is parameter null?
     */
    protected ParameterValue(Serializable value, boolean isNull) {
        // The value is kept as given, not copied. isNull is independent of it, so a non-null value
        // may come with isNull true.
        this.value = value;
        this.isNull = isNull;
    }

}
