/*
 * Stand-in for the app's backend (test scope): an endpoint or document of the stand-in server.
 * An API handler returns the envelope (Call.ok / Call.list, or throws Fail); a document handler returns
 * the raw JSONObject / JSONArray, or null when there is no such document (404).
 */
package backend;

public interface Handler {
	Object handle(Call call) throws Exception;
}
