/*
 * Converts between SIP message bodies in SDP and MediaStructure. getMediaStructure finds the SDP
 * body, parses it and takes the first audio media description. It copies ports, origin, codecs,
 * bandwidths and attributes into a new MediaStructure, using static tables for missing codec names
 * and a default RTCP port where the SDP gives none. getSessionDescription does the reverse,
 * building one audio media line with rtpmap, fmtp, other attributes, rtcp and ptime. Both catch
 * their parse and build exceptions, log them and return null.
 */
package upm.virtualgateway.sip.sdp;

import gov.nist.javax.sdp.fields.AttributeField;

import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.BandWidth;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpConstants;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Message;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.virtualgateway.sip.SipConstants;

public class SdpConverter {
    final static Logger logger = LogManager.getLogger(SdpConverter.class.getName());

    public static final String RTCP = "rtcp";
    public static final String AUDIO = "audio";
    public static final String PTIME = "ptime";

    private static final SdpFactory sdpFactory = SdpFactory.getInstance();

    /**
     * Returns null for an empty body, a subtype other than sdp, an unsupported charset or
     * unparsable text. The bytes are decoded with the charset parameter of Content-Type, falling
     * back to UTF-8; both headers are expected to be present.
     */
    private static SessionDescription getSessionDescription(Message msg) {
        ContentTypeHeader contentType = (ContentTypeHeader) msg.getHeader("Content-Type");
        ContentLengthHeader contentLen = (ContentLengthHeader) msg.getHeader("Content-Length");

        if (contentLen.getContentLength() == 0) {
            return null;
        }

        if (contentType.getContentSubType().equals(SipConstants.CONTENT_SUB_TYPE_SDP)) {
            var charset = "UTF-8";
            if (contentType != null) {
                var cs = contentType.getParameter("charset");
                if (cs != null)
                    charset = cs;
            }
            var sdpContent = msg.getRawContent();
            String sdpConvertedContent;
            try {
                sdpConvertedContent = new String(sdpContent, charset);
            } catch (UnsupportedEncodingException ex) {
                logger.error("Cannot parse SDP.", ex);
                return null;
            }


            try {
                return sdpFactory.createSessionDescription(sdpConvertedContent);
            } catch (SdpParseException ex) {
                logger.error("Cannot parse SDP.", ex);
            }

        } else {
            logger.error("It is not a SDP content");
        }

        return null;
    }

    /**
     * Returns the first media description of the given type in document order, or null when there
     * is none; passing true asks the session description to create an empty list if it has none.
     */
    private static MediaDescription getMediaDescription(SessionDescription sessionDescription, String mediaType) throws SdpException {
        MediaDescription mediaDescription = null;

        for (var md : (List<MediaDescription>) sessionDescription.getMediaDescriptions(true)) {
            var media = md.getMedia();

            if (media.getMediaType().equals(mediaType)) {
                mediaDescription = md;
                break;
            }
        }

        return mediaDescription;
    }


