/*
 * Lists the certificates from Certificate.listWithPinChecked in a horizontal RecyclerView and
 * reports the chosen one to the parent fragment through Listener.onCertificateSelection. The list,
 * the adapter and the touch listener are set up once in onCreateView. A tap turns its position
 * into a Certificate through the adapter. A Handler posts a check 100 ms later that picks the
 * certificate by itself when the list holds exactly one. A parent that does not implement Listener
 * throws ClassCastException, which both paths catch, so no selection is reported.
 */
package br.gov.tordetra.smartcert.ui.fragments.sign;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.ui.adapters.SimpleCertificatesAdapter;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;
import br.gov.tordetra.smartcert.ui.utils.RecyclerClickListener;
import br.gov.tordetra.smartcert.ui.utils.RecyclerTouchListener;

import java.util.List;

public class SignStep1Fragment extends BaseFragment {

    private RecyclerView listCertificates;
    /**
     * Assigned in prepareRecyclerView; the click handler reads it to turn a tapped position back
     * into its Certificate.
     */
    private SimpleCertificatesAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_step1, container, false);
        prepareRecyclerView(view);
        return view;
    }

    private void prepareRecyclerView(View view) {
        // Items run left to right: the orientation is HORIZONTAL and the false flag means the
        // layout is not reversed.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        listCertificates = view.findViewById(R.id.listCertificates);
        listCertificates.setLayoutManager(linearLayoutManager);
        listCertificates.setHasFixedSize(true);
        // disable recycling of item views
        listCertificates.getRecycledViewPool().setMaxRecycledViews(0, 0);
        // RecyclerTouchListener passes the position of the touched item to onClick; long presses
        // are handled by an empty method.
        listCertificates.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), listCertificates, new RecyclerClickListener() {
            @Override
            public void onClick(View view, int position) {
                try {
                    // The position comes from the same list that was handed to the adapter, so it
                    // indexes that list directly.
                    Certificate certificadoSelecionado = adapter.getCertificate(position);

                    Listener parent = (Listener) getParentFragment();
                    parent.onCertificateSelection(certificadoSelecionado);
                } catch (final ClassCastException ex) {
                    // ignore
                }

            }

            @Override
            public void onLongClick(View view, int position) {
                // Not used
            }
        }));

        // Declared final so the delayed Runnable can read it; the adapter and the auto-select
        // check share this same list instance.
        final List<Certificate> certificates = Certificate.listWithPinChecked();
        adapter = new SimpleCertificatesAdapter(getActivity(), certificates);
        listCertificates.setAdapter(adapter);

        // select the certificate automatically when it is the only one, after a short delay
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only a list of exactly one certificate is selected automatically. An empty list
                // or several entries wait for a tap, and a screen left meanwhile has no parent.
                if (certificates.size() == 1 && getParentFragment() != null) {
                    try {
                        // Index 0 is valid here because the size check above has just confirmed
                        // exactly one element.
                        Certificate onlyCertificate = certificates.get(0);

                        Listener parent = (Listener) getParentFragment();
                        parent.onCertificateSelection(onlyCertificate);
                    } catch (ClassCastException ex) {
                        // ignore
                    }
                }
            }
        }, 100);
    }

    @Override
    protected void setUpBroadcastReceiver() {

    }

    /**
     * Package-private, so only fragments in this package can act as the parent that receives the
     * selection.
     */
    interface Listener {
        public void onCertificateSelection(Certificate certificate);
    }

}
