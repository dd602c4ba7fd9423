package upm.virtualgateway.vrm.messages;

import java.io.IOException;

/**
 * Base of the messages sent to VRM. Every message starts with the same 32-byte header, which the
 * subclasses write: the tag (the gateway's serial number, 16 bytes), the system version (8 bytes)
 * and the protocol version (4 bytes), each zero-padded, then the message type as a big-endian int.
 * Tag and system version are empty until set.
 */
public abstract class VrmMessage {

	public static final int TYPE_CHANNEL_INFO = 1;
	public static final int TYPE_STATISTICS = 2;

	protected static final int TAG_SIZE = 16;
	protected static final int SYSTEM_VERSION_SIZE = 8;

	/**
	 * Version of the message layout, the same for every message.
	 */
	private static final String PROTOCOL_VERSION = "1.0";

	private final int messageType;
	private String tag = "";
	private String systemVersion = "";

	protected VrmMessage(int type) {
		this.messageType = type;
	}

	public abstract byte[] toByteArray() throws IOException;

	public String getTag() {
		return tag;
	}

	/**
	 * The serial number of the gateway. Throws IllegalArgumentException for null or a value
	 * longer than 16 bytes in the platform default charset, the charset toByteArray uses.
	 */
	public void setTag(String tag) {
		this.tag = checkSize(tag, TAG_SIZE);
	}

	public String getSystemVersion() {
		return systemVersion;
	}

	/**
	 * The software version of the gateway. Throws IllegalArgumentException for null or a value
	 * longer than 8 bytes.
	 */
	public void setSystemVersion(String systemVersion) {
		this.systemVersion = checkSize(systemVersion, SYSTEM_VERSION_SIZE);
	}

	public String getProtocolVersion() {
		return PROTOCOL_VERSION;
	}

	public int getMessageType() {
		return messageType;
	}

	private static String checkSize(String value, int size) {
		if (value == null || value.getBytes().length > size) {
			throw new IllegalArgumentException("Value '" + value + "' does not fit " + size + " bytes.");
		}
		return value;
	}
}
