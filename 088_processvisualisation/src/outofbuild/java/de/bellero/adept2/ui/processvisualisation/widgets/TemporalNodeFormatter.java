/*
 * Builds the temporal part of a process node's display: a secondary label, extra tool tip lines
 * and three status icons. Each text piece is read from the node through TimeModelTools and turned
 * into a string, or null when that setting is absent. getSecondaryLabel and getToolTipText join
 * the same pieces in the same order: duration, start date, end date, start schedule, end schedule.
 * format first lets the superclass fill the figure, then sets the icons. Each icon depends on
 * whether a check method returned a non-empty marker string, and is cached in the plugin's image
 * registry once it is loaded.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.timemodel.ActivityDuration;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;
import de.bellero.adept2.model.processmodel.timemodel.ScheduleRestrictedElement;
import de.bellero.adept2.model.processmodel.timemodel.TimeModelTools;
import de.bellero.adept2.ui.icons.MiscImages;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.preferences.TimeModelPreferences;

import java.util.Locale;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * A {@link TemporalNodeFormatter} extends the {@link LabelTextFormatter.DefaultNodeFormatter} by adding hooks
 * to change the formatting behaviour in sub-classes.<br>
 * A {@link TemporalNodeFormatter} may produce a secondary label (a row below the label
 * with the node name) showing the temporal properties of the node: duration, start date etc settings.
 * This label is not shown, when no temporal settings are found for the node.<br>
 * The tool tip shows a more detailed view of the temporal properties.
 */
public class TemporalNodeFormatter extends LabelTextFormatter.DefaultNodeFormatter {

	/**
	 * Cap for each date and schedule line of the secondary label; the duration line is not cut. A
	 * longer line keeps 27 characters plus "...", giving exactly 30.
	 */
	private static final int MAX_STR_LENGTH = 30;

	/**
	 * Adds a newline only before a piece when text already exists, so there is never a leading or
	 * trailing break. Returns null rather than an empty string when the node has none of the five
	 * settings, so the row below the name is omitted.
	 */
	protected String getSecondaryLabel(Node node) {
		String secondary = "";

		String durationString = getDurationString(node);
		if (durationString != null) {
			secondary += "Duration: " + durationString;
		}

		String startFD = getStartFixedDateString(node);
		if (startFD != null) {
			if (secondary.length() > 0) {
				secondary += "\n";
			}
			secondary += fixedLength("Start Date: " + startFD, MAX_STR_LENGTH);
		}

		String completionFD = getCompletionFixedDateString(node);
		if (completionFD != null) {
			if (secondary.length() > 0) {
				secondary += "\n";
			}
			secondary += fixedLength("End Date: " + completionFD, MAX_STR_LENGTH);
		}

		String startSchedule = getStartScheduleString(node);
		if (startSchedule != null) {
			if (secondary.length() > 0) {
				secondary += "\n";
			}
			secondary += fixedLength("Start: " + startSchedule, MAX_STR_LENGTH);
		}

		String completionSchedule = getCompletionScheduleString(node);
		if (completionSchedule != null) {
			if (secondary.length() > 0) {
				secondary += "\n";
			}
			secondary += fixedLength("End: " + completionSchedule, MAX_STR_LENGTH);
		}

		return (secondary.length() > 0) ? secondary : null;

	}

	/**
	 * Gives null when the node has no completion schedule; unlike the fixed date strings, line
	 * breaks in the schedule text are kept.
	 */
	private String getCompletionScheduleString(Node node) {
		String completionSchedule = null;
		ScheduleRestrictedElement schedule = TimeModelTools.getCompletionSchedule(node);
		if (schedule != null) {
			completionSchedule = TimeModelTools.toString(schedule);
		}
		return completionSchedule;
	}

	private String getStartScheduleString(Node node) {
		String startSchedule = null;
		ScheduleRestrictedElement schedule = TimeModelTools.getStartSchedule(node);
		if (schedule != null) {
			startSchedule = TimeModelTools.toString(schedule);
		}
		return startSchedule;
	}

