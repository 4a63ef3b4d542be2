/*
 * Callback that receives a login result code, a message and the user data.
 */
package com.rensarix.sdk;

public interface RensaRixLoginCallback {
	public static class Data {
		public String userId = "";
		public String sessionId = "";
		public boolean isRegister = false;
	}

	public void run(int code, String msg, Data data);
}
