package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.TimeModelConstants.ReferencePoint;
import de.bellero.adept2.model.globals.TimeModelConstants.RelationType;
import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides utility methods for handling temporal information represented by time attributes.
 */
public class TimeModelTools {

	/**
	 * Returns the temporal information of the given template from the plug-in data.
	 * <p/>
	 * This method is for internal use only.
	 * 
	 * @param tme
	 *            The {@link Template}.
	 * @return The time model attributes for the given element or <code>null</code> if the given element has no such temporal information.
	 */
	protected static TemplateTemporalInformation getTemplateTemporalInformation(Template tme) {
		// The plug-in data key is "TimeData." followed by the simple class name. Renaming
		// TemplateTemporalInformation changes the key, and stored data is then no longer found.
		PluginData pd = tme.getPluginData("TimeData." + TemplateTemporalInformation.class.getSimpleName());
		TemplateTemporalInformation tt = null;
		if (pd != null) {
			// The view is built over a new HashMap copy instead of the map returned by
			// getPluginData.
			Map<String, String> data = new HashMap<>(pd.getPluginData());
			tt = ModelViewer.createView(data, TemplateTemporalInformation.class);
		}
		return tt;
	}

	/**
	 * Returns the duration of a process based on the temporal information of a given {@link Template}.
	 * 
	 * @param t
	 *            {@link Template} The {@link Template} object from which to get a duration.
	 *            <p/>
	 *            <br/>
	 * @return A {@link ProcessDuration} containing the duration as represented by the given {@link Template}.
	 */
	public static ProcessDuration getProcessDuration(Template t) {

		// The combined template entry wins whenever it exists. The separate ProcessDuration entry
		// is read only when no combined entry is stored.
		TemplateTemporalInformation tt = getTemplateTemporalInformation(t);
		ProcessDuration pd = null;
		if (tt != null) {
			pd = tt.getProcessDuration();
		} else {
			PluginData pluginData = t.getPluginData("TimeData." + ProcessDuration.class.getSimpleName());
			if (pluginData != null) {
				// Unlike the combined lookup, this view is created directly over the map returned
				// by getPluginData, without a copy.
				pd = ModelViewer.createView(pluginData.getPluginData(), ProcessDuration.class);
			}
		}
		return pd;
	}

	/**
	 * Returns the activity duration based on the temporal information of a given {@link Node}.
	 * 
	 * @param n
	 *            {@link Node} The {@link Node} object for which to return the {@link ActivityDuration}.
	 *            <p/>
	 *            <br/>
	 * @return An {@link ActivityDuration} object containing the activity duration as represented by the given {@link Node}.
	 */
	public static ActivityDuration getActivityDuration(Node n) {
		ActivityDuration ad = null;
		// The combined NodeTemporalInformation entry takes precedence. If it exists, the single
		// ActivityDuration entry is never consulted, even when the combined view has no duration.
		NodeTemporalInformation nd = getNodeTemporalInformation(n);
		if (nd != null) {
			ad = nd.getActivityDuration();
		} else {
			PluginData pluginData = n.getPluginData("TimeData." + ActivityDuration.class.getSimpleName());
			if (pluginData != null) {
				ad = ModelViewer.createView(new HashMap<String, String>(pluginData.getPluginData()), ActivityDuration.class);
			}
		}
		return ad;
	}

	/**
	 * Returns the temporal information of the given constraint edge from the plug-in data.
	 * <p/>
	 * This method is for internal use only.
	 * 
	 * @param ce
	 *            The {@link ConstraintEdge}.
	 * @return The time model attributes for the given element or <code>null</code> if the given element has no such temporal information.
	 */
	protected static ConstraintEdgeTemporalInformation getEdgeTemporalInformation(ConstraintEdge ce) {
		// The key depends on the simple name of ConstraintEdgeTemporalInformation. This entry is
		// looked up before the single TimeLag entry.
		PluginData pd = ce.getPluginData("TimeData." + ConstraintEdgeTemporalInformation.class.getSimpleName());
		ConstraintEdgeTemporalInformation ce2 = null;
		if (pd != null) {
			Map<String, String> data = new HashMap<>(pd.getPluginData());
			ce2 = ModelViewer.createView(data, ConstraintEdgeTemporalInformation.class);
		}
		return ce2;
	}

