/*
 * Holds one port's statistics record for VrmStatMessage, which writes its controller type, its id
 * and fourteen ints in a fixed order. The constructor fills the id and three counters from the
 * Port. Every other counter stays zero unless a caller sets it through its setter before the
 * message is encoded. toString lists all fields for logging.
 */
package upm.virtualgateway.vrm.messages;

import upm.virtualgateway.gw.Port;

public class VrmPortStat {

	// ASCII: "umts" = 75 6d 74 73
	private String ctrlType = "umts";
	/**
	 * Built the same way as VrmPortInfo's id, and held to the same 12-byte slot when encoded.
	 */
	private String ctrlId;
	/**
	 * The constructor sets none of these counters, so they keep Java's default of zero unless set.
	 */
	private int statNoChannel;
	private int statBusy;
	private int statNoUser;
	private int statDisc;
	private int statOutCalls;
	private int statInCalls;
	private int statPeak;
	private int statDuration;
	private int statRssiMin;
	private int statRssiMax;
	/**
	 * The explicit zeros equal the defaults of the fields above; these four are also never filled
	 * from the Port.
	 */
	private int statPacketLost = 0;
	private int statJitter = 0;
	private int statRoundTrip = 0;
	private int statInterrupted = 0;

	public VrmPortStat(Port port) {
		StringBuilder sb = new StringBuilder();
		// Port String: "1000;1 or 1000"
		sb.append(1000 + port.getPortId());
		// sub id of the port if it exists
		if (port.getSubId() > 0) {
			sb.append(";").append(port.getSubId());
		}
		ctrlId = sb.toString();
		// Outgoing calls come from getCallsCount and incoming calls from getIncomingCallsCount;
		// the duration is the port's summed call duration, copied unchanged.
		this.statOutCalls = port.getCallsCount();
		this.statInCalls = port.getIncomingCallsCount();
		this.statDuration = port.getSumCallDuration();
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

	/**
	 * The setters do no checks; any int, negatives included, is encoded as given by
	 * VrmStatMessage.
	 */
	public int getStatNoChannel() {
		return statNoChannel;
	}

	public void setStatNoChannel(int statNoChannel) {
		this.statNoChannel = statNoChannel;
	}

	public int getStatBusy() {
		return statBusy;
	}

	public void setStatBusy(int statBusy) {
		this.statBusy = statBusy;
	}

	public int getStatNoUser() {
		return statNoUser;
	}

	public void setStatNoUser(int statNoUser) {
		this.statNoUser = statNoUser;
	}

	public int getStatDisc() {
		return statDisc;
	}

	public void setStatDisc(int statDisc) {
		this.statDisc = statDisc;
	}

	public int getStatOutCalls() {
		return statOutCalls;
	}

	public void setStatOutCalls(int statOutCalls) {
		this.statOutCalls = statOutCalls;
	}

	public int getStatInCalls() {
		return statInCalls;
	}

	public void setStatInCalls(int statInCalls) {
		this.statInCalls = statInCalls;
	}

	public int getStatPeak() {
		return statPeak;
	}

	public void setStatPeak(int statPeak) {
		this.statPeak = statPeak;
	}

	public int getStatDuration() {
		return statDuration;
	}

	public void setStatDuration(int statDuration) {
		this.statDuration = statDuration;
	}

	public int getStatRssiMin() {
		return statRssiMin;
	}

	public void setStatRssiMin(int statRssiMin) {
		this.statRssiMin = statRssiMin;
	}

	public int getStatRssiMax() {
		return statRssiMax;
	}

	public void setStatRssiMax(int statRssiMax) {
		this.statRssiMax = statRssiMax;
	}

	public int getStatPacketLost() {
		return statPacketLost;
	}

	public void setStatPacketLost(int statPacketLost) {
		this.statPacketLost = statPacketLost;
	}

	public int getStatJitter() {
		return statJitter;
	}

	public void setStatJitter(int statJitter) {
		this.statJitter = statJitter;
	}

	public int getStatRoundTrip() {
		return statRoundTrip;
	}

	public void setStatRoundTrip(int statRoundTrip) {
		this.statRoundTrip = statRoundTrip;
	}

	public int getStatInterrupted() {
		return statInterrupted;
	}

	public void setStatInterrupted(int statInterrupted) {
		this.statInterrupted = statInterrupted;
	}

	@Override
	public String toString() {
		return "VrmPortStat [ctrlType=" + ctrlType + ", ctrlId=" + ctrlId + ", statNoChannel=" + statNoChannel
				+ ", statBusy=" + statBusy + ", statNoUser=" + statNoUser + ", statDisc=" + statDisc + ", statOutCalls="
				+ statOutCalls + ", statInCalls=" + statInCalls + ", statPeak=" + statPeak + ", statDuration="
				+ statDuration + ", statRssiMin=" + statRssiMin + ", statRssiMax=" + statRssiMax + ", statPacketLost="
				+ statPacketLost + ", statJitter=" + statJitter + ", statRoundTrip=" + statRoundTrip
				+ ", statInterrupted=" + statInterrupted + "]";
	}
}
