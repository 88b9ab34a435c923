package de.bellero.adept2.util;

import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.collections4.set.MapBackedSet;

/**
 * Class with static methods making the handling of <code>Java Collections</code> easier.<br>
 * Look for the examples! It might help you to find the right method.
 */
public final class CollectionTools
{

  /**
   * Replaces the <code>Map</code> by a shared empty <code>Map</code> if the <code>Map</code> is empty or
   * <code>null</code>; otherwise a copy of the given <code>Map</code> will be returned.
   *
   * @param map
   *          The <code>Map</code> for which to check. Might be <code>null</code>.
   * @return A replaced <code>Map</code>, which is now never <code>null</code>.
   * @param <K>
   *          The type of the keys in the <code>Map</code>.
   * @param <V>
   *          The type of the values in the <code>Map</code>.
   */
  public static <K, V> Map<K, V> replaceWithEmptyOrCopy(Map<K, V> map)
  {

    // The result is either the shared empty map or a new HashMap. It is never the argument itself,
    // so later puts on the input do not show through.
    Map<K, V> retMap;
    if (map == null || map.isEmpty())
    {
      // This is a shared immutable instance. Any put on the result throws
      // UnsupportedOperationException, so a caller that wants to write must copy it first.
      retMap = Collections.emptyMap();
    }
    else
    {
      // The copy is shallow: keys and values are the same objects. The iteration order of a
      // LinkedHashMap or TreeMap source is not kept.
      retMap = new HashMap<>(map);
    }
    return retMap;

  }

  /**
   * Removes <code>null</code> entries from the collection and if no elements are left in the collection, the
   * collection is replaced with a shared empty one.<br>
   * <code><i>Remark:</i></code> The returned empty <code>List</code> is shared and must not be modified.
   *
   * @param coll
   *          The <code>Collection</code> for which to check for <code>null</code> values. Might be <code>null</code>.
   * @return A <code>Collection</code>, which is cleaned up. It can also be <code>null</code> or an empty
   *         <code>Collection</code>.
   * @param <T>
   *          The type of the <code>Collection</code> elements.
   */
  public static <T> List<T> removeNullElements(Collection<? extends T> coll)
  {

    // ret stays null for null input. The result therefore tells "no collection" (null) apart from
    // "no non-null elements" (shared empty list).
    List<T> ret = null;
    if (coll != null)
    {
      // The list is sized to the input, because at most every element survives. For example, [a,
      // null, b] allocates 3 slots and ends as [a, b].
      ret = new ArrayList<>(coll.size());
      for (T c : coll)
      {
        if (c != null)
        {
          ret.add(c);
        }
      }
    }

    // This branch is reached for an empty input or one holding only nulls, such as [null, null].
    // The shared immutable empty list replaces the fresh one, so adding to that result throws
    // UnsupportedOperationException.
    if (ret != null && ret.size() <= 0)
    {
      ret = Collections.emptyList();
    }

    return ret;

  }

  /**
   * Creates an <code>ArrayList</code> with the specified initial capacity, but not larger than the maximal array size
   * for Java VM implementations. This implementations might reserve some header words in an array. Moreover it is not
   * possible to allocate more than <code>Integer.MAX_VALUE</code> elements in an array.
   *
   * @param size
   *          The initial capacity of the <code>ArrayList</code>.
   * @return An <code>ArrayList</code> with the specified initial capacity up to the maximal array size for Java VM
   *         implementations.
   * @param <T>
   *          The type of the <code>Collection</code> elements.
   */
  public static <T> ArrayList<T> createArrayList(int size)
  {

    // A request above Integer.MAX_VALUE - 10 falls back to the default capacity, and the list
    // still grows on demand. A negative size takes the first branch, where ArrayList rejects it
    // with IllegalArgumentException.
    final ArrayList<T> ret;
    if (Integer.MAX_VALUE - 10 >= size)
    {
      ret = new ArrayList<>(size);
    }
    else
    {
      ret = new ArrayList<>();
    }
    return ret;

  }

  /**
   * Transforms the declared <code>Collection</code> into a <code>HashSet</code> using the given <code>Transformator</code>
   * .
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * Function&lt;Long, ActivityTemplate&gt; transformator = new Function&lt;Long, ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   *
   * List&lt;Long&gt; list = new ArrayList&lt;Long&gt;(){{
   *   add(1);
   *   add(3);
   *   add(8);
   * }};
   *
   * <pre>
   * Into this:
   * <pre>
   * Set&lt;ActivityTemplate&gt; set = transformColl(list, transformator);
   *
   * set contains 3 elements:
   * ActivityTemplate(1)
   * ActivityTemplate(3)
   * ActivityTemplate(8)
   *
   * <code>
   *
   * @param sColl
   *          The <code>Collection</code>, which should be transformed.
   * @param transformator
   *          The <code>transformator</code>, which transforms an element.
   * @param <S>
   *          Declared element <code>Type</code> of the input <code>Collection</code>.
   * @param <T>
   *          Declared element <code>Type</code> of the output <code>Collection</code>.
   * @return If the input <code>Collection</code> was <code>null</code> then <code>null</code> will be returned as well.
   *         Otherwise the transformation result will be returned.
   */
  public static <S, T> HashSet<T> transformColl(Collection<? extends S> sColl, Function<S, T> transformator)
  {
    // No null replacement is given here. The result is a HashSet, so elements that transform to
    // equal values collapse and the set can be smaller than sColl.
    return transformColl(sColl, transformator, null);
  }

  /**
   * Transforms the declared <code>Collection</code> into a <code>HashSet</code> using the given <code>Transformator</code>
   * and replacer for <code>null</code> elements.
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * Function&lt;Long, ActivityTemplate&gt; transformator = new Function&lt;Long, ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   *
   * Supplier&lt;ActivityTemplate&gt; nullSupplier = new Supplier&lt;ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   *
   * List&lt;Long&gt; list = new ArrayList&lt;Long&gt;(){{
   *   add(1);
   *   add(3);
   *   add(8);
   * }};
   *
   * <pre>
   * Into this:
   * <pre>
   * Set&lt;ActivityTemplate&gt; set = transformColl(list, transformator);
   *
   * set contains 3 elements:
   * ActivityTemplate(3)
   * ActivityTemplate(1)
   * ActivityTemplate(8)
   *
   * <code>
   *
   * @param sColl
   *          The <code>Collection</code>, which should be transformed.
   * @param transformator
   *          The <code>transformator</code>, which transforms an element.
   * @param nullSupplier
   *          The <code>nullSupplier</code> for null input elements.
   * @param <S>
   *          Declared element <code>Type</code> of the input <code>Collection</code>.
   * @param <T>
   *          Declared element <code>Type</code> of the output <code>Collection</code>.
   * @return If the input <code>Collection</code> was <code>null</code> then <code>null</code> will be returned as well.
   *         Otherwise the transformation result will be returned.
   */
  public static <S, T> HashSet<T> transformColl(Collection<? extends S> sColl, Function<S, T> transformator,
      Supplier<T> nullSupplier)
  {
    // HashSet::new binds to HashSet(int) here. The source size only sets the initial capacity and
    // does not bound the set.
    return transformColl(sColl, HashSet<T>::new, transformator, nullSupplier);
  }

