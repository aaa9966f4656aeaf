package okio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Static entry points that only delegate; the open, wrap and buffer logic lives in q_2 and r_2.
 */
public final class p_2 {

	public static final Sink a(File file) throws FileNotFoundException {
		return q_2.b(file);
	}

	public static final Sink blackhole() {
		return r_2.a();
	}

	public static final BufferedSink buffer(Sink sink) {        
		return r_2.b(sink);
	}

	public static final BufferedSource buffer(Source source) {
		return r_2.c(source);
	}

	/**
	 * Lets callers tell a known Android getsockname failure apart from other assertion errors.
	 */
	public static final boolean isAndroidGetsocknameError(AssertionError assertionError) {
		return q_2.c(assertionError);
	}   

	public static final Sink sink(File file, boolean append) throws FileNotFoundException {
		return q_2.d(file, append);
	}

	public static final Sink sink(OutputStream out) {
		return q_2.e(out);
	}

	public static final Sink sink(Socket socket) throws IOException {
		return q_2.f(socket);
	}

	public static Sink i(File file, boolean append, int mask, Object marker) throws FileNotFoundException {
		return q_2.g(file, append, mask, marker);
	}

	public static final Source source(File file) throws FileNotFoundException {
		return q_2.h(file);
	}

	public static final Source source(InputStream in) {
		return q_2.i(in);
	}

	public static final Source source(Socket socket) throws IOException {
		return q_2.j(socket);
	}
	
}
