// Stand-in for one of the cluster's chart servers, which can't be had here.
// It only answers the member list that ctClusterMonitor asks for:
//   java stubs/ClusterServer.java PORT MEMBER...
// listens on loopback at PORT (the comm port); each MEMBER is ip:mainPort,commPort
// or ip:port. To the line @_CLUSTERLIST^^ it answers CLUSTERLIST^^MEMBER^^...^^
// and closes the connection. One process is one server of the cluster.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ClusterServer {

	public static void main(String[] args) throws IOException {
		StringBuffer reply = new StringBuffer("CLUSTERLIST^^");
		for (int i = 1; i < args.length; i++)
			reply.append(args[i]).append("^^");
		reply.append("\r\n");
		ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50,
			InetAddress.getByName("127.0.0.1"));
		System.out.println("Cluster server on 127.0.0.1:" + args[0] + " answers " + reply.toString().trim());
		while (true) {
			Socket client = listener.accept();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO8859_1"));
				String line = in.readLine();
				if (line != null && line.trim().equals("@_CLUSTERLIST^^")) {
					OutputStream out = client.getOutputStream();
					out.write(reply.toString().getBytes("ISO8859_1"));
					out.flush();
				}
			} catch (IOException e) {
				System.err.println("Cluster server: " + e);
			} finally {
				client.close();
			}
		}//end while
	}//end main

}//end class ClusterServer
