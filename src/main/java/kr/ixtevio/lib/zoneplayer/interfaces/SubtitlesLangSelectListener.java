package kr.ixtevio.lib.zoneplayer.interfaces;

public interface SubtitlesLangSelectListener {
    void onSelectSubtitlesLang(int index, String path);
}
