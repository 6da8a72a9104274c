/*
 * Passes a server name and a queue name to ProcessQueue.deleteQueue, which removes that queue from
 * the server.
 */
package com.minerex.queue;

public class DeleteQueue {

	public static void main(String[] argv) {

		if (argv.length != 2) {
			System.err.println("usage : java " + DeleteQueue.class.getName() + " serverName queueName");
			System.exit(0);
		}

		String serverName = argv[0];
		String queueName = argv[1];
		ProcessQueue.deleteQueue(serverName, queueName);
	}
}
