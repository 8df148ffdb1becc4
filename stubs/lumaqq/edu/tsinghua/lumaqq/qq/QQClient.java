/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 *
 * The real client speaks the QQ protocol over UDP or TCP. This one always opens one TCP
 * connection to the login server from the settings: in TCP mode to the TCP login port, in UDP
 * mode to port 8000 (QQ.UDP_PORT), and carries Java-serialised OutPacket/InPacket objects on it.
 */
package edu.tsinghua.lumaqq.qq;

import edu.tsinghua.lumaqq.qq.beans.FriendRemark;
import edu.tsinghua.lumaqq.qq.beans.ImMessage;
import edu.tsinghua.lumaqq.qq.beans.Member;
import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.beans.Signature;
import edu.tsinghua.lumaqq.qq.events.IQQListener;
import edu.tsinghua.lumaqq.qq.events.QQEvent;
import edu.tsinghua.lumaqq.qq.net.PortGateFactory;
import edu.tsinghua.lumaqq.qq.packets.InPacket;
import edu.tsinghua.lumaqq.qq.packets.OutPacket;
import edu.tsinghua.lumaqq.qq.packets.in._09.LoginVerifyReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.out.AddFriendAuthResponsePacket;
import edu.tsinghua.lumaqq.qq.packets.out._09.ClusterGetTempSessionPacket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each call sends a request with a new sequence number. Replies and pushes reach every listener
 * as QQEvent(type, packet) on the client's reader thread. A request with no reply within
 * TIMEOUT_MILLIS fires EVT_TIMEOUT with operation = its command (a keep-alive fires
 * EVT_KEEP_ALIVE_FAILED); a dropped connection after login fires EVT_NETWORK_ERROR.
 */
public class QQClient {
	public static final long TIMEOUT_MILLIS = 4000;

	private final List<IQQListener> listeners = new CopyOnWriteArrayList<IQQListener>();
	private final Map<Integer, OutPacket> sent = new LinkedHashMap<Integer, OutPacket>() {
		protected boolean removeEldestEntry(Map.Entry<Integer, OutPacket> eldest) {
			return size() > 1000;
		}
	};
	private final Map<OutPacket, Long> pending = new ConcurrentHashMap<OutPacket, Long>();
	private QQUser user;
	private String loginServer;
	private int tcpLoginPort;
	private InetSocketAddress proxy;
	private String proxyType;
	private Socket socket;
	private ObjectOutputStream out;
	private Timer timer;
	private int sequence;
	private volatile boolean logging;
	private volatile boolean released;

	/**
	 * The factory is ignored in this stub, unlike LumaQQ's client, which keeps it and uses it to
	 * make its connections.
	 */
	public void setConnectionPoolFactory(PortGateFactory factory) {
	}

	/** Recorded only: the stand-in never goes through a proxy. */
	public void setProxy(InetSocketAddress proxy) {
		this.proxy = proxy;
	}

	public void setProxyType(String proxyType) {
		this.proxyType = proxyType;
	}

	public void setUser(QQUser user) {
		this.user = user;
	}

	public void setLoginServer(String loginServer) {
		this.loginServer = loginServer;
	}

	public void setTcpLoginPort(int tcpLoginPort) {
		this.tcpLoginPort = tcpLoginPort;
	}

	public void addQQListener(IQQListener listener) {
		listeners.add(listener);
	}

	public boolean isLogging() {
		return logging;
	}

