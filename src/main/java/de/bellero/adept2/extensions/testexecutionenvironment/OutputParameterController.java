package de.bellero.adept2.extensions.testexecutionenvironment;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Handles activity output parameters
 */
public class OutputParameterController {

    /**
     * Map for activity parameters
     */
    protected Map <String, OutputParameter> parameters;

    /**
     * The generated Eclipse GUI form
     */
    protected GeneratedForm form;

    /**
     * Creates a new output parameter controller for the given form
     *
     * @param form
     *        The parameter's form
     */
    public OutputParameterController (GeneratedForm form) {
        // Every validity, null and consistency change is pushed to this form, so it must not be
        // null once parameters are added or set.
        this.form = form;
        // Keyed by parameter name; adding a name again replaces the earlier parameter.
        parameters = new HashMap <> (10);
    }

    /**
     * Helper method for the "null" value handling
     *
     * @param parameterName name of the parameter to be set null
     * @param isNull true if parameter should be set null
     */
    protected void setParameterNull(String parameterName, boolean isNull) {
        form.setOutputParameterNull(parameterName, isNull);
    }

    /**
     * Helper method for the window dialogue consistency handling
     *
     * @param consistent true if consistent
     */
    protected void setParameterConsistent(boolean consistent) {
        form.setOutputParameterConsistent(consistent);
    }

    /**
     * Helper method for the "null" value handling
     *
     * @param parameterName name of the parameter to be set valid
     * @param valid true if data valid
     */
    protected void setParameterValid(String parameterName, boolean valid) {
        form.setOutputParameterValid(parameterName, valid);
    }

    /**
     * Sets parameter value
     *
     * @param parameterName
     *        Name of the parameter to set
     * @param parameterValue
     *        Value to set to
     */
    public void setParameterValue(String parameterName, String parameterValue) {

        // The name must have been added before. For an unknown name, parameter is null and reading
        // its type throws NullPointerException.
        OutputParameter parameter = parameters.get(parameterName);

        switch (parameter.type) {
            case INTEGER:
                setIntegerValue(parameterName, parameterValue);
                break;
            case FLOAT:
                setFloatValue(parameterName, parameterValue);
                break;
            case STRING:
                setStringValue(parameterName, parameterValue);
                break;
            case BOOLEAN:
                setBooleanValue(parameterName, parameterValue);
                break;
            case DATE:
                setDateValue(parameterName, parameterValue);
                break;
            case URI:
                setURIValue(parameterName, parameterValue);
                break;
            case USERDEFINED:
                setUDTValue(parameterName, parameterValue);
                break;
            // Types not listed are ignored and the value is left unchanged.
            default:

        }

    }

    /**
     * Checks if all output parameters are valid
     *
     * @return True if all parameters are valid, false otherwise
     */
    public boolean checkConsistency () {

        // An empty map counts as consistent. The loop stops at the first invalid parameter, and
        // the result is pushed to the form on every call.
        boolean consistent = true;

        // consistent only if all parameters have valid values
        for (Iterator <OutputParameter> paramIter = parameters.values ().iterator (); consistent && paramIter.hasNext (); ) {
            consistent &= paramIter.next ().valid;
        }

        setParameterConsistent(consistent);
        return consistent;
    }

    /**
     * Checks if all mandatory fields have values
     *
     * @return True if all mandatory fields have values
     */
    public boolean checkIfAllFieldsFilled () {

        // Only mandatory parameters holding an empty String count as unfilled, e.g. a mandatory
        // string added with a null value, which is stored as "". A cleared number field holds null
        // rather than "" and passes here; its invalidity shows in checkConsistency.
        boolean filled = true;

        for (Iterator <OutputParameter> paramIter = parameters.values ().iterator (); filled && paramIter.hasNext (); ) {

            OutputParameter param = paramIter.next ();
            if (param.mandatory && param.value instanceof String && ((String) param.value).equals ("")) {
                filled = false;
            }
        }

        return filled;
    }

