package de.bellero.adept2.ui.processrepositorybrowser.commands;

import de.bellero.adept2.model.processmodel.TemplateProxy;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Property tester for {@link TemplateProxy}s.
 * 
 * 
 * 
 */
public class TemplateProxyPropertyTester extends PropertyTester {

    /**
     * The possibly property to test is the reference's buildtime state.
     */
    public final static String PROP_BUILDTIME_STATE = "buildtimeState";


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue)
    {
        // Only buildtimeState is supported; declaring any other property in an expression fails
        // with an AssertionError.
        if(!PROP_BUILDTIME_STATE.equals(property))
            throw new AssertionError();

        TemplateProxy proxy = ((TemplateProxy) receiver);
        // The receiver must be a TemplateProxy and expectedValue non-null. The enum constant's
        // name is compared with expectedValue's string form.
        return proxy.getBuildtimeState().name().equals(expectedValue.toString());
    }



}
