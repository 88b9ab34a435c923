/*
 * A checked exception that optionally records the failing XPath expression next to its message.
 */
package de.bellero.adept2.core.resmodelmanager;

/**
 * Thrown when an XPath expression over the resource model can't be evaluated.
 */
public class XPathEvaluationException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** The expression that could not be evaluated, <code>null</code> if not known. */
	private final String xpath;

	public XPathEvaluationException(String message)
	{
		super(message);
		this.xpath = null;
	}

	public XPathEvaluationException(String expression, String message)
	{
		// The expression is folded into the message: expression "/r" with message "empty" gives
		// "Evaluation of '/r' failed: empty".
		super("Evaluation of '" + expression + "' failed: " + message);
		this.xpath = expression;
	}

	/** @return the expression that could not be evaluated, <code>null</code> if not known */
	public String getXpath()
	{
		return this.xpath;
	}
}