  /**
   * Transforms the declared <code>Collection</code> into a <code>ArrayList</code> using the given <code>Transformator</code>
   * .
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * Function&lt;Long, ActivityTemplate&gt; transformator = new Function&lt;Long, ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   *
   * List&lt;Long&gt; list = new ArrayList&lt;Long&gt;(){{
   *   add(1);
   *   add(3);
   *   add(8);
   * }};
   *
   * <pre>
   * Into this:
   * <pre>
   * List&lt;ActivityTemplate&gt; transformedList = transformColl(list, transformator);
   *
   * transformedList contains 3 elements:
   * ActivityTemplate(1)
   * ActivityTemplate(3)
   * ActivityTemplate(8)
   *
   * <code>
   *
   * @param sColl
   *          The <code>Collection</code>, which should be transformed.
   * @param transformator
   *          The <code>transformator</code>, which transforms an element.
   * @param <S>
   *          Declared element <code>Type</code> of the input <code>Collection</code>.
   * @param <T>
   *          Declared element <code>Type</code> of the output <code>List</code>.
   * @return If the input <code>Collection</code> was <code>null</code> then <code>null</code> will be returned as well.
   *         Otherwise the transformation result will be returned.
   */
  public static <S, T> ArrayList<T> transformList(Collection<? extends S> sColl, Function<S, T> transformator)
  {
    // This is like the Collection variant, but the target is an ArrayList. Source order and
    // duplicates are kept, so the result has exactly sColl.size() elements.
    return transformList(sColl, transformator, null);
  }

  /**
   * Transforms the declared <code>Collection</code> into a <code>List</code> using the given <code>Transformator</code> and
   * replacer for <code>null</code> elements.
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * Function&lt;Long, ActivityTemplate&gt; transformator = new Function&lt;Long, ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   *
   * Supplier&lt;ActivityTemplate&gt; nullSupplier = new Supplier&lt;ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   *
   * List&lt;Long&gt; list = new ArrayList&lt;Long&gt;(){{
   *   add(1);
   *   add(3);
   *   add(8);
   * }};
   *
   * <pre>
   * Into this:
   * <pre>
   * List&lt;ActivityTemplate&gt; transformedList = transformColl(list, transformator);
   *
   * transformedList contains 3 elements:
   * ActivityTemplate(3)
   * ActivityTemplate(1)
   * ActivityTemplate(8)
   *
   * <code>
   *
   * @param sColl
   *          The <code>Collection</code>, which should be transformed.
   * @param transformator
   *          The <code>transformator</code>, which transforms an element.
   * @param nullSupplier
   *          The <code>nullSupplier</code> for null input elements.
   * @param <S>
   *          Declared element <code>Type</code> of the input <code>Collection</code>.
   * @param <T>
   *          Declared element <code>Type</code> of the output <code>List</code>.
   * @return If the input <code>Collection</code> was <code>null</code> then <code>null</code> will be returned as well.
   *         Otherwise the transformation result will be returned.
   */
  public static <S, T> ArrayList<T> transformList(Collection<? extends S> sColl, Function<S, T> transformator,
      Supplier<T> nullSupplier)
  {
    // ArrayList::new binds to ArrayList(int). The source size presizes the list, so it does not
    // regrow while adding.
    return transformColl(sColl, ArrayList<T>::new, transformator, nullSupplier);
  }

  /**
   * Used by {@link #transformColl(Collection, Function)} and
   * {@link #transformList(Collection, Function)} etc.<br>
   * This method implements the real transformation logic.
   * 
   * @see #transformColl(Collection, Function)
   * @see #transformColl(Collection, Function, Supplier)
   * @see #transformList(Collection, Function)
   * @see #transformList(Collection, Function, Supplier)
   * @param sColl
   *          The <code>Collection</code>, which should be transformed.
   * @param collCreator
   *          The <code>creator</code> for the new <code>Collection</code>. It might depend on <code>sColl</code> size or
   *          is just a factory.
   * @param transformator
   *          The <code>transformator</code>, which transforms an element.
   * @param nullSupplier
   *          The <code>nullSupplier</code>, supplying a non <code>null</code> object to replace the <code>null</code> when
   *          transforming a list. If it is <code>null</code> <code>null</code> will be put into the map instead of
   *          the <code>null</code>.
   * @return The transformed <code>Collection</code>.
   * @param <S>
   *          The declared element <code>Type</code> of the input <code>Collection</code>.
   * @param <T>
   *          The declared element <code>Type</code> of the output <code>Collection</code>.
   * @param <C>
   *          The declared <code>Type</code> of the output <code>Collection</code>.
   */
  protected static <S, T, C extends Collection<T>> C transformColl(Collection<? extends S> sColl,
      Function<Integer, C> collCreator, Function<S, T> transformator, Supplier<T> nullSupplier)
  {
    // A null source leaves ret null, keeping the null-in, null-out contract. An empty source
    // yields an empty collection from collCreator.
    C ret = null;
    if (sColl != null)
    {
      // collCreator receives the element count. The HashSet and ArrayList creators used above
      // treat it only as an initial capacity.
      ret = collCreator.apply(sColl.size());
      for (S s : sColl)
      {
        // Every element, null or not, goes through ObjectTools.transformNullRepl, giving one add
        // per source element. A Set result may still shrink when results are equal.
        ret.add(ObjectTools.transformNullRepl(s, transformator, nullSupplier));
      }
    }
    return ret;
  }

  /**
   * Transforms the declared <code>Iterable</code> into a <code>HashSet</code> using the given <code>Transformator</code>.
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * Function&lt;Long, ActivityTemplate&gt; transformator = new Function&lt;Long, ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   *
   * List&lt;Long&gt; list = new ArrayList&lt;Long&gt;(){{
   *   add(1);
   *   add(3);
   *   add(8);
   * }};
   *
   * <pre>
   * Into this:
   * <pre>
   * Set&lt;ActivityTemplate&gt; set = transformIterable(list, transformator);
   *
   * set contains 3 elements:
   * ActivityTemplate(1)
   * ActivityTemplate(3)
   * ActivityTemplate(8)
   *
   * <code>
   *
   * @param sIter
   *          The <code>Iterable</code>, which should be transformed.
   * @param transformator
   *          The <code>transformator</code>, which transforms an element.
   * @param <S>
   *          Declared element <code>Type</code> of the input <code>Iterable</code>.
   * @param <T>
   *          Declared element <code>Type</code> of the output <code>Set</code>.
   * @return If the input <code>Iterable</code> was <code>null</code> then <code>null</code> will be returned as well.
   *         Otherwise the transformation result will be returned.
   */
  public static <S, T> HashSet<T> transformIterable(Iterable<? extends S> sIter, Function<S, T> transformator)
  {
    // The size of an Iterable is not known up front, so the set starts at the default capacity and
    // grows as elements arrive.
    return transformIterable(sIter, transformator, null);
  }

  /**
   * Transforms the declared <code>Iterable</code> into a <code>HashSet</code> using the given <code>Transformator</code> and
   * replacer for <code>null</code> elements.
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * Function&lt;Long, ActivityTemplate&gt; transformator = new Function&lt;Long, ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   *
   * Supplier&lt;ActivityTemplate&gt; nullSupplier = new Supplier&lt;ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   *
   * List&lt;Long&gt; list = new ArrayList&lt;Long&gt;(){{
   *   add(1);
   *   add(3);
   *   add(8);
   * }};
   *
   * <pre>
   * Into this:
   * <pre>
   * Set&lt;ActivityTemplate&gt; set = transformIterable(list, transformator);
   *
   * set contains 3 elements:
   * ActivityTemplate(3)
   * ActivityTemplate(1)
   * ActivityTemplate(8)
   *
   * <code>
   *
   * @param sIter
   *          The <code>Iterable</code>, which should be transformed.
   * @param transformator
   *          The <code>transformator</code>, which transforms an element.
   * @param nullSupplier
   *          The <code>nullSupplier</code> for null input elements.
   * @param <S>
   *          Declared element <code>Type</code> of the input <code>Iterable</code>.
   * @param <T>
   *          Declared element <code>Type</code> of the output <code>Set</code>.
   * @return If the input <code>Iterable</code> was <code>null</code> then <code>null</code> will be returned as well.
   *         Otherwise the transformation result will be returned.
   */
  public static <S, T> HashSet<T> transformIterable(Iterable<? extends S> sIter, Function<S, T> transformator,
      Supplier<T> nullSupplier)
  {
    // HashSet::new is the no-argument constructor here, chosen through the Supplier parameter of
    // the Iterable helper.
    return transformIterable(sIter, HashSet<T>::new, transformator, nullSupplier);
  }

