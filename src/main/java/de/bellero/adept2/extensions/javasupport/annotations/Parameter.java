package de.bellero.adept2.extensions.javasupport.annotations;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is a container to define a parameter or return value of a workflow operation.
 */
@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {

    /**
     * Returns the name of the parameter or return value.
     *
     * @return the name
     */
    String name();

    /**
     * Returns the ADEPT data type of the parameter or return value.
     *
     * @return the ADEPT data type
     */
    ProcessConstants.AdeptDataType type();

    /**
     * Returns the name of the user defined data type (udt) of the parameter.
     * <br>
     * Simple data types such as <i>Integer</i> or <i>String</i> can be accessed by using a method
     * signature using the corresponding natively types such as <i>int</i> (primitive) or
     * <i>String</i>, but you should also add a UDT and type it this UDT (for descriptive purposes).
     * <br>
     * Please note that it is the developer/user's responsibility to synchronize UDTs and
     * NDTs, which is not checked by the engine.
     * <br>
     * Mandatory for UDTs. Ignored otherwise.
     *
     * @return the name of the UDT that the actual native data type belongs to
     */
    String udtName() default "";

    /**
     * Returns the ID of the corresponding activity parameter.
     *
     * @return the ID
     */
    long identifierID();

    /**
     * Returns if the entity is optional.
     * <br>
     * A return value cannot be annotated with {@link Optional}.
     * Instead, use this field.
     *
     * @return if the entity is optional
     */
    boolean isOptional() default false;

}
