/*
 * Holds a width, height and premium flag, read from and written as text like 1280x720. Resolutions
 * are ordered by height, then width, and are equal on their dimensions alone.
 */
package com.nornezo.media;

public final class Resolution implements Comparable {

  public int width;
  public int height;
  public boolean premium;

  /**
   * format appends this suffix, and parse marks any string with a space after its first character
   * as premium, so formatted text reads back the same.
   */
  private static String premiumSuffix = "  (premium)";

  public Resolution() {}
  public Resolution(int w, int h) {
    width = w;
    height = h;
  }

  /**
   * The premium flag is not copied and stays false.
   */
  public Resolution(Resolution o) {
    width = o.width;
    height = o.height;
  }

  public static Resolution parse(String s)
  {
    Resolution res = new Resolution(0, 0);
    int pos = s.indexOf(" ");
    if (pos > 0) {
      s = s.substring(0, pos);
      res.premium = true;
    }

    pos = s.indexOf("x");
    if (pos > 0) {
      String ws = s.substring(0, pos);
      String hs = s.substring(pos + 1);
      // If the height fails to parse, the width keeps its value, so 1280xabc gives 1280x0, which
      // isEmpty reports.
      try {
        res.width = Integer.parseInt(ws);
        res.height = Integer.parseInt(hs);
      }
      catch (Exception e) { }
    }

    return res;
  }

  public final boolean isEmpty()
  {
    return width == 0 || height == 0;
  }

  public final String format()
  {
    String s = width + "x" + height;
    if (premium) s += premiumSuffix;
    return s;
  }

  @Override
  public final int compareTo(Object o) {
    Resolution other = (Resolution)o;
    if (other == null)
      return 0;
    // Order by height first, then by width.
    if (other.height < height) return 1;
    if (other.height > height) return -1;
    if (other.width < width) return 1;
    if (other.width > width) return -1;
    return 0;
  }

  @Override
  public final boolean equals(Object o)
  {
    if  (o == null) return false;
    if  (this == o) return true;    
    if  (o instanceof Resolution) {
      Resolution that = (Resolution)o;
      // Compare the dimensions only.
      return width == that.width && height == that.height;
    }
    return false;
  }
}
