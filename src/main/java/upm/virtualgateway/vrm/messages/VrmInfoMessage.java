/*
 * Serializes a channel-info message: the header fields from VrmMessage, then a port count, then
 * one fixed-size record for each port added through addPortInfo. Callers add ports first and then
 * call toByteArray or toString. Both walk the same list in insertion order, so the encoded records
 * and the printed lines come out in the same order.
 */
package upm.virtualgateway.vrm.messages;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import upm.virtualgateway.gw.Port;

public class VrmInfoMessage extends VrmMessage {

	/**
	 * Each entry is a snapshot that copies the port's counts at the moment addPortInfo runs.
	 */
	private final List<VrmPortInfo> portInfo = new LinkedList<>();

	public VrmInfoMessage() {
		super(VrmMessage.TYPE_CHANNEL_INFO);
	}

	@Override
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(baos);

		// write header
		data.write(ByteBuffer.allocate(TAG_SIZE).put(getTag().getBytes()).array());
		data.write(ByteBuffer.allocate(SYSTEM_VERSION_SIZE).put(getSystemVersion().getBytes()).array());
		// The protocol version always takes 4 bytes: a shorter string is zero-padded by the fresh
		// buffer, and a longer one makes put throw BufferOverflowException.
		data.write(ByteBuffer.allocate(4).put(getProtocolVersion().getBytes()).array());
		data.writeInt(getMessageType());

		// write message data
		data.writeInt(this.portInfo.size());
		for (VrmPortInfo port : this.portInfo) {
			data.write(ByteBuffer.allocate(4).put(port.getCtrlType().getBytes()).array());
			data.write(ByteBuffer.allocate(12).put(port.getCtrlId().getBytes()).array());
			data.writeInt(port.getChannelsTotal());
			data.writeInt(port.getChannelsFree());
			data.writeInt(port.getChannelsActive());
		}

		return baos.toByteArray();
	}

	public void addPortInfo(Port port) {
		portInfo.add(new VrmPortInfo(port));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("VrmInfoMessage [").append(System.lineSeparator());
		// header info
		sb.append("tag=").append(getTag()).append(", ");
		sb.append("systemVersion=").append(getSystemVersion()).append(", ");
		sb.append("protocolVersion=").append(getProtocolVersion()).append(", ");
		sb.append("messageType=").append(getMessageType()).append(System.lineSeparator());

		for (VrmPortInfo port : this.portInfo) {
			sb.append(port.toString()).append(System.lineSeparator());
		}
		sb.append("]");

		return sb.toString();
	}

}