	/**
	 * Returns an array that contains the time lags for the given {@link ConstraintEdge}.
	 * 
	 * @param ce
	 *            The {@link ConstraintEdge} for which the time lags shall be returned.
	 * @return An array of {@link TimeLag} objects containing the time lags represented by the given {@link ConstraintEdge}.
	 */
	public static TimeLag[] getTimeLags(ConstraintEdge ce) {
		ConstraintEdgeTemporalInformation eti = getEdgeTemporalInformation(ce);
		// With no temporal information at all, the result is an empty array, never null, from this
		// default. The fallback entry holds at most one TimeLag, so that path yields an array of
		// length one.
		TimeLag[] t = new TimeLag[0];
		if (eti != null) {
			t = eti.getTimeLags();
		} else {
			PluginData pluginData = ce.getPluginData("TimeData." + TimeLag.class.getSimpleName());
			if (pluginData != null) {
				t = new TimeLag[1];
				t[0] = ModelViewer.createView(new HashMap<String, String>(pluginData.getPluginData()), TimeLag.class);
			}
		}
		return t;
	}

	/**
	 * Returns the “time lag” for the given {@link ConstraintEdge} and relation type.
	 * 
	 * @param ce
	 *            The {@link ConstraintEdge} for which the time lag is returned.
	 * @param t
	 *            relation type
	 * @return A {@link TimeLag} object containing the time lag represented by the given {@link ConstraintEdge}.
	 */
	public static TimeLag getTimeLag(ConstraintEdge ce, RelationType t) {

		ConstraintEdgeTemporalInformation eti = getEdgeTemporalInformation(ce);
		TimeLag timeLag = null;
		if (eti != null) {

			TimeLag[] timeLags = eti.getTimeLags();

			// A combined entry may exist without any time lags, and that case yields null.
			if (timeLags != null) {

				for (TimeLag timeLag2 : timeLags) {
					// t must not be null because equals is called on it. If several lags share the
					// relation type, the first one in array order is returned.
					if (t.equals(timeLag2.getRelationType())) {
						timeLag = timeLag2;
						break;
					}
				}
			}
		} else {

			PluginData pluginData = ce.getPluginData("TimeData." + TimeLag.class.getSimpleName());
			if (pluginData != null) {
				timeLag = ModelViewer.createView(pluginData.getPluginData(), TimeLag.class);
				// The single TimeLag entry holds only one relation type. A request for a different
				// type returns null instead of the stored lag.
				if (!timeLag.getRelationType().equals(t)) {
					timeLag = null;
				}

			}
		}

		return timeLag;
	}

	/**
	 * Returns the start time point of the given {@link Node} defined as a fixed date.
	 * 
	 * @param n
	 *            {@link Node} The {@link Node} object for which to return the {@link FixedDate}.
	 *            <p/>
	 *            <br/>
	 * @return A {@link FixedDate} object that represents the start time point as a fixed date.
	 */
	public static FixedDate getStartFixedDate(Node n) {
		FixedDate fd = null;
		NodeTemporalInformation nd = getNodeTemporalInformation(n);
		if (nd != null) {
			fd = nd.getStartFixedDate();
		} else {
			PluginData pluginData = n.getPluginData("TimeData." + FixedDate.class.getSimpleName());
			if (pluginData != null) {
				fd = ModelViewer.createView(pluginData.getPluginData(), FixedDate.class);
				// Start and completion share one FixedDate entry, so the fallback can hold only
				// one of them. The stored reference point decides which getter returns it. A
				// missing reference point makes both getters return null.
				if (fd.getReferencePoint() != ReferencePoint.START) {
					fd = null;
				}
			}
		}

		return fd;
	}

