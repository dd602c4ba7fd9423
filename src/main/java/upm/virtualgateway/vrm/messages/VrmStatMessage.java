/*
 * Serializes a statistics message: the header from VrmMessage, a port count, then one fixed-size
 * record for each VrmPortStat added through addPortStat. Records keep insertion order in both the
 * byte form and toString. The list is private and has no getter, so counters that the VrmPortStat
 * constructor leaves unset go out as zero.
 */
package upm.virtualgateway.vrm.messages;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import upm.virtualgateway.gw.Port;

public class VrmStatMessage extends VrmMessage {

	private List<VrmPortStat> portStat = new LinkedList<>();

	public VrmStatMessage() {
		super(VrmMessage.TYPE_STATISTICS);
	}

	@Override
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(baos);

		// write header
		data.write(ByteBuffer.allocate(TAG_SIZE).put(getTag().getBytes()).array());
		data.write(ByteBuffer.allocate(SYSTEM_VERSION_SIZE).put(getSystemVersion().getBytes()).array());
		// The protocol version always takes 4 bytes: shorter strings are zero-padded, and longer
		// ones make put throw BufferOverflowException.
		data.write(ByteBuffer.allocate(4).put(getProtocolVersion().getBytes()).array());
		data.writeInt(getMessageType());

		// write message data
		data.writeInt(this.portStat.size());
		for (VrmPortStat port : this.portStat) {
			data.write(ByteBuffer.allocate(4).put(port.getCtrlType().getBytes()).array());
			data.write(ByteBuffer.allocate(12).put(port.getCtrlId().getBytes()).array());
			// The order of these writes is the wire layout, and a reader must match it field by
			// field; reordering the calls changes the format.
			data.writeInt(port.getStatNoChannel());
			data.writeInt(port.getStatBusy());
			data.writeInt(port.getStatNoUser());
			data.writeInt(port.getStatDisc());
			data.writeInt(port.getStatOutCalls());
			data.writeInt(port.getStatInCalls());
			data.writeInt(port.getStatPeak());
			data.writeInt(port.getStatDuration());
			data.writeInt(port.getStatRssiMin());
			data.writeInt(port.getStatRssiMax());
			data.writeInt(port.getStatPacketLost());
			data.writeInt(port.getStatJitter());
			data.writeInt(port.getStatRoundTrip());
			data.writeInt(port.getStatInterrupted());
		}

		return baos.toByteArray();
	}

	public void addPortStat(Port port) {
		portStat.add(new VrmPortStat(port));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("VrmStatMessage [").append(System.lineSeparator());
		// header info
		sb.append("tag=").append(getTag()).append(", ");
		sb.append("systemVersion=").append(getSystemVersion()).append(", ");
		sb.append("protocolVersion=").append(getProtocolVersion()).append(", ");
		sb.append("messageType=").append(getMessageType()).append(System.lineSeparator());

		for (VrmPortStat port : this.portStat) {
			sb.append(port.toString()).append(System.lineSeparator());
		}
		sb.append("]");

		return sb.toString();
	}

}
