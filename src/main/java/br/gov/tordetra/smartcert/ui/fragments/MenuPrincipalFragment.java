/*
 * Shows the app's main menu and the application version, and sends each button's action, as a
 * plain string such as "certificado", to the host GeralActivity through navegar. Below Android 12
 * (S), the signing button first checks write access to external storage. If access is denied, the
 * button asks the activity to request the permission and does nothing else. Views are looked up in
 * onActivityCreated, after onCreateView has inflated the layout, so getView() is non-null there.
 */
package br.gov.tordetra.smartcert.ui.fragments;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Notification;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;
import br.gov.tordetra.smartcert.ui.activities.SignStep1Activity;

public class MenuPrincipalFragment extends Fragment {

    private String tipoAcao;
    private TextView versionTextView;
    private RelativeLayout rl_assinatura;
    private Button bt_assinatura;
    private Button bt_certificados;
    private Button bt_dispositivos;
    private Button bt_notificacoes;
    private Button bt_authorize;

    private ImageView notificationBadgeImageView;

    /**
     * Request code for the storage permission. The request itself is made by
     * GeralActivity.requestWritePermission.
     */
    private final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private int permissionCheck;

    public MenuPrincipalFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_principal, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        versionTextView = (TextView) getView().findViewById(R.id.versionTextView);
		// Shows the version stored in Preferences, prefixed with "v".
		versionTextView.setText("v" + Preferences.instance(getActivity()).getApplicationVersion());

        rl_assinatura = (RelativeLayout) getView().findViewById(R.id.rl_assinatura);

        bt_assinatura = (Button) getView().findViewById(R.id.bt_assinatura);
        bt_assinatura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On releases before S, WRITE_EXTERNAL_STORAGE is checked at tap time. From S on,
                // signing starts without any check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // checkSelfPermission returns PERMISSION_DENIED, which is negative, when
                    // access is not granted. In that case only the request is made, and the user
                    // must tap again after granting.
                    if (permissionCheck < 0) { //Não está liberado
                        ((GeralActivity) getActivity()).requestWritePermission();
                    } else {
                        tipoAcao = "assinatura";
                        // tipoAcao records the last chosen action, and executarAcao forwards that
                        // same string.
                        MenuPrincipalFragment.this.executarAcao(tipoAcao);
                    }
                } else {
                    tipoAcao = "assinatura";
                    MenuPrincipalFragment.this.executarAcao(tipoAcao);
                }
            }
        });

        bt_certificados = (Button) getView().findViewById(R.id.bt_certificados);
        bt_certificados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipoAcao = "certificado";
                MenuPrincipalFragment.this.executarAcao(tipoAcao);
            }
        });

        bt_dispositivos = (Button) getView().findViewById(R.id.bt_dispositivos);
        bt_dispositivos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipoAcao = "dispositivo";
                MenuPrincipalFragment.this.executarAcao(tipoAcao);
            }
        });

        bt_notificacoes = (Button) getView().findViewById(R.id.bt_notificacoes);
        bt_notificacoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipoAcao = "notificacao";
                MenuPrincipalFragment.this.executarAcao(tipoAcao);
            }
        });

        notificationBadgeImageView = (ImageView) getView().findViewById(R.id.badge_has_notifications);

        bt_authorize = (Button) getView().findViewById(R.id.bt_authorize);
        bt_authorize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipoAcao = "chave de acesso";
                MenuPrincipalFragment.this.executarAcao(tipoAcao);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both branches show the signing row, so it is visible on every resume at any SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rl_assinatura.setVisibility(View.VISIBLE);
        } else {
            rl_assinatura.setVisibility(View.VISIBLE);
        }
    }

    public void assinarDoc(){
        // Opens the first signing step directly instead of going through GeralActivity.navegar.
        Intent it = new Intent(getActivity(), SignStep1Activity.class);
        startActivity(it);
    }

    /**
     * The host must be a GeralActivity, which maps the action string to a screen. Any other host
     * makes the cast throw.
     */
    public void executarAcao(String tipo) {
        ((GeralActivity)getActivity()).navegar(tipo);
    }

    private Boolean hasNotificaton() {
        // True when at least one Notification row is stored locally.
        return Notification.count(Notification.class) > 0;
    }
}
