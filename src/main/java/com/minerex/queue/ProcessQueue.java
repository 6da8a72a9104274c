package com.minerex.queue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.exolab.jms.administration.AdminConnectionFactory;
import org.exolab.jms.administration.JmsAdminServerIfc;

/**
 * Holds one connection, session and receiver to a single queue for the whole JVM.
 */
public class ProcessQueue {

	private QueueConnection	queueConnection;
	private QueueReceiver	queueReceiver;
	private QueueSession	queueSession;
	private Queue			queue;
	/**
	 * The selector of the current receiver. Empty name and group mean the receiver has no
	 * selector.
	 */
	private String			name;
	private String			group;
	private static ProcessQueue	pq;

	/**
	 * Port 3035 serves the JNDI lookup. On any failure the error is printed and the fields not yet
	 * set stay null.
	 */
	private ProcessQueue(String serverName, String queueName) {

		try {

			String url = "tcp://" + serverName + ":3035";

			Hashtable htable = new Hashtable();

			htable.put("java.naming.factory.initial", "org.exolab.jms.jndi.InitialContextFactory");
			htable.put("java.naming.provider.url", url);

			Context jndiContext = new InitialContext(htable);

			QueueConnectionFactory queueConnectionFactory = (QueueConnectionFactory) jndiContext.lookup("JmsQueueConnectionFactory");

			queue = (Queue) jndiContext.lookup(queueName);

			queueConnection = queueConnectionFactory.createQueueConnection();

			queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

			queueReceiver = queueSession.createReceiver(queue);

			name = "";
			group = "";

			// Delivery to the receiver begins only once the connection is started.
			queueConnection.start();

		} catch (Exception e) {
			System.err.println(e);
		}
	}

	/**
	 * Only the first call's server and queue are used. Later calls return the same instance
	 * whatever they pass.
	 */
	public static ProcessQueue getInstance(String sn, String qn) {

		synchronized (ProcessQueue.class) {

			if (pq == null) {
				pq = new ProcessQueue(sn, qn);
			}
			return pq;
		}
	}

