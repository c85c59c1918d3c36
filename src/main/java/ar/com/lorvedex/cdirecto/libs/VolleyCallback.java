/*
 * Receives a request's outcome: the reply body on success, a message on error.
 */
package ar.com.lorvedex.cdirecto.libs;

public interface VolleyCallback {
	void triggerSuccess(String response);
	void triggerError(String error);
}
