/*
 * Lets the user link a computer by scanning a QR code and naming it. The authorize button starts a
 * ZXing scan, and onActivityResult stores the parsed result in scanResult before calling
 * performSecureWSTask with the action "AUTH_COMPUTER_FRAGMENT". The receiver registered under that
 * same action reacts to a Results extra. On OK it builds a Computer from the stored scan contents
 * and opens the naming dialog. Confirming a non-blank name runs AuthComputerTask, and success
 * forces a ComputersRefresher run and notifies the Listener.
 */
package br.gov.tordetra.smartcert.ui.fragments.emission;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Computer;
import br.gov.tordetra.smartcert.refreshers.ComputersRefresher;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.ui.asynctasks.AuthComputerTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;
import br.gov.tordetra.smartcert.ui.utils.ClearTextTextWatcher;
import br.gov.tordetra.smartcert.ui.utils.DelayedTextWatcher;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class AuthComputerFragment extends BaseFragment {

  /**
   * Created anew on every onResume, and unregistered in onPause and after a successful
   * authorization.
   */
  private BroadcastReceiver receiver = null;
  private Button btnAuthorize;
  private Button btnNotNow;
  private Listener listener;
  /**
   * The receiver reads this on OK, so it must be set by onActivityResult before that broadcast
   * arrives.
   */
  private IntentResult scanResult = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_intro_auth_computer, container, false);
    final AuthComputerFragment me = this;
    btnAuthorize = view.findViewById(R.id.btnAuthorizeComputer);
    btnAuthorize.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // forSupportFragment routes the scan result back to this fragment's onActivityResult
        // rather than only to the activity.
        IntentIntegrator.forSupportFragment(me).initiateScan();
      }
    });

    btnNotNow = view.findViewById(R.id.button_not_now);
    btnNotNow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onComputerAuthorizationCompleted();
      }
    });

    // The activity is checked before the parent fragment; if neither implements Listener, listener
    // stays null.
    if (getActivity() != null && getActivity() instanceof Listener)
      listener = (Listener) getActivity();
    else if (getParentFragment() != null && getParentFragment() instanceof Listener)
      listener = (Listener) getParentFragment();

    setupPopups(view);

    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // parseActivityResult returns null for request codes the scanner did not start, and those
    // results go to super.
    scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
    if (scanResult != null) {
      if (scanResult.getContents() != null) {
        // This action name must match the IntentFilter used in setUpBroadcastReceiver, or the
        // result never reaches this fragment.
        performSecureWSTask("AUTH_COMPUTER_FRAGMENT");
      }
      else if (resultCode == Activity.RESULT_CANCELED) {
        // Only a cancelled scan shows this toast; any other result without contents does nothing.
        Toast.makeText(getActivity(), getResources().getString(R.string.qr_code_cancelled), Toast.LENGTH_LONG).show();
      }
    }
    else {
      super.onActivityResult(requestCode, resultCode, intent);
    }
  }

  private void showDialog(Computer computer) {

    View layout = LayoutInflater.from(getActivity()).inflate(R.layout.alert_computer_name, null);

    final TextInputEditText etName = layout.findViewById(R.id.etComputerName);
    final TextInputLayout computerNameTextInputLayout = layout.findViewById(R.id.computerNameTextInputLayout);

    // A null computer, as Computer.from may pass from the receiver, only shows a toast and no
    // dialog.
    if (computer == null) {
      Toast.makeText(getContext(), "QR-Code inválido!", Toast.LENGTH_LONG).show();
    }
    else {

      etName.addTextChangedListener(new ClearTextTextWatcher(getActivity(), etName));

      etName.setText(computer.name);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle("Vincular Computador");
      builder.setView(layout);

      builder.setNegativeButton("Desistir", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          showPrincipal();
        }
      });

      // Its listener is set once the dialog shows, so a blank name keeps the dialog open.
      builder.setPositiveButton("Confirmar", null);

      // This watcher is added after setText, so the prefilled name does not trigger validation;
      // only the user's later edits do.
      etName.addTextChangedListener(new DelayedTextWatcher(getActivity(), new Runnable() {
        @Override
        public void run() {
          validateName(computerNameTextInputLayout, etName);
        }
      }));

      // getButton returns the button only once the dialog is shown, so the custom click handler
      // must be attached after show().
      final AlertDialog dialog = builder.show();
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // A blank name skips authorization and shows its error on the open dialog.
          if (!validateName(computerNameTextInputLayout, etName))
            return;

          dialog.dismiss();
          // The stored name is the untrimmed text, because validation only checks that the trimmed
          // text is non-empty.
          computer.name = etName.getText().toString();
          authorize(computer);
        }
      });
    }
  }

  /**
   * Trims before checking, so "  " becomes "" and returns false after setting the error and
   * focusing the field. Otherwise it disables the error and returns true.
   */
  private boolean validateName(TextInputLayout layout, TextInputEditText et) {
    String name = et.getText().toString().trim();

    if (name.isEmpty()) {
      layout.setError(getString(R.string.please_inform_computer_name));
      et.requestFocus();
      return false;
    }
    else {
      layout.setErrorEnabled(false);
    }
    return true;
  }

  private void authorize(Computer computer) {

    (new AuthComputerTask(getContext()) {
      @Override
      protected void onPostExecute(TaskResult<Computer> result) {
        // On success it refreshes computers with FORCED set, stops listening for broadcasts, then
        // hands control to the Listener.
        if (result.isSuccessful()) {
          showPrincipal();
          Intent intent = new Intent(getActivity(), ComputersRefresher.class);
          intent.putExtra("FORCED", true);
          getActivity().startService(intent);
          // Unregistering here keeps a later OK broadcast from reopening the naming dialog for
          // this scan.
          LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
          listener.onComputerAuthorizationCompleted();
        }
        else
          showError(result);
      }

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        showAguarde(getString(R.string.message_authorizing_computer));
      }
    }).execute(computer);
  }

  @Override
  protected void setUpBroadcastReceiver() {
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Results results = (Results) intent.getSerializableExtra("RESULT");

        switch (results) {
          case UPDATE_VERSION:
            showUpdate();
            break;
          case OK:
            // Uses the contents stored by onActivityResult, so this depends on the scan having
            // happened first.
            showDialog(Computer.from(scanResult.getContents()));
            break;
          // Every result other than UPDATE_VERSION and OK is reported as a connection error.
          default:
            String msg = context.getResources().getString(R.string.message_error_no_connection);
            showError(msg);
        }
      }
    };
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("AUTH_COMPUTER_FRAGMENT"));
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registration is paired with the unregister in onPause, so each resume creates a fresh
    // receiver.
    setUpBroadcastReceiver();

  }

  @Override
  public void onPause() {
    super.onPause();
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
  }

  /**
   * Called both when the user skips with "not now" and after a successful authorization.
   */
  public interface Listener {
    void onComputerAuthorizationCompleted();
  }
}
