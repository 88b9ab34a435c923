/*
 * Describes a decision outcome: an integer index, a localisable label, a computed statement, XML
 * persistence and plugin data. It also provides the shared UNASSIGNED sentinel, which stands for
 * no decision.
 */
package de.bellero.adept2.extensions.xorsupport.model.dynamic;

import de.bellero.adept2.extensions.xorsupport.model.xml.DeserializeException;
import de.bellero.adept2.extensions.xorsupport.model.xml.XMLSerializable;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.Localised;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interface that represents a DecisionID (output of the {@link DecisionSupportPlugin} for a {@link DecisionActivity}).
 * 
 */
public interface DecisionID extends XMLSerializable, Comparable<DecisionID>, PluginDataContainer
{
	/**
	 * Index reserved for the unassigned state; the sentinel reports it from getIndex.
	 */
	public static final int UNASSIGNED_INDEX = Integer.MIN_VALUE;

	public static final String UNASSIGNED_TEXT = "<none>";

	public static final DecisionID UNASSIGNED = new DecisionID()
	{
		@Override
		public String calculateStatement()
		{
			return null;
		}

		@Override
		public int getIndex()
		{
			return Integer.MIN_VALUE;
		}

		@Override
		public String getLabel()
		{
			return UNASSIGNED_TEXT;
		}

		@Override
		public void loadFromXML( Element rootElement ) throws DeserializeException
		{
		}

		@Override
		public void saveToXML( Element rootElement, Document parentDoc )
		{
		}

		@Override
		public int compareTo( DecisionID o )
		{
			// Returns 0 against any ID carrying the unassigned index and -1 otherwise, so from its
			// own side the sentinel sorts first.
			int ret = -1;
			if( o.getIndex() == Integer.MIN_VALUE )
			{
				ret = 0;
			}
			return ret;
		}

		@Override
		public String toString()
		{
			return UNASSIGNED_TEXT;
		}

		@Override
		public int hashCode()
		{
			return Integer.MIN_VALUE;
		}

		@Override
		public boolean equals( Object obj )
		{
			// Equality is by index only: any DecisionID whose index is Integer.MIN_VALUE equals
			// the sentinel.
			if( obj instanceof DecisionID )
			{
				if( ((DecisionID) obj).getIndex() == Integer.MIN_VALUE )
				{
					return true;
				}
			}
			return false;
		}

		@Override
		public Map<String, Set<String>> getSupportedPlugins()
		{
			return Collections.emptyMap();
		}

		@Override
		public Map<String, PluginData> getPluginDatas()
		{
			return Collections.emptyMap();
		}

		// Returns null for every plugin class name.
		public PluginData getPluginData( String pluginClassName )
		{
			return null;
		}

		@Override
		public void setLocalisation( PluginData locData )
		{
		}
	};

	public int getIndex();

	@Localised( "Label" )
	public String getLabel();

	public String calculateStatement();

	public void setLocalisation( PluginData localisation );
}
