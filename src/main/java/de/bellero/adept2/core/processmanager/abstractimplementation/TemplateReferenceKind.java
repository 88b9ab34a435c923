/*
 * Names the three kinds of reference from a template to a subprocess template. Each kind owns one
 * distinct bit, so callers can combine several kinds into a single int mask and test each kind
 * separately.
 */
package de.bellero.adept2.core.processmanager.abstractimplementation;

/**
 * The kinds of references from a template to its subprocess templates. The masks of several kinds are
 * combined by or-ing them to select which referenced templates are followed (e.g. when checking a
 * template together with its subprocesses).
 */
public enum TemplateReferenceKind {
	/** A subprocess template that is embedded in the template. */
	EMBEDDED(0x1),
	/** A subprocess template that the template references. */
	REFERENCED(0x2),
	/** A subprocess template that the template references and that was forked from it. */
	FORKED(0x4);

	/**
	 * The bits are disjoint, so EMBEDDED|FORKED gives 0x5 and mask & REFERENCED.getMask() is 0 for
	 * it.
	 */
	private final int mask;

	private TemplateReferenceKind(int mask) {
		this.mask = mask;
	}

	/** @return The bit of this kind in a reference mask. */
	public int getMask() {
		return this.mask;
	}
}
