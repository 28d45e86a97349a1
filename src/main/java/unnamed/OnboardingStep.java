/*
 * Skippable onboarding steps; parceled by ordinal, so keep the constants' order.
 */
package unnamed;

public enum OnboardingStep {
    ONBOARDING_STEP, SUCCESS_STEP
}
