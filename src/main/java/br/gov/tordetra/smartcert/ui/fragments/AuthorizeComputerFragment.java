/*
 * Lets the user name and approve or reject a computer passed in the fragment arguments. Approve
 * first validates the name, then asks the base class for a secure web-service check tagged
 * "AUTHORIZE_COMPUTER_FRAGMENT". The receiver registered in onResume listens on that same action
 * name and starts the real authorization only when the broadcast carries OK. The authorization
 * task shows a waiting popup, then a success popup whose action forces a computers refresh and
 * reports true to the host activity. Reject reports false directly, so the host activity must
 * implement OnComputerAuthorizationListener, since both paths cast to it.
 */
package br.gov.tordetra.smartcert.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Computer;
import br.gov.tordetra.smartcert.refreshers.ComputersRefresher;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.ui.asynctasks.AuthComputerTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.utils.ClearTextTextWatcher;
import br.gov.tordetra.smartcert.ui.utils.DelayedTextWatcher;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class AuthorizeComputerFragment extends BaseFragment {

    private Computer computer;
    private TextInputEditText etName;
    private TextInputLayout computerNameTextInputLayout;
    private Button btnApprove;
    private Button btnDisapprove;
    /**
     * Set in the task's onPreExecute and cleared in onPostExecute; because the instance is
     * retained, the flag survives recreation and onActivityCreated can reshow the waiting popup.
     */
    private boolean isTaskRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps computer, isTaskRunning and the running task's link to this
        // fragment across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_authorize_device, container, false);

        // A missing key yields null, which is handled below by disabling both buttons.
        computer = (Computer) getArguments().getSerializable("EXTRA_COMPUTER_KEY");

        etName = (TextInputEditText) v.findViewById(R.id.etComputerName);
        computerNameTextInputLayout = (TextInputLayout) v.findViewById(R.id.computerNameTextInputLayout);

        btnApprove = (Button) v.findViewById(R.id.btnApprove);
        btnDisapprove = (Button) v.findViewById(R.id.btnDisapprove);

        setupPopups(v);

        etName.addTextChangedListener(new ClearTextTextWatcher(getActivity(), etName));

        // Without a computer nothing can be authorized, so both actions are blocked and the
        // invalid-pairing QR message is shown instead of a name.
        if (computer != null) {
            etName.setText(computer.name);
        } else {
            btnApprove.setEnabled(false);
            btnDisapprove.setEnabled(false);
            showError(getString(R.string.qr_code_pareamento_invalido));
        }

        // The click does not authorize directly: it starts the secure check, and authorization
        // continues in the receiver when an OK result arrives.
        btnApprove.setOnClickListener(v1 -> {
            if (!validateName())
                return;

            performSecureWSTask("AUTHORIZE_COMPUTER_FRAGMENT");
        });

        btnDisapprove.setOnClickListener(v1 -> {
            ((OnComputerAuthorizationListener) getActivity()).onComputerAuthorization(false);
        });

        // Revalidates the name through a DelayedTextWatcher, so the error appears or clears as the
        // text changes without waiting for a click.
        etName.addTextChangedListener(new DelayedTextWatcher(getActivity(), new Runnable() {
            @Override
            public void run() {
                validateName();
            }
        }));

        return v;
    }

    /**
     * The check uses trimmed text, so "   " counts as empty: it shows the error, focuses the field
     * and returns false; any other text hides the error and returns true.
     */
    private boolean validateName() {
        if (etName.getText().toString().trim().isEmpty()) {
            computerNameTextInputLayout.setError(getString(R.string.please_inform_computer_name));
            etName.requestFocus();
            return false;
        } else {
            computerNameTextInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void handleApprove() {
        // Stores the text untrimmed, so surrounding spaces reach the task even though validateName
        // only checked the trimmed value.
        computer.name = etName.getText().toString();
        new AuthComputerTask(getContext()) {
            @Override
            protected void onPreExecute() {
                showAguarde(getString(R.string.message_authorizing_computer));
                isTaskRunning = true;
            }

            @Override
            protected void onPostExecute(TaskResult<Computer> result) {
                // Hides the waiting popup before the outcome is shown, in both the success and the
                // failure branch.
                showPrincipal();

                if (result.isSuccessful()) {
                    showCerto(getString(R.string.message_success_computer_authorization));

                    // The refresh and the listener call run only when the user confirms the
                    // success popup, not as soon as the task ends.
                    setCertoAction(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getActivity(), ComputersRefresher.class);
                            // Starts ComputersRefresher as a service with FORCED set to true
                            // before telling the activity that the computer was authorized.
                            intent.putExtra("FORCED", true);
                            getActivity().startService(intent);
                            ((OnComputerAuthorizationListener) getActivity()).onComputerAuthorization(true);
                        }
                    });
                } else {
                    showError(result);
                }
                // Cleared after either outcome, so a later recreation does not reshow the waiting
                // popup.
                isTaskRunning = false;
            }
        }.execute(computer);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpToolBar();
        // After recreation with a task still in flight, the waiting popup is shown again, this
        // time without the authorizing message.
        if (isTaskRunning) {
            showProgressDialog();
        }
    }

    @Override
    public void onDetach() {
        // Com isso, se a Task terminar antes de o usuário clicar no CERTO ou TENTAR NOVAMENTE,
        // ao menos fechamos o POP-UP de aguarde.
        // Se não fizessemos este showPrincipal, o POP-UP de aguarde ficaria congelado.
        showPrincipal();
        super.onDetach();
    }

    private void showProgressDialog() {
        showAguarde();
    }

    /**
     * A new receiver is built on every onResume and unregistered in onPause, so at most one
     * registration is active at a time.
     */
    private BroadcastReceiver receiver = null;

    @Override
    protected void setUpBroadcastReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Results result = (Results) intent.getSerializableExtra("RESULT");

                // UPDATE_VERSION shows the update popup, OK proceeds to the authorization task,
                // and every other result is reported as a no-connection error.
                switch (result) {
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    case OK:
                        handleApprove();
                        break;
                    default:
                        String message = context.getResources().getString(R.string.message_error_no_connection);
                        showError(message);
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((receiver),
                new IntentFilter("AUTHORIZE_COMPUTER_FRAGMENT"));
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpBroadcastReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; broadcasts sent while the fragment is paused
        // are not received.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    public interface OnComputerAuthorizationListener {

        public void onComputerAuthorization(boolean authorized);
    }
}
