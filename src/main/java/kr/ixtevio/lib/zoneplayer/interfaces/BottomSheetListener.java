package kr.ixtevio.lib.zoneplayer.interfaces;

public interface BottomSheetListener {
    void onBottomSheetListen(int commandCode, int value);
}
