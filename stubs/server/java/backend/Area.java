/*
 * Stand-in for the app's backend (test scope): one area of the stand-in server (account, me, news ...).
 * An area registers its endpoints and documents with the server; BackendServer.areas() lists them.
 */
package backend;

public interface Area {
	void register(BackendServer server) throws Exception;
}
