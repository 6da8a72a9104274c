/*
 * Passes a server name and a queue name to ProcessQueue.createQueue, which adds that queue on the
 * server.
 */
package com.minerex.queue;

public class CreateQueue {

	public static void main(String[] argv) {

		if (argv.length != 2) {
			System.err.println("usage : java " + CreateQueue.class.getName() + " serverName queueName");
			System.exit(0);
		}

		String serverName = argv[0];
		String queueName = argv[1];
		ProcessQueue.createQueue(serverName, queueName);

	}
}
