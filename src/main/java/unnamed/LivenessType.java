/*
 * Kind of liveness check; parceled by ordinal, so keep the constants' order.
 */
package unnamed;

public enum LivenessType {
    ACTIVE, PASSIVE
}
