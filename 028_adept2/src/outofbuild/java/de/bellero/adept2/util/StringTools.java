/*
 * Static string helpers grouped by purpose: null and empty normalisation, null-tolerant equality,
 * joining with a glue string, element-wise prefix, suffix and surround, repetition, padding,
 * trimming by whitespace or by a set of characters, truncation, case conversion, and conversion to
 * and from bytes in a named charset. It also splits classpath entries in place and provides a
 * comparator that puts nulls first. Most methods return the input unchanged, null included, when
 * there is nothing to do. The array and list variants always build a new container and leave the
 * argument untouched. Several methods validate their arguments through ArgChecks before doing any
 * work.
 */
package de.bellero.adept2.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class StringTools
{
    /**
     * Convenience method for {@link String}s. Returns an empty String ("") if the
     * given String is <code>null</code>, otherwise it returns the String itself.
     * 
     * @param string
     *            Some string which may be null.
     * @return Some string but never null.
     * 
     * @category TransformString
     */
    public static String nullToEmpty(final String string)
    {
        return string == null ? "" : string;
    }

    /**
     * Convenience method for {@link String}s. Returns <code>null</code> if the
     * given String is empty (""), otherwise it returns the String itself.
     * 
     * @param string
     *            Some string which may be empty.
     * @return Some string with either at least one character or null.
     * 
     * @category TransformString
     */
    public static String emptyToNull(final String string)
    {
        // Only the exact empty string maps to null. Whitespace-only strings come back unchanged
        // (trimToNull handles those), and null stays null because "".equals(null) is false.
        return "".equals(string) ? null : string;
    }

    /**
     * Convenience method for {@link String}s. Returns <code>null</code> if the
     * given String is either <code>null</code> or the trimmed string is empty, otherwise it
     * returns the trimmed String.
     * 
     * @param string
     *            Some string which may be empty.
     * @return Some trimmed string with either at least one character or <code>null</code>.
     * 
     * @category TransformString
     */
    public static String trimToNull(final String string)
    {
        String ret = null;
        if (string != null)
        {
            ret = string.trim();
            // Example: "  " trims to "" and yields null, while " a " yields "a".
            if (ret.length() <= 0)
            {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Null-safe string comparison. Use instead of {@link String#equals(Object)}
     * to avoid <tt>NullPointerExceptions</tt>.
     * 
     * @param str1
     *            the first string.
     * @param str2
     *            the second string.
     * @return <code>true</code>, if both strings reference the same
     *         object (or are both <code>null</code>) or they have the same length and the
     *         same content; otherwise <code>false</code>.
     */
    public static boolean equal(String str1, Object str2)
    {
        // The identity test covers two nulls. Because str2 is an Object, a non-String never equals
        // a String. equal(null, "x") is false.
        return (str1 == str2) || (str1 != null && str1.equals(str2));
    }

    /**
     * Merges the string representation of the tokens into a single string separated by the delimiter.
     * 
     * @param glue
     *            Some string that is inserted between each subsequent string
     * @param tokens
     *            The tokens
     * @return The joined string
     * 
     * @category TransformStringCollection
     */
    public static String join(final String glue, final Object... tokens)
    {
        // Each token goes through StringBuilder.append(Object), so null tokens appear as "null".
        // This overload does not check glue, so a null glue is also appended as "null". join("-",
        // 1, "a") gives "1-a", and no tokens gives "".
        StringBuilder sb = new StringBuilder();
        // first suppresses the glue before the first token, so glue only appears between tokens.
        boolean first = true;

        for (Object token : tokens)
        {
            if (!first)
            {
                sb.append(glue);
            }
            else
            {
                first = false;
            }
            sb.append(token);
        }
        return sb.toString();
    }

    /**
     * Merges the strings into a single string separated by the delimiter.
     * 
     * @param glue
     *            Some string that is inserted between each element of the
     *            array.
     * @param tokens
     *            The strings which should be merged.
     * @return The joined string.
     * 
     * @category TransformStringCollection
     */
    public static String join(final String glue, final String... tokens)
    {
        // The cast routes the call to the Object varargs overload. Without it, the call would
        // resolve to this same method and recurse.
        return join(glue, (Object[]) tokens);
    }

    /**
     * Merges the strings into a single string separated by the delimiter.
     * 
     * @param glue
     *            Some string that is inserted between each element of the
     *            {@link Collection}.
     * @param tokens
     *            The {@link Collection} which should be merged. May not contain
     *            null values.
     * @return The joined string.
     * 
     * @category TransformStringCollection
     */
    public static String join(final String glue, final Collection<String> tokens)
    {
        // Unlike the Object overload, this one validates glue. A null element is still appended as
        // "null" by the StringBuilder.
        ArgChecks.notNull(glue, "glue");

        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (String token : tokens)
        {
            if (!first)
            {
                sb.append(glue);
            }
            else
            {
                first = false;
            }
            sb.append(token);
        }
        return sb.toString();
    }

    /**
     * Merges arrays of strings into a new array of strings. Each position of the new array keeps the string result of the join operation of
     * strings in the same positions of each original array. All original arrays must have the same length.
     * 
     * @param glue
     *            Some string that is inserted between each string at equivalent positions of different arrays.
     * @param tokens
     *            The strings that should be merged.
     * @return An array with the joined strings.
     */
    public static String[] join(String glue, String[]... tokens)
    {
        // Transposes the arrays: result[y] joins tokens[0][y], tokens[1][y] and so on. Example:
        // join(",", {"a","b"}, {"1","2"}) gives {"a,1","b,2"}.
        ArgChecks.notNull(glue, "glue");
        ArgChecks.noNulls(tokens, "tokens");

        // Indexing tokens[0] requires at least one array, and with none this throws. The first
        // array's length is the one every other array must match.
        int tokenArrayLength = tokens[0].length;
        for (int i = 1; i < tokens.length; i++)
        {
            if (tokens[i].length != tokenArrayLength)
            {
                final String msg = "all arrays in 'tokens' must have the same length!";
                throw new IllegalArgumentException(msg);
            }
        }

        String[] result = new String[tokens[0].length];
        // temp is reused for every position. This works because join copies its contents into a
        // new string before the next pass overwrites them.
        String[] temp = new String[tokens.length];

        for (int y = 0; y < result.length; y++)
        {
            for (int x = 0; x < tokens.length; x++)
            {
                temp[x] = tokens[x][y];
            }
            // temp is a String[], so this resolves to the String varargs overload, which delegates
            // to the Object one.
            result[y] = StringTools.join(glue, temp);
        }

        return result;
    }

    /**
     * Prepends the given <code>prefix</code> to all strings in an array of strings.
     * No changes are made to the input array.
     * 
     * @param prefix   Some prefix.
     * @param strings  The strings where the prefix should be added.
     * @return The input strings with the prefix.
     * 
     * @category TransformStringArray
     */
    public static String[] prefix(String prefix, String... strings)
    {
        // String concatenation turns a null prefix or a null element into the text "null". The
        // result array has the same length and order as the input.
        String[] res = new String[strings.length];
        for (int i = 0; i < strings.length; ++i)
        {
            res[i] = prefix + strings[i];
        }
        return res;
    }

    /**
     * Prepends the given <code>prefix</code> to all strings in a list of strings.
     * No changes are made to the input list.
     * 
     * @param prefix   Some prefix.
     * @param strings  The strings where the prefix should be added.
     * @return A list with the input strings with the prefix.
     * 
     * @category TransformStringList
     */
    public static List<String> prefix(String prefix, List<String> strings)
    {
        // Returns a new ArrayList in the input's iteration order. The input list is only read.
        List<String> res = new ArrayList<String>();
        for (String string : strings)
        {
            res.add(prefix + string);
        }
        return res;
    }

    /**
     * Appends the given <code>suffix</code> to all strings in an array of strings.
     * No changes are made to the input array.
     * 
     * @param suffix   Some suffix.
     * @param strings  The strings where the suffix should be added.
     * @return The input strings with the suffix.
     * 
     * @category TransformStringArray
     */
    public static String[] suffix(String suffix, String... strings)
    {
        // suffix("!", "a", "b") gives {"a!", "b!"}. Null elements become "null!".
        String[] res = new String[strings.length];
        for (int i = 0; i < strings.length; ++i)
        {
            res[i] = strings[i] + suffix;
        }
        return res;
    }

    /**
     * Appends the given <code>suffix</code> to all strings in a list of strings.
     * No changes are made to the input list.
     * 
     * @param suffix   Some suffix.
     * @param strings  The strings where the suffix should be added.
     * @return A list with the input strings with the suffix.
     * 
     * @category TransformStringList
     */
    public static List<String> suffix(String suffix, List<String> strings)
    {
        List<String> res = new ArrayList<String>();
        for (String string : strings)
        {
            res.add(string + suffix);
        }
        return res;
    }

    /**
     * Surrounds all strings in an array of strings with the given <code>prefix</code> and <code>suffix</code>.
     * No changes are made to the input array.
     * 
     * @param prefix   Some prefix.
     * @param suffix   Some suffix.
     * @param strings  The strings to surround.
     * @return The input strings surrounded by the prefix and suffix.
     * 
     * @category TransformStringArray
     */
    public static String[] surround(String prefix, String suffix, String... strings)
    {
        // surround("[", "]", "a", "b") gives {"[a]", "[b]"}.
        String[] res = new String[strings.length];
        for (int i = 0; i < strings.length; ++i)
        {
            res[i] = prefix + strings[i] + suffix;
        }
        return res;
    }

    /**
     * Surrounds all strings in a list of strings with the given <code>prefix</code> and <code>suffix</code>.
     * No changes are made to the input list.
     * 
     * @param prefix   Some prefix.
     * @param suffix   Some suffix.
     * @param strings  The strings to surround.
     * @return A list with the input strings surrounded by the prefix and suffix.
     * 
     * @category TransformStringList
     */
    public static List<String> surround(String prefix, String suffix, List<String> strings)
    {
        List<String> res = new ArrayList<String>();
        for (String string : strings)
        {
            res.add(prefix + string + suffix);
        }
        return res;
    }

    /**
     * Repeats a string multiple times.
     * 
     * @param string  The string to repeat.
     * @param times   How often the string should be repeated.
     * 
     * @return A string with the repeated string.
     * 
     * @category TransformStringCollection
     */
    public static String repeat(final String string, final int times)
    {
        ArgChecks.notNull(string, "string");
        ArgChecks.notNegative(times, "times");

        String result;
        // Cases 0 and 1 skip the builder. With times 1 the same string instance is returned.
        switch (times)
        {
        case 0:
            result = "";
            break;
        case 1:
            result = string;
            break;
        default:
            // The capacity is exact: "ab" repeated 3 times needs 6 chars. A very large product
            // overflows int and turns negative, which makes the StringBuilder constructor throw.
            int requiredSize = string.length() * times;
            StringBuilder sb = new StringBuilder(requiredSize);

            for (int i = 0; i < times; i++)
            {
                sb.append(string);
            }
            result = sb.toString();
            break;
        }
        return result;
    }

    /**
     * Repeats a string multiple times with a specified <code>glue</code> between them.
     * 
     * @param string  The string to repeat.
     * @param glue    Some string that is inserted between each repetition of the string.
     * @param times   How often the string should be repeated.
     * 
     * @return A string with the repeated string.
     * 
     * @category TransformStringCollection
     */
    public static String repeat(final String string, final String glue, final int times)
    {
        ArgChecks.notNull(string, "string");
        ArgChecks.notNull(glue, "glue");
        ArgChecks.notNegative(times, "times");

        String result;
        switch (times)
        {
        case 0:
            result = "";
            break;
        case 1:
            result = string;
            break;
        default:
            // n copies plus n-1 glues: "ab" with "-" repeated 3 times needs 6 + 2 = 8 chars and
            // gives "ab-ab-ab".
            int requiredSize = string.length() * times + glue.length() * (times - 1);
            StringBuilder sb = new StringBuilder(requiredSize);
            boolean first = true;

            for (int i = 0; i < times; i++)
            {
                if (first)
                {
                    first = false;
                }
                else
                {
                    sb.append(glue);
                }
                sb.append(string);
            }
            result = sb.toString();
            break;
        }
        return result;
    }

    /**
     * Pads a string with spaces on the left and right to a specified <code>length</code>.
     * If the string's length is already longer than <code>length</code> no padding is done.
     * If the string is null, the <code>null</code> is returned.
     * 
     * @param string  Some string.
     * @param length  The length of the padded string.
     * @return The padded string.
     */
    public static String pad(String string, int length)
    {
        // Delegates with a single space as the pad string. The same holds for lpad and rpad below.
        return pad(string, length, " ");
    }

    /**
     * Pads a string with spaces on the left to a specified <code>length</code>.
     * If the string's length is already longer than <code>length</code> no padding is done.
     * If the string is null, the <code>null</code> is returned.
     * 
     * @param string  Some string.
     * @param length  The length of the padded string.
     * @return The padded string.
     */
    public static String lpad(String string, int length)
    {
        return lpad(string, length, " ");
    }

    /**
     * Pads a string with spaces on the right to a specified <code>length</code>.
     * If the string's length is already longer than <code>length</code> no padding is done.
     * If the string is null, the <code>null</code> is returned.
     * 
     * @param string  Some string.
     * @param length  The length of the padded string.
     * @return The padded string.
     */
    public static String rpad(String string, int length)
    {
        return rpad(string, length, " ");
    }

    /**
     * Pads a string to a specified <code>length</code> with a specified <code>padString</code>.
     * Multiple occurrences of padString are used as necessary to fill both sides with approximately the same width.
     * If the padding cannot be split evenly, the right side gets one more character.
     * If the string's length is already longer than <code>length</code> no padding is done.
     * If the string is null, the <code>null</code> is returned.
     * 
     * @param string     Some string.
     * @param length     The length of the padded string.
     * @param padString  The pad string.
     * @return The padded string.
     */
    public static String pad(String string, int length, String padString)
    {
        ArgChecks.notNull(padString, "padString");

        String ret = string;
        if (ret != null)
        {
            // A null string is returned before its length is read. A padLength of zero or less
            // means the string is already at or over length, and it is returned unchanged.
            int padLength = length - string.length();
            if (padLength > 0)
            {
                // Integer division puts the odd character on the right. Padding "ab" to 7 gives
                // padLength 5, left 2 and right 3, so the result is "  ab   ".
                int lpadLength = padLength / 2;
                int rpadLength = padLength - lpadLength;

                StringBuilder sb = new StringBuilder(length);
                for (int i = 0; i < lpadLength; ++i)
                {
                    // i % padString.length() cycles through padString, and each side restarts at
                    // its first character. pad("x", 6, "12") gives left "12" and right "121", so
                    // the result is "12x121". An empty padString makes this modulo divide by zero.
                    sb.append(padString.charAt(i % padString.length()));
                }
                sb.append(string);
                for (int i = 0; i < rpadLength; ++i)
                {
                    sb.append(padString.charAt(i % padString.length()));
                }
                ret = sb.toString();
            }
        }
        return ret;
    }

    /**
     * Pads a string to a specified <code>length</code> with a specified <code>padString</code>.
     * If the string's length is already longer than <code>length</code> no padding is done.
     * If the string is null, the <code>null</code> is returned.
     * 
     * @param string     Some string.
     * @param length     The length of the padded string.
     * @param padString  The pad string.
     * @return The padded string.
     */
    public static String lpad(String string, int length, String padString)
    {
        ArgChecks.notNull(padString, "padString");

        String ret = string;
        if (ret != null)
        {
            int padLength = length - string.length();
            if (padLength > 0)
            {
                // Fills from the start of padString: lpad("7", 3, "0") gives "007", and lpad("7",
                // 4, "ab") gives "aba7".
                StringBuilder sb = new StringBuilder(length);
                for (int i = 0; i < padLength; ++i)
                {
                    sb.append(padString.charAt(i % padString.length()));
                }
                sb.append(string);
                ret = sb.toString();
            }
        }
        return ret;
    }

    /**
     * Pads a string to a specified <code>length</code> with a specified <code>padString</code>.
     * If the string's length is already longer than <code>length</code> no padding is done.
     * If the string is null, the <code>null</code> is returned.
     * 
     * @param string     Some string.
     * @param length     The length of the padded string.
     * @param padString  The pad string.
     * @return The padded string.
     */
    public static String rpad(String string, int length, String padString)
    {
        ArgChecks.notNull(padString, "padString");

        String ret = string;
        if (ret != null)
        {
            int padLength = length - string.length();
            if (padLength > 0)
            {
                // The pad pattern starts right after the string: rpad("ab", 5, ".-") gives
                // "ab.-.".
                StringBuilder sb = new StringBuilder(length);
                sb.append(string);
                for (int i = 0; i < padLength; ++i)
                {
                    sb.append(padString.charAt(i % padString.length()));
                }
                ret = sb.toString();
            }
        }
        return ret;
    }

    /**
     * Replaces all tabs and newlines from a string.
     * 
     * @param string       Some string.
     * @param replacement  The replacement string for tabs and newlines.
     * @return The string with replaced tabs and newlines.
     */
    public static String replaceTabsAndNewlines(String string, String replacement)
    {
        String ret = string;
        if (ret != null)
        {
            // The alternation tries \r\n first, so a CRLF pair becomes one replacement, not two.
            // "a\r\nb\tc" with "_" gives "a_b_c". replacement is passed to replaceAll, so a $ or
            // backslash in it is read as a group reference or an escape.
            ret = string.replaceAll("\\r\\n|\\r|\\n|\\t", replacement);
        }
        return ret;
    }

    /**
     * Trims a string.
     * The invocation <code>StringTools.trim(string)</code> corresponds to <code>string.trim()</code> except for the return value if <code>string</code> is <code>null</code>.
     * In that case <code>null</code> is returned instead of throwing a <code>NullPointerException</code>.
     * 
     * @param string  The string to trim.
     * @return The trimmed string.
     */
    public static String trim(String string)
    {
        String ret = string;
        if (ret != null)
        {
            int begin = 0;
            int end = string.length();
            // Uses Character.isWhitespace rather than String.trim's test for chars up to U+0020.
            // Unicode whitespace is therefore removed, while control characters such as U+0000 are
            // kept.
            while (begin < end && Character.isWhitespace(string.charAt(begin)))
            {
                ++begin;
            }
            while (begin < end && Character.isWhitespace(string.charAt(end - 1)))
            {
                --end;
            }
            // substring runs only when something was cut, so an untrimmed string is returned as
            // the same instance. An all-whitespace string ends with begin equal to end and yields
            // "".
            if (begin > 0 || end < ret.length())
            {
                ret = ret.substring(begin, end);
            }
        }
        return ret;
    }

    /**
     * Left-trims a string.
     * The invocation <code>StringTools.ltrim(string)</code> is similar to <code>string.replaceAll("^\\s+", "")</code> except for the return value if <code>string</code> is <code>null</code>.
     * In that case <code>null</code> is returned instead of throwing a <code>NullPointerException</code>.
     * 
     * @param string  The string to left-trim.
     * @return The left-trimmed string. No changes are made to the input if it does not start with a whitespace.
     */
    public static String ltrim(String string)
    {
        String ret = string;
        if (ret != null)
        {
            int begin = 0;
            int end = string.length();
            while (begin < end && Character.isWhitespace(string.charAt(begin)))
            {
                ++begin;
            }
            // Example: "  ab " becomes "ab ". A string without leading whitespace comes back as
            // the same instance.
            if (begin > 0)
            {
                ret = string.substring(begin);
            }
        }
        return ret;
    }

    /**
     * Right-trims a string.
     * The invocation <code>StringTools.rtrim(string)</code> is similar to <code>string.replaceAll("\\s+$", "")</code> except for the return value if <code>string</code> is <code>null</code>.
     * In that case <code>null</code> is returned instead of throwing a <code>NullPointerException</code>.
     * 
     * @param string  The string to right-trim.
     * @return The right-trimmed string. No changes are made to the input if it does not end with a whitespace.
     */
    public static String rtrim(String string)
    {
        String ret = string;
        if (ret != null)
        {
            int begin = 0;
            int end = string.length();
            // end walks back from the last character. "  ab " becomes "  ab", and an
            // all-whitespace string becomes "".
            while (begin < end && Character.isWhitespace(string.charAt(end - 1)))
            {
                --end;
            }
            if (end < string.length())
            {
                ret = string.substring(0, end);
            }
        }
        return ret;
    }

    /**
     * Trims characters from a string.
     * The invocation <code>StringTools.trim(string, trimChars)</code> is similar to <code>string.replaceAll("^[" + trimChars + "]+|[" + trimChars + "]+$", "")</code> except for the
     * return value if <code>string</code> is <code>null</code>. In that case <code>null</code> is returned instead of throwing a <code>NullPointerException</code>.
     * 
     * @param string  The string to trim.
     * @param trimChars  The characters to trim from the string.
     * @return The trimmed string. No changes are made to the input if it does not start or end with one of the characters.
     */
    public static String trim(String string, String trimChars)
    {
        String ret = string;
        if (ret != null)
        {
            int begin = 0;
            int end = string.length();
            // Each character is tested with trimChars.indexOf, so trimChars is a set of literal
            // characters, not a regex class. trim("--a-b--", "-") gives "a-b". A null trimChars
            // throws NullPointerException once the string has at least one character.
            while (begin < end && trimChars.indexOf(string.charAt(begin)) > -1)
            {
                ++begin;
            }
            while (begin < end && trimChars.indexOf(string.charAt(end - 1)) > -1)
            {
                --end;
            }
            if (begin > 0 || end < string.length())
            {
                ret = string.substring(begin, end);
            }
        }
        return ret;
    }

    /**
     * Left-trims characters from a string.
     * The invocation <code>StringTools.ltrim(string, trimChars)</code> is similar to <code>string.replaceAll("^[" + trimChars + "]+", "")</code> except for the return value if
     * <code>string</code> is <code>null</code>. In that case <code>null</code> is returned instead of throwing a <code>NullPointerException</code>.
     * 
     * @param string  The string to left-trim.
     * @param trimChars  The characters to trim from the string.
     * @return The left-trimmed string. No changes are made to the input if it does not start with one of the characters.
     */
    public static String ltrim(String string, String trimChars)
    {
        String ret = string;
        if (ret != null)
        {
            int begin = 0;
            int end = string.length();
            // Only leading characters found in trimChars are skipped: ltrim("xxaxb", "x") gives
            // "axb".
            while (begin < end && trimChars.indexOf(string.charAt(begin)) > -1)
            {
                ++begin;
            }
            if (begin > 0)
            {
                ret = string.substring(begin);
            }
        }
        return ret;
    }

    /**
     * Right-trims characters from a string.
     * The invocation <code>StringTools.rtrim(string, trimChars)</code> is similar to <code>string.replaceAll("[" + trimChars + "]+$", "")</code> except for the return value if
     * <code>string</code> is <code>null</code>. In that case <code>null</code> is returned instead of throwing a <code>NullPointerException</code>.
     * 
     * @param string  The string to right-trim.
     * @param trimChars  The characters to trim from the string.
     * @return The right-trimmed string. No changes are made to the input if it does not end with one of the characters.
     */
    public static String rtrim(String string, String trimChars)
    {
        String ret = string;
        if (ret != null)
        {
            int begin = 0;
            int end = string.length();
            // Only trailing characters found in trimChars are dropped: rtrim("a.b..", ".") gives
            // "a.b".
            while (begin < end && trimChars.indexOf(string.charAt(end - 1)) > -1)
            {
                --end;
            }
            if (end < string.length())
            {
                ret = string.substring(0, end);
            }
        }
        return ret;
    }

    /**
     * Truncates a string if it is longer than a specific length.
     * 
     * @param string  Some string.
     * @param length  The maximum length of the string.
     * @return The truncated string. No changes are made if the string's length is already less or equal to <code>length</code>.
     * 
     * @category TransformStringCollection
     */
    public static String trunc(String string, int length)
    {
        // A negative length is rejected before null is checked. trunc("hello", 3) gives "hel".
        // Null, and strings no longer than length, come back unchanged.
        ArgChecks.notNegative(length, "length");
        String ret = string;
        if (ret != null && ret.length() > length)
        {
            ret = ret.substring(0, length);
        }
        return ret;
    }

    /**
     * Converts an array of strings to lower case.
     * 
     * @param strings  Some strings.
     * @return The strings in lower cases.
     * 
     * @category TransformStringArray
     */
    public static String[] toLower(String[] strings)
    {
        // Null entries stay null in the new array. Locale.ENGLISH keeps the result independent of
        // the default locale, for example the Turkish dotless i.
        String[] lower = new String[strings.length];
        for (int i = 0; i < strings.length; i++)
        {
            if (strings[i] != null)
            {
                lower[i] = strings[i].toLowerCase(Locale.ENGLISH);
            }
        }
        return lower;
    }

    /**
     * Converts an array of strings to upper case.
     * 
     * @param strings  Some strings.
     * @return The strings in upper cases.
     * 
     * @category TransformStringArray
     */
    public static String[] toUpper(String[] strings)
    {
        String[] upper = new String[strings.length];
        for (int i = 0; i < strings.length; i++)
        {
            if (strings[i] != null)
            {
                upper[i] = strings[i].toUpperCase(Locale.ENGLISH);
            }
        }
        return upper;
    }

    /**
     * Gets the bytes of a {@link String} for a character set encoding.
     * 
     * @param string    Some string.
     * @param encoding  The character set encoding.
     * @return The bytes for the given set encoding.
     * @throws UnsupportedEncodingException
     */
    public static byte[] toByteArray(String string, String encoding) throws UnsupportedEncodingException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // An unknown encoding name raises UnsupportedEncodingException from this constructor,
        // before any writing happens.
        Writer writer = new OutputStreamWriter(buffer, encoding);
        
        try
        {
            // Writer.append writes a null string as the text "null". Closing flushes any pending
            // encoder state into buffer before toByteArray reads it. The IOException path is
            // wrapped as unchecked because only the in-memory buffer is written.
            writer.append(string);
            writer.flush();
            writer.close();
        }
        catch (IOException ex)
        {
            throw new RuntimeException("Unexpected IOException", ex);
        }
        return buffer.toByteArray();
    }

    /**
     * Converts an array of bytes into a {@link String} for a character set encoding.
     * 
     * @param bytes     Some bytes.
     * @param encoding  The character set encoding.
     * @return The string from the given bytes for the character set encoding,
     * @throws UnsupportedEncodingException
     */
    public static String fromByteArray(byte[] bytes, String encoding) throws UnsupportedEncodingException
    {
        // An unknown encoding name raises UnsupportedEncodingException here. Byte sequences that
        // are invalid in the charset are decoded to replacement characters, which is
        // InputStreamReader's default, not rejected.
        Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), encoding);
        StringBuilder string = new StringBuilder();
        
        try
        {
            char[] buffer = new char[1024];
            int charsRead;
            // Reads in 1024-char chunks until read returns -1, appending only the charsRead chars
            // of each chunk.
            while ((charsRead = reader.read(buffer)) > -1)
            {
                string.append(buffer, 0, charsRead);
            }
            reader.close();
        }
        catch (IOException ex)
        {
            throw new RuntimeException("Unexpected IOException", ex);
        }
        return string.toString();
    }

    /**
     * Splits all entries containing ';' into separate, trimmed entries in place.
     */
    public static void splitClasspath(List<String> classPath)
    {
        // classPath.size() is read again on every pass, so the loop also covers entries inserted
        // during earlier passes. The list must support set and add.
        for (int i = 0; i < classPath.size(); ++i)
        {
            // Pattern.quote makes the separator a literal ';'. String.split drops trailing empty
            // pieces, so "a;" gives just "a", while an empty middle piece stays as "".
            String[] cpPart = classPath.get(i).split(Pattern.quote(";"));
            classPath.set(i, cpPart[0].trim());
            for (int j = 1; j < cpPart.length; ++j)
            {
                // ++i inserts each later piece right after the previous one and moves i past it,
                // so inserted pieces are not split again. ["a; b", "c"] becomes ["a", "b", "c"].
                classPath.add(++i, cpPart[j].trim());
            }
        }
    }

    public static boolean hasValue(String s)
    {
        // Whitespace counts as a value: " " returns true.
        return s != null && s.length() > 0;
    }
    
    public static String defaultIfEmpty(String s, String defaultValue)
    {
        // Returns defaultValue for both null and "". defaultValue may itself be null.
        if(!hasValue(s))
        {
            return defaultValue;
        }
        return s;
    }
    
    public static String intern(String s)
    {
    	String ret = s;
    	if (null != s)
    	{
    		// Returns the canonical pooled instance, so equal strings passed through here are also
    		// == to each other.
    		ret = s.intern();
    	}
    	return ret;
    }

    /**
     * Orders null before every non-null string and treats two nulls as equal. It is Serializable,
     * so a TreeSet or TreeMap built with it can be serialized.
     */
    public static class NullableStringComparator implements Comparator<String>, Serializable
    {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(String o1, String o2)
        {
            int ret;
            if (null == o1)
            {
                if (o2 == null)
                {
                    ret = 0;
                }
                else
                {
                    ret = -1;
                }
            }
            else if (null == o2)
            {
                ret = 1;
            }
            else
            {
                // String.compareTo compares UTF-16 code units and is case-sensitive, so "B" sorts
                // before "a".
                ret = o1.compareTo(o2);
            }
            return ret;
        }
    }
    
    /**
     * The private constructor leaves the class usable only through its static members.
     */
    private StringTools() { }
}
