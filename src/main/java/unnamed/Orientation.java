/*
 * Screen orientations; parceled by ordinal, so keep the constants' order.
 */
package unnamed;

public enum Orientation {
    PORTRAIT, LANDSCAPE
}
