package app.bratalia.core;

import java.util.ArrayList;
import olink.OLinkCtrl;

public class ParamStore {

  private class Param {
      public String name = null;
      public int type = -1; // 0 for int
      public String value;
  }

  public String name = "";
  public String value = "";
  public String unit = "";
  public boolean hasData = false;
  public int start = -1;
  public int length = -1;
  public String prefix = "";
  public String suffix = "";
  public String separator = "";
  public OLinkCtrl session = null;
  public int index = -1;
  public ArrayList params = new ArrayList();
  public byte[] data = null;
  // A device row of OhaApi.getDevList(): length is the device id, name its model, suffix its serial,
  // separator its firmware version, prefix its UUID, data its last status report, hasData whether
  // it is connected, session its OLink bus.
  /** The Bluetooth address; empty for a USB device. */
  public String mac = "";
  /** The device's own name, as it advertises itself. */
  public String devName = "";
  /** The URL the device holds (its software URL). */
  public String domain = "";
  public boolean enabled = true;
  /** Set by OhaCtrl.setDeviceLock: the pages of this device's model are locked. */
  public boolean locked = false;
  /** OhaApi.USB or OhaApi.BLUETOOTH (1). */
  public int connType = 0;

  /**
   * Linear search by exact name match; returns the first match, or null when no entry has that
   * name.
   */
  private Param findParam(String name1) {
    Param param = null;
    for ( int i = 0; i < params.size(); ++i )
      {
        if ( ((Param)params.get(i)).name.compareTo(name1) == 0 )
        {
          param = (Param)params.get(i);
          return param;
        }
      }
      return param;
  }

  /**
   * Returns the index of the entry with this name, appending a new untyped entry (type -1) when
   * none exists, so names added here stay unique.
   */
  private int getOrCreateParam(String name1) {
    Param param = null;
    int pos = -1;
    for ( int i = 0; i < params.size(); ++i )
    {
      if ( ((Param)params.get(i)).name.compareTo(name1) == 0 )
      {
        param = (Param)params.get(i);
        pos = i;
        break;
      }
    }
    if ( param == null)
    {
     param = new Param();
     param.name = name1;
     params.add(param);
     pos = params.size()- 1;
    }
    return pos;
  }

  /**
   * Throws when the name is absent or was not stored as an int; parseInt can also throw
   * NumberFormatException on the stored text.
   */
  public int getIntParam(String name1) throws Exception {
   Param param = findParam(name1);
   if(param==null) {
     throw new Exception("Integer parameter("+name1+") can not be found!!");
   }
   if(param.type!=0)
     throw new Exception("String parameter("+name1+")with type int does not match parameter in list("+param.type+")!!");
   return Integer.parseInt(param.value);
  }

  public void setIntParam(String name1, int value1) {
    int pos = getOrCreateParam(name1);
    Param param = (Param)params.get(pos);
    // Type 0 is what getIntParam checks before parsing.
    param.type = 0;
    param.value = value1+"";
    params.set(pos, param);
  }

}
