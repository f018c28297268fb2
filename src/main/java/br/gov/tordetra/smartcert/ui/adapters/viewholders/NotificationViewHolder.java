package br.gov.tordetra.smartcert.ui.adapters.viewholders;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Notification;
import br.gov.tordetra.smartcert.notifications.NotificationsService;

import com.orm.SugarRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row for a stored notification. Tapping it opens the authentication screen that matches the
 * notification type.
 */
public class NotificationViewHolder extends RecyclerView.ViewHolder {

    private TextView type;
    private TextView date;
    private TextView hour;
    private TextView computer;
    private TextView certificate;
    private Context context;
    
    public NotificationViewHolder(View view) {
        super(view);
        type = view.findViewById(R.id.txtType);
        date = view.findViewById(R.id.txtDate);
        hour = view.findViewById(R.id.txtHour);
        certificate = view.findViewById(R.id.txtCertificate);
        computer = view.findViewById(R.id.txtComputer);
        view.setOnClickListener(new SelectedItem());
        // This view context, not bind's parameter, is what the click handler uses to start
        // screens.
        context = view.getContext();
    }

    public void bind(Context context, Notification notification){
        // The notification id is kept invisibly in this view so the click handler can reload it
        certificate.setText(notification.getId().toString());
        certificate.setTextColor(context.getResources().getColor(android.R.color.transparent));
        // A missing key or unparsable date stops binding at that point and leaves the type, date
        // and hour blank, so a reused row shows nothing of the previous notification.
        try {
            JSONObject message = notification.getJSONMessage();
            String typeNotification = message.getString("typeNotification");
            String createdAt = message.getString("createdAt");


            // createdAt must match this pattern. The one parsed Date is then reformatted twice by
            // changing the pattern on the same formatter.
            SimpleDateFormat dateParser = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date d = dateParser.parse(createdAt);

            type.setText(Notification.Label.getMessage(typeNotification));

            dateParser.applyPattern("dd/MM/yyyy");
            date.setText(dateParser.format(d));

            dateParser.applyPattern("HH:mm:ss");
            hour.setText(dateParser.format(d));


            computer.setVisibility(View.GONE);
        } catch(JSONException|ParseException error){
            type.setText("");
            date.setText("");
            hour.setText("");
        }
    }

    private class SelectedItem implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The id is read back from the hidden text, which bind stores first.
            Notification notification = SugarRecord.findById(Notification.class, Integer.parseInt(certificate.getText().toString()));
            JSONObject message = notification.getJSONMessage();

            Log.i("XXX message:", message.toString());
            try {
                String typeNotification = message.getString("typeNotification");
                String idNotification = message.getString("idSolicitacao");

                // "assinatura_driver" also needs idCertificado, idMaquina and nomeAplicativo.
                // Every other type goes to the third-party screen with nomeAplicativo and ni. A
                // missing key ends the click without opening anything, and a toast says so.
                if ("assinatura_driver".equals(typeNotification)) {
                    String idCertificado = message.getString("idCertificado");
                    String idMachine = message.getString("idMaquina");
                    String appName = message.getString("nomeAplicativo");

                    NotificationsService.showAuthenticationActivity(context, idNotification, idCertificado, idMachine, appName);
                }
                else {
                    String appName = message.getString("nomeAplicativo");
                    String ni = message.getString("ni");
                    NotificationsService.showAuthenticationThirdPartActivity(context,
                        idNotification, typeNotification, appName, ni);
                }


            }
            catch(JSONException jsonException) {
                Toast.makeText(context, R.string.text_general_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
