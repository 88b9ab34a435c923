/*
 * Builds an ILM attribute list holding one integer value attribute. It then checks that
 * Transformation.fromIlm returns a platform attribute list with the same name and the same
 * inheritance setting.
 */
package de.bellero.ilm.model.resourcemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.resourcemodel.defaultimplementation.DefaultResourceModelFactory;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The resource model read back from its ILM form.
 */
class TransformationTest
{
	@Test
	void anAttributeListKeepsItsNameAndInheritance()
	{
		ValueAttribute va = new ValueAttribute();
		va.name = "size";
		va.value = new Value();
		va.value.type = AdeptDataType.INTEGER;
		va.value.value = "3";
		AttributeList al = new AttributeList();
		al.name = "sizes";
		// The element type is given as the simple class name of the attributes the list holds.
		al.innerTypeClass = ValueAttribute.class.getSimpleName();
		// The inheritance value is the platform's own enum constant, so the same constant is
		// expected back on the result.
		al.inheritance = de.bellero.adept2.model.resourcemodel.AttributeList.ListInheritance.REPLACE;
		al.attributes = List.of(va);

		// fromIlm returns a general type, so the result is cast to the platform attribute list
		// before it is checked.
		de.bellero.adept2.model.resourcemodel.AttributeList<?> ret = (de.bellero.adept2.model.resourcemodel.AttributeList<?>)Transformation
				.fromIlm(new DefaultResourceModelFactory(null), al, null);

		assertEquals("sizes", ret.getName());
		assertEquals(de.bellero.adept2.model.resourcemodel.AttributeList.ListInheritance.REPLACE, ret.getInheritance());
	}
}
