/*
 * Intro screen with two buttons: the first-access button notifies the host through
 * Listener.onDeviceRegistered, and the other opens a fixed web address in whatever app handles
 * ACTION_VIEW. The listener is looked up from the activity first, then the parent fragment, and
 * the host must implement it because the click handler calls it without a null check.
 */
package br.gov.tordetra.smartcert.ui.fragments.emission;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import br.gov.tordetra.smartcert.R;

public class RegisterDeviceFragment extends Fragment {

    private Listener listener;

    private Button btnFirstAccess;
    private Button whtButton;



    public interface Listener {
        void onDeviceRegistered();
    }

    public RegisterDeviceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_register_device, container, false);

        btnFirstAccess = view.findViewById(R.id.button_first_access);

        btnFirstAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeviceRegistered();
            }
        });

        whtButton = view.findViewById(R.id.button_whats);

        whtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://shop.example/idapp";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });


        // The lookup runs after the click handlers are attached; this is enough because the
        // handlers read the field only when clicked, after onCreateView has returned.
        if (getActivity() != null && getActivity() instanceof Listener) {
            listener = (Listener) getActivity();
        } else if (getParentFragment() != null && getParentFragment() instanceof Listener) {
            listener = (Listener) getParentFragment();
        }



        return view;
    }
}