	/**
	 * Carriage returns become spaces and newlines become semicolons, so a multi-line date stays on
	 * one label line; "a\r\nb" becomes "a ;b".
	 */
	private String getCompletionFixedDateString(Node node) {
		String completionFD = null;
		FixedDate fixedDate = TimeModelTools.getCompletionFixedDate(node);
		if (fixedDate != null) {
			completionFD = TimeModelTools.toString(fixedDate);
			completionFD = completionFD.replace('\r', ' ');
			completionFD = completionFD.replace('\n', ';');
		}
		return completionFD;
	}

	/**
	 * Same line break flattening as the completion date, applied to the start fixed date.
	 */
	private String getStartFixedDateString(Node node) {
		String startFD = null;
		FixedDate fixedDate = TimeModelTools.getStartFixedDate(node);
		if (fixedDate != null) {
			startFD = TimeModelTools.toString(fixedDate);
			startFD = startFD.replace('\r', ' ');
			startFD = startFD.replace('\n', ';');
		}
		return startFD;
	}

	/**
	 * Returns null when the node has no ActivityDuration, otherwise a bracketed interval text
	 * whose shape follows the time model type chosen in the preferences.
	 */
	private String getDurationString(Node node) {
		String durationString = null;
		ActivityDuration activityDuration = TimeModelTools.getActivityDuration(node);
		if (activityDuration != null) {

			String flexibleMin = null;
			String guardMin = null;
			String guardMax = null;
			String flexibleMax = null;

			TimePoint duration = activityDuration.getMinimumDuration();
			if (duration != null) {
				flexibleMin = TimeModelTools.convertToString(duration);
			} else {
				// A missing minimum is shown as "1s", so flexibleMin is never null below and each
				// missing maximum is printed as "Inf".
				flexibleMin = "1s";
			}

			duration = activityDuration.getGuardMinimumDuration();
			if (duration != null) {
				guardMin = TimeModelTools.convertToString(duration);
			}

			duration = activityDuration.getGuardMaximumDuration();
			if (duration != null) {
				guardMax = TimeModelTools.convertToString(duration);
			}

			duration = activityDuration.getMaximumDuration();
			if (duration != null) {
				flexibleMax = TimeModelTools.convertToString(duration);
			}

			TimeModelPreferences preferences = TimeModelPreferences.getInstance();
			StringBuilder s = new StringBuilder();
			switch (preferences.getTimeModelType()) {
				// CSTN and CSTNU show one interval: with minimum m and no maximum the result is
				// "[m, Inf]".
				case CSTN:
				case CSTNU:
					s.append("[");
					s.append(flexibleMin);
					s.append(", ");
					if (flexibleMax != null) {
						s.append(flexibleMax);
					} else {
						if (flexibleMin != null) {
							s.append("Inf");
						}
					}
					s.append("]");
					break;
				// Nested form "[[min, guardMax] max]"; guardMax falls back to the minimum. For
				// example, minimum m and guard maximum g with no maximum gives "[[m, g] Inf]".
				case CSTNU_EXTENDED:
					s.append("[[");
					s.append(flexibleMin);
					s.append(", ");
					if (guardMax != null) {
						s.append(guardMax);
					} else {
						s.append(flexibleMin);
					}
					s.append("] ");
					if (flexibleMax != null) {
						s.append(flexibleMax);
					} else {
						if (flexibleMin != null) {
							s.append("Inf");
						}
					}
					s.append("]");
					break;
				// Two intervals: the first runs from the minimum to the guard minimum, else the
				// maximum, else Inf; the second runs from the guard maximum (else the minimum) to
				// the maximum (else Inf). With only minimum m set this yields "[m, Inf][m, Inf]".
				default:
					s.append("[");
					s.append(flexibleMin);
					s.append(", ");
					if (guardMin != null) {
						s.append(guardMin);
					} else {
						if (flexibleMax != null) {
							s.append(flexibleMax);
						} else {
							s.append("Inf");
						}
					}
					s.append("]");
					s.append("[");
					if (guardMax != null) {
						s.append(guardMax);
					} else {
						s.append(flexibleMin);
					}
					s.append(", ");
					if (flexibleMax != null) {
						s.append(flexibleMax);
					} else {
						if (flexibleMin != null) {
							s.append("Inf");
						}
					}
					s.append("]");

					break;
			}

			durationString = s.toString();
		}
		return durationString;
	}