    /**
     * Adds an new boolean parameter
     *
     * @param parameterName Name of the parameter
     * @param currentValue Current Value of the parameter
     * @param restored true if parameter was restored
     * @param mandatory true if parameter is mandatory
     * @return false if the value could not be added (null)
     */
    public boolean addBooleanParameter(String parameterName, ParameterValue currentValue, boolean restored, boolean mandatory) {

        // A missing value that is not flagged null counts as the right type, since it is stored as
        // FALSE below. Example: value null, isNull true and mandatory true gives invalid; the same
        // with mandatory false gives valid.
        boolean isValueValidType = currentValue.value instanceof Boolean || currentValue.value == null && !currentValue.isNull;
        boolean valid = isValueValidType || !mandatory && currentValue.isNull;
        OutputParameter outputParameter = new OutputParameter(parameterName, AdeptDataType.BOOLEAN, mandatory, currentValue.value == null ? Boolean.FALSE : currentValue.value, currentValue.isNull, valid, restored);
        parameters.put(parameterName, outputParameter);

        // Re-evaluated after each add so the form's consistency reflects the new parameter.
        checkConsistency();

        // False also for a value of the wrong type, not only for a null value on a mandatory
        // parameter.
        return valid;
    }

    /**
     * Adds an new integer parameter
     *
     * @param parameterName Name of the parameter
     * @param currentValue Current Value of the parameter
     * @param restored true if parameter was restored
     * @param mandatory true if parameter is mandatory
     * @return false if the value could not be added (null)
     */
    public boolean addIntegerParameter(String parameterName, ParameterValue currentValue, boolean restored, boolean mandatory) {

        // Only Long is accepted, so an Integer value is invalid. A null value is stored as is,
        // unlike the boolean and string cases.
        boolean isValueValidType = currentValue.value instanceof Long;
        boolean valid = isValueValidType || !mandatory && currentValue.isNull;
        // restored becomes the initial modified flag, so a restored parameter already reports
        // isModified true.
        OutputParameter outputParameter = new OutputParameter(parameterName, AdeptDataType.INTEGER, mandatory, currentValue.value, currentValue.isNull, valid, restored);
        parameters.put(parameterName, outputParameter);

        checkConsistency();

        return valid;
    }

    /**
     * Adds an new date parameter
     *
     * @param parameterName Name of the parameter
     * @param currentValue Current Value of the parameter
     * @param restored true if parameter was restored
     * @param mandatory true if parameter is mandatory
     * @return false if the value could not be added (null)
     */
    public boolean addDateParameter(String parameterName, ParameterValue currentValue, boolean restored, boolean mandatory) {

        // Dates are held as Long milliseconds, which getDateParameter converts back into a Date.
        boolean isValueValidType = currentValue.value instanceof Long;
        boolean valid = isValueValidType || !mandatory && currentValue.isNull;
        OutputParameter outputParameter = new OutputParameter(parameterName, AdeptDataType.DATE, mandatory, currentValue.value, currentValue.isNull, valid, restored);
        parameters.put(parameterName, outputParameter);

        checkConsistency();

        return valid;
    }

    /**
     * Adds an new float parameter
     *
     * @param parameterName Name of the parameter
     * @param currentValue Current Value of the parameter
     * @param restored true if parameter was restored
     * @param mandatory true if parameter is mandatory
     * @return false if the value could not be added (null)
     */
    public boolean addFloatParameter(String parameterName, ParameterValue currentValue, boolean restored, boolean mandatory) {

        // Only Double is accepted; a Float value is invalid.
        boolean isValueValidType = currentValue.value instanceof Double;
        boolean valid = isValueValidType || !mandatory && currentValue.isNull;
        OutputParameter outputParameter = new OutputParameter(parameterName, AdeptDataType.FLOAT, mandatory, currentValue.value, currentValue.isNull, valid, restored);
        parameters.put(parameterName, outputParameter);

        checkConsistency();

        return valid;
    }

