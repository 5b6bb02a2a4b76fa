package bin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class Trace {
	private BufferedWriter target = null;
	private File targetFile = null;

	/**
	 * A null target means stdout; a file is opened in append mode, and any failure falls back to
	 * stdout. An earlier file writer is closed before it is replaced; an earlier stdout writer is
	 * flushed, so System.out stays open.
	 */
	public void setOutputStream(File messageTarget) {
		try {
			if (targetFile != null) target.close();
			else if (target != null) target.flush();
			if (messageTarget == null) {
				target = new BufferedWriter(new OutputStreamWriter(System.out));
				targetFile = null;
			} else {
				targetFile = messageTarget;
				target = new BufferedWriter(new FileWriter(targetFile, true));
			}
		} catch (Exception e) {
			System.err.println("Couldn't create stream");
			System.err.println(e.getMessage());
			System.err.println("Defaulting to stdout");
			target = new BufferedWriter(new OutputStreamWriter(System.out));
			targetFile = null;
		}
	}

	/**
	 * Writes are buffered; nothing reaches the target until flush or close.
	 */
	public void printTrace(String message, boolean print) {
		if (print && target != null) {
			try {
				target.write(message);
			} catch (IOException ex) {
				System.err.println("Couldn't write to stream (" + message + ")");
				System.err.println(ex.getMessage());
			}
		}
	}

	public void close() {
		if (target != null) {
			try {
				target.close();
			} catch (IOException ex) {
				System.err.println("Couldn't close stream: ");
				System.err.println(ex.getMessage());
			}
		}
	}

	public File getFile() {
		return targetFile;
	}

	/**
	 * Throws if no stream was ever set, since target is still null.
	 */
	public void flush() throws Exception {
		target.flush();
	}
}
