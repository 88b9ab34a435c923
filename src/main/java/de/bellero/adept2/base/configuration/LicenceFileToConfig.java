/*
 * Builds or updates a properties file that holds a licence document and an activation document,
 * each stored Base64-encoded under a key prefixed with "LicenceManager.". main parses flag/value
 * pairs and calls readXml twice; each call uses the explicit path if one was given, otherwise a
 * classpath resource. The run continues if at least one read succeeded. It then makes sure the
 * target file exists, loads it through ConfigurationTools, adds one property per successful read
 * and saves it back with a FileHandler. Exit status 1 means bad usage or an uncreatable file, -1
 * nothing readable, -2 an I/O error on creation, and 31 an encoding failure.
 */
package de.bellero.adept2.base.configuration;

import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.types.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;

public class LicenceFileToConfig {
   /**
    * Ends the JVM with status 1 after printing the usage text, so callers treat the call as never
    * returning and do not handle the rejected input further.
    */
   static void printUsageAndExit() {
      System.out.println("\nThis tool is used for converting an XML licence file and a corresponding "
         + "activation file to an entry of a property file. The licence file can either be"
         + " specified or it can be in the classpath. A property file can also be specified."
         + " If the file exists and is a property file, it will be updated, otherwise it will"
         + " be created. If no property file is specified, a file \"./ADEPT2.properties\" will "
         + "be created.\n\nUsage: LicenceFileToConfig [-l <input XML licence file>] "
         + "[-a <input XML activation file>] [-o <output properties file>]");
      System.exit(1);
   }

   /**
    * Reads one XML document as UTF-8 text and never throws. The pair's first element tells whether
    * the read worked. The second element holds either the content or a formatted message naming
    * the type and file. An explicit fileName takes precedence, and cpFileName is looked up on the
    * classpath only when fileName is null.
    */
   private static Pair<Boolean, String> readXml(String fileName, String cpFileName, String type) {
      Boolean retB = Boolean.FALSE;
      String retS;
      if (null != fileName) {
         // The try-with-resources closes the stream whether reading succeeds or fails.
         try (InputStream stream = new FileInputStream(fileName)) {
            retS = StreamTools.readUtf8String(stream);
            retB = Boolean.TRUE;
         } catch (FileNotFoundException fnfe) {
            retS = "%s file '%s' not found. Please provide the path to a valid file.\n";
            retS = String.format(retS, type, fileName);
         } catch (IOException e) {
            retS = "Could not read %s file '%s'. Please provide a valid file.\n";
            retS = String.format(retS, type, fileName);
         }
      } else {
         try (InputStream stream = LicenceFileToConfig.class.getResourceAsStream(cpFileName)) {
            // getResourceAsStream returns null instead of throwing when the resource is absent, so
            // the missing case is handled here rather than in the catch.
            if (null == stream) {
               retS = "%s file '%s' not found in classpath. Please check your classpath or "
                  + "provide the path to the licence file explicitly.\n";
               retS = String.format(retS, type, cpFileName);
            } else {
               retS = StreamTools.readUtf8String(stream);
               retB = Boolean.TRUE;
            }
         } catch (IOException ioe) {
            retS = "Could not read %s file '%s' from classpath. Please check your claspath "
               + "or provide the path to the licence file explicitly.\n";
            retS = String.format(retS, type, cpFileName);
         }
      }

      return new Pair<Boolean, String>(retB, retS);
   }

