/*
 * Symbols and stroke strings used when rendering CSTNU constraint labels, such as infinity, angle
 * brackets, diagonal strokes, the requirement-case marker and the empty-label marker.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.common;

public class CSTNUConsts
{
    public static final char INFTY = '\u221E';

    public static final char LANGLE = '<';
    public static final char RANGLE = '>';

    public static final String DOWN_LEFT = "\\";
    public static final String DOWN_RIGHT = "/";
    public static final String UP_LEFT = "/";
    public static final String UP_RIGHT = "\\";

    public static final String REQUIREMENT_CASE = "\u25C7";

    public static final String EMPTY_LABEL = "\u22A1";
}