  /**
   * Transforms the declared <code>Iterable</code> into a <code>List</code> using the given <code>Transformator</code>.
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * Function&lt;Long, ActivityTemplate&gt; transformator = new Function&lt;Long, ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   *
   * List&lt;Long&gt; list = new ArrayList&lt;Long&gt;(){{
   *   add(1);
   *   add(3);
   *   add(8);
   * }};
   *
   * <pre>
   * Into this:
   * <pre>
   * List&lt;ActivityTemplate&gt; transformedList = transformIterable(list, transformator);
   *
   * transformedList contains 3 elements:
   * ActivityTemplate(1)
   * ActivityTemplate(3)
   * ActivityTemplate(8)
   *
   * <code>
   *
   * @param sIter
   *          The <code>Iterable</code>, which should be transformed.
   * @param transformator
   *          The <code>transformator</code>, which transforms an element.
   * @param <S>
   *          Declared element <code>Type</code> of the input <code>Iterable</code>.
   * @param <T>
   *          Declared element <code>Type</code> of the output <code>List</code>.
   * @return If the input <code>Iterable</code> was <code>null</code> then <code>null</code> will be returned as well.
   *         Otherwise the transformation result will be returned.
   */
  public static <S, T> ArrayList<T> transformList(Iterable<? extends S> sIter, Function<S, T> transformator)
  {
    // Order and duplicates are kept. An Iterable that can be traversed only once is used up by
    // this call.
    return transformList(sIter, transformator, null);
  }

  /**
   * Transforms the declared <code>Iterable</code> into a <code>List</code> using the given <code>Transformator</code> and
   * replacer for <code>null</code> elements.
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * Function&lt;Long, ActivityTemplate&gt; transformator = new Function&lt;Long, ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   *
   * Supplier&lt;ActivityTemplate&gt; nullSupplier = new Supplier&lt;ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   *
   * List&lt;Long&gt; list = new ArrayList&lt;Long&gt;(){{
   *   add(1);
   *   add(3);
   *   add(8);
   * }};
   *
   * <pre>
   * Into this:
   * <pre>
   * List&lt;ActivityTemplate&gt; transformedList = transformIterable(list, transformator);
   *
   * transformedList contains 3 elements:
   * ActivityTemplate(3)
   * ActivityTemplate(1)
   * ActivityTemplate(8)
   *
   * <code>
   *
   * @param sIter
   *          The <code>Iterable</code>, which should be transformed.
   * @param transformator
   *          The <code>transformator</code>, which transforms an element.
   * @param nullSupplier
   *          The <code>nullSupplier</code> for null input elements.
   * @param <S>
   *          Declared element <code>Type</code> of the input <code>Iterable</code>.
   * @param <T>
   *          Declared element <code>Type</code> of the output <code>List</code>.
   * @return If the input <code>Iterable</code> was <code>null</code> then <code>null</code> will be returned as well.
   *         Otherwise the transformation result will be returned.
   */
  public static <S, T> ArrayList<T> transformList(Iterable<? extends S> sIter, Function<S, T> transformator,
      Supplier<T> nullSupplier)
  {
    return transformIterable(sIter, ArrayList<T>::new, transformator, nullSupplier);
  }

  /**
   * Used by {@link #transformIterable(Iterable, Function)} and
   * {@link #transformList(Iterable, Function)} etc.<br>
   * This method implements the real transformation logic.
   * 
   * @see #transformIterable(Iterable, Function)
   * @see #transformIterable(Iterable, Function, Supplier)
   * @see #transformList(Iterable, Function)
   * @see #transformList(Iterable, Function, Supplier)
   * @param sIter
   *          The <code>Iterable</code>, which should be transformed.
   * @param collCreator
   *          The <code>creator</code> for the new <code>Collection</code>.
   * @param transformator
   *          The <code>transformator</code>, which transforms an element.
   * @param nullSupplier
   *          The <code>nullSupplier</code>, supplying a non <code>null</code> object to replace the <code>null</code> when
   *          transforming a list. If it is <code>null</code> <code>null</code> will be put into the map instead of
   *          the <code>null</code>.
   * @return The transformed <code>Collection</code>.
   * @param <S>
   *          The declared element <code>Type</code> of the input <code>Iterable</code>.
   * @param <T>
   *          The declared element <code>Type</code> of the output <code>Collection</code>.
   * @param <C>
   *          The declared <code>Type</code> of the output <code>Collection</code>.
   */
  protected static <S, T, C extends Collection<T>> C transformIterable(Iterable<? extends S> sIter,
      Supplier<C> collCreator, Function<S, T> transformator, Supplier<T> nullSupplier)
  {
    C ret = null;
    if (sIter != null)
    {
      // The factory runs only for a non-null Iterable, so null input never creates a collection.
      ret = collCreator.get();
      // The for-each loop asks sIter for exactly one iterator.
      for (S s : sIter)
      {
        ret.add(ObjectTools.transformNullRepl(s, transformator, nullSupplier));
      }
    }
    return ret;
  }

  /**
   * Transforms the declared <code>Map</code> into a <code>HashMap</code> using the given key and value
   * <code>Transformators</code>. If <code>null</code> keys or values should be replaced, the version
   * with the <code>null</code> suppliers should be used.
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * Transformator&lt;Long, ActivityTemplate&gt; keyTrans = new Transformator&lt;Long, ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   * Transformator&lt;String, User&gt; valueTrans = new Transformator&lt;String, User&gt;(){{
   *   public User transform(String in)
   *   {...}
   * }};
   *
   * Map&lt;Long, String&gt; map = new HashMap&lt;Long, String&gt;(){{
   *   put(1, "userA");
   *   put(3, "userB");
   *   put(8, "userC");
   * }};
   *
   * <pre>
   * Into this:
   * <pre>
   * Map&lt;ActivityTemplate, User&gt; transformedMap = transformMap(map, keyTrans, valueTrans);
   *
   * transformedMap contains 3 entries:
   * ActivityTemplate(1) -> User(userA)
   * ActivityTemplate(3) -> User(userB)
   * ActivityTemplate(8) -> User(userC)
   *
   * <code>
   *
   * @param sMap
   *          The <code>Map</code>, which should be transformed.
   * @param keyTrans
   *          The <code>transformator</code>, which transforms the keys.
   * @param valueTrans
   *          The <code>transformator</code>, which transforms the values.
   * @return The transformed <code>HashMap</code>.
   * @param <SK>
   *          Declared key <code>Type</code> of the input <code>Map</code>.
   * @param <TK>
   *          Declared key <code>Type</code> of the output <code>Map</code>.
   * @param <SV>
   *          Declared value <code>Type</code> of the input <code>Map</code>.
   * @param <TV>
   *          Declared value <code>Type</code> of the output <code>Map</code>.
   */
  public static <SK, TK, SV, TV> HashMap<TK, TV> transformMap(Map<? extends SK, ? extends SV> sMap,
      Function<SK, TK> keyTrans, Function<SV, TV> valueTrans)
  {
    // No null suppliers are used. Distinct source keys that transform to equal target keys
    // overwrite each other, and the entry met last in sMap's iteration order wins.
    return transformMap(sMap, keyTrans, valueTrans, null, null);
  }

