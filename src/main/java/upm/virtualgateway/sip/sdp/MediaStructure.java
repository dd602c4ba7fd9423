/*
 * Carries the audio part of an SDP body between SdpConverter and its callers: RTP and RTCP ports,
 * connection address, origin fields, session name, packet time, codec list, leftover attributes
 * and bandwidth entries. SdpConverter fills it field by field from a parsed message, and reads it
 * back to build a session description, so a value set here becomes a line of outgoing SDP. The
 * list getters hand out the live lists, which callers mutate directly.
 */
package upm.virtualgateway.sip.sdp;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Media information of an SDP session
 */
public class MediaStructure implements Serializable {
    private static final long serialVersionUID = -8982299955492626936L;

    // Media
    private int mediaPort;
    /**
     * Null means no RTCP port was given; after parsing, SdpConverter sets it to the media port
     * plus one, and when building it omits the rtcp attribute if it is still null.
     */
    private Integer controlPort;
    private String mediaAddress;

    /**
     * Defaults used for the origin line when nothing is set: username "-" and session id and
     * version 0.
     */
    private String username = "-";
    private String sessionName;
    private long sessionId = 0;
    private long sessionVersion = 0;
    /**
     * Null means no ptime attribute is written.
     */
    private Integer ptime;

    /**
     * Kept in insertion order, which is the payload order of the media line both when parsing and
     * when building.
     */
    private final LinkedList<MediaCodec> mediaCodecs;
    private final LinkedList<MediaAttribute> attributes = new LinkedList<>();
    private final LinkedList<BandwidthInformation> bandwidthInformation = new LinkedList<>();

    public MediaStructure() {
        this.mediaCodecs = new LinkedList<>();
    }

    public int getMediaPort() {
        return mediaPort;
    }

    public void setMediaPort(int mediaPort) {
        this.mediaPort = mediaPort;
    }

    public String getMediaAddress() {
        return mediaAddress;
    }

    public void setMediaAddress(String mediaAddress) {
        this.mediaAddress = mediaAddress;
    }

    public List<MediaCodec> getMediaCodecs() {
        return mediaCodecs;
    }

    /**
     * Parses the payload text and returns the first codec with that number, or null; non-numeric
     * text throws NumberFormatException, which the attribute loop in SdpConverter catches and
     * logs.
     */
    public MediaCodec getMediaCodec(String payload) {
        for (var mediaCodec : mediaCodecs) {
            if (mediaCodec.getPayload() == Integer.parseInt(payload)) {
                return mediaCodec;
            }
        }
        return null;
    }

    public void addMediaCodec(MediaCodec mediaCodec) {
        mediaCodecs.addLast(mediaCodec);
    }


    public Integer getControlPort() {
        return controlPort;
    }

    public void setControlPort(Integer controlPort) {
        this.controlPort = controlPort;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionVersion() {
        return sessionVersion;
    }

    public void setSessionVersion(long sessionVersion) {
        this.sessionVersion = sessionVersion;
    }

    public Integer getPtime() {
        return ptime;
    }

    public void setPtime(Integer ptime) {
        this.ptime = ptime;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }


    public LinkedList<MediaAttribute> getAttributes() {
        return attributes;
    }

    public LinkedList<BandwidthInformation> getBandwidthInformation() {
        return bandwidthInformation;
    }

    @Override
    public String toString() {
        return "MediaStructure{" +
                "mediaPort=" + mediaPort +
                ", controlPort=" + controlPort +
                ", mediaAddress='" + mediaAddress + '\'' +
                ", username='" + username + '\'' +
                ", sessionName='" + sessionName + '\'' +
                ", sessionId=" + sessionId +
                ", sessionVersion=" + sessionVersion +
                ", ptime=" + ptime +
                ", mediaCodecs=" + mediaCodecs +
                ", attributes=" + attributes +
                ", bandwidthInformation=" + bandwidthInformation +
                '}';
    }
}
