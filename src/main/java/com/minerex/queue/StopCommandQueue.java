/*
 * Stops a CommandQueue reader by sending one object message whose name and group are both
 * EXIT_COMMAND. Connection setup mirrors the ProcessQueue constructor: a JNDI lookup on the
 * server's port 3035 finds the connection factory and the queue, then a non-transacted
 * auto-acknowledge session is opened.
 */
package com.minerex.queue;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

public class StopCommandQueue {

	public static void main(String[] argv) {

		if (argv.length != 2) {
			System.err.println("usage : java " + StopCommandQueue.class.getName() + " serverName queueName");
			System.exit(0);
		}

		String serverName = argv[0];

		String queueName = argv[1];

		QueueConnection queueConnection = null;

		try {
			//
			// Send a command to stop the command queue reader.
			//
			String url = "tcp://" + serverName + ":3035";

			Hashtable htable = new Hashtable();

			htable.put("java.naming.factory.initial", "org.exolab.jms.jndi.InitialContextFactory");
			htable.put("java.naming.provider.url", url);

			Context jndiContext = new InitialContext(htable);

			QueueConnectionFactory queueConnectionFactory = (QueueConnectionFactory) jndiContext.lookup("JmsQueueConnectionFactory");

			Queue queue = (Queue) jndiContext.lookup(queueName);

			queueConnection = queueConnectionFactory.createQueueConnection();

			QueueSession queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

			QueueSender queueSender = queueSession.createSender(queue);

			ObjectMessage message = queueSession.createObjectMessage();

			// The params list is empty because CommandQueue checks the name and group and exits
			// before it reads params.
			List params = new Vector();

			message.setObject((Serializable) params);

			//
			// CommandQueue exits when it receives this name and group.
			//
			message.setStringProperty("name", "EXIT_COMMAND");
			message.setStringProperty("group", "EXIT_COMMAND");

			// A reader started with a name and group filter receives this only if both of its
			// filter values are EXIT_COMMAND. An unfiltered reader takes it as soon as it reaches
			// the message.
			queueSender.send(message);

		} catch (Exception e) {
			System.err.println(e);
		} finally {
			// The connection is closed whether or not the send succeeded. It stays null if setup
			// failed before the connection was created.
			try {
				if (queueConnection != null) {
					queueConnection.close();
				}
			} catch (Exception e) {
				System.err.println(e);
			}
		}

	}
}
