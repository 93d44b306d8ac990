import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.Socket;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Servlet to tell clients the IP and ports to contact a
// PopChartServer specified by the clusterAddress variable

public class ctClusterMonitor extends HttpServlet {

  static final String mt_TEXT = "text/html";
  static final String mt_GIF  = "image/gif";
  static final String mt_SVG  = "image/svg-xml";
  static final String mt_WBMP = "image/vnd.wap.wbmp";
  static final String mt_PNG  = "image/png";
  static final String mt_FLASH = "application/x-shockwave-flash";
  // contentType's we understand.
  static final String OutputEncoding = "ISO8859_1";
  
  static final String InputEncoding  = "ISO8859_1";
  
  
  static final String defaultHost = "127.0.0.1";
  static final int defaultPort = 2002;
  // Location of cluster server --- comma seperated list of IP:port
  // This may be set by the ClusterAddress init parameter
  static String clusterAddress = "127.0.0.1:2002";
  static String[] OriginalHosts = null;
  static int[] OriginalCommports;
  static boolean ClusterFound = false;
  static boolean ClusterNameSet = false;
  static boolean hasClusterInfo = false;
  static ClusterElement ClusterList = null;
  static long lastTime = 0;
  static long recheckTime = 10000; // recheck cluster every 10 sec


