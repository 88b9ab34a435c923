package de.bellero.adept2.ui.instancedataview.model;

import de.bellero.adept2.model.monitor.TemplTreeDataElement;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisableTriple;
import de.bellero.adept2.util.types.Triple;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Represents the configuration of the Instance Data View to be saved.
 *
 */
public final class SavedConfig implements Serializable
{
   // ------------------------------------------------------------
   // Constants
   // ------------------------------------------------------------

   private static final long serialVersionUID = 1L;

   // ------------------------------------------------------------
   // Attributes
   // ------------------------------------------------------------

   /**
    * The ID, name and template hierarchy path of the data elements that are selected in the
    * first step of the wizard.
    * @deprecated Replaced by {@link #selDes}; not written when saving and rebuilt from
    * {@link #selDes} when loading.
    */
   @Deprecated(since = "16.0.0", forRemoval = true)
   public Collection<SerialisableTriple<Integer, String, List<Integer>>> selectedDataElements = null;

   /**
    * The selected data elements in the first step of the wizard.
    */
   public Collection<TemplTreeDataElement> selDes;

   /**
    * The column by which the instances are ordered.
    */
   public final String sortColumn;

   /**
    * Is the ordering in ascending order.
    */
   public final boolean sortAscending;

   /**
    * The name filter.
    */
   public final String instName;

   /*
    * The interval of the creation dates.
    */
   protected final SerialisableTriple<Integer, Integer, Integer> createDateStart, createDateEnd;

   /*
    * The interval of the termination dates.
    */
   protected final SerialisableTriple<Integer, Integer, Integer> termDateStart, termDateEnd;

   /*
    * The with of the columns.
    */
   public Map<String, Integer> columnWidths;

   // ------------------------------------------------------------
   // Constructors
   // ------------------------------------------------------------

   /**
    * Creates a configuration with only the selected data elements, ascending sorting and no filters.
    * @param selDes The selected {@link TemplTreeDataElement}s.
    */
   public SavedConfig(Collection<TemplTreeDataElement> selDes)
   {
      // Sort column, name filter, both date intervals and column widths are all null here.
      this(selDes, null, true, null, null, null, null);
   }

   /**
    * Creates {@link Integer triples} from calendar pairs in order to save date intervals.
    * @param selDes The selected {@link TemplTreeDataElement}s.
    * @param sortColumn The column for sorting.
    * @param sortAscending Is the sorting ascending.
    * @param instName The name filter.
    * @param createDateInterval The interval of the creation dates.
    * @param termDateInterval The interval of the termination dates.
    * @param columnWidths The column widths.
    */
   public SavedConfig(Collection<TemplTreeDataElement> selDes, String sortColumn, boolean sortAscending,
         String instName, Pair<Calendar, Calendar> createDateInterval, Pair<Calendar, Calendar> termDateInterval,
         Map<String, Integer> columnWidths)
   {
      this.selDes = selDes;
      this.instName = instName;
      this.sortColumn = sortColumn;
      this.sortAscending = sortAscending;

      // Convert Calendars to a simple triple for serialisation
      this.createDateStart = convertCalToTriple(createDateInterval, true);
      // Start and end are taken from the same pair. A null interval yields null for both.
      this.createDateEnd = convertCalToTriple(createDateInterval, false);
      this.termDateStart = convertCalToTriple(termDateInterval, true);
      this.termDateEnd = convertCalToTriple(termDateInterval, false);
      this.columnWidths = columnWidths;
   }

   // ------------------------------------------------------------
   // Public methods
   // ------------------------------------------------------------

   /**
    * The interval of the creation dates.
    * @param locale The locale
    *
    * @return The interval.
    */
   public Pair<Calendar, Calendar> getCreateDateInterval(Locale locale)
   {
      return convertTripleToCal(this.createDateStart, this.createDateEnd, locale);
   }

   /**
    * The interval of the termination dates.
    * @param locale The locale
    *
    * @return The interval.
    */
   public Pair<Calendar, Calendar> getTerminationDateInterval(Locale locale)
   {
      return convertTripleToCal(this.termDateStart, this.termDateEnd, locale);
   }

   /**
    * Creates a GZIP representation of this {@link SavedConfig}.
    *
    * @return The compressed byte array of the given data.
    * @throws IOException if something goes wrong while writing to the pipe.
    */
   public byte[] toBytes() throws IOException
   {
      // Store the selected data elements as a hash set
      if (!(selDes instanceof HashSet))
      {
         // Side effect: a selection that is not a HashSet is replaced by a HashSet copy, and the
         // copy stays on this object after the call. selDes must not be null here, because the
         // HashSet constructor throws on null.
         selDes = new HashSet<>(selDes);
      }

      // The deprecated field is cleared so that it is not written. The finally block puts it back
      // even when serialisation throws, so the in-memory object keeps its old value.
      Collection<SerialisableTriple<Integer, String, List<Integer>>> sdeBak = selectedDataElements;
      try
      {
         selectedDataElements = null;
         return StreamTools.toGZippedByteArray(this);
      }
      finally
      {
         selectedDataElements = sdeBak;
      }
   }

