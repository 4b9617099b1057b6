package jcx.util;

import com.msn.MSNMessenger;
import com.msn.SwitchboardSession;
import com.msn.entity.MsnFriend;
import com.msn.ftp.VolatileDownloader;
import com.msn.ftp.VolatileTransferServer;
import com.msn.msg.MimeMessage;

import java.io.IOException;

public class msn implements com.msn.event.MsnListener
{
	String Account="account@messenger.example";
	String pwd="<msn-password>";
	String server="";
	int port = 1863;
	static java.util.Hashtable MSNS = new java.util.Hashtable();
	static int timeout = 120;
	MSNMessenger messenger = null;
	boolean isOnline = false;
	Thread t = null;
	static String default_icq_pwd = "<icq-password>";
	static String default_icq_account = getDefaultAccount_icq();
	static String default_pwd = "<msn-password>";
	static String default_account = getDefaultAccount();
	static Object icq_plugin = null;

	public static boolean message( String to, String contents) throws IOException {
		if(	to ==null || contents == null || to.length()==0 || contents.length()==0 ) return true;
		msn msn = (msn) MSNS.get(default_account);
		if(msn==null) msn = new msn(default_account, default_pwd);
		if(! msn.isOnline) {
			throw new IOException("MSN online fail,maybe account,password error or network not available!");
		}
		else	return msn.sendmsg(to, contents);
	}
	public static void main (String args[]) throws Exception {
		message("10000001","test" + new java.util.Date());
	}
	public msn() { init(); }
	public msn(String a, String p) { Account = a; pwd = p; init();}
	// need implement interface methods

	public void notifyUnreadMail( java.util.Properties properties,int i) {}
	private void init() {
		System.err.println( "try Login msn!");
		messenger = new MSNMessenger(Account, pwd);
		messenger.setInitialStatus("NLN");
		messenger.addMsnListener(this);

		t = Thread.currentThread();
		messenger.login();

		// the login callbacks interrupt this wait
		try {
			Thread.sleep( timeout * 1000);
		}catch( java.lang.InterruptedException e) {
			System.err.println( "Login msg arrive!");

			if(isOnline) MSNS.put( Account, this);
		}
	}
	public String getMyStatus() {
		return messenger.getMyStatus();
	}
	public boolean sendmsg( String to, String contents) throws IOException{
		MimeMessage msg=new MimeMessage(contents);
		boolean bs = messenger.sendMessage(to,msg);
		System.err.println( "------ Send MSN Message ="+bs);
		return bs;
	}
	public void whoJoinSession(SwitchboardSession session, MsnFriend user) {
		// new people join in chat mode
	}

	public void whoPartSession(SwitchboardSession session, MsnFriend user) {
		// somebody left chat mode
	}

	public void userOnline(MsnFriend user) {
		// somebody now is online
	}

	public void userOffline(String address) {
		// somebody offline
	}

	public void loginComplete(MsnFriend myself) {
		// login success
		System.err.println("Login complete!");
	}

	public void loginError(String errorInfo) {
		// login error
		System.err.println( "Login Error "+errorInfo+" !");
		isOnline = false;
		t.interrupt();
	}

	public void switchboardSessionStarted(SwitchboardSession session) {
		// start a new chat mode, need to take care of
	}

	public void switchboardSessionEnded(SwitchboardSession session) {}
	public void switchboardSessionAbandon(SwitchboardSession session, String emailAddress) {
		// abandon a chat mode, need take care of
	}

	public void whoRemovedMe(MsnFriend myself) {
		// somebody have removed me from his friend list
	}

	public void whoAddedMe(MsnFriend myself) {
		// somebody added me
	}

	public void instantMessageReceived(SwitchboardSession session, MsnFriend inviter,MimeMessage message) {
		// yes! you received a instant message
	}

	public void fileReceiveStarted(VolatileDownloader vol) {
		// you received a file
	}

	public void fileReceiveError(VolatileDownloader vol, Throwable t) {
		//system error when file transfer
	}

	public void fileSendStarted(VolatileTransferServer vol) {
		// start to send file
	}

	public void fileSendEnded(VolatileTransferServer vol) {
		// finished send file
	}

	public void fileSendError(VolatileTransferServer vol, Throwable t) {
		// error when sending file
	}

	public void progressTyping(SwitchboardSession session, MsnFriend user,String contents) {
	}

	public void fileSendRejected(SwitchboardSession session, int announceId,String message) {
		// another user rejected the file you sent
	}

	public void fileSendAccepted(SwitchboardSession session, int announceId) {
		// yes ! your friend accept your idea
	}

	public void filePosted(SwitchboardSession session, int announceId, String fullname,int cookiekey) {
	}

	public void logoutNotify() {
		// you are being warn, maybe but other people out,he will caution you
	}

	public void addFailed(int errorType) {
		// add friend failed
	}

	public void listAdd(MsnFriend complete) {
	}

	public void renameNotify(MsnFriend complete) {
	}

	public void listOnline(MsnFriend complete) {
	}

	public void allListUpdated() {
		// everything is ready,may do some action now
		isOnline = true;
		t.interrupt();
	}

	public void buddyListModified() {
	}

	public void close() throws IOException {
		// system shutdown
	}

	static String getDefaultAccount_icq() {
		String stmp="100000000";

		java.io.File _jvmPropFile = new java.io.File("config/main.cfg");
		if ( _jvmPropFile.exists() ) {
			try {
				// read java properties from file
				java.io.FileInputStream jvmPropFis = new java.io.FileInputStream(_jvmPropFile);
				java.util.Properties jvmProperties = new  java.util.Properties();
				jvmProperties.load(jvmPropFis); // read parameters
				jvmPropFis.close(); // close file stream
				stmp = jvmProperties.getProperty("icq.user", "100000000");
				default_icq_pwd = jvmProperties.getProperty("icq.pass", "<icq-password>");
			} catch(Exception e) {	}
		}
		return stmp;
	}

	static String getDefaultAccount() {
		String stmp="account@messenger.example";

		java.io.File _jvmPropFile = new java.io.File("config/main.cfg");
		if ( _jvmPropFile.exists() ) {
			try {
				// read java properties from file
				java.io.FileInputStream jvmPropFis = new java.io.FileInputStream(_jvmPropFile);
				java.util.Properties jvmProperties = new  java.util.Properties();
				jvmProperties.load(jvmPropFis); // read parameters
				jvmPropFis.close(); // close file stream
				stmp = jvmProperties.getProperty("msn.user", "account@messenger.example");
				default_pwd = jvmProperties.getProperty("msn.pass", "<msn-password>");
			} catch(Exception e) {	}
		}
		return stmp;
	}
}
