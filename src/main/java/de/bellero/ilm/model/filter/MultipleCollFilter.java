/*
 * Joins several collection filters into one, either as a conjunction (AndCollFilter, parts in and)
 * or as a disjunction (OrCollFilter, parts in or). Each subclass fixes isConjunction in its
 * constructor and returns its own list from getFiltersAbstract, so callers can read the join mode
 * and walk the parts without knowing the concrete class.
 */
package de.bellero.ilm.model.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/** @ngdtsType */
@XmlType(name = "MultipleCollFilter")
public abstract class MultipleCollFilter<T, F extends CollectionFilter<T>>
    implements
      CollectionFilter<T>,
      Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Set at construction to the runtime class's simple name, e.g. "OrCollFilter" for a plain
   * OrCollFilter, or the subclass's own name when a subclass is used.
   */
  @Size(min = 1)
  public String subClass = this.getClass().getSimpleName();

  /**
   * Hidden from JSON and XML, so input never sets it; only the constructors do, true for
   * AndCollFilter and false for OrCollFilter.
   */
  @XmlTransient
  @JsonIgnore
  protected final boolean isConjunction;

  protected MultipleCollFilter(boolean isConjunction)
  {
    this.isConjunction = isConjunction;
  }

  @XmlTransient
  @JsonIgnore
  public boolean isConjunction()
  {
    return isConjunction;
  }

  /**
   * Returns the subclass's and or or field itself, not a copy.
   */
  @XmlTransient
  @JsonIgnore
  @NotEmpty
  public abstract List<@Valid F> getFiltersAbstract();

  /** A {@link MultipleCollFilter} that is backed by a conjunction. */
  /** @ngdtsType */
  @XmlType(name = "AndCollFilter")
  public static class AndCollFilter<T, F extends CollectionFilter<T>>
      extends
        MultipleCollFilter<T, F>
  {
    private static final long serialVersionUID = 1L;

    public AndCollFilter()
    {
      super(true);
    }

    @NotEmpty
    @XmlElement(required = true)
    public List<@Valid @NotNull F> and;

    @Override
    public List<@Valid F> getFiltersAbstract()
    {
      return and;
    }
  }

  /** A {@link MultipleCollFilter} that is backed by a disjunction. */
  /** @ngdtsType */
  @XmlType(name = "OrCollFilter")
  public static class OrCollFilter<T, F extends CollectionFilter<T>>
      extends
        MultipleCollFilter<T, F>
  {
    private static final long serialVersionUID = 1L;

    public OrCollFilter()
    {
      super(false);
    }

    @NotEmpty
    @XmlElement(required = true)
    public List<@Valid @NotNull F> or;

    @Override
    public List<@Valid F> getFiltersAbstract()
    {
      return or;
    }
  }
}
