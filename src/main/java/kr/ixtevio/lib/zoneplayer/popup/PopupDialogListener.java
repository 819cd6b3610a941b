package kr.ixtevio.lib.zoneplayer.popup;

/**
 * Answer of a PopupDialog: which is the index of the button pressed (0 first, 1 second).
 */
public interface PopupDialogListener {
    void onDialog(int requestCode, int resultCode, int which);

    void onCancel();
}
