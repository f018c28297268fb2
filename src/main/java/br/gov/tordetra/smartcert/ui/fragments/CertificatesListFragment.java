/*
 * Lists the device's certificates in a swipe-to-refresh RecyclerView and runs per-certificate
 * actions (removal, fingerprint on/off, PIN check, email edit, PIN recovery) from a contextual
 * action mode that holds at most one selected row. Each sync or removal passes one of three action
 * strings to performSecureWSTask. The LocalBroadcastManager receiver whose filter has the same
 * string then reacts to the Results value in the broadcast. Those receivers are registered in
 * onResume and dropped in onPause. On OK, a sync reloads the list with ListCertificateTask and
 * reconciles the stored Certificate records with it, while each removal first asks for
 * confirmation in a Sim/Não dialog.
 */
package br.gov.tordetra.smartcert.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.ui.activities.CertificateFingerprintActivity;
import br.gov.tordetra.smartcert.ui.activities.CheckPinActivity;
import br.gov.tordetra.smartcert.ui.activities.EmailViewActivity;
import br.gov.tordetra.smartcert.ui.adapters.CertificatesAdapter;
import br.gov.tordetra.smartcert.ui.adapters.actionmode.CertificatesActionModeCallback;
import br.gov.tordetra.smartcert.ui.asynctasks.ListCertificateTask;
import br.gov.tordetra.smartcert.ui.asynctasks.RemoveCertificateTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.dialogs.SendRecoveryEmailDialog;
import br.gov.tordetra.smartcert.ui.utils.RecyclerClickListener;
import br.gov.tordetra.smartcert.ui.utils.RecyclerTouchListener;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

public class CertificatesListFragment extends BaseFragment implements CertificatesActionModeCallback.Listener {

	public static final String TAG = "CERTIFICATES_LIST_FRAGMENT";
	/**
	 * Request code for CertificateFingerprintActivity; onActivityResult resyncs only when that
	 * activity returns with this code and RESULT_OK.
	 */
	private static final int REQUEST_CERTIFICATE_FINGERPRINT = 1010;
	private RecyclerView listCertificates;
	/**
	 * Selection captured with adapter.getSelectedItems() when an action starts, and read later by
	 * removeCertificates, removeFingerprint and verifyCertificateChecked, so it must be set before
	 * their dialog or resume step runs.
	 */
	private List<Certificate> certificates;
	private Button btAddCertificate;
	private CertificatesAdapter adapter;
	/**
	 * True while a RemoveCertificateTask is between onPreExecute and onPostExecute; because the
	 * instance is retained, onActivityCreated uses it to bring the wait message back.
	 */
	private boolean isTaskRunning = false;
	private ActionMode actionMode;
	private CertificatesActionModeCallback callback;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * The three receivers are rebuilt on every onResume and unregistered in onPause, so broadcasts
	 * are handled only while the fragment is resumed.
	 */
	private BroadcastReceiver receiverCertificates = null;
	private BroadcastReceiver receiverRemove = null;
	private BroadcastReceiver receiverRemoveFingerprint = null;
	/**
	 * Set by onCheckPin before CheckPinActivity opens; the next onResume compares pin-check flags
	 * once and clears it.
	 */
	private Boolean needVerifyCertificateChecked = false;
	/**
	 * Raised during reconciliation in showCertificates when a stored certificate has no email, and
	 * consumed by the single toast at the end of that run.
	 */
	private Boolean thereIsCertificateWithNoEmail = false;
	/**
	 * Built once per view with shared Sim/Não handlers; the receivers set title and message each
	 * time before show().
	 */
	private AlertDialog.Builder removeCertsDialogBuilder;
	private AlertDialog.Builder removeFingerprintDialogBuilder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The retained instance keeps the captured selection and isTaskRunning across activity
		// recreation, while the view and the dialog builders are rebuilt in onCreateView.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_certificates_list, container, false);
		getActivity().setTitle(getResources().getString(R.string.fragment_certificates_title));
		setupPopups(view);
		// Error action handed to the base class: it leaves the screen with onBackPressed.
		setErrorAction(new Runnable() {
			@Override
			public void run() {
				getActivity().onBackPressed();
			}
		});
		prepareRecyclerView(view);

