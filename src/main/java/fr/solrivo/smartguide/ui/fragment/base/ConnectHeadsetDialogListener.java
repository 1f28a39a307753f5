/*
 * Shows the connect-headset message in a dialog and turns its single button into an OK button that
 * closes the dialog when tapped.
 */
package fr.solrivo.smartguide.ui.fragment.base;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener;

class ConnectHeadsetDialogListener implements SMADialogListener {

    ConnectHeadsetDialogListener(POIBaseFragment fragment){this.fragment=fragment;}
    final POIBaseFragment fragment;

    @Override
    public void onCreate(Dialog dialog) {
        // The dialog layout must contain dialog_message and dialog_button; if either is missing,
        // findViewById returns null and the next call fails.
        TextView message = dialog.findViewById(R.id.dialog_message);
        message.setText(R.string.CONNECT_HEADSET);

        Button okBt = dialog.findViewById(R.id.dialog_button);
        okBt.setText(R.string.WORDING_OK);
        okBt.setOnClickListener(v -> dialog.dismiss());
    }
}
