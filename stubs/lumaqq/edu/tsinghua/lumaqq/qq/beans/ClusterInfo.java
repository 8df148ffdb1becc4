/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.beans;

/** A cluster's data; status 3 marks complete info. */
public class ClusterInfo implements java.io.Serializable {
	public int clusterId;
	public int externalId;
	public byte type = 1;
	public int creator;
	public byte authType;
	public int category;
	public int oldCategory;
	public int versionId;
	public String name = "";
	public String description = "";
	public String notice = "";
	public String unknownId = "";
	public int status;
}
