/*
 * Prints the name and group of each object message waiting on a queue. With four arguments, only
 * messages whose name and group match are shown. The queue is browsed, so the messages stay on it.
 */
package com.minerex.queue;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListMessages {

	public static void main(String[] argv) {

		if (argv.length != 2 && argv.length != 4) {
			System.err.println("usage : java " + ListMessages.class.getName() + " serverName queueName {name group]");
			System.exit(0);
		}

		String serverName = argv[0];
		String queueName = argv[1];

		ProcessQueue pq;
		pq = ProcessQueue.getInstance(serverName, queueName);

		List l = null;

		if (argv.length == 2) {
			l = pq.listMessages();
		} else {
			String name = argv[2];
			String group = argv[3];
			l = pq.listMessages(name, group);
		}

		// listMessages returns null when browsing fails, so nothing is printed in that case.
		if (l != null) {

			Iterator i = l.iterator();

			while (i.hasNext()) {
				Map m = (Map) i.next();
				String name = (String) m.get("name");
				String group = (String) m.get("group");
				System.out.println("name=" + name + " group=" + group);
			}

		}

		pq.close();

	}
}
