package am.mediastre.mediastreamplatformsdkandroid;

/**
 * The song data that the mini-player notification shows: its text, and the URLs of its two images.
 */
public class MediastreamMiniPlayerConfig {
    public String songName;
    public String albumName;
    public String description;
    public String imageIconUrl;
    public String imageUrl;
}
