/*
 * Parses the Java vendor, specification, version, VM version and VM name into fixed-size int
 * arrays plus optional suffix strings, and answers ordering and matching questions against version
 * strings. The constructor runs the three parse methods once. Each public check parses its
 * argument with the same parser and compares through the matching compare method, which walks the
 * int parts in order and then the suffixes. Parts that are absent hold INT_NOT_SET. getCurrent
 * caches one instance built from the running JVM's system properties.
 */
package de.bellero.adept2.util;

import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility to wrap the current Java version. It eases the comparison between
 * versions.
 */
public class JavaVersion implements Comparable<JavaVersion>
{
  /**
   * Groups: 1 major, 3 minor, 5 micro, 7 update (after '_' or '.'), 9 word suffix after '-'.
   * Groups 2, 4 and 6 are the optional wrappers that parseVersion tests for presence. Example:
   * '1.8.0_292' gives 1, 8, 0, 292 and no suffix.
   */
  public static final Pattern VERSION_PATTERN =
    Pattern.compile("(\\d+)(\\.(\\d+))?(\\.(\\d+))?([_\\.](\\d+))?(-(\\w+))?");

  /**
   * The groups are shifted by one against VERSION_PATTERN because of the optional 'openj9-'
   * prefix: 2 major, 4, 6 and 8 further parts, 10 a suffix that must start with a non-digit, 12 a
   * number after '-' or '+'. Group 13 takes any remaining '-...' tail and is never read. Example:
   * '11.0.2+9' gives parts 11, 0, 2 and number 9; '25.292-b10' gives 25, 292 and suffix 'b10'.
   */
  public static final Pattern VM_VERSION_PATTERN =
    Pattern.compile("(openj9-)?(\\d+)(\\.(\\d+))?(\\.(\\d+))?([_\\.](\\d+))?(-(\\D\\w*))?((?:-|\\+)(\\d+))?(-(.)*)?");

  /**
   * Allows only a major and an optional minor, such as '1.8' or '11'; a third part makes parseSpec
   * reject the string.
   */
  public static final Pattern SPEC_PATTERN = Pattern.compile("(\\d+)(\\.(\\d+))?");

  /**
   * Marks a part missing from the parsed string. Because it is negative, a missing part compares
   * below any parsed part, and parsed parts are never negative.
   */
  private static final int INT_NOT_SET = -1073741824;

  private static JavaVersion current;

  private final String vendor;

  private final int[] spec;

  private final int[] version;

  private final String versionStringApp;

  private final int[] vmVersion;

  private final String vmVersionStringApp;

  /**
   * Number after '-' or '+' in the VM version, compared last in compareVmVersionTo; INT_NOT_SET
   * when absent.
   */
  private final int vmVersionIntApp;

  private final String vmName;

  private JavaVersion()
  {
    this(System.getProperty("java.vendor"), System.getProperty("java.specification.version"),
      System.getProperty("java.version"), System.getProperty("java.vm.version"), System.getProperty("java.vm.name"));
  }

  /**
   * Everything is parsed eagerly, so a malformed specification, version or VM version fails here
   * with IllegalArgumentException rather than later at comparison time.
   */
  public JavaVersion(String vendor, String specification, String version, String vmVersion, String vmName)
  {
    ArgChecks.notNull(vendor, "vendor");
    ArgChecks.notNull(specification, "specification");
    ArgChecks.notNull(version, "version");
    ArgChecks.notNull(vmVersion, "vmVersion");
    ArgChecks.notNull(vmName, "vmName");

    this.vendor = vendor;

    this.spec = parseSpec(specification);
    Pair<int[], String> pair = parseVersion(version);
    this.version = pair.getFirst();
    this.versionStringApp = pair.getSecond();
    Triple<int[], String, Integer> triple = parseVmVersion(vmVersion);
    this.vmVersion = triple.getFirst();
    this.vmVersionStringApp = triple.getSecond();
    this.vmVersionIntApp = triple.getThird();

    this.vmName = vmName;
  }

  /**
   * Returns [major, minor] with INT_NOT_SET for a missing minor: '11' gives [11, NOT_SET] and
   * '1.8' gives [1, 8].
   */
  private int[] parseSpec(String specification)
  {
    int[] ret = new int[2];
    Matcher matcher = SPEC_PATTERN.matcher(specification);
    if (!matcher.matches())
    {
      String msg = "The specification version '%s' does not have a legal format!";
      msg = String.format(msg, specification);
      throw new IllegalArgumentException(msg);
    }

    if (StringTools.hasValue(matcher.group(1)))
    {
      ret[0] = Integer.parseInt(matcher.group(1));
    }
    else
    {
      ret[0] = INT_NOT_SET;
    }

    // Group 2 is the '.minor' wrapper; the number itself is read from group 3.
    if (StringTools.hasValue(matcher.group(2)))
    {
      ret[1] = Integer.parseInt(matcher.group(3));
    }
    else
    {
      ret[1] = INT_NOT_SET;
    }

    return ret;
  }

