package com.cynetor.vncore.data;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;

/**
 * RFC 6455 (hybi-13) frame reader and writer over an already opened stream. start() reads frames
 * until a close frame or the end of the stream; text and binary messages (joined from fragments)
 * go to the Client, pings are answered with pongs, and a close frame is answered and reported with
 * its code and reason. Frames built here are masked, as a client must send them; incoming frames
 * may be masked or not.
 */
public class HybiParser
{
	public interface Client
	{
		void onMessage(String message);
		void onMessage(byte[] data);
		void onDisconnect(int code, String reason);
		void onPong(String message);
		/** Writes a whole frame built by this parser to the peer. */
		void sendFrame(byte[] frame);
	}

	/**
	 * A DataInputStream that reads exact byte counts; its reads throw EOFException at the end.
	 */
	public static class HappyDataInputStream extends DataInputStream
	{
		public HappyDataInputStream(InputStream in)
		{
			super(in);
		}

		public byte[] readBytes(int length) throws IOException
		{
			byte[] buffer = new byte[length];
			readFully(buffer);
			return buffer;
		}
	}

	private static final int OP_CONTINUATION = 0;
	private static final int OP_TEXT = 1;
	private static final int OP_BINARY = 2;
	private static final int OP_CLOSE = 8;
	private static final int OP_PING = 9;
	private static final int OP_PONG = 10;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final Client m_Client;
	private final SecureRandom m_Random = new SecureRandom();
	private boolean m_CloseSent = false;
	private int m_MessageOpcode = -1;
	private final ByteArrayOutputStream m_Message = new ByteArrayOutputStream();

	public HybiParser(Client client)
	{
		m_Client = client;
	}

	/**
	 * Blocks reading frames. Returns after a close frame; throws EOFException when the stream ends
	 * and IOException on a protocol error.
	 */
	public void start(HappyDataInputStream stream) throws IOException
	{
		while (true) {
			int b0 = stream.readUnsignedByte();
			int b1 = stream.readUnsignedByte();
			boolean fin = (b0 & 0x80) != 0;
			int opcode = b0 & 0x0F;
			if ((b0 & 0x70) != 0)
				throw protocolError("reserved bits set");
			long length = b1 & 0x7F;
			if (length == 126)
				length = stream.readUnsignedShort();
			else if (length == 127)
				length = stream.readLong();
			if (length < 0 || length > Integer.MAX_VALUE)
				throw protocolError("frame too long");
			byte[] mask = ((b1 & 0x80) != 0) ? stream.readBytes(4) : null;
			byte[] payload = stream.readBytes((int)length);
			if (mask != null)
				for (int i = 0; i < payload.length; i++)
					payload[i] ^= mask[i % 4];

			switch (opcode) {
				case OP_TEXT:
				case OP_BINARY:
					m_Message.reset();
					m_MessageOpcode = opcode;
					// fall through
				case OP_CONTINUATION:
					if (m_MessageOpcode < 0)
						throw protocolError("continuation without a message");
					m_Message.write(payload, 0, payload.length);
					if (fin) {
						byte[] message = m_Message.toByteArray();
						int messageOpcode = m_MessageOpcode;
						m_MessageOpcode = -1;
						m_Message.reset();
						if (messageOpcode == OP_TEXT)
							m_Client.onMessage(new String(message, UTF8));
						else
							m_Client.onMessage(message);
					}
					break;
				case OP_PING:
					m_Client.sendFrame(frame(OP_PONG, payload));
					break;
				case OP_PONG:
					m_Client.onPong(new String(payload, UTF8));
					break;
				case OP_CLOSE:
					int code = (payload.length >= 2) ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
					String reason = (payload.length > 2) ? new String(payload, 2, payload.length - 2, UTF8) : null;
					if (!m_CloseSent)
						m_Client.sendFrame(closeFrame(code == 1005 ? 1000 : code, null));
					m_Client.onDisconnect(code, reason);
					return;
				default:
					throw protocolError("unknown opcode " + opcode);
			}
		}
	}

	private IOException protocolError(String message)
	{
		if (!m_CloseSent)
			m_Client.sendFrame(closeFrame(1002, message));
		return new IOException("WebSocket protocol error: " + message);
	}

	public byte[] frame(String data)
	{
		return frame(OP_TEXT, data.getBytes(UTF8));
	}

	public byte[] frame(byte[] data)
	{
		return frame(OP_BINARY, data);
	}

	public void ping(String message)
	{
		m_Client.sendFrame(frame(OP_PING, message != null ? message.getBytes(UTF8) : new byte[0]));
	}

	/**
	 * Builds a close frame with a status code and an optional reason; no frame is read after it.
	 */
	public byte[] closeFrame(int code, String reason)
	{
		byte[] text = reason != null ? reason.getBytes(UTF8) : new byte[0];
		byte[] payload = new byte[2 + text.length];
		payload[0] = (byte)(code >> 8);
		payload[1] = (byte)code;
		System.arraycopy(text, 0, payload, 2, text.length);
		m_CloseSent = true;
		return frame(OP_CLOSE, payload);
	}

	/**
	 * One final frame: FIN and opcode, the masked length (7 bits, or 126 + 16 bits, or 127 + 64
	 * bits), a random 4-byte key and the payload XORed with it.
	 */
	private byte[] frame(int opcode, byte[] payload)
	{
		int length = payload.length;
		int header = (length < 126) ? 2 : (length <= 0xFFFF ? 4 : 10);
		byte[] frame = new byte[header + 4 + length];
		frame[0] = (byte)(0x80 | opcode);
		if (length < 126) {
			frame[1] = (byte)(0x80 | length);
		} else if (length <= 0xFFFF) {
			frame[1] = (byte)(0x80 | 126);
			frame[2] = (byte)(length >> 8);
			frame[3] = (byte)length;
		} else {
			frame[1] = (byte)(0x80 | 127);
			for (int i = 0; i < 8; i++)
				frame[2 + i] = (byte)((long)length >> (8 * (7 - i)));
		}
		byte[] mask = new byte[4];
		m_Random.nextBytes(mask);
		System.arraycopy(mask, 0, frame, header, 4);
		for (int i = 0; i < length; i++)
			frame[header + 4 + i] = (byte)(payload[i] ^ mask[i % 4]);
		return frame;
	}
}
