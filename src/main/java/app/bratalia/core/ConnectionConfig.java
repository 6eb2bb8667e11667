/*
 * Mutable bundle of display and connection settings; status defaults to -1, prefix and suffix to
 * empty strings, and the other strings to null.
 */
package app.bratalia.core;

public class ConnectionConfig {
public int status = -1;

public String title = null;
public String url = null;
public String imagePath = null;
public String audioFile = null;
public String iconPath = null;
public String groupName = null;
public String sortKey = null;
public String category = null;

public String prefix = "";
public String suffix = "";


public boolean selected = false;
public boolean enabled = true;
/**
 * Copies every field into a new instance without calling super.clone, so neither Cloneable nor
 * CloneNotSupportedException is involved; the copy shares the String references.
 */
@Override
public ConnectionConfig clone() {
  ConnectionConfig data = new ConnectionConfig();
  data.status = status;
  data.title = title;  
  data.url = url;
  data.imagePath = imagePath;
  data.audioFile = audioFile;
  data.iconPath = iconPath;  
  data.category = category;  
  data.groupName = groupName;
  data.sortKey = sortKey;
  data.prefix = prefix;
  data.suffix = suffix;
  data.selected = selected;
  data.enabled = enabled;  
  return data;
}
}