	/**
	 * Cuts strings longer than length to length - 3 characters and appends "...", so the result is
	 * exactly length long; a 40 character string becomes 27 + 3 = 30. A length below 3 would make
	 * substring throw.
	 */
	private String fixedLength(String string, int length) {
		if (string.length() > length) {
			return string.substring(0, length - 3) + "...";
		} else {
			return string;
		}
	}

	/**
	 * Returns the marker "ActivityDuration" when the node has a duration setting, else "". A null
	 * node also gives "".
	 */
	private String checkDurationSetting(Node node) {
		String ret = "";
		if (node != null) {
			ActivityDuration activityDuration = TimeModelTools.getActivityDuration(node);
			if (activityDuration != null) {
				ret = "ActivityDuration";
			}
		}
		return ret;
	}

	/**
	 * Returns "FixedDate" if either a start or a completion fixed date exists; the empty result
	 * makes getFixedDateIcon return null.
	 */
	private String checkFixedDateSetting(Node node) {
		String ret = "";
		if (node != null) {
			if ((TimeModelTools.getStartFixedDate(node) != null) || (TimeModelTools.getCompletionFixedDate(node) != null)) {
				ret = "FixedDate";
			}
		}
		return ret;
	}

	/**
	 * Returns "ScheduleRestricted" if either a start or a completion schedule exists, else "".
	 */
	private String checkSchedulingSetting(Node node) {
		String ret = "";
		if (node != null) {
			if ((TimeModelTools.getStartSchedule(node) != null) || (TimeModelTools.getCompletionSchedule(node) != null)) {
				ret = "ScheduleRestricted";
			}
		}
		return ret;
	}

	/**
	 * Returns "ValidityPeriod" if either a start or a completion validity period exists, else "".
	 */
	private String checkValiditySetting(Node node) {
		String ret = "";
		if (node != null) {
			if ((TimeModelTools.getStartValidityPeriod(node) != null) || (TimeModelTools.getCompletionValidityPeriod(node) != null)) {
				ret = "ValidityPeriod";
			}
		}
		return ret;
	}

	/**
	 * The superclass formats first, then source is cast to Node, so a source of another type
	 * throws ClassCastException. Each icon setter gets null when its marker is empty, which clears
	 * any icon from an earlier call.
	 */
	@Override
	public void format(NodeFigure figure, Object source, Instance instance, Locale locale) {
		super.format(figure, source, instance, locale);

		Node node = (Node)source;

		// Fixed Date Icon
		figure.setFixedDateIcon(getFixedDateIcon(checkFixedDateSetting(node)));

		// Scheduling Icon
		figure.setScheduleIcon(getScheduleIcon(checkSchedulingSetting(node)));

		// Validity Icon
		figure.setValidityIcon(getValidityIcon(checkValiditySetting(node)));
	}

	/**
	 * Extends the superclass tool tip. The duration line is always added, as "not set" when
	 * absent, while the other four lines appear only when present. None of the lines are
	 * truncated, and each starts and ends with a space.
	 */
	@Override
	protected String getToolTipText(Node node, Instance instance, String labelNodeName) {

		String toolTipText = super.getToolTipText(node, instance, labelNodeName);

		StringBuilder stringBuilder = new StringBuilder(toolTipText);
		String str = null;
		stringBuilder.append('\n').append(' ').append("Duration: ");
		str = getDurationString(node);
		if (str != null) {
			stringBuilder.append(str).append(' ');
		} else {
			stringBuilder.append("not set ");
		}

		str = getStartFixedDateString(node);
		if (str != null) {
			stringBuilder.append('\n').append(' ').append("Start: ").append(str).append(' ');
		}
		str = getCompletionFixedDateString(node);
		if (str != null) {
			stringBuilder.append('\n').append(' ').append("Completion: ").append(str).append(' ');
		}
		str = getStartScheduleString(node);
		if (str != null) {
			stringBuilder.append('\n').append(' ').append("Start schedule: ").append(str).append(' ');
		}
		str = getCompletionScheduleString(node);
		if (str != null) {
			stringBuilder.append('\n').append(' ').append("Completion schedule: ").append(str).append(' ');
		}
		return stringBuilder.toString();
	}