	/**
	 * Returns the completion time point of the given {@link Node} defined as a fixed date.
	 * 
	 * @param n
	 *            {@link Node} The {@link Node} object for which to return the {@link FixedDate}.
	 *            <p/>
	 *            <br/>
	 * @return A {@link FixedDate} object that represents the completion time point as a fixed date.
	 */
	public static FixedDate getCompletionFixedDate(Node n) {
		FixedDate fd = null;
		NodeTemporalInformation nd = getNodeTemporalInformation(n);
		if (nd != null) {
			fd = nd.getCompletionFixedDate();
		} else {
			PluginData pluginData = n.getPluginData("TimeData." + FixedDate.class.getSimpleName());
			if (pluginData != null) {
				fd = ModelViewer.createView(pluginData.getPluginData(), FixedDate.class);
				// This is the completion counterpart of the start lookup. It reads the same
				// FixedDate entry and keeps it only if its reference point is COMPLETION.
				if (fd.getReferencePoint() != ReferencePoint.COMPLETION) {
					fd = null;
				}
			}
		}
		return fd;
	}

	/**
	 * Returns the start time point of the given {@link Node} defined using default time slots.
	 * 
	 * @param n
	 *            {@link Node} The {@link Node} object for which to return the {@link ScheduleRestrictedElement}.
	 *            <p/>
	 *            <br/>
	 * @return A {@link ScheduleRestrictedElement} object that represents the start time point using a default time slot.
	 */
	public static ScheduleRestrictedElement getStartSchedule(Node n) {
		ScheduleRestrictedElement sre = null;
		NodeTemporalInformation nd = getNodeTemporalInformation(n);
		if (nd != null) {
			sre = nd.getStartSchedule();
		} else {
			PluginData pluginData = n.getPluginData("TimeData." + ScheduleRestrictedElement.class.getSimpleName());
			if (pluginData != null) {
				sre = ModelViewer.createView(pluginData.getPluginData(), ScheduleRestrictedElement.class);
				// Start and completion schedules share a single ScheduleRestrictedElement entry.
				// The entry is returned only when its reference point is START.
				if (sre.getReferencePoint() != ReferencePoint.START) {
					sre = null;
				}
			}
		}
		return sre;
	}

	/**
	 * Returns the completion time point of the given {@link Node} defined using default time slots.
	 * 
	 * @param n
	 *            {@link Node} The {@link Node} object for which to return the {@link ScheduleRestrictedElement}.
	 *            <p/>
	 *            <br/>
	 * @return A {@link ScheduleRestrictedElement} object that represents the completion time point using a default time slot.
	 */
	public static ScheduleRestrictedElement getCompletionSchedule(Node n) {
		ScheduleRestrictedElement sre = null;
		NodeTemporalInformation nd = getNodeTemporalInformation(n);
		if (nd != null) {
			sre = nd.getCompletionSchedule();
		} else {
			PluginData pluginData = n.getPluginData("TimeData." + ScheduleRestrictedElement.class.getSimpleName());
			if (pluginData != null) {
				sre = ModelViewer.createView(pluginData.getPluginData(), ScheduleRestrictedElement.class);
				// This reads the same shared schedule entry as the start lookup, and returns it
				// only for reference point COMPLETION.
				if (sre.getReferencePoint() != ReferencePoint.COMPLETION) {
					sre = null;
				}
			}
		}
		return sre;
	}

	/**
	 * Returns the validity period for the start time point of the given {@link Node}.
	 * 
	 * @param n
	 *            {@link Node} The {@link Node} object for which to return the {@link ValidityPeriod}.
	 *            <p/>
	 *            <br/>
	 * @return A {@link ValidityPeriod} object that represents the validity period for the start time point.
	 */
	public static ValidityPeriod getStartValidityPeriod(Node n) {
		ValidityPeriod vp = null;
		NodeTemporalInformation nd = getNodeTemporalInformation(n);
		if (nd != null) {
			vp = nd.getStartValidityPeriod();
		} else {
			PluginData pluginData = n.getPluginData("TimeData." + ValidityPeriod.class.getSimpleName());

			if (pluginData != null) {
				vp = ModelViewer.createView(pluginData.getPluginData(), ValidityPeriod.class);
				// Start and completion validity periods share one ValidityPeriod entry on the
				// node. The reference point selects which getter sees it.
				if (vp.getReferencePoint() != ReferencePoint.START) {
					vp = null;
				}
			}
		}
		return vp;
	}