    /**
     * Adds an new String parameter
     *
     * @param parameterName Name of the parameter
     * @param currentValue Current Value of the parameter
     * @param restored true if parameter was restored
     * @param mandatory true if parameter is mandatory
     * @return false if the value could not be added (null)
     */
    public boolean addStringParameter(String parameterName, ParameterValue currentValue, boolean restored, boolean mandatory) {

        // As with booleans, a missing value not flagged null is valid. It is stored as "" and then
        // counts as unfilled in checkIfAllFieldsFilled if mandatory.
        boolean isValueValidType = currentValue.value instanceof String || currentValue.value == null && !currentValue.isNull;
        boolean valid = isValueValidType || !mandatory && currentValue.isNull;
        OutputParameter outputParameter = new OutputParameter(parameterName, AdeptDataType.STRING, mandatory, currentValue.value == null ? "" : currentValue.value, currentValue.isNull, valid, restored);
        parameters.put(parameterName, outputParameter);

        checkConsistency();

        return valid;
    }

    /**
     * Adds an new URI parameter
     *
     * @param parameterName Name of the parameter
     * @param currentValue Current Value of the parameter
     * @param restored true if parameter was restored
     * @param mandatory true if parameter is mandatory
     * @return false if the value could not be added (null)
     */
    public boolean addURIParameter(String parameterName, ParameterValue currentValue, boolean restored, boolean mandatory) {

        // Only a URI object is accepted; URI text given as a String is invalid.
        boolean isValueValidType = currentValue.value instanceof URI;
        boolean valid = isValueValidType || !mandatory && currentValue.isNull;
        OutputParameter outputParameter = new OutputParameter(parameterName, AdeptDataType.URI, mandatory, currentValue.value, currentValue.isNull, valid, restored);
        parameters.put(parameterName, outputParameter);

        checkConsistency();

        return valid;
    }

    /**
     * Adds an new UDT parameter
     *
     * @param parameterName Name of the parameter
     * @param currentValue Current Value of the parameter
     * @param restored true if parameter was restored
     * @param mandatory true if parameter is mandatory
     * @return false if the value could not be added (null)
     */
    public boolean addUDTParameter(String parameterName, ParameterValue currentValue, boolean restored, boolean mandatory) {

        // Only a byte array is accepted.
        boolean isValueValidType = currentValue.value instanceof byte[];
        boolean valid = isValueValidType || !mandatory && currentValue.isNull;
        OutputParameter outputParameter = new OutputParameter(parameterName, AdeptDataType.USERDEFINED, mandatory, currentValue.value, currentValue.isNull, valid, restored);
        parameters.put(parameterName, outputParameter);

        checkConsistency();

        return valid;
    }

    /**
     * Sets a new value for a boolean parameter
     *
     * @param parameterName Name of the parameter
     * @param parameterValue New value of the parameter
     */
    public void setBooleanValue(String parameterName, String parameterValue) {

        // parameterValue must not be null. Only "true" or "false" in any letter case converts;
        // other text, e.g. "yes", is stored as the String and marked invalid, so
        // getBooleanParameter returns null for it.
        if (parameterValue.equalsIgnoreCase ("true") || parameterValue.equalsIgnoreCase ("false")) {
            setBooleanValue(parameterName, Boolean.valueOf(parameterValue));
        } else {
            OutputParameter parameter = parameters.get (parameterName);
            if(parameter != null){
                parameter.value = parameterValue;
                parameter.valid = false;
                parameter.modified();
                setParameterValid(parameterName, false);
                // Clears the null flag and re-derives validity from the stored value's type; a
                // String in a boolean parameter stays invalid.
                setNull(parameterName, false);

                checkConsistency();
            }
        }
    }

