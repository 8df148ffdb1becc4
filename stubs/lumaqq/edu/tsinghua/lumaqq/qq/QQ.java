/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq;

/**
 * The command codes of requests and the event codes of what comes back, shared by QQClient and
 * the QQ server stand-in. Login steps use 34, 48 and 221, which the app treats as login timeouts.
 */
public interface QQ {
	int CMD_LOGIN = 34;
	int CMD_LOGIN_GET_LIST = 48;
	int CMD_LOGIN_REQUEST = 221;
	int CMD_LOGOUT = 1;
	int CMD_KEEP_ALIVE = 2;
	int CMD_CHANGE_STATUS = 3;
	int CMD_GET_INFO = 4;
	int CMD_GROUP_NAMES = 5;
	int CMD_FRIEND_LIST = 6;
	int CMD_GET_REMARKS = 7;
	int CMD_GET_REMARK = 8;
	int CMD_UPLOAD_REMARK = 9;
	int CMD_GET_SIGNATURE = 10;
	int CMD_MODIFY_SIGNATURE = 11;
	int CMD_DELETE_SIGNATURE = 12;
	int CMD_GET_ONLINE = 13;
	int CMD_ADD_FRIEND = 14;
	int CMD_ADD_TO_LIST = 15;
	int CMD_AUTH_RESPONSE = 16;
	int CMD_SEND_IM = 17;
	int CMD_CLUSTER_INFO = 18;
	int CMD_CLUSTER_MEMBER_INFO = 19;
	int CMD_CLUSTER_CARDS = 20;
	int CMD_CLUSTER_ONLINE = 21;
	int CMD_CLUSTER_SEND_IM = 22;
	int CMD_CLUSTER_TEMP_SESSION = 23;
	int CMD_SEND_TEMP_IM = 24;

	int EVT_NETWORK_ERROR = 4096;
	int EVT_CLUSTER_INFO = 29;
	int EVT_CLUSTER_MEMBER_INFO = 31;
	int EVT_CLUSTER_CARDS = 27;
	int EVT_CLUSTER_ONLINE = 33;
	int EVT_CLUSTER_SEND_IM_OK = 32;
	int EVT_TEMP_SESSION = 64;
	int EVT_GROUP_NAMES = 12302;
	int EVT_FRIEND_LIST = 12304;
	int EVT_REMARK = 12306;
	int EVT_REMARKS = 12307;
	int EVT_AUTH_RESPONSE_SENT = 12294;
	int EVT_ONLINE_LIST = 12290;
	int EVT_FRIEND_ADDED = 12291;
	int EVT_ADD_FRIEND_SENT = 12292;
	int EVT_ACK = 12293;
	int EVT_SIGNATURE_CHANGED = 12312;
	int EVT_CLUSTER_IM = 16384;
	int EVT_IM = 16388;
	int EVT_IM_SENT = 16389;
	int EVT_FRIEND_STATUS = 16396;
	int EVT_STRANGER_IM = 16398;
	int EVT_LOGIN_REFUSED = 20480;
	int EVT_LOGIN_VERIFY_CODE = 20483;
	int EVT_LOGIN_OK = 20484;
	int EVT_LOGIN_LIST = 20641;
	int EVT_KICKED = 28677;
	int EVT_REQUEST_REJECTED = 28678;
	int EVT_ADD_REQUEST = 28679;
	int EVT_TIMEOUT = 28681;
	int EVT_SIGNATURES = 32777;
	int EVT_KEEP_ALIVE_FAILED = 32778;
	int EVT_KEEP_ALIVE_OK = 32779;
	int EVT_SIGNATURE_DELETED = 32771;
	int EVT_SIGNATURE_SET = 32784;
	int EVT_STATUS_CHANGED = 32791;
	int EVT_BUDDY_INFO = 32794;

	/** The port of the login server in UDP mode, which the stand-in carries over TCP too. */
	int UDP_PORT = 8000;
}