   public static void main(String[] args) {
      // Arguments must come as flag/value pairs, so an odd count or more than three pairs is
      // rejected. For example, "-l a.xml -o" has 3 arguments and fails the modulo test.
      if (6 < args.length || 0 != (args.length % 2)) {
         printUsageAndExit();
      }

      String licFile = null;
      String actFile = null;
      String propertiesFile = "ADEPT2.properties";

      // Steps by two so that args[i] is a flag and args[i + 1] is its value. A repeated flag
      // overwrites its earlier value, and an unknown flag ends the program.
      for (int i = 0; i < args.length; i += 2) {
         if ("-l".equals(args[i])) {
            if (i + 1 >= args.length) {
               printUsageAndExit();
            }
            licFile = args[i + 1];
         } else if ("-a".equals(args[i])) {
            if (i + 1 >= args.length) {
               printUsageAndExit();
            }
            actFile = args[i + 1];
         } else if ("-o".equals(args[i])) {
            if (i + 1 >= args.length) {
               printUsageAndExit();
            }
            propertiesFile = args[i + 1];
         } else {
            printUsageAndExit();
         }
      }

      // The leading slash makes the lookup start at the classpath root rather than at this class's
      // package.
      Pair<Boolean, String> licPair = readXml(licFile, "/licence.xml", "licence");
      Pair<Boolean, String> actPair = readXml(actFile, "/activation.xml", "activation");

      // Aborts only when both reads failed. If just one failed, a warning is printed below and the
      // other document is still written.
      if (!licPair.getFirst() && !actPair.getFirst()) {
         String msg = "Cannot find licence file nor activation data file as provided and/or on classpath:\n";
         msg += licPair.getSecond();
         msg += "\n";
         msg += actPair.getSecond();
         System.out.println(msg);
         System.exit(-1);
      }

      if (!licPair.getFirst()) {
         String msg = "Cannot find licence file as provided and/or on classpath. Only "
            + "encoding activation data:\n";
         msg += licPair.getSecond();
         System.out.println(msg);
      }
      if (!actPair.getFirst()) {
         String msg = "Cannot find activation data file as provided and/or on classpath. "
            + "Only encoding licence data:\n";
         msg += actPair.getSecond();
         System.out.println(msg);
      }

      // The default name is relative, so it resolves against the working directory.
      File propFile = new File(propertiesFile);
      if (!propFile.exists()) {
         new File(propFile, "..").mkdirs();
         try {
            // A false return is treated as fatal and ends through the usage exit with status 1.
            if (!propFile.createNewFile()) {
               String msg = "Cannot create property file '%s' Aborting.";
               msg = String.format(msg, propertiesFile);
               System.out.println(msg);
               printUsageAndExit();
            }
         } catch (IOException ioe) {
            String msg = "Cannot create property file '%s' Aborting.";
            msg = String.format(msg, propertiesFile);
            System.out.println(msg);
            ioe.printStackTrace();
            System.exit(-2);
         }
      }

      // The doubled percent survives this first format as a literal "%s", giving the template
      // "LicenceManager.%s". Later calls fill it with a suffix, for example
      // "LicenceManager.LicenceBase64".
      String key = String.format("%s.%%s", "LicenceManager");

      FileBasedConfiguration conf = null;
      try {
         conf = ConfigurationTools.newPropertiesConfiguration(propFile);
         String value;
         if (licPair.getFirst()) {
            try {
               value = Base64.encodeBytes(licPair.getSecond().getBytes(Charset.forName("UTF-8")), 64);
               // Commons Configuration's addProperty adds a value alongside any value already
               // stored under the key rather than replacing it.
               conf.addProperty(String.format(key, "LicenceBase64"), value);
            } catch (IOException ioe) {
               String msg = "Encoding property '%s' with Base64 failed. Aborting.";
               msg = String.format(msg, String.format(key, "LicenceBase64"));
               System.out.println(msg);
               ioe.printStackTrace();
               System.exit(31);
            }
         }

         if (actPair.getFirst()) {
            try {
               value = Base64.encodeBytes(actPair.getSecond().getBytes(Charset.forName("UTF-8")), 64);
               conf.addProperty(String.format(key, "ActivationDataBase64"), value);
            } catch (IOException ioe) {
               String msg = "Encoding property '%s' with Base64 failed. Aborting.";
               msg = String.format(msg, String.format(key, "ActivationDataBase64"));
               System.out.println(msg);
               ioe.printStackTrace();
               System.exit(31);
            }
         }

      } catch (ConfigurationException ce) {
         String msg = "Could not read property file '%s'. Please provide a valid one.";
         msg = String.format(msg, propertiesFile);
         System.out.println(msg);
         ce.printStackTrace();
      }

      // The file is written back only when the configuration was loaded and at least one document
      // was read.
      if ((null != conf) && (licPair.getFirst() || actPair.getFirst())) {
         try {
            // The handler writes the in-memory configuration, including the entries the file
            // already had, back over the same file.
            FileHandler fileHandler = new FileHandler(conf);
            fileHandler.setFile(propFile);
            fileHandler.save();
         } catch (ConfigurationException ce) {
            String msg = "Could not write propery file '%s'. Please check the file and the path.";
            msg = String.format(msg, propertiesFile);
            System.out.println(msg);
            ce.printStackTrace();
         }
      }
   }
}