		btAddCertificate = (Button) view.findViewById(R.id.btAddCertificate);
		// The host activity must implement Listener, otherwise this cast throws ClassCastException
		// on click.
		btAddCertificate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Listener) getActivity()).onEmitCertificateRequest();
			}
		});

		// Both answers stop the refresh spinner started by onRemoveCertificate; only the positive
		// one goes on to the server-side removal.
		DialogInterface.OnClickListener certListener = null;
		certListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						removeCertificates();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						showPrincipal();
						break;
					}
					refreshLayout.setRefreshing(false);
				}
			};

		// Title and message are set in receiverRemove and receiverRemoveFingerprint right before
		// each show().
		removeCertsDialogBuilder = new AlertDialog.Builder(getActivity());
		removeCertsDialogBuilder.setPositiveButton("Sim", certListener)
				.setNegativeButton("N\u00e3o", certListener);

		DialogInterface.OnClickListener fingerprintListener = null;
		fingerprintListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						removeFingerprint();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						showPrincipal();
						break;
					}
					refreshLayout.setRefreshing(false);
				}
			};

		removeFingerprintDialogBuilder = new AlertDialog.Builder(getActivity());
		removeFingerprintDialogBuilder.setPositiveButton("Sim", fingerprintListener)
				.setNegativeButton("N\u00e3o", fingerprintListener);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.certificates_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setUpToolBar();
		// Restores the wait message for a removal task still running when the view is recreated.
		if (isTaskRunning) {
			createProgressDialog();
		}
	}

	@Override
	public void onDetach() {
		// Closes the wait state with showPrincipal before detaching, as the dialog handlers and
		// task callbacks do.
		showPrincipal();
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Same path as the add button: the host activity handles the emit request.
		if (item.getItemId() == R.id.action_emit) {
			((Listener) getActivity()).onEmitCertificateRequest();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes the contextual menu so it is not left open while the fragment is stopped.
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	private void createProgressDialog() {
		showAguarde(getResources().getString(R.string.progress_default_message));
	}

	private void onListItemSelect(int position) {
		boolean itemSelected;

		// Keeps at most one row selected. With nothing selected, the tapped row is selected;
		// otherwise the selection is cleared and the tapped row is selected only if it differs
		// from the first item of the list read here. E.g. row 2 selected, tap row 5: cleared, 2 !=
		// 5, row 5 selected; tap row 2 instead: cleared, nothing reselected, so the action mode
		// finishes below.
		List<Certificate> list = adapter.getSelectedItems();

		if (list.isEmpty()) {
			adapter.toggleSelection(position);
		} else {
			adapter.removeSelection();
			if (adapter.getPosition(list.get(0)) != position) {
				adapter.toggleSelection(position);
			}
		}

		itemSelected = adapter.getSelectedCount() > 0;

		if (itemSelected) {
			// Reloads the certificate from the database so the fingerprint, email and pin-check
			// flags come from stored state rather than the adapter's copy.
			Certificate certificate = Certificate.findById(Certificate.class, adapter.getSelectedItems().get(0).getId());
			// The callback is created once per action mode with fingerprint availability and the
			// initial pin-check state; later selections only update its menu items below.
			if (actionMode == null) {
				// create context menu
				callback = new CertificatesActionModeCallback(adapter, this,
						showFingerprintMenuItem(), certificate.isPinCheckRequired());
				actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(callback);
			}
			// The Boolean may be null; null counts as no fingerprint and offers the add action.
			if (certificate.fingerprint != null && certificate.fingerprint) {
				callback.enableFingerprintRemoveMode();
			} else {
				callback.enableFingerprintAddMode();
			}
			callback.showForgotPinMenuItem(certificate.hasEmail());
			callback.refreshCheckPinStatus(certificate.isPinCheckRequired());
		}
		if (!itemSelected && actionMode != null) {
			// hide context menu
			actionMode.finish();
		}
	}

	/**
	 * True only on API 23 or later with fingerprint hardware present and at least one fingerprint
	 * enrolled; any other case hides the fingerprint menu item.
	 */
	private boolean showFingerprintMenuItem() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}

		FingerprintManager fingerprintManager = (FingerprintManager) getActivity()
				.getSystemService(Context.FINGERPRINT_SERVICE);
		if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
			return fingerprintManager.hasEnrolledFingerprints();
		}

		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful fingerprint setup changes the certificate, so the list resyncs along the
		// same path as a swipe refresh.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CERTIFICATE_FINGERPRINT) {
			refreshLayout.setRefreshing(true);
			showAguarde(getString(R.string.sinc_certificates_message));
			performSecureWSTask(TAG);
		}
	}

	@Override
	public void onRemoveCertificate() {
		refreshLayout.setRefreshing(true);
		// This string matches receiverRemove's filter; on OK that receiver opens the confirmation
		// dialog, and its positive button runs removeCertificates over the selection stored on the
		// next line.
		performSecureWSTask("REMOVE_CERTIFICATE_LIST");
		certificates = adapter.getSelectedItems();
	}

	private void removeCertificates() {
		// Starts one RemoveCertificateTask per captured certificate; each success deletes its
		// local record and starts a full resync, so removing n certificates can trigger n
		// refreshes.
		for (final Certificate certificate : certificates) {
			new RemoveCertificateTask(getContext()) {
				@Override
				protected void onPreExecute() {
					isTaskRunning = true;
					showAguarde(getResources().getString(R.string.progress_default_message));
				}

				@Override
				protected void onPostExecute(final TaskResult<Void> taskResult) {
					showPrincipal();
					// The local record is deleted only after the task succeeds; on failure the
					// error is shown and the stored certificate stays.
					if (taskResult.isSuccessful()) {
						Certificate.delete(certificate);
						refreshLayout.setRefreshing(true);
						showAguarde(getString(R.string.sinc_certificates_message));
						performSecureWSTask(TAG);
					} else {
						showError(taskResult);
					}
					isTaskRunning = false;
				}
			}.execute(certificate);
		}

	}

	@Override
	public void setNullToActionMode() {
		if (actionMode != null) {
			actionMode = null;
		}
	}

	@Override
	public void onFingerprintCertificate() {
		certificates = adapter.getSelectedItems();
		Certificate selected = certificates.get(0);

		Intent intent = new Intent(getActivity(), CertificateFingerprintActivity.class);
		intent.putExtra("certificadoId", selected.getId());
		// Passes the database id and the adapter position of the selected certificate; the result
		// returns to onActivityResult under REQUEST_CERTIFICATE_FINGERPRINT.
		intent.putExtra("position", adapter.getPosition(selected));
		startActivityForResult(intent, REQUEST_CERTIFICATE_FINGERPRINT);
	}

	@Override
	public void onEditEmail() {
		certificates = adapter.getSelectedItems();
		// Like the other single-item actions, this reads element 0, so a selection must exist.
		Certificate selected = certificates.get(0);

		Intent intent = new Intent(getActivity(), EmailViewActivity.class);
		intent.putExtra("certificateId", selected.getId());
		startActivity(intent);
	}

	@Override
	public void onRecoveryPin() {
		certificates = adapter.getSelectedItems();
		Certificate selected = certificates.get(0);
		// The dialog receives the selected certificate object itself, not just its id as the
		// activities do.
		new SendRecoveryEmailDialog(getActivity(), selected);
	}

	@Override
	public void onRemoveFingerprintCertificate() {
		refreshLayout.setRefreshing(true);
		// Matches receiverRemoveFingerprint's filter; its OK branch asks for confirmation before
		// removeFingerprint reads the selection stored on the next line.
		performSecureWSTask("REMOVE_CERTIFICATES_FINGERPRINT");
		certificates = adapter.getSelectedItems();
	}

	private void removeFingerprint() {
		Preferences p = Preferences.instance(getContext());
		// Acts on the first captured certificate only, and the database copy decides whether
		// anything changes.
		Certificate toServer = certificates.get(0);
		Certificate clone = Certificate.findById(Certificate.class, toServer.getId());
		// Acts only when the stored flag is true. Then the in-memory and stored copies are both
		// set false, the stored copy is saved, and the preference token for its installation is
		// removed before the list redraws.
		if (clone.fingerprint != null && clone.fingerprint) {
			toServer.fingerprint = false;
			clone.fingerprint = false;
			clone.save();

			p.removeTokenCertificate(clone.installation);
			showPrincipal();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCheckPin() {
		// Makes the next onResume compare pin-check flags after CheckPinActivity returns.
		needVerifyCertificateChecked = true;
		showCheckPinPopup();
	}

	private void showCheckPinPopup() {
		List<Certificate> certsWithPinCheckRequired = Certificate.listWithPinCheckRequired();
		// CheckPinActivity opens only when at least one stored certificate requires a pin check;
		// the selected id is added when a selection exists.
		if (certsWithPinCheckRequired != null && certsWithPinCheckRequired.size() > 0) {
			Intent checkPinActivity = new Intent(getActivity(), CheckPinActivity.class);
			certificates = adapter.getSelectedItems();
			if (certificates != null) {
				Certificate selected = certificates.get(0);
				if (selected != null) {
					checkPinActivity.putExtra("certificadoId", selected.getId());
				}
			}
			startActivity(checkPinActivity);
		}
	}

	private void verifyCertificateChecked() {
		// Null until some action has captured a selection, leaving nothing to compare.
		if (certificates == null) {
			return;
		}

		for (Certificate certificate : certificates) {
			Certificate clone = Certificate.findById(Certificate.class, certificate.getId());
			// Compares the captured in-memory flag with the freshly loaded stored one; the first
			// difference refreshes the whole list and ends the loop.
			if (certificate.isPinCheckRequired() != clone.isPinCheckRequired()) {
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Called from onResume; creates fresh receivers each time and registers each under the action
	 * string its request uses, matching the unregister calls in onPause.
	 */
	@Override
	protected  void setUpBroadcastReceiver() {

		/* Broadcast para Certificado */
		receiverCertificates = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Results result = (Results) intent.getSerializableExtra("RESULT");
				Environment.serproidLog("capturado por receiverCertificates");
				switch (result) {
				// Here UPDATE_VERSION leaves the refresh indicator running, unlike the two removal
				// receivers.
				case UPDATE_VERSION:
					showUpdate();
					break;
				// showCertificates stops the refresh indicator itself when its task ends.
				case OK:
					showCertificates();
					break;
				default:
					// Every receiver stops the refresh indicator on failure. On OK the removal
					// receivers leave it to the dialog buttons.
					refreshLayout.setRefreshing(false);
					String message = context.getResources().getString(R.string.error_refreshing_certificates);
					showError(message);
					break;
				}
			}
		};

		receiverRemove = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Results result = (Results) intent.getSerializableExtra("RESULT");
				switch (result) {
				case UPDATE_VERSION:
					refreshLayout.setRefreshing(false);
					showUpdate();
					break;
				case OK:
					// Confirmation for the selection captured in onRemoveCertificate; the shared
					// handler then chooses between removeCertificates and showPrincipal.
					removeCertsDialogBuilder.setTitle(R.string.delete_certificate);
					removeCertsDialogBuilder.setMessage("Tem certeza que deseja remover o certificado selecionado deste dispositivo?").show();
					break;
				default:
					refreshLayout.setRefreshing(false);
					String message = context.getResources().getString(R.string.error_refreshing_certificates);
					showError(message);
					break;
				}
			}
		};

		receiverRemoveFingerprint = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Results result = (Results) intent.getSerializableExtra("RESULT");
				switch (result) {
				case UPDATE_VERSION:
					refreshLayout.setRefreshing(false);
					showUpdate();
					break;
				case OK:
					// Confirmation for the selection captured in onRemoveFingerprintCertificate;
					// Sim leads to removeFingerprint.
					removeFingerprintDialogBuilder.setTitle("Desativar Impressão Digital");
					removeFingerprintDialogBuilder.setMessage("Tem certeza que deseja desativar a autenticação por " +
							"impressão digital para o certificado selecionado?").show();
					break;
				default:
					refreshLayout.setRefreshing(false);
					String message = context.getResources().getString(R.string.error_refreshing_certificates);
					showError(message);
					break;
				}
			}
		};

        // The filter string is TAG, the action used by every full resync: swipe, initial load,
        // after removal and after fingerprint setup.
        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(
                        receiverCertificates,
                        new IntentFilter(TAG));

        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(
                        receiverRemove,
                        new IntentFilter("REMOVE_CERTIFICATE_LIST"));

        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(
                        receiverRemoveFingerprint,
                        new IntentFilter("REMOVE_CERTIFICATES_FINGERPRINT"));
	}

	private void showCertificates() {
		// The task's result replaces the adapter outright; on failure the old adapter and list
		// stay as they were.
		ListCertificateTask listCertificateTask = new ListCertificateTask(this.getContext()) {

			@Override
			protected void onPostExecute(TaskResult<List<Certificate>> taskResult) {
				Environment.serproidLog("showCertificates ->  onPostExecute");
				if (taskResult.isSuccessful()) {
					List<Certificate> certsFromToken = taskResult.getResult();

					adapter = new CertificatesAdapter(getActivity(), certsFromToken);
					listCertificates.setAdapter(adapter);
					adapter.notifyDataSetChanged();

					// Reconciliation runs only for a non-empty result, so an empty list leaves the
					// database untouched.
					if (certsFromToken.size() > 0) {
						List<Certificate> certsFromDb = Certificate.listAll(Certificate.class);

						for (final Certificate certToCheck : certsFromDb) {
							// The email check comes before the match below, so a stored
							// certificate deleted there still triggers the help toast.
							if (certToCheck != null && !certToCheck.hasEmail()) {
								thereIsCertificateWithNoEmail = true;
							}
							// Iterables.find throws NoSuchElementException when no fetched
							// certificate has the same installation, and the stored record is then
							// deleted. Otherwise the recovery email, pin-check flag and X.509
							// email are copied over where they differ, and each change is saved at
							// once.
							try {
								Certificate fromToken = Iterables.find(certsFromToken, new Predicate<Certificate>() {
									@Override
									public boolean apply(@Nullable Certificate fromToken) {
										return fromToken.installation.equals(certToCheck.installation);
									}
								});
								if(fromToken.emailRecuperacao != certToCheck.emailRecuperacao) {
									certToCheck.emailRecuperacao = fromToken.emailRecuperacao;
									Certificate.save(certToCheck);
								}
								if(fromToken.isPinCheckRequired() != certToCheck.isPinCheckRequired()) {
									certToCheck.checagemPinNecessaria = fromToken.checagemPinNecessaria;
									Certificate.save(certToCheck);
								}
								if(fromToken.emailX509 != certToCheck.emailX509) {
									certToCheck.emailX509 = fromToken.emailX509;
									Certificate.save(certToCheck);
								}
							} catch (NoSuchElementException e) {
								Certificate.delete(certToCheck);
							}
						}
					}
				}
				// Runs on success and failure alike, closing the wait message and spinner that the
				// caller started.
				showPrincipal();
				// The field, not the layout the task began with: a view recreated meanwhile
				// holds the spinner to stop.
				refreshLayout.setRefreshing(false);
				// At most one toast per run; the flag is then reset for the next sync.
				if (thereIsCertificateWithNoEmail) {
					thereIsCertificateWithNoEmail = false;
					Toast.makeText(getActivity(), getActivity().getString(R.string.show_certificate_options_help),
							Toast.LENGTH_LONG).show();
				}
			}
		};
		listCertificateTask.execute();
	}

	private void prepareRecyclerView(View view) {
		/* Hooks do swiperfresh */
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
		// Swipe refresh uses the same three steps as the initial load at the end of this method.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshLayout.setRefreshing(true);
				showAguarde(getString(R.string.sinc_certificates_message));
				performSecureWSTask(TAG);
			}
		});

		listCertificates = (RecyclerView) view.findViewById(R.id.listCertificates);
		listCertificates.setItemAnimator(new DefaultItemAnimator());
		listCertificates.setLayoutManager(new LinearLayoutManager(this.getContext()));
		//Disable recycle views
		listCertificates.getRecycledViewPool().setMaxRecycledViews(0, 0);

		// A tap while an action mode is open changes the selection; otherwise the certificate goes
		// to the host activity, and a host that is not a Listener is ignored. A long click always
		// goes to selection.
		listCertificates.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), listCertificates,
				new RecyclerClickListener() {
					@Override
					public void onClick(View view, int position) {
						if (actionMode != null) {
							onListItemSelect(position);
						} else {
							try {
								Listener mListener = (Listener) getActivity();

								mListener.onCertificateSelected(adapter.getCertificate(position), position);

							} catch (ClassCastException e) {
							}

						}
					}

					@Override
					public void onLongClick(View view, int position) {
						onListItemSelect(position);
					}
				}));

		// Every view creation starts a resync, so the list is loaded again each time the view is
		// built.
		refreshLayout.setRefreshing(true);
		showAguarde(getString(R.string.sinc_certificates_message));
		performSecureWSTask(TAG);

	}

	@Override
	public void onResume() {
		super.onResume();
		setUpBroadcastReceiver();
		// Runs once after CheckPinActivity, and only when onCheckPin set the flag.
		if (needVerifyCertificateChecked) {
			verifyCertificateChecked();
			needVerifyCertificateChecked = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters the instances made in the last onResume; new ones are created on the next
		// resume.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverCertificates);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverRemove);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverRemoveFingerprint);
	}

	/**
	 * The host activity must implement this; the add button and menu item cast to it without a
	 * check, row taps with one.
	 */
	public interface Listener {
		void onEmitCertificateRequest();

		void onCertificateSelected(Certificate certificado, int position);
	}
}
