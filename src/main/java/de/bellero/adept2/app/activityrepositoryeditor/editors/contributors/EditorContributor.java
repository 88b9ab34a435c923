/*
 * Action bar contributor for the multi-page editors that adds no menu or toolbar items and does
 * nothing on page switches, as all three overrides are empty.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.contributors;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

public class EditorContributor
extends MultiPageEditorActionBarContributor
{
  @Override
  public void contributeToMenu(IMenuManager menuManager)
  {

  }

  @Override
  public void contributeToToolBar(IToolBarManager manager)
  {

  }

  @Override
  public void setActivePage(IEditorPart activeEditor)
  {

  }
}
