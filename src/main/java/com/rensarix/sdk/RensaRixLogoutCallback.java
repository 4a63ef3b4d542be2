/*
 * Callback taking no arguments, set through RensaRixManager and run on logout.
 */
package com.rensarix.sdk;

public interface RensaRixLogoutCallback {
	public void run();
}
