/*
 * Last step after signing: shows the generated file name and offers to sign another file, or to
 * share or save the signed one. Below Android 12 the second button reads share, calls the
 * listener's onShare, and the text names the Downloads directory. From S on, it reads save and
 * opens ACTION_CREATE_DOCUMENT with the name as the suggested title, and the Uri the user picks is
 * passed to onSave. Every callback goes to the parent fragment when there is one, otherwise to the
 * host activity.
 */
package br.gov.tordetra.smartcert.ui.fragments.sign;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.gov.tordetra.smartcert.R;

public class SignStep4Fragment extends Fragment {

    /**
     * Request code for the create-document screen; onActivityResult does not compare against it.
     */
    private static final int CREATE_FILE = 1;
    private TextView txtContent;
    private Button btnNew;
    /**
     * Stays empty until setGeneratedFileName is called, so updateUI would fill the message with an
     * empty name.
     */
    private String generatedFileName = "";
    private Button btnShare;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_step4, container, false);
        txtContent = view.findViewById(R.id.txtContent);
        btnShare = view.findViewById(R.id.btnShare);
        btnNew = view.findViewById(R.id.btnAnotherFile);

        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Listener parent = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
                parent.onSignNewFile();
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button does two jobs: below S it delegates sharing to the listener,
                // from S on this fragment opens the save screen itself.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    Listener parent = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
                    parent.onShare();
                }else{
                    showSaveSignedFileUI();
                }
            }
        });


        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * May be called before the view exists; txtContent is null then, so the update is left to
     * onResume.
     */
    public void setGeneratedFileName(String generatedFileName) {
        this.generatedFileName = generatedFileName;

        if(txtContent != null){
            updateUI();
        }
    }

    private void updateUI(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // The second argument names the public Downloads directory from
            // android.os.Environment, not the app's own Environment class.
            txtContent.setText(getString(R.string.step3_content_text_after_sign, generatedFileName, Environment.DIRECTORY_DOWNLOADS));
            btnShare.setText(R.string.btnShare);
        }else{
            this.txtContent.setText(getString(R.string.file_signed_call_to_save_message,generatedFileName));
            btnShare.setText(R.string.btnSave);
        }
    }
    // ask the user where to save the signed file
    public void showSaveSignedFileUI(){
        Intent intent;
        intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // EXTRA_TITLE pre-fills the save screen with the signed file's name; the user can still
        // change it.
        intent.putExtra(Intent.EXTRA_TITLE, this.generatedFileName);

        startActivityForResult(intent, CREATE_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode,resultCode,intentData);

        // Only the presence of a data Intent decides whether to forward; a result that comes back
        // without one never reaches onSave.
        if (intentData != null) {
            Uri fileUri = intentData.getData();
            Listener parent = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
            parent.onSave(fileUri);
        }
    }

    /**
     * The parent fragment of SignStep4Fragment, or else its host activity, implements this.
     */
    public interface Listener {
        public void onSignNewFile();
        public void onShare();
        /**
         * dest is the document Uri the user created on the save screen, into which the signed file
         * is expected to be written.
         */
        public void onSave(Uri dest);
    }
}
