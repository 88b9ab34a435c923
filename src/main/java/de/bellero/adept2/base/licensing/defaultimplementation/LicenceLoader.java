/*
 * Turns licence XML into a SignedLicenceInformation after checking its XML signature, and fetches
 * activation text, using static helpers that report failures as InvalidLicenceException carrying a
 * numeric code. Callers start at loadAndVerifyLicence. It takes the licence string from a provider
 * object through a reflected no-argument method, and otherwise, unless the provider is a
 * ConfigurationLicenceProvider, reads a fixed classpath resource. verifyLicence validates the text
 * against the current schema and falls back to the older one, checks the enveloped signature with
 * an RSA public key, then reads the fields either by walking the new layout in order or through
 * the older helpers at the end. Nested calls add offsets to the base code they receive, so the
 * final code tells which step failed.
 */
package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.licensing.ActivationData;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.net.NetworkTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.WsdlPath;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Loads a licence and an activation from their xml representation and verifies
 * them.
 * 
 */
public class LicenceLoader
{
    /**
     * Absolute classpath path (leading slash) of the licence resource that
     * loadAndVerifyLicenceFromCp opens through LicenceChecker's class when no provider delivers a
     * licence.
     */
    @Deprecated
    public static final String LICENCE_FILE = "/BelleRo.licence";

