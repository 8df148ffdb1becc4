/*
 * Stand-in for the QQ network servers, which can not be had. It serves many clients at once on
 * 127.0.0.1 and answers from its data file (qq-data.txt) and from what clients send: logins,
 * friend lists, remarks, signatures, statuses, IMs, clusters and friend requests. It speaks no
 * real QQ protocol: clients (the QQClient stand-in in stubs/lumaqq) send Java-serialised
 * OutPacket objects and get Java-serialised InPacket objects back. The same port also answers
 * HTTP requests for head pictures, as the clients' HTTP proxy.
 *
 * Usage: java -cp <lumaqq classes>:<these classes> qqserver.QQServerStub <port> <data file>
 */
package qqserver;

import edu.tsinghua.lumaqq.qq.QQ;
import edu.tsinghua.lumaqq.qq.beans.*;
import edu.tsinghua.lumaqq.qq.packets.InPacket;
import edu.tsinghua.lumaqq.qq.packets.OutPacket;
import edu.tsinghua.lumaqq.qq.packets.in.*;
import edu.tsinghua.lumaqq.qq.packets.in._09.*;
import qqserver.Data.Account;
import qqserver.Data.Cluster;
import qqserver.Data.Seat;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

/**
 * Each accepted socket gets its own daemon thread, which reads the first two bytes to choose
 * between a serialised packet session and a single HTTP head-picture request. Each packet is
 * handled under the server's lock: dispatch turns away sessions that are not logged in, and a
 * handler changes Data and queues replies and pushes on the affected connections, which are
 * flushed only after the lock is released. A login, or the verify-code step after it, binds the
 * connection to an account, and a second login kicks the older connection. Packets for an offline
 * account wait in its queue until it logs in.
 */
public class QQServerStub {
	private static final int FRIENDS_PER_PAGE = 3, REMARKS_PER_PAGE = 2, SIGNATURES_PER_REPLY = 2,
			MEMBERS_PER_PAGE = 2, CARDS_PER_PAGE = 2;
	/** Only the packet classes and the JDK basics they carry may be read from a client. */
	private static final ObjectInputFilter FILTER = ObjectInputFilter.Config
			.createFilter("maxdepth=20;edu.tsinghua.lumaqq.**;java.lang.*;java.util.*;!*");

	private final ServerSocket server;
	private final Path headsDir;
	private final Data data;
	private Thread acceptor;

	// Everything below is guarded by this.
	private boolean stopped;
	private final Set<Conn> conns = new HashSet<>();
	/** Connections that got packets while the lock was held; flushed after it is released. */
	private final Set<Conn> touched = new LinkedHashSet<>();
	/** Friend requests waiting for an answer, by (from, to), with their message. */
	private final Map<Long, String> requests = new HashMap<>();
	/** Temp-session tokens by (asker, buddy). */
	private final Map<Long, TempToken> tempTokens = new HashMap<>();

	private record TempToken(byte[] token, int clusterId) {
	}

