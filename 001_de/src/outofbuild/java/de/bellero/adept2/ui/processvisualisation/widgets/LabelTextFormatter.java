/*
 * Turns process model objects into the text, icons, colours and tool tips of diagram figures. The
 * base class writes the object's toString; nested subclasses, registered per model class by the
 * presets in Format, cast the source to a node, control edge, data edge or data element and fill
 * the figure from it. They add run-time state when an Instance or EdgeData carries one. Icons are
 * scaled to 16x16 once and cached in the plug-in's image registry under a key, so later calls
 * reuse the same Image.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.i18n.LocalisationResolver;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.ui.icons.MiscImages;
import de.bellero.adept2.ui.icons.TypeImages;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.model.ModelGlue;
import de.bellero.adept2.util.LoggerTools;

import java.util.Locale;
import java.util.logging.Logger;

import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class LabelTextFormatter
{
	protected final Logger	logger		= LoggerTools.getLogger(this);
	/**
	 * Every icon built here is scaled to this size before it is cached, whatever the size of the
	 * source image.
	 */
	protected static final int	ICON_WIDTH	= 16;
	protected static final int	ICON_HEIGTH	= 16;

	public void init(GraphicalViewer viewer)
	{

	}

	public void format(NodeFigure figure, Object source, Instance instance, Locale locale)
	{
		figure.setText(source.toString(), "This class needs a LabelTextFormatter: " + source.getClass());
	}

	/**
	 * Fallback for connections; string concatenation turns a null source into the text "null"
	 * instead of throwing.
	 */
	public void format(ProcessConnection connectionFigure, Object source, EdgeData data, Locale locale)
	{
		connectionFigure.setText(source + "");
	}

	/**
	 * Carries what an edge formatter needs beyond the edge itself. DefaultEdgeFormatter treats
	 * Integer.MIN_VALUE in either ID as absent and a null instance as no run-time state.
	 */
	public static class EdgeData
	{
		public int				sourceID;
		public int				destinationID;
		public ProcessConstants.EdgeType	type;
		public Instance			instance;
		public Template			template;

		public EdgeData(int sourceID, int destinationID, ProcessConstants.EdgeType type, Template template, Instance instance)
		{
			this.sourceID = sourceID;
			this.destinationID = destinationID;
			this.type = type;
			this.template = template;
			this.instance = instance;
		}

		@Override
		public String toString()
		{
			// For sourceID 3, destinationID 7 and type ET_CONTROL this yields "3->7:ET_CONTROL".
			return sourceID + "->" + destinationID + ":" + type;
		}
	}

	public static class SimpleNodeFormatter extends LabelTextFormatter
	{
		@Override
		public void format(NodeFigure figure, Object source, Instance instance, Locale locale)
		{
			Node node = (Node) source;
			// A null locale keeps the raw node; otherwise the name is read through a localised
			// view of it.
			if (locale != null)
			{
				node = (Node) LocalisationResolver.createLocalisedView(Node.class, node, locale);
			}
			String name = node.getName();
			figure.setText(name, null);
		}
	}

	public static class DefaultEdgeFormatter extends LabelTextFormatter
	{
		@Override
		public void format(ProcessConnection figure, Object source, EdgeData data, Locale locale)
		{
			Edge edge = (Edge) source;

			// Loop and control edges are labelled by edge code and coloured by state, sync edges
			// only by state, and any other type is logged and leaves the figure unchanged.
			switch (edge.getType())
			{
				case ET_LOOP:
				case ET_CONTROL:
				{
					if (edge.getEdgeCode() != Integer.MIN_VALUE)
					{
						// The numeric code is set first and stays unless the source node's process
						// is a DecisionActivity that maps this code to decisions.
						figure.setText(Long.valueOf(edge.getEdgeCode()).toString());
						if (data != null && data.sourceID != Integer.MIN_VALUE)
						{
							// get node to find out what kind of EBP it is and using which key
							Node node = data.template.getNode(data.sourceID);

							// in case it is an automaticdecision, try and find the label decisions
							ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

							if (ebp != null)
							{
								if (ebp instanceof DecisionActivity)
								{
									DecisionActivity da = (DecisionActivity) ebp;
									// One code can map to several decisions; their labels are
									// joined, e.g. IDs {4, 9} labelled "yes" and "maybe" give "yes
									// || maybe". A null array keeps the numeric code.
									long[] decisionIDs = da.getDecisionID(edge.getEdgeCode());
									if (decisionIDs != null)
									{
										StringBuilder decisionLabel = new StringBuilder();
										for (int i = 0; i < decisionIDs.length; i++)
										{
											long decisionID = decisionIDs[i];
											decisionLabel.append(da.getDecisionLabel(decisionID));
											if (i < decisionIDs.length - 1)
											{
												decisionLabel.append(" || ");
											}
										}
										figure.setText(decisionLabel.toString());
									}
								}
							}
						}
					}
					// The image is cleared before the check so that without instance state the
					// figure carries no icon; the colour is left as it was in that case.
					figure.setImage(null);
					if (data == null || data.instance == null || data.sourceID == Integer.MIN_VALUE || data.destinationID == Integer.MIN_VALUE)
					{
						// no instance state to show
					}
					else
					{
						// State is looked up by both endpoint IDs and the edge type, then mapped
						// to an icon and a colour by ModelGlue.
						ProcessConstants.EdgeState state = data.instance.getEdgeState(data.sourceID, data.destinationID, edge.getType());
						figure.setImage(ModelGlue.getEdgeIcon(state));
						figure.setColor(ModelGlue.getEdgeColor(state));
					}
					break;
				}

				case ET_SYNC:
				{
					// Sync edges get no text from this formatter, only the state icon and colour.
					figure.setImage(null);
					if (data == null || data.instance == null || data.sourceID == Integer.MIN_VALUE || data.destinationID == Integer.MIN_VALUE)
					{
						// no instance state to show
					}
					else
					{
						ProcessConstants.EdgeState state = data.instance.getEdgeState(data.sourceID, data.destinationID, edge.getType());
						figure.setImage(ModelGlue.getEdgeIcon(state));
						figure.setColor(ModelGlue.getEdgeColor(state));
					}
					break;
				}
				default:
				{
					logger.severe("Edge type not supported");
				}
			}
		}
	}

	/**
	 * Blanks both kinds of figure: connections get no text or image, nodes get empty text and no
	 * second text.
	 */
	public static class NullFormatter extends LabelTextFormatter
	{
		@Override
		public void format(ProcessConnection figure, Object source, EdgeData data, Locale locale)
		{
			figure.setText(null);
			figure.setImage(null);
		}

		@Override
		public void format(NodeFigure figure, Object source, Instance instance, Locale locale)
		{
			figure.setText("", null);
		}
	}

	public static class DataEdgeFormatter extends LabelTextFormatter
	{
		@Override
		public void format(ProcessConnection figure, Object source, EdgeData data, Locale locale)
		{
			DataEdge edge = (DataEdge) source;

			// Every one of the four access types gets no text or image; an access type outside
			// them raises AssertionError instead of being drawn.
			switch (edge.getType())
			{
				case READ:
				case WRITE:
				case SYSTEM_READ:
				case SYSTEM_WRITE:
				{
					figure.setText(null);
					figure.setImage(null);
					return;
				}
				default:
				{
					throw new AssertionError("An unknown access type was found!");
				}
			}
		}
	}

	public static class DefaultNodeFormatter extends LabelTextFormatter
	{
		/**
		 * A single registry for the whole class, created on the default Display when the class is
		 * first loaded; it holds the smaller font for secondary labels.
		 */
		private static final FontRegistry	fontManager	= new FontRegistry(Display.getDefault());

		@Override
		public void format(NodeFigure figure, Object source, Instance instance, Locale locale)
		{
			// Get node source
			Node node = (Node) source;
			if (locale != null)
			{
				node = (Node) LocalisationResolver.createLocalisedView(Node.class, node, locale);
			}

			// Get NodeLabel for node
			String labelNodeName;
			// An unnamed node is labelled by its ID, e.g. ID 12 gives "#12"; a null name would
			// throw NullPointerException here.
			if (node.getName().equals(""))
			{
				labelNodeName = "#".concat(String.valueOf(node.getID()));
			}
			else
			{
				labelNodeName = node.getName();
			}

			// Create Label
			Image primaryIcon = null;
			// getSecondaryLabel returns null here, so no second line appears unless a subclass
			// overrides it.
			String secondary = getSecondaryLabel(node);
			Image secondaryIcon = null;
			figure.setText(labelNodeName, primaryIcon, secondary, secondaryIcon);
			// The font is registered once under its key, two points below the registry's default
			// height, and fetched on every call.
			if (!fontManager.hasValueFor("SecondaryLabel"))
			{
				fontManager.put("SecondaryLabel", fontManager.defaultFontDescriptor().increaseHeight(-2).getFontData());
			}
			Font font = fontManager.get("SecondaryLabel");
			figure.secondaryLabel.setFont(font);

			// Show Tool tip text
			String toolTipText = getToolTipText(node, instance, labelNodeName);
			figure.setToolTipText(toolTipText);

			// Without an instance no state icon, iteration or background colour is set. An
			// iteration count shows only above zero, e.g. 2 shows "2", 0 shows nothing.
			if (instance != null)
			{
				ProcessConstants.NodeState state = instance.getNodeState(node.getID());
				int iteration = instance.getNodeIteration(node.getID());
				figure.setTopLabel(ModelGlue.getNodeIcon(state), iteration > 0 ? iteration + "" : null);
				figure.setBackgroundColor(ModelGlue.getNodeColor(state));
			}

			// Each icon is null when the node lacks that property; getDescIcon and getSARIcon need
			// non-null strings, while a null process reaches getEBPIcon's "EMPTY" branch.
			figure.setDescIcon(getDescIcon(node.getDescription()));
			figure.setSARIcon(getSARIcon(node.getStaffAssignmentRule()));
			figure.setEBPIcon(getEBPIcon(node.getExecutableBusinessProcess()));
		}

		/**
		 * The three lines are the label, the component name of an Activity ("(subprocess)" for
		 * other process kinds, "(none)" if absent), and the staff assignment rule, which a
		 * performing agent recorded in the instance replaces.
		 */
		protected String getToolTipText(Node node, Instance instance, String labelNodeName)
		{
			// Name of EBP
			String ebp = "(none)";
			if (node.getExecutableBusinessProcess() != null)
			{
				if (node.getExecutableBusinessProcess() instanceof Activity)
				{
					ebp = ((Activity) node.getExecutableBusinessProcess()).getExecutableComponentName();
				}
				else
				{
					ebp = "(subprocess)";
				}
			}
			// SAR information
			String sar = "SAR: (none)";
			if (node.getStaffAssignmentRule() != null && !node.getStaffAssignmentRule().equals(""))
			{
				sar = "SAR ".concat(node.getStaffAssignmentRule());
			}

			// If instance is applied, and agent is found who executed/executes this activity -> update sar
			if (instance != null)
			{
				QualifiedAgent agent = instance.getPerformingAgent(node.getID());
				if (agent != null)
				{
					sar = "Executed by: " + agent.getAgentUserName() + ", OrgPosition: " + agent.getOrgPositionName();
				}
			}

			// Create content
			final StringBuilder stringBuilder = new StringBuilder();

			// Every line is padded with spaces, e.g. label "#12" with no process or rule gives "
			// #12 \n EBP:  (none) \n SAR: (none) ".
			stringBuilder.append(" ").append(labelNodeName).append(" \n");
			stringBuilder.append(" EBP:  ").append(ebp);
			stringBuilder.append(" \n");
			stringBuilder.append(" ").append(sar).append(" ");

			String toolTipText = stringBuilder.toString();
			return toolTipText;
		}

		protected String getSecondaryLabel(Node node)
		{
			return null;
		}

		/**
		 * Any non-empty rule yields the person icon, an empty one null. The first call loads the
		 * image, scales a copy, disposes the original and caches the copy, so the registry owns
		 * it.
		 */
		Image getSARIcon(String staffAssignmentRule)
		{

			ImageRegistry imageRegistry = Activator.getDefault().getImageRegistry();
			if (!staffAssignmentRule.equals(""))
			{
				String imageKey = "person.png";
				Image icon = imageRegistry.get(imageKey);
				if (icon == null)
				{
					Image unscaledImage = MiscImages.getImage(imageKey);
					icon = new Image(unscaledImage.getDevice(), unscaledImage.getImageData().scaledTo(ICON_WIDTH, ICON_HEIGTH));
					unscaledImage.dispose();
					imageRegistry.put(imageKey, icon);
				}
				return icon;
			}
			return null;
		}

		Image getEBPIcon(ExecutableBusinessProcess ebp)
		{
			ImageRegistry imageRegistry = Activator.getDefault().getImageRegistry();
			String imageKey;
			// An activity's component name is both registry key and type-image name, so each
			// component gets its own cached icon; lightweight and variable-parallelism processes
			// share "LWP", everything else, null included, gets "EMPTY".
			if (ebp instanceof Activity)
			{
				imageKey = ((Activity) ebp).getExecutableComponentName();
			}
			else if ((ebp instanceof LightWeightProcess) || (ebp instanceof VariableParallelismEBP))
			{
				imageKey = "LWP";
			}
			else
			{
				imageKey = "EMPTY";
			}

			Image icon = imageRegistry.get(imageKey);
			if (icon == null)
			{
				ImageDescriptor descriptor = TypeImages.getDescriptor(imageKey, TypeImages.IconSize.x16);
				Image unscaledImage = descriptor.createImage();
				icon = new Image(unscaledImage.getDevice(), unscaledImage.getImageData().scaledTo(ICON_WIDTH, ICON_HEIGTH));
				unscaledImage.dispose();
				imageRegistry.put(imageKey, icon);
			}

			return icon;
		}
	}

	/**
	 * Inherited by every formatter; caches like the other icon helpers, keyed by file name, and
	 * returns null for an empty description.
	 */
	Image getDescIcon(String nodeDescription)
	{
		ImageRegistry imageRegistry = Activator.getDefault().getImageRegistry();
		if (!nodeDescription.equals(""))
		{
			String imageKey = "desc.gif";
			Image icon = imageRegistry.get(imageKey);
			if (icon == null)
			{
				Image unscaledImage = MiscImages.getImage(imageKey);
				icon = new Image(unscaledImage.getDevice(), unscaledImage.getImageData().scaledTo(ICON_WIDTH, ICON_HEIGTH));
				unscaledImage.dispose();
				imageRegistry.put(imageKey, icon);
			}
			return icon;
		}

		return null;
	}

	public static class DefaultDataElementFormatter extends LabelTextFormatter
	{
		@Override
		public void format(NodeFigure figure, Object source, Instance instance, Locale locale)
		{
			DataElement element = (DataElement) source;

			// User-defined types show their type name, or a placeholder when it is null or empty;
			// other types show the data type's toString.
			if (element.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED)
			{
				if (element.getUDTName() != null && !element.getUDTName().equals(""))
				{
					figure.setText(element.getName(), "UDT: " + element.getUDTName());
				}
				else
				{
					figure.setText(element.getName(), "UDT: <type not specified>");
				}
			}
			else
			{
				figure.setText(element.getName(), element.getDataType().toString());
			}

			// Without an instance the tool tip is the description, or none when it is null or
			// empty. With one, the SmartToolTip is not stored, so its effect comes only from its
			// constructor.
			if (instance == null)
			{
				String text = element.getDescription();
				if (text == null || text.length() == 0)
				{
					figure.setToolTip(null);
				}
				else
				{
					figure.setToolTip(new Label(text));
				}
			}
			else
			{
				// Display of user specific context data
				new SmartToolTip(instance, element, figure);
			}
		}
	}

}