    /**
     * Returns null when the body is not readable SDP, has no audio media line, or an SdpException
     * occurs while reading it. Attribute lines that fail to parse are logged one at a time and
     * skipped without discarding the rest.
     */
    public static MediaStructure getMediaStructure(Message msg) {
        MediaStructure mediaStructure = null;

        try {
            var sessionDescription = getSessionDescription(msg);
            if (sessionDescription != null) {
                var mediaDescription = getMediaDescription(sessionDescription, AUDIO);
                // The session-level connection is preferred; the media-level one is used only when
                // the session has none.
                Connection connection = sessionDescription.getConnection();
                if (mediaDescription != null) {
                    mediaStructure = new MediaStructure();
                    var media = mediaDescription.getMedia();
                    mediaStructure.setMediaPort(media.getMediaPort());
                    mediaStructure.setUsername(sessionDescription.getOrigin().getUsername());
                    mediaStructure.setSessionId(sessionDescription.getOrigin().getSessionId());
                    mediaStructure.setSessionVersion(sessionDescription.getOrigin().getSessionVersion());
                    mediaStructure.setSessionName(sessionDescription.getSessionName().getValue());


                    // A ptime attribute is read here and again in the attribute loop, and the
                    // later value wins. A value that is no integer is logged and skipped there too.
                    var ptimeStr = mediaDescription.getAttribute(PTIME);
                    if (ptimeStr != null) {
                        try {
                            mediaStructure.setPtime(Integer.parseInt(ptimeStr));
                        } catch (NumberFormatException ex) {
                            logger.error("Cannot parse SDP.", ex);
                        }
                    }

                    // Each format must be a payload number; m=audio 4000 RTP/AVP 0 8 101 creates
                    // codecs 0, 8 and 101 in that order, with no names yet.
                    Vector<String> mediaFormats = media.getMediaFormats(false);
                    // The lambda needs an effectively final variable, and mediaStructure is
                    // reassigned, so a final copy is captured.
                    MediaStructure finalMediaStructure = mediaStructure;
                    mediaFormats.stream().forEach(format -> {
                        var mediaCodec = new MediaCodec(Integer.parseInt(format));
                        finalMediaStructure.addMediaCodec(mediaCodec);
                    });

                    // Media-level bandwidth lines are copied as type and value pairs.
                    for (var bandwidthInfo : mediaDescription.getBandwidths(true)) {
                        BandWidth bandwidth = (BandWidth) bandwidthInfo;
                        mediaStructure.getBandwidthInformation().add(new BandwidthInformation(bandwidth.getType(), bandwidth.getValue()));
                    }

                    for (var att : mediaDescription.getAttributes(true)) {
                        // The try covers one attribute at a time, so a malformed line, such as an
                        // rtpmap without a slash, is logged and only that line is lost.
                        try {
                            Attribute attribute = (Attribute) att;

                            var attributeName = attribute.getName();

                            var attributeValue = attribute.getValue();

                            // For 101 telephone-event/8000, splitting on the space gives 101 and
                            // telephone-event/8000, and splitting that on the slash gives the name
                            // and clock rate 8000; a trailing channel count is ignored. An rtpmap
                            // for a payload missing from the media line is dropped.
                            if (attributeName.equalsIgnoreCase("rtpmap")) {
                                var payloadType = attributeValue.split(" ")[0];
                                var encodingName = attributeValue.split(" ")[1].split("/")[0];
                                var clockRate = attributeValue.split(" ")[1].split("/")[1];

                                var mediaCodec = mediaStructure.getMediaCodec(payloadType);
                                if (mediaCodec != null) {
                                    mediaCodec.setCodecName(encodingName);
                                    mediaCodec.setClockRate(Integer.parseInt(clockRate));
                                }
                            } else if (attributeName.equalsIgnoreCase("FMTP")) {
                                // Everything after the first space is split on semicolons and each
                                // piece stripped, so 96 mode-set=0; octet-align=1 adds mode-set=0
                                // and octet-align=1.
                                var payloadType = attributeValue.split(" ")[0];
                                var mediaCodec = mediaStructure.getMediaCodec(payloadType);
                                if (mediaCodec != null) {
                                    for (var param : attributeValue.split(" ", 2)[1].split(";")) {
                                        mediaCodec.addCodecParam(param.strip());
                                    }
                                }
                            } else if (attributeName.equals(RTCP)) {
                                // Only the first word, the port, is kept: 4001 IN IP4 host gives
                                // 4001. The rtcp and ptime names are compared case-sensitively,
                                // unlike rtpmap and fmtp.
                                var rtcpPort = attribute.getValue().split(" ")[0];
                                mediaStructure.setControlPort(Integer.parseInt(rtcpPort));
                            } else if (attributeName.equals(PTIME)) {
                                var ptime = attribute.getValue();
                                mediaStructure.setPtime(Integer.parseInt(ptime));
                            } else {
                                // Any other attribute is kept by name and value, in order, so
                                // getSessionDescription can write it back.
                                mediaStructure.getAttributes().add(new MediaAttribute(attributeName, attributeValue));
                            }
                        } catch (SdpParseException | NumberFormatException | IndexOutOfBoundsException ex) {
                            logger.error("Cannot parse SDP.", ex);
                        }
                    }


                    // If the rtpmap attribute is absent, take codec name and clock rate from the static values
                    mediaStructure.getMediaCodecs().forEach(mediaCodec -> {
                        int avpIndex = mediaCodec.getPayload();
                        // Only payloads 0 to 34 are looked up in the static tables, and a name set
                        // from rtpmap is never overwritten; a dynamic payload without rtpmap keeps
                        // a null name and clock rate 0.
                        if (avpIndex >= 0 && avpIndex < 35 && mediaCodec.getCodecName() == null) {
                            mediaCodec.setCodecName(SdpConstants.avpTypeNames[avpIndex]);
                            mediaCodec.setClockRate(SdpConstants.avpClockRates[avpIndex]);
                        }
                    });

                    // Runs only when an audio description was found, which is also the only case
                    // in which mediaStructure is non-null below.
                    if (connection == null) {
                        connection = mediaDescription.getConnection();
                    }
                }

                if (mediaStructure != null) {
                    // A connection is expected at session or audio level by now.
                    mediaStructure.setMediaAddress(connection.getAddress());

                    if (mediaStructure.getControlPort() == null) {
                        // RTCP conventionally uses the port above RTP, so media port 4000 gives
                        // control port 4001 when no rtcp attribute was seen.
                        mediaStructure.setControlPort(mediaStructure.getMediaPort() + 1);
                    }
                }
            }
        } catch (SdpException ex) {
            // Any SdpException discards the partly filled structure.
            logger.error("Cannot parse SDP.", ex);

            mediaStructure = null;
        }

        return mediaStructure;
    }


