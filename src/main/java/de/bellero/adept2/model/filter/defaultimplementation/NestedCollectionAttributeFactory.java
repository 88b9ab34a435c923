/*
 * Builds attributes for the elements of a nested collection or array and tracks a two-level
 * position in the mutable map primitiveAttributes. The constructor classifies rootClass.
 * goDownCollection swaps the map from the single NAME entry to the collection or array methods,
 * and goUp and startNewAttribute swap it back. selectAttributeAndCast then reads the map to build
 * the attribute. Navigation calls mutate and return this same factory.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.util.StringTools;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class NestedCollectionAttributeFactory extends AbstractAttributeFactory {

  /**
   * Holds the primitive attributes selectable at the current level. The three navigation methods
   * replace this map; none of them edits it.
   */
  private Map<String, Method> primitiveAttributes;

  /**
   * This is the top-level map with the single key NAME. Its value is null because the top-level
   * branch of selectAttributeAndCast never looks up a Method.
   */
  static final Map<String, Method> dummyContents = Collections.singletonMap(NestedCollectionAttribute.NAME, null);
  protected final Boolean isCollection;

  public NestedCollectionAttributeFactory(
      Type rootType, Class<?> rootClass, Map<TypeVariable<?>, Type> typeParams) {
    super(rootType, rootClass, typeParams);
    // This is a tri-state value: FALSE for an array class, TRUE for a Collection type, and null
    // otherwise. When it is null, goDownCollection refuses to descend.
    this.isCollection = rootClass.isArray() ? Boolean.FALSE : (Collection.class.isAssignableFrom(rootClass) ? Boolean.TRUE : null);
    this.primitiveAttributes = dummyContents;
  }

  @Override
  protected Map<String, Method> getAvailablePrimitiveAttributesMap() {
    return this.primitiveAttributes;
  }

  @Override
  public Set<String> getAvailableComplexAttributes() {
    return Collections.emptySet();
  }

  /**
   * Never returns normally, because this factory offers no complex attributes. Only the message
   * varies, naming what the current level allows instead.
   */
  @Override
  public AttributeFactory goDownAndCast(String complexMethod, Class<?> desiredType) {
    Boolean isAtColl = this.isAtCollectionAttribute();
    String msg;
    if (isAtColl == null) {
      msg = "No complex methods available. This class has only one primitive method, '%1$s'.";
      msg = String.format(msg, NestedCollectionAttribute.NAME);
    } else {
      String goDown = "";
      String owning = "";

      msg = "No complex methods available. This class %2$s the primitive methods%3$s: %1$s";
      if (isAtColl) {
        goDown = "has only";
        if (this.isCollection) {
          owning = " of Collection";
        } else {
          owning = " of an array";
        }
      } else {
        owning = "";
        if (this.isCollection) {
          goDown = "can only go down a collection and to";
        } else {
          goDown = "can only go down an array and to";
        }
      }
      msg = String.format(msg, this.primitiveAttributes.keySet(), goDown, owning);
    }
    throw new IllegalArgumentException(msg);
  }

  @Override
  public AttributeFactory goDownCollection(String primitiveMethod, Object... params) {
    if (this.isCollection == null) {
      String msg = "You can only go down via '%1$s' to a nested collection or array, not via '%2$s'.";
      msg = String.format(msg, NestedCollectionAttribute.NAME, primitiveMethod);
      throw new IllegalArgumentException(msg);
    }
    Boolean isAtColl = this.isAtCollectionAttribute();
    // A non-null level means the caller has already gone down once, so a second descent is
    // rejected rather than stacking levels.
    if (isAtColl != null) {
      String msg = "We are currently at a%1$s. Only the following primitive attributes are allowed: %2$s";
      msg = String.format(msg, isAtColl.booleanValue() ? " collection" : "n array", StringTools.join(", ", this.primitiveAttributes.keySet()));
      throw new IllegalArgumentException(msg);
    }
    // Moving down only replaces the map, choosing collection or array methods by isCollection.
    if (this.isCollection) {
      this.primitiveAttributes = AbstractAttributeFactory.collectionMethods;
    } else {
      this.primitiveAttributes = AbstractAttributeFactory.arrayMethods;
    }
    return this;
  }

  @Override
  public AttributeFactory goUp() {
    Boolean isAtColl = this.isAtCollectionAttribute();
    if (isAtColl == null) {
      String msg = "We are currently at no array an no collection. You cannot go up.";
      throw new IllegalArgumentException(msg);
    }
    this.primitiveAttributes = dummyContents;
    return this;
  }

  @Override
  public AttributeFactory goDownAndCast(String complexMethod, Class<?> desiredType, Object... parameters) {
    return null;
  }

  @Override
  public Attribute selectAttributeAndCast(String primitiveMethod, Class<?> desiredType) {
    // Checks the name against the current level first. At the top only NAME passes; after
    // goDownCollection only the collection or array method names pass.
    if (!this.primitiveAttributes.containsKey(primitiveMethod)) {
      String msg = "Invalid primitive method '%1$s'. Only allowed: %2$s";
      msg = String.format(msg, primitiveMethod, this.primitiveAttributes.keySet());
      throw new IllegalArgumentException(msg);
    }
    Class<?> rawType = this.rootClass;
    // A desired type may only narrow rootClass. With rootClass Collection, ArrayList is accepted
    // and becomes the value type, while String throws. A null desiredType keeps rootClass.
    if (desiredType != null) {
      if (!rawType.isAssignableFrom(desiredType)) {
        String msg = "The desired type is not a sub type of the attribute's return type (%1$s).";
        msg = String.format(msg, rawType.getTypeName());
        throw new IllegalArgumentException(msg);
      }
      rawType = desiredType;
    }
    Attribute ret;
    // Below the top level, the selected Method is wrapped together with its resolved return type.
    // At the top, the element itself is the value.
    if (this.isAtCollectionAttribute() != null) {
      Method collMethod = this.primitiveAttributes.get(primitiveMethod);
      Class<?> retType = resolveActualReturnType(collMethod);
      ret = new NestedInnerCollAttribute(rawType, collMethod, retType, null);
    } else {
      ret = new NestedCollectionAttribute(rawType);
    }
    return ret;
  }

  @Override
  public Attribute selectAttributeAndCast(String primitiveMethod, Class<?> desiredType, Serializable... parameters) {
    return null;
  }

  @Override
  public AttributeFactory startNewAttribute() {
    this.primitiveAttributes = dummyContents;
    return this;
  }

  @Override
  public String getCurrentPathAsString() {
    // For example, this yields "<item>" at the top level and "<item> (Collection)" after
    // descending into a collection.
    StringBuilder ret = new StringBuilder("<item>");
    Boolean isAtColl = this.isAtCollectionAttribute();
    if (isAtColl != null) {
      ret.append(" (");
      if (isAtColl) {
        ret.append("Collection");
      } else {
        ret.append("Array");
      }
      ret.append(")");
    }
    return ret.toString();
  }
}
