package kr.ixtevio.lib.zoneplayer.subtitles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * The SMI subtitles of a content, one track per file (language). The player asks for the text of
 * the chosen track at its position; a change is handed to the time provider's onData.
 */
public class MultiSmiTrack implements MediaTimeProvider.OnMediaTimeListener {

    private static final Pattern SYNC = Pattern.compile("<sync[^>]*start\\s*=\\s*\"?(\\d+)[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG_P = Pattern.compile("<p[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern END = Pattern.compile("</(body|sami)>", Pattern.CASE_INSENSITIVE);

    private MediaTimeProvider mTimeProvider;
    private volatile ArrayList<ArrayList<SmiData>> mTracks = new ArrayList<>();
    private SmiData mLastData;
    private int mLastIndex = -1;

    public void setTimeProvider(MediaTimeProvider timeProvider, ArrayList<SubtitlesData> subtitlesList) {
        mTimeProvider = timeProvider;
        timeProvider.scheduleUpdate(this, subtitlesList);
    }

    @Override
    public void initialize(String title, String mrl, String path) {
        initialize(title, path);
    }

    @Override
    public void initialize(String title, String path) {
        SubtitlesData subtitlesData = new SubtitlesData();
        subtitlesData.subtitlesTitle = title;
        subtitlesData.subtitlesPath = path;
        ArrayList<SubtitlesData> list = new ArrayList<>();
        list.add(subtitlesData);
        initialize(list);
    }

    @Override
    public void initialize(ArrayList<SubtitlesData> subtitlesList) {
        ArrayList<ArrayList<SmiData>> tracks = new ArrayList<>();
        for (SubtitlesData subtitlesData : subtitlesList) {
            tracks.add(parse(subtitlesData));
            if (StringUtil.isBlank(subtitlesData.subtitlesTitle)) {
                subtitlesData.subtitlesTitle = String.valueOf(tracks.size());
            }
        }
        mTracks = tracks;
        mLastData = null;
        for (int i = 0; i < tracks.size(); i++) {
            mTimeProvider.onPrepared(i, subtitlesList);
        }
    }

    /** Shows the chosen track from the next timed event on. */
    public void refreshSubtitles(int index) {
        mLastIndex = -1;
        mLastData = null;
    }

    /** position: milliseconds */
    public void onTimedEvent(int index, long position) {
        ArrayList<ArrayList<SmiData>> tracks = mTracks;
        if (index < 0 || index >= tracks.size() || mTimeProvider == null) {
            return;
        }
        SmiData current = null;
        for (SmiData smiData : tracks.get(index)) {
            if (smiData.getStartTime() > position) {
                break;
            }
            current = smiData;
        }
        if (current == null) {
            current = new SmiData(0, "");
        }
        if (index != mLastIndex || current != mLastData) {
            mLastIndex = index;
            mLastData = current;
            mTimeProvider.onData(current);
        }
    }

    private static ArrayList<SmiData> parse(SubtitlesData subtitlesData) {
        ArrayList<SmiData> track = new ArrayList<>();
        String text;
        try {
            byte[] bytes = Files.readAllBytes(new File(subtitlesData.subtitlesPath).toPath());
            String charset = StringUtil.isNotBlank(subtitlesData.subtitlesCharSet) && Charset.isSupported(subtitlesData.subtitlesCharSet)
                    ? subtitlesData.subtitlesCharSet : "UTF-8";
            text = new String(bytes, charset);
        } catch (IOException | RuntimeException e) {
            Lib.log("MultiSmiTrack: " + subtitlesData.subtitlesPath + ": " + e);
            return track;
        }

        Matcher sync = SYNC.matcher(text);
        long start = -1;
        int from = 0;
        while (true) {
            boolean found = sync.find();
            if (start >= 0) {
                String block = text.substring(from, found ? sync.start() : text.length());
                Matcher end = END.matcher(block);
                if (end.find()) {
                    block = block.substring(0, end.start());
                }
                track.add(new SmiData(start, cleanText(block)));
            }
            if (!found) {
                break;
            }
            start = Long.parseLong(sync.group(1));
            from = sync.end();
        }
        return track;
    }

    private static String cleanText(String block) {
        Matcher p = TAG_P.matcher(block);
        if (p.find()) {
            block = block.substring(p.end());
            Matcher next = TAG_P.matcher(block);
            if (next.find()) {
                block = block.substring(0, next.start());
            }
        }
        block = block.replaceAll("(?i)</p>", "").trim();
        if (block.toLowerCase(Locale.US).replace("&nbsp;", "").trim().isEmpty()) {
            return "";
        }
        return block;
    }
}
