package de.bellero.adept2.ui.processvisualisation.imagerenderer;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.graphical.RenderOptions;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.parts.ProcessEditPartFactory;

import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import java.util.HashMap;
import java.util.Map;

/**
 * A Runnable which generates a Image of a given template or instance.
 */
class ProcessRenderer implements Runnable
{
	/** The template to render. <code>null</code> if {@link #instance} should be rendered. */
	protected final Template template;

	/** The instance to render. <code>null</code> if {@link #template} should be rendered. */
	protected final Instance instance;

	/** The {@link RenderOptions} describing details of the rendering process */
	protected final RenderOptions options;

	/** The ui settings for rendering {@link #template} or {@link #instance}. */
	protected final UISettings uiSettings;
	
	/** The display for rendering. */
	protected final Display display;
	
	/** The update manager. */
	protected final UpdateManager updateManager;
	
	/**
	 * the Image data after rendering
	 */
	protected ImageData imageData;

	/** The areas of the nodes in the image, by node ID */
	protected final Map<Integer, de.bellero.adept2.model.graphical.Rectangle> nodeArea = new HashMap<>();

	/** The areas of the data elements in the image, by data element ID */
	protected final Map<Integer, de.bellero.adept2.model.graphical.Rectangle> dataElementArea = new HashMap<>();

	/**
	 * create a new ProcessRenderer
	 * @param template the Template to render
	 * @param instance the Instance to render
	 * @param options  the Rendering options
	 * @param uiSettings the UI settings for the visualisation 
	 * @param display the SWT display for rendering
	 * @param updateManager the manager for process updates
	 */
	protected ProcessRenderer (Template template, Instance instance, RenderOptions options, UISettings uiSettings,
			Display display, UpdateManager updateManager)
	{
		this.template = template;
		this.instance = instance;
		this.options = options;
		this.uiSettings = uiSettings;
		this.display = display;
		this.updateManager = updateManager;
	}

	/**
	 * Get the Image data of the Process (see {@link #run()}).
	 * @return the rendered image data or <code>null</code> if not rendered yet
	 */
	public ImageData getImage()
	{
		return imageData;
	}

	/**
	 * @return the areas of the nodes in the rendered image, by node ID (see {@link #run()})
	 */
	public Map<Integer, de.bellero.adept2.model.graphical.Rectangle> getNodeArea()
	{
		return nodeArea;
	}

