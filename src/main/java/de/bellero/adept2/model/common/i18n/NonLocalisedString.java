package de.bellero.adept2.model.common.i18n;

import java.util.Arrays;
import java.util.Locale;

/**
 * Represents a non-localised string (usually a JavaTypeNames). Convenience methods for simpler creating of
 * {@link LocalisedString}s:
 * <ul>
 * <li>{@link #nonLoc(String)}; other signatures available</li>
 * <li>
 * {@link #nonLoc(Object)} which might be helpful converting deeply structured objects like {@link Throwable}s.</li>
 * </ul>
 */
public class NonLocalisedString implements LocalisedString {

	/**
	 * The wrapped value, possibly null. toLocalisedString returns it unchanged, so a number keeps
	 * its type for format specifiers like %d.
	 */
	protected final Object s;

	/**
	 * The constructor.
	 *
	 * @param s
	 */
	public NonLocalisedString(Object s) {
		this.s = s;
	}

	/**
	 * Returns the specified string as an instance of {@link NonLocalisedString}.
	 *
	 * @param s
	 * @return LocalisedString
	 */
	public static LocalisedString nonLoc(String s) {
		return new NonLocalisedString(s);
	}

	/**
	 * Returns the specified value as an instance of {@link NonLocalisedString}.
	 *
	 * @param l
	 * @return LocalisedString
	 */
	public static LocalisedString nonLoc(long l) {
		return new NonLocalisedString(l);
	}

	/**
	 * Returns the specified value as an instance of {@link NonLocalisedString}.
	 *
	 * @param i
	 * @return LocalisedString
	 */
	public static LocalisedString nonLoc(int i) {
		return new NonLocalisedString(i);
	}

	/**
	 * Returns the specified value as an instance of {@link NonLocalisedString}.
	 *
	 * @param s
	 * @return LocalisedString
	 */
	public static LocalisedString nonLoc(short s) {
		return new NonLocalisedString(s);
	}

	/**
	 * Returns the specified value as an instance of {@link NonLocalisedString}.
	 *
	 * @param c
	 * @return LocalisedString
	 */
	public static LocalisedString nonLoc(char c) {
		return new NonLocalisedString(c);
	}

	/**
	 * Returns the specified value as an instance of {@link NonLocalisedString}.
	 *
	 * @param b
	 * @return LocalisedString
	 */
	public static LocalisedString nonLoc(byte b) {
		return new NonLocalisedString(b);
	}

	/**
	 * Returns the specified value as an instance of {@link NonLocalisedString}.
	 *
	 * @param b
	 * @return LocalisedString
	 */
	public static LocalisedString nonLoc(boolean b) {
		return new NonLocalisedString(b);
	}

	/**
	 * Returns the specified value as an instance of {@link NonLocalisedString}.
	 *
	 * @param f
	 * @return LocalisedString
	 */
	public static LocalisedString nonLoc(float f) {
		return new NonLocalisedString(f);
	}

	/**
	 * Returns the specified value as an instance of {@link NonLocalisedString}.
	 *
	 * @param d
	 * @return LocalisedString
	 */
	public static LocalisedString nonLoc(double d) {
		return new NonLocalisedString(d);
	}

