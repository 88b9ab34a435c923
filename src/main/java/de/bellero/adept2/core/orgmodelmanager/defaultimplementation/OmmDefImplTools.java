/*
 * Static helpers that translate org-model types into SQL and JDBC terms and hash passwords for the
 * default org-model manager. DataType values map either to java.sql.Types codes or, through the
 * ExtendedConnection, to column type names for CREATE TABLE, and CmpOperator values map to SQL
 * operator symbols. formatAsSqlCondition combines these steps: it checks the operator against the
 * value's data type, picks the operator symbol and JDBC type code, lets the connection format the
 * value, and builds either an attribute-operator-value condition or an IS NULL test. Name helpers
 * derive N:M column names and recursive relation table names, and hashPassword produces a hex
 * digest. No state is shared apart from the logger.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.SecurityTools;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Types;
import java.util.logging.Logger;

/**
 * Package-visible collection of static tool functions for the default implementation of the ORGModelManager.
 *
 */
class OmmDefImplTools
{
    /**
     * Logger.
     */
    protected static final Logger logger = LoggerTools.getLogger(OmmDefImplTools.class);

    
    /**
     * Maps an {@link DataType} value to a type code in {@link java.sql.Types}.
     *
     * @param dataType
     *            the DataType which is to be mapped to its corresponding type code in {@link java.sql.Types}
     * @return the corresponding type code in {@link java.sql.Types}
     */
    static int dataTypeToJdbcTypeCode(DataType dataType)
    {
        // Checked explicitly because a switch on a null enum would throw a plain
        // NullPointerException instead of this NullArgumentException.
        if (dataType == null)
        {
            throw new NullArgumentException("The parameter 'dataType' must not be null!");
        }

        switch (dataType)
        {
            // NULL maps to Types.NULL here, whereas dataTypeToSqlType rejects it with an
            // IllegalArgumentException because no column can be declared with that type.
            case NULL:
                return Types.NULL;

            case INTEGER:
                return Types.BIGINT;

            case FLOAT:
                return Types.DOUBLE;

            case STRING:
                return Types.VARCHAR;

            case TIMESTAMP:
                return Types.TIMESTAMP;

            // Reached only if DataType gains a constant not listed above; the AssertionError is
            // thrown explicitly, so it occurs whether or not assertions are enabled.
            default:
            {
                String msg = new StringBuilder("Unknown data type '").append(dataType)
                        .append("' encountered! Add missing types here!")
                        .toString();
                throw new AssertionError(msg);
            }
        }
    }


    /**
     * Returns a String denoting the corresponding SQL database type for the DataType (and SizeHint) contained in the
     * given {@link AttributeMetaData.MetaDataElement}.
     * If the defined DataType can't be mapped to an SQL type, an IllegalArgumentException is thrown.
     *
     * @param mde
     *            the {@link AttributeMetaData.MetaDataElement} which contains the information
     * @param con
     *            the {@link ExtendedConnection} object
     * @return the name of the corresponding DBType as a String; a value appropriate for an SQL CREATE TABLE statement
     * @throws IllegalArgumentException
     *             if DataType NULL is encountered
     * @throws AssertionError
     *             if an DataType value is encountered that doesn't get handled in the mapping code
     */
    static String dataTypeToSqlType(AttributeMetaData.MetaDataElement mde, ExtendedConnection con)
        throws IllegalArgumentException, AssertionError
    {
        // Delegates after checking mde, so both overloads share one mapping and raise the same
        // exceptions.
        ArgChecks.notNull(mde, "mde");

        return dataTypeToSqlType(mde.getDataType(), mde.getSizeHint(), con);
    }


