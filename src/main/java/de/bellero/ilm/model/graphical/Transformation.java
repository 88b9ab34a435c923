/*
 * Converts graphical DTOs between the ILM form, where optional numbers are nullable boxed values,
 * and the adept2 model, built through a GraphicalModelFactory. The fromIlm methods turn absent
 * values into zeros or pick a Rectangle constructor by which fields are set. The toIlm methods
 * drop values that are negative or zero so that they become absent. Rectangle conversion in both
 * directions is reused by the render-option and image-data converters.
 */
package de.bellero.ilm.model.graphical;

import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;

import java.util.Map;
import java.util.function.Function;

/**
 * Basic transformation methods to and from graphical ILM-DTOs.
 */
public class Transformation
{
   /**
    * Transform from ILM.
    * @param gmf factory
    * @param ro render options
    * @return adept2 transformed render options
    */
   public static de.bellero.adept2.model.graphical.RenderOptions fromIlm(GraphicalModelFactory gmf,
         de.bellero.ilm.model.graphical.RenderOptions ro)
   {
      de.bellero.adept2.model.graphical.RenderOptions ret = null;
      // A null input yields null. A missing width or height becomes 0, the value that toIlm leaves
      // out. Every visibility flag must be set, because each one is unboxed.
      if (ro != null)
      {
         int width = ro.width == null ? 0 : ro.width.intValue();
         int height = ro.height == null ? 0 : ro.height.intValue();
         de.bellero.adept2.model.graphical.Rectangle viewPort = ObjectTools
               .transformNullSafe(ro.viewPort, Transformation::fromIlm);
         ret = gmf.createRenderOptions(ro.type, width, height, viewPort, ro.dataEdgesVisible.booleanValue(),
               ro.dataElementsVisible.booleanValue(), ro.systemDataEdgesVisible.booleanValue(),
               ro.systemDataElementsVisible.booleanValue(), ro.decisionDataEdgesVisible.booleanValue(),
               ro.decisionDataElementsVisible.booleanValue(), ro.dataFlowLaneVisible.booleanValue(),
               ro.syncEdgesVisible.booleanValue(), ro.hiddenNodesVisible.booleanValue(), ro.advOptions);
      }
      return ret;
   }

   public static de.bellero.adept2.model.graphical.Rectangle fromIlm(de.bellero.ilm.model.graphical.Rectangle r)
   {
      de.bellero.adept2.model.graphical.Rectangle ret = null;
      if (r != null)
      {
         // Picks a constructor by which fields are set. A relative rectangle keeps only width and
         // height with the relative flag. A rectangle with both width and height keeps all four
         // values. Otherwise only x and y are used. For example, width 40 with height null, not
         // relative, gives a position-only rectangle.
         if (r.isRelative)
            ret = new de.bellero.adept2.model.graphical.Rectangle(r.width.intValue(), r.height.intValue(),
                  true);
         else if (r.width != null && r.height != null)
            ret = new de.bellero.adept2.model.graphical.Rectangle(r.x.intValue(), r.y.intValue(),
                  r.width.intValue(), r.height.intValue());
         else
            ret = new de.bellero.adept2.model.graphical.Rectangle(r.x.intValue(), r.y.intValue(), false);
      }
      return ret;
   }

   /**
    * Transform to ILM.
    * @param pid data
    * @return ILM-DTO
    */
   public static ProcessImageData toIlm(de.bellero.adept2.model.graphical.ProcessImageData pid)
   {
      ProcessImageData ret = null;
      if (pid != null)
      {
         ret = new ProcessImageData();
         ret.type = pid.getType();
         ret.image = pid.getImage();
         ret.imageSize = toIlm(pid.getImageSize());
         // Keys stay as they are and each rectangle goes through toIlm(Rectangle).
         ret.nodeArea = CollectionTools.transformMap(pid.getNodeArea(), Function.identity(), Transformation::toIlm);
         ret.dataElementArea = CollectionTools.transformMap(pid.getDataElementArea(), Function.identity(),
               Transformation::toIlm);
      }
      return ret;
   }

   public static Rectangle toIlm(de.bellero.adept2.model.graphical.Rectangle r)
   {
      Rectangle ret = null;
      if (r != null)
      {
         ret = new Rectangle();
         // Coordinates are kept only if both are at least 0, and sizes only if both are above 0.
         // So a rectangle of width 0 comes back from fromIlm as position-only.
         if (-1 < r.getX() && -1 < r.getY())
         {
            ret.x = r.getX();
            ret.y = r.getY();
         }
         if (0 < r.getWidth() && 0 < r.getHeight())
         {
            ret.width = r.getWidth();
            ret.height = r.getHeight();
         }
         ret.isRelative = r.isRelative();
      }
      return ret;
   }

   /**
    * Transform to ILM.
    * @param ro options
    * @return ILM-DTO
    */
   public static RenderOptions toIlm(de.bellero.adept2.model.graphical.RenderOptions ro)
   {
      // Unlike the other converters, ro must be non-null. A width or height of 0 or less stays
      // unset, and fromIlm maps that back to 0.
      RenderOptions ret = new RenderOptions();
      ret.advOptions = ro.getAdvancedOptions();
      ret.dataEdgesVisible = ro.dataEdgesVisible();
      ret.dataElementsVisible = ro.dataElementsVisible();
      ret.dataFlowLaneVisible = ro.dataFlowLaneVisible();
      ret.decisionDataEdgesVisible = ro.decisionDataEdgesVisible();
      ret.decisionDataElementsVisible = ro.decisionDataElementsVisible();
      if (0 < ro.getHeight())
         ret.height = ro.getHeight();
      ret.hiddenNodesVisible = ro.hiddenNodesVisible();
      ret.syncEdgesVisible = ro.syncEdgesVisible();
      ret.systemDataEdgesVisible = ro.systemDataEdgesVisible();
      ret.systemDataElementsVisible = ro.systemDataElementsVisible();
      ret.type = ro.getType();
      ret.viewPort = toIlm(ro.getViewPort());
      if (0 < ro.getWidth())
         ret.width = ro.getWidth();
      return ret;
   }

   /**
    * Transform from ILM.
    * @param gmf factory
    * @param ipid data
    * @return adept2 transformed data
    */
   public static de.bellero.adept2.model.graphical.ProcessImageData fromIlm(GraphicalModelFactory gmf,
         de.bellero.ilm.model.graphical.ProcessImageData ipid)
   {
      // Keys pass through unchanged. Only the width and height of imageSize reach the factory, so
      // its position and relative flag are not used. Both ipid and imageSize must be non-null.
      Map<Integer, de.bellero.adept2.model.graphical.Rectangle> nodeArea = CollectionTools
            .transformMap(ipid.nodeArea, k -> k, r -> Transformation.fromIlm(r));
      Map<Integer, de.bellero.adept2.model.graphical.Rectangle> dataElementArea = CollectionTools
            .transformMap(ipid.dataElementArea, k -> k, r -> Transformation.fromIlm(r));
      return gmf.createProcessImageData(ipid.type, ipid.image, ipid.imageSize.width.intValue(),
            ipid.imageSize.height.intValue(), nodeArea, dataElementArea);
   }
}
