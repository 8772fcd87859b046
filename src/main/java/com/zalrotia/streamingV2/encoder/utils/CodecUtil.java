package com.zalrotia.streamingV2.encoder.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.io.IOException;

/**
 * Picks the encoder for a MIME type.
 */
public class CodecUtil {

    /**
     * Which kind of encoder to take: the platform's default, or the first hardware or software one.
     */
    public enum Force {
        FIRST_COMPATIBLE_FOUND, HARDWARE, SOFTWARE
    }

    /**
     * An encoder of mime of the forced kind; the platform's default when none of that kind exists.
     */
    public static MediaCodec createEncoder(String mime, Force force) throws IOException {
        if (force != Force.FIRST_COMPATIBLE_FOUND) {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder() && supports(info, mime) && isSoftware(info) == (force == Force.SOFTWARE)) {
                    return MediaCodec.createByCodecName(info.getName());
                }
            }
        }
        return MediaCodec.createEncoderByType(mime);
    }

    private static boolean supports(MediaCodecInfo info, String mime) {
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSoftware(MediaCodecInfo info) {
        String name = info.getName().toLowerCase();
        return name.startsWith("omx.google.") || name.startsWith("c2.android.");
    }
}