	/**
	 * Close the queue connection.
	 */
	public void close() {
		try {
			queueConnection.close();
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	/**
	 * 
	 * @param server
	 *            the JMS queue server.
	 * @param qname
	 *            the queue name
	 */
	public static void createQueue(String server, String qname) {
		try {
			// Administration uses port 3030, not the JNDI port 3035.
			String url = "tcp://" + server + ":3030";
			JmsAdminServerIfc admin = AdminConnectionFactory.create(url);
			if (!admin.addDestination(qname, Boolean.TRUE)) {
				System.err.println("Failed to add destination=" + qname);
			}
			admin.close();
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	public static void deleteQueue(String server, String qname) {
		try {
			String url = "tcp://" + server + ":3030";
			JmsAdminServerIfc admin = AdminConnectionFactory.create(url);
			if (!admin.removeDestination(qname)) {
				System.err.println("Failed to remove destination=" + qname);
			}
			admin.close();
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	public static List listQueues(String server) {

		List list = new ArrayList();

		try {
			String url = "tcp://" + server + ":3030";
			JmsAdminServerIfc admin = AdminConnectionFactory.create(url);
			Vector destinations = admin.getAllDestinations();

			Iterator iter = destinations.iterator();
			while (iter.hasNext()) {
				Destination destination = (Destination) iter.next();
				// Topics are skipped. Only queue names are returned.
				if (destination instanceof Queue) {
					Queue queue = (Queue) destination;
					String qname = queue.getQueueName();
					list.add(qname);
				}
			}
			admin.close();
		} catch (Exception e) {
			System.err.println(e);

		}

		return list;

	}

	/**
	 * Escape single quotes for use inside a selector string literal.
	 */
	private static String quote(String s) {
		// For example, O'Brien becomes O''Brien, so the literal stays closed. A null argument
		// yields null, which callers concatenate as the text null.
		return s == null ? null : s.replace("'", "''");
	}

	/**
	 * 
	 * @return a list of the messages in the queue which match the given name and group, or null on
	 *         error.
	 */
	public List listMessages(String n, String g) {

		// For example, n=build and g=nightly give: name = 'build' AND group = 'nightly'.
		String sel = "name = '" + quote(n) + "' AND group = '" + quote(g) + "'";
		List l = new Vector();

		try {
			// A browser only reads, so listed messages stay in the queue.
			QueueBrowser qb = queueSession.createBrowser(queue, sel);
			ObjectMessage message;
			Object params;

			for (Enumeration e = qb.getEnumeration(); e.hasMoreElements();) {

				Message m = (Message) e.nextElement();

				if (m != null && (m instanceof ObjectMessage)) {
					message = (ObjectMessage) m;
					params = message.getObject();

					Map r = new HashMap();
					r.put("name", m.getStringProperty("name"));
					r.put("group", m.getStringProperty("group"));
					r.put("params", params);
					l.add(r);
				}
			}

			qb.close();

		} catch (Exception e) {
			System.err.println(e);
			// Any error returns null rather than a partial list.
			return null;
		}

		return l;

	}

	/**
	 * 
	 * @return a list of the messages in the queue, or null on error.
	 */
	public List listMessages() {

		List l = new Vector();

		try {

			QueueBrowser qb = queueSession.createBrowser(queue);
			ObjectMessage message;
			Object params;
			for (Enumeration e = qb.getEnumeration(); e.hasMoreElements();) {
				Message m = (Message) e.nextElement();
				if (m != null && (m instanceof ObjectMessage)) {
					message = (ObjectMessage) m;
					params = message.getObject();
					Map r = new HashMap();
					r.put("name", m.getStringProperty("name"));
					r.put("group", m.getStringProperty("group"));
					r.put("params", params);
					l.add(r);
				}
			}
			qb.close();

		} catch (Exception e) {
			System.err.println(e);
			return null;
		}

		return l;

	}

	/**
	 * Retrieve the first message in the queue. If all the messages are retrieved from the queue
	 * then this method will block until another message is put into the queue or the connection to
	 * the JMS server is lost.
	 * 
	 * @return the first object message in the queue; other messages before it are dropped.
	 */
	public Map getMessage() {

		Message m;
		ObjectMessage message;
		Object params;

		try {

			// A receiver's selector is fixed when it is created, so leaving a filtered receiver
			// needs a new, unfiltered one.
			if (!name.equals("") || !group.equals("")) {

				queueReceiver.close();
				queueReceiver = queueSession.createReceiver(queue);

				name = "";
				group = "";

			}

			// Non-object messages are received and dropped under auto-acknowledge. A null from
			// receive ends the wait.
			do {
				m = queueReceiver.receive();
			} while (m != null && !(m instanceof ObjectMessage));

			if (m != null && (m instanceof ObjectMessage)) {
				message = (ObjectMessage) m;
				params = message.getObject();
			} else {
				return null;
			}

		} catch (Exception e) {
			System.err.println(e);
			return null;
		}

		// Either property is null if the sender did not set it.
		Map r = new HashMap();
		try {
			r.put("name", m.getStringProperty("name"));
			r.put("group", m.getStringProperty("group"));
			r.put("params", params);
		} catch (Exception e) {
			System.err.println(e);
			return null;
		}

		return r;

	}

	/**
	 * Retrieve the first message in the queue which matches the specified name and group. If a
	 * matching message is not in the queue then this call blocks until one arrives. Messages which
	 * do not match are not affected.
	 * 
	 * @return the first matching object message in the queue; other matching messages before it
	 *         are dropped.
	 */
	public Map getMessage(String n, String g) {

		Message m;
		ObjectMessage message;
		Object params;
		String sel = "name = '" + quote(n) + "' AND group = '" + quote(g) + "'";

		try {

			// The receiver is rebuilt only when the filter changes, so repeated calls with the
			// same name and group reuse it.
			if (!this.name.equals(n) || !group.equals(g)) {

				queueReceiver.close();
				queueReceiver = queueSession.createReceiver(queue, sel);

				this.name = n;
				this.group = g;

			}

			do {
				m = queueReceiver.receive();
			} while (m != null && !(m instanceof ObjectMessage));

			if (m != null && (m instanceof ObjectMessage)) {
				message = (ObjectMessage) m;
				params = message.getObject();
			} else {
				return null;
			}

		} catch (Exception e) {
			System.err.println(e);
			return null;
		}

		Map r = new HashMap();

		// The selector guarantees these equal the message's own properties.
		r.put("name", n);
		r.put("group", g);
		r.put("params", params);

		return r;

	}

	/**
	 * Remove all the messages from the queue.
	 */
	public void purgeMessages() {

		Message m;

		try {

			if (!name.equals("") || !group.equals("")) {

				queueReceiver.close();
				queueReceiver = queueSession.createReceiver(queue);

				name = "";
				group = "";

			}

			// This stops at the first empty poll. Messages arriving later remain in the queue.
			do {
				m = queueReceiver.receiveNoWait();
			} while (m != null);

		} catch (Exception e) {
			System.err.println(e);
		}

	}

	/**
	 * Remove the messages from the queue that match the given name and group.
	 * 
	 * @param n
	 *            the name to match.
	 * @param g
	 *            the group to match.
	 */
	public void purgeMessages(String n, String g) {

		Message m;
		String sel = "name = '" + quote(n) + "' AND group = '" + quote(g) + "'";

		try {

			// This rebuilds the receiver when the filter changes, exactly as getMessage does.
			if (!name.equals(n) || !group.equals(g)) {

				queueReceiver.close();
				queueReceiver = queueSession.createReceiver(queue, sel);

				name = n;
				group = g;

			}

			do {
				m = queueReceiver.receiveNoWait();
			} while (m != null);

		} catch (Exception e) {
			System.err.println(e);
		}

	}
}
