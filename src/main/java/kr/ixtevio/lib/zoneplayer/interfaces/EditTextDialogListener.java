package kr.ixtevio.lib.zoneplayer.interfaces;

public interface EditTextDialogListener {
    void onDialog(int requestCode, String text);
}
