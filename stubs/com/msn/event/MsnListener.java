/*
 * Stand-in for the MSN Messenger client library, which no registry serves; the MSN service no
 * longer exists, so messages are delivered locally (see MSNMessenger).
 */
package com.msn.event;

import com.msn.entity.MsnFriend;

/**
 * The callbacks that MSNMessenger's login calls.
 */
public interface MsnListener
{
	void loginComplete(MsnFriend myself);

	void loginError(String errorInfo);

	void allListUpdated();
}
