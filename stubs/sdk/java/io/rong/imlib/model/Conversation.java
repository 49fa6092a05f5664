// Stand-in for the RongCloud IM SDK: conversation kinds.
package io.rong.imlib.model;

public class Conversation {

	public enum ConversationType {
		PRIVATE("private"),
		GROUP("group");

		private final String name;

		ConversationType(String name) {
			this.name = name;
		}

		/** Lower-case name used as the path segment of rong://<package>/conversation/<name>. */
		public String getName() {
			return name;
		}
	}
}
