package kr.ixtevio.lib.zoneplayer.interfaces;

public interface BaseDialogListener {
    void onDialog(int dialogId, int requestCode, int buttonIndex);
}
