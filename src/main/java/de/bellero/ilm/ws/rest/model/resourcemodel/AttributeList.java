/*
 * Attribute holding a nested list of attributes, along with the name of the element type and a
 * list inheritance mode; both are required by validation.
 */
package de.bellero.ilm.ws.rest.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.adept2.model.resourcemodel.AttributeList.ListInheritance;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@JsonSubTypes({})
public class AttributeList extends Attribute {

    private static final long serialVersionUID = 1L;

    @NotBlank
    public String innerTypeClass;
    @NotNull
    public ListInheritance inheritance;

    // Typed Object with the schema pointing at Attribute, so each element may be any attribute
    // shape, including another list.
    @ArraySchema(schema = @Schema(ref = "Attribute"), items = @Schema(ref = "Attribute"))
    public Object attributes;
}
