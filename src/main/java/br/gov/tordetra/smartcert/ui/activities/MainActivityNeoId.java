/*
 * Shows a button menu: the sign button opens SignStep1Activity, and the transaction, certificate
 * and device buttons start GeralActivity with a screen name in the "acao" extra. GeralActivity
 * reads that extra only on a plain start, which this explicit intent is, since it has no action
 * and no START_WITH extra. Each click stores the name in tipoAcao before passing it on.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import br.gov.tordetra.smartcert.R;

public class MainActivityNeoId extends AppCompatActivity {

    private Button bt_assinatura;
    private Button bt_transacoes;
    private Button bt_certificados;
    private Button bt_dispositivos;
    private Button bt_configuracoes;

    private String tipoAcao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_neo_id);

        bt_assinatura = findViewById(R.id.bt_assinatura);
        bt_assinatura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                assinarDoc();
            }
        });

        bt_transacoes = findViewById(R.id.bt_transacao);
        bt_transacoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipoAcao = "transacao";
                executarAcao(tipoAcao);
            }
        });

        bt_certificados = findViewById(R.id.bt_certificados);
        bt_certificados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipoAcao = "certificado";
                executarAcao(tipoAcao);
            }
        });

        bt_dispositivos = findViewById(R.id.bt_dispositivos);
        bt_dispositivos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipoAcao = "dispositivo";
                executarAcao(tipoAcao);
            }
        });

        // From Marshmallow on, the status bar uses the same colour that GeralActivity's setupUI
        // sets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(getResources().getColor(R.color.degrade));
        }

    }

    public void assinarDoc(){
        startActivity(new Intent(this, SignStep1Activity.class));
    }

    public void executarAcao(String acao){
        Intent it = new Intent(this, GeralActivity.class);
        // The key must be "acao", the name GeralActivity.onCreate reads.
        it.putExtra("acao",acao);
        startActivity(it);
    }
}
