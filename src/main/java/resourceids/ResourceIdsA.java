/*
 * Two int constants that other classes inline when compiled.
 */
package resourceids;

public abstract class ResourceIdsA {
  public static final int firstId = 2131034119;
  public static final int secondId = 2131034120;
}
