package de.bellero.adept2.ui.util.jface;

import de.bellero.adept2.util.ArgChecks;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

/**
 * A resource manager manages colors and fonts.<br>
 * <br>
 * Within a resource manager a color or font can be defined with a unique key.<br>
 * If a color or font with a certain key is needed, the appropriate {@link Color}
 * or {@link Font} is created.<br>
 * A resource manager can have several parent resource managers. If a color or
 * font is not defined in the resource manager itself, its parents are searched
 * in order.
 */
public class ResourceManager {

  /**
   * Null when created for a bare Display; only the widget constructors set it.
   */
  private Widget widget;
  private Display display;
  /**
   * Searched front to back; a key defined locally always wins over every parent.
   */
  private LinkedList<ResourceManager> parents = new LinkedList<ResourceManager>();

  private ListenerList listeners = new ListenerList();

  /**
   * Maps stay null until the first define or lookup that needs them, so every read checks for
   * null.
   */
  private Map<String, ColorDescriptor> defColors;
  /**
   * Cache owned by this manager: everything in it is disposed by dispose(), so callers must not
   * dispose returned colors.
   */
  private Map<ColorDescriptor, Color> colors;

  private Map<String, FontDescriptor> defFonts;
  private Map<FontDescriptor, Font> fonts;

  /**
   * Creates a new resource manager for the given display.
   *
   * @param owner display of the new resource manager
   */
  public ResourceManager( Display owner ) {
    ArgChecks.notNull(owner, "owner");

    this.display = owner;
  }

  /**
   * Creates a new resource manager for the given widget. The display of the
   * resource manager is the display of the widget. When the widget is disposed,
   * this resource manager is also disposed.
   *
   * @param owner widget of the new resource manager
   */
  public ResourceManager( Widget owner ) {
    ArgChecks.notNull(owner, "owner");

    this.widget = owner;
    this.display = owner.getDisplay();

    // Ties the lifetime of the created colors and fonts to the widget: they are released when the
    // widget is disposed.
    this.widget.addListener(SWT.Dispose, new Listener() {

      @Override
      public void handleEvent( Event event ) {
        dispose();
      }
    });
  }

  /**
   * Creates a new resource manager for the same display with the specified
   * parent resource manager.
   *
   * @param parent resource manager for the new resource manager
   */
  public ResourceManager( ResourceManager parent ) {
    this(parent.getDisplay());
    ArgChecks.notNull(parent, "parent");

    this.parents.add(parent);
  }

  /**
   * Creates a new resource manager for the same display of the given widget
   * with the specified parent resource manager. When the widget is disposed,
   * this resource manager is also disposed.
   *
   * @param owner widget of the new resource manager
   * @param parent resource manager for the new resource manager
   *
   * @see #ResourceManager(Widget)
   */
  public ResourceManager( Widget owner, ResourceManager parent ) {
    this(owner);
    ArgChecks.notNull(parent, "parent");

    this.parents.add(parent);
  }

  public Widget getOwner() {
    return this.widget;
  }

  public Display getDisplay() {
    return this.display;
  }

  /**
   * Gives the new parent precedence over all existing parents in key lookups.
   */
  public void addParentAsFirst( ResourceManager parent ) {
    ArgChecks.notNull(parent, "parent");

    this.parents.addFirst(parent);
  }

  /**
   * The new parent is consulted only after all existing parents.
   */
  public void addParentAsLast( ResourceManager parent ) {
    ArgChecks.notNull(parent, "parent");

    this.parents.addLast(parent);
  }

  /**
   * True if the key is defined here or in any ancestor, in the same order getColor(String)
   * searches.
   */
  public boolean hasColor( String key ) {
    boolean ret = false;

    if(this.defColors == null || !this.defColors.containsKey(key)) {
      for(ResourceManager parent: this.parents) {
        if(parent.hasColor(key)) {
          ret = true;
          break;
        }
      }
    }
    else {
      ret = true;
    }

    return ret;
  }

  public ColorDescriptor getColorDescriptor( String key ) {
    ArgChecks.notNull(key, "key");

    ColorDescriptor descriptor = null;

    if(this.defColors != null) {
      descriptor = this.defColors.get(key);
    }

    if(descriptor == null) {
      for(ResourceManager parent: this.parents) {
        descriptor = parent.getColorDescriptor(key);
        if(descriptor != null) {
          break;
        }
      }
    }

    return descriptor;
  }

  /**
   * Resolved in the first manager, this one or an ancestor, that defines the key, and cached and
   * owned by that manager, so it stays alive only as long as that manager is not disposed.
   */
  public Color getColor( String key ) {
    ArgChecks.notNull(key, "key");

    Color color = null;

    if(this.defColors != null) {
      ColorDescriptor descriptor = this.defColors.get(key);
      if(descriptor != null) {
        color = getColor(descriptor);
      }
    }

    if(color == null) {
      for(ResourceManager parent: this.parents) {
        color = parent.getColor(key);
        if(color != null) {
          break;
        }
      }
    }

    return color;
  }

  public Color getColor( RGB rgb ) {
    return getColor(ColorDescriptor.createFrom(rgb));
  }

  /**
   * Equal descriptors share one Color, e.g. two calls with RGB(255, 0, 0) return the same
   * instance.
   */
  public Color getColor( ColorDescriptor descriptor ) {
    ArgChecks.notNull(descriptor, "descriptor");

    if(this.colors == null) {
      this.colors = new HashMap<ColorDescriptor, Color>();
    }

    Color color = this.colors.get(descriptor);
    if(color == null) {
      color = descriptor.createColor(getDisplay());
      this.colors.put(descriptor, color);
    }

    return color;
  }

