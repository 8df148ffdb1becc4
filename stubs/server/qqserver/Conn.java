/*
 * Part of the QQ server stand-in (see QQServerStub): one client connection. Packets are queued
 * while the server's state lock is held (so their order is the order of the state changes) and
 * written after it is released by whichever thread gets to flush() first.
 */
package qqserver;

import edu.tsinghua.lumaqq.qq.packets.InPacket;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

final class Conn {
	/** Queued after the last packet of a connection that is to be closed. */
	private static final InPacket CLOSE = new InPacket();

	final Socket socket;
	private final ObjectOutputStream out;
	private final ConcurrentLinkedQueue<InPacket> queue = new ConcurrentLinkedQueue<>();

	// Guarded by the server's state lock.
	/** The account whose session this connection carries, 0 before login. */
	int qq;
	/** The account that passed the password check and owes a verify code, with its token and code. */
	int verifyQQ;
	byte[] token;
	String code;
	byte loginStatus;

	Conn(Socket socket, ObjectOutputStream out) {
		this.socket = socket;
		this.out = out;
	}

	void enqueue(InPacket packet) {
		queue.add(packet);
	}

	void enqueueClose() {
		queue.add(CLOSE);
	}

	/** Writes what is queued, in order; a failed write closes the connection. */
	void flush() {
		synchronized (this) {
			InPacket p;
			while ((p = queue.poll()) != null) {
				if (p == CLOSE) {
					close();
					return;
				}
				try {
					out.writeObject(p);
					out.reset();
					out.flush();
				} catch (IOException e) {
					close();
					queue.clear();
					return;
				}
			}
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
