package ZenleDor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A UDP client of one remote host and port. While active, a receive thread hands each datagram to
 * processResponse holding lock, so a thread waiting on lock resumes only after the whole reply.
 */
public class UdpClient {
	protected final Object lock = new Object();
	/** Milliseconds a request waits, times timeoutScale. */
	protected int timeout = 10000;
	protected int timeoutScale = 1;
	private String remoteHost = "";
	private int remotePort;
	private DatagramSocket socket;

	public UdpClient(Object owner, Object context) {
	}

	/** The server's name or address; empty is this machine. */
	public void setRemoteHost(String host) {
		remoteHost = host;
	}

	public void setRemotePort(int port) throws ProtocolException {
		remotePort = port;
	}

	public boolean isActive() {
		return socket != null;
	}

	public void setActive(boolean active) throws ProtocolException {
		synchronized (lock) {
			if (active == isActive())
				return;
			if (!active) {
				socket.close();
				socket = null;
				return;
			}
			try {
				socket = new DatagramSocket();
				socket.connect(InetAddress.getByName(remoteHost), remotePort);
			} catch (IOException e) {
				socket = null;
				throw new ProtocolException(e);
			}
			DatagramSocket opened = socket;
			Thread receiver = new Thread(() -> receive(opened), "UdpClient receive");
			receiver.setDaemon(true);
			receiver.start();
		}
	}

	private void receive(DatagramSocket datagrams) {
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		while (!datagrams.isClosed()) {
			try {
				datagrams.receive(packet);
			} catch (IOException e) {
				synchronized (lock) {
					if (!datagrams.isClosed()) {
						datagrams.close();
						socket = null;
						onError(301, ProtocolException.describe(e));
						lock.notifyAll();
					}
				}
				return;
			}
			synchronized (lock) {
				processResponse(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getAddress().getHostAddress(), packet.getPort());
			}
		}
	}

	public void send(byte[] data) throws ProtocolException {
		try {
			socket.send(new DatagramPacket(data, data.length));
		} catch (IOException e) {
			throw new ProtocolException(e);
		}
	}

	/** Waits on lock, which the caller holds. */
	void waitFor(int milliseconds) {
		try {
			lock.wait(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ProtocolException(e);
		}
	}

	void cancel() {
		setActive(false);
	}

	public void processResponse(byte[] response, String ipAddress, int port) {
	}

	public void onError(int code, String message) {
	}
}
