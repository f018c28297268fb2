/*
 * Shows the chosen file's name in a colored, bold span and embeds an AuthorizeActionFragment that
 * collects the PIN, with "Assinar" and "Cancelar" as its button labels. setFilename has to run
 * before onResume for the name to appear, because showFilename runs there and returns early on the
 * empty default. On approve, below Android 12 the storage permission is checked first, an empty
 * PIN shows an error, and otherwise the parent's onSign(pin, false) is called. On cancel, the
 * activity's back press is triggered.
 */
package br.gov.tordetra.smartcert.ui.fragments.sign;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.ui.fragments.AuthorizeActionFragment;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;
import br.gov.tordetra.smartcert.utils.Strings;

public class SignStep3Fragment extends BaseFragment implements AuthorizeActionFragment.Listener {

    /**
     * Request code for the WRITE_EXTERNAL_STORAGE request made in onApprove; the grant result goes
     * to the activity's permission callback, not to this fragment.
     */
    public static int SAVE_FILE_PERMISSION = 11;

    private TextView txtContent;
    /**
     * An empty string means no file yet; showFilename draws nothing until setFilename supplies a
     * name.
     */
    private String filename = "";
    /**
     * Nothing in this class assigns it, so ARGUMENT_PIN is passed to the child as null.
     */
    private String encryptedPIN = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_step3, container, false);
        txtContent = view.findViewById(R.id.txtContent);

        // A new AuthorizeActionFragment replaces the old one each time the view is created, so the
        // PIN form starts fresh.
        includePinFragment();

        return view;
    }

    private void includePinFragment() {
        Bundle bundle = new Bundle();
        AuthorizeActionFragment authorizeActionFragment = new AuthorizeActionFragment();

        bundle.putString("ARGUMENT_PIN", encryptedPIN);
        bundle.putString("BTN_APPROVE_TEXT","Assinar");
        bundle.putString("BTN_DISAPPROVE_TEXT", "Cancelar");
        // Cancel closes the step without asking for the PIN first.
        bundle.putBoolean("DISAPPROVE_SHOULD_ASK_PIN", false);

        authorizeActionFragment.setArguments(bundle);

        // The commit is asynchronous, so the child is attached after this view has been returned
        // and containerAction exists in it.
        getChildFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.containerAction, authorizeActionFragment)
                .commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupPopups(getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running this in onResume makes a name set while the fragment was off screen show up when
        // it returns.
        showFilename();
    }

    private void showFilename() {
        if (filename.equals("")) return;

        String contentText = getString(R.string.step3_content_text, filename);
        // indexOf finds the first occurrence: for contentText "Sign a.pdf now" and filename
        // "a.pdf", fileIndex is 5 and fileSize is 5, so both spans cover characters 5 to 10.
        int fileIndex = contentText.indexOf(filename);
        int fileSize = filename.length();
        Spannable spannable = new SpannableString(contentText);
        // set the color
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.statusDispositivos)), fileIndex, fileIndex + fileSize,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // set the bold style
        spannable.setSpan(new StyleSpan(Typeface.BOLD), fileIndex, fileIndex + fileSize, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // set the spannable to the text view
        txtContent.setText(spannable);
    }

    @Override
    protected void setUpBroadcastReceiver() {

    }

    public void setFilename(String filename) {
        this.filename = filename;
    }


    @Override
    public void onApprove(String pin) {
        // Below S, a missing permission triggers the request and then returns without checking the
        // PIN; the user has to tap approve again once permission is granted.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // request WRITE_EXTERNAL_STORAGE in order to save the signed file
            if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SAVE_FILE_PERMISSION);
                return;
            }
        }

        // Strings.isNullOrEmpty treats both a null and an empty PIN as missing, and the user stays
        // on this step with an error message.
        if (Strings.isNullOrEmpty(pin)) {
            showError(getString(R.string.message_error_pin_empty));
            return;
        }

        Listener parent = (Listener) getParentFragment();
        // The second argument is always false from this step.
        parent.onSign(pin, false);

    }

    @Override
    public void onDisapprove(String pin) {
        // The user clicked on Cancel
        getActivity().onBackPressed();
    }

    /**
     * Only onSign is called from this class; getCertificate and onSignAnotherFile are for other
     * callers of the parent.
     */
    interface Listener {
        public Certificate getCertificate();
        public void onSign(String pin, Boolean authenticate);
        public void onSignAnotherFile();
    }
}
