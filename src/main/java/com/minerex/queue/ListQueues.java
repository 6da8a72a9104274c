/*
 * Prints each queue name the server reports, one per line. If the admin call fails, the list comes
 * back empty and nothing is printed.
 */
package com.minerex.queue;

import java.util.Iterator;
import java.util.List;

public class ListQueues {

	public static void main(String[] argv) {

		if (argv.length != 1) {
			System.err.println("usage : java " + ListQueues.class.getName() + " serverName");
			System.exit(0);
		}

		String serverName = argv[0];

		List l = ProcessQueue.listQueues(serverName);

		Iterator i = l.iterator();

		while (i.hasNext()) {
			String qname = (String) i.next();
			System.out.println(qname);
		}
	}
}