	/** Connects and sends the password; a server that can't be reached fires a login timeout. */
	public void login() {
		logging = true;
		int port = user.isUdp() ? QQ.UDP_PORT : tcpLoginPort;
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(loginServer, port), (int) TIMEOUT_MILLIS);
			socket = s;
			out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
			out.flush();
			timer = new Timer("QQClient timeouts", true);
			timer.schedule(new TimerTask() {
				public void run() {
					checkTimeouts();
				}
			}, 500, 500);
			Thread reader = new Thread("QQClient reader " + user.getQQ()) {
				public void run() {
					read();
				}
			};
			reader.setDaemon(true);
			reader.start();
			send(new OutPacket(QQ.CMD_LOGIN, user.getQQ(), user.getPassword(), user.getStatus(), user.getLoginMode()));
		} catch (IOException e) {
			logging = false;
			QQEvent event = new QQEvent(QQ.EVT_TIMEOUT, new OutPacket(QQ.CMD_LOGIN));
			event.operation = QQ.CMD_LOGIN;
			fire(event);
		}
	}

	/** Answers a verify-code picture with the typed code. */
	public void loginRequest(byte[] answerToken, byte[] code, byte type) {
		send(new OutPacket(QQ.CMD_LOGIN_REQUEST, user.getQQ(), answerToken, code, type));
	}

	public void loginGetList(int position) {
		send(new OutPacket(QQ.CMD_LOGIN_GET_LIST, position));
	}

	/** Sent without waiting for a reply. */
	public void logout() {
		if (out != null)
			write(new OutPacket(QQ.CMD_LOGOUT));
		user.setLoggedIn(false);
	}

	/** Closes the connection; the client is not used again after this. */
	public void release() {
		released = true;
		logging = false;
		if (timer != null)
			timer.cancel();
		pending.clear();
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	public void keepAlive() {
		send(new OutPacket(QQ.CMD_KEEP_ALIVE));
	}

	/** The request that the reply answers, by sequence; null if none. */
	public OutPacket retrieveSent(InPacket in) {
		synchronized (sent) {
			return sent.get(in.sequence);
		}
	}

	public void user_ChangeStatus(byte status) {
		send(new OutPacket(QQ.CMD_CHANGE_STATUS, status));
	}

	public void user_GetInfo(int qq) {
		send(new OutPacket(QQ.CMD_GET_INFO, qq));
	}

	public void user_GetGroupNames() {
		send(new OutPacket(QQ.CMD_GROUP_NAMES));
	}

	public void getFriendList() {
		getFriendList(0);
	}

	public void getFriendList(int position) {
		send(new OutPacket(QQ.CMD_FRIEND_LIST, position));
	}

	public void user_GetRemarks(int page) {
		send(new OutPacket(QQ.CMD_GET_REMARKS, page));
	}

	public void user_GetRemark(int qq) {
		send(new OutPacket(QQ.CMD_GET_REMARK, qq));
	}

	public void user_UploadRemark(int qq, FriendRemark remark) {
		send(new OutPacket(QQ.CMD_UPLOAD_REMARK, qq, remark));
	}

	public void user_GetSignature(List<Signature> sigs) {
		List<Integer> qqs = new ArrayList<Integer>();
		for (Signature sig : sigs)
			qqs.add(sig.qq);
		send(new OutPacket(QQ.CMD_GET_SIGNATURE, qqs));
	}

	public void user_ModifySignature(String signature) {
		send(new OutPacket(QQ.CMD_MODIFY_SIGNATURE, signature));
	}

	public void user_DeleteSignature() {
		send(new OutPacket(QQ.CMD_DELETE_SIGNATURE));
	}

	public void user_GetOnline() {
		send(new OutPacket(QQ.CMD_GET_ONLINE));
	}

	public void user_Add(int qq) {
		user_Add(qq, "");
	}

	/** Adds a user as a friend, or asks them with the message when they must approve first. */
	public void user_Add(int qq, String message) {
		send(new OutPacket(QQ.CMD_ADD_FRIEND, qq, message));
	}

	public void user_AddToList(int groupSeq, int qq) {
		send(new OutPacket(QQ.CMD_ADD_TO_LIST, groupSeq, qq));
	}

	public void user_ApproveAdd(int qq) {
		send(new AddFriendAuthResponsePacket(QQ.CMD_AUTH_RESPONSE, qq, 0x30, ""));
	}

	public void user_RejectAdd(int qq, String message) {
		send(new AddFriendAuthResponsePacket(QQ.CMD_AUTH_RESPONSE, qq, 0x31, message));
	}

	public void im_Send(int receiver, List<ImMessage> messages) {
		send(new OutPacket(QQ.CMD_SEND_IM, receiver, 0, new ArrayList<ImMessage>(messages)));
	}

	public void im_SendShake(int receiver) {
		send(new OutPacket(QQ.CMD_SEND_IM, receiver, 0xaf, new ArrayList<ImMessage>()));
	}

	public void im_SendTempSession(int receiver, int clusterId, byte[] token, List<ImMessage> messages) {
		send(new OutPacket(QQ.CMD_SEND_TEMP_IM, receiver, clusterId, token, new ArrayList<ImMessage>(messages)));
	}

	public void cluster_GetInfo(int clusterId, int start) {
		send(new OutPacket(QQ.CMD_CLUSTER_INFO, clusterId, start));
	}

	public void cluster_GetMemberInfo(int clusterId, List<Member> members) {
		List<Integer> qqs = new ArrayList<Integer>();
		for (Member member : members)
			qqs.add(member.qq);
		send(new OutPacket(QQ.CMD_CLUSTER_MEMBER_INFO, clusterId, qqs));
	}

	public void cluster_GetCardBatch(int clusterId, int start) {
		send(new OutPacket(QQ.CMD_CLUSTER_CARDS, clusterId, start));
	}

	public void cluster_GetOnlineMember(int clusterId) {
		send(new OutPacket(QQ.CMD_CLUSTER_ONLINE, clusterId));
	}

	public void cluster_SendIM(int clusterId, List<ImMessage> messages) {
		send(new OutPacket(QQ.CMD_CLUSTER_SEND_IM, clusterId, new ArrayList<ImMessage>(messages)));
	}

	public void cluster_GetTempSession(int buddyQQ, int clusterId) {
		send(new ClusterGetTempSessionPacket(QQ.CMD_CLUSTER_TEMP_SESSION, buddyQQ, clusterId));
	}

	private void send(OutPacket packet) {
		synchronized (sent) {
			sequence = sequence % 0xfffe + 1;
			packet.sequence = sequence;
			sent.put(packet.sequence, packet);
		}
		pending.put(packet, System.currentTimeMillis());
		if (!write(packet))
			pending.remove(packet);
	}

	private boolean write(OutPacket packet) {
		if (out == null || released)
			return false;
		try {
			synchronized (this) {
				out.writeObject(packet);
				out.reset();
				out.flush();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void checkTimeouts() {
		long now = System.currentTimeMillis();
		Iterator<Map.Entry<OutPacket, Long>> it = pending.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<OutPacket, Long> entry = it.next();
			if (now - entry.getValue() < TIMEOUT_MILLIS)
				continue;
			it.remove();
			OutPacket packet = entry.getKey();
			if (packet.command == QQ.CMD_KEEP_ALIVE) {
				fire(new QQEvent(QQ.EVT_KEEP_ALIVE_FAILED, packet));
			} else {
				if (packet.command == QQ.CMD_LOGIN || packet.command == QQ.CMD_LOGIN_REQUEST
						|| packet.command == QQ.CMD_LOGIN_GET_LIST)
					logging = false;
				QQEvent event = new QQEvent(QQ.EVT_TIMEOUT, packet);
				event.operation = packet.command;
				fire(event);
			}
		}
	}

	private void read() {
		try {
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
			while (!released) {
				InPacket packet = (InPacket) in.readObject();
				OutPacket request = null;
				if (packet.sequence != 0) {
					request = retrieveSent(packet);
					if (request == null || pending.remove(request) == null)
						continue;
				}
				Object source = packet;
				switch (packet.eventType) {
				case QQ.EVT_LOGIN_OK:
					user.setContactInfo(((LoginVerifyReplyPacket) packet).contactInfo);
					user.setLoggedIn(true);
					logging = false;
					break;
				case QQ.EVT_LOGIN_REFUSED:
					logging = false;
					break;
				case QQ.EVT_KICKED:
					user.setLoggedIn(false);
					break;
				case QQ.EVT_AUTH_RESPONSE_SENT:
					source = request;
					break;
				}
				fire(new QQEvent(packet.eventType, source));
			}
		} catch (Exception e) {
			if (!released) {
				boolean wasLoggedIn = user.isLoggedIn();
				boolean wasLogging = logging;
				user.setLoggedIn(false);
				release();
				if (wasLoggedIn) {
					fire(new QQEvent(QQ.EVT_NETWORK_ERROR, new InPacket(QQ.EVT_NETWORK_ERROR)));
				} else if (wasLogging) {
					QQEvent event = new QQEvent(QQ.EVT_TIMEOUT, new OutPacket(QQ.CMD_LOGIN));
					event.operation = QQ.CMD_LOGIN;
					fire(event);
				}
			}
		}
	}

	private void fire(QQEvent event) {
		for (IQQListener listener : listeners)
			listener.qqEvent(event);
	}
}
