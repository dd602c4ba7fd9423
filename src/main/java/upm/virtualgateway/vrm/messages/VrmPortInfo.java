/*
 * Captures one port's controller id and channel counts as a record that VrmInfoMessage encodes;
 * the constructor takes the snapshot, and the setters can override single fields later.
 */
package upm.virtualgateway.vrm.messages;

import upm.virtualgateway.gw.Port;

public class VrmPortInfo {

	// ASCII: "umts" = 75 6d 74 73
	private String ctrlType = "umts";
	/**
	 * Must fit the 12-byte slot that VrmInfoMessage writes, or encoding throws.
	 */
	private String ctrlId;
	private int channelsTotal;
	private int channelsFree;
	private int channelsActive;

	public VrmPortInfo(Port port) {
		StringBuilder sb = new StringBuilder();
		// Port String: "1000;1 or 1000"
		sb.append(1000 + port.getPortId());
		// sub id of the port if it exists
		if (port.getSubId() > 0) {
			sb.append(";").append(port.getSubId());
		}
		ctrlId = sb.toString();
		this.channelsTotal = port.getTotalChannels();
		this.channelsActive = port.getActiveChannels();
		// Derived rather than read from the port: 8 total and 3 active gives 5 free; later setter
		// calls on either input do not recompute it.
		this.channelsFree = channelsTotal - channelsActive;
	}

	public String getCtrlType() {
		return ctrlType;
	}

	public void setCtrlType(String ctrlType) {
		this.ctrlType = ctrlType;
	}

	public String getCtrlId() {
		return ctrlId;
	}

	public void setCtrlId(String ctrlId) {
		this.ctrlId = ctrlId;
	}

	public int getChannelsTotal() {
		return channelsTotal;
	}

	public void setChannelsTotal(int channelsTotal) {
		this.channelsTotal = channelsTotal;
	}

	public int getChannelsFree() {
		return channelsFree;
	}

	public void setChannelsFree(int channelsFree) {
		this.channelsFree = channelsFree;
	}

	public int getChannelsActive() {
		return channelsActive;
	}

	public void setChannelsActive(int channelsActive) {
		this.channelsActive = channelsActive;
	}

	@Override
	public String toString() {
		return "VrmPortInfo [ctrlType=" + ctrlType + ", ctrlId=" + ctrlId + ", channelsTotal=" + channelsTotal
				+ ", channelsFree=" + channelsFree + ", channelsActive=" + channelsActive + "]";
	}
}
