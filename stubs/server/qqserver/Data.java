/*
 * Part of the QQ server stand-in (see QQServerStub): the accounts and clusters of its data
 * file (format described at the top of qq-data.txt) and the state that clients change.
 */
package qqserver;

import edu.tsinghua.lumaqq.qq.beans.ContactInfo;
import edu.tsinghua.lumaqq.qq.beans.QQFriend;
import edu.tsinghua.lumaqq.qq.packets.InPacket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the accounts and clusters read from the data file, along with the session state the server
 * changes as clients act. load reads the file line by line: an account or cluster line opens a
 * record, the key lines after it fill that record, and blank or #-led lines are skipped. An
 * unknown key, a bad number or a key before any opening line ends the load with an IOException
 * giving the file, line number and line.
 */
final class Data {
	static final byte ONLINE = 10, OFFLINE = 20, HIDDEN = 40;

	static final class Account {
		final int qq;
		String password = "", nick = "", signature = "";
		int head, age, userFlag;
		byte gender;
		boolean verify;
		final Map<String, String> contact = new LinkedHashMap<>();
		/** Named friend groups, seq -> name (seq 0 is never here). */
		final TreeMap<Integer, String> groups = new TreeMap<>();
		/** Friend list in order: friend qq -> group seq. */
		final LinkedHashMap<Integer, Integer> friends = new LinkedHashMap<>();
		/** Remark names by friend qq. */
		final TreeMap<Integer, String> remarks = new TreeMap<>();

		/** The connection of the online session, null when offline. */
		Conn conn;
		byte status = OFFLINE;
		/** Deliveries waiting for the account to log in. */
		final List<InPacket> queued = new ArrayList<>();
		/** The code shown in the last verify picture sent for this account. */
		String verifyCode;

		Account(int qq) {
			this.qq = qq;
		}

		boolean online() {
			return conn != null;
		}

		/** The status others see: hidden shows as offline. */
		byte visibleStatus() {
			return conn == null || status == HIDDEN ? OFFLINE : status;
		}

		ContactInfo contactInfo() {
			ContactInfo c = new ContactInfo();
			c.qq = qq;
			c.nick = nick;
			c.head = head;
			c.age = age;
			c.gender = gender;
			c.birthday = contact.getOrDefault("birthday", "");
			c.mobile = contact.getOrDefault("mobile", "");
			c.telephone = contact.getOrDefault("telephone", "");
			c.address = contact.getOrDefault("address", "");
			c.email = contact.getOrDefault("email", "");
			c.zipcode = contact.getOrDefault("zipcode", "");
			c.introduction = contact.getOrDefault("introduction", "");
			c.country = contact.getOrDefault("country", "");
			c.province = contact.getOrDefault("province", "");
			c.city = contact.getOrDefault("city", "");
			return c;
		}

		QQFriend asFriend(int group) {
			QQFriend f = new QQFriend();
			f.qqNum = qq;
			f.nick = nick;
			f.head = head;
			f.age = age;
			f.gender = gender;
			f.userFlag = userFlag;
			f.group = group;
			return f;
		}
	}

	/** A cluster member with its role, organization and card name. */
	static final class Seat {
		int qq, organization;
		byte role;
		String card = "";
	}

	static final class Cluster {
		final int id;
		int externalId, creator;
		String name = "", notice = "", description = "";
		final List<Seat> members = new ArrayList<>();

		Cluster(int id) {
			this.id = id;
		}

		boolean hasMember(int qq) {
			for (Seat m : members)
				if (m.qq == qq)
					return true;
			return false;
		}
	}

	static final String[] CONTACT_FIELDS = { "mobile", "telephone", "address", "email", "zipcode",
			"introduction", "country", "province", "city", "birthday" };

	final Map<Integer, Account> accounts = new TreeMap<>();
	final Map<Integer, Cluster> clusters = new TreeMap<>();

	static Data load(Path file) throws IOException {
		Data d = new Data();
		Account a = null;
		Cluster c = null;
		int n = 0;
		for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			n++;
			String line = raw.strip();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			int sp = line.indexOf(' ');
			String key = sp < 0 ? line : line.substring(0, sp);
			String value = sp < 0 ? "" : line.substring(sp + 1).strip();
			String[] w = value.split("\\s+", 4);
			try {
				if (key.equals("account")) {
					a = new Account(Integer.parseInt(value));
					c = null;
					d.accounts.put(a.qq, a);
				} else if (key.equals("cluster")) {
					c = new Cluster(Integer.parseInt(value));
					a = null;
					d.clusters.put(c.id, c);
				} else if (a != null) {
					switch (key) {
					case "password": a.password = value; break;
					case "nick": a.nick = value; break;
					case "head": a.head = Integer.parseInt(value); break;
					case "age": a.age = Integer.parseInt(value); break;
					case "gender": a.gender = Byte.parseByte(value); break;
					case "userflag": a.userFlag = Integer.parseInt(value); break;
					case "verify": a.verify = true; break;
					case "signature": a.signature = value; break;
					case "group": a.groups.put(Integer.parseInt(w[0]), rest(value)); break;
					case "friend": a.friends.put(Integer.parseInt(w[0]), Integer.parseInt(w[1])); break;
					case "remark": a.remarks.put(Integer.parseInt(w[0]), rest(value)); break;
					default:
						if (!List.of(CONTACT_FIELDS).contains(key))
							throw new IllegalArgumentException("unknown key " + key);
						a.contact.put(key, value);
					}
				} else if (c != null) {
					switch (key) {
					case "external": c.externalId = Integer.parseInt(value); break;
					case "name": c.name = value; break;
					case "notice": c.notice = value; break;
					case "description": c.description = value; break;
					case "creator": c.creator = Integer.parseInt(value); break;
					case "member":
						Seat m = new Seat();
						m.qq = Integer.parseInt(w[0]);
						m.role = Byte.parseByte(w[1]);
						m.organization = Integer.parseInt(w[2]);
						m.card = w.length > 3 ? w[3] : "";
						c.members.add(m);
						break;
					default:
						throw new IllegalArgumentException("unknown key " + key);
					}
				} else {
					throw new IllegalArgumentException("no account or cluster line before this one");
				}
			} catch (RuntimeException e) {
				throw new IOException(file + ":" + n + ": bad line \"" + line + "\": " + e.getMessage(), e);
			}
		}
		return d;
	}

	/** The text after the first word. */
	private static String rest(String value) {
		int sp = value.indexOf(' ');
		if (sp < 0)
			throw new IllegalArgumentException("a name is missing");
		return value.substring(sp + 1).strip();
	}
}
