/*
 * Draws a process data element as a node whose container shows only top and bottom lines: dotted
 * and 2 px normally, dashed and 1 px when virtual, which also puts a marker icon on the top label.
 * The figure keeps its edit part so it can compute a preferred horizontal position from the
 * figures it is connected to, and revalidates when that position changes. setLineStyle changes the
 * style until resetLineStyle restores the one matching the virtual flag.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

public class DataFigure extends NodeFigure
{

	/**
	 * Used only as the image-registry key; the image itself is loaded from the same path relative
	 * to Activator.
	 */
	private String			VIRTUAL_ICON	= "widgets/icons/virt.png";

	private boolean			isVirtual		= false;
	/**
	 * Last average returned by getPreferredLocation; a different new value triggers revalidation.
	 */
	private int				lastLocation	= 0;
	private DataElementEditPart	editpart;


	public DataFigure(DataElementEditPart editpart)
	{
		this.editpart = editpart;
	}

	public void setVirtual(boolean virtual)
	{

		Image image = null;
		if (virtual)
		{
			ImageRegistry imageRegistry = Activator.getDefault().getImageRegistry();
			image = imageRegistry.get(VIRTUAL_ICON);
			if (image == null)
			{
				// Loaded once and cached, after which the registry owns the image.
				image = ImageDescriptor.createFromFile(Activator.class, "widgets/icons/virt.png").createImage();
				imageRegistry.put(VIRTUAL_ICON, image);
			}
		}
		setIcon(image);
		isVirtual = virtual;
		// The cast needs the RectangleFigure built by createContainer.
		RectangleFigure fig = (RectangleFigure) container;
		fig.setLineStyle(isVirtual ? SWT.LINE_DASH : SWT.LINE_DOT);
		fig.setLineWidth(isVirtual ? 1 : 2);
	}

	@Override
	public void setIcon(Image icon)
	{
		this.topLabel.setIcon(icon);
	}

	@Override
	protected void initializeFigure()
	{
		super.initializeFigure();
		this.add(this.topLabel, 0);
	}

	/**
	 * Averages the left x of every figure at the other end of this element's connections, outgoing
	 * and incoming alike, skipping ends with no edit part. Partners at x=40 and x=100 give 70, no
	 * partners give 0, and integer division truncates.
	 */
	public int getPreferredLocation()
	{
		List<Point> points = new ArrayList<Point>(0);
		for (Object c : editpart.getSourceConnections())
		{
			AbstractGraphicalEditPart target = (((AbstractGraphicalEditPart) ((ConnectionEditPart) c).getTarget()));
			if (target == null)
			{
				continue;
			}
			Rectangle bounds = target.getFigure().getBounds();
			points.add(new Point(bounds.x, bounds.y));
		}
		for (Object c : editpart.getTargetConnections())
		{
			AbstractGraphicalEditPart target = ((AbstractGraphicalEditPart) (((ConnectionEditPart) c).getSource()));
			if (target == null)
			{
				continue;
			}
			Rectangle bounds = target.getFigure().getBounds();
			points.add(new Point(bounds.x, bounds.y));
		}

		int location = 0;
		if (points.size() > 0)
		{
			for (Point p : points)
			{
				location += p.x;
			}
			location /= points.size();
		}

		// Layout is invalidated only when the average moves, so repeated calls with unchanged
		// partners do not revalidate.
		if (location != lastLocation)
		{
			lastLocation = location;
			this.revalidate();
		}
		return location;
	}

	@Override
	protected Figure createContainer()
	{
		RectangleFigure rectangle = new RectangleFigure()
		{
			@Override
			protected void outlineShape(Graphics graphics)
			{
				// Only the top and bottom edges are drawn, inset by half the line width so a thick
				// line stays inside the bounds; width 100 with line width 2 spans r.x+1 to r.x+99.
				Rectangle r = getBounds();
				int x = r.x + (lineWidth / 2);
				int y = r.y + (lineWidth / 2);
				int w = r.width - Math.max(1, lineWidth);
				int h = r.height - Math.max(1, lineWidth);
				graphics.drawLine(x, y, x + w, y);
				graphics.drawLine(x, y + h, x + w, y + h);
			}
		};

		rectangle.setLineWidth(2);
		rectangle.setLineStyle(SWT.LINE_DOT);
		return rectangle;
	}

	@Override
	public void setSelected(boolean select)
	{
		// Only the line width changes here; the line style set by setVirtual or setLineStyle stays
		// as it was.
		if (container instanceof RectangleFigure)
		{
			((RectangleFigure) container).setLineWidth(select ? 3 : 2);
		}
	}

	public DataElementEditPart getEditPart()
	{
		return editpart;
	}
	
	public void setLineStyle(int lineStyle){
		RectangleFigure fig = (RectangleFigure) container;
		fig.setLineStyle(lineStyle);
	}
	
	public void resetLineStyle(){
		RectangleFigure fig = (RectangleFigure) container;
		fig.setLineStyle(isVirtual ? SWT.LINE_DASH : SWT.LINE_DOT);
	}

}
