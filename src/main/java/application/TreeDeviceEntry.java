package application;

import IO.QISIOServer;

/**
 * A device entry in the tree.
 */
public class TreeDeviceEntry extends TreeBaseEntry {

	public String device;
	public String alias = "";
	public String toolTipText;
	public boolean isOpen;
	public boolean isText;
	public QISIOServer qisIO;
	public int devicePort;
	public boolean hasStream = false;
	
	private static final String portField = "Port:";
	private static final String streamField = "Stream:Yes";


	
	/**
	 * Expects the device name first, then space-separated fields. "Port:" followed by a number
	 * sets the port, and a non-numeric port throws NumberFormatException. "Stream:Yes" anywhere in
	 * the text sets hasStream.
	 */
	public TreeDeviceEntry(String device, String deviceUser, boolean dummy) {
		int pos, end;
		pos = device.indexOf(" ");
		if (pos == -1) {
			this.device = device;
		} else {
			this.device = device.substring(0, pos);
			//get the port if it is present
			pos = device.indexOf(portField);
			if (pos != -1) {
				pos += portField.length();
				end = device.indexOf(" ",pos);
				if (end == -1) {
					//it is the end of the string
					devicePort = Integer.valueOf(device.substring(pos));
				} else {
					devicePort = Integer.valueOf(device.substring(pos, end));
				}
			}
			
			//get the stream 
			pos = device.indexOf(streamField);
			if (pos != -1) {
				this.hasStream = true;
			}
			

		}
		
		alias = deviceUser;
		toolTipText = deviceUser;

	    isOpen = false;
	    isText = false;
	}
}
