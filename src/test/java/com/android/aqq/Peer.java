package com.android.aqq;

import edu.tsinghua.lumaqq.qq.QQClient;
import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.events.IQQListener;
import edu.tsinghua.lumaqq.qq.events.QQEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A second QQ user on the same server stand-in, logged in with the client library. */
class Peer implements IQQListener {
	final QQClient client = new QQClient();
	final List<QQEvent> events = new CopyOnWriteArrayList<QQEvent>();

	Peer(QQNetwork net, int qq, String password) throws Exception {
		QQUser user = new QQUser(qq, password);
		user.setStatus((byte) 10);
		client.setUser(user);
		client.setLoginServer("127.0.0.1");
		client.setTcpLoginPort(net.server.getPort());
		client.addQQListener(this);
		client.login();
		await(20484);
	}

	public void qqEvent(QQEvent e) {
		events.add(e);
	}

	/** The first event of the type received so far, or null. */
	QQEvent find(int type) {
		for (QQEvent e : events) {
			if (e.type == type)
				return e;
		}
		return null;
	}

	QQEvent await(int type) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (find(type) == null) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("peer got no event " + type);
			Thread.sleep(20);
		}
		return find(type);
	}

	void logout() {
		client.logout();
		client.release();
	}
}