    /**
     * Sets a new value for a boolean parameter
     *
     * @param parameterName Name of the parameter
     * @param value New value of the parameter
     */
    public void setBooleanValue(String parameterName, Boolean value) {

        OutputParameter parameter = parameters.get(parameterName);
        boolean valid = value != null;
        if(parameter != null){
            parameter.value = value;
            parameter.valid = valid;
            parameter.modified();
        }
        // The form is updated even for an unknown name; only the map entry is skipped.
        setParameterValid(parameterName, valid);
        // setNull re-checks the type, so a null value stays invalid and the null flag is cleared:
        // clearing a value does not mark it null.
        setNull(parameterName, false);

        checkConsistency();
    }

    /**
     * Sets a new value for an integer parameter
     *
     * @param parameterName Name of the parameter
     * @param parameterValue New value of the parameter
     */
    public void setIntegerValue(String parameterName, String parameterValue) {

        // Empty text clears the value, which makes the parameter invalid rather than null; setNull
        // marks it null. Long.valueOf takes no blanks, decimals or values beyond the long range,
        // so "1.5" or " 7" are kept as invalid text.
        if (parameterValue.equals ("")) {
            setIntegerValue(parameterName, ((Long) null));
        } else {
            Long l = null;
            try {
                l = Long.valueOf (parameterValue);
            } catch (NumberFormatException e) {
                // l is still null
            }
            if (l != null) {
                setIntegerValue(parameterName, l);
            } else {
                OutputParameter parameter = parameters.get (parameterName);
                if(parameter != null){
                    parameter.value = parameterValue;
                    parameter.valid = false;
                    parameter.modified();
                    setParameterValid(parameterName, false);
                    setNull(parameterName, false);

                    checkConsistency();
                }
            }
        }
    }

    /**
     * Sets a new value for an integer parameter
     *
     * @param parameterName Name of the parameter
     * @param value New value of the parameter
     */
    public void setIntegerValue(String parameterName, Long value) {

        OutputParameter parameter = parameters.get(parameterName);
        boolean valid = value != null;
        if(parameter != null){
            parameter.value = value;
            parameter.valid = valid;
            parameter.modified();
        }
        setParameterValid(parameterName, valid);
        setNull(parameterName, false);

        checkConsistency();
    }

    /**
     * Sets a new value for a float parameter
     *
     * @param parameterName Name of the parameter
     * @param parameterValue New value of the parameter
     */
    public void setFloatValue(String parameterName, String parameterValue) {

        // Double.valueOf trims surrounding blanks and accepts exponents and special values, e.g.
        // "1e3" gives 1000.0 and "NaN" is valid.
        if (parameterValue.equals ("")) {
            setFloatValue(parameterName, ((Double) null));
        } else {
            Double l = null;
            try {
                l = Double.valueOf (parameterValue);
            } catch (NumberFormatException e) {
                // l is still null
            }
            if (l != null) {
                setFloatValue(parameterName, l);
            } else {
                OutputParameter parameter = parameters.get (parameterName);
                if(parameter != null){
                    parameter.value = parameterValue;
                    parameter.valid = false;
                    parameter.modified();
                    setParameterValid(parameterName, false);
                    setNull(parameterName, false);

                    checkConsistency();
                }
            }
        }
    }

    /**
     * Sets a new value for a float parameter
     *
     * @param parameterName Name of the parameter
     * @param value New value of the parameter
     */
    public void setFloatValue(String parameterName, Double value) {

        OutputParameter parameter = parameters.get(parameterName);
        boolean valid = value != null;
        if(parameter != null){
            parameter.value = value;
            parameter.valid = valid;
            parameter.modified();
        }
        setParameterValid(parameterName, valid);
        setNull(parameterName, false);

        checkConsistency();
    }

