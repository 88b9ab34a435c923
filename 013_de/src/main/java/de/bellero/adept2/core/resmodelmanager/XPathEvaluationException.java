package de.bellero.adept2.core.resmodelmanager;

/**
 * Thrown when an XPath expression over the resource model can't be evaluated.
 */
public class XPathEvaluationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XPathEvaluationException(String message)
	{
		super(message);
	}

	public XPathEvaluationException(String expression, String message)
	{
		super("Evaluation of '" + expression + "' failed: " + message);
	}
}
