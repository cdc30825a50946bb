/*
 * Holds two integer resource identifiers as compile-time constants.
 */
package resources.ids;

public final class ResourceIds {
  public static final int resIdFirst = 2131558550;
  public static final int resIdSecond = 2131558551;
}