  /**
   * Transforms the declared <code>Map</code> into a <code>HashMap</code> using the given key and value <code>Transformators</code>
   * and Supplier for <code>null</code> keys or values.
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * NullSupplier&lt;Long, ActivityTemplate&gt; keyNullSupplier = new NullSupplier&lt;Long, ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   *
   * NullSupplier&lt;Long, String&gt; valueNullSupplier = new NullSupplier&lt;Long, String&gt;(){{
   *   public String transform(Long in)
   *   {...}
   * }};
   *
   * Transformator&lt;Long, ActivityTemplate&gt; keyTrans = new Transformator&lt;Long, ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   * Transformator&lt;String, User&gt; valueTrans = new Transformator&lt;String, User&gt;(){{
   *   public User transform(String in)
   *   {...}
   * }};
   *
   * Map&lt;Long, String&gt; map = new HashMap&lt;Long, String&gt;(){{
   *   put(null, "userA");
   *   put(3, "userB");
   *   put(8, null);
   * }};
   *
   * <pre>
   * Into this:
   * <pre>
   * Map&lt;ActivityTemplate, User&gt; transformedMap = transformMap(map, keyTrans, valueTrans);
   *
   * transformedMap contains 3 entries:
   * null -> User(userA)
   * ActivityTemplate(3) -> User(userB)
   * ActivityTemplate(8) -> null
   *
   * <code>
   *
   * @param sMap
   *          The <code>Map</code>, which should be transformed.
   * @param keyTrans
   *          The <code>transformator</code>, which transforms the keys.
   * @param valueTrans
   *          The <code>transformator</code>, which transforms the values.
   * @param keyNullSupplier
   *          The <code>keyNullSupplier</code>, supplying a non <code>null</code> object to replace the <code>null</code> when
   *          transforming a list. If it is <code>null</code> <code>null</code> will be put into the map instead of
   *          the <code>null</code>.
   * @param valueNullSupplier
   *          The <code>valueNullSupplier</code>, supplying a non <code>null</code> object to replace the <code>null</code> when
   *          transforming a list. If it is <code>null</code> <code>null</code> will be put into the map instead of
   *          the <code>null</code>.
   * @return The transformed <code>HashMap</code>.
   * @param <SK>
   *          Declared key <code>Type</code> of the input <code>Map</code>.
   * @param <TK>
   *          Declared key <code>Type</code> of the output <code>Map</code>.
   * @param <SV>
   *          Declared value <code>Type</code> of the input <code>Map</code>.
   * @param <TV>
   *          Declared value <code>Type</code> of the output <code>Map</code>.
   */
  public static <SK, TK, SV, TV> HashMap<TK, TV> transformMap(Map<? extends SK, ? extends SV> sMap,
      Function<SK, TK> keyTrans, Function<SV, TV> valueTrans, Supplier<TK> keyNullSupplier,
      Supplier<TV> valueNullSupplier)
  {
    // HashMap::new binds to HashMap(int), with the source size as initial capacity.
    return transformMap(sMap, HashMap<TK, TV>::new, keyTrans, valueTrans, keyNullSupplier, valueNullSupplier);
  }

  /**
   * Transforms the declared <code>Map</code> into a <code>Map</code> using the given key and value
   * <code>Transformators</code>. If <code>null</code> keys or values should be replaced, the version
   * with the <code>null</code> suppliers should be used.
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * Transformator&lt;Long, ActivityTemplate&gt; keyTrans = new Transformator&lt;Long, ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   * Transformator&lt;String, User&gt; valueTrans = new Transformator&lt;String, User&gt;(){{
   *   public User transform(String in)
   *   {...}
   * }};
   *
   * Map&lt;Long, String&gt; map = new HashMap&lt;Long, String&gt;(){{
   *   put(1, "userA");
   *   put(3, "userB");
   *   put(8, "userC");
   * }};
   *
   * <pre>
   * Into this:
   * <pre>
   * Map&lt;ActivityTemplate, User&gt; transformedMap = transformMap(map, TreeMap::new, keyTrans, valueTrans);
   *
   * transformedMap contains 3 entries:
   * ActivityTemplate(1) -> User(userA)
   * ActivityTemplate(3) -> User(userB)
   * ActivityTemplate(8) -> User(userC)
   *
   * <code>
   *
   * @param sMap
   *          The <code>Map</code>, which should be transformed.
   * @param creator
   *          The <code>creator</code> for the new <code>Map</code>.
   * @param keyTrans
   *          The <code>transformator</code>, which transforms the keys.
   * @param valueTrans
   *          The <code>transformator</code>, which transforms the values.
   * @return The transformed <code>Map</code>.
   * @param <SK>
   *          Declared key <code>Type</code> of the input <code>Map</code>.
   * @param <TK>
   *          Declared key <code>Type</code> of the output <code>Map</code>.
   * @param <SV>
   *          Declared value <code>Type</code> of the input <code>Map</code>.
   * @param <TV>
   *          Declared value <code>Type</code> of the output <code>Map</code>.
   * @param <R>
   *          Declared <code>Type</code> of the output <code>Map</code>.
   */
  public static <SK, TK, SV, TV, R extends Map<TK, TV>> R transformMap(Map<? extends SK, ? extends SV> sMap,
      Function<Integer, R> creator, Function<SK, TK> keyTrans, Function<SV, TV> valueTrans)
  {
    // creator receives sMap.size() and decides on its own how to use it.
    return transformMap(sMap, creator, keyTrans, valueTrans, null, null);
  }

  /**
   * Transforms the declared <code>Map</code> into a <code>Map</code> using the given key and value <code>Transformators</code>
   * and Supplier for <code>null</code> keys or values.
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * NullSupplier&lt;Long, ActivityTemplate&gt; keyNullSupplier = new NullSupplier&lt;Long, ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   *
   * NullSupplier&lt;Long, String&gt; valueNullSupplier = new NullSupplier&lt;Long, String&gt;(){{
   *   public String transform(Long in)
   *   {...}
   * }};
   *
   * Transformator&lt;Long, ActivityTemplate&gt; keyTrans = new Transformator&lt;Long, ActivityTemplate&gt;(){{
   *   public ActivityTemplate transform(Long in)
   *   {...}
   * }};
   * Transformator&lt;String, User&gt; valueTrans = new Transformator&lt;String, User&gt;(){{
   *   public User transform(String in)
   *   {...}
   * }};
   *
   * Map&lt;Long, String&gt; map = new HashMap&lt;Long, String&gt;(){{
   *   put(null, "userA");
   *   put(3, "userB");
   *   put(8, null);
   * }};
   *
   * <pre>
   * Into this:
   * <pre>
   * Map&lt;ActivityTemplate, User&gt; transformedMap = transformMap(map, keyTrans, valueTrans);
   *
   * transformedMap contains 3 entries:
   * null -> User(userA)
   * ActivityTemplate(3) -> User(userB)
   * ActivityTemplate(8) -> null
   *
   * <code>
   *
   * @param sMap
   *          The <code>Map</code>, which should be transformed.
   * @param creator
   *          The <code>creator</code> for the new <code>Map</code>.
   * @param keyTrans
   *          The <code>transformator</code>, which transforms the keys.
   * @param valueTrans
   *          The <code>transformator</code>, which transforms the values.
   * @param keyNullSupplier
   *          The <code>keyNullSupplier</code>, supplying a non <code>null</code> object to replace the <code>null</code> when
   *          transforming a list. If it is <code>null</code> <code>null</code> will be put into the map instead of
   *          the <code>null</code>.
   * @param valueNullSupplier
   *          The <code>valueNullSupplier</code>, supplying a non <code>null</code> object to replace the <code>null</code> when
   *          transforming a list. If it is <code>null</code> <code>null</code> will be put into the map instead of
   *          the <code>null</code>.
   * @return The transformed <code>Map</code>.
   * @param <SK>
   *          Declared key <code>Type</code> of the input <code>Map</code>.
   * @param <TK>
   *          Declared key <code>Type</code> of the output <code>Map</code>.
   * @param <SV>
   *          Declared value <code>Type</code> of the input <code>Map</code>.
   * @param <TV>
   *          Declared value <code>Type</code> of the output <code>Map</code>.
   * @param <R>
   *          Declared <code>Type</code> of the output <code>Map</code>.
   */
  public static <SK, TK, SV, TV, R extends Map<TK, TV>> R transformMap(Map<? extends SK, ? extends SV> sMap,
      Function<Integer, R> creator, Function<SK, TK> keyTrans, Function<SV, TV> valueTrans,
      Supplier<TK> keyNullSupplier, Supplier<TV> valueNullSupplier)
  {
    // A null map gives null, while an empty map gives an empty result from creator.
    R ret = null;
    if (sMap != null)
    {
      ret = creator.apply(sMap.size());
      for (Map.Entry<? extends SK, ? extends SV> entry : sMap.entrySet())
      {
        // Key and value are transformed independently, each with its own supplier. When two source
        // keys yield equal target keys, put keeps only the later value, so the result can have
        // fewer entries than sMap.
        ret.put(ObjectTools.transformNullRepl(entry.getKey(), keyTrans, keyNullSupplier),
            ObjectTools.transformNullRepl(entry.getValue(), valueTrans, valueNullSupplier));
      }
    }
    return ret;
  }

