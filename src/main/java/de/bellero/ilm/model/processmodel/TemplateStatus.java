/*
 * Reports the status of one template as a flat bean with the template's UUID, two required enums
 * from ProcessConstants and ten required Boolean flags. Every flag except tlUsable is followed by
 * an optional free-text field that belongs to it, so read each flag together with its comment. The
 * comment may be null whatever the flag's value is.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The status of a template: its buildtime state, its usability, and for the top-level use (tl*) and the use as
 * sub-process (sp*) whether it is instantiable, outdated, migratable to and whether its instances are changeable, each
 * with an optional comment. The flags are boxed, so null is rejected only by validation, not by the type.
 */
@XmlType(name = "TemplateStatus")
public class TemplateStatus implements Serializable {

  private static final long serialVersionUID = 1L;

  /** ID of the template */
  @NotNull
  @XmlElement(required = true)
  public UUID templId;

  @NotNull
  @XmlElement(required = true)
  public ProcessConstants.TemplateBuildtimeState buildtimeState;

  /**
   * Unlike the sp* flags, this required enum has no comment field of its own.
   */
  @NotNull
  @XmlElement(required = true)
  public ProcessConstants.TemplateUsage usageAsSubprocess;

  /**
   * This is the only flag that has no comment field after it.
   */
  @NotNull
  @XmlElement(required = true)
  public Boolean tlUsable;

  @NotNull
  @XmlElement(required = true)
  public Boolean derivable;

  /** A comment for {@link #derivable}; possibly <code>null</code>. */
  public String derivableComment;

  /**
   * From here on the flags come in matching pairs: the top-level flag and its comment, then the
   * sub-process flag and its comment.
   */
  @NotNull
  @XmlElement(required = true)
  public Boolean tlOutdated;

  /** A comment for {@link #tlOutdated}; possibly <code>null</code>. */
  public String tlOutdatedComment;

  @NotNull
  @XmlElement(required = true)
  public Boolean spOutdated;

  /** A comment for {@link #spOutdated}; possibly <code>null</code>. */
  public String spOutdatedComment;

  /**
   * Follows the same tl/sp pattern as the outdated flags above.
   */
  @NotNull
  @XmlElement(required = true)
  public Boolean tlInstantiable;

  /** A comment for {@link #tlInstantiable}; possibly <code>null</code>. */
  public String tlInstantiableComment;

  @NotNull
  @XmlElement(required = true)
  public Boolean spInstantiable;

  /** A comment for {@link #spInstantiable}; possibly <code>null</code>. */
  public String spInstantiableComment;

  /**
   * Follows the same tl/sp pattern; each value stays required even when its comment is null.
   */
  @NotNull
  @XmlElement(required = true)
  public Boolean tlMigratableTo;

  /** A comment for {@link #tlMigratableTo}; possibly <code>null</code>. */
  public String tlMigratableToComment;

  @NotNull
  @XmlElement(required = true)
  public Boolean spMigratableTo;

  /** A comment for {@link #spMigratableTo}; possibly <code>null</code>. */
  public String spMigratableToComment;

  @NotNull
  @XmlElement(required = true)
  public Boolean tlInstanceChangeable;

  /** A comment for {@link #tlInstanceChangeable}; possibly <code>null</code>. */
  public String tlInstanceChangeableComment;

  @NotNull
  @XmlElement(required = true)
  public Boolean spInstanceChangeable;

  /** A comment for {@link #spInstanceChangeable}; possibly <code>null</code>. */
  public String spInstanceChangeableComment;

  /** The rule defining the agents that may start instances of the template; possibly <code>null</code>. */
  public String starterRule;

}
