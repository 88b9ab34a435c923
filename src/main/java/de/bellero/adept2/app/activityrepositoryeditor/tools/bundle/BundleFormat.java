package de.bellero.adept2.app.activityrepositoryeditor.tools.bundle;

import de.bellero.adept2.model.common.IconDescriptor;

import java.util.UUID;

/**
 * Holds everything that defines the EC bundle file format, i.e., the different types of entries that
 * it can have, and how these entries are named inside bundle files.
 */
public final class BundleFormat {
	
	public static final String ECB_LONGNAME = "BelleRo Executable Component Bundle";
	public static final String ECB_SHORTNAME = "EC Bundle";
	public static final String ECB_NAME = "BelleRo EC Bundle";
	public static final String ECB_FILEEXT = "acb";
	/**
	 * The version entry name has no folder prefix, so it matches no ECBEntity prefix and is
	 * neither counted nor imported as an entity.
	 */
	static final String ECB_VERSION_ENTRY = "version";
	
	/**
	 * Each prefix is the top-level folder of one kind of entry. The importer picks an entry's kind
	 * by startsWith on these prefixes, so no prefix may start with another one.
	 */
	public enum ECBEntity {
		ECD("ecd/"),
		OP("op/"),
		ATD("atd/"),
		CS("cs/"),
		ID("id/"),
		RES("res/"),
		ICO("ico/");
		
		private final String prefix;
		
		ECBEntity(String prefix) {
			this.prefix = prefix;
		}
		
		public String prefix() {
			return prefix;
		}
	}

	/**
	 * Builds the name of a folder-like ZIP entry that will contain the entries of operations 
	 * in the given executable component. The operation names are appended to the name of this
	 * entry to create the operation entry names. 
	 * 
	 * @param xecName
	 *            The name of the executable component.
	 * @return The name of the operation folder entry prefix.
	 */
	static String getOpEntryPrefix(String xecName) {
		// For xecName "X" this gives "op/X/". The trailing slash keeps an appended operation name
		// as its own path segment.
		return ECBEntity.OP.prefix() + xecName + "/";
	}

	/**
	 * Builds the name of a folder-like ZIP entry that will contain the entries of ATDs in
	 * the given Operation of the given executable component. The ATD names are appended to the
	 * name of this entry to create the ATD entry names. 
	 * 
	 * @param xecName
	 *            The name of the executable component.
	 * @param opName
	 *            The name of the operation.
	 * @return The name of the ATD folder entry prefix.
	 */
	static String getATDEntryPrefix(String xecName, String opName) {
		// For xecName "X" and opName "Y" this gives "atd/X/Y/".
		return ECBEntity.ATD.prefix() + xecName + "/" + opName + "/";
	}

	/**
	 * Builds the name of an ECD file entry that contains the given executable component.
	 * 
	 * @param xecName
	 *            The name of the corresponding exectuable component.
	 * @return The name of the ECD file entry.
	 */
	static String getECDEntryName(String xecName) {
		return ECBEntity.ECD.prefix() + xecName;
	}

	/**
	 * Builds the name of an Operation file entry that contains the given operation of the given
	 * executable component.
	 * 
	 * @param xecName
	 *            The name of the corresponding exectuable component.
	 * @param opName
	 *            The name of the operation.
	 * @return The name of the Operation file entry.
	 */
	static String getOpEntryName(String xecName, String opName) {
		return getOpEntryPrefix(xecName) + opName;
	}

	/**
	 * Builds the name of a Configuration Set file entry inside the archive.
	 * 
	 * @param csName
	 *            The name of the configuration set.
	 * @return The name of the CS file entry.
	 */
	static String getCSEntryName(String csName) {
		return ECBEntity.CS.prefix() + csName;
	}

	/**
	 * Builds the name of an Activity Template Definition file entry inside the archive.
	 * 
	 * @param xecName
	 *            The name of the executable component.
	 * @param opName
	 *            The name of the operation.
	 * @param atdName
	 *            The name of the Activity Template Definition.
	 * @return The name of the ATD file entry.
	 */
	static String getATDEntryName(String xecName, String opName, String atdName) {
		return getATDEntryPrefix(xecName, opName) + atdName;
	}

	/**
	 * Builds the name of an Identifier file entry inside the archive.
	 * 
	 * @param identifierID
	 *            The ID of the Identifier.
	 * @return The name of the Identifier file entry.
	 */
	static String getIdentifierEntryName(UUID identifierID) {
		// UUID.toString() yields the 36-character canonical form, so the result is "id/" followed
		// by 36 characters.
		return ECBEntity.ID.prefix() + identifierID.toString();
	}
	
	/**
	 * Builds the name of an Resource descriptor entry inside the archive.
	 * 
	 * @param resourceID The ID of the resource descriptor.
	 * @return The name the resource descriptor entry.
	 */
	static String getResEntryName(UUID resourceID) {
		return ECBEntity.RES.prefix() + resourceID.toString();
	}
	
	/**
	 * Builds the name of an Resource data entry inside the archive.
	 * 
	 * @param resourceID The ID of the resource descriptor.
	 * @return The name the resource data entry.
	 */
	static String getResDataEntryName(UUID resourceID) {
		// The data entry name starts with the descriptor entry name, so it also starts with the
		// "res/" prefix.
		return getResEntryName(resourceID) + "$data";
	}
	
	/**
	 * Builds the name of an Icon descriptor entry inside the archive.
	 * 
	 * @param iconID The ID of the icon descriptor.
	 * @return The name the icon descriptor entry.
	 */
	static String getIconEntryName(UUID iconID) {
		return ECBEntity.ICO.prefix() + iconID.toString();
	}
	
	/**
	 * Builds the name of an icon data entry inside the archive.
	 * 
	 * @param iconID The ID of the icon descriptor.
	 * @param dim The dimension of the icon.
	 * @return The name the icon data entry.
	 */
	static String getIconDataEntryName(UUID iconID, IconDescriptor.Dimension dim) {
		// For a 16 by 16 dimension this gives "ico/<uuid>$16,16$data". That name also starts with
		// the "ico/" prefix.
		return getIconEntryName(iconID) + "$" + dim.width + "," + dim.height + "$data";
	}
	
	/**
	 * All members are static.
	 */
	private BundleFormat() {
		// make sure that the class cannot be instantiated
	}
}
