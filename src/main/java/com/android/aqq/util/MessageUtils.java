/*
 * Serialises a chat's messages to XML in a per-account buddy or group folder, created if absent,
 * and returns the file path, or null when writing fails.
 */
package com.android.aqq.util;

import com.android.aqq.bean.ChatState;
import com.android.aqq.bean.QQMessage;

import java.io.File;
import java.util.List;

public class MessageUtils
{
	private static final String MESSAGES_PATH = "/sdcard/.aQQData/messages";
	
	public static String exportMessages(int fromQQ, int toQQ, List<QQMessage> messages, int type)
	{
		MessageXmlWriter writer = new MessageXmlWriter(true);
		int count = messages.size();
		// Walks from the last index down to 0, so the XML holds the list in reverse order.
		for(int i = (count-1); i>=0; i--)
		{
			writer.append(messages.get(i));
		}
		
		String path;
		// BUDDY_CHAT writes under "buddy". Any other type writes under "group".
		if(type==ChatState.BUDDY_CHAT)
		{
			String dir = MESSAGES_PATH + "/" + fromQQ + "/" + "buddy";
			File d = new File(dir);
			if(!d.isDirectory())
			{
				d.mkdirs();
			}
			// For example, fromQQ 100 and toQQ 200 give
			// /sdcard/.aQQData/messages/100/buddy/200.xml.
			path = dir + "/" + toQQ + ".xml";
		}
		else
		{
			String dir = MESSAGES_PATH + "/" + fromQQ + "/" + "group";
			File d = new File(dir);
			if(!d.isDirectory())
			{
				d.mkdirs();
			}
			path = dir + "/" + toQQ + ".xml";
		}
		
		boolean result = FileUtils.writeFile(path, writer.toString());
		if(result)
		{
			return path;
		}
		else
		{
			return null;
		}
	}
	
}