    /**
     * Sets a new value for a String parameter
     *
     * @param parameterName Name of the parameter
     * @param value New value of the parameter
     */
    public void setStringValue(String parameterName, String value) {

        // No conversion: any non-null text, including "", is valid.
        OutputParameter parameter = parameters.get(parameterName);
        boolean valid = value != null;
        if(parameter != null){
            parameter.value = value;
            parameter.valid = valid;
            parameter.modified();
        }
        setParameterValid(parameterName, valid);
        setNull(parameterName, false);

        checkConsistency();
    }

    /**
     * Sets a new value for a date parameter
     *
     * @param parameterName Name of the parameter
     * @param parameterValue New value of the parameter
     */
    public void setDateValue(String parameterName, String parameterValue) {

        if (parameterValue.equals ("")) {
            // The integer setter stores the same Long and flags as setDateValue(Long) would.
            setIntegerValue(parameterName, ((Long) null));
        } else {
            Long l = null;
            try {
                // Uses the default locale's date-time format. Lenient parsing rolls out-of-range
                // fields over, e.g. day 32 becomes a day of the next month, and text after a
                // parsable prefix is ignored.
                DateFormat dateParser = DateFormat.getDateTimeInstance ();
                dateParser.setLenient(true);
                // Milliseconds since the epoch, with the text read in the default time zone.
                l = dateParser.parse(parameterValue).getTime();
            } catch (ParseException e) {
                // l is still null
            }
            if (l != null) {
                setIntegerValue(parameterName, l);
            } else {
                OutputParameter parameter = parameters.get (parameterName);
                if(parameter != null){
                    parameter.value = parameterValue;
                    parameter.valid = false;
                    parameter.modified();
                    setParameterValid(parameterName, false);
                    setNull(parameterName, false);

                    checkConsistency();
                }
            }
        }
    }

    /**
     * Sets a new value for a date parameter
     *
     * @param parameterName Name of the parameter
     * @param value New value of the parameter
     */
    public void setDateValue(String parameterName, Long value) {

        OutputParameter parameter = parameters.get(parameterName);
        boolean valid = value != null;
        if(parameter != null){
            parameter.value = value;
            parameter.valid = valid;
            parameter.modified();
        }
        setParameterValid(parameterName, valid);
        setNull(parameterName, false);

        checkConsistency();
    }

    /**
     * Sets a new value for a URI parameter
     *
     * @param parameterName Name of the parameter
     * @param parameterValue New value of the parameter
     */
    public void setURIValue(String parameterName, String parameterValue) {

        if (parameterValue.equals ("")) {
            setURIValue(parameterName, ((URI) null));
        } else {
            URI l = null;
            try {
                // Relative references parse too, e.g. "abc"; text containing spaces fails and is
                // kept as invalid text.
                l = new URI(parameterValue);
            } catch (URISyntaxException e) {
                // l is still null
            }
            if (l != null) {
                setURIValue(parameterName, l);
            } else {
                OutputParameter parameter = parameters.get (parameterName);
                if(parameter != null){
                    parameter.value = parameterValue;
                    parameter.valid = false;
                    parameter.modified();
                    setParameterValid(parameterName, false);
                    setNull(parameterName, false);

                    checkConsistency();
                }
            }
        }
    }

    /**
     * Sets a new value for a URI parameter
     *
     * @param parameterName Name of the parameter
     * @param value New value of the parameter
     */
    public void setURIValue(String parameterName, URI value) {

        OutputParameter parameter = parameters.get(parameterName);
        boolean valid = value != null;
        if(parameter != null){
            parameter.value = value;
            parameter.valid = valid;
            parameter.modified();
        }
        setParameterValid(parameterName, valid);
        setNull(parameterName, false);

        checkConsistency();
    }

