/*
 * Writes and reads two types with XStream in a fixed node layout. For a DefaultSessionFactory,
 * marshal pulls the private fields securityToken and publicKey by reflection and writes each as a
 * child node through the inherited reflection marshalling. unmarshal reads the first child back as
 * a SignedSecurityToken and builds a new factory from it. A UUID is written as its two 64-bit
 * halves in nested leastSigBits and mostSigBits nodes under a custom serialization attribute, and
 * it is read back in that same order. unmarshal picks its branch from the required type.
 */
package de.bellero.adept2.base.communication.serialisation;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.AbstractReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultSessionFactory;
import de.bellero.adept2.util.LoggerTools;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converter for {@link UUID} and {@link DefaultSessionFactory}.
 * A {@link UUID} is written in the custom serialisation format with its least and most
 * significant bits, for a {@link DefaultSessionFactory} the security token and the public key
 * are written.
 */
public class AFConverter extends AbstractReflectionConverter {

	private final Logger logger = LoggerTools.getLogger(this);
		
	/** The name of the field holding the signed security token */
	private static final String SECURITY_TOKEN = "securityToken";
	
	/** The name of the field holding the public key */
	private static final String PUBLIC_KEY = "publicKey";
	
	

	public AFConverter(Mapper mapper, ReflectionProvider reflectionProvider) {
		super(mapper, reflectionProvider);		
	}

	

	/* (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.reflection.AbstractReflectionConverter#canConvert(java.lang.Class)
	 */
	@Override
	public boolean canConvert(Class type) {
		// Matches only these exact classes, so subclasses of either are not accepted.
		if (type.equals(DefaultSessionFactory.class) || type.equals(UUID.class)) {
			return true;
		}		
		return false;
	}

	

	/* (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.reflection.AbstractReflectionConverter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
	 */
	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		if (source instanceof DefaultSessionFactory) {
			String msg = String.format("Marshal object %s of type %s.", source, source.getClass());
			logger.info(msg);
			DefaultSessionFactory sf = (DefaultSessionFactory) source;
			
			try {
				// The field names are looked up on DefaultSessionFactory itself, so renaming those
				// fields makes marshalling fail at run time. Every reflection failure in this
				// block is logged and rethrown as an Error.
				Field securityTokenField = DefaultSessionFactory.class.getDeclaredField(SECURITY_TOKEN);
				securityTokenField.setAccessible(true);
				writer.startNode(SECURITY_TOKEN);
				{
					super.marshal(securityTokenField.get(sf), writer, context);
				}
				writer.endNode();
				
				Field publicKeyField = DefaultSessionFactory.class.getDeclaredField(PUBLIC_KEY);
				publicKeyField.setAccessible(true);
				writer.startNode(PUBLIC_KEY);
				{
					super.marshal(publicKeyField.get(sf), writer, context);
				}
				writer.endNode();				
			} catch (SecurityException se) {
				msg = String.format("A SecurityException occurred while trying to access the private fields of %s [%s] with reflection.", source, source.getClass()); 
				logger.log(Level.SEVERE, msg, se);
				throw new Error(msg, se);
			} catch (NoSuchFieldException nsfe) {
				msg = String.format("A NoSuchFieldException occurred while trying to access the private fields of %s [%s] with reflection.", source, source.getClass()); 
				logger.log(Level.SEVERE, msg, nsfe);				
				throw new Error(msg, nsfe);
			} catch (IllegalArgumentException iae) {
				msg = String.format("An IllegalArgumentException occurred while trying to access the private fields of %s [%s] with reflection.", source, source.getClass()); 
				logger.log(Level.SEVERE, msg, iae);				
				throw new Error(msg, iae);
			} catch (IllegalAccessException iae) {
				msg = String.format("An IllegalAccessException occurred while trying to access the private fields of %s [%s] with reflection.", source, source.getClass()); 
				logger.log(Level.SEVERE, msg, iae);
				throw new Error(msg, iae);
			}
		} else if (source instanceof UUID) {
			String msg = String.format("Marshal object %s of type %s.", source, source.getClass());
			logger.info(msg);
			UUID uuid = (UUID) source;
			
			// The attribute is added before the first child node is started, since it belongs to
			// the element that is currently open, here the UUID's own element.
			writer.addAttribute("serialization", "custom");
			
			writer.startNode(source.getClass().getName());
			{
				writer.startNode("default");
				{
					writer.startNode("leastSigBits");
					{
						// The halves are signed longs printed in decimal; for example, least
						// significant bits that are all ones are written as "-1".
						writer.setValue(Long.toString(uuid.getLeastSignificantBits()));
					}
					writer.endNode();
					
					writer.startNode("mostSigBits");
					{
						writer.setValue(Long.toString(uuid.getMostSignificantBits()));
					}
					writer.endNode();
				}	
				writer.endNode();
			}			
			writer.endNode();
		} else {
			// Any other type is handed to the superclass reflection marshaller unchanged.
			String msg = String.format("Delegating marshalling of object %s with type %s to super class.", source, source.getClass());
			logger.fine(msg);
			super.marshal(source, writer, context);
		}

	}



	/* (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
	 */
	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		DefaultSessionFactory sessionFactory;
		SignedSecurityToken securityToken;
		UUID uuid;
		long mostSignificantBit;
		long leastSignificantBit;

		// The branch is chosen by the required type, not by node names, so the child nodes are
		// read purely by position and must appear in the order marshal writes them.
		Class<?> clazz = context.getRequiredType();

		String msg = String.format("Unmarshal %s", clazz);
		logger.info(msg);

		if (DefaultSessionFactory.class.equals(clazz)) {
			// Only the first child, the security token node, is read, and the factory is then
			// built with null as its second argument.
			reader.moveDown();
			{
				securityToken = (SignedSecurityToken) context.convertAnother(null, SignedSecurityToken.class);
			}
			reader.moveUp();

			sessionFactory = new DefaultSessionFactory(securityToken, null);

			return sessionFactory;

		} else if (UUID.class.equals(clazz)) {
			reader.moveDown(); // enter 'java.util.UUID'
			{
				reader.moveDown(); // enter 'default'
				{
					// leastSigBits is read before mostSigBits to match marshal's order;
					// Long.parseLong throws NumberFormatException on any text that is not a
					// decimal long.
					reader.moveDown(); // enter 'leastSigBits'
					{
						leastSignificantBit = Long.parseLong(reader.getValue());
					}
					reader.moveUp();

					reader.moveDown(); // enter 'mostSigBits'
					{
						mostSignificantBit = Long.parseLong(reader.getValue());
					}
					reader.moveUp();
				}
				reader.moveUp();
			}
			reader.moveUp();

			// The UUID constructor takes the most significant half first, the reverse of the
			// reading order above.
			uuid = new UUID(mostSignificantBit, leastSignificantBit);

			return uuid;
		} else {		
			// Any other required type yields null after a warning instead of an exception.
			msg = String.format("Unable to unmarshal %s", clazz);
			logger.warning(msg);
			return null;
		}
	}
}