    /**
     * Returns a String denoting the corresponding SQL database type for the given {@link DataType} and SizeHint.
     * If the defined DataType can't be mapped to an SQL type, an IllegalArgumentException is thrown.
     *
     * @param dataType
     *            the DataType which is to be mapped to its corresponding type code in {@link java.sql.Types}
     * @param sizeHint
     *            the desired size of a value of this DataType. Meaningful for {@link DataType#STRING}
     * @param con
     *            the {@link ExtendedConnection} object
     * @return the name of the corresponding DBType as a String; a value appropriate for an SQL CREATE TABLE statement
     * @throws IllegalArgumentException
     *             if DataType NULL is encountered
     * @throws AssertionError
     *             if an DataType value is encountered that doesn't get handled in the mapping code
     */
    static String dataTypeToSqlType(DataType dataType, int sizeHint, ExtendedConnection con)
        throws IllegalArgumentException, AssertionError
    {
        if (dataType == null)
        {
            throw new NullArgumentException("The parameter 'dataType' must not be null!");
        }

        switch (dataType)
        {
            case NULL:
                throw new IllegalArgumentException("The DataType NULL can't be mapped to an SQL type!");

            case INTEGER:
                // The connection supplies the database-specific type name for each JDBC code, so
                // the resulting text depends on the database behind con.
                return con.getCorrespondingDBType(Types.BIGINT);

            case FLOAT:
                return con.getCorrespondingDBType(Types.DOUBLE);

            // Only STRING forwards sizeHint, so the connection can produce a sized character type;
            // every other type ignores the hint.
            case STRING:
                return con.getCorrespondingDBType(Types.VARCHAR, sizeHint);

            case TIMESTAMP:
                return con.getCorrespondingDBType(Types.TIMESTAMP);

            default:
            {
                String msg = new StringBuilder("Unknown data type '").append(dataType)
                        .append("' encountered! Add missing types here!")
                        .toString();
                throw new AssertionError(msg);
            }
        }
    }


    /**
     * Maps a {@link CmpOperator} value to a String representing the corresponding SQL comparison operator.
     *
     * @param op
     *            the CmpOperator whose corresponding SQL symbol is returned
     * @return the corresponding symbol as String
     * @throws AssertionError
     *             if a CmpOperator is encountered that is not handled in the mapping code
     */
    static String cmpOperatorToSqlSymbol(CmpOperator op)
        throws AssertionError
    {
        // There is no null check here, so a null op makes this switch throw NullPointerException.
        switch (op)
        {
            // The case-insensitive variants share the symbol of their case-sensitive counterpart;
            // the case folding itself is added by formatAsSqlCondition through UPPER and an
            // upper-cased value.
            case EQUAL_IGNORECASE:
            case EQUAL:
                return "=";

            case NOT_EQUAL_IGNORECASE:
            case NOT_EQUAL:
                return "<>";

            case GREATER_THAN:
                return ">";

            case GREATER_THAN_OR_EQUAL:
                return ">=";

            case LESS_THAN:
                return "<";

            case LESS_THAN_OR_EQUAL:
                return "<=";

            case LIKE_IGNORECASE:
            case LIKE:
                return "LIKE";

            case NOT_LIKE_IGNORECASE:
            case NOT_LIKE:
                return "NOT LIKE";

            default:
            {
                String msg = new StringBuilder("Unknown comparison operator '").append(op)
                        .append("' encountered! Add missing operators here!")
                        .toString();
                throw new AssertionError(msg);
            }
        }
    }


