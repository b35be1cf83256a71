/*
 * Runs one client connection per connect() call. connect() starts a reader thread that runs
 * runConnection: it opens the socket, does the TLS handshake and host name check when needed,
 * sends the HTTP upgrade through handshake(), and then hands the stream to a HybiParser whose
 * client forwards messages to the listener and sends frames through write(). m_Socket, m_Parser,
 * m_Stopped and m_Reader are volatile fields shared between the caller, the reader and the writer.
 * isStopped() compares the current thread with m_Reader, so a reader replaced by a later connect()
 * stays silent. All writes and socket closes go through one single-thread executor and so run in
 * the order they were queued.
 */
package com.cynetor.vncore.data;

import android.util.Base64;

import com.cynetor.vncore.utils.CyneTorLog;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * RFC 6455 client over a plain socket (ws/http) or TLS (wss/https). connect() opens the connection
 * on its own reader thread and may be called again after a disconnect to reconnect. Listener
 * callbacks arrive on that reader thread. Frames are written on one writer thread, so send() and
 * disconnect() never block their caller. After disconnect() no callback is made.
 */
public class WebSocket
{
	public interface Listener
	{
		void onConnect();
		void onMessage(String message);
		void onMessage(byte[] data);
		void onDisconnect(int code, String reason);
		void onError(Exception error);
	}

	/**
	 * RFC 6455 fixed GUID, appended to the request key to compute the expected
	 * Sec-WebSocket-Accept.
	 */
	private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	/**
	 * Milliseconds; it bounds only the TCP connect in runConnection.
	 */
	private static final int CONNECT_TIMEOUT = 15000;