	/**
	 * Returns the validity period for the completion time point of the given {@link Node}.
	 * 
	 * @param n
	 *            {@link Node} The {@link Node} object for which to return the {@link ValidityPeriod}.
	 *            <p/>
	 *            <br/>
	 * @return A {@link ValidityPeriod} object that represents the validity period for the completion time point.
	 */
	public static ValidityPeriod getCompletionValidityPeriod(Node n) {
		ValidityPeriod vp = null;
		NodeTemporalInformation nd = getNodeTemporalInformation(n);
		if (nd != null) {
			vp = nd.getCompletionValidityPeriod();
		} else {
			PluginData pluginData = n.getPluginData("TimeData." + ValidityPeriod.class.getSimpleName());

			if (pluginData != null) {
				vp = ModelViewer.createView(pluginData.getPluginData(), ValidityPeriod.class);
				// This is the same shared ValidityPeriod entry, kept only when its reference point
				// is COMPLETION.
				if (vp.getReferencePoint() != ReferencePoint.COMPLETION) {
					vp = null;
				}
			}
		}
		return vp;
	}

	/**
	 * Returns the temporal information of the given {@link Node} from the plug-in data.
	 * <p/>
	 * This method is for internal use only.
	 * 
	 * @param n
	 *            The {@link Node} for which to return the {@link NodeTemporalInformation}.
	 * @return A {@link NodeTemporalInformation} containing the temporal information for the given {@link Node} or <code>null</code> if the given {@link Node} has no
	 *         temporal information.
	 */
	protected static NodeTemporalInformation getNodeTemporalInformation(Node n) {
		// The key is derived from the simple class name, so renaming NodeTemporalInformation makes
		// existing plug-in data unreachable. Every Node getter in this class checks this combined
		// entry first.
		PluginData pd = n.getPluginData("TimeData." + NodeTemporalInformation.class.getSimpleName());
		NodeTemporalInformation nt = null;
		if (pd != null) {
			HashMap<String, String> data = new HashMap<>(pd.getPluginData());
			nt = ModelViewer.createView(data, NodeTemporalInformation.class);
		}
		return nt;
	}

	/**
	 * Returns the validity period of a given {@link Template}, when the process starts.
	 * 
	 * @param t
	 *            The {@link Template} for which to return the validity period.
	 * @return A {@link ValidityPeriod} object that represents the validity period for the given {@link Template}.
	 */
	public static ValidityPeriod getStartValidityPeriod(Template t) {
		ValidityPeriod vp = null;

		TemplateTemporalInformation tt = getTemplateTemporalInformation(t);
		if (tt != null) {
			vp = tt.getStartValidityPeriod();
		} else {
			PluginData pluginData = t.getPluginData("TimeData." + ValidityPeriod.class.getSimpleName());

			if (pluginData != null) {
				vp = ModelViewer.createView(pluginData.getPluginData(), ValidityPeriod.class);
				// Templates use the same "TimeData.ValidityPeriod" key as nodes, but it is read
				// from the template's own plug-in data. Only a START period is returned here.
				if (vp.getReferencePoint() != ReferencePoint.START) {
					vp = null;
				}
			}
		}
		return vp;
	}

	/**
	 * Returns the validity period of the given template, when the process has ended.
	 * 
	 * @param t
	 *            The {@link Template} for which to return the validity period.
	 * @return A {@link ValidityPeriod} object that represents the validity period of the given {@link Template}.
	 */
	public static ValidityPeriod getCompletionValidityPeriod(Template t) {
		ValidityPeriod vp = null;

		TemplateTemporalInformation tt = getTemplateTemporalInformation(t);
		if (tt != null) {
			vp = tt.getCompletionValidityPeriod();
		} else {
			PluginData pluginData = t.getPluginData("TimeData." + ValidityPeriod.class.getSimpleName());

			if (pluginData != null) {
				vp = ModelViewer.createView(pluginData.getPluginData(), ValidityPeriod.class);
				// This reads the template's shared ValidityPeriod entry and returns null unless it
				// refers to COMPLETION.
				if (vp.getReferencePoint() != ReferencePoint.COMPLETION) {
					vp = null;
				}
			}
		}
		return vp;
	}

