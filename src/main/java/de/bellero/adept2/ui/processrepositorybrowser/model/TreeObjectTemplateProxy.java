/*
 * Tree node for a template proxy that holds only a name, and getObject returns null.
 */
package de.bellero.adept2.ui.processrepositorybrowser.model;

public class TreeObjectTemplateProxy extends DefaultTreeObject
{
   public TreeObjectTemplateProxy( String name )
   {
      super(name);
   }

   @Override
   public Object getObject()
   {
      return null;
   }

}
