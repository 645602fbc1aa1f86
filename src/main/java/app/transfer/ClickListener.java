package app.transfer;

import android.content.Intent;
import android.os.Message;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;

import com.ixrotia.MainActivity;

import l.o_2;

import m.U0_2;

/**
 * One listener shared by several click targets. Kind selects how target is cast and what the click
 * does.
 */
public final class ClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            // Opens a chooser for any file type with multiple selection allowed. The result
            // returns with request code 2002.
            case 0:
                ((MainActivity) target).startActivityForResult(Intent.createChooser(new Intent()
                        .setType("*/*")
                        .setAction(Intent.ACTION_GET_CONTENT)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
                        "Select a file"),
                        2002);
                return;
            case 1:
                ((Preference) target).r(view);
                return;
            case 2:
                com.google.android.material.datepicker.j_2 picker = (com.google.android.material.datepicker.j_2) target;
                // Switches between Z values 1 and 2 by calling T with the other value. Any other
                // value does nothing.
                int i = picker.Z;
                if (i == 2) {
                    picker.T(1);
                    return;
                } else if (i == 1) {
                    picker.T(2);
                    return;
                } else {
                    return;
                }
            case 3:
                g.f_2 controller = (g.f_2) target;
                Message message = null;
                // Sends the stored message for whichever of i, l or o was clicked, if that message
                // is set. Message 1 carrying b is sent through F in every case.
                if (view == controller.i && controller.k != null) {
                    message = Message.obtain(controller.k);
                } else if (view == controller.l && controller.n != null) {
                    message = Message.obtain(controller.n);
                } else if (view == controller.o && controller.q != null) {
                    message = Message.obtain(controller.q);
                }
                if (message != null) {
                    message.sendToTarget();
                }
                controller.F.obtainMessage(1, controller.b).sendToTarget();
                return;
            case 4:
                ((k.a_2) target).a();
                return;
            default:
                // collapseActionView is called only when both M and its b are non-null.
                U0_2 toolbarWidgetWrapper = ((Toolbar) target).M;
                o_2 expandedItem = toolbarWidgetWrapper == null ? null : toolbarWidgetWrapper.b;
                if (expandedItem != null) {
                    expandedItem.collapseActionView();
                    return;
                }
                return;
        }
    }
}