  /**
   * Returns the first nonzero part difference, so only its sign is meaningful. Both arrays always
   * come from parseSpec and have length two.
   */
  private int compareSpecTo(int[] intValues)
  {
    int ret = 0;
    for (int i = 0; intValues.length > i; i++)
    {
      ret = spec[i] - intValues[i];
      if (ret != 0)
      {
        break;
      }
    }

    return ret;
  }

  /**
   * Returns four int parts and the '-' suffix text, which is null when absent.
   */
  private Pair<int[], String> parseVersion(String version)
  {
    int[] ret1 = new int[4];
    Matcher matcher = VERSION_PATTERN.matcher(version);
    if (!matcher.matches())
    {
      String msg = "The version '%s' does not have a legal format!";
      msg = String.format(msg, version);
      throw new IllegalArgumentException(msg);
    }

    if (StringTools.hasValue(matcher.group(1)))
    {
      ret1[0] = Integer.parseInt(matcher.group(1));
    }
    else
    {
      ret1[0] = INT_NOT_SET;
    }

    int j1;
    int j2;
    // Maps part i to wrapper group 2i and number group 2i+1, that is groups 2/3, 4/5 and 6/7.
    for (int i = 1; 3 >= i; i++)
    {
      j1 = 2 * i;
      j2 = j1 + 1;
      if (StringTools.hasValue(matcher.group(j1)))
      {
        ret1[i] = Integer.parseInt(matcher.group(j2));
      }
      else
      {
        ret1[i] = INT_NOT_SET;
      }
    }

    String ret2 = matcher.group(9);

    return Pair.pair(ret1, ret2);
  }

  /**
   * When the int parts are equal, a version without a suffix ranks above one with a suffix: this
   * '11.0.2' against '11.0.2-ea' gives 1, and the reverse gives -1. Two suffixes compare
   * lexically.
   */
  private int compareVersionTo(int[] intValues, String appendix)
  {
    int ret = 0;
    for (int i = 0; intValues.length > i; i++)
    {
      ret = version[i] - intValues[i];
      if (ret != 0)
      {
        break;
      }
    }

    String myApp = this.versionStringApp;
    if (ret == 0)
    {
      if (myApp == null)
      {
        ret = (appendix == null) ? 0 : 1;
      }
      else
      {
        ret = (appendix == null) ? -1 : myApp.compareTo(appendix);
      }
    }

    return ret;
  }

  /**
   * Returns four int parts, the suffix text from group 10 and the number from group 12; an absent
   * suffix is null and an absent number is INT_NOT_SET.
   */
  private Triple<int[], String, Integer> parseVmVersion(String vmVersion)
  {
    int[] ret1 = new int[4];
    Matcher matcher = VM_VERSION_PATTERN.matcher(vmVersion);
    if (!matcher.matches())
    {
      String msg = "The VM version '%s' does not have a legal format!";
      msg = String.format(msg, vmVersion);
      throw new IllegalArgumentException(msg);
    }

    if (StringTools.hasValue(matcher.group(2)))
    {
      ret1[0] = Integer.parseInt(matcher.group(2));
    }
    else
    {
      ret1[0] = INT_NOT_SET;
    }

    int j1;
    int j2;
    for (int i = 1; 3 >= i; i++)
    {
      // Shifted by one against parseVersion because group 1 is the prefix, giving wrapper groups
      // 3, 5, 7 and number groups 4, 6, 8.
      j1 = 2 * i + 1;
      j2 = j1 + 1;
      if (StringTools.hasValue(matcher.group(j1)))
      {
        ret1[i] = Integer.parseInt(matcher.group(j2));
      }
      else
      {
        ret1[i] = INT_NOT_SET;
      }
    }

    String ret2 = matcher.group(10);
    int ret3 = INT_NOT_SET;
    if (StringTools.hasValue(matcher.group(11)))
    {
      ret3 = Integer.parseInt(matcher.group(12));
    }

    return new Triple<int[], String, Integer>(ret1, ret2, ret3);
  }

  /**
   * Unlike compareVersionTo, a missing suffix ranks below a present one here: null against 'b10'
   * gives -1. The trailing number decides only when both the parts and the suffix tie.
   */
  private int compareVmVersionTo(int[] intValues, String strApp, int intApp)
  {
    int ret = 0;
    for (int i = 0; intValues.length > i; i++)
    {
      ret = vmVersion[i] - intValues[i];
      if (ret != 0)
      {
        break;
      }
    }

    String myApp = this.vmVersionStringApp;
    if (ret == 0)
    {
      if (myApp == null)
      {
        ret = (strApp == null) ? 0 : -1;
      }
      else
      {
        ret = (strApp == null) ? 1 : myApp.compareTo(strApp);
      }
    }

    if (ret == 0)
    {
      ret = this.vmVersionIntApp - intApp;
    }

    return ret;
  }