	/**
	 * An empty argument yields null. Otherwise the icon is fetched by its fixed key, and on a miss
	 * it is loaded from the class path resource, scaled to 16x16 and stored in the registry, so
	 * later calls reuse the same Image.
	 */
	Image getDurationIcon(String time) {
		ImageRegistry imageRegistry = Activator.getDefault().getImageRegistry();
		if (!time.equals("")) {
			String imageKey = "de.bellero.adept2.ui.icons.misc.MiscImages.Duration";
			Image icon = imageRegistry.get(imageKey);
			if (icon == null) {
				Image unscaledImage = null;
				if (imageKey.equals("nosar.png")) {
					unscaledImage = MiscImages.getImage(imageKey);
				} else {
					ImageDescriptor unscaledImageDesc = ImageDescriptor.createFromFile(getClass(), "/icons/duration.png");
					unscaledImage = unscaledImageDesc.createImage();
				}
				// The scaled copy is a separate Image, so the unscaled one is disposed at once to
				// free its native resources; the registry then holds the only retained icon.
				icon = new Image(unscaledImage.getDevice(), unscaledImage.getImageData().scaledTo(16, 16));
				unscaledImage.dispose();
				imageRegistry.put(imageKey, icon);
			}
			return icon;
		}
		return null;
	}

	/**
	 * Same caching pattern as getDurationIcon, for the fixed date icon with its own key and
	 * resource file.
	 */
	Image getFixedDateIcon(String time) {
		ImageRegistry imageRegistry = Activator.getDefault().getImageRegistry();
		if (!time.equals("")) {
			String imageKey = "de.bellero.adept2.ui.icons.misc.MiscImages.FixedDate";
			Image icon = imageRegistry.get(imageKey);
			if (icon == null) {
				Image unscaledImage = null;
				if (imageKey.equals("nosar.png")) {
					unscaledImage = MiscImages.getImage(imageKey);
				} else {
					ImageDescriptor unscaledImageDesc = ImageDescriptor.createFromFile(getClass(), "/icons/fixedDate_16.png");
					unscaledImage = unscaledImageDesc.createImage();
				}
				icon = new Image(unscaledImage.getDevice(), unscaledImage.getImageData().scaledTo(16, 16));
				unscaledImage.dispose();
				imageRegistry.put(imageKey, icon);
			}
			return icon;
		}
		return null;
	}

	/**
	 * Same caching pattern, for the schedule icon.
	 */
	Image getScheduleIcon(String time) {
		ImageRegistry imageRegistry = Activator.getDefault().getImageRegistry();
		if (!time.equals("")) {
			String imageKey = "de.bellero.adept2.ui.icons.misc.MiscImages.Schedule";
			Image icon = imageRegistry.get(imageKey);
			if (icon == null) {
				Image unscaledImage = null;
				if (imageKey.equals("nosar.png")) {
					unscaledImage = MiscImages.getImage(imageKey);
				} else {
					ImageDescriptor unscaledImageDesc = ImageDescriptor.createFromFile(getClass(), "/icons/schedule_16.png");
					unscaledImage = unscaledImageDesc.createImage();
				}
				icon = new Image(unscaledImage.getDevice(), unscaledImage.getImageData().scaledTo(16, 16));
				unscaledImage.dispose();
				imageRegistry.put(imageKey, icon);
			}
			return icon;
		}
		return null;
	}

	/**
	 * Same caching pattern, for the validity period icon.
	 */
	Image getValidityIcon(String time) {
		ImageRegistry imageRegistry = Activator.getDefault().getImageRegistry();
		if (!time.equals("")) {
			String imageKey = "de.bellero.adept2.ui.icons.misc.MiscImages.Validity";
			Image icon = imageRegistry.get(imageKey);
			if (icon == null) {
				Image unscaledImage = null;
				if (imageKey.equals("nosar.png")) {
					unscaledImage = MiscImages.getImage(imageKey);
				} else {
					ImageDescriptor unscaledImageDesc = ImageDescriptor.createFromFile(getClass(), "/icons/validity_16.png");
					unscaledImage = unscaledImageDesc.createImage();
				}
				icon = new Image(unscaledImage.getDevice(), unscaledImage.getImageData().scaledTo(16, 16));
				unscaledImage.dispose();
				imageRegistry.put(imageKey, icon);
			}
			return icon;
		}
		return null;
	}
}
