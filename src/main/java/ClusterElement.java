// Node in a singly linked list of PopChartServers in a cluster
class ClusterElement
{
  public ClusterElement next = null;
  public String ipAndPorts = null;
  public long ipNumber = 0;
  public String ip = null;
  public int mainPort = 0;
  public int commPort = 0;
  public int[] theAddress = null;
  
  public ClusterElement(String ipAndPorts) {
	this.ipAndPorts = ipAndPorts;
	theAddress = new int[4];
	int start = 0;
	int i=0;
	for (; i<3 ; i+=1) {
	    int end = ipAndPorts.indexOf('.', start);
		theAddress[i] = Integer.parseInt(ipAndPorts.substring(start, end));
		start = end+1;  //Skip over the '.'
	}
	int end = ipAndPorts.indexOf(':', start);
	theAddress[i] = Integer.parseInt(ipAndPorts.substring(start, end));
	start = end+1;  //Skip over the ':'
	end = ipAndPorts.indexOf(',', start);
	if (end != -1) {
        mainPort = Integer.parseInt(ipAndPorts.substring(start, end));
        commPort = Integer.parseInt(ipAndPorts.substring(end+1)); //Skip the ','

	} else {
        // With no comma, the single port serves as both ports.
        mainPort = commPort = Integer.parseInt(ipAndPorts.substring(start));
	}
  
    // Must run before the rebuild below, which reads ip.
    SetLongIp(theAddress);
    SetStringIp(theAddress);
    this.ipAndPorts = (new StringBuffer()).append(ip).append(":").append(mainPort).append(",").append(ip).append(":").append(commPort).toString(); 
  }//end constructor
  
  public void SetLongIp(int[] address) {
	ipNumber = 0L;
	for (int i=0; i<4; i+=1)
	  ipNumber = (ipNumber << 8) + address[i];
  }
  
  public void SetStringIp(int[] address) {
	ip = (new StringBuffer()).append(address[0]).append(".").append(address[1]).append(".").append(address[2]).append(".").append(address[3]).toString();
  }
  
}//end class ClusterElement