  public void defineColor( String key, int r, int g, int b ) {
    defineColor(key, new RGB(r, g, b));
  }

  public void defineColor( String key, RGB rgb ) {
    defineColor(key, ColorDescriptor.createFrom(rgb));
  }

  public void defineColor( String key, ColorDescriptor descriptor ) {
    ArgChecks.notNull(key, "key");
    ArgChecks.notNull(descriptor, "descriptor");

    if(this.defColors == null) {
      this.defColors = new HashMap<String, ColorDescriptor>();
    }

    // A null old value never equals the new descriptor, so a first definition always fires an
    // event.
    ColorDescriptor oldDescriptor = this.defColors.put(key, descriptor);

    // Redefining a key with an equal descriptor is silent. The event reaches only this manager's
    // listeners, not those of child managers.
    if(!descriptor.equals(oldDescriptor)) {
      firePropertyChangeEvent(key, oldDescriptor, descriptor);
    }
  }

  /**
   * Only local definitions are removed, so a parent's definition of the same key becomes visible
   * again. No event fires if the key was not defined here.
   */
  public void undefineColor( String key ) {
    ArgChecks.notNull(key, "key");

    if(this.defColors != null) {
      ColorDescriptor oldDescriptor = this.defColors.remove(key);

      if(oldDescriptor != null) {
        firePropertyChangeEvent(key, oldDescriptor, null);
      }
    }
  }

  /**
   * Same lookup order as hasColor, applied to fonts.
   */
  public boolean hasFont( String key ) {
    boolean ret = false;

    if(this.defFonts == null || !this.defFonts.containsKey(key)) {
      for(ResourceManager parent: this.parents) {
        if(parent.hasFont(key)) {
          ret = true;
          break;
        }
      }
    }
    else {
      ret = true;
    }

    return ret;
  }

  public FontDescriptor getFontDescriptor( String key ) {
    ArgChecks.notNull(key, "key");

    FontDescriptor descriptor = null;

    if(this.defFonts != null) {
      descriptor = this.defFonts.get(key);
    }

    if(descriptor == null) {
      for(ResourceManager parent: this.parents) {
        descriptor = parent.getFontDescriptor(key);
        if(descriptor != null) {
          break;
        }
      }
    }

    return descriptor;
  }

  /**
   * Like getColor(String): the font is cached in the manager that defines the key.
   */
  public Font getFont( String key ) {
    ArgChecks.notNull(key, "key");

    Font font = null;

    if(this.defFonts != null) {
      FontDescriptor descriptor = this.defFonts.get(key);
      if(descriptor != null) {
        font = getFont(descriptor);
      }
    }

    if(font == null) {
      for(ResourceManager parent: this.parents) {
        font = parent.getFont(key);
        if(font != null) {
          break;
        }
      }
    }

    return font;
  }

  /**
   * Equal descriptors share one Font instance, owned and later disposed by this manager.
   */
  public Font getFont( FontDescriptor descriptor ) {
    ArgChecks.notNull(descriptor, "descriptor");

    if(this.fonts == null) {
      this.fonts = new HashMap<FontDescriptor, Font>();
    }

    Font font = this.fonts.get(descriptor);
    if(font == null) {
      font = descriptor.createFont(getDisplay());
      this.fonts.put(descriptor, font);
    }

    return font;
  }

  public void defineFont( String key, FontDescriptor descriptor ) {
    ArgChecks.notNull(key, "key");
    ArgChecks.notNull(descriptor, "descriptor");

    if(this.defFonts == null) {
      this.defFonts = new HashMap<String, FontDescriptor>();
    }

    FontDescriptor oldDescriptor = this.defFonts.put(key, descriptor);

    // Same rule as defineColor: fires on a first definition or on a change to a non-equal
    // descriptor.
    if(oldDescriptor == null || !descriptor.equals(oldDescriptor)) {
      firePropertyChangeEvent(key, oldDescriptor, descriptor);
    }
  }

  public void undefineFont( String key ) {
    ArgChecks.notNull(key, "key");

    if(this.defFonts != null) {
      FontDescriptor oldDescriptor = this.defFonts.remove(key);

      if(oldDescriptor != null) {
        firePropertyChangeEvent(key, oldDescriptor, null);
      }
    }
  }

  public void addPropertyChangeListener( IPropertyChangeListener listener ) {
    this.listeners.add(listener);
  }

  public void removePropertyChangeListener( IPropertyChangeListener listener ) {
    this.listeners.remove(listener);
  }

  private void firePropertyChangeEvent( String property, Object oldValue, Object newValue ) {
    if(!this.listeners.isEmpty()) {
      PropertyChangeEvent event = new PropertyChangeEvent(this, property, oldValue, newValue);

      // getListeners() returns a snapshot, so a listener may add or remove listeners while being
      // notified.
      for(Object listener: this.listeners.getListeners()) {
        ((IPropertyChangeListener) listener).propertyChange(event);
      }
    }
  }

  /**
   * Releases only resources created by this manager. Parents and the definition maps are left
   * untouched.
   */
  public void dispose() {
    if(this.colors != null) {
      for(Color color: this.colors.values()) {
        color.dispose();
      }
    }

    if(this.fonts != null) {
      for(Font font: this.fonts.values()) {
        font.dispose();
      }
    }
  }
}