  /**
   * Transforms the declared <code>Collection</code> into a <code>Map</code> using the given <code>Transformator</code>.
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * Transformator&lt;User, Pair&lt;String, User&gt; entryTransf = new Transformator&lt;User, Pair&lt;String, User&gt;(){{
   *   public Pair&lt;String, User&gt; transform(User user)
   *   {...}
   * }};
   *
   * Set&lt;User&gt; userSet = new HashSet&lt;User&gt;(){{
   *   add(new User("userA"));
   *   add(new User("userB"));
   *   add(new User("userC"));
   * }};
   *
   * <pre>
   * Into this:
   * <pre>
   * Map&lt;String, User&gt; userNameToUser = transformCollToMap(userSet, entryTransf);
   *
   * userNameToUser contains 3 entries:
   * "userA" -> User(userA)
   * "userB" -> User(userB)
   * "userC" -> User(userC)
   *
   * <code>
   *
   * OR:
   *
   * <pre>
   * Into smaller:
   * <pre>
   * Set&lt;User&gt; lisSet = new HashSet&lt;User&gt;(){{
   *   add(new User("userA"));
   *   add(new User("userD"));
   * }};
   *
   * Map&lt;String, User&gt; userNameToUser = transformCollToMap(lisSet, entryTransf);
   *
   * userNameToUser contains 2 entries:
   * "userA" -> User(userA)
   * "userD" -> User(userD)
   *
   * <eof>
   *
   * @param sColl
   *          The <code>Collection</code>, which should be transformed.
   * @param entryTrans
   *          The <code>transformator</code>, which transforms a value.
   * @return The transformed <code>Map</code>.
   * @param <S>
   *          Declared value <code>Type</code> of the input <code>Collection</code>.
   * @param <TK>
   *          Declared key <code>Type</code> of the output <code>Map</code>.
   * @param <TV>
   *          Declared value <code>Type</code> of the output <code>Map</code>.
   */
  public static <S, TK, TV> HashMap<TK, TV> transformCollToMap(Collection<S> sColl,
      Function<S, Pair<TK, TV>> entryTrans)
  {
    // HashMap(int) is used, presized with sColl.size().
    return transformCollToMap(sColl, HashMap<TK, TV>::new, entryTrans);
  }

  /**
   * Transforms the declared <code>Collection</code> into a <code>Map</code> using the given <code>Transformator</code>.
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * Transformator&lt;User, Pair&lt;String, User&gt; entryTransf = new Transformator&lt;User, Pair&lt;String, User&gt;(){{
   *   public Pair&lt;String, User&gt; transform(User user)
   *   {...}
   * }};
   *
   * Set&lt;User&gt; userSet = new HashSet&lt;User&gt;(){{
   *   add(new User("userA"));
   *   add(new User("userB"));
   *   add(new User("userC"));
   * }};
   *
   * <pre>
   * Into this:
   * <pre>
   * Map&lt;String, User&gt; userNameToUser = transformCollToMap(userSet, HashMap&lt;String, User&gt;::new, entryTransf);
   *
   * userNameToUser contains 3 entries:
   * "userA" -> User(userA)
   * "userB" -> User(userB)
   * "userC" -> User(userC)
   *
   * <code>
   *
   * OR:
   *
   * <pre>
   * Into smaller:
   * <pre>
   * Set&lt;User&gt; lisSet = new HashSet&lt;User&gt;(){{
   *   add(new User("userA"));
   *   add(new User("userD"));
   * }};
   *
   * Map&lt;String, User&gt; userNameToUser = transformCollToMap(lisSet, HashMap&lt;String, User&gt;::new, entryTransf);
   *
   * userNameToUser contains 2 entries:
   * "userA" -> User(userA)
   * "userD" -> User(userD)
   *
   * <eof>
   *
   * @param sColl
   *          The <code>Collection</code>, which should be transformed.
   * @param creator
   *          The <code>creator</code> for the new <code>Map</code>.
   * @param entryTrans
   *          The <code>transformator</code>, which transforms a value into a map entry.
   * @return The transformed <code>Map</code>.
   * @param <S>
   *          Declared value <code>Type</code> of the input <code>Collection</code>.
   * @param <TK>
   *          Declared key <code>Type</code> of the output <code>Map</code>.
   * @param <TV>
   *          Declared value <code>Type</code> of the output <code>Map</code>.
   * @param <R>
   *          Declared <code>Type</code> of the output <code>Map</code>.
   */
  public static <S, TK, TV, R extends Map<TK, TV>> R transformCollToMap(Collection<S> sColl,
      Function<Integer, R> creator, Function<S, Pair<TK, TV>> entryTrans)
  {
    // A null source gives null, not an empty map.
    R ret = null;
    if (sColl != null)
    {
      ret = creator.apply(sColl.size());
      for (S entry : sColl)
      {
        // entryTrans runs exactly once per element, in source iteration order. A later pair whose
        // first component equals an earlier one replaces that earlier entry.
        Pair<TK, TV> transEntry = entryTrans.apply(entry);
        if (transEntry != null)
        {
          // A null result of the transformator skips the element.
          ret.put(transEntry.getFirst(), transEntry.getSecond());
        }
      }
    }
    return ret;
  }

  /**
   * Transforms the declared <code>Iterable</code> into a <code>Map</code> using the given <code>Transformator</code>.
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * Transformator&lt;User, Pair&lt;String, User&gt; entryTransf = new Transformator&lt;User, Pair&lt;String, User&gt;(){{
   *   public Pair&lt;String, User&gt; transform(User user)
   *   {...}
   * }};
   *
   * Set&lt;User&gt; userSet = new HashSet&lt;User&gt;(){{
   *   add(new User("userA"));
   *   add(new User("userB"));
   *   add(new User("userC"));
   * }};
   *
   * <pre>
   * Into this:
   * <pre>
   * Map&lt;String, User&gt; userNameToUser = transformIterableToMap(userSet, entryTransf);
   *
   * userNameToUser contains 3 entries:
   * "userA" -> User(userA)
   * "userB" -> User(userB)
   * "userC" -> User(userC)
   *
   * <code>
   *
   * OR:
   *
   * <pre>
   * Into smaller:
   * <pre>
   * Set&lt;User&gt; lisSet = new HashSet&lt;User&gt;(){{
   *   add(new User("userA"));
   *   add(new User("userD"));
   * }};
   *
   * Map&lt;String, User&gt; userNameToUser = transformIterableToMap(lisSet, entryTransf);
   *
   * userNameToUser contains 2 entries:
   * "userA" -> User(userA)
   * "userD" -> User(userD)
   *
   * <eof>
   *
   * @param sIter
   *          The <code>Iterable</code>, which should be transformed.
   * @param entryTrans
   *          The <code>transformator</code>, which transforms a value.
   * @return The transformed <code>Map</code>.
   * @param <S>
   *          Declared value <code>Type</code> of the input <code>Iterable</code>.
   * @param <TK>
   *          Declared key <code>Type</code> of the output <code>Map</code>.
   * @param <TV>
   *          Declared value <code>Type</code> of the output <code>Map</code>.
   */
  public static <S, TK, TV> HashMap<TK, TV> transformIterableToMap(Iterable<S> sIter, Function<S, Pair<TK, TV>> entryTrans)
  {
    return transformIterableToMap(sIter, HashMap<TK, TV>::new, entryTrans);
  }

