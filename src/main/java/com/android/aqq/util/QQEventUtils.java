package com.android.aqq.util;

import edu.tsinghua.lumaqq.qq.packets.in.ReceiveIMPacket;

/**
 * Texts shown to the user for client events that the service reports as toasts.
 */
public class QQEventUtils {
	public static String getQQEventDesc(int type, Object source) {
		switch (type) {
		case 4096:
		case 4097:
		case 4098:
		case 4099:
			return "网络连接中断，5秒后重新登录。";
		case 16385:
			if (source instanceof ReceiveIMPacket && ((ReceiveIMPacket) source).sysMessage != null)
				return ((ReceiveIMPacket) source).sysMessage;
			return "收到系统消息";
		default:
			return "";
		}
	}
}
