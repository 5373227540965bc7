/*
 * Plain int constants rather than an enum; SlidePanel.state holds one of them, and tests assign
 * and compare it directly.
 */
package com.nornezo.widgets;

/**
 * Where SlidePanel's panel is shown from; HIDDEN when no panel is open.
 */
public final class PanelState {
  public static final int HIDDEN = 0;
  public static final int FROM_LEFT = 1;
  public static final int FROM_TOP = 2;
  public static final int FROM_BOTTOM = 3;
}