	private final URI m_URI;
	private final Listener m_Listener;
	private final Map<String, String> m_ExtraHeaders;
	/**
	 * A single thread keeps frames, close frames and socket closes in submission order; as a
	 * daemon thread it does not keep the process alive.
	 */
	private final ExecutorService m_Writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "websocket-writer");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Set by the reader once TCP connects, and cleared in its finally block only if no newer
	 * reader has replaced it.
	 */
	private volatile Socket m_Socket;
	private volatile HybiParser m_Parser;
	private volatile boolean m_Stopped;
	private volatile Thread m_Reader;

	public WebSocket(URI uri, Listener listener, Map<String, String> extraHeaders)
	{
		m_URI = uri;
		m_Listener = listener;
		m_ExtraHeaders = extraHeaders;
	}

	public synchronized void connect()
	{
		// The previous socket is closed on the writer thread, after any frames already queued for
		// it.
		final Socket old = m_Socket;
		m_Writer.execute(new Runnable() { public void run() { closeSocket(old); } });
		// Reset before the new reader is published, so its callbacks pass isStopped().
		m_Stopped = false;
		Thread reader = new Thread(new Runnable() {
			public void run() {
				runConnection();
			}
		}, "websocket-reader");
		reader.setDaemon(true);
		// Assigned before start(), so the new thread sees itself as current; from here on, the
		// previous reader's isStopped() is true.
		m_Reader = reader;
		reader.start();
	}

	public void disconnect()
	{
		m_Stopped = true;
		// Snapshot: while still connecting the parser is null, so no close frame is sent and only
		// the socket is closed.
		final Socket socket = m_Socket;
		final HybiParser parser = m_Parser;
		m_Writer.execute(new Runnable() {
			public void run() {
				if (socket != null && parser != null) {
					try {
						OutputStream out = socket.getOutputStream();
						// 1000 is the RFC 6455 normal-closure status.
						out.write(parser.closeFrame(1000, null));
						out.flush();
					}
					catch (IOException e) {
					}
				}
				// The socket closes right after the close frame is flushed, without waiting for
				// the server's reply.
				closeSocket(socket);
			}
		});
	}

	public void send(String message)
	{
		// Messages sent before the handshake finishes, or after the connection ends, are dropped
		// without notice.
		HybiParser parser = m_Parser;
		if (parser != null)
			write(m_Socket, parser.frame(message));
	}

	private void write(final Socket socket, final byte[] frame)
	{
		if (socket == null)
			return;
		m_Writer.execute(new Runnable() {
			public void run() {
				try {
					OutputStream out = socket.getOutputStream();
					out.write(frame);
					out.flush();
				}
				catch (IOException e) {
					// Write failures are only logged; the listener is not told.
					CyneTorLog.d(WebSocket.this, "send failed: " + e);
				}
			}
		});
	}

	private void runConnection()
	{
		Socket socket = null;
		try {
			// A missing scheme means ws; http and https work as aliases of ws and wss.
			String scheme = m_URI.getScheme() != null ? m_URI.getScheme().toLowerCase() : "ws";
			boolean secure = scheme.equals("wss") || scheme.equals("https");
			int port = m_URI.getPort() != -1 ? m_URI.getPort() : (secure ? 443 : 80);
			socket = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
			socket.connect(new InetSocketAddress(m_URI.getHost(), port), CONNECT_TIMEOUT);
			// Published right after the TCP connect, so disconnect() or connect() can close it
			// during the TLS or HTTP handshake.
			m_Socket = socket;
			if (isStopped())
				return;
			if (secure) {
				SSLSocket ssl = (SSLSocket) socket;
				ssl.startHandshake();
				// The host name in the certificate is checked with the platform's default
				// verifier; a mismatch reaches onError.
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(m_URI.getHost(), ssl.getSession()))
					throw new SSLPeerUnverifiedException("Hostname not verified: " + m_URI.getHost());
			}

			// The same buffered stream feeds the handshake and the parser, so frame bytes read
			// ahead with the headers are not lost.
			HybiParser.HappyDataInputStream in = new HybiParser.HappyDataInputStream(new BufferedInputStream(socket.getInputStream()));
			handshake(socket, in, port, secure);

			final Socket connected = socket;
			HybiParser parser = new HybiParser(new HybiParser.Client() {
				public void onMessage(String message) { if (!isStopped()) m_Listener.onMessage(message); }
				public void onMessage(byte[] data) { if (!isStopped()) m_Listener.onMessage(data); }
				public void onDisconnect(int code, String reason) { if (!isStopped()) m_Listener.onDisconnect(code, reason); }
				public void onPong(String message) { }
				public void sendFrame(byte[] frame) { write(connected, frame); }
			});
			// Published before onConnect, so send() called from onConnect is written.
			m_Parser = parser;
			if (isStopped())
				return;
			m_Listener.onConnect();
			parser.start(in);
		}
		catch (EOFException e) {
			if (!isStopped())
				m_Listener.onDisconnect(0, "EOF");
		}
		catch (Exception e) {
			if (!isStopped())
				m_Listener.onError(e);
		}
		finally {
			// Shared fields are cleared only if this reader still owns them.
			if (m_Socket == socket) {
				m_Parser = null;
				m_Socket = null;
			}
			// Closed on the writer thread, after any close frame still queued there.
			final Socket done = socket;
			m_Writer.execute(new Runnable() { public void run() { closeSocket(done); } });
		}
	}

	private void handshake(Socket socket, HybiParser.HappyDataInputStream in, int port, boolean secure) throws Exception
	{
		// 16 random bytes, Base64-encoded, give the 24-character key.
		byte[] nonce = new byte[16];
		new SecureRandom().nextBytes(nonce);
		String key = Base64.encodeToString(nonce, Base64.NO_WRAP);

		String path = m_URI.getRawPath() == null || m_URI.getRawPath().length() == 0 ? "/" : m_URI.getRawPath();
		if (m_URI.getRawQuery() != null)
			path += "?" + m_URI.getRawQuery();
		boolean defaultPort = port == (secure ? 443 : 80);
		StringBuilder request = new StringBuilder();
		request.append("GET ").append(path).append(" HTTP/1.1\r\n");
		request.append("Host: ").append(m_URI.getHost()).append(defaultPort ? "" : ":" + port).append("\r\n");
		request.append("Upgrade: websocket\r\nConnection: Upgrade\r\n");
		request.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
		request.append("Sec-WebSocket-Version: 13\r\n");
		if (m_ExtraHeaders != null)
			for (Map.Entry<String, String> header : m_ExtraHeaders.entrySet())
				request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		request.append("\r\n");
		OutputStream out = socket.getOutputStream();
		out.write(request.toString().getBytes("UTF-8"));
		out.flush();

		String status = readLine(in);
		// Only an HTTP/1.1 101 status line passes: "HTTP/1.1 101 Switching Protocols" matches,
		// while "HTTP/1.1 200 OK" throws.
		if (status == null || !status.matches("HTTP/1\\.1 101( .*)?"))
			throw new IOException("WebSocket handshake refused: " + status);
		String accept = null;
		// Headers are read up to the blank line or the end of the stream; the name match ignores
		// case and the last Accept header wins.
		for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept"))
				accept = line.substring(colon + 1).trim();
		}
		byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes("UTF-8"));
		// A missing Accept header leaves accept null, so equals fails and the handshake throws.
		if (!Base64.encodeToString(digest, Base64.NO_WRAP).equals(accept))
			throw new IOException("WebSocket handshake: bad Sec-WebSocket-Accept");
	}

	/**
	 * Each byte becomes one char, CR is dropped anywhere and LF ends the line. Returns null only
	 * at end of stream with nothing read.
	 */
	private static String readLine(HybiParser.HappyDataInputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r')
				line.append((char)c);
		}
		return (c == -1 && line.length() == 0) ? null : line.toString();
	}

	private boolean isStopped()
	{
		// True after disconnect(), or on a reader thread that a later connect() replaced.
		return m_Stopped || m_Reader != Thread.currentThread();
	}

	private static void closeSocket(Socket socket)
	{
		if (socket != null) {
			try {
				socket.close();
			}
			catch (IOException e) {
			}
		}
	}
}
