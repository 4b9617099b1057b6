/*
 * Stand-in for the MSN Messenger client library, which no registry serves; the MSN service no
 * longer exists, so messages are delivered locally (see MSNMessenger).
 */
package com.msn;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import com.msn.entity.MsnFriend;
import com.msn.event.MsnListener;
import com.msn.msg.MimeMessage;

/**
 * login() answers on another thread: loginError when the password is empty, else loginComplete
 * then allListUpdated. sendMessage appends "recipient TAB text" to msn_outbox.txt in the working
 * folder.
 */
public class MSNMessenger
{
	private String account;
	private String password;
	private String initialStatus = "NLN";
	private Vector listeners = new Vector();
	private boolean loggedIn = false;

	public MSNMessenger(String account, String password)
	{
		this.account = account;
		this.password = password;
	}

	public void setInitialStatus(String status)
	{
		initialStatus = status;
	}

	public void addMsnListener(MsnListener listener)
	{
		listeners.addElement(listener);
	}

	public void login()
	{
		new Thread()
		{
			public void run()
			{
				for (int i = 0; i < listeners.size(); i++)
				{
					MsnListener listener = (MsnListener) listeners.elementAt(i);
					if (password == null || password.length() == 0)
					{
						listener.loginError("password required");
						continue;
					}
					loggedIn = true;
					listener.loginComplete(new MsnFriend(account));
					listener.allListUpdated();
				}
			}
		}.start();
	}

	public String getMyStatus()
	{
		return loggedIn ? initialStatus : "FLN";
	}

	public synchronized boolean sendMessage(String to, MimeMessage message) throws IOException
	{
		if (!loggedIn) return false;
		FileOutputStream out = new FileOutputStream("msn_outbox.txt", true);
		try
		{
			out.write((to + "\t" + message.getMessage() + "\n").getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
		return true;
	}
}
