/*
 * Decodes the stored string into class bytes and defines them as a class in a fresh loader. It
 * then invokes the class's public constructor taking a Map, passing the process variables to the
 * new evaluator. Every failure along this path ends as an IllegalStateException.
 */
package de.bellero.adept2.extensions.xorsupport.core.runtime;

import de.bellero.adept2.extensions.xorsupport.core.codegen.PredicateEvaluator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.PropertyConstants;
import de.bellero.adept2.extensions.xorsupport.util.ByteArrayEncoder;
import de.bellero.adept2.extensions.xorsupport.util.InputStreamClassLoader;
import de.bellero.adept2.model.common.Configuration;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * Creates evaluators from the class that the decision wizard generated and stored, encoded, in
 * the configuration under {@link PropertyConstants#DECISION_BYTECODE}. The class extends
 * BytecodePredicateEvaluator and has its constructor taking the variable map.
 */
public class BytecodePredicateEvaluatorFactory implements PredicateEvaluatorFactory
{
	@Override
	public PredicateEvaluator createEvaluator( Configuration config_, Map<String, Object> variables_ )
	{
		String encoded = config_.getString( PropertyConstants.DECISION_BYTECODE );
		if( encoded == null )
		{
			throw new IllegalStateException( "The decision activity has no generated decision code." );
		}
		try
		{
			byte[] classData = ByteArrayEncoder.decodeString( encoded );
			// A new loader per evaluator, since each loader can define the generated class only once.
			Class<?> evaluatorClass = new InputStreamClassLoader().loadClassFromByteArray( classData );
			// getConstructor finds only a public constructor whose single parameter type is
			// exactly Map.
			Constructor<?> constructor = evaluatorClass.getConstructor( Map.class );
			// If the loaded class is not a PredicateEvaluator, this cast throws
			// ClassCastException, which is caught below.
			return (PredicateEvaluator) constructor.newInstance( variables_ );
		}
		catch( IOException | ReflectiveOperationException | LinkageError | ClassCastException ex )
		{
			// LinkageError covers malformed or unresolvable class bytes, and
			// ReflectiveOperationException covers a missing constructor and exceptions thrown by
			// the constructor; the original is kept as cause.
			throw new IllegalStateException( "The generated decision code could not be loaded.", ex );
		}
	}
}