  /**
   * True exactly when the version string had no '-' suffix.
   */
  public boolean isFCS()
  {
    boolean ret = false;
    if (versionStringApp == null)
    {
      ret = true;
    }

    return ret;
  }

  public boolean isVendor(String vendor)
  {
    return this.vendor.equals(vendor);
  }

  /**
   * Matches only when both the major and the minor are equal, and a missing minor matches only
   * another missing minor: spec '11' is not '11.0'.
   */
  public boolean isSpecificationVersion(String specification)
  {
    ArgChecks.notBlank(specification, "specification");

    int[] parseSpec = parseSpec(specification);

    boolean ret = spec.length == parseSpec.length;
    ret &= compareSpecTo(parseSpec) == 0;

    return ret;
  }

  /**
   * Example: spec '11' against minimum '1.8' gives 11 - 1 > 0, so true. Against '11.0' the majors
   * tie and NOT_SET - 0 < 0, so false.
   */
  public boolean satisfiesMinimumSpecification(String minimumSpec)
  {
    ArgChecks.notBlank(minimumSpec, "minimumSpec");

    boolean ret = false;
    int[] parseSpec = parseSpec(minimumSpec);
    if (compareSpecTo(parseSpec) >= 0)
    {
      ret = true;
    }

    return ret;
  }

  /**
   * Suffixes count here: 11.0.2 satisfies minimum '11.0.2-ea', but 11.0.2-ea does not satisfy
   * '11.0.2'.
   */
  public boolean satisfiesMinimumVersion(String minimumVersion)
  {
    ArgChecks.notBlank(minimumVersion, "minimumVersion");

    boolean ret = false;
    Pair<int[], String> pair = parseVersion(minimumVersion);
    if (compareVersionTo(pair.getFirst(), pair.getSecond()) >= 0)
    {
      ret = true;
    }

    return ret;
  }

  /**
   * Tests a prefix match rather than an order. Parts are compared only up to the first part
   * missing in the argument, so '1.8' accepts 1.8.0_292 while '1.8.0_292' accepts only that
   * update. A suffix in the argument must equal this version's suffix, but a version with no
   * suffix also passes.
   */
  public boolean satisfiesVersion(String versionString)
  {
    ArgChecks.notBlank(versionString, "versionString");

    boolean ret = true;
    Pair<int[], String> pair = parseVersion(versionString);

    int i = 0;
    while (!(pair.getFirst().length <= i || !ret || INT_NOT_SET == pair.getFirst()[i]))
    {
      ret &= this.version[i] == pair.getFirst()[i];
      i++;
    }

    if (ret && pair.getSecond() != null)
    {
      ret = this.versionStringApp == null || this.versionStringApp.equals(pair.getSecond());
    }

    return ret;
  }

  /**
   * Both bounds are inclusive and use the same ordering as satisfiesMinimumVersion.
   */
  public boolean satisfiesRange(String minimumVersion, String maximumVersion)
  {
    ArgChecks.notBlank(minimumVersion, "minimumVersion");
    ArgChecks.notBlank(maximumVersion, "maximumVersion");

    boolean ret = false;
    Pair<int[], String> minPair = parseVersion(minimumVersion);
    Pair<int[], String> maxPair = parseVersion(maximumVersion);
    if (compareVersionTo(minPair.getFirst(), minPair.getSecond()) >= 0
      && compareVersionTo(maxPair.getFirst(), maxPair.getSecond()) <= 0)
    {
      ret = true;
    }

    return ret;
  }

  /**
   * Example: a running VM '11.0.2+9' against minimum '11.0.2' ties on parts and suffixes, then 9 -
   * INT_NOT_SET > 0, so the result is true.
   */
  public boolean satisfiesMinimumVmVersion(String minimumVmVersion)
  {
    ArgChecks.notBlank(minimumVmVersion, "minimumVmVersion");

    boolean ret = false;
    Triple<int[], String, Integer> triple = parseVmVersion(minimumVmVersion);
    if (compareVmVersionTo(triple.getFirst(), triple.getSecond(), triple.getThird()) >= 0)
    {
      ret = true;
    }

    return ret;
  }

  public boolean vmNameContains(String content)
  {
    return (vmName != null) ? vmName.contains(content) : false;
  }

