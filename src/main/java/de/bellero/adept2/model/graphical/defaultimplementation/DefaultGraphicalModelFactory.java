/*
 * Builds the default, serialisable render options and process image objects behind the
 * GraphicalModelFactory interface. Both overloads of createRenderOptions end in one Options
 * constructor; the short one fills in the size and view port that mean "not given". Options and
 * ImageData are private immutable holders: they copy the maps they receive into HashMaps, which
 * keeps them serialisable and unaffected by later changes on the caller's side, and hand the maps
 * out only as unmodifiable views.
 */
package de.bellero.adept2.model.graphical.defaultimplementation;

import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.Rectangle;
import de.bellero.adept2.model.graphical.RenderOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;

/**
 * Creates the default implementations of the graphical model objects: render options and rendered process images.
 */
public class DefaultGraphicalModelFactory implements GraphicalModelFactory
{
	/**
	 * Constructor for the model factory registry.
	 *
	 * @param configuration
	 *          the configuration of the component type; the factory needs no settings
	 */
	public DefaultGraphicalModelFactory(Configuration configuration)
	{
	}

	@Override
	public RenderOptions createRenderOptions(String type, boolean dataEdgesVisible, boolean dataElementsVisible,
			boolean systemDataEdgesVisible, boolean systemDataElementsVisible, boolean decisionDataEdgesVisible,
			boolean decisionDataElementsVisible, boolean dataFlowLaneVisible, boolean syncEdgesVisible, boolean hiddenNodesVisible,
			Map<String, String> advancedOptions)
	{
		// Width and height 0 and a null view port are the values RenderOptions documents as not
		// given and as the whole image.
		return createRenderOptions(type, 0, 0, null, dataEdgesVisible, dataElementsVisible, systemDataEdgesVisible,
				systemDataElementsVisible, decisionDataEdgesVisible, decisionDataElementsVisible, dataFlowLaneVisible, syncEdgesVisible,
				hiddenNodesVisible, advancedOptions);
	}

	@Override
	public RenderOptions createRenderOptions(String type, int width, int height, Rectangle viewPort, boolean dataEdgesVisible,
			boolean dataElementsVisible, boolean systemDataEdgesVisible, boolean systemDataElementsVisible,
			boolean decisionDataEdgesVisible, boolean decisionDataElementsVisible, boolean dataFlowLaneVisible, boolean syncEdgesVisible,
			boolean hiddenNodesVisible, Map<String, String> advancedOptions)
	{
		// Packs the nine flags into an array whose indices the Options getters read, 0 for data
		// edges up to 8 for hidden nodes; reordering this list without the getters would swap
		// flags.
		return new Options(type, width, height, viewPort, new boolean[] { dataEdgesVisible, dataElementsVisible,
			systemDataEdgesVisible, systemDataElementsVisible, decisionDataEdgesVisible, decisionDataElementsVisible,
			dataFlowLaneVisible, syncEdgesVisible, hiddenNodesVisible }, advancedOptions);
	}

	@Override
	public ProcessImageData createProcessImageData(String type, byte[] image, int width, int height, Map<Integer, Rectangle> nodeArea,
			Map<Integer, Rectangle> dataElementArea)
	{
		// Turns width and height into a rectangle at the origin, e.g. 640 and 480 give (0, 0, 640,
		// 480).
		return new ImageData(type, image, new Rectangle(0, 0, width, height), nodeArea, dataElementArea);
	}

	/**
	 * The options for rendering a process image.
	 */
	private static final class Options implements RenderOptions
	{
		private static final long			serialVersionUID	= 1L;

		private final String				type;
		private final int					width;
		private final int					height;
		private final Rectangle				viewPort;
		/** The visibility flags in the order of the getters. */
		private final boolean[]				visible;
		/**
		 * Declared as HashMap so the field has a serialisable type whatever map the caller passed.
		 */
		private final HashMap<String, String>	advancedOptions;

		Options(String type, int width, int height, Rectangle viewPort, boolean[] visible, Map<String, String> advancedOptions)
		{
			this.type = type;
			this.width = width;
			this.height = height;
			this.viewPort = viewPort;
			// The array is stored as it is; createRenderOptions builds a new one per call, so no
			// caller holds a reference to it.
			this.visible = visible;
			// Null becomes an empty map, so getAdvancedOptions never returns null; otherwise the
			// entries are copied, so later changes to the caller's map have no effect.
			this.advancedOptions = advancedOptions == null ? new HashMap<>() : new HashMap<>(advancedOptions);
		}

		@Override
		public String getType()
		{
			return type;
		}

		@Override
		public int getWidth()
		{
			return width;
		}

		@Override
		public int getHeight()
		{
			return height;
		}

		@Override
		public Rectangle getViewPort()
		{
			return viewPort;
		}

		@Override
		public boolean dataEdgesVisible()
		{
			return visible[0];
		}

		@Override
		public boolean dataElementsVisible()
		{
			return visible[1];
		}

		@Override
		public boolean systemDataEdgesVisible()
		{
			return visible[2];
		}

		@Override
		public boolean systemDataElementsVisible()
		{
			return visible[3];
		}

		@Override
		public boolean decisionDataEdgesVisible()
		{
			return visible[4];
		}

		@Override
		public boolean decisionDataElementsVisible()
		{
			return visible[5];
		}

		@Override
		public boolean dataFlowLaneVisible()
		{
			return visible[6];
		}

		@Override
		public boolean syncEdgesVisible()
		{
			return visible[7];
		}

		@Override
		public boolean hiddenNodesVisible()
		{
			return visible[8];
		}

		@Override
		public Map<String, String> getAdvancedOptions()
		{
			// Returns a read-only view, so the options cannot be changed through it.
			return Collections.unmodifiableMap(advancedOptions);
		}
	}

	/**
	 * A rendered process image with the areas of its nodes and data elements.
	 */
	private static final class ImageData implements ProcessImageData
	{
		private static final long				serialVersionUID	= 1L;

		private final String					type;
		private final byte[]					image;
		private final Rectangle					imageSize;
		private final HashMap<Integer, Rectangle>	nodeArea;
		private final HashMap<Integer, Rectangle>	dataElementArea;

		ImageData(String type, byte[] image, Rectangle imageSize, Map<Integer, Rectangle> nodeArea,
				Map<Integer, Rectangle> dataElementArea)
		{
			this.type = type;
			this.image = image;
			this.imageSize = imageSize;
			// Same null-to-empty copy as in Options, so both area getters always return a map.
			this.nodeArea = nodeArea == null ? new HashMap<>() : new HashMap<>(nodeArea);
			this.dataElementArea = dataElementArea == null ? new HashMap<>() : new HashMap<>(dataElementArea);
		}

		@Override
		public String getType()
		{
			return type;
		}

		@Override
		public byte[] getImage()
		{
			return image;
		}

		@Override
		public Rectangle getImageSize()
		{
			return imageSize;
		}

		@Override
		public Map<Integer, Rectangle> getNodeArea()
		{
			return Collections.unmodifiableMap(nodeArea);
		}

		@Override
		public Map<Integer, Rectangle> getDataElementArea()
		{
			return Collections.unmodifiableMap(dataElementArea);
		}
	}
}
