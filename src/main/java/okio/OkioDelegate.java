/*
 * Forwards each call unchanged to the Okio function of the same name and returns its result, so
 * the sinks and sources, their buffering and the exceptions thrown are all Okio's.
 */
package okio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Static entry points that only delegate; the open, wrap and buffer logic lives in okio.Okio.
 */
public final class OkioDelegate {

	/**
	 * Writes go to the end of the file; FileNotFoundException is thrown when the file cannot be
	 * opened.
	 */
	public static final Sink appendingSink(File file) throws FileNotFoundException {
		return Okio.appendingSink(file);
	}

	/**
	 * A sink that discards every byte written to it.
	 */
	public static final Sink blackhole() {
		return Okio.blackhole();
	}

	public static final BufferedSink buffer(Sink sink) {        
		return Okio.buffer(sink);
	}

	public static final BufferedSource buffer(Source source) {
		return Okio.buffer(source);
	}

	/**
	 * Lets callers tell a known Android getsockname failure apart from other assertion errors.
	 */
	public static final boolean isAndroidGetsocknameError(AssertionError assertionError) {
		return Okio.isAndroidGetsocknameError(assertionError);
	}   

	public static final Sink sink(File file, boolean append) throws FileNotFoundException {
		return Okio.sink(file, append);
	}

	public static final Sink sink(OutputStream out) {
		return Okio.sink(out);
	}

	public static final Sink sink(Socket socket) throws IOException {
		return Okio.sink(socket);
	}

	/**
	 * Appends only when append is true and bit 0 of mask is clear: mask 0 with append true
	 * appends, mask 1 with append true overwrites, and append false always overwrites.
	 */
	public static Sink sinkWithDefaults(File file, boolean append, int mask, Object marker) throws FileNotFoundException {
		return Okio.sink(file, (mask & 1) == 0 && append);
	}

	public static final Source source(File file) throws FileNotFoundException {
		return Okio.source(file);
	}

	public static final Source source(InputStream in) {
		return Okio.source(in);
	}

	public static final Source source(Socket socket) throws IOException {
		return Okio.source(socket);
	}
	
}
