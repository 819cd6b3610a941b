package kr.ixtevio.lib.zoneplayer.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message with two buttons shown inside the popup player's own view. The popup lives in a
 * service window, where no Activity can host a dialog. A tap outside the box cancels it.
 */
public class PopupDialog extends FrameLayout {

    private final int requestCode;
    private final int resultCode;
    private final PopupDialogListener listener;

    public static PopupDialog with(Context context, int requestCode, int resultCode, String message,
                                   String button0, String button1, View parent, PopupDialogListener listener) {
        PopupDialog dialog = new PopupDialog(context, requestCode, resultCode, message, button0, button1, listener);
        ((ViewGroup) parent).addView(dialog, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return dialog;
    }

    PopupDialog(Context context, int requestCode, int resultCode, String message, String button0, String button1,
                PopupDialogListener listener) {
        super(context);
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.listener = listener;

        setBackgroundColor(0x99000000);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (PopupDialog.this.listener != null) {
                    PopupDialog.this.listener.onCancel();
                }
            }
        });

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        box.setClickable(true);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        box.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.BLACK);
        box.addView(text);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.addView(button(context, button0, 0));
        buttons.addView(button(context, button1, 1));
        box.addView(buttons);

        addView(box, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private Button button(Context context, String label, final int which) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onDialog(requestCode, resultCode, which);
                }
            }
        });
        return button;
    }

    public void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