   // ------------------------------------------------------------
   // Protected methods
   // ------------------------------------------------------------

   /**
    * Converts a {@link Calendar} pair into a {@link SerialisableTriple} for this it only saves year, month, day.
    *
    * @param pair The pair containing the dates.
    * @param first Is the first or second of the pair.
    * @return The converted pair.
    */
   protected static SerialisableTriple<Integer, Integer, Integer> convertCalToTriple(
         Pair<Calendar, Calendar> pair, boolean first)
   {
      // A missing pair or a missing side gives null, which means that side of the interval is
      // unbounded.
      SerialisableTriple<Integer, Integer, Integer> ret = null;
      if (pair != null)
      {
         Calendar current;
         if (first)
         {
            current = pair.getFirst();
         }
         else
         {
            current = pair.getSecond();
         }

         if (current != null)
         {
            // Only the date is kept; time of day and time zone are dropped. MONTH is zero-based
            // and is stored unchanged, which matches Calendar.set on reading. For example, 15
            // March 2024 becomes (2024, 2, 15).
            ret = new SerialisableTriple<>(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current
                  .get(Calendar.DAY_OF_MONTH));
         }
      }
      return ret;
   }

   /**
    * Converts a {@link SerialisableTriple} pair into a {@link Calendar} pair. Sets the time of the start to
    * 00:00:00 and the time of the end to 23:59:59.
    *
    * @param start The first of the pair. The interval start.
    * @param end The second of the pair. The interval end.
    * @param locale The locale
    * @return The converted {@link Calendar} pair.
    */
   protected static Pair<Calendar, Calendar> convertTripleToCal(Triple<Integer, Integer, Integer> start,
         Triple<Integer, Integer, Integer> end, Locale locale)
   {
      Calendar ret1 = null, ret2 = null;

      if (start != null)
      {
         ret1 = Calendar.getInstance(locale);
         // The start is widened to the beginning of the stored day, so that day is included in the
         // interval.
         ret1.set(start.getFirst(), start.getSecond(), start.getThird(), 0, 0, 0);
      }

      if (end != null)
      {
         ret2 = Calendar.getInstance(locale);
         // The end is moved to 23:59:59 of the stored day, so the whole last day is included.
         ret2.set(end.getFirst(), end.getSecond(), end.getThird(), 23, 59, 59);
      }

      // A pair is always returned, even when both sides are null.
      return new Pair<>(ret1, ret2);
   }

   // ------------------------------------------------------------
   // Static methods
   // ------------------------------------------------------------

   /**
    * Builds a {@link SavedConfig} from an a zipped byte array.
    *
    * @param bytes The GZIP representation.
    * @return The resulting {@link SavedConfig}. Null, if a class cannot be found.
    * @throws IOException If something goes wrong while reading the byte array.
    */
   public static SavedConfig fromBytes(byte[] bytes) throws IOException
   {
      SavedConfig ret = null;
      try
      {
         // IOException propagates. Only ClassNotFoundException is turned into a null result.
         Object obj = StreamTools.fromByteArray(bytes);
         // Content of any other type fails here with a ClassCastException, which is not caught.
         ret = (SavedConfig) obj;
      }
      catch (ClassNotFoundException e)
      {
         // Ignored, null is returned
      }

      return ret;
   }

   /**
    * Extension of the deserialisation.<br>
    * Fill up {@link #selectedDataElements} with {@link #selDes} if it is <code>null</code>.
    *
    * @param in The input stream is used for reading.
    * @throws IOException If reading from the stream fails.
    * @throws ClassNotFoundException Thrown in ethe set of {@link #selDes} cannot be found.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      in.defaultReadObject();

      // Data that already has selectedDataElements is left as it is. Otherwise the deprecated
      // field is rebuilt from selDes, which must then be non-null or size() throws.
      if (selectedDataElements == null)
      {
         selectedDataElements = new ArrayList<>(selDes.size());
         for (TemplTreeDataElement ttde : selDes)
         {
            selectedDataElements
                  .add(new SerialisableTriple<>(ttde.getId(), ttde.getName(), ttde.getTemplHierPath()));
         }
      }
   }
}
