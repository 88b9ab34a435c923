/*
 * Template-level time model that gives its superclass a CSTN2STNProjection of the given CSTN, so
 * inherited queries see each edge as its smallest labeled value. The unprojected CSTN is kept
 * separately and returned by getBaseTimeModel. getValue turns a missing projected edge into a
 * positive infinite distance.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnImpl;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.timemodel.TemplateTimeModel;
import de.bellero.adept2.model.timemodel.tcn.CSTN;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.NodeMapping;
import de.bellero.adept2.model.timemodel.tcn.TCNTemplateTimeModel;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.STNEdge;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CSTNTemplateTimeModel
    extends TCNTemplateTimeModel<LabeledTimePoint, STNEdge>
    implements TemplateTimeModel
{

    /**
     * The labeled network itself, as opposed to the projection held by the superclass.
     */
    private CSTN baseCstnu;

    public CSTNTemplateTimeModel(
        Template template, CSTN cstnu, Collection<NodeMapping<LabeledTimePoint>> nodeMapping,
        LabeledTimePoint creationTimePoint, LabeledTimePoint startTimePoint, LabeledTimePoint endTimePoint,
        Map<Integer, List<URI>> updateTriggers )
    {
        super( template, new CSTN2STNProjection( cstnu ), nodeMapping, creationTimePoint,
               startTimePoint, endTimePoint, updateTriggers );
        this.baseCstnu = cstnu;
    }

    @Override
    protected TimeDistance getValue( STNEdge edge )
    {
        // A missing edge reads as an infinite upper bound, the usual STN meaning of no constraint
        // between two time points.
        if( edge == null )
        {
            return DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;
        }
        else
        {
            // The projected edge's single value is the minimum over the CSTN edge's labeled
            // values.
            TimeDistance value = edge.getValue().getValue();
            return value;
        }
    }

    @Override
    public CSTN getBaseTimeModel()
    {
        return baseCstnu;
    }
}