  /**
   * Transforms the declared <code>Iterable</code> into a <code>Map</code> using the given <code>Transformator</code>.
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * Transformator&lt;User, Pair&lt;String, User&gt; entryTransf = new Transformator&lt;User, Pair&lt;String, User&gt;(){{
   *   public Pair&lt;String, User&gt; transform(User user)
   *   {...}
   * }};
   *
   * Set&lt;User&gt; userSet = new HashSet&lt;User&gt;(){{
   *   add(new User("userA"));
   *   add(new User("userB"));
   *   add(new User("userC"));
   * }};
   *
   * <pre>
   * Into this:
   * <pre>
   * Map&lt;String, User&gt; userNameToUser = transformIterableToMap(userSet, HashMap&lt;String, User&gt;::new, entryTransf);
   *
   * userNameToUser contains 3 entries:
   * "userA" -> User(userA)
   * "userB" -> User(userB)
   * "userC" -> User(userC)
   *
   * <code>
   *
   * OR:
   *
   * <pre>
   * Into smaller:
   * <pre>
   * Set&lt;User&gt; lisSet = new HashSet&lt;User&gt;(){{
   *   add(new User("userA"));
   *   add(new User("userD"));
   * }};
   *
   * Map&lt;String, User&gt; userNameToUser = transformIterableToMap(lisSet, HashMap&lt;String, User&gt;::new, entryTransf);
   *
   * userNameToUser contains 2 entries:
   * "userA" -> User(userA)
   * "userD" -> User(userD)
   *
   * <eof>
   *
   * @param sIter
   *          The <code>Iterable</code>, which should be transformed.
   * @param creator
   *          The <code>creator</code> for the new <code>Map</code>.
   * @param entryTrans
   *          The <code>transformator</code>, which transforms a value into a map entry.
   * @return The transformed <code>Map</code>.
   * @param <S>
   *          Declared value <code>Type</code> of the input <code>Iterable</code>.
   * @param <TK>
   *          Declared key <code>Type</code> of the output <code>Map</code>.
   * @param <TV>
   *          Declared value <code>Type</code> of the output <code>Map</code>.
   * @param <R>
   *          Declared <code>Type</code> of the output <code>Map</code>.
   */
  public static <S, TK, TV, R extends Map<TK, TV>> R transformIterableToMap(Iterable<S> sIter, Supplier<R> creator,
      Function<S, Pair<TK, TV>> entryTrans)
  {
    R ret = null;
    if (sIter != null)
    {
      // An Iterable has no known size, so this creator takes no argument.
      ret = creator.get();
      for (S entry : sIter)
      {
        // As for collections: one call per element, null pairs are skipped, and a later equal key
        // wins.
        Pair<TK, TV> transEntry = entryTrans.apply(entry);
        if (transEntry != null)
        {
          // A null result of the transformator skips the element.
          ret.put(transEntry.getFirst(), transEntry.getSecond());
        }
      }
    }
    return ret;
  }

  /**
   * Transforms the declared <code>Map</code> into a <code>List</code> using the given <code>Transformator</code>.
   * <p>
   *
   * Example:<br>
   *
   * <pre>
   * Transformator&lt;Map.Entry&lt;Long, String&gt;, User&gt; entryTrans = new Transformator&lt;Long, String&gt;(){{
   *   public User transform(Map.Entry&lt;Long, String&gt; in)
   *   {...}
   * }};
   *
   * Map&lt;Long, String&gt; userIdToUserName = new HashMap&lt;&gt;();
   * userIdToUserName.put(2, "userA");
   * userIdToUserName.put(7, "userD");
   *
   * <pre>
   * Into this:
   * <pre>
   * List&lt;User&gt; userList = transformMapToList(userIdToUserName, entryTrans);
   *
   * userList contains 2 users, which are not nessessarily sorted:
   * User(2, "userA")
   * User(7, "userD")
   *
   * <code>
   *
   * @param sMap
   *          The <code>Map</code>, which should be transformed.
   * @param entryTrans
   *          The <code>transformator</code>, which transforms the entries.
   * @return The transformed <code>List</code>.
   * @param <SK>
   *          Declared key <code>Type</code> of the input <code>Map</code>.
   * @param <SV>
   *          Declared value <code>Type</code> of the input <code>Map</code>.
   * @param <T>
   *          Declared <code>Type</code> of the output <code>List</code>.
   */
  public static <SK, SV, T> List<T> transformMapToList(Map<SK, SV> sMap, Function<Map.Entry<SK, SV>, T> entryTrans)
  {
    // A null map gives null.
    List<T> ret = null;
    if (sMap != null)
    {
      // There is one slot per entry. The order follows sMap.entrySet(), so it is only fixed for
      // ordered maps.
      ret = new ArrayList<>(sMap.size());
      for (Map.Entry<SK, SV> entry : sMap.entrySet())
      {
        // What we get from the transformator might be null.
        ret.add(entryTrans.apply(entry));
      }
    }
    return ret;
  }

  /**
   * Creates a <code>Map</code>, where the keys and values of the given one are inverted - keys become values and vice
   * versa.
   *
   * @param sMap
   *          The given <code>Map</code>, which should be inverted.
   * @return An inverted <code>Map</code> with <code>HashMap</code> as implementation.
   * @param <K>
   *          The <code>Type</code> of the keys.
   * @param <V>
   *          The <code>Type</code> of the values.
   */
  public static <K, V> Map<V, Collection<K>> inverseMap(
      Map<? extends K, ? extends V> sMap)
  {
    // A null map gives null.
    Map<V, Collection<K>> ret = null;
    if (sMap != null)
    {
      // sMap.size() is the upper bound on the number of distinct values, which become the keys.
      ret = new HashMap<>(sMap.size());
      for (Map.Entry<? extends K, ? extends V> entry : sMap.entrySet())
      {
        // Values become keys, and all source keys sharing a value are gathered in one HashSet. For
        // example, {1=a, 2=a, 3=b} becomes {a=[1, 2], b=[3]}. A null value becomes a null key,
        // which HashMap accepts.
        ret.computeIfAbsent(entry.getValue(), k -> new HashSet<>()).add(entry.getKey());
      }
    }
    return ret;
  }

  /**
   * Sorts a <code>Collection</code> with the given <code>Comparator</code>. The implementation is based on a
   * <code>TreeSet</code>, so duplicates will be removed. The method does not modify the given <code>Collection<code>, but returns a new one.
   *
   * @param unsorted
   *          The <code>Collection</code> to be sorted.
   * @param comp
   *          The <code>Comparator</code>, which defines the sort criterion.
   * @return A sorted <code>Collection</code> w.r.t. the given <code>Comparator</code>.
   * @param <T>
   *          The <code>Type</code> of the elements in <code>Collection</code>.
   */
  public static <T> Collection<T> sortCollection(
      Collection<? extends T> unsorted, Comparator<? super T> comp)
  {
    // An element that compares as 0 to one already added is dropped, so the result can be smaller
    // than unsorted. A null comp means natural ordering, and the elements must then be Comparable.
    TreeSet<T> result = new TreeSet<>(comp);
    // A null unsorted makes addAll throw NullPointerException; there is no null pass-through here.
    result.addAll(unsorted);
    return result;
  }

