package com.minerex.queue;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Reads command messages from one queue forever and starts the program named by each message's
 * path parameter. Only an EXIT_COMMAND message ends it.
 */
public class CommandQueue {

	private static String	queueName;
	private static String	serverName;

	private static Logger	logger;

	public static void main(String[] argv) {

		Map m;
		ProcessQueue pq;

		logger = Logger.getLogger("CommandQueue");
		PropertyConfigurator.configure("log4j.properties");

		// Any other argument count prints the usage and exits with status 0.
		if (argv.length != 2 && argv.length != 4) {
			System.err.println("usage : java " + CommandQueue.class.getName() + " serverName queueName [name group]");
			System.exit(0);
		}

		//
		// Save the server name.
		//
		serverName = argv[0];

		//
		// Save the queue name.
		//
		queueName = argv[1];

		//
		// Get the singleton instance of the queue manager.
		//
		pq = ProcessQueue.getInstance(serverName, queueName);

		if (argv.length == 4) {

			//
			// The process command queue reader will only get messages whose name and group property match
			// those given on the command line.
			//
			String name = argv[2];
			String group = argv[3];

			//
			// Read commands on the specified queue forever.
			//
			while (true) {

				//
				// Get the first command whose name and group match.
				//
				m = pq.getMessage(name, group);

				//
				// Run the requested command.
				//
				doCommand(m);
			}

		} else {

			//
			// The command queue reader will process any type of command check the name and group
			// itself.
			//
			while (true) {

				//
				// Get the first command regardless of the type.
				//
				m = pq.getMessage();

				//
				// Run the requested command.
				//
				doCommand(m);
			}
		}
	}

	/**
	 * Run the command specified by the message.
	 * 
	 * @param m
	 *            the message.
	 */
	static void doCommand(Map m) {

		String name;
		String group;
		Map params;
		String path;
		Process p;

		name = (String) m.get("name");
		group = (String) m.get("group");

		// This is the message StopCommandQueue sends. It is checked before params is read, so an
		// exit message needs no path.
		if (name.equals("EXIT_COMMAND") && group.equals("EXIT_COMMAND")) {
			System.exit(0);
		}

		//
		// Get the parameters for the command.
		//
		params = (Map) m.get("params");

		//
		// Get the script or program path.
		//
		path = (String) params.get("path");

		// A message without a path parameter is consumed and ignored.
		if (path != null) {

			// The path is split on whitespace and run without a shell, e.g. "  run.sh a  b" gives
			// [run.sh, a, b].
			try {

				//
				// Run the script or program.
				//
				p = new ProcessBuilder(path.trim().split("\\s+")).redirectOutput(Redirect.INHERIT).redirectError(Redirect.INHERIT).start();

				//
				// Close the unused streams of the started process; its output and errors go to ours.
				//
				p.getOutputStream().close();
				p.getInputStream().close();
				p.getErrorStream().close();

				// The process is never waited for, so the next command is read while this one may
				// still run.
				logger.info(" scheduler=" + serverName + " queue=" + queueName + " name=" + name + " group=" + group + " path=" + path);

			} catch (IOException e) {
				// A failure to start is logged, and the reader goes on to the next message.
				logger.error(e);
			}
		}
	}
}
