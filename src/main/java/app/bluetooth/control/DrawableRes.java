package app.bluetooth.control;

/**
 * Drawable ids of the app's resources, under the names their users read.
 */
public abstract class DrawableRes {
  // PollingService: the small icon of its foreground notification (the app's icon)
  public static final int notificationIcon = R.drawable.ic_launcher;
}