    /**
     * Formats the provided attribute, {@link CmpOperator} and value as SQL condition. The value is formatted by the
     * given connection.
     *
     * @param con
     *            the ExtendedConnection whose capabilities and settings are considered
     * @param attribute
     *            the name of the attribute or column in the database corresponding to the attribute
     * @param cmpOperator
     *            the CmpOperator which is to be used for the comparison of the attribute and value
     * @param value
     *            the object that represents the value which is to be compared with
     * @return the correctly formatted SQL condition for the attribute
     * @throws IllegalArgumentException
     *             if the given CmpOperator can't compare value
     * @throws AssertionError
     *             if a CmpOperator is encountered that is not handled in the mapping code
     */
    static String formatAsSqlCondition(ExtendedConnection con, String attribute, CmpOperator cmpOperator, Object value)
        throws IllegalArgumentException, AssertionError
    {
        // The data type is derived from the value itself, so this check also runs for null values
        // and decides which operators may reach the IS NULL branch below.
        if (!cmpOperator.canCompare(DataType.getDataTypeForObject(value)))
        {
            throw new IllegalArgumentException("The CmpOperator and value object don't work together!");
        }

        String ret = null;
        if (value == null)
        {
            // SQL comparisons with NULL never evaluate to true, so equality and inequality against
            // null become IS NULL and IS NOT NULL tests; for attribute status with EQUAL the
            // result is "status IS NULL".
            if (CmpOperator.EQUAL == cmpOperator)
            {
                ret = "%s IS NULL";
            }
            else if (CmpOperator.NOT_EQUAL == cmpOperator)
            {
                ret = "%s IS NOT NULL";
            }
            else
            {
                // Reached only if canCompare accepts a null value for an operator other than EQUAL
                // or NOT_EQUAL.
                String msg = "Encountered an unexpected comparison operator that is apparently able to deal with null!";
                throw new IllegalStateException(msg);
            }

            ret = String.format(ret, attribute);
        }
        else
        {
            String cmpOperatorSymbol = OmmDefImplTools.cmpOperatorToSqlSymbol(cmpOperator);
            // The type code is taken from the value before any case folding below, so the
            // connection formats the value according to its original data type.
            int typeCode = OmmDefImplTools.dataTypeToJdbcTypeCode(DataType.getDataTypeForObject(value));
            if (CmpOperator.EQUAL_IGNORECASE == cmpOperator
                    || CmpOperator.NOT_EQUAL_IGNORECASE == cmpOperator
                    || CmpOperator.LIKE_IGNORECASE == cmpOperator
                    || CmpOperator.NOT_LIKE_IGNORECASE == cmpOperator)
            {
                // For the four ignore-case operators the value is upper-cased by the connection,
                // and the column is wrapped in UPPER further down, so both sides are compared in
                // upper case; for example, attribute name, EQUAL_IGNORECASE and value Smith give
                // UPPER(name) = followed by the connection's formatting of the upper-cased text.
                value = con.toUpperCase(value.toString());
            }
            // Formatting is left to the connection, which turns the value into the literal text
            // that is placed in the condition.
            String preparedValue = con.formatValue(value, typeCode);

            if (CmpOperator.EQUAL_IGNORECASE == cmpOperator
                    || CmpOperator.NOT_EQUAL_IGNORECASE == cmpOperator
                    || CmpOperator.LIKE_IGNORECASE == cmpOperator
                    || CmpOperator.NOT_LIKE_IGNORECASE == cmpOperator)
            {
                ret = "UPPER(%s) %s %s";
            }
            else
            {
                ret = "%s %s %s";
            }
            // The attribute is inserted exactly as given, so callers must pass a column name or
            // expression that is already valid SQL.
            ret = String.format(ret, attribute, cmpOperatorSymbol, preparedValue);
        }

        return ret;
    }


    /**
     * Returns the name of the column for an entity type that is used in N:M relations.
     *
     * @param entType
     *            the EntityType for which the corresponding column name is returned.
     * @return the name of the corresponding column in a N:M relation table
     */
    static String getColumnNameInNMRelation(EntityType entType)
    {
        // The first three characters of the table name are dropped and the fourth is lower-cased,
        // so a table name ABCUnit would give unitId; a name shorter than four characters makes
        // charAt(3) throw StringIndexOutOfBoundsException.
        String etString = SQLTableNames.getTableNameFor(entType);
        // return the entity type string with lower case first letter + "Id"
        return Character.toLowerCase(etString.charAt(3)) + etString.substring(4) + "Id";
    }


    /**
     * Returns the name of the recursive "relation table" for the given RelationType and relation direction.
     *
     * @param relType
     *            the RelationType for which the table name shall be returned
     * @param leftToRight
     *            the indicator whether the table shall be used to find the right elements relative to some left one
     * @return the name of the recursive relation table
     */
    static String getRecTableName(RelationType relType, boolean leftToRight)
    {
        // Cutting the relation type name to 20 characters keeps the result at most 6 + 20 + 4 = 30
        // characters; a 25-character name, for example, keeps only its first 20.
        String relTypeString = relType.toString();
        // keep the String short to create valid table names (no length > 30)
        if (relTypeString.length() > 20)
        {
            relTypeString = relTypeString.substring(0, 20);
        }

        // The direction flag only selects the suffix, which gives each relation type two separate
        // tables, one ending in _ltr and one in _rtl.
        if (leftToRight)
        {
            return new StringBuilder("OMMRT_").append(relTypeString)
                    .append("_ltr")
                    .toString();
        }
        else
        {
            return new StringBuilder("OMMRT_").append(relTypeString)
                    .append("_rtl")
                    .toString();
        }
    }


