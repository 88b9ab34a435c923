/*
 * Supplies a JFace tree that shows which templates reference a given template. The single root is
 * the template carried by the RepositoryParentReferenceInput. When the input changes, the whole
 * parent tree for that template is fetched once from the process repository into childTree, and
 * getChildren and hasChildren answer from that map. Map keys are matched by template ID rather
 * than by object identity, so separately fetched proxies still find their entries. inputChanged
 * has to run before children are requested, since childTree is unset until then, and getParent
 * gives no parent for any element.
 */
package de.bellero.adept2.ui.processrepositorybrowser;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.model.processmodel.TemplateProxy;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.AbstractHashedMap;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ParentReferenceContentProvider implements ITreeContentProvider
{
    /**
     * Maps each template to the templates listed under it in the tree; the map is replaced as a
     * whole on every input change.
     */
    protected Map<TemplateProxy, Collection<TemplateProxy>> childTree;

    protected final ProcessRepository processRepository;

    public ParentReferenceContentProvider( ProcessRepository processRepository )
    {
        this.processRepository = processRepository;
    }

    @Override
    public Object[] getElements( Object inputElement )
    {
        return new Object[] { ( (RepositoryParentReferenceInput)inputElement ).getTemplate() };
    }

    @Override
    public Object[] getChildren( Object parentElement )
    {
        TemplateProxy parentTemp = (TemplateProxy)parentElement;
        return childTree.get( parentTemp ).toArray();
    }

    @Override
    public void inputChanged( Viewer viewer, Object oldInput, Object newInput )
    {
        ITreeContentProvider.super.inputChanged( viewer, oldInput, newInput );
        if ( newInput == null )
        {
            // A null input leaves an empty map, so hasChildren reports false for every element.
            childTree = Collections.emptyMap();
        }
        else
        {
            UUID templId = ( (RepositoryParentReferenceInput)newInput ).getTemplate().getID();
            SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
            // Keys and values are compared by template UUID instead of by the proxies' own
            // equality.
            childTree = new AbstractHashedMap<TemplateProxy, Collection<TemplateProxy>>( 16 ) // AbstractHashedMap.DEFAULT_CAPACITY, which is protected
            {
                @Override
                protected boolean isEqualKey( Object key1, Object key2 )
                {
                    boolean ret;
                    if ( key1 == null )
                    {
                        ret = key2 == null;
                    }
                    else if ( key2 == null )
                    {
                        ret = false;
                    }
                    else
                    {
                        TemplateProxy tp1 = (TemplateProxy)key1;
                        TemplateProxy tp2 = (TemplateProxy)key2;
                        ret = tp1.getID().equals( tp2.getID() );
                    }
                    return ret;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected boolean isEqualValue( Object value1, Object value2 )
                {
                    if ( value1 == null )
                    {
                        if ( value2 == null )
                            return true;
                        else
                            return false;
                    }
                    else
                    {
                        if ( value2 == null )
                            return false;
                    }

                    // If both contain the same template IDs, they are equal.
                    Collection<UUID> uuid2 = ( (Collection<TemplateProxy>)value2 ).stream()
                            .map( tp1 -> tp1.getID() )
                            .collect( Collectors.toSet() );

                    // Each ID in value1 must remove one entry from value2's ID set, and nothing
                    // may be left over. So {A,B} equals {B,A}, but {A,A} against {A} fails on the
                    // second A.
                    for ( TemplateProxy tp : (Collection<TemplateProxy>)value1 )
                    {
                        if ( !uuid2.remove( tp.getID() ) )
                            return false;
                    }

                    return uuid2.isEmpty();
                }

                @Override
                protected int hash( Object key )
                {
                    // Hashes by ID to stay consistent with isEqualKey.
                    return ( (TemplateProxy)key ).getID().hashCode();
                }
            };

            // The repository result is copied entry by entry into the ID-keyed map, using the
            // session of the activator's administration service.
            childTree.putAll( processRepository.getParentTree( session, templId ) );
        }
    }

    @Override
    public Object getParent( Object element )
    {
        return null;
    }

    @Override
    public boolean hasChildren( Object element )
    {
        Collection<TemplateProxy> parents = childTree.get( element );
        if ( parents == null || parents.isEmpty() )
            return false;
        else
            return true;
    }
}
