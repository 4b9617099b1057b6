/*
 * Stand-in for the MSN Messenger client library, which no registry serves; the MSN service no
 * longer exists, so messages are delivered locally (see MSNMessenger).
 */
package com.msn.ftp;

public class VolatileTransferServer
{
}
