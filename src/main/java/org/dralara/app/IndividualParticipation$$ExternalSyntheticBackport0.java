/*
 * An empty final class in the app package, with no fields or methods.
 */
package org.dralara.app;

public final class IndividualParticipation$$ExternalSyntheticBackport0 {}
