import java.net.Socket;

// Opens a socket on its own thread, so that the caller can
// give up on a host which does not answer in time.
public class GetSocketThread extends Thread {

	private String host;
	private int port;
	private Socket sock = null;

	public GetSocketThread(String host, int port) {
		this.host = host;
		this.port = port;
	}//end constructor

	public void run() {
		try {
			sock = new Socket(host, port);
		} catch (Exception e) {
			// sock stays null: the caller takes that as no answer
		}
	}//end run

	// The socket, or null while none is made or when the connect failed
	public Socket getSocket() {
		return sock;
	}//end getSocket

}//end class GetSocketThread
