/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

/** None until the account first registers; Refreshing is never entered here (no expiry). */
public enum RegistrationState { None, Progress, Ok, Refreshing, Failed, Cleared }