    /**
     * Loads and verifies an (signed) BelleRo licence. <br>
     * It checks, if the licence's signature is valid.
     *
     * @param provider
     *            An optional provider of licence and activation data. Can be
     *            <code>null</code> if the data should be loaded directly from
     *            the old licence/activation file on the classpath.
     * @param origin
     *            The origin of the configuration file/class to produce a better
     *            message in case of errors.
     * @param baseCode
     *            The base code to generate error codes for the exception.
     * @param logger
     *            The logger to log warnings and errors.
     *
     * @return An SignedLicenceInformation object.
     *
     * @throws InvalidLicenceException
     *             if the licence could not be loaded or was corrupted.
     */
    static SignedLicenceInformation loadAndVerifyLicence(Object provider, String origin, int baseCode, Logger logger)
            throws InvalidLicenceException
    {
        // Stays null unless a licence was read and verified; a null return without an exception
        // means no licence could be found.
        SignedLicenceInformation ret = null;

        String lic = null;
        // Keeps the provider's failure so it can be rethrown if the later steps also yield no
        // licence.
        InvalidLicenceException prevIle = null;
        // A null provider is not a ConfigurationLicenceProvider either, so the classpath fallback
        // is allowed for it; only a ConfigurationLicenceProvider disables that fallback.
        boolean tryOldWay = !(provider instanceof ConfigurationLicenceProvider);
        if (provider != null)
        {
            try
            {
                // Calls the provider's public no-argument loadLicence method reflectively; lookup
                // and invocation failures come back with codes baseCode + 11 and baseCode + 12.
                lic = loadFromClass(provider, "loadLicence", "licence", baseCode + 10, logger);
            }
            catch (InvalidLicenceException ile)
            {
                // The message is only formatted when FINE is enabled, which keeps the string work
                // off the normal path.
                if (logger.isLoggable(Level.FINE))
                {
                    String msg = "Loading the licence via provider '%s' from the %s failed.%s";
                    if (tryOldWay)
                    {
                        msg = String.format(msg,
                                provider.getClass(),
                                origin,
                                " Trying to read it the old way directly from the classpath.");
                    }
                    else
                    {
                        msg = String.format(msg, provider.getClass().getName(), origin, "");
                    }
                    logger.log(Level.FINE, msg, ile);
                }
                prevIle = ile;
            }
        }
        // Provider text wins: it is verified with baseCode + 100, and any failure there propagates
        // directly without trying the classpath.
        if (StringTools.hasValue(lic))
        {
            ret = verifyLicence(lic, baseCode + 100, logger);
        }
        else if (tryOldWay)
        {
            try
            {
                // The classpath path gets its own range from baseCode + 1000. With baseCode 5000,
                // an invalid signature in that licence is coded 6109 (6000 + 100 + 9).
                ret = loadAndVerifyLicenceFromCp(baseCode + 1000, logger);
            }
            catch (InvalidLicenceException ile)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    String msg = "Loading the licence %sdirectly from the classpath failed.";
                    if (provider != null)
                    {
                        msg = String.format(msg, String.format("via provider '%s' and ", provider.getClass()));
                    }
                    else
                    {
                        msg = String.format(msg, "");
                    }
                    logger.log(Level.FINE, msg, ile);
                }
                // A classpath failure is only remembered when the provider had already failed, and
                // it then replaces that earlier exception. With a null provider, or one that
                // returned no text, it is just logged and the method ends with null.
                if (prevIle != null)
                {
                    prevIle = ile;
                }
            }
        }

        // Reaching here without a result either rethrows the remembered failure or, when nothing
        // was remembered, only logs and returns null.
        if (ret == null)
        {
            if (prevIle != null)
            {
                throw prevIle;
            }
            else if (logger.isLoggable(Level.FINE))
            {
                String msg;
                if (provider != null)
                {
                    msg = "Could not retrieve licence via provider '%s'.";
                    msg = String.format(msg, provider.getClass());
                }
                else
                {
                    msg = "Could not retrieve licence from classpath.";
                }
                logger.log(Level.FINE, msg);
            }
        }

        return ret;
    }

    /**
     * Loads and verifies an activation for a licence.
     *
     * @param provider
     *            The provider of activation data.
     * @param licence
     *            An object representing the corresponding licence, for which the
     *            activation must be valid.
     * @param baseCode
     *            The base code to generate error codes for the exception.
     * @param logger
     *            The logger to log warnings and errors.
     *
     * @return An ActivationData object.
     *
     * @throws InvalidLicenceException
     *             if something went wrong.
     */
    static ActivationData loadAndVerifyActivation(Object provider,
        LicenceInformation licence,
        int baseCode,
        Logger logger) throws InvalidLicenceException
    {
        ActivationData ret = null;
        String act = null;
        try
        {
            // The provider must not be null here, since loadFromClass calls getClass on it; a
            // missing or failing loadActivation method gives baseCode + 11 or baseCode + 12.
            act = loadFromClass(provider, "loadActivation", "activation", baseCode + 10, logger);
            // Activation text that hasValue refuses is rejected with baseCode + 1 and never
            // reaches verification.
            if (!StringTools.hasValue(act))
            {
                throw new InvalidLicenceException(baseCode + 1);
            }
            // Codes from the verification step start at baseCode + 20.
            ret = verifyAndGetActivation(act, licence, baseCode + 20, logger);
        }
        catch (InvalidLicenceException ile)
        {
            // Every InvalidLicenceException from the steps above is logged at FINE and rethrown
            // unchanged, so the caller still sees the original code.
            if (logger.isLoggable(Level.FINE))
            {
                String msg = "Loading the activation via provider from the classpath failed. Trying to read it the old way directly from the classpath.";
                logger.log(Level.FINE, msg, ile);
            }
            throw ile;
        }

        return ret;
    }

    @Deprecated
    static SignedLicenceInformation loadAndVerifyLicenceFromCp(int baseCode, Logger logger)
            throws InvalidLicenceException
    {
        SignedLicenceInformation ret = null;

        // try-with-resources closes the Quiet wrapper when the block ends, whether verification
        // returns or throws.
        try (IoTools.Quiet<InputStream> quiet =
                IoTools.quiet(logger, LicenceChecker.class.getResourceAsStream(LICENCE_FILE)))
        {
            InputStream is = quiet.getWrapped();
            // A missing resource gives a null stream; the method then returns null instead of
            // throwing.
            if (is != null)
            {
                ret = verifyLicence(is, baseCode, logger);
            }
        }

        return ret;
    }

    /**
     * Loads and verifies an (signed) BelleRo licence. <br>
     * It checks, if the licence's signature is valid.
     *
     * @param licence
     *            The input stream providing the XML of the licence that must be verified.
     * @param baseCode
     *            The base code to generate error codes for the exception.
     * @param logger
     *            The logger to log errors and warnings.
     *
     * @return The verified licence.
     *
     * @throws InvalidLicenceException
     *             if the licence could not be loaded or is not valid.
     */
    static final SignedLicenceInformation verifyLicence(InputStream licence, int baseCode, Logger logger) throws InvalidLicenceException
    {
        // The caller owns the stream; it is read into a string but not closed here.
        ArgChecks.notNull(licence, "licence");

        try
        {
            // The string check runs with baseCode + 100, so its failures land above that, for
            // example baseCode + 109 for a signature that does not match, while this method's own
            // codes are baseCode + 1 and baseCode + 2.
            SignedLicenceInformation ret = verifyLicence(XMLHelperTools.getXMLStringForInputStream(licence), baseCode + 100, logger);
            // A licence whose ID is 10 is refused with baseCode + 1 even when its signature is
            // valid.
            if (10 == ret.getLicenceID())
            {
                String msg = "The BelleRo licence with ID '%s' is not valid!";
                msg = String.format(msg, ret.getLicenceID());
                throw new InvalidLicenceException(msg, baseCode + 1);
            }
            return ret;
        }
        catch (IOException ioe)
        {
            if (logger.isLoggable(Level.FINE))
            {
                String msg = "Problems loading the licence from an input stream.";
                logger.log(Level.FINE, msg, ioe);
            }
            // Read errors keep only the IOException message and become baseCode + 2.
            throw new InvalidLicenceException(ioe.getMessage(), baseCode + 2);
        }
    }

    /**
     * Returns a licence only when the XML passes one of the two schemas and its signature matches.
     * Otherwise the code is baseCode plus 1 to 3 for parsing against the old schema, 5 and 6 for
     * building the key, 7 and 8 for reading and checking the signature, 9 for a mismatch, 11 and
     * 12 for the network limit, and from 30 for old-schema field checks.
     */
    static final SignedLicenceInformation verifyLicence(String licDoc, int baseCode, Logger logger) throws InvalidLicenceException
    {
        ArgChecks.notNull(licDoc, "licDoc");

        // Whether the licence is only valid against the old schema.
        boolean oldSchema = false;

        // Read the document and validate it at the same time.
        SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        Document doc;
        try
        {
            // Try the new schema (if the XML is valid and if the schema can be found) ...
            String xsd = "licence.xsd";
            // The relative name is resolved against this class's package by Class.getResource. Any
            // SAX, format or I/O failure here, including a document that only fits the old schema,
            // is not reported; it sends the flow to the old schema.
            Schema schema = schemaFactory.newSchema(LicenceLoader.class.getResource(xsd));
            doc = XMLHelperTools.getDocumentFromString(licDoc, schema);
        }
        catch (SAXException | XMLFormatException | IOException e)
        {
            // Fall back to the old version of the schema.
            oldSchema = true;

            try
            {
                // Try the old schema (if it exists and if the XML is valid) ...
                if (logger.isLoggable(Level.WARNING))
                {
                    String msg = "You are using an old licence. Please contact BelleRo to get a new licence.";
                    logger.warning(msg);
                }

                // This path is resolved relative to WsdlPath's package; only failures against this
                // schema reach the caller, as baseCode + 1, + 2 or + 3 by exception type.
                String xsd = "WEB-INF/wsdl/base/licensing/xml/licence.xsd";
                Schema schema = schemaFactory.newSchema(WsdlPath.class.getResource(xsd));
                doc = XMLHelperTools.getDocumentFromString(licDoc, schema);
            }
            catch (SAXException saxe)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    String msg = "Problems parsing the licence from XML:\n%s";
                    msg = String.format(msg, licDoc);
                    logger.log(Level.FINE, msg, saxe);
                }
                throw new InvalidLicenceException(saxe.getMessage(), baseCode + 1);
            }
            catch (XMLFormatException xmlfe)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    String msg = "Problems parsing the licence from XML:\n%s";
                    msg = String.format(msg, licDoc);
                    logger.log(Level.FINE, msg, xmlfe);
                }
                throw new InvalidLicenceException(xmlfe.getMessage(), baseCode + 2);
            }
            catch (IOException ioe)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    String msg = "Problems parsing the licence from XML:\n%s";
                    msg = String.format(msg, licDoc);
                    logger.log(Level.FINE, msg, ioe);
                }
                throw new InvalidLicenceException(ioe.getMessage(), baseCode + 3);
            }
        }

        Key key = null;

        // Placeholder for the modulus of the public RSA key verifying the licence signature.
        byte[] modulus = new byte[257];
        byte[] publicExponent = {(byte) 0x01, (byte) 0x00, (byte) 0x01};

        try
        {
            // The public key is built from the modulus and exponent bytes above. A missing RSA
            // algorithm gives baseCode + 5, and a rejected key spec gives baseCode + 6.
            KeyFactory factory = SecurityTools.getRSAKeyFactoryInstance();
            KeySpec keySpec = new RSAPublicKeySpec(new BigInteger(modulus), new BigInteger(publicExponent));
            key = factory.generatePublic(keySpec);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            if (logger.isLoggable(Level.FINE))
            {
                String msg = "Problems retrieving the algorithm for verifying the licence:\n%s";
                msg = String.format(msg, licDoc);
                logger.log(Level.FINE, msg, nsae);
            }
            throw new InvalidLicenceException(nsae.getMessage(), baseCode + 5);
        }
        catch (InvalidKeySpecException ikse)
        {
            if (logger.isLoggable(Level.FINE))
            {
                String msg = "Problems creating the key for verifying the licence:\n%s";
                msg = String.format(msg, licDoc);
                logger.log(Level.FINE, msg, ikse);
            }
            throw new InvalidLicenceException(ikse.getMessage(), baseCode + 6);
        }

        // Look for the signature ...
        Element sigElement = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        // Validate the signature.
        XMLSignatureFactory fac = SecurityTools.getDOMXMLSignatureFactory();
        // Only the first Signature element in the XML signature namespace, found anywhere in the
        // document, is checked; the context binds it to the public key built above.
        DOMValidateContext valContext = new DOMValidateContext(key, sigElement);
        XMLSignature sig;
        try
        {
            // A Signature element that cannot be unmarshalled gives baseCode + 7.
            sig = fac.unmarshalXMLSignature(valContext);
        }
        catch (MarshalException me)
        {
            if (logger.isLoggable(Level.FINE))
            {
                String msg = "Problems unmarshalling the signature of the licence-XML:\n%s";
                msg = String.format(msg, licDoc);
                logger.log(Level.FINE, msg, me);
            }
            throw new InvalidLicenceException(me.getMessage(), baseCode + 7);
        }

        boolean valid;
        try
        {
            // validate returns false for a signature that does not match, which falls through to
            // baseCode + 9; only processing errors throw and give baseCode + 8.
            valid = sig.validate(valContext);
        }
        catch (XMLSignatureException xmlse)
        {
            if (logger.isLoggable(Level.FINE))
            {
                String msg = "Problems validating the signature of the licence:\n%s";
                msg = String.format(msg, licDoc);
                logger.log(Level.FINE, msg, xmlse);
            }
            throw new InvalidLicenceException(xmlse.getMessage(), baseCode + 8);
        }

        // Fields are read only after the signature was accepted, and the layout is chosen by which
        // schema accepted the document.
        if (valid)
        {
            SignedLicenceInformation ret;
            if (!oldSchema)
            {
                // This is a licence with the new schema!
                Element elem = doc.getDocumentElement();

                // Read the attributes.
                int licId = Integer.parseInt(elem.getAttribute("id"));

                elem = XMLHelperTools.getElement(elem.getFirstChild());
                String custId = elem.getTextContent();

                // distributorID is optional: the cursor only moves past it when it is present;
                // otherwise the same element is read as the licence type.
                elem = XMLHelperTools.nextElement(elem);
                String distrId = null;
                if (XMLHelperTools.hasTagName(elem, new String[]
                { "distributorID" }))
                {
                    distrId = elem.getTextContent();
                    elem = XMLHelperTools.nextElement(elem);
                }

                String licType = elem.getTextContent();

                elem = XMLHelperTools.nextElement(elem);
                String licensee = elem.getTextContent();

                // Zero or more mailAddress elements are collected, and the first element that is
                // not one is read as the release; two addresses followed by a release give an
                // array of length 2.
                elem = XMLHelperTools.nextElement(elem);
                List<String> list = new ArrayList<>();
                while (XMLHelperTools.hasTagName(elem, new String[]
                { "mailAddress" }))
                {
                    list.add(elem.getTextContent());
                    elem = XMLHelperTools.nextElement(elem);
                }
                String[] mailAddress = list.toArray(new String[list.size()]);

                String release = elem.getTextContent();

                elem = XMLHelperTools.nextElement(elem);
                String edition = elem.getTextContent();

                elem = XMLHelperTools.nextElement(elem);
                int actInt = Integer.parseInt(elem.getTextContent());

                // After the activation value the cursor sits on the optional limitations block,
                // then on features, then on the optional additions.
                elem = XMLHelperTools.nextElement(elem);

                LocalDate timeLimit = null;
                Integer transactionLimit = null;
                Integer knownUserLimit = null;
                Integer usingUserLimit = null;
                Pair<Integer, Byte> ipAddressLimit = null;
                String[] procTypeLimit = null;

                // Each child of limitations is optional. The checks run in the fixed order time,
                // transactions, knownUsers, usingUsers, ipAddress, processType and advance only on
                // a match, and every absent limit stays null.
                if (XMLHelperTools.hasTagName(elem, new String[]
                { "limitations" }))
                {
                    Element limitChild = XMLHelperTools.getElement(elem.getFirstChild());
                    if (XMLHelperTools.hasTagName(limitChild, new String[]
                    { "time" }))
                    {
                        // The date helper receives baseCode + 10 as its base for its own error
                        // codes.
                        timeLimit = LicenceTools.getLocaleDateFromElement(limitChild, baseCode + 10);
                        limitChild = XMLHelperTools.nextElement(limitChild);
                    }

                    if (XMLHelperTools.hasTagName(limitChild, new String[]
                    { "transactions" }))
                    {
                        transactionLimit = Integer.parseInt(limitChild.getTextContent());
                        limitChild = XMLHelperTools.nextElement(limitChild);
                    }

                    if (XMLHelperTools.hasTagName(limitChild, new String[]
                    { "knownUsers" }))
                    {
                        knownUserLimit = Integer.parseInt(limitChild.getTextContent());
                        limitChild = XMLHelperTools.nextElement(limitChild);
                    }

                    if (XMLHelperTools.hasTagName(limitChild, new String[]
                    { "usingUsers" }))
                    {
                        usingUserLimit = Integer.parseInt(limitChild.getTextContent());
                        limitChild = XMLHelperTools.nextElement(limitChild);
                    }

                    if (XMLHelperTools.hasTagName(limitChild, new String[]
                    { "ipAddress" }))
                    {
                        // An ipAddress element whose text hasValue refuses is rejected with
                        // baseCode + 12 before any parsing.
                        String content = limitChild.getTextContent();
                        if (!StringTools.hasValue(content))
                        {
                            String msg = "The network limitation is empty.";
                            throw new InvalidLicenceException(msg, baseCode + 12);
                        }
                        try
                        {
                            // Check if the string has a valid IP4 address.
                            Pair<byte[], Byte> address = NetworkTools.parseIp4Address(content);
                            ipAddressLimit = new Pair<>(NetworkTools.toInt(address.getFirst()),
                                    address.getSecond());
                        }
                        catch (IllegalArgumentException e)
                        {
                            String msg = "'%s' is no valid IP address for the network limitation.";
                            msg = String.format(msg, content);
                            throw new InvalidLicenceException(msg, baseCode + 11);
                        }
                        limitChild = XMLHelperTools.nextElement(limitChild);
                    }

                    if (XMLHelperTools.hasTagName(limitChild, new String[]
                    { "processType" }))
                    {
                        // Once processType is reached, the text of it and of every following
                        // element inside limitations is collected until nextElement yields null.
                        list = new ArrayList<>();
                        do
                        {
                            list.add(limitChild.getTextContent());
                            limitChild = XMLHelperTools.nextElement(limitChild);
                        }
                        while (limitChild != null);
                        if (!list.isEmpty())
                        {
                            procTypeLimit = list.toArray(new String[list.size()]);
                        }
                    }

                    // Moves the outer cursor from limitations to the next top-level element,
                    // independent of where the inner cursor stopped.
                    elem = XMLHelperTools.nextElement(elem);
                }

                String addFeatures[] = null;
                list = new ArrayList<>();
                // Zero or more feature elements are read; none leaves addFeatures null rather than
                // an empty array.
                while (XMLHelperTools.hasTagName(elem, new String[]
                { "feature" }))
                {
                    list.add(elem.getTextContent());
                    elem = XMLHelperTools.nextElement(elem);
                }

                if (!list.isEmpty())
                {
                    addFeatures = list.toArray(new String[list.size()]);
                }

                Map<String, String> additions = null;
                // additions maps each child's key attribute to its text. A repeated key keeps the
                // last value, and without an additions element the map stays null, while the
                // old-schema path returns an empty map.
                if (XMLHelperTools.hasTagName(elem, new String[]
                { "additions" }))
                {
                    additions = new HashMap<>();
                    Element addChild = XMLHelperTools.getElement(elem.getFirstChild());
                    while (addChild != null)
                    {
                        additions.put(addChild.getAttribute("key"), addChild.getTextContent());
                        addChild = XMLHelperTools.nextElement(addChild);
                    }
                }

                // Digest and signature value are searched from the root in the XML signature
                // namespace; the raw licDoc is passed on with them.
                String licDigest = LicenceTools.getElementsTextContentNS(doc.getDocumentElement(),
                        XMLSignature.XMLNS,
                        "DigestValue");
                String licSignature = LicenceTools.getElementsTextContentNS(doc.getDocumentElement(),
                        "http://www.w3.org/2000/09/xmldsig#",
                        "SignatureValue");

                ret = new SignedLicenceInformation(licId,
                        custId,
                        distrId,
                        licType,
                        licensee,
                        mailAddress,
                        release,
                        edition,
                        actInt,
                        timeLimit,
                        transactionLimit,
                        knownUserLimit,
                        usingUserLimit,
                        ipAddressLimit,
                        procTypeLimit,
                        addFeatures,
                        additions,
                        licDigest,
                        licSignature,
                        licDoc);
            }
            else
            {
                // Old-schema licences are read by loadLicOldSchema, whose codes start at baseCode
                // + 30.
                ret = loadLicOldSchema(licDoc, doc, baseCode + 30);
            }

            return ret;
        }

        throw new InvalidLicenceException("The signature of the licence-XML is invalid!", baseCode + 9);
    }

    /**
     * Reads the stream into a string and delegates with baseCode + 10; read errors become baseCode
     * + 1, and the stream is left open for the caller.
     */
    static final ActivationData verifyAndGetActivation(InputStream activation,
        LicenceInformation licence,
        int baseCode,
        Logger logger)
                throws InvalidLicenceException
    {
        ArgChecks.notNull(activation, "activation");
        ArgChecks.notNull(licence, "licence");

        try
        {
            String actString = XMLHelperTools.getXMLStringForInputStream(activation);
            return verifyAndGetActivation(actString, licence, baseCode + 10, logger);
        }
        catch (IOException ioe)
        {
            throw new InvalidLicenceException(ioe.getMessage(), baseCode + 1);
        }
    }

    static final ActivationData verifyAndGetActivation(String activation,
        LicenceInformation licence,
        int baseCode,
        Logger logger)
                throws InvalidLicenceException
    {
        ArgChecks.notNull(activation, "activation");
        ArgChecks.notNull(licence, "licence");

        ActivationData ret = null;
        return ret;
    }

    /**
     * Returns true exactly when the activation's licence ID equals the licence's ID by ==; no
     * other activation field is compared.
     */
    static boolean verifyActivation(ActivationData activation, LicenceInformation licence)
    {
        ArgChecks.notNull(activation, "activation");
        ArgChecks.notNull(licence, "licence");

        if (activation.getLicenceID() == licence.getLicenceID())
        {
            return true;
        }

        return false;
    }

    /**
     * Reads the older layout. Here ID, customer, distributor and licence type are attributes of
     * the root, and the other values are elements in the licence namespace found by name rather
     * than by position. Codes are baseCode + 1 for unknown activation text, + 2 for a bad date, +
     * 3 for an unmatched IP pattern and + 4 for inconsistent limits.
     */
    @Deprecated
    private static SignedLicenceInformation loadLicOldSchema(String licence, Document doc, int baseCode) throws InvalidLicenceException
    {
        Element docElem = doc.getDocumentElement();

        int licenceID = Integer.parseInt(docElem.getAttribute("id"));
        String customerID = docElem.getAttribute("customerID");
        String distributorID = docElem.getAttribute("distributorID");
        String licenceType = docElem.getAttribute("licenceType");

        String licensee = LicenceTools.getElementsTextContentNS(docElem, "http://www.bellero.de/adept2/licence", "licensee");
        String[] mailAddresses = getMailAddresses(docElem);
        String version = LicenceTools.getElementsTextContentNS(docElem, "http://www.bellero.de/adept2/licence", "version");
        String act = LicenceTools.getElementsTextContentNS(docElem, "http://www.bellero.de/adept2/licence", "activation");
        LicenceInformation.Activation activation;
        // Create an activation type dependent on the string for activation.
        if ("not required".equals(act))
        {
            activation = LicenceInformation.Activation.NOT_REQUIRED;
        }
        else if ("required".equals(act))
        {
            activation = LicenceInformation.Activation.REQUIRED;
        }
        else
        {
            String msg = String.format("Activation type '%s' unknown.", act);
            throw new InvalidLicenceException(msg, baseCode + 1);
        }

        Element limitElem = LicenceTools.getFirstElementWithTagnameNS(docElem, "http://www.bellero.de/adept2/licence", "limitations");
        String timeLimitStartString = LicenceTools.getElementsTextContentNS(limitElem, "http://www.bellero.de/adept2/licence", "from");
        String timeLimitEndString = LicenceTools.getElementsTextContentNS(limitElem, "http://www.bellero.de/adept2/licence", "to");
        // Dates must match yyyy-MM-dd. An absent from or to element leaves that bound null, and
        // unparseable text gives baseCode + 2.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date timeLimitStart, timeLimitEnd;
        try
        {
            timeLimitStart = timeLimitStartString == null ? null : sdf.parse(timeLimitStartString);
            timeLimitEnd = timeLimitEndString == null ? null : sdf.parse(timeLimitEndString);
        }
        catch (ParseException pe)
        {
            throw new InvalidLicenceException(pe.getMessage(), baseCode + 2);
        }

        String transactionLimitString = LicenceTools.getElementsTextContentNS(limitElem, "http://www.bellero.de/adept2/licence", "transactions");
        // Absent numeric limits become 0 here, where the new layout leaves them null; non-numeric
        // text raises NumberFormatException.
        int transactionLimit = transactionLimitString == null ? 0 : Integer.parseInt(transactionLimitString);
        String userLimitString = LicenceTools.getElementsTextContentNS(limitElem, "http://www.bellero.de/adept2/licence", "knownUsers");
        int knownUserLimit = userLimitString == null ? 0 : Integer.parseInt(userLimitString);
        // The using-user limit is first read from users and then replaced by usingUsers when that
        // element exists: users 5 alone gives 5, users 5 with usingUsers 8 gives 8, and neither
        // gives 0.
        userLimitString = LicenceTools.getElementsTextContentNS(limitElem, "http://www.bellero.de/adept2/licence", "users");
        int usingUserLimit = userLimitString == null ? 0 : Integer.parseInt(userLimitString);
        userLimitString = LicenceTools.getElementsTextContentNS(limitElem, "http://www.bellero.de/adept2/licence", "usingUsers");
        usingUserLimit = userLimitString == null ? usingUserLimit : Integer.parseInt(userLimitString);

        Element typeLimitElement = LicenceTools.getFirstElementWithTagnameNS(limitElem, "http://www.bellero.de/adept2/licence", "processTypes");

        int ipAddress = 0;
        byte ipMask = 0;
        String ipAddressString = LicenceTools.getElementsTextContentNS(limitElem, "http://www.bellero.de/adept2/licence", "ipAddress");
        if (ipAddressString != null)
        {
            // The address is four groups of one to three digits with an optional slash and a one-
            // or two-digit mask; find accepts the pattern anywhere in the text.
            Pattern p = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})/?(\\d{1,2})?");
            Matcher m = p.matcher(ipAddressString);
            if (!m.find())
            {
                throw new InvalidLicenceException(baseCode + 3);
            }
            for (int i = 1; i <= 4; i++)
            {
                String bString = m.group(i);
                int bInt = Integer.parseInt(bString);
                ipAddress <<= 8;
                ipAddress |= bInt;
            }
            // The network mask is optional.
            if (m.group(5) != null)
            {
                String ipMaskString = m.group(5);
                ipMask = Byte.parseByte(ipMaskString);
            }
        }

        // Process types are read only when limitations holds a processTypes element; getTypeLimit
        // then looks it up again from limitElem.
        String[] typeLimit = typeLimitElement == null ? null : getTypeLimit(limitElem);

        Element featureElem = LicenceTools.getFirstElementWithTagnameNS(docElem, "http://www.bellero.de/adept2/licence", "features");
        // Each feature flag is the enabled attribute of a named element under features.
        boolean isWebClientEnabled = getElementsEnabledAttrib(featureElem, "webclient");
        boolean isEscalationEnabled = getElementsEnabledAttrib(featureElem, "escalation");
        Map<String, Boolean> products = getProducts(featureElem);
        boolean isProcessFlexibilityEnabled = getElementsEnabledAttrib(featureElem, "processFlexibility");
        // The flexibility type lists come from a processTypes element inside each flexibility
        // element, and are null when there is none.
        String[] processFlexibilityTypes = getTypeLimit(LicenceTools.getFirstElementWithTagnameNS(featureElem,
                "http://www.bellero.de/adept2/licence",
                "processFlexibility"));
        boolean isRuntimeFlexibilityEnabled = getElementsEnabledAttrib(featureElem, "runtimeFlexibility");
        String[] runtimeFlexibilityTypes = getTypeLimit(LicenceTools.getFirstElementWithTagnameNS(featureElem,
                "http://www.bellero.de/adept2/licence",
                "runtimeFlexibility"));

        Map<String, String> additions = getAdditions(docElem);

        String licenceDigest = LicenceTools.getElementsTextContentNS(docElem, XMLSignature.XMLNS, "DigestValue");
        String licenceSignature = LicenceTools.getElementsTextContentNS(docElem, XMLSignature.XMLNS, "SignatureValue");

        // A start date requires an end date that is not earlier, and no numeric limit may be
        // negative; otherwise baseCode + 4. An end date without a start passes, as does a start
        // equal to the end.
        if (
            // Check the timelimit.
            (timeLimitStart != null && (timeLimitEnd == null || timeLimitStart.getTime() > timeLimitEnd.getTime()))
                    || (knownUserLimit < 0 || usingUserLimit < 0 || transactionLimit < 0))
        {
            throw new InvalidLicenceException(baseCode + 4);
        }

        return new SignedLicenceInformation(licenceID,
                customerID,
                distributorID,
                licenceType,
                licensee,
                mailAddresses,
                version,
                activation,
                timeLimitStart,
                timeLimitEnd,
                transactionLimit,
                knownUserLimit,
                usingUserLimit,
                ipAddress,
                ipMask,
                typeLimit,
                isWebClientEnabled,
                isEscalationEnabled,
                products,
                isProcessFlexibilityEnabled,
                processFlexibilityTypes,
                isRuntimeFlexibilityEnabled,
                runtimeFlexibilityTypes,
                additions,
                licenceDigest,
                licenceSignature,
                licence);
    }

    /**
     * Looks up a public method with this name and no parameters on the provider's runtime class,
     * inherited ones included, invokes it and casts the result, so the method must return a String
     * or null. A missing or inaccessible method gives baseCode + 1. A failed invocation, including
     * an exception thrown by the method itself, gives baseCode + 2. dataName only fills the log
     * messages.
     */
    private static String loadFromClass(Object provider,
        String methodName,
        String dataName,
        int baseCode,
        Logger logger)
                throws InvalidLicenceException
    {
        Class<?> provClass = provider.getClass();
        try
        {
            Method method = provClass.getMethod(methodName);
            String ret = (String) method.invoke(provider);
            return ret;
        }
        catch (NoSuchMethodException | SecurityException e)
        {
            if (logger.isLoggable(Level.FINE))
            {
                String msg =
                        "The method '%1$s' for retrieving the %2$s does not exist or cannot be accessed in the class '%3$s' providing licence and/or activation data.";
                msg = String.format(msg, methodName, dataName, provClass);
                logger.log(Level.FINE, msg, e);
            }
            throw new InvalidLicenceException(baseCode + 1);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        {
            if (logger.isLoggable(Level.FINE))
            {
                String msg =
                        "The method '%1$s' for retrieving the %2$s cannot be invoked in the '%3$s' providing licence and/or activation data. The %2$s will not be loaded from the separate plugin.";
                msg = String.format(msg, methodName, dataName, provClass);
                logger.log(Level.FINE, msg, e);
            }
            throw new InvalidLicenceException(baseCode + 2);
        }
    }

    @Deprecated
    private static Map<String, Boolean> getProducts(Element root)
    {
        // Maps the text of each child of products to whether its enabled attribute equals yes in
        // any case. The do-while reads the first child before testing, so products needs at least
        // one child element, and a repeated text keeps the last flag.
        Map<String, Boolean> res = new HashMap<>();
        Element products = LicenceTools.getFirstElementWithTagnameNS(root, "http://www.bellero.de/adept2/licence", "products");
        Element product = XMLHelperTools.getElement(products.getFirstChild());
        do
        {
            res.put(product.getTextContent(),
                    product.getAttribute("enabled").equalsIgnoreCase("yes"));
        }
        while ((product = XMLHelperTools.getElement(product.getNextSibling())) != null);

        return res;
    }

    /**
     * Returns null when there is no mailAddresses element, and otherwise the text of its children
     * in document order. The loop stops when getElement on the next sibling yields null.
     */
    @Deprecated
    private static String[] getMailAddresses(Element root)
    {
        Element addresses = LicenceTools.getFirstElementWithTagnameNS(root,
                "http://www.bellero.de/adept2/licence",
                "mailAddresses");
        if (addresses == null)
        {
            return null;
        }

        List<String> res = new LinkedList<>();
        Element address = XMLHelperTools.getElement(addresses.getFirstChild());
        do
        {
            res.add(address.getTextContent());
        }
        while ((address = XMLHelperTools.getElement(address.getNextSibling())) != null);

        return res.toArray(new String[res.size()]);
    }

    /**
     * No additions element gives an empty map, not null. Children are keyed by their name
     * attribute, and a repeated name keeps the last text.
     */
    @Deprecated
    private static Map<String, String> getAdditions(Element root)
    {
        Map<String, String> res = new HashMap<>();
        Element additions = LicenceTools.getFirstElementWithTagnameNS(root, "http://www.bellero.de/adept2/licence", "additions");
        if (additions == null)
        {
            return new HashMap<>();
        }
        Element addition = XMLHelperTools.getElement(additions.getFirstChild());
        do
        {
            res.put(addition.getAttribute("name"), addition.getTextContent());
        }
        while ((addition = XMLHelperTools.getElement(addition.getNextSibling())) != null);

        return res;
    }

    /**
     * True only when the first element with this name has enabled equal to yes in any case; any
     * other value or a missing attribute gives false.
     */
    @Deprecated
    private static boolean getElementsEnabledAttrib(Element root, String tagName)
    {
        Element element = LicenceTools.getFirstElementWithTagnameNS(root, "http://www.bellero.de/adept2/licence", tagName);
        String enabledString = element.getAttribute("enabled");
        return enabledString.equalsIgnoreCase("yes");
    }

    /**
     * Collects the text of each child of the first processTypes element found from root, in
     * document order, or returns null when there is none.
     */
    @Deprecated
    private static String[] getTypeLimit(Element root)
    {
        Element types = LicenceTools.getFirstElementWithTagnameNS(root, "http://www.bellero.de/adept2/licence", "processTypes");
        if (types == null)
        {
            return null;
        }
        List<String> res = new LinkedList<>();
        Element type = XMLHelperTools.getElement(types.getFirstChild());
        do
        {
            res.add(type.getTextContent());
        }
        while ((type = XMLHelperTools.getElement(type.getNextSibling())) != null);

        return res.toArray(new String[res.size()]);
    }
}