  /**
   * Determines whether the given <code>Enumeration</code> contains the given <code>Object</code>.
   *
   * @param object
   *          The <code>Object</code> to search for.
   * @param enumeration
   *          The <code>Enumaration</code> to be be searched on.
   * @return <code>true</code> if the given <code>Enumeration</code> contains the given <code>Object</code>, <code>false</code>
   *         otherwise.
   * @param <T>
   *          The <code>Type</code> of the elements in <code>Enumeration</code>.
   */
  public static <T> boolean contains(T object, Enumeration<? extends T> enumeration)
  {
    // The search stops at the first match, leaving the enumeration just past it; a false result
    // means it was fully consumed. equals is called on object, so object must not be null, while
    // null elements simply compare unequal.
    boolean ret = false;
    while (enumeration.hasMoreElements() && !ret)
    {
      ret = object.equals(enumeration.nextElement());
    }
    return ret;
  }

  /**
   * Determines whether the given <code>Iterator</code> contains the given <code>Object</code>.
   *
   * @param object
   *          The <code>Object</code> to search for.
   * @param iterator
   *          The <code>Iterator</code> to be be searched on.
   * @return <code>true</code> if the given <code>Iterator</code> contains the given <code>Object</code>, <code>false</code>
   *         otherwise.
   * @param <T>
   *          The <code>Type</code> of the elements in <code>Iterator</code>.
   */
  public static <T> boolean contains(T object, Iterator<? extends T> iterator)
  {
    // The same rules hold as for the Enumeration variant: it stops after the first match, the
    // iterator is left advanced, and object must not be null.
    boolean ret = false;
    while (iterator.hasNext() && !ret)
    {
      ret = object.equals(iterator.next());
    }
    return ret;
  }

  /**
   * Casts a <code>Set</code> or creates a <code>Set</code>.
   *
   * @param coll
   *          The <code>Collection</code>, which should be casted or for which a <code>Set</code> should be created. Might be
   *          <code>null</code>.
   * @return Returns a <code>Set</code> containing the elements of the <code>Collection</code>. If <code>coll</code> was <code>null</code>,
   *         <code>null</code> is returned.
   * @param <T>
   *          The <code>Type</code> of the <code>Collection</code>.
   */
  public static <T> Set<T> castOrCreateSet(
      Collection<T> coll)
  {
    Set<T> ret = null;
    if (coll != null)
    {
      // A Set is returned as the same instance, so changes through either reference are seen by
      // both. Any other collection is copied into a new HashSet, which drops duplicates.
      if (coll instanceof Set)
      {
        // The element type carries over from Collection<T>, so the cast only narrows the container
        // type.
        ret = (Set<T>) coll;
      }
      else
      {
        ret = new HashSet<>(coll);
      }
    }
    return ret;
  }

  /**
   * Creates a search structure, which uses identity (==) instead of object equality (.equals()) for search.
   *
   * @return An identity based search structure.
   * @param <E>
   *          <code>HashedSet</code> element <code>Type</code>.
   */
  public static <E> Set<E> identitySet()
  {
    // Only the comparisons become ==. Buckets are still chosen from each element's hashCode, so an
    // element whose hashCode changes while stored can no longer be found.
    return MapBackedSet.mapBackedSet(new IdentityMap<>());
  }

  /**
   * Creates a search structure, which uses identity (==) instead of object equality (.equals()) for search.
   *
   * @param initialCapacity
   *          The initial capacity
   * @return An identity based search structure.
   * @param <E>
   *          <code>HashedSet</code> element <code>Type</code>.
   */
  public static <E> Set<E> identitySet(int initialCapacity)
  {
    // initialCapacity is passed straight to the map.
    return MapBackedSet.mapBackedSet(new IdentityMap<>(initialCapacity));
  }

  /**
   * An implementation of a <code>HashedMap</code> based on identity (==) instead of object equality (.equals()) for search.
   */
  public static final class IdentityMap<K, V> extends HashedMap<K, V>
  {

    /**
     * Serialization identity.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor with the standard inital capacity.
     */
    public IdentityMap()
    {
      super();
    }

    /**
     * Constructor with the given size as initial capacity, which is rounded to the next power of two.
     *
     * @param initialCapacity
     *          The initial capacity.
     */
    public IdentityMap(int initialCapacity)
    {
      super(initialCapacity);
    }

    /**
     * @see org.apache.commons.collections4.map.AbstractHashedMap#isEqualKey(java.lang.Object, java.lang.Object)
     */
    @Override
    protected boolean isEqualKey(Object key1, Object key2)
    {
      // Keys are compared by reference. Two distinct keys that are equal under equals() stay
      // separate entries, so the backed set can hold both.
      if (key1 == key2)
        return true;
      else
        return false;
    }

    /**
     * @see org.apache.commons.collections4.map.AbstractHashedMap#isEqualValue(java.lang.Object, java.lang.Object)
     */
    @Override
    protected boolean isEqualValue(Object value1, Object value2)
    {
      // Values are compared by identity as well, so containsValue only finds the very same
      // instance.
      if (value1 == value2)
        return true;
      else
        return false;
    }

  }

  /**
   * Class, which adapts the <code>Enumeration</code> interface to the <code>Iterator</code> interface.
   *
   * @param <T>
   *          The Type of the iterators elements.
   */
  public static class EnumerationIterator<T> implements Iterator<T>
  {

    /**
     * The backend enumeration.
     */
    protected final Enumeration<T> enumeration;

    /**
     * Creates a new iterator wrapping the given enumeration.
     *
     * @param enumeration
     *          The enumeration to be wrapped.
     */
    public EnumerationIterator(Enumeration<T> enumeration)
    {
      // There is no null check here. A null enumeration fails on the first hasNext or next.
      this.enumeration = enumeration;
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext()
    {
      // remove() is not overridden, so the Iterator default throws UnsupportedOperationException.
      return enumeration.hasMoreElements();
    }

    /**
     * @see java.util.Iterator#next()
     */
    @Override
    public T next()
    {
      // On an exhausted enumeration, the NoSuchElementException from nextElement passes through,
      // as the Iterator contract expects.
      return enumeration.nextElement();
    }

  }

  /**
   * Creates all possible permutations.
   *
   * @param toPerm
   *          The source <code>Collection</code> to permute.
   * @param duplicates
   *          Whether the permutations might contain duplicates or not.
   * @return A <code>Collection</code> of all permutations. Each permutation itself is a <code>Collection</code>.
   */
  public static <T> Collection<Collection<T>> permutate(Collection<T> toPerm, boolean duplicates)
  {
    // The work is done on a copy, because recPermutate removes elements from its argument, so
    // toPerm is left unchanged. A null toPerm throws in the ArrayList constructor.
    return recPermutate(new ArrayList<>(toPerm), duplicates);
  }