    /**
     * Sets a new value for a UDT parameter
     *
     * @param parameterName Name of the parameter
     * @param parameterValue New value of the parameter
     */
    public void setUDTValue(String parameterName, String parameterValue) {

        if (parameterValue.equals ("")) {
            setUDTValue(parameterName, ((byte[]) null));
        } else {
            // getBytes uses the platform default charset, so the bytes for non-ASCII text depend
            // on the platform. Any non-empty text is valid.
            setUDTValue(parameterName, parameterValue.getBytes());
        }
    }

    /**
     * Sets a new value for a byte[] parameter
     *
     * @param parameterName Name of the parameter
     * @param value New value of the parameter
     */
    public void setUDTValue(String parameterName, byte[] value) {

        OutputParameter parameter = parameters.get(parameterName);
        boolean valid = value != null;
        if(parameter != null){
            parameter.value = value;
            parameter.valid = valid;
            parameter.modified();
        }
        setParameterValid(parameterName, valid);
        setNull(parameterName, false);

        checkConsistency();
    }

    /**
     * Returns the value of a boolean parameter
     *
     * @param parameterName Name of the parameter
     * @return boolean value or null
     */
    public Boolean getBooleanParameter(String parameterName) {

        OutputParameter retParameter = parameters.get(parameterName);

        Boolean ret = null;
        // Null for unknown or invalid parameters. The isNull flag is not consulted here;
        // getParameterValue exposes it.
        if(retParameter != null && retParameter.valid){
            ret = (Boolean) retParameter.value;
        }
        return ret;
    }

    /**
     * Returns the value of an integer parameter
     *
     * @param parameterName Name of the parameter
     * @return Long value or null
     */
    public Long getIntegerParameter(String parameterName) {

        OutputParameter retParameter = parameters.get(parameterName);

        Long ret = null;
        if(retParameter != null && retParameter.valid){
            ret = (Long) retParameter.value;
        }
        return ret;
    }

    /**
     * Returns the value of a Double parameter
     *
     * @param parameterName Name of the parameter
     * @return Double value or null
     */
    public Double getFloatParameter(String parameterName) {

        OutputParameter retParameter = parameters.get(parameterName);

        Double ret = null;
        if(retParameter != null && retParameter.valid){
            ret = (Double) retParameter.value;
        }
        return ret;
    }

    /**
     * Returns the value of a String parameter
     *
     * @param parameterName Name of the parameter
     * @return String value or null
     */
    public String getStringParameter(String parameterName) {

        OutputParameter retParameter = parameters.get(parameterName);

        String ret = null;
        if(retParameter != null && retParameter.valid){
            ret = (String) retParameter.value;
        }
        return ret;
    }

    /**
     * Returns the value of a Date parameter
     *
     * @param parameterName Name of the parameter
     * @return Date value or null
     */
    public Date getDateParameter(String parameterName) {

        OutputParameter retParameter = parameters.get(parameterName);

        Date ret = null;
        // The value can be null while valid, e.g. a non-mandatory parameter added as null;
        // unboxing it would throw.
        if(retParameter != null && retParameter.valid && retParameter.value != null){
            // date values are stored as milliseconds
            ret = new Date((Long) retParameter.value);
        }
        return ret;
    }

    /**
     * Returns the value of a URI parameter
     *
     * @param parameterName Name of the parameter
     * @return URI value or null
     */
    public URI getURIParameter(String parameterName) {

        OutputParameter retParameter = parameters.get(parameterName);

        URI ret = null;
        if(retParameter != null && retParameter.valid){
            ret = (URI) retParameter.value;
        }
        return ret;
    }

    /**
     * Returns the value of an OctetString parameter
     *
     * @param parameterName Name of the parameter
     * @return OctetString value or null
     */
    public byte[] getUDTParameter(String parameterName) {

        OutputParameter retParameter = parameters.get(parameterName);

        byte[] ret = null;
        if(retParameter != null && retParameter.valid){
            ret = (byte[]) retParameter.value;
        }
        return ret;
    }

