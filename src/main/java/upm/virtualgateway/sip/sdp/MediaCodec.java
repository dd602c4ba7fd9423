/*
 * Holds one RTP payload format of an SDP media line: its payload number, fixed at construction,
 * plus the codec name, clock rate and format parameters. SdpConverter fills these from rtpmap and
 * fmtp attributes or static defaults when parsing, and writes them back as rtpmap and fmtp lines
 * when building.
 */
package upm.virtualgateway.sip.sdp;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class MediaCodec implements Serializable {
    private static final long serialVersionUID = 7398020919957255292L;

    private int payload;
    private String codecName;
    private int clockRate;
    /**
     * Null until the first addCodecParam; isParamsExist reports exactly this, and SdpConverter
     * writes an fmtp line only when it is non-null.
     */
    private List<String> codecParams;

    public MediaCodec(int payload) {
        this.payload = payload;
    }

    public MediaCodec(int payload, String codecName, int clockRate) {
        this.payload = payload;
        this.codecName = codecName;
        this.clockRate = clockRate;
    }

    public MediaCodec(int payload, String codecName, int clockRate, String codecParams) {
        this.payload = payload;
        this.codecName = codecName;
        this.clockRate = clockRate;
        this.addCodecParam(codecParams);
    }

    public String getCodecName() {
        return codecName;
    }

    public void setCodecName(String codecName) {
        this.codecName = codecName;
    }

    public int getClockRate() {
        return clockRate;
    }

    public void setClockRate(int clockRate) {
        this.clockRate = clockRate;
    }

    public int getPayload() {
        return payload;
    }

    /**
     * Creates the list lazily and appends in call order, keeping duplicates; getCodecParams
     * returns this same list, not a copy.
     */
    public void addCodecParam(String codecParam) {
        if (codecParams == null) {
            codecParams = new LinkedList<>();
        }

        codecParams.add(codecParam);
    }

    public boolean isParamsExist() {
        return codecParams != null;
    }

    public List<String> getCodecParams() {
        return codecParams;
    }

    @Override
    public String toString() {
        return "MediaCodec{" +
                "payload=" + payload +
                ", codecName='" + codecName + '\'' +
                ", clockRate=" + clockRate +
                ", codecParams=" + codecParams +
                '}';
    }
}