	/**
	 * Returns the process's start time point defined as a fixed date.
	 * 
	 * @param t
	 *            The {@link Template} which holds the fixed date.
	 *            <p/>
	 *            <br/>
	 * @return A {@link FixedDate} object that represents the fixed start date for the process.
	 */
	public static FixedDate getStartFixedDate(Template t) {
		FixedDate fd = null;
		TemplateTemporalInformation tt = getTemplateTemporalInformation(t);

		if (tt != null) {
			fd = tt.getStartFixedDate();
		} else {
			PluginData pluginData = t.getPluginData("TimeData." + FixedDate.class.getSimpleName());
			if (pluginData != null) {
				fd = ModelViewer.createView(pluginData.getPluginData(), FixedDate.class);
				// The template's FixedDate fallback entry serves both start and completion. Only a
				// START reference point is returned here.
				if (fd.getReferencePoint() != ReferencePoint.START) {
					fd = null;
				}
			}
		}

		return fd;
	}

	/**
	 * Returns the process's completion time point defined as a fixed date.
	 * 
	 * @param t
	 *            The {@link Template} which holds the fixed date.
	 *            <p/>
	 *            <br/>
	 * @return A {@link FixedDate} object that represents the fixed completion date for the process.
	 */
	public static FixedDate getCompletionFixedDate(Template t) {
		FixedDate fd = null;
		TemplateTemporalInformation tt = getTemplateTemporalInformation(t);
		if (tt != null) {
			fd = tt.getCompletionFixedDate();
		} else {
			PluginData pluginData = t.getPluginData("TimeData." + FixedDate.class.getSimpleName());
			if (pluginData != null) {
				fd = ModelViewer.createView(pluginData.getPluginData(), FixedDate.class);
				// The same template FixedDate entry is kept only for reference point COMPLETION.
				if (fd.getReferencePoint() != ReferencePoint.COMPLETION) {
					fd = null;
				}
			}
		}

		return fd;
	}

	/**
	 * Returns the process's start time point defined using default time slots.
	 * 
	 * @param t
	 *            The {@link Template} which holds the default time slot(s).
	 *            <p/>
	 *            <br/>
	 * @return A {@link ScheduleRestrictedElement} object that represents the start time point for the process, referenced using a default time slot.
	 */
	public static ScheduleRestrictedElement getStartSchedule(Template t) {
		ScheduleRestrictedElement sre = null;
		TemplateTemporalInformation tt = getTemplateTemporalInformation(t);
		if (tt != null) {
			sre = tt.getStartScheduleRestrictedElement();
		} else {
			PluginData pluginData = t.getPluginData("TimeData." + ScheduleRestrictedElement.class.getSimpleName());
			if (pluginData != null) {
				sre = ModelViewer.createView(pluginData.getPluginData(), ScheduleRestrictedElement.class);
				// The template schedule fallback is shared with the completion getter and filtered
				// to START.
				if (sre.getReferencePoint() != ReferencePoint.START) {
					sre = null;
				}
			}
		}
		return sre;
	}

	/**
	 * Returns the process's completion time point defined using default time slots.
	 * 
	 * @param t
	 *            The {@link Template} which holds the default time slot(s).
	 *            <p/>
	 *            <br/>
	 * @return A {@link ScheduleRestrictedElement} object that represents the completion time point for the process, referenced using a default time slot.
	 */
	public static ScheduleRestrictedElement getCompletionSchedule(Template t) {
		ScheduleRestrictedElement sre = null;
		TemplateTemporalInformation tt = getTemplateTemporalInformation(t);
		if (tt != null) {
			sre = tt.getCompletionScheduleRestrictedElement();
		} else {
			PluginData pluginData = t.getPluginData("TimeData." + ScheduleRestrictedElement.class.getSimpleName());
			if (pluginData != null) {
				sre = ModelViewer.createView(pluginData.getPluginData(), ScheduleRestrictedElement.class);
				// The shared template schedule entry is returned only when its reference point is
				// COMPLETION.
				if (sre.getReferencePoint() != ReferencePoint.COMPLETION) {
					sre = null;
				}
			}
		}
		return sre;
	}