    /**
     * Returns whether the parameter has been modified
     *
     * @param parameterName Name of the parameter
     * @return true if the parameter exists and has been modified
     */
    public boolean isModified(String parameterName) {
        OutputParameter retParameter = parameters.get(parameterName);

        boolean ret = false;
        if(retParameter != null){
            ret = retParameter.isModified();
        }
        return ret;
    }

    /**
     * Returns the current value of the parameter
     *
     * @param parameterName Name of the parameter
     * @return Current parameter value
     */
    public ParameterValue getParameterValue(String parameterName) {
        OutputParameter parameter = parameters.get(parameterName);
        if(parameter == null){
            return null;
        }
        // A fresh container, but value is the stored object itself, so changes to a returned byte
        // array reach the stored one.
        return new ParameterValue(parameter.value, parameter.isNull);
    }

    /**
     * Sets the "isNull" flag to the specified value
     *
     * @param parameterName Name of the parameter
     * @param isNull New value of the "isNull" flag
     */
    public void setNull(String parameterName, boolean isNull) {
        // The form's null flag is set and consistency is checked even for an unknown name.
        OutputParameter parameter = parameters.get(parameterName);
        if(parameter != null){
            parameter.isNull = isNull;

            boolean valid = parameter.valid;
            if(isNull){
                // A null parameter is valid exactly when optional; unconverted text left in a
                // non-string parameter is dropped so the typed getters do not see it.
                valid = !parameter.mandatory;
                if(parameter.value instanceof String && parameter.type != AdeptDataType.STRING){
                    parameter.value = null;
                }
            } else{
                // Otherwise validity follows the stored value's type, so invalid text or a cleared
                // null value stays invalid.
                switch(parameter.type){
                    case INTEGER:
                        valid = parameter.value instanceof Long;
                        break;
                    case FLOAT:
                        valid = parameter.value instanceof Double;
                        break;
                    case STRING:
                        valid = parameter.value instanceof String;
                        break;
                    case BOOLEAN:
                        valid = parameter.value instanceof Boolean;
                        break;
                    case DATE:
                        valid = parameter.value instanceof Long;
                        break;
                    case URI:
                        valid = parameter.value instanceof URI;
                        break;
                    case USERDEFINED:
                        valid = parameter.value instanceof byte[];
                        break;
                    // Other types keep their previous validity.
                    default:

                }
            }
            parameter.valid = valid;
            setParameterValid(parameterName, valid);
            // Marked modified even when the flag and validity are unchanged.
            parameter.modified();
        }
        setParameterNull(parameterName, isNull);

        checkConsistency();
    }

    /**
     * Inner class representing output parameters
     */
    public class OutputParameter {

        /**
         * Parameter name
         */
        protected final String name;

        /**
         * Parameter type
         */
        protected final AdeptDataType type;

        /**
         * A mandatory parameter is invalid while flagged null.
         */
        protected final boolean mandatory;

        /**
         * Parameter value
         */
        public Serializable value;

        /**
         * Independent of value: value may be non-null while this is true.
         */
        public boolean isNull;

        /**
         * Kept in step with the form by the setters; checkConsistency and the getters read it.
         */
        public boolean valid;

        /**
         * Starts as the restored flag passed on add and, once set, is never reset by this class.
         */
        protected boolean modified;

        /**
         * Constructor
         *
         * @param name
         *        Parameter name
         * @param type
         *        Parameter type
         * @param mandatory true if parameter is mandatory
         * @param value
         *        Parameter value
         * @param isNull
         *        Is parameter null?
         */
        protected OutputParameter(String name, AdeptDataType type, boolean mandatory, Serializable value, boolean isNull, boolean valid, boolean modified) {
            this.name = name;
            this.type = type;
            this.mandatory = mandatory;
            this.value = value;
            this.valid = valid;
            this.isNull = isNull;
            this.modified = modified;
        }

        public void modified() {
            this.modified = true;
        }

        public boolean isModified() {
            return this.modified;
        }
    }
}
