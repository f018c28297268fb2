/*
 * On releases before Android 12 (API 31, VERSION_CODES.S), the find button gets its click listener
 * only if WRITE_EXTERNAL_STORAGE is already granted; from S on it is always wired. A click opens a
 * chooser over ACTION_OPEN_DOCUMENT from S on, or over ACTION_GET_CONTENT before it.
 * onActivityResult forwards whatever data Uri comes back, together with its display name.
 */
package br.gov.tordetra.smartcert.ui.fragments.sign;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.utils.FileUtils;

/**
 * Second step of signing: opens a system picker and passes the chosen file's Uri and display name
 * to the parent fragment, or else the host activity, through Listener.
 */
public class SignStep2Fragment extends Fragment {

    private final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Request code given to startActivityForResult for the picker; onActivityResult does not
     * compare against it.
     */
    private static final int ACTIVITY_RESULT_IMPORT = 1;
    private View view = null;
    private int permissionCheck;
    private Button btnFind;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_step2, container, false);
        this.view = view;
        btnFind = view.findViewById(R.id.btnFind);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // PERMISSION_DENIED is -1 and PERMISSION_GRANTED is 0, so a negative result means
            // denied; the button is then made unclickable and gets no listener.
            if (permissionCheck < 0) {
                btnFind.setClickable(false);
            } else {
                prepareSelectFileFeature(view);
            }
        }else{
            prepareSelectFileFeature(view);
        }

        return view;
    }

    public void prepareSelectFileFeature(View view) {
        btnFind.setClickable(true);
        btnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                }else{
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                }
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");

                // Wraps the picker in a system chooser titled "File", so the user picks which app
                // provides the document.
                intent = Intent.createChooser(intent, "File");
                startActivityForResult(intent, ACTIVITY_RESULT_IMPORT);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode,resultCode,intentData);

        Environment.serproidLog("SignStep2Fragment.onActivityResult");

        // Only the presence of a data Intent decides whether to forward; a result that comes back
        // without one reports nothing.
        if (intentData != null) {
            Uri fileUri = intentData.getData();
            // A parent fragment takes priority; the activity receives the callback only when this
            // fragment is hosted directly.
            Listener parent = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
            // The display name is resolved from the Uri by FileUtils.getFileName, since a content
            // Uri does not carry a readable file name.
            parent.onFileSelection(fileUri, FileUtils.getFileName(getActivity(), fileUri));
        }
    }

    public interface Listener {

        public void onFileSelection(Uri filename, String displayName);
    }
}