	/**
	 * Returns a string representation of the information that is held in an {@link ActivityDuration} object.
	 * <p>
	 * The different elements of the {@link ActivityDuration} object are separated as follows:
	 * <ul>
	 * <li>Flexible Minimum Duration (L<sub>P</sub>) in the first position, "1s" if not available</li>
	 * <li>Guard Minimum Duration (L<sub>V</sub>): if no value is available, set to the same value as the Flexible Minimum Duration</li>
	 * <li>Guard Maximum Duration (U<sub>V</sub>): if no value is available, set the same value as the Flexible Minimum Duration</li>
	 * <li>Flexible Maximum Duration (U<sub>P</sub>)</li>
	 * </ul>
	 * </p>
	 * <p>
	 * The return value for an activity duration with all 4 elements set would look like '[[L<sub>P</sub>, L<sub>V</sub>] [U<sub>V</sub>, U<sub>P</sub>]]'. For automatic activities - in
	 * which case only the flexible minimum duration is defined- the return value would look like:'[[L<sub>P</sub>, L<sub>P</sub>] [L<sub>P</sub>, U<sub>P</sub>]]'. If there is no upper
	 * duration bound, U<sub>P</sub> is shown as <code>null</code>.</p>
	 * 
	 * @param ad
	 *            The {@link ActivityDuration} object to be converted to a {@link String}.
	 *            <p/>
	 *            <br/>
	 * @return The {@link String} representation of the given time information.
	 */
	public static String toString(ActivityDuration ad) {

		// load activity duration or set default values if none (yet) exist
		String flexibleMin = null, guardMin = null, guardMax = null, flexibleMax = null;

		TimePoint timeDist = ad.getMinimumDuration();
		if (timeDist != null) {
			flexibleMin = convertToString(timeDist);
		} else {
			// Without a minimum duration, "1s" is used. That value also fills both guard positions
			// further down when they are unset.
			flexibleMin = "1s";
		}

		timeDist = ad.getGuardMinimumDuration();
		if (timeDist != null) {
			guardMin = convertToString(timeDist);
		}

		timeDist = ad.getGuardMaximumDuration();
		if (timeDist != null) {
			guardMax = convertToString(timeDist);
		}

		timeDist = ad.getMaximumDuration();
		if (timeDist != null) {
			flexibleMax = convertToString(timeDist);
		}

		StringBuilder s = new StringBuilder();
		s.append("[[");
		s.append(flexibleMin);
		s.append(", ");
		// An unset guard minimum falls back to the flexible minimum, not to the flexible maximum.
		if (guardMin != null) {
			s.append(guardMin);
		} else {
			s.append(flexibleMin);
		}
		s.append("] [");
		// An unset guard maximum also falls back to the flexible minimum, so an activity with only
		// a minimum shows that same value in three positions.
		if (guardMax != null) {
			s.append(guardMax);
		} else {
			s.append(flexibleMin);
		}
		s.append(", ");
		// When no maximum duration is set, flexibleMax is null, and StringBuilder appends the
		// literal text "null".
		s.append(flexibleMax);
		s.append("]");

		return s.toString();
	}

