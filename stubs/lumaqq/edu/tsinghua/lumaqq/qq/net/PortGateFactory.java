/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.net;

/** Hands the client its connections; the stand-in always uses one plain TCP socket. */
public class PortGateFactory {
}
