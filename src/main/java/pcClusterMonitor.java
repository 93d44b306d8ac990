import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

// Servlet to tell clients the IP and ports to contact a
// PopChartServer specified by the clusterAddress variable
 

/**
 * Subclass of the main ctClusterMonitor servlet.
 */
public class pcClusterMonitor extends ctClusterMonitor {

	  /**
	   * Servlet Initialization method
	   */
		public void init(ServletConfig config) throws ServletException {
			super.init(config);
		}//end init

}//end of class declaration block
