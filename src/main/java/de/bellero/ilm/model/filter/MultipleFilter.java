/*
 * Joins several atomic attribute filters into one, as a conjunction (AndFilter, parts in and) or a
 * disjunction (OrFilter, parts in or). Since the class itself implements AtomicAttributeFilter<T>
 * and its parts only need to be AtomicAttributeFilter<? extends T>, one compound filter can sit
 * inside another's list.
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
@XmlType(name = "MultipleFilter")
public abstract class MultipleFilter<T, F extends AtomicAttributeFilter<? extends T>>
    implements
      AtomicAttributeFilter<T>,
      Serializable
{
  private static final long serialVersionUID = 1L;

  @Size(min = 1)
  public String subClass = this.getClass().getSimpleName();

  /**
   * Derived from the concrete class, never from input: AndFilter passes true and OrFilter passes
   * false.
   */
  @XmlTransient
  @JsonIgnore
  protected final boolean isConjunction;

  protected MultipleFilter(boolean isConjunction)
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
   * Lets callers read the parts without knowing which of and or or holds them.
   */
  @XmlTransient
  @JsonIgnore
  @NotEmpty
  public abstract List<@Valid F> getFiltersAbstract();

  /** A {@link MultipleFilter} that is backed by a conjunction. */
  /** @ngdtsType */
  @XmlType(name = "AndFilter")
  public static class AndFilter<T, F extends AtomicAttributeFilter<? extends T>>
      extends
        MultipleFilter<T, F>
  {
    private static final long serialVersionUID = 1L;

    public AndFilter()
    {
      super(true);
    }

    @NotEmpty
    @XmlElement(required = true)
    public List<@Valid @NotNull F> and;

    @Override
    public List<F> getFiltersAbstract()
    {
      // Returns the field itself, so a change to the returned list changes this filter.
      return and;
    }
  }

  /** A {@link MultipleFilter} that is backed by a disjunction. */
  /** @ngdtsType */
  @XmlType(name = "OrFilter")
  public static class OrFilter<T, F extends AtomicAttributeFilter<? extends T>>
      extends
        MultipleFilter<T, F>
  {
    private static final long serialVersionUID = 1L;

    public OrFilter()
    {
      super(false);
    }

    @NotEmpty
    @XmlElement(required = true)
    public List<@Valid @NotNull F> or;

    @Override
    public List<F> getFiltersAbstract()
    {
      return or;
    }
  }
}
