package kr.ixtevio.lib.zoneplayer.interfaces;

public interface SingleChoiceDialogListener {
    void onDialog(int request, int which);
}
