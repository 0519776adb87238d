/*
 * Starts a separate Java process that serves rates from a file, and stops it again. start launches
 * the process with the running JDK's java binary and echoes its output until the ready line
 * appears. The rest of the output is drained on a background thread. stop kills the process and
 * waits for it, and callers pair start with stop in a finally block.
 */
package ru.telroria.currency.lite;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Runs the bank's stand-in (stubs/CbrStub.java) as a process on this machine's ports 80 and 443,
 * with the key the build made; the JVM options in the pom point www.cbr.ru at it.
 */
public final class BankStub {

	private final Process process;

	private BankStub(Process process) {
		this.process = process;
	}

	/** Starts the stand-in with the given rates file and waits until it serves. */
	public static BankStub start(File rates) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		Process p = new ProcessBuilder(java, "stubs/CbrStub.java", rates.getAbsolutePath(),
			System.getProperty("stub.keystore"), System.getProperty("stub.pass"))
			.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.contains("CbrStub ready"))
			System.out.println(line);
		// A null line means the process closed its output before it was ready.
		if (line == null)
			throw new IllegalStateException("the bank's stand-in did not start");
		// Keeps reading so the child never blocks on a full pipe. Errors end the thread quietly.
		new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } }).start();
		return new BankStub(p);
	}

	/** Stops it: the bank is then out of reach. */
	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
