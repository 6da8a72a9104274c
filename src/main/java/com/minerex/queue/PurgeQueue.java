/*
 * Removes waiting messages from a queue without running them. With two arguments it removes all of
 * them; with four, only those whose name and group match.
 */
package com.minerex.queue;

public class PurgeQueue {

	public static void main(String[] argv) {

		if (argv.length != 2 && argv.length != 4) {
			System.err.println("usage : java " + PurgeQueue.class.getName() + " serverName queueName {name group]");
			System.exit(0);
		}

		String serverName = argv[0];
		String queueName = argv[1];

		ProcessQueue pq;
		pq = ProcessQueue.getInstance(serverName, queueName);

		if (argv.length == 2) {
			pq.purgeMessages();
		} else {
			String name = argv[2];
			String group = argv[3];
			pq.purgeMessages(name, group);
		}

		pq.close();

	}
}
