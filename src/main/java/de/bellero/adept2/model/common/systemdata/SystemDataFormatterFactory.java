package de.bellero.adept2.model.common.systemdata;

/**
 * Creates {@link SystemDataFormatter system data formatters}.
 */
public interface SystemDataFormatterFactory
{
	/**
	 * @param formatterType
	 *          the type of the formatter
	 * @return a formatter of the given type
	 * @throws UnknownFormatterException
	 *           if no formatter of the given type can be created
	 */
	public <T extends SystemDataFormatter> T createFormatter(Class<T> formatterType) throws UnknownFormatterException;
}
