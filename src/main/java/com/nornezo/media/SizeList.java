/*
 * Keeps Resolutions in insertion order, built from camera2 Size arrays or added one at a time. Its
 * lookups match on width and height and ignore the premium flag.
 */
package com.nornezo.media;

import android.util.Size;

import java.util.ArrayList;

public final class SizeList 
{
  private ArrayList<Resolution> sizes = new ArrayList<>();

  public SizeList() {}

  public SizeList(Size[] outputSizes) {
    for (int i = 0; i < outputSizes.length; i++) {
      Size z = outputSizes[i];
      add(new Resolution(z.getWidth(), z.getHeight()));
    }
  }

  public final boolean contains(Resolution r)
  {
    for (Resolution z : sizes)
      if (z.width == r.width && z.height == r.height)
        return true;

    return false;
  }

  /**
   * Entries are written with format, so premium ones carry the suffix.
   */
  public final String[] toStringArray()
  {
    String[] ret = new String[sizes.size()];
    if (sizes.size() == 0)
      return ret;

    for (int i = 0; i < sizes.size(); i++)
      ret[i] = sizes.get(i).format();

    return ret;
  }

  public final void add(Resolution res)
  {
    sizes.add(res);
  }

  /**
   * Returns the first matching position, or -1 when none matches.
   */
  public final int indexOf(Resolution res)
  {
    for (int i = 0; i < sizes.size(); i++) {
      Resolution z = sizes.get(i);
      if (z.width == res.width && z.height == res.height)
        return i;
    }

    return -1;
  }
}
