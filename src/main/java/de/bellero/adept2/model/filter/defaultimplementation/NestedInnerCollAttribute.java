package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.reflection.ReflectionTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * An attribute-object can be used to get values from objects from nested collections or arrays.
 * <p>
 * You obtain an {@link Attribute} instance from an {@link AttributeFactory}.<br>
 * To create such an {@link AttributeFactory} instance, please refer to {@link AttributeFilters#createAttributeFactory}. Depending on the type, the
 * appropriate implementation can be created.<br>
 * For resource objects and objects of Java Beans, the {@link BeanAttributeFactory} has an extra method for creating a new {@link BeanAttributeFactory} 
 * instead of {@link AttributeFilters#createAttributeFactory}.
 * 
 * @see Attribute
 * @see Attribute#getValue(Object)
 */
public class NestedInnerCollAttribute extends NestedCollectionAttribute {

  private static final long serialVersionUID = 1L;

  /**
   * Method is not Serializable. writeObject and readObject store its name, declaring class and
   * parameter types instead, and look it up again.
   */
  private transient Method method;
  protected final Class<?> retType;
  protected final Serializable[] params;

  public NestedInnerCollAttribute(
      Class<?> collType, Method method, Class<?> retType, Serializable[] params) {
    super(collType);
    this.method = ArgChecks.notNull(method, "method");
    this.retType = ArgChecks.notNull(retType, "retType");
    // A shallow copy, so later changes to the caller's array do not affect this attribute. null
    // stays null.
    this.params = params != null ? params.clone() : null;
  }

  @Override
  public Object getValue(Object owner) {
    Object ret = super.getValue(owner);
    // Marker values from the base check pass through without a call. A null owner still reaches
    // invokeMethod.
    if ((Attribute.INVALID_VALUE != ret) && (Attribute.NULL_ON_PATH != ret)) {
      ret = AbstractAttributeFactory.invokeMethod(this.method, ret, this.params);
    }
    return ret;
  }

  @Override
  public Class<?> getValueType() {
    return this.retType;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(super.toString());
    sb.append('.').append(this.method);
    return sb.toString();
  }

  @Override
  public String[] getAttributePath() {
    // For example {"item", "size"} when the method is size().
    return ArrayTools.join(new String[][] { super.getAttributePath(), ArrayTools.toArray(this.method.getName()) });
  }

  /**
   * The order must match readObject: default fields first, then method name, declaring class and
   * parameter types.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    // Write attributes (other than method)
    out.defaultWriteObject();

    // Write more stuff
    out.writeUTF(this.method.getName());
    out.writeObject(this.method.getDeclaringClass());
    out.writeObject(this.method.getParameterTypes());
  }

  @SuppressWarnings("unchecked")
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Read attributes (other than method)
    in.defaultReadObject();

    // Read more stuff
    String methodName = in.readUTF();
    Class<?> methodClass = (Class<?>) in.readObject();
    Class<?>[] paramTypes = (Class<?>[]) in.readObject();

    Logger lgr = LoggerTools.getLogger(this);
    try {
      // params are passed to the lookup along with the types. Lookup failures become an
      // IOException, so deserialization fails instead of leaving method null.
      this.method = ReflectionTools.searchForMethod(methodClass, methodName, paramTypes, this.params, lgr).getFirst();
    } catch (NoSuchMethodException | SecurityException e) {
      String msg = "Failed to retireve method '%1$s.%2$s(%3$s)'.";
      msg = String.format(msg, methodClass.getName(), methodName, Arrays.toString(paramTypes));
      throw new IOException(msg, e);
    }
  }

  @Override
  public boolean equals(Object other) {
    boolean ret = super.equals(other);
    if (ret) {
      // The casts hold because super.equals already required the same runtime class. params are
      // compared element by element.
      ret = Objects.equals(this.method, ((NestedInnerCollAttribute) other).method)
        && Objects.equals(this.retType, ((NestedInnerCollAttribute) other).retType)
        && Objects.deepEquals(this.params, (((NestedInnerCollAttribute) other).params));
    }
    return ret;
  }

  @Override
  public int hashCode() {
    HashCalc hash = new HashCalc(NestedInnerCollAttribute.class);
    // Includes the base hash, so valueType and the path also count.
    hash.feed(super.hashCode());
    hash.feed(this.method);
    hash.feed(this.retType);
    hash.feed(this.params);
    return hash.hashCode();
  }
}
