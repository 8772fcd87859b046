package localserver;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.fragment.MovieFragmentBox;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.BetterFragmenter;
import com.googlecode.mp4parser.authoring.builder.FragmentedMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.scale.AWTUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in for the company's server (see LocalServer): its processing of an uploaded
 * video, the HLS form that the app's player streams (LvgVideoViewActivity's HlsMediaSource) and
 * the first frame that the claim screen shows (VideosAdapter). mp4parser (isoparser) cuts the
 * MPEG-4 file into fragments at the key frames nearest to every two seconds: the init segment
 * and one fragmented-MP4 media segment a fragment, listed with their durations in a VOD playlist.
 * JCodec decodes the first frame, which goes out as a JPEG.
 */
final class Hls {
    static final String PLAYLIST = "index.m3u8";
    static final String FIRST_FRAME = "first_frame.jpg";

    /** The playlist, its segments and the first frame, by file name. */
    final Map<String, byte[]> files = new HashMap<>();
    /** In seconds. */
    final double duration;

    Hls(byte[] mp4) throws IOException {
        Movie movie = MovieCreator.build(new MemoryDataSourceImpl(mp4));
        Track video = movie.getTracks().stream().filter(track -> "vide".equals(track.getHandler())).findFirst()
                .orElseThrow(() -> new IOException("no video track"));
        BetterFragmenter fragmenter = new BetterFragmenter(2);
        FragmentedMp4Builder builder = new FragmentedMp4Builder();
        builder.setFragmenter(fragmenter);
        // ftyp and moov make the init segment; each fragment of the video track (with the other
        // tracks' fragments that follow it) a media segment; the closing index (mfra) is left out
        ByteArrayOutputStream init = new ByteArrayOutputStream();
        List<ByteArrayOutputStream> segments = new ArrayList<>();
        for (Box box : builder.build(movie).getBoxes()) {
            if (box instanceof MovieFragmentBox && ((MovieFragmentBox) box).getTrackNumbers()[0] == video.getTrackMetaData().getTrackId()) {
                segments.add(new ByteArrayOutputStream());
            }
            if (!box.getType().equals("mfra")) {
                box.getBox(Channels.newChannel(segments.isEmpty() ? init : segments.get(segments.size() - 1)));
            }
        }
        files.put("init.mp4", init.toByteArray());

        long[] starts = fragmenter.sampleNumbers(video);
        long[] sampleDurations = video.getSampleDurations();
        double timescale = video.getTrackMetaData().getTimescale();
        StringBuilder media = new StringBuilder();
        double longest = 0;
        for (int i = 0; i < segments.size(); i++) {
            long ticks = 0;
            for (long sample = starts[i] - 1; sample < (i + 1 < starts.length ? starts[i + 1] - 1 : sampleDurations.length); sample++) {
                ticks += sampleDurations[(int) sample];
            }
            longest = Math.max(longest, ticks / timescale);
            media.append(String.format(Locale.US, "#EXTINF:%.3f,\n%d.m4s\n", ticks / timescale, i));
            files.put(i + ".m4s", segments.get(i).toByteArray());
        }
        duration = video.getDuration() / timescale;
        files.put(PLAYLIST, ("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:" + (int) Math.ceil(longest)
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-INDEPENDENT-SEGMENTS\n#EXT-X-MAP:URI=\"init.mp4\"\n"
                + media + "#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(AWTUtil.toBufferedImage(FrameGrab.createFrameGrab(ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(mp4)))
                    .getNativeFrame()), "jpg", jpeg);
        } catch (JCodecException e) {
            throw new IOException(e);
        }
        files.put(FIRST_FRAME, jpeg.toByteArray());
    }
}