	/**
	 * Returns the specified string as an instance of {@link NonLocalisedString} - with first determining the
	 * appropriate non-localised string.
	 * <ul>
	 * <li>Enums: {@link Enum#name()}</li>
	 * <li>{@link Class}es: {@link Class#getName()}</li>
	 * <li>{@link Throwable}s: {@link Throwable#getMessage()}</li>
	 * <li>primitive and boxed {@link Object} arrays: lists all contained elements and puts them in [] brackets</li>
	 * <li>all other: {@link Object#toString()}</li>
	 * <ul>
	 *
	 * @param o
	 *
	 * @return LocalisedString
	 */
	public static LocalisedString nonLoc(Object o) {
		LocalisedString ret;

		// Wraps a null value: toString yields "null", while toLocalisedString yields null.
		if (o == null)
			// use "null".equals(ret.toString()) to identify
			ret = nonLoc((String) null);
		/*
		 * Classes
		 */
		else
			if (o instanceof Class) {
				ret = nonLoc(((Class<?>) o).getName());
				/*
				 * Enums
				 */
			} else
				if (o instanceof Enum) {
					// Uses name() so that an overridden Enum toString does not affect the text.
					ret = nonLoc(((Enum<?>) o).name());
					/*
					 * Throwables
					 */
				} else
					if (o instanceof Throwable) {
						Throwable t = (Throwable) o;
						// Keeps only the message and drops the type and cause; the message may be
						// null.
						ret = nonLoc(t.getMessage());
						/*
						 * primitive and boxed values
						 */
					} else
						if (o instanceof Long) {
							// Boxed values are unwrapped and boxed again, so the stored value
							// keeps its numeric type rather than becoming a string.
							ret = nonLoc(((Long) o).longValue());
						} else
							if (o instanceof Integer) {
								ret = nonLoc(((Integer) o).intValue());
							} else
								if (o instanceof Short) {
									ret = nonLoc(((Short) o).shortValue());
								} else
									if (o instanceof Character) {
										ret = nonLoc(((Character) o).charValue());
									} else
										if (o instanceof Byte) {
											ret = nonLoc(((Byte) o).byteValue());
										} else
											if (o instanceof Boolean) {
												ret = nonLoc(((Boolean) o).booleanValue());
											} else
												if (o instanceof Float) {
													ret = nonLoc(((Float) o).floatValue());
												} else
													if (o instanceof Double) {
														ret = nonLoc(((Double) o).doubleValue());
													} else
														if (o instanceof long[]) {
															// Arrays do not override toString, so their elements
															// are listed instead. For example, int[]{1, 2}
															// becomes "[1, 2]".
															ret = nonLoc(Arrays.toString((long[]) o));
														} else
															if (o instanceof int[]) {
																ret = nonLoc(Arrays.toString((int[]) o));
															} else
																if (o instanceof short[]) {
																	ret = nonLoc(Arrays.toString((short[]) o));
																} else
																	if (o instanceof char[]) {
																		ret = nonLoc(Arrays.toString((char[]) o));
																	} else
																		if (o instanceof byte[]) {
																			ret = nonLoc(Arrays.toString((byte[]) o));
																		} else
																			if (o instanceof boolean[]) {
																				ret = nonLoc(Arrays.toString((boolean[]) o));
																			} else
																				if (o instanceof float[]) {
																					ret = nonLoc(Arrays.toString((float[]) o));
																				} else
																					if (o instanceof double[]) {
																						ret = nonLoc(Arrays.toString((double[]) o));
																					} else
																						/*
																						 * Enum arrays
																						 */
																						if (o instanceof Enum[]) {
																							// Must be tested before Object[], because an Enum
																							// array is also an Object[]. Elements are shown by
																							// name().
																							Enum<?>[] enArr = (Enum<?>[]) o;
																							String[] arr = new String[enArr.length];
																							for (int i = 0; arr.length > i; i++)
																								arr[i] = enArr[i].name();
																							ret = nonLoc(Arrays.toString(arr));
																							/*
																							 * non-primitive Object arrays
																							 */
																						} else
																							if (o instanceof Object[]) {
																								// Elements are rendered by their own toString, not
																								// by the rules of this method.
																								ret = nonLoc(Arrays.toString((Object[]) o));
																							} else {
																								/*
																								 * and all other non-primitive objects
																								 */
																								ret = nonLoc(o.toString());
																							}
		return ret;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints "null" for a null value instead of throwing.
		return s == null ? "null" : s.toString();
	}

	/**
	 * @see de.bellero.adept2.model.common.i18n.LocalisedString#toLocalisedString(de.bellero.adept2.model.common.i18n.LocalisationFactory,
	 *      java.util.Locale)
	 */
	@Override
	public Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		return s;
	}
}