	private QQServerStub(ServerSocket server, Path dataFile, Data data) {
		this.server = server;
		this.headsDir = dataFile.toAbsolutePath().getParent().resolve("heads");
		this.data = data;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: QQServerStub <port> <data file>");
			System.exit(2);
		}
		QQServerStub stub = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("QQ server stand-in listening on 127.0.0.1:" + stub.getPort());
		System.out.flush();
		stub.acceptor.join();
	}

	/** Loads the data file and listens on 127.0.0.1:port (0: a free port) in daemon threads. */
	public static QQServerStub start(int port, String dataFile) throws IOException {
		Path file = Path.of(dataFile);
		Data data = Data.load(file);
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		QQServerStub stub = new QQServerStub(ss, file, data);
		stub.acceptor = new Thread(stub::acceptLoop, "QQ server stand-in :" + ss.getLocalPort());
		stub.acceptor.setDaemon(true);
		stub.acceptor.start();
		return stub;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Closes the server socket and every client connection; all sessions end. */
	public void stop() {
		List<Conn> all;
		synchronized (this) {
			stopped = true;
			all = new ArrayList<>(conns);
			conns.clear();
			for (Account a : data.accounts.values()) {
				a.conn = null;
				a.status = Data.OFFLINE;
			}
		}
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Conn c : all)
			c.close();
	}

	/** The code shown in the last verify picture sent for the account (null if none). */
	public synchronized String getVerifyCode(int qq) {
		Account a = data.accounts.get(qq);
		return a == null ? null : a.verifyCode;
	}

	public synchronized boolean isOnline(int qq) {
		Account a = data.accounts.get(qq);
		return a != null && a.online();
	}

	/** The group seq under which owner lists friend, -1 if owner does not list friend. */
	public synchronized int getFriendGroup(int owner, int friend) {
		Account a = data.accounts.get(owner);
		return a == null ? -1 : a.friends.getOrDefault(friend, -1);
	}

	/** The remark name owner keeps for friend, null if none. */
	public synchronized String getRemark(int owner, int friend) {
		Account a = data.accounts.get(owner);
		return a == null ? null : a.remarks.get(friend);
	}

	/** The account's signature ("" if none), null for an unknown account. */
	public synchronized String getSignature(int qq) {
		Account a = data.accounts.get(qq);
		return a == null ? null : a.signature;
	}

	/** The status of the account's session (40 when hidden), 20 when offline or unknown. */
	public synchronized byte getStatus(int qq) {
		Account a = data.accounts.get(qq);
		return a == null || !a.online() ? Data.OFFLINE : a.status;
	}

	// ---------------------------------------------------------------- connections

	private void acceptLoop() {
		while (true) {
			Socket s;
			try {
				s = server.accept();
			} catch (IOException e) {
				return;
			}
			Thread t = new Thread(() -> serve(s), "QQ server stand-in connection " + s.getPort());
			t.setDaemon(true);
			t.start();
		}
	}

	/** Java serialisation starts with 0xAC 0xED; anything else is taken for HTTP. */
	private void serve(Socket s) {
		try (s) {
			s.setTcpNoDelay(true);
			BufferedInputStream in = new BufferedInputStream(s.getInputStream());
			in.mark(2);
			int b0 = in.read(), b1 = in.read();
			in.reset();
			if (b0 == 0xAC && b1 == 0xED)
				serveClient(s, in);
			else if (b0 >= 0)
				serveHttp(s, in);
		} catch (IOException e) {
		}
	}

	private void serveClient(Socket s, InputStream in) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
		out.flush();
		ObjectInputStream oin = new ObjectInputStream(in);
		oin.setObjectInputFilter(FILTER);
		Conn c = new Conn(s, out);
		synchronized (this) {
			if (stopped)
				return;
			conns.add(c);
		}
		try {
			while (true) {
				Object o = oin.readObject();
				if (o instanceof OutPacket p)
					handle(c, p);
			}
		} catch (IOException | ClassNotFoundException e) {
			// the connection dropped, was closed, or sent something that is no packet
		} finally {
			List<Conn> flush;
			synchronized (this) {
				conns.remove(c);
				if (!stopped)
					goOffline(c);
				flush = takeTouched();
			}
			flush.forEach(Conn::flush);
			c.close();
		}
	}

	private void handle(Conn c, OutPacket p) {
		List<Conn> flush;
		synchronized (this) {
			try {
				dispatch(c, p);
			} catch (RuntimeException e) {
				System.err.println("QQ server stand-in: bad request " + p.command + " "
						+ Arrays.deepToString(p.args) + ": " + e);
				if (p.command != QQ.CMD_LOGOUT)
					reply(c, p, new InPacket(QQ.EVT_ACK));
			}
			flush = takeTouched();
		}
		flush.forEach(Conn::flush);
	}

	private List<Conn> takeTouched() {
		List<Conn> list = new ArrayList<>(touched);
		touched.clear();
		return list;
	}

	private void send(Conn c, InPacket p) {
		c.enqueue(p);
		touched.add(c);
	}

	private void reply(Conn c, OutPacket request, InPacket p) {
		p.sequence = request.sequence;
		p.command = request.command;
		send(c, p);
	}

	/** Pushes to the account now if it is online, else when it logs in. */
	private void deliver(Account a, InPacket p) {
		if (a.conn != null)
			send(a.conn, p);
		else
			a.queued.add(p);
	}

	/** Pushes to every online account that lists qq as a friend. */
	private void pushToWatchers(int qq, InPacket p) {
		for (Account a : data.accounts.values())
			if (a.conn != null && a.qq != qq && a.friends.containsKey(qq))
				send(a.conn, p);
	}

	private void pushStatus(Account a) {
		FriendStatusPacket p = new FriendStatusPacket();
		p.eventType = QQ.EVT_FRIEND_STATUS;
		p.statuses.put(a.qq, a.visibleStatus());
		pushToWatchers(a.qq, p);
	}

	private void goOffline(Conn c) {
		Account a = data.accounts.get(c.qq);
		c.qq = 0;
		if (a == null || a.conn != c)
			return;
		a.conn = null;
		a.status = Data.OFFLINE;
		pushStatus(a);
	}

	private static long pair(int a, int b) {
		return ((long) a << 32) | (b & 0xffffffffL);
	}

	// ---------------------------------------------------------------- requests

	private void dispatch(Conn c, OutPacket p) {
		switch (p.command) {
		case QQ.CMD_LOGIN -> login(c, p);
		case QQ.CMD_LOGIN_REQUEST -> loginRequest(c, p);
		case QQ.CMD_LOGOUT -> goOffline(c);
		default -> {
			Account me = data.accounts.get(c.qq);
			if (me == null || me.conn != c)
				reply(c, p, new InPacket(QQ.EVT_ACK)); // not logged in
			else
				request(c, me, p);
		}
		}
	}

	private void login(Conn c, OutPacket p) {
		Account a = data.accounts.get(p.getInt(0));
		String password = (String) p.args[1];
		c.loginStatus = p.args.length > 2 ? ((Number) p.args[2]).byteValue() : 0;
		if (a == null)
			refuse(c, p, 6, "帐号不存在");
		else if (!a.password.equals(password))
			refuse(c, p, 5, "密码错误");
		else if (a.verify)
			sendVerifyPicture(c, p, a);
		else
			logIn(c, p, a);
	}

	private void refuse(Conn c, OutPacket p, int code, String message) {
		LoginVerifyReplyPacket r = new LoginVerifyReplyPacket();
		r.eventType = QQ.EVT_LOGIN_REFUSED;
		r.replyCode = (byte) code;
		r.replyMessage = message;
		reply(c, p, r);
	}

	private void sendVerifyPicture(Conn c, OutPacket p, Account a) {
		c.verifyQQ = a.qq;
		c.code = VerifyPicture.randomCode();
		c.token = VerifyPicture.randomBytes(16);
		a.verifyCode = c.code;
		LoginRequestReplyPacket r = new LoginRequestReplyPacket();
		r.eventType = QQ.EVT_LOGIN_VERIFY_CODE;
		r.answerToken = c.token.clone();
		r.pngData = VerifyPicture.png(c.code);
		reply(c, p, r);
	}

	private void loginRequest(Conn c, OutPacket p) {
		Account a = data.accounts.get(p.getInt(0));
		if (a == null || c.verifyQQ != a.qq || c.token == null) {
			// no password was accepted for this account on this connection
			refuse(c, p, 1, "请重新登录");
			return;
		}
		byte[] token = (byte[]) p.args[1], code = (byte[]) p.args[2];
		if (Arrays.equals(token, c.token) && code != null
				&& new String(code, Charset.forName("GBK")).strip().equals(c.code)) {
			c.token = null;
			c.code = null;
			c.verifyQQ = 0;
			logIn(c, p, a);
		} else {
			sendVerifyPicture(c, p, a);
		}
	}

	private void logIn(Conn c, OutPacket p, Account a) {
		if (c.qq != 0 && c.qq != a.qq)
			goOffline(c); // this connection carried another account's session
		if (a.conn != null && a.conn != c) {
			Conn old = a.conn;
			ReceiveIMPacket kick = new ReceiveIMPacket();
			kick.eventType = QQ.EVT_KICKED;
			kick.sysMessage = "您的QQ号在别处登录";
			send(old, kick);
			old.enqueueClose();
			old.qq = 0;
		}
		a.conn = c;
		a.status = c.loginStatus == 0 ? Data.ONLINE : c.loginStatus;
		c.qq = a.qq;
		LoginVerifyReplyPacket r = new LoginVerifyReplyPacket();
		r.eventType = QQ.EVT_LOGIN_OK;
		r.replyCode = 0;
		r.contactInfo = a.contactInfo();
		reply(c, p, r);
		for (InPacket q : a.queued)
			send(c, q);
		a.queued.clear();
		pushStatus(a);
	}

	private QQFriend friendEntry(int qq, int group) {
		Account f = data.accounts.get(qq);
		if (f != null)
			return f.asFriend(group);
		QQFriend q = new QQFriend();
		q.qqNum = qq;
		q.group = group;
		return q;
	}

	private List<QQFriend> friendsFrom(Account me, int from) {
		List<Map.Entry<Integer, Integer>> all = new ArrayList<>(me.friends.entrySet());
		List<QQFriend> page = new ArrayList<>();
		for (int i = Math.max(0, from); i < all.size() && i < from + FRIENDS_PER_PAGE; i++)
			page.add(friendEntry(all.get(i).getKey(), all.get(i).getValue()));
		return page;
	}

	private ClusterInfo clusterInfo(Cluster cl, boolean full) {
		ClusterInfo info = new ClusterInfo();
		info.clusterId = cl.id;
		info.externalId = cl.externalId;
		info.name = cl.name;
		if (full) {
			info.creator = cl.creator;
			info.notice = cl.notice;
			info.description = cl.description;
			info.status = 3;
		}
		return info;
	}

	private void request(Conn c, Account me, OutPacket p) {
		switch (p.command) {
		case QQ.CMD_KEEP_ALIVE -> reply(c, p, new InPacket(QQ.EVT_KEEP_ALIVE_OK));
		case QQ.CMD_GROUP_NAMES -> {
			GroupDataOpReplyPacket r = new GroupDataOpReplyPacket();
			r.eventType = QQ.EVT_GROUP_NAMES;
			for (Map.Entry<Integer, String> g : me.groups.entrySet()) {
				r.groupSeqs.add(g.getKey());
				r.groupNames.add(g.getValue());
			}
			reply(c, p, r);
		}
		case QQ.CMD_LOGIN_GET_LIST -> {
			int page = p.getInt(0);
			LoginGetListReplyPacket r = new LoginGetListReplyPacket();
			r.eventType = QQ.EVT_LOGIN_LIST;
			if (page >= 0) {
				r.friends = friendsFrom(me, page * FRIENDS_PER_PAGE);
				r.hasMore = (page + 1) * FRIENDS_PER_PAGE < me.friends.size();
			}
			if (page == 0)
				for (Cluster cl : data.clusters.values())
					if (cl.hasMember(me.qq))
						r.clusters.add(clusterInfo(cl, false));
			reply(c, p, r);
		}
		case QQ.CMD_FRIEND_LIST -> {
			int from = Math.max(0, p.getInt(0));
			GetFriendListReplyPacket r = new GetFriendListReplyPacket();
			r.eventType = QQ.EVT_FRIEND_LIST;
			r.friends = friendsFrom(me, from);
			int next = from + FRIENDS_PER_PAGE;
			r.position = next < me.friends.size() ? next : 0xffff;
			reply(c, p, r);
		}
		case QQ.CMD_GET_REMARKS -> {
			int page = p.getInt(0);
			FriendDataOpReplyPacket r = new FriendDataOpReplyPacket();
			r.eventType = QQ.EVT_REMARKS;
			List<Map.Entry<Integer, String>> all = new ArrayList<>(me.remarks.entrySet());
			for (int i = page * REMARKS_PER_PAGE; page >= 0 && i < all.size() && i < (page + 1) * REMARKS_PER_PAGE; i++)
				r.remarks.put(all.get(i).getKey(), remark(all.get(i).getKey(), all.get(i).getValue()));
			r.hasRemark = !r.remarks.isEmpty();
			reply(c, p, r);
		}
		case QQ.CMD_GET_REMARK -> {
			int qq = p.getInt(0);
			FriendDataOpReplyPacket r = new FriendDataOpReplyPacket();
			r.eventType = QQ.EVT_REMARK;
			r.hasRemark = me.remarks.containsKey(qq);
			r.remark = remark(qq, me.remarks.getOrDefault(qq, ""));
			reply(c, p, r);
		}
		case QQ.CMD_UPLOAD_REMARK -> {
			FriendRemark fr = (FriendRemark) p.args[1];
			String name = fr == null || fr.name == null ? "" : fr.name;
			if (name.isEmpty())
				me.remarks.remove(p.getInt(0));
			else
				me.remarks.put(p.getInt(0), name);
			reply(c, p, new InPacket(QQ.EVT_ACK));
		}
		case QQ.CMD_GET_SIGNATURE -> {
			List<Integer> qqs = new ArrayList<>(new TreeSet<>(numbers((List<?>) p.args[0])));
			SignatureOpReplyPacket r = new SignatureOpReplyPacket();
			r.eventType = QQ.EVT_SIGNATURES;
			for (int i = 0; i < qqs.size() && i < SIGNATURES_PER_REPLY; i++) {
				Signature s = new Signature();
				s.qq = qqs.get(i);
				Account a = data.accounts.get(s.qq);
				s.sig = a == null ? "" : a.signature;
				r.signatures.add(s);
			}
			r.nextQQ = qqs.size() > SIGNATURES_PER_REPLY ? qqs.get(SIGNATURES_PER_REPLY) : -1;
			reply(c, p, r);
		}
		case QQ.CMD_MODIFY_SIGNATURE, QQ.CMD_DELETE_SIGNATURE -> {
			boolean set = p.command == QQ.CMD_MODIFY_SIGNATURE;
			String sig = set && p.args.length > 0 && p.args[0] != null ? (String) p.args[0] : "";
			me.signature = sig;
			reply(c, p, new InPacket(set ? QQ.EVT_SIGNATURE_SET : QQ.EVT_SIGNATURE_DELETED));
			ReceiveIMPacket push = new ReceiveIMPacket();
			push.eventType = QQ.EVT_SIGNATURE_CHANGED;
			push.signatureOwner = me.qq;
			push.signature = sig;
			pushToWatchers(me.qq, push);
		}
		case QQ.CMD_CHANGE_STATUS -> {
			byte status = ((Number) p.args[0]).byteValue();
			me.status = status == 0 ? Data.ONLINE : status;
			reply(c, p, new InPacket(QQ.EVT_STATUS_CHANGED));
			pushStatus(me);
		}
		case QQ.CMD_GET_INFO -> {
			GetBuddyInfoReplyPacket r = new GetBuddyInfoReplyPacket();
			r.eventType = QQ.EVT_BUDDY_INFO;
			Account a = data.accounts.get(p.getInt(0));
			if (a != null) {
				r.contactInfo = a.contactInfo();
			} else {
				r.contactInfo = new ContactInfo();
				r.contactInfo.qq = p.getInt(0);
			}
			reply(c, p, r);
		}
		case QQ.CMD_GET_ONLINE -> {
			FriendStatusPacket r = new FriendStatusPacket();
			r.eventType = QQ.EVT_ONLINE_LIST;
			for (int qq : me.friends.keySet()) {
				Account a = data.accounts.get(qq);
				if (a != null && a.visibleStatus() != Data.OFFLINE)
					r.statuses.put(qq, a.visibleStatus());
			}
			reply(c, p, r);
		}
		case QQ.CMD_SEND_IM -> {
			Account to = data.accounts.get(p.getInt(0));
			if (to == null) {
				reply(c, p, new InPacket(QQ.EVT_ACK)); // nobody to deliver to
				return;
			}
			reply(c, p, new InPacket(QQ.EVT_IM_SENT));
			int type = to.friends.containsKey(me.qq) ? QQ.EVT_IM : QQ.EVT_STRANGER_IM;
			deliver(to, im(type, me.qq, to.qq, 0x09, p.getInt(1), messages(p.args[2])));
		}
		case QQ.CMD_CLUSTER_TEMP_SESSION -> {
			int buddy = p.getInt(0), clusterId = p.getInt(1);
			Cluster cl = data.clusters.get(clusterId);
			ClusterCommandReplyPacket r = clusterReply(QQ.EVT_TEMP_SESSION, clusterId);
			if (cl == null || !cl.hasMember(me.qq) || !cl.hasMember(buddy)) {
				r.replyCode = 1;
			} else {
				r.token = VerifyPicture.randomBytes(8);
				tempTokens.put(pair(me.qq, buddy), new TempToken(r.token.clone(), clusterId));
			}
			reply(c, p, r);
		}
		case QQ.CMD_SEND_TEMP_IM -> {
			Account to = data.accounts.get(p.getInt(0));
			int clusterId = p.getInt(1);
			TempToken t = to == null ? null : tempTokens.get(pair(me.qq, to.qq));
			if (t == null || t.clusterId() != clusterId || !Arrays.equals(t.token(), (byte[]) p.args[2])) {
				reply(c, p, new InPacket(QQ.EVT_ACK)); // bad token: nothing delivered
				return;
			}
			reply(c, p, new InPacket(QQ.EVT_IM_SENT));
			ReceiveIMPacket im = im(QQ.EVT_STRANGER_IM, me.qq, to.qq, 0x8c, 0, messages(p.args[3]));
			im.clusterId = clusterId;
			deliver(to, im);
		}
		case QQ.CMD_CLUSTER_INFO -> {
			int clusterId = p.getInt(0), start = Math.max(0, p.getInt(1));
			Cluster cl = data.clusters.get(clusterId);
			ClusterCommandReplyPacket r = clusterReply(QQ.EVT_CLUSTER_INFO, clusterId);
			if (cl == null || !cl.hasMember(me.qq)) {
				r.replyCode = 1;
			} else {
				r.info = clusterInfo(cl, true);
				int end = Math.min(cl.members.size(), start + MEMBERS_PER_PAGE);
				for (int i = start; i < end; i++) {
					Seat m = cl.members.get(i);
					Member b = new Member();
					b.qq = m.qq;
					b.organization = m.organization;
					b.role = m.role;
					r.members.add(b);
				}
				r.nextStart = Math.max(start, end);
				r.hasMore = end < cl.members.size();
			}
			reply(c, p, r);
		}
		case QQ.CMD_CLUSTER_MEMBER_INFO -> {
			int clusterId = p.getInt(0);
			ClusterCommandReplyPacket r = clusterReply(QQ.EVT_CLUSTER_MEMBER_INFO, clusterId);
			if (!data.clusters.containsKey(clusterId))
				r.replyCode = 1;
			else
				for (int qq : numbers((List<?>) p.args[1]))
					r.memberInfos.add(friendEntry(qq, 0));
			reply(c, p, r);
		}
		case QQ.CMD_CLUSTER_CARDS -> {
			int clusterId = p.getInt(0), start = Math.max(0, p.getInt(1));
			Cluster cl = data.clusters.get(clusterId);
			ClusterCommandReplyPacket r = clusterReply(QQ.EVT_CLUSTER_CARDS, clusterId);
			if (cl == null) {
				r.replyCode = 1;
			} else {
				List<Seat> carded = new ArrayList<>();
				for (Seat m : cl.members)
					if (!m.card.isEmpty())
						carded.add(m);
				int end = Math.min(carded.size(), start + CARDS_PER_PAGE);
				for (int i = start; i < end; i++) {
					CardStub s = new CardStub();
					s.qq = carded.get(i).qq;
					s.name = carded.get(i).card;
					r.cardStubs.add(s);
				}
				r.nextStart = end < carded.size() ? end : 0;
			}
			reply(c, p, r);
		}
		case QQ.CMD_CLUSTER_ONLINE -> {
			int clusterId = p.getInt(0);
			Cluster cl = data.clusters.get(clusterId);
			ClusterCommandReplyPacket r = clusterReply(QQ.EVT_CLUSTER_ONLINE, clusterId);
			if (cl == null) {
				r.replyCode = 1;
			} else {
				for (Seat m : cl.members) {
					Account a = data.accounts.get(m.qq);
					if (a != null && a.visibleStatus() != Data.OFFLINE)
						r.onlineMembers.add(m.qq);
				}
			}
			reply(c, p, r);
		}
		case QQ.CMD_CLUSTER_SEND_IM -> {
			Cluster cl = data.clusters.get(p.getInt(0));
			if (cl == null || !cl.hasMember(me.qq)) {
				reply(c, p, new InPacket(QQ.EVT_ACK)); // not a member: nothing delivered
				return;
			}
			reply(c, p, new InPacket(QQ.EVT_CLUSTER_SEND_IM_OK));
			List<ImMessage> messages = messages(p.args[1]);
			long now = System.currentTimeMillis();
			for (Seat m : cl.members) {
				Account to = data.accounts.get(m.qq);
				if (to == null || to.qq == me.qq)
					continue;
				ReceiveIMPacket im = new ReceiveIMPacket();
				im.eventType = QQ.EVT_CLUSTER_IM;
				im.header = header(me.qq, to.qq, 0x20);
				im.clusterId = cl.id;
				im.clusterIM = new ClusterIM();
				im.clusterIM.clusterId = cl.id;
				im.clusterIM.externalId = cl.externalId;
				im.clusterIM.sender = me.qq;
				im.clusterIM.sendTime = now;
				im.clusterIM.messages = messages;
				deliver(to, im);
			}
		}
		case QQ.CMD_ADD_FRIEND -> {
			int qq = p.getInt(0);
			Account other = data.accounts.get(qq);
			String message = p.args.length > 1 && p.args[1] != null ? (String) p.args[1] : "";
			if (other == null || qq == me.qq) {
				reply(c, p, new InPacket(QQ.EVT_ACK)); // nobody to add
			} else if (me.friends.containsKey(qq) || other.friends.containsKey(me.qq)) {
				me.friends.putIfAbsent(qq, 0);
				FriendAddedPacket r = new FriendAddedPacket();
				r.eventType = QQ.EVT_FRIEND_ADDED;
				r.friend = qq;
				reply(c, p, r);
			} else {
				requests.put(pair(me.qq, qq), message);
				reply(c, p, new InPacket(QQ.EVT_ADD_FRIEND_SENT));
				SystemNotificationPacket n = new SystemNotificationPacket();
				n.eventType = QQ.EVT_ADD_REQUEST;
				n.from = me.qq;
				n.message = message;
				deliver(other, n);
			}
		}
		case QQ.CMD_AUTH_RESPONSE -> {
			int toQQ = p.getInt(0), action = p.getInt(1);
			String message = p.args.length > 2 && p.args[2] != null ? (String) p.args[2] : "";
			reply(c, p, new InPacket(QQ.EVT_AUTH_RESPONSE_SENT));
			requests.remove(pair(toQQ, me.qq));
			Account to = data.accounts.get(toQQ);
			if (to == null || to.qq == me.qq)
				return;
			if (action == 0x30) {
				to.friends.putIfAbsent(me.qq, 0);
				FriendAddedPacket added = new FriendAddedPacket();
				added.eventType = QQ.EVT_FRIEND_ADDED;
				added.friend = me.qq;
				deliver(to, added);
			} else if (action == 0x31) {
				SystemNotificationPacket n = new SystemNotificationPacket();
				n.eventType = QQ.EVT_REQUEST_REJECTED;
				n.from = me.qq;
				n.message = message;
				deliver(to, n);
			}
		}
		case QQ.CMD_ADD_TO_LIST -> {
			me.friends.put(p.getInt(1), p.getInt(0));
			reply(c, p, new InPacket(QQ.EVT_ACK));
		}
		default -> reply(c, p, new InPacket(QQ.EVT_ACK));
		}
	}

	private static FriendRemark remark(int qq, String name) {
		FriendRemark r = new FriendRemark();
		r.qq = qq;
		r.name = name;
		return r;
	}

	private static ClusterCommandReplyPacket clusterReply(int eventType, int clusterId) {
		ClusterCommandReplyPacket r = new ClusterCommandReplyPacket();
		r.eventType = eventType;
		r.replyCode = 0;
		r.clusterId = clusterId;
		return r;
	}

	private static ReceiveIMHeader header(int sender, int receiver, int type) {
		ReceiveIMHeader h = new ReceiveIMHeader();
		h.sender = sender;
		h.receiver = receiver;
		h.type = type;
		return h;
	}

	private static ReceiveIMPacket im(int eventType, int sender, int receiver, int headerType, int imType,
			List<ImMessage> messages) {
		ReceiveIMPacket im = new ReceiveIMPacket();
		im.eventType = eventType;
		im.header = header(sender, receiver, headerType);
		im.normalHeader = new NormalIMHeader();
		im.normalHeader.sender = sender;
		im.normalHeader.type = imType;
		im.normalHeader.sendTime = System.currentTimeMillis();
		im.normalIM = new NormalIM();
		im.normalIM.messages = messages;
		return im;
	}

	private static List<ImMessage> messages(Object arg) {
		List<ImMessage> list = new ArrayList<>();
		if (arg != null)
			for (Object o : (List<?>) arg)
				list.add((ImMessage) o);
		return list;
	}

	private static List<Integer> numbers(List<?> list) {
		List<Integer> out = new ArrayList<>();
		for (Object o : list)
			out.add(((Number) o).intValue());
		return out;
	}

	// ---------------------------------------------------------------- HTTP (head pictures)

	/**
	 * GET .../getface?type=1&uin=N gives heads/N.png, type=4 gives heads/gN.png (a cluster's
	 * external id); the target may be an absolute URI (proxy style) or a plain path.
	 */
	private void serveHttp(Socket s, InputStream in) throws IOException {
		s.setSoTimeout(10000);
		String requestLine = readLine(in);
		if (requestLine == null)
			return;
		for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
			// headers are not needed
		}
		String[] parts = requestLine.split(" ");
		byte[] body = parts.length >= 2 && parts[0].equals("GET") ? headPicture(parts[1]) : null;
		OutputStream out = s.getOutputStream();
		String head = body != null
				? "HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n"
				: "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		if (body != null)
			out.write(body);
		out.flush();
	}

	private byte[] headPicture(String target) throws IOException {
		int scheme = target.indexOf("://");
		if (scheme >= 0) {
			int slash = target.indexOf('/', scheme + 3);
			target = slash < 0 ? "/" : target.substring(slash);
		}
		int q = target.indexOf('?');
		Map<String, String> params = new HashMap<>();
		if (q >= 0)
			for (String kv : target.substring(q + 1).split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					params.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		String type = params.get("type"), uin = params.get("uin");
		if (uin == null || !uin.matches("\\d{1,12}"))
			return null;
		String name = "1".equals(type) ? uin : "4".equals(type) ? "g" + uin : null;
		if (name == null)
			return null;
		Path file = headsDir.resolve(name + ".png");
		return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
	}

	/** A line of at most 8 KB without its CR LF; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0 && b != '\n') {
			if (line.size() > 8192)
				throw new IOException("line too long");
			line.write(b);
		}
		if (b < 0 && line.size() == 0)
			return null;
		String s = line.toString(StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}
}
