/*
 * Tests the queue command-line tools end to end, against one OpenJMS server that startServer
 * brings up once for the whole class. Each test launches tools as child Java processes through
 * start or run and checks what they print. Messages go in through send over JNDI, and
 * ProcessQueue.createQueue sets up queues directly. All tests share the one server and its
 * in-memory database, so each test uses its own queue name to keep the state of other tests out of
 * its checks.
 */
package com.minerex.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.exolab.jms.administration.AdminConnectionFactory;
import org.exolab.jms.administration.JmsAdminServerIfc;
import org.exolab.jms.server.JmsServer;
import org.exolab.jms.tools.db.DBTool;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each tool as its own process against a real OpenJMS server started in this JVM, on a copy of
 * openjms.xml whose database is in memory.
 */
public class QueueToolsTest {

	/**
	 * A fresh folder for each test, holding the tool output files and the files that commands
	 * touch, removed after the test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		File copy = File.createTempFile("openjms", ".xml");
		copy.deleteOnExit();
		// Swapping the file database URL for an in-memory one keeps queues and messages from
		// outliving the test JVM; the rest of openjms.xml is kept as it is.
		Files.write(copy.toPath(), read(new File("openjms.xml")).replace("file:db/openjms;shutdown=true", "mem:openjms").getBytes());
		String config = copy.getPath();
		// Creates the database tables before the server starts, since init reads and writes them.
		new DBTool(config).create();
		new JmsServer(config).init();
	}

	/** Starts a tool, its output and errors going to one file. */
	private Process start(File out, String tool, String... args) throws Exception {
		// Passing this JVM's class path lets the child process load both the tool classes and the
		// OpenJMS client classes.
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), "com.minerex.queue." + tool));
		cmd.addAll(Arrays.asList(args));
		// Merging stderr into the same file lets tests check failure messages such as "Failed to
		// add destination" in the returned text.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
	}

	/** Runs a tool to its end and returns what it printed. */
	private String run(String tool, String... args) throws Exception {
		File out = tmp.newFile();
		// Only the ending within 60 seconds is asserted, not the exit code, so a tool that reports
		// an error still returns its output.
		assertTrue(tool + " did not end", start(out, tool, args).waitFor(60, TimeUnit.SECONDS));
		return read(out);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** Waits until the file exists and holds the text. */
	private static boolean waitFor(File f, String text) throws Exception {
		// Polls up to 300 times at 100 ms, about 30 seconds in all; with empty text it only waits
		// for the file to exist.
		for (int i = 0; i < 300 && !(f.exists() && read(f).contains(text)); i++) {
			Thread.sleep(100);
		}
		return f.exists() && read(f).contains(text);
	}

	/** Sends a command message the way the scheduler does, or a text message when path is null. */
	private static void send(String queueName, String name, String group, String path) throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.exolab.jms.jndi.InitialContextFactory");
		env.put(Context.PROVIDER_URL, "tcp://localhost:3035");
		Context jndi = new InitialContext(env);
		QueueConnection connection = ((QueueConnectionFactory) jndi.lookup("JmsQueueConnectionFactory")).createQueueConnection();
		QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("path", path);
		// A null path yields a plain text message, which CommandQueue must get past without a
		// command.
		Message message = path == null ? session.createTextMessage("text") : session.createObjectMessage(params);
		// The tools select messages by these two string properties.
		message.setStringProperty("name", name);
		message.setStringProperty("group", group);
		session.createSender((Queue) jndi.lookup(queueName)).send(message);
		connection.close();
	}

	@Test
	public void createQueueAddsItOnce() throws Exception {
		run("CreateQueue", "localhost", "created");
		assertTrue(run("ListQueues", "localhost").contains("created\n"));
		// Creating a queue name that already exists must report a failure rather than add it
		// again.
		assertTrue(run("CreateQueue", "localhost", "created").contains("Failed to add destination=created"));
	}

	@Test
	public void deleteQueueRemovesIt() throws Exception {
		ProcessQueue.createQueue("localhost", "deleted");
		run("DeleteQueue", "localhost", "deleted");
		assertFalse(run("ListQueues", "localhost").contains("deleted\n"));
		assertTrue(run("DeleteQueue", "localhost", "deleted").contains("Failed to remove destination=deleted"));
	}

	@Test
	public void listQueuesLeavesTopicsOut() throws Exception {
		ProcessQueue.createQueue("localhost", "listed");
		JmsAdminServerIfc admin = AdminConnectionFactory.create("tcp://localhost:3030");
		// The FALSE flag makes this destination a topic, so it must not show up in the queue list.
		admin.addDestination("topic", Boolean.FALSE);
		admin.close();
		String out = run("ListQueues", "localhost");
		assertTrue(out.contains("listed\n"));
		assertFalse(out.contains("topic"));
	}

	@Test
	public void listMessagesAllOrMatching() throws Exception {
		ProcessQueue.createQueue("localhost", "browsed");
		send("browsed", "it's", "g1", "true");
		send("browsed", "other", "g1", "true");
		// Listing keeps send order; the apostrophe in a name checks matching on names that contain
		// a quote.
		assertEquals("name=it's group=g1\nname=other group=g1\n", run("ListMessages", "localhost", "browsed"));
		assertEquals("name=it's group=g1\n", run("ListMessages", "localhost", "browsed", "it's", "g1"));
	}

	@Test
	public void purgeQueueMatchingThenAll() throws Exception {
		ProcessQueue.createQueue("localhost", "purged");
		send("purged", "a", "g1", "true");
		send("purged", "a", "g2", "true");
		send("purged", "b", "g1", "true");
		// Only the message with both name a and group g1 is removed; a/g2 and b/g1 each match just
		// one of the two.
		run("PurgeQueue", "localhost", "purged", "a", "g1");
		assertEquals("name=a group=g2\nname=b group=g1\n", run("ListMessages", "localhost", "purged"));
		run("PurgeQueue", "localhost", "purged");
		assertEquals("", run("ListMessages", "localhost", "purged"));
	}

	@Test
	public void commandQueueRunsMatchingCommandsOnly() throws Exception {
		ProcessQueue.createQueue("localhost", "matched");
		File done = new File(tmp.getRoot(), "done");
		send("matched", "other", "g1", "touch " + new File(tmp.getRoot(), "other"));
		send("matched", "job", "g1", "touch " + done);
		File out = tmp.newFile();
		Process p = start(out, "CommandQueue", "localhost", "matched", "job", "g1");
		try {
			// Waits for the touched file and then for the log line, whose format the tool prints
			// with a leading space.
			assertTrue(waitFor(done, "") && waitFor(out, " scheduler=localhost queue=matched name=job group=g1 path=touch " + done));
		} finally {
			// With a name and group given, CommandQueue keeps running, so it is stopped here even
			// when the assertion fails.
			p.destroy();
		}
		// The command for name other did not match, so it stays on the queue unrun.
		assertEquals("name=other group=g1\n", run("ListMessages", "localhost", "matched"));
	}

	@Test
	public void commandQueueRunsEveryCommandUntilStopped() throws Exception {
		ProcessQueue.createQueue("localhost", "commands");
		File first = new File(tmp.getRoot(), "first");
		File second = new File(tmp.getRoot(), "second");
		File script = new File(tmp.getRoot(), "talks.sh");
		// The one-second sleep and echo show that the script's own output reaches the log and that
		// it finishes before b is logged.
		Files.write(script.toPath(), ("#!/bin/sh\nsleep 1\necho talking\ntouch " + first + "\n").getBytes());
		script.setExecutable(true);
		send("commands", "text", "g1", null);
		send("commands", "a", "g1", script.getPath());
		send("commands", "b", "g2", "touch " + second);
		// The stop is issued before CommandQueue starts, so the process must handle the three
		// earlier messages and then exit with status 0 by itself.
		run("StopCommandQueue", "localhost", "commands");
		File out = tmp.newFile();
		Process p = start(out, "CommandQueue", "localhost", "commands");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertTrue(waitFor(first, "") && waitFor(second, ""));
		String log = read(out);
		int a = log.indexOf("name=a group=g1 path=" + script);
		assertTrue(log.contains("talking\n"));
		// Searching from a's position requires b to be logged after a.
		assertTrue(a >= 0 && log.indexOf("name=b group=g2 path=touch " + second, a) > a);
		// Nothing is left afterwards, including the text message.
		assertEquals("", run("ListMessages", "localhost", "commands"));
	}
}