    /**
     * Calculates a salted one way hash of the given normal text password based on the given hashing algorithm and
     * returns the hash in lower-case hexadecimal representation.
     *
     * @param password
     *            the password which is to be hashed
     * @param algorithm
     *            the hashing algorithm to be used
     * @return the hash in hexadecimal representation as a String
     * @throws IllegalArgumentException
     *             if the hashing algorithm is not supported
     * @throws NullArgumentException
     *             if any argument is null
     */
    static String hashPassword(String password, DefaultOrgModelManager.HashAlg algorithm)
        throws IllegalArgumentException
    {
        // Both arguments are checked before the try block, so null input always raises an
        // exception instead of reaching the fallback return below.
        ArgChecks.notNull(password, "password");
        ArgChecks.notNull(algorithm, "algorithm");
     
        // use password itself as default return, in case some operation fails for any reason,
        // should avoid as many exceptions as possible though
        String ret = password;
        try
        {
        	MessageDigest md;
        	byte[] salt;
        	// Each supported algorithm selects its own salt length and digest; a HashAlg constant
        	// without a case here falls into the default branch.
        	switch (algorithm) {
	        	case ALG_SHA1: {
	                // a salt, to avoid Rainbow tables (32 bit)
	                salt = new byte[] { 0, 0, 0, 0 };
	                // get Message Digest of the used algorithm
	                md = SecurityTools.getSHA1MessageDigest();
	                break;
	        	}
	        	case ALG_SHA512: {
	                // a salt, to avoid Rainbow tables (80 bit)
	                salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	                // get Message Digest of the used algorithm
	                md = SecurityTools.getSHA512MessageDigest();
	                break;
	        	}
	        	default: {
	        		String msg = "Hashing algorithm '%s' (%s) not supported.";
	        		msg = String.format(msg, algorithm.getAlgName(), algorithm.name());
	        		// This exception is thrown inside the try block but matches neither catch
	        		// clause, so an unsupported algorithm propagates to the caller instead of
	        		// leading to a returned password.
	        		throw new IllegalArgumentException(msg);
	        	}
        	}

            // Java's UTF-16 charset writes a byte-order mark followed by big-endian code units,
            // and the salt is fed in after the password; changing the charset or this order
            // changes every resulting hash.
            md.update(password.getBytes("UTF-16"));
            md.update(salt);

            // get hash
            byte[] pwhash = md.digest();

            StringBuilder pwhashhex = new StringBuilder();
            // Each byte becomes exactly two hex digits, so SHA-1 yields 40 characters and SHA-512
            // yields 128; for example, byte -1 gives ff, and byte 10 gives a, which is padded to
            // 0a.
            for (byte b : pwhash)
            {
                // the 0xff-mask converts the signed byte to a value of [0; 255] which can
                // then be formatted properly
                String hex = Integer.toHexString(b & 0xff);
                // add a leading 0 if the value is below 16 (only one hex digit)
                if (hex.length() == 1)
                {
                    pwhashhex.append("0");
                }
                pwhashhex.append(hex);
            }
            ret = pwhashhex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
        	// Both failure cases are only logged, and the method then returns ret, which still
        	// holds its initial value.
        	String msg = "The MessageDigest algorithm '%s' is not supported! Returning unhashed password.";
        	logger.severe(String.format(msg, algorithm.getAlgName()));
        }
        catch (UnsupportedEncodingException e)
        {
        	String msg = "The encoding UTF-16 is not supported! Returning unhashed password.";
        	logger.severe(msg);
        }
        return ret;
    }
}