    /**
     * Builds a session description with one audio RTP/AVP media line from the structure; returns
     * null if the SDP factory fails or the media address cannot be resolved.
     */
    public static SessionDescription getSessionDescription(MediaStructure mediaStructure) {
        try {
            // Create The SDP Session Description
            var sessionDescription = sdpFactory.createSessionDescription();

            // Address type follows the media address
            InetAddress address = InetAddress.getByName(mediaStructure.getMediaAddress());

            String addrtype;
            // getByName accepts a literal address or a host name, which is then looked up; an IPv6
            // result selects IP6, anything else IP4.
            if (address instanceof Inet6Address)
                addrtype = "IP6";
            else
                addrtype = "IP4";

            var connection = sdpFactory.createConnection("IN", addrtype, mediaStructure.getMediaAddress());
            sessionDescription.setConnection(connection);

            // The origin reuses the media address with the structure's username, id and version,
            // so the defaults give - 0 0.
            var origin = sdpFactory.createOrigin(mediaStructure.getUsername(), mediaStructure.getSessionId(),
                    mediaStructure.getSessionVersion(), "IN", addrtype, mediaStructure.getMediaAddress());
            sessionDescription.setOrigin(origin);

            if (mediaStructure.getSessionName() != null) {
                var sessionName = sdpFactory.createSessionName(mediaStructure.getSessionName());
                sessionDescription.setSessionName(sessionName);
            }

            // Each bandwidth pair is applied at session level, not on the media line it was parsed
            // from.
            for (var bi : mediaStructure.getBandwidthInformation()) {
                sessionDescription.setBandwidth(bi.getType(), bi.getValue());
                var bandWidth = sdpFactory.createBandwidth(bi.getType(), bi.getValue());
                sessionDescription.getBandwidths(true).add(bandWidth);
            }

            // RTP Media Descriptor
            Vector<MediaDescription> mediaDescriptions = new Vector<>(2);
            var codecs = mediaStructure.getMediaCodecs();
            // Payload numbers, in codec-list order, become the format list of the media line.
            int[] staticRtpAvpTypes = new int[codecs.size()];
            for (int i = 0; i < codecs.size(); i++) {
                staticRtpAvpTypes[i] = codecs.get(i).getPayload();
            }

            var mediaDescription =
                    sdpFactory.createMediaDescription
                            (AUDIO, mediaStructure.getMediaPort(), 0, "RTP/AVP", staticRtpAvpTypes);
            mediaDescriptions.add(mediaDescription);

            // Every codec gets an rtpmap line, payload then name/rate, e.g. 101
            // telephone-event/8000. An fmtp line follows only when parameters were added, joined
            // with "; ", which the parser splits and strips back into the same list.
            codecs.forEach(mediaCodec -> {
                StringBuilder rtpmapValue = new StringBuilder();
                rtpmapValue.append(mediaCodec.getPayload()).append(" ").append(mediaCodec.getCodecName()).append("/").append(mediaCodec.getClockRate());

                Attribute codecAttribute = sdpFactory.createAttribute("rtpmap", rtpmapValue.toString());
                mediaDescription.addAttribute((AttributeField) codecAttribute);

                if (mediaCodec.isParamsExist()) {
                    StringBuilder fmtpValue = new StringBuilder();
                    fmtpValue.append(mediaCodec.getPayload()).append(" ").append(String.join("; ", mediaCodec.getCodecParams()));
                    codecAttribute = sdpFactory.createAttribute("FMTP".toLowerCase(), fmtpValue.toString());

                    mediaDescription.addAttribute((AttributeField) codecAttribute);
                }
            });

            // Leftover attributes keep their parsed order but come after all codec lines, and
            // before rtcp and ptime.
            for (var attr : mediaStructure.getAttributes()) {
                var attribute = sdpFactory.createAttribute(attr.getName(), attr.getValue());
                mediaDescription.addAttribute((AttributeField) attribute);
            }


            // Add the rtcp port if set
            Integer controlPort = mediaStructure.getControlPort();
            if (controlPort != null) {
                // Only the port number is written, with no address.
                var attribute = sdpFactory.createAttribute(RTCP, String.valueOf(controlPort));
                mediaDescription.addAttribute((AttributeField) attribute);
            }

            if (mediaStructure.getPtime() != null) {
                var attribute = sdpFactory.createAttribute(PTIME, mediaStructure.getPtime().toString());
                mediaDescription.addAttribute((AttributeField) attribute);
            }

            // Sets the list holding the single audio description created above.
            sessionDescription.setMediaDescriptions(mediaDescriptions);

            return sessionDescription;

        } catch (SdpException | UnknownHostException ex) {
            logger.error("Cannot create SDP.", ex);
        }

        return null;
    }
}