  /**
   * A null argument ranks below this instance. Otherwise the order goes by specification, then
   * version, then VM version, then VM name; the vendor takes no part in it.
   */
  @Override
  public int compareTo(JavaVersion otherVersion)
  {
    int ret = (otherVersion != null) ? 0 : 1;

    if (ret == 0)
    {
      ret = this.compareSpecTo(otherVersion.spec);
    }

    if (ret == 0)
    {
      ret = this.compareVersionTo(otherVersion.version, otherVersion.versionStringApp);
    }

    if (ret == 0)
    {
      ret = this.compareVmVersionTo(otherVersion.vmVersion, otherVersion.vmVersionStringApp,
        otherVersion.vmVersionIntApp);
    }

    if (ret == 0)
    {
      if (vmName != null)
      {
        ret = vmName.compareTo(otherVersion.vmName);
      }
      else
      {
        ret = (otherVersion.vmName != null) ? -1 : 0;
      }
    }

    return ret;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof JavaVersion))
    {
      return false;
    }

    JavaVersion other = (JavaVersion) obj;

    if (!this.vendor.equals(other.vendor))
    {
      return false;
    }

    if (!Arrays.equals(spec, other.spec))
    {
      return false;
    }

    if (!Arrays.equals(version, other.version))
    {
      return false;
    }

    // The reference check covers the case where both are null; otherwise this side must be
    // non-null and equal. The same pattern repeats for vmVersionStringApp and vmName.
    if (this.versionStringApp != other.versionStringApp)
    {
      if (this.versionStringApp == null || !this.versionStringApp.equals(other.versionStringApp))
      {
        return false;
      }
    }

    if (!Arrays.equals(vmVersion, other.vmVersion))
    {
      return false;
    }

    if (this.vmVersionStringApp != other.vmVersionStringApp)
    {
      if (this.vmVersionStringApp == null || !this.vmVersionStringApp.equals(other.vmVersionStringApp))
      {
        return false;
      }
    }

    if (vmVersionIntApp != other.vmVersionIntApp)
    {
      return false;
    }

    if (this.vmName != other.vmName)
    {
      if (this.vmName == null || !this.vmName.equals(other.vmName))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Feeds exactly the fields that equals compares, so equal instances hash alike.
   */
  @Override
  public int hashCode()
  {
    HashCalc hash = new HashCalc(this.getClass());
    hash.feed(vendor);
    hash.feed(spec);
    hash.feed(version);
    hash.feed(versionStringApp);
    hash.feed(vmVersion);
    hash.feed(vmVersionStringApp);
    hash.feed(vmVersionIntApp);
    hash.feed(vmName);

    return hash.hashCode();
  }

  /**
   * Rebuilds the text from the parsed parts and skips missing ones. The last version part is
   * joined with '_', the last VM part with '.', and the suffix and trailing number each follow
   * '-'. Example: "version '1.8.0_292' and VM version '25.292-b10'".
   */
  @Override
  public String toString()
  {
    StringBuilder ret = new StringBuilder();
    ret.append("Java (vendor '").append(vendor);
    if (vmName != null && vmName.length() > 0)
    {
      ret.append("', VM name '").append(vmName);
    }
    ret.append("', specification '").append(spec[0]);
    for (int i = 1; spec.length > i; i++)
    {
      if (INT_NOT_SET < spec[i])
      {
        ret.append(".").append(spec[i]);
      }
    }
    ret.append("', version '").append(version[0]);
    // Stops before the last part, which is appended separately with '_'.
    for (int i = 1; version.length - 1 > i; i++)
    {
      if (INT_NOT_SET < version[i])
      {
        ret.append(".").append(version[i]);
      }
    }
    if (INT_NOT_SET < version[version.length - 1])
    {
      ret.append("_").append(version[version.length - 1]);
    }

    if (versionStringApp != null)
    {
      ret.append("-").append(versionStringApp);
    }

    ret.append("' and VM version '").append(vmVersion[0]);
    for (int i = 1; vmVersion.length - 1 > i; i++)
    {
      if (INT_NOT_SET < vmVersion[i])
      {
        ret.append(".").append(vmVersion[i]);
      }
    }
    if (INT_NOT_SET < vmVersion[vmVersion.length - 1])
    {
      ret.append(".").append(vmVersion[vmVersion.length - 1]);
    }

    if (vmVersionStringApp != null)
    {
      ret.append("-").append(vmVersionStringApp);
    }

    if (INT_NOT_SET < vmVersionIntApp)
    {
      ret.append("-").append(vmVersionIntApp);
    }
    ret.append("')");
    return ret.toString();
  }

  /**
   * Built on the first call from the system properties and reused for every later call.
   */
  public static JavaVersion getCurrent()
  {
    if (current == null)
    {
      current = new JavaVersion();
    }

    return current;
  }
}
