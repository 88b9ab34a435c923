package de.bellero.ilm.model.filter;

import javax.xml.bind.annotation.XmlType;

/**
 * Possible comparison operators.
 */

@XmlType(name = "ComparisonOperator")
public class ComparisonOperator
{

   /**
    * This enum shadows java.lang.String inside ComparisonOperator. Plain String here refers to
    * this enum.
    */
   public enum String
   {
      /** Equal */
      EQ,
      /** Not Equal */
      NE,
      /** Case-insensitive EQ */
      iEQ,
      /** Case-insensitive NE */
      iNE,
      /** Regular expression */
      REG_EXP,
      /** Matches an SQL-like expression using LIKE. */
      LIKE,
      /** Matches an SQL-like expression using NOT LIKE. */
      UNLIKE,
      /** Like LIKE, but case-insensitive. */
      iLIKE,
      /** Like UNLIKE, but case-insensitive. */
      iUNLIKE;
   }

   /**
    * This enum shadows java.lang.Number within this class.
    */
   public enum Number
   {
      /** Equal */
      EQ,
      /** Not Equal */
      NE,
      /** Less than */
      LT,
      /** Less than or equal */
      LE,
      /** Greater than or equal */
      GE,
      /** Greater than */
      GT;
   }

   /**
    * Used where only equality makes sense, such as booleans and null checks.
    */
   public enum Equality
   {
      EQ,
      NE
   }

   /**
    * Membership tests against a list of values, as used by enum comparisons.
    */
   public enum Collection
   {
      IN,
      NOT_IN
   }
}