	/**
	 * Returns a {@link String} representation of the information that is held in an {@link TimeLag} object.
	 * <p>
	 * The time lag information is represented as an array of different time distances. The different elements of the {@link TimeLag} object are separated as follows:
	 * <ul>
	 * <li>Lower Minimum Time Lag in the first position, or "-Inf" if it is missing and an Upper Maximum Time Lag is set</li>
	 * <li>Upper Minimum Time Lag in the second position</li>
	 * <li>Lower Maximum Time Lag in the third position</li>
	 * <li>Upper Maximum Time Lag in the fourth position, or "Inf" if it is missing and a Lower Minimum Time Lag is set</li>
	 * </ul>
	 * </p>
	 * <p>
	 * If a distance is not defined, the respective position remains empty. The return value for a time lag with all 4 distances set would look like '[lower minimum [upper minimum,
	 * lower maximum] upper maximum]'. If neither upper minimum nor lower maximum is set, the result looks like '[lower minimum, upper maximum]'.</p>
	 * 
	 * @param timeLag
	 *            The {@link TimeLag} object to be converted to a {@link String}.
	 * @return The {@link String} representation of the given time information. Its format is explained above.
	 */
	public static String toString(TimeLag timeLag) {

		// load the time lag distances that are set
		String lowerMin = null, upperMin = null, lowerMax = null, upperMax = null;

		TimePoint timeDist = timeLag.getLowerMinimumTimeLag();
		if (timeDist != null) {
			lowerMin = convertToString(timeDist);
		}

		timeDist = timeLag.getUpperMinimumTimeLag();
		if (timeDist != null) {
			upperMin = convertToString(timeDist);
		}

		timeDist = timeLag.getLowerMaximumTimeLag();
		if (timeDist != null) {
			lowerMax = convertToString(timeDist);
		}

		timeDist = timeLag.getUpperMaximumTimeLag();
		if (timeDist != null) {
			upperMax = convertToString(timeDist);
		}

		StringBuilder s = new StringBuilder();
		s.append("[");
		// A missing lower minimum becomes "-Inf" only when an upper maximum exists, and a missing
		// upper maximum becomes "Inf" only when a lower minimum exists. A lag with neither bound
		// therefore shows empty outer positions instead of an unbounded range.
		if (lowerMin != null) {
			s.append(lowerMin);
		} else if (upperMax != null) {
			s.append("-Inf");
		}

		// Only the inner bracket pair is conditional. For example, lowerMin "2h" and upperMax "1d"
		// give "[2h, 1d]". Adding upperMin "3h" gives "[2h [3h, ] 1d]". With no distance set at
		// all, the result is "[, ]".
		if (upperMin != null || lowerMax != null) {
			s.append(" [");
			if (upperMin != null)
				s.append(upperMin);
			if (upperMin != null || lowerMax != null)
				s.append(", ");

			if (lowerMax != null)
				s.append(lowerMax);
			s.append("] ");
		} else {
			s.append(", ");
		}

		if (upperMax != null) {
			s.append(upperMax);
		} else if (lowerMin != null) {
			s.append("Inf");
		}
		s.append("]");

		return s.toString();
	}

	/**
	 * Converts a {@link TimePoint} object to a {@link String} representation, appending each set field with its unit (M, d, h, m, s).
	 */
	public static String convertToString(TimePoint timeLag) {
		StringBuilder s = new StringBuilder();
		// Long.MIN_VALUE marks a field as unset, so that field and its unit are left out. Fields
		// always appear in the order M, d, h, m, s with no separator. For example, months unset,
		// days 1 and hours 2 give "1d2h". A TimePoint with every field unset yields the empty
		// string.
		if (timeLag.getMonths() != Long.MIN_VALUE) {
			s.append(timeLag.getMonths());
			s.append("M");
		}
		if (timeLag.getDays() != Long.MIN_VALUE) {
			s.append(timeLag.getDays());
			s.append("d");
		}
		if (timeLag.getHours() != Long.MIN_VALUE) {
			s.append(timeLag.getHours());
			s.append("h");
		}
		if (timeLag.getMinutes() != Long.MIN_VALUE) {
			s.append(timeLag.getMinutes());
			s.append("m");
		}
		if (timeLag.getSeconds() != Long.MIN_VALUE) {
			s.append(timeLag.getSeconds());
			s.append("s");
		}

		return s.toString();
	}

	/**
	 * Converts a {@link FixedDate} object to a {@link String} representation.
	 * 
	 * @param fixedDate
	 *            The fixed date to be converted to a String.
	 *            <p/>
	 *            <br/>
	 * @return The description of the update procedure of the fixed date or "Fixed Date" if it has none.
	 */
	public static String toString(FixedDate fixedDate) {
		// The fixed date must have an update procedure. Only a null description falls back to
		// "Fixed Date".
		String fdName = fixedDate.getFixedDateUpdateProcedure().getDescription();
		if (fdName != null) {
			return fdName;
		}
		return "Fixed Date";
	}

	/**
	 * Converts a {@link ScheduleRestrictedElement} object to a {@link String} representation.
	 * 
	 * @param schedule
	 *            The {@link ScheduleRestrictedElement} to be converted to a {@link String}.
	 *            <p/>
	 *            <br/>
	 * @return The {@link String} representation of the given default time slot.
	 */
	public static String toString(ScheduleRestrictedElement schedule) {
		// The schedule string is returned unchanged, so a null schedule yields null.
		return schedule.getSchedule();
	}

}
