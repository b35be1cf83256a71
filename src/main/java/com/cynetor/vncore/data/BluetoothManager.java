/*
 * Keeps an RFCOMM Bluetooth connection alive on its own thread and feeds the incoming stream to a
 * HybiParser, which reports frames through the Client callbacks. With a server name it listens for
 * one client at a time; without one it connects to a bonded device. After each disconnect the loop
 * reconnects until exit sets m_Finished. Outgoing frames are written on a separate HandlerThread
 * under m_SendLock, so callers never block on the socket. exit closes the sockets, wakes a paused
 * loop and joins the thread.
 */
package com.cynetor.vncore.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;

import com.cynetor.vncore.utils.CyneTorLog;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothManager extends Thread implements HybiParser.Client {
	/**
	 * Server and client must use this same UUID for the service record and connection to match.
	 */
	private static final UUID m_UUID = UUID.fromString("1E40D857-64CD-4A98-8E5D-9007FCCF5F19");

	private String m_ServerName;
	private HybiParser m_Parser;
	private BluetoothServerSocket m_ServerSocket;
	private BluetoothSocket m_Socket;
	private android.os.Handler m_Handler;
	private HandlerThread m_HandlerThread;
	private boolean m_Paused;
	private boolean m_Finished;
	private boolean m_Running;
    private final Object m_PauseLock = new Object();
    private final Object m_SendLock = new Object();

	/**
	 * A null server name selects client mode. The handler thread starts here and is quit only by
	 * exit.
	 */
	protected BluetoothManager(String server) {
		m_ServerName = server;
		m_Parser = null;
		m_ServerSocket = null;
		m_Socket = null;
		m_Paused = false;
		m_Finished = false;
		m_Running = false;
		BluetoothAdapter.getDefaultAdapter();
		m_HandlerThread = new HandlerThread("bluetooth-thread");
		m_HandlerThread.start();
		m_Handler = new android.os.Handler(m_HandlerThread.getLooper());
	}

	/**
	 * m_Parser exists only while run is reading an open connection.
	 */
	public boolean isConnected() {
		return m_Parser != null;
	}

	public void onConnect() {
		
	}

	@Override
	public void onMessage(String message) {
	}

	@Override
	public void onMessage(byte[] data) {
	}

	@Override
	public void onDisconnect(int code, String reason) {

	}

	@Override
	public void onPong(String message) {

	}

	/**
	 * Closing the sockets unblocks a pending accept or read in run, and notifyAll wakes a paused
	 * loop, so the loop can see m_Finished and return before join.
	 */
	protected void exit() {
		synchronized (m_PauseLock) {
			m_Paused = false;
			m_Finished = true;
			if (m_ServerSocket != null) {
				try {
					m_ServerSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (m_Socket != null) {
				try {
					m_Socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			m_HandlerThread.quit();
	        m_PauseLock.notifyAll();
		}
		try {
			if (m_Running) {
				join();
			}
		}
		catch (Exception ie) {
		}
	}
	
	@Override
	public void run() {
		m_Running = true;
		while (m_Finished == false) {
			/**
			 * Wait for the barrier to be removed
			 */
			synchronized (m_PauseLock) {
				// Waiting in a loop keeps the thread paused through spurious wakeups until
				// m_Paused is false.
				while (m_Paused) {
            		try {
            			m_PauseLock.wait();
            		} catch (InterruptedException ie) {
            		}
				}
			}
			// Runs only when no socket is open; the client picks the last device from the bonded
			// set, and with no adapter, adapter off or no bonded device it sleeps 5 seconds and
			// retries.
			if ((m_Socket == null) && (m_ServerSocket == null)) {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				BluetoothDevice bluetoothDevice = null;
				if ((adapter != null) && adapter.isEnabled()) {
					Set<BluetoothDevice> devices = adapter.getBondedDevices();
					if (devices != null) {
						for (BluetoothDevice device:devices) {
							bluetoothDevice = device;
							CyneTorLog.d(this, String.format("Name %s", device.getName()));
						}
					}
				}
				if (bluetoothDevice != null) {
					if (m_ServerName != null) {
						try {
							// On failure m_ServerSocket stays null, so the next pass tries to
							// listen again.
							m_ServerSocket = adapter.listenUsingRfcommWithServiceRecord(m_ServerName, m_UUID);
						}
						catch (Exception e) {
						}
					} else {
						try {
							m_Socket = bluetoothDevice.createRfcommSocketToServiceRecord(m_UUID);
						} catch (IOException e) {
						}
						try {
							if (m_Socket != null) {
								m_Socket.connect();
							}
						} catch (IOException e) {
							try {
								m_Socket.close();
							} catch (IOException e2) {
							}
							m_Socket = null;
						}
						// A failed client connect waits 5 seconds before the next attempt.
						if (m_Socket == null) {
							try {
								Thread.sleep(5000);
							} catch (Exception e) {
								System.out.println(e);
							}
						}
					}
				} else {
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
						System.out.println(e);
					}
				}
			}
			if (m_ServerSocket != null) {
				try {
					// accept blocks until a client connects; the server socket is then closed, so
					// only one client is served and listening resumes after it disconnects.
					m_Socket = m_ServerSocket.accept();
				}
				catch (Exception ex) {
					if (m_Socket != null) {
						try {
							m_Socket.close();
						}
						catch (Exception ex2) {
						}
						m_Socket = null;
					}
					// A failed accept ends this pass; the server socket is opened again on the next
					// pass, and the loop ends once exit has set m_Finished.
					try {
						m_ServerSocket.close();
					} catch (IOException e) {
					}
					m_ServerSocket = null;
					continue;
				}
				if (m_Socket != null) {
					try {
						m_ServerSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					m_ServerSocket = null;
				}
			}
			if (m_Socket != null) {
				try {
					// A new parser is made per connection; start blocks until the stream ends or
					// throws, and both cases report code 0, with "EOF" or the exception message.
					m_Parser = new HybiParser(this);
					onConnect();
					m_Parser.start(new HybiParser.HappyDataInputStream(m_Socket.getInputStream()));
				} catch (EOFException ex) {
					onDisconnect(0, "EOF");
				}
				catch (Exception e) {
					onDisconnect(0, e.getMessage());
				}
				// Clearing the socket and parser lets the next pass reconnect and makes
				// isConnected false.
				if (m_Socket != null) {
					try {
						m_Socket.close();
					}
					catch (Exception ex) {
					}
					m_Socket = null;
				}
				m_Parser = null;
			}
		}
	}

	/**
	 * Only valid while connected, since m_Parser is null otherwise.
	 */
	public void send(String data) {
		sendFrame(m_Parser.frame(data));
	}

	public void send(byte[] data) {
		sendFrame(m_Parser.frame(data));
	}

	public void ping(String message) {
		if (m_Parser != null) {
			m_Parser.ping(message);
		}
	}

	@Override
	public void sendFrame(final byte[] frame) {
		// Writing happens on the handler thread; a missing socket or write error is caught and the
		// frame is dropped without notice.
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (m_SendLock) {
						if (m_Socket == null) {
							throw new IllegalStateException("Socket not connected");
						}
						OutputStream outputStream = m_Socket.getOutputStream();
						outputStream.write(frame);
						outputStream.flush();
					}
				} catch (IOException | RuntimeException e) {
				}
			}
		});
	}
	
}
