/*
 * Extends the JFace menu manager so that a submenu entry can show an icon. setImageDescriptor only
 * stores the descriptor, and it is read when fill runs. After the superclass has created the menu
 * item, fill turns the descriptor into an SWT image, sets it on the item, and disposes of the
 * image when that item is disposed.
 */
package de.bellero.adept2.ui.util;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MenuManagerWithIcon extends MenuManager {

  /**
   * Optional icon; when it is null, fill leaves the item without an image.
   */
  private ImageDescriptor image;

  public MenuManagerWithIcon() {
    super();
  }

  public MenuManagerWithIcon(String text) {
    super(text);
  }

  public MenuManagerWithIcon(String text, String id) {
    super(text, id);
  }

  /**
   * Returns the image used for this menu item.
   */
  public ImageDescriptor getImageDescriptor() {
    return image;
  }

  /**
   * Sets the image for this menu item.
   * 
   * @param image
   *          the icon used to represent the action
   */
  public void setImageDescriptor(ImageDescriptor image) {
    this.image = image;
  }

  @Override
  public void fill(Menu parent, int index) {
    super.fill(parent, index);

    if (image != null) {
      // Assumes super.fill has just placed the cascade item at this index in the parent menu.
      MenuItem menuItem = parent.getItem(index);

      // Each fill creates a new image. SWT images hold native resources, so the dispose listener
      // below frees each one together with the item that shows it.
      final Image image = this.image.createImage();
      menuItem.setImage(image);

      menuItem.addDisposeListener(new DisposeListener() {

        @Override
        public void widgetDisposed(DisposeEvent e) {
          image.dispose();
        }
      });
    }

  }

}
