/*
 * Holds one fetched version-file entry that UpdateChecker fills and its dialogs read.
 */
package app.update;

class UpdateInfo {
    public String section = null;
    public int versionCode = 0;

    public String webUrl = null;
    public String basePath = null;
    public String downloadPath = null;
    public String fileName = null;
}
