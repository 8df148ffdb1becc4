/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.beans;

/** The account that a QQClient logs in; the client marks it logged in when the server accepts it. */
public class QQUser implements java.io.Serializable {
	private final int qq;
	private final String password;
	private byte loginMode;
	private byte status;
	private byte status2;
	private boolean udp;
	private volatile boolean loggedIn;
	private ContactInfo contactInfo;

	public QQUser(int qq, String password) {
		this.qq = qq;
		this.password = password;
	}

	public int getQQ() { return qq; }
	public String getPassword() { return password; }
	public byte getLoginMode() { return loginMode; }
	public void setLoginMode(byte loginMode) { this.loginMode = loginMode; }
	public byte getStatus() { return status; }
	public void setStatus(byte status) { this.status = status; }
	public byte getStatus2() { return status2; }
	public void setStatus2(byte status2) { this.status2 = status2; }
	public boolean isUdp() { return udp; }
	public void setUdp(boolean udp) { this.udp = udp; }
	public boolean isLoggedIn() { return loggedIn; }
	public void setLoggedIn(boolean loggedIn) { this.loggedIn = loggedIn; }
	public ContactInfo getContactInfo() { return contactInfo; }
	public void setContactInfo(ContactInfo contactInfo) { this.contactInfo = contactInfo; }
}
