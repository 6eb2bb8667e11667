/*
 * Two int constants that other classes inline when compiled.
 */
package resourceids;

public abstract class ResourceIdsB {
  public static final int thirdId = 2131165649;
  public static final int fourthId = 2131165650;
}
