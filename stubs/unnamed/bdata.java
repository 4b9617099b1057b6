/*
 * Stand-in for the access check behind talk.getTalk(limit, name), which no registry serves.
 * limit is a comma-separated list of the pool names a caller may reach.
 */
package unnamed;

import java.util.StringTokenizer;

import jcx.db.talk;

public class bdata
{
	/**
	 * The talk registered by talk.putTalk under name when limit is empty or lists name, else null.
	 */
	public static talk getTalk(String limit, String name)
	{
		boolean allowed = limit == null || limit.trim().length() == 0;
		for (StringTokenizer st = new StringTokenizer(allowed ? "" : limit, ","); st.hasMoreTokens();)
		{
			if (st.nextToken().trim().equals(name)) allowed = true;
		}
		return allowed ? talk.getTalk(name) : null;
	}
}