  /**
   * Recursive helper method for {@link #permutate(Collection, boolean)}
   * 
   * @see #permutate(Collection, boolean)
   * @param toPerm
   *          The source <code>List</code> to permute.
   * @param duplicates
   *          Whether the permutations might contain duplicates or not.
   * @return A <code>Collection</code> of all permutations. Each permutation itself is a <code>Collection</code>.
   */
  private static <T> Collection<Collection<T>> recPermutate(List<T> toPerm, boolean duplicates)
  {
    int size = toPerm.size();
    Collection<Collection<T>> ret;
    // Recursion depth equals the element count. Sizes 0 and 1 end at the base case.
    if (1 < size)
    {
      // Removing the last element is cheap for an ArrayList and leaves toPerm one shorter for the
      // recursive call.
      T permutant = toPerm.remove(size - 1);
      Collection<Collection<T>> subPerms = recPermutate(toPerm, duplicates);
      // With duplicates, a list keeps every generated permutation, so [x, x] yields [x, x] twice.
      // Without duplicates, the HashSet merges equal lists and yields it once. Only the list keeps
      // generation order.
      if (duplicates)
      {
        // The capacity is the exact count: each sub-permutation of length size-1 has size
        // insertion points. For three elements that is 2 sub-permutations * 3 = 6.
        ret = new ArrayList<>(subPerms.size() * size);
      }
      else
      {
        ret = new HashSet<>(subPerms.size() * size);
      }
      // For [a, b, c], the sub-result for [a, b] is [b, a] and [a, b]. Inserting c into those
      // gives [c, b, a], [b, c, a], [b, a, c], [c, a, b], [a, c, b], [a, b, c].
      for (Collection<T> currSubPerm : subPerms)
      {
        // This inserts the removed element before each position j. The append after the loop
        // covers the end position, giving size variants per sub-permutation.
        for (int j = 0; currSubPerm.size() > j; j++)
        {
          // Each variant is a new LinkedList copy, so variants share no structure with currSubPerm
          // or with each other.
          List<T> curr = new LinkedList<>(currSubPerm);
          curr.add(j, permutant);
          ret.add(curr);
        }
        List<T> curr = new LinkedList<>(currSubPerm);
        curr.add(permutant);
        ret.add(curr);
      }
    }
    else
    {
      // The remaining list itself is the single permutation, so an empty input yields one empty
      // permutation, not none. This list is the ArrayList copy, unlike the LinkedLists above.
      ret = new HashSet<>(1);
      ret.add(toPerm);
    }
    return ret;
  }


  /**
   * A <code>FilteringIterator</code> has a filter <code>Predicate</code> to decide upon whether a filtered element might be
   * given by a call to {@link #next()}.
   *
   * @param <T>
   *          The elements <code>Type</code>.
   */
  public static class FilteringIterator<T> implements Iterator<T>
  {

    /**
     * The <code>Predicate</code> to be applied on the back end iterator.
     */
    protected Predicate<? super T> predicate;

    /**
     * The backend <code>Iterator</code>.
     */
    protected final Iterator<T> iterator;

    /**
     * A transformator.
     */
    protected final Function<? super T, ? extends T> transform;

    /**
     * Indicates that the iteration may continue. This implies that <code>next</code> is pointing to the next element.
     */
    protected boolean hasNext;

    /**
     * The next element to possibly return from call to <code>next()</code>.
     */
    protected T next;

    /**
     * Constructor.
     *
     * @param predicate
     *          The <code>Predicate</code>. Might be <code>null</code>, in which case all elements are accepted.
     * @param iterator
     *          The backend <code>Iterator</code>. Must not be <code>null</code>.
     */
    public FilteringIterator(Predicate<? super T> predicate, Iterator<T> iterator)
    {
      this(predicate, iterator, null);
    }

    /**
     * Constructor.
     *
     * @param predicate
     *          The <code>Predicate</code>. Might be <code>null</code>, in which case all elements are accepted.
     * @param iterator
     *          The backend <code>Iterator</code>. Must not be <code>null</code>.
     * @param transform
     *          An optional transformator. It transforms objects.
     */
    public FilteringIterator(Predicate<? super T> predicate, Iterator<T> iterator,
        Function<? super T, ? extends T> transform)
    {
      // A null predicate accepts everything, and a null transform becomes identity, so no later
      // null checks are needed.
      this.predicate = null == predicate ? t -> true : predicate;
      this.iterator = ArgChecks.notNull(iterator, "iterator");
      this.transform = null == transform ? Function.identity() : transform;
      // One element is fetched ahead at construction, so the backend is advanced to the first
      // accepted element before any hasNext call. Because proceed() is protected, a subclass
      // override runs before the subclass's own fields are assigned.
      proceed();
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext()
    {
      // The answer comes from the lookahead without touching the backend, so repeated calls have
      // no side effects.
      return hasNext;
    }

    /**
     * @see java.util.Iterator#next()
     */
    @Override
    public T next()
    {
      // The predicate has already seen the untransformed element. transform runs only when the
      // element is handed out, and the lookahead then moves on.
      if (!hasNext)
      {
        throw new NoSuchElementException();
      }
      // transform
      T ret = transform.apply(next);

      // move on
      proceed();

      return ret;
    }

    /**
     * Moves to and fetches the next element.
     */
    protected void proceed()
    {
      // forward "pointer"
      boolean hn = false;
      // n keeps the last element examined. When none is accepted, hn is false and next holds that
      // rejected element or null, which hasNext hides from callers.
      T n = null;
      // The predicate sees raw backend elements in order, and rejected ones are consumed for good.
      // The backend always stays one accepted element ahead of the caller.
      while (iterator.hasNext() && !hn)
        hn = predicate.test(n = iterator.next());

      // set new values
      hasNext = hn;
      next = n;
    }

  }

  /**
   * An <code>Enumeration</code> which iterates over given iterators and enumerations.
   *
   * @param <T>
   *          Type of the enumeration elements.
   */
  public static class IteratorEnumeration<T> implements Enumeration<T>
  {

    /**
     * The back end <code>Iterator</code>s. It might be empty.
     */
    protected final Iterator<? extends T>[] iterator;

    /**
     * The index of the current iterator in {@code iterator}.
     */
    private int current;

    /**
     * Creates a new <code>Enumeration</code>.
     *
     * @param iterator
     *          the iterator to iterate upon
     * @param enumerations
     *          additional enumerations to iterate upon
     */
    @SafeVarargs
    public IteratorEnumeration(Iterator<? extends T> iterator, Enumeration<? extends T>... enumerations)
    {
      // A raw array is created because generic arrays cannot be. The single iterator comes before
      // the enumerations.
      this(new Iterator[] { iterator }, enumerations);
    }

    /**
     * Creates a new <code>Enumeration</code>.
     *
     * @param iterator
     *          the iterators to iterate upon
     * @param enumerations
     *          additional enumerations to iterate upon
     */
    @SafeVarargs
    public IteratorEnumeration(Iterator<? extends T>[] iterator, Enumeration<? extends T>... enumerations)
    {
      // build "supplementary" list of iterators for wrapping the given enumerations
      this.iterator = new Iterator[iterator.length + enumerations.length];
      // The given iterators come first, in order, followed by the wrapped enumerations: 2
      // iterators and 1 enumeration fill slots 0, 1 and 2. The iterators are shared, so advancing
      // them elsewhere affects this enumeration.
      for (int i = 0; iterator.length > i; i++)
        this.iterator[i] = iterator[i];
      for (int i = 0; enumerations.length > i; i++)
        this.iterator[iterator.length + i] = new EnumerationIterator<>(enumerations[i]);
      // current only ever moves forward through the array.
      current = 0;
    }

    /**
     * @see java.util.Enumeration#hasMoreElements()
     */
    @Override
    public boolean hasMoreElements()
    {
      boolean ret = false;
      // Exhausted sources are skipped by advancing current, and once it reaches the array length
      // every call returns false. A null slot throws NullPointerException here.
      while (iterator.length > current && !ret)
      {
        ret = iterator[current].hasNext();
        if (!ret)
          current++;
      }
      return ret;
    }

    /**
     * @see java.util.Enumeration#nextElement()
     */
    @Override
    public T nextElement()
    {
      // This does not step past an exhausted source by itself. Callers must call hasMoreElements
      // first, otherwise next() on a drained iterator throws.
      if (iterator.length <= current)
        throw new NoSuchElementException();
      return iterator[current].next();
    }

  }

  /**
   * Static Class: Private Constructor.
   */
  private CollectionTools()
  {
    /* Do nothing! */
  }

}
