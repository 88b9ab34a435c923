package de.bellero.adept2.extensions.testexecutionenvironment;

/** This class controls all input parameters of an activity instance.
 * It acts as a raw wrapper around a GeneratedForm instance and enables 
 * the input parameter-specific functionality. */
public class InputParameterController extends OutputParameterController
{

    /**
     * @param form the form to control the input parameters
     */
    public InputParameterController(GeneratedForm form)
    {
		super(form);
    }
    
    /**
     * Each override redirects to the form's input-side setter. The inherited controller logic
     * therefore marks input widgets instead of output ones.
     */
    @Override
    protected void setParameterNull(String parameterName,
    		                        boolean isNull)
    {
    	form.setInputParameterNull(parameterName, isNull);
    }

    @Override
    protected void setParameterConsistent(boolean consistent)
    {
    	form.setInputParameterConsistent(consistent);
    }

    @Override
    protected void setParameterValid(String parameterName,
    		                         boolean valid)
    {
    	form.setInputParameterValid(parameterName, valid);
    }
}