  /**
   * Servlet Initialization method
   */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ClusterNameSet = false;
		tryToConnect();
	}//end init

	private synchronized void tryToConnect() {
	  ClusterElement tryCluster = null;
      if(!ClusterNameSet){
        String nameParam = getInitParameter("ClusterAddress");
        if(nameParam != null) {
          System.out.println("ClusterAddress InitParameter " + nameParam);          
          clusterAddress = nameParam;
          ClusterNameSet = true;
        }
      }//end if(!ClusterNameSet)
	  OriginalHosts = getClusterIPs(clusterAddress);
	  OriginalCommports = getClusterCommPorts(clusterAddress);
	  for(int i = 0; i < OriginalHosts.length; i++) {
		tryCluster = findClusterAtIPandPort(OriginalHosts[i], OriginalCommports[i]);
		if(tryCluster != null) {
		  ClusterList = tryCluster;
		  lastTime = System.currentTimeMillis();
		  break;
        }
      }//end for
  } //end tryToConnect

	private ClusterElement findClusterAtIPandPort(String thisHost, int thisPort) {
	  ClusterElement tryCluster = null;
	  Socket theSocket = null;
	  try {
        theSocket = getSocket(thisHost, thisPort, 1000);
      	FilterOutputStream sendOut = new BufferedOutputStream(theSocket.getOutputStream());
      	OutputStreamWriter theWriter = new OutputStreamWriter(sendOut, OutputEncoding);
      	BufferedReader theReader = new BufferedReader(new InputStreamReader(theSocket.getInputStream(), 
      		                                             InputEncoding));
      	theWriter.write("@_CLUSTERLIST^^\r\n");
      	theWriter.flush();
      	String theInput = theReader.readLine().trim();
      	if (theInput.indexOf("CLUSTERLIST") != -1) {
      		tryCluster = addServer(theInput);
      	}
      	theReader.close();
      	sendOut.close();
      	theSocket.close();
      } catch (Exception clExc) {
      	System.err.println("This servlet could not connect with a PopChartServer " + 
      		"cluster at "+ clusterAddress);
      	try { if (theSocket != null) theSocket.close(); } catch (IOException e) {}
      }
      return tryCluster;
	}//end findClusterAtIPandPort

    // Convert a String of the form "123.234.12.1:2001,123.234.12.1:2002,..."
    // into an array of the IPs
    protected String[] getClusterIPs(String st) {
        int nServers = howManyEntriesInString(st);
        String[] ips = new String[nServers];
        int start = 0;
        for(int i = 0; i < nServers; i++) {
          int midPos = st.indexOf(':',start);
          ips[i] = st.substring(start,midPos).trim();
          start = st.indexOf(',',midPos+1);
          if(start == -1)
            break;
          start++;
        } // End for
        return ips;
    } // end getClusterIPs

    protected int[] getClusterCommPorts(String st) {
        int nServers = howManyEntriesInString(st);
        int[] ports = new int[nServers];
        int start = 0, end = 0;
        for(int i = 0; i < nServers; i++) {
          int midPos = st.indexOf(':',start);
          end = st.indexOf(',', midPos);
          if(end == -1) {
            ports[i] = Integer.parseInt(st.substring(midPos+1));
            break;
          }
          ports[i] = Integer.parseInt(st.substring(midPos+1, end));
          start = end+1;
        }//end for
        return ports;
    }//end getClusterCommPorts

    // Count how many entries are in a String of the form a:b,a:b,a:b ...
    protected int howManyEntriesInString(String st) {
        int i = 0;
        for(int start = st.indexOf(':'); start != -1; start = st.indexOf(':',start+1), i++);
        return i;
    } // End of howManyEntriesInString


	/**
	 * Parses a CLUSTERLIST reply into a linked list of PopChartServers
	 * @param theInput String with the PopChartServer IP and port
	 * numbers
	 * @return the head of the list of ClusterElements
	 */
	 
	public ClusterElement addServer(String theInput) {
		int mapStart = theInput.indexOf("^^");
		int start = mapStart+2;
		int end  = theInput.indexOf("^^", start);
		ClusterElement theNew = null;
		ClusterElement theHead = null;
		ClusterElement theTail = null;
		while(end != -1){
			String ipAndPorts = theInput.substring(start, end).trim();
			theNew = new ClusterElement(ipAndPorts);
			if (theNew != null) {
				if (theHead == null)
				  theHead = theNew;
				else
				  theTail.next = theNew;
				theTail = theNew;
			}//end if theNew != null
			start = end+2;
			end = theInput.indexOf("^^", start);
		} // end while end != -1
		return theHead;
	} // end addServer
	
	public void removeServer(String theInput) {
		int start = theInput.indexOf("^^");
		theInput = theInput.substring(start+2).trim();
		ClusterElement theNewServer = new ClusterElement(theInput);
		if (removeElement(theNewServer))
		  if (ClusterList == null)
		    tryToConnect();
	}//end removeServer
	
	protected synchronized boolean removeElement(ClusterElement newElt) {
		if (ClusterList == null)
		  return false;
		ClusterElement next = ClusterList;
		ClusterElement last = ClusterList;
		while(next != null) {
		  if (next.commPort == newElt.commPort && next.ipNumber == newElt.ipNumber) {
		    if (next == ClusterList)
		      ClusterList = next.next;
		    else
		      last.next = next.next;
		   
		    return true;
		  }
		  last = next;
		  next = next.next;
		}//end while next != null
		return false;
    }

	public void returnError(HttpServletResponse res) 
	throws ServletException, IOException { 
    	res.setContentType(mt_TEXT);
    	BufferedOutputStream bsout = new BufferedOutputStream(res.getOutputStream());
    	String ERR_MSG = "<p><hr><b>Error:</b>&nbsp;&nbsp;Server " 
    	+ "does not appear to be running at <b>" 
    	+ clusterAddress + "</b></p>" ;
    	byte[] omsg = ERR_MSG.getBytes(OutputEncoding);
    	bsout.write(omsg);
    	bsout.flush();
    	bsout.close();
		ClusterNameSet = false;
    }//end returnError

    private synchronized void reCheckCluster() {
	  ClusterElement theNew = null;
	  if (System.currentTimeMillis() < (lastTime + recheckTime))
	    return;
	  ClusterElement next = ClusterList;
	  while (next != null) {
	    		theNew = findClusterAtIPandPort(next.ip, next.commPort);
	    		if(theNew != null) {
	    		  ClusterList = theNew;
	    		  lastTime = System.currentTimeMillis();
	    		  break;
	    		}
	    		ClusterList = ClusterList.next;
				next = ClusterList;
      }//end while next != null
    }//end reCheckCluster

	/**
	 * Handle GET request
	 */
    public void doGet (HttpServletRequest req, HttpServletResponse res) 
	throws ServletException, IOException {
		int theCount = 0;
		boolean doRand = true;
		String theReply = "127.0.0.1:2001,127.0.0.1:2002";
    String theQuery = req.getQueryString();

		if (ClusterList == null)
		{
		  tryToConnect();
		} else if (System.currentTimeMillis() > (lastTime + recheckTime)) {
		  reCheckCluster(); // check for each IP;
		} //end if(ClusterList == null) else
		
		if (theQuery != null) {
		  if (theQuery.indexOf("fulllist") != -1) {
		    StringBuffer theAnswer = new StringBuffer(512);
		    theAnswer.append("FullList<br>");
		    ClusterElement next = ClusterList;
		    while (next != null) {
		      theAnswer.append(next.ipAndPorts).append("<br>");
		      next = next.next;
		    }//end while next != null
		    theReply = theAnswer.toString();
		    doRand = false;
		  }//end if theQuery.indeOf != -1
		  else if (theQuery.indexOf("noresponse^^") != -1) {
			removeServer(theQuery);
		  }//end else if theQuery.indexOf != -1
		}//end if theQuery != null

		if (doRand) {
		  ClusterElement theList = ClusterList;
		  ClusterElement next = theList;
		  while (next != null) {
		    theCount+=1;
		    next = next.next;
		  }//end while next != null
		  if (theCount != 0) {
		    ClusterElement theElement = theList;
			int count = (int)(Math.random() * theCount) + 1;
			while (count != 1 && theElement != null) {
			  theElement = theElement.next;
			  count--;
			}//end while count != 1
			if (theElement == null)
			  theElement = theList;
			theReply = theElement.ipAndPorts;
		  }//end if theCount != 0
		}//end if doRand
		try
		{
			res.setContentType(mt_TEXT);
			res.setContentLength(theReply.length());
			BufferedOutputStream bsout = new BufferedOutputStream(res.getOutputStream());
			byte[] theBytes = theReply.getBytes(OutputEncoding);
			bsout.write(theBytes);
			bsout.flush();
			bsout.close();
		}
		catch(Exception e)
		{
			System.out.println("Could not return cluster info to requester.");
		}//end of try returning bytes
	}//end of main doGet method
	
	// Connects to a host with a timeout, so that a host
	// which is not responsive does not block the caller.
	private Socket getSocket(String host, int port, int timeout) throws IOException 
	{ 
		Socket sock = null; 
	 
		GetSocketThread temp = new GetSocketThread(host, port); 
		temp.start(); 
	 
		try 
		{ 
			temp.join(timeout); 
		} 
		catch(InterruptedException e) 
		{ 
		} 
	 
		sock = temp.getSocket(); 
	 
		// If the temp thread has not returned with the socket, assume 
		//   that it timed-out...disconnect and return   
		if(sock == null) 
		{ 
			try { temp.interrupt(); } catch(Exception e) {} 
			throw new InterruptedIOException("New Socket timeout"); 
		} 
	 
		// return new socket object 
		return sock; 
	 
	} // End of getSocket 

}//end of class declaration block