	/**
	 * @return the areas of the visible data elements in the rendered image, by data element ID
	 */
	public Map<Integer, de.bellero.adept2.model.graphical.Rectangle> getDataElementArea()
	{
		return dataElementArea;
	}
	
	
	@Override
	public void run()
	{
		// The ScrollingGraphicalViewer to populate with the given data.
		ScrollingGraphicalViewer viewer = new ScrollingGraphicalViewer();
		
		// The root edit part with an opaque pane containing only a primary and a connection layer.
		ScalableRootEditPart rootEditPart = new ScalableRootEditPart()
		{
			@Override
			protected LayeredPane createPrintableLayers()
			{
				LayeredPane pane = new LayeredPane();
				pane.setOpaque(true);

				Layer connectionLayer = new ConnectionLayer();
				connectionLayer.setPreferredSize(new Dimension(5, 5));

				Layer primaryLayer = new Layer();
				primaryLayer.setLayoutManager(new StackLayout());

				// The layers are added under the PRIMARY_LAYER and CONNECTION_LAYER keys so the
				// root edit part can look them up by those keys.
				pane.add(primaryLayer, PRIMARY_LAYER);
				pane.add(connectionLayer, CONNECTION_LAYER);

				return pane;
			}
		};
		
		// Initialise the viewer.
		viewer.setRootEditPart(rootEditPart);
		viewer.setEditPartFactory(new ProcessEditPartFactory(updateManager, uiSettings, template, instance));
		
		// For an instance the viewer content is its template. The instance itself reaches the edit
		// parts only through the factory set above.
		if (instance != null)
		{
			viewer.setContents(instance.getTemplate());
		}
		else
		{
			viewer.setContents(template);
		}
		
		// The shell as a window for the GEF draw2d rendering.
		/* As only drawing on widgets can be done a shell creates a rendering environment. It must be disposed. */
		Shell shell = null;

		// The SWT graphics context for manipulating the scale and further general aspects.
		/* It must be disposed as well. */
		GC gc = null;

		// The image on which the draw2d graphics will write.
		/* Also, this image has its resources which must be disposed. */
		Image image = null;

		// The draw2d graphics for writing on the image.
		Graphics g = null;
		
		try
		{
			// Inject the viewer(and everything contained) into the new shell. 
			shell = new Shell(display);
			shell.setLayout(new GridLayout());
			
			// this also creates the figures
			viewer.createControl(shell);
			shell.layout(true);
			shell.pack();

			// The root figure to paint.
			IFigure figure = rootEditPart.getFigure();

			// This rectangle allows the computation of sizes for the image.
			Rectangle r = figure.getBounds().getCopy();

			// If we want to scale ... but by how much?
			float hScale = 1.0f;

			// A width of 0 or less keeps the figure's own width. For example, option width 400 on
			// a figure 800 wide gives hScale 0.5 and an image 400 pixels wide.
			if (options.getWidth() > 0)
			{
				// We want to scale. Let us compute the required scaling level.
				hScale = (float) options.getWidth() / r.width;

				r.width *= hScale;
			}

			// The same procedure to compute the vertical scaling factor.
			float vScale = 1.0f;

			if (options.getHeight() > 0)
			{
				// This is computed independently of the width, so setting only one option scales
				// only that axis. For example, height 300 on a figure 600 high gives vScale 0.5.
				vScale = (float) options.getHeight() / r.height;

				r.height *= vScale;
			}

			// Create an empty image with the given target width and height.
			image = new Image(display, r.width, r.height);

			// Create the according graphics context and use that to create the actual graphics object.
			gc = new GC(image);
			g = new SWTGraphics(gc);

			// First correct the translational problems inserted by GEF's figure coordinates.
			g.translate(r.x * -1, r.y * -1);

			// Second scale the image.
			g.scale(hScale, vScale);

			// Third take care of the clipping for the view port.
			if (options.getViewPort() != null)
			{
				// Translate and scale are already in effect here, so the view port is given in
				// figure coordinates.
				de.bellero.adept2.model.graphical.Rectangle viewPort = options.getViewPort();

				// Convert the view port to a draw2d rectangle.
				g.clipRect(new Rectangle(viewPort.getX(), viewPort.getY(), viewPort.getWidth(), viewPort.getHeight()));
			}
			
			// Fourth render the image.
			figure.paint(g);

			// the areas of the nodes and data elements, in the coordinates of the (scaled) image
			for (Object part : viewer.getEditPartRegistry().values())
			{
				if (!(part instanceof GraphicalEditPart))
					continue;
				Object model = ((GraphicalEditPart) part).getModel();
				Rectangle b = ((GraphicalEditPart) part).getFigure().getBounds();
				de.bellero.adept2.model.graphical.Rectangle area = new de.bellero.adept2.model.graphical.Rectangle(
						Math.round((b.x - r.x) * hScale), Math.round((b.y - r.y) * vScale), Math.round(b.width * hScale), Math.round(b.height * vScale));
				if (model instanceof Node)
					nodeArea.put(((Node) model).getID(), area);
				else if (model instanceof DataElement && ((GraphicalEditPart) part).getFigure().isVisible())
					dataElementArea.put(((DataElement) model).getID(), area);
			}
			
			// Finally: storing the image data to allow access afterwards.
			imageData = (ImageData) image.getImageData().clone();
		}
		finally
		{
			// Dispose all SWT resources.
			if (g != null)
			{
				// Each resource is checked for null because an exception may occur before it is
				// created. The draw2d graphics is disposed before the GC it wraps.
				g.dispose();
			}

			if (image != null)
			{
				image.dispose();
			}

			if (gc != null)
			{
				gc.dispose();
			}
			
			if (shell!=null)
			{
				shell.dispose();
			}
		}
	

			
	}
	
}
