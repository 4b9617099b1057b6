/*
 * Plain stand-in for the eCom signature web service client, which no registry serves.
 * talk.execFromPool(app, section, sql[]) loads it by name for "eCom:sign:" batches.
 * It contacts nothing: a non-empty signature passes.
 */
package ecom.sec;

public class mwServerHTTP
{
	private String account = "";
	private String errorMsg = "";

	public int VerifySign(String url, String sign, String account, String data)
	{
		this.account = account;
		if (sign != null && sign.length() != 0) return 0;
		errorMsg = "empty sign";
		return 1;
	}

	public String getErrorMsg()
	{
		return errorMsg;
	}

	public String getAccount()
	{
		return account;
	}
}
