/*
 * Shows the stored notification list and drops entries whose requests are no longer pending. A
 * request is started with the "NOTIFICATION_LIST_FRAGMENT" action string when the view is built,
 * on each resume and on swipe-to-refresh. The receiver registered for that same string reads the
 * RESULT extra: OK leads to showNotifications, UPDATE_VERSION to showUpdate, and anything else to
 * an error. showNotifications groups the stored request ids by type and asks
 * ListNotificationStatusTask for their status. It then deletes the finished or expired entries
 * locally and rebinds the adapter.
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
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Notification;
import br.gov.tordetra.smartcert.models.NotificationStatus;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.ui.adapters.NotificationsAdapter;
import br.gov.tordetra.smartcert.ui.adapters.decorators.SimpleDividerItemDecorator;
import br.gov.tordetra.smartcert.ui.asynctasks.ListNotificationStatusTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

import org.json.JSONException;

/**
 * Fragmento que implementa a lista de notificações de solicitações.
 */
public class NotificationsListFragment extends BaseFragment {

	private RecyclerView listNotifications;
	private NotificationsAdapter adapter;
	private SwipeRefreshLayout refreshLayout;
	private TextView emptyItem = null;
	/**
	 * Created and registered on resume and unregistered in onPause, so results are handled only
	 * while the fragment is resumed.
	 */
	private BroadcastReceiver receiver = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.fragment_notifications_list, container, false);
		setupPopups(view);
		setErrorAction(new Runnable() {
			@Override
			public void run() {
				// A failure popup's action sends the user back through the activity's back
				// handling.
				getActivity().onBackPressed();	
			}
		});
		prepareRecyclerView(view);
		getActivity().setTitle(getString(R.string.notifications_fragment_title));
		setHasOptionsMenu(true);
		emptyItem = (TextView) view.findViewById(R.id.emptyItem);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setUpToolBar();
	}

	private void prepareRecyclerView(View view) {
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
		refreshLayout.setRefreshing(false);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				performSecureWSTask("NOTIFICATION_LIST_FRAGMENT");
			}
		});
		listNotifications = (RecyclerView) view.findViewById(R.id.listNotifications);
		listNotifications.setItemAnimator(new DefaultItemAnimator());
		listNotifications.addItemDecoration(new SimpleDividerItemDecorator(getActivity()));
		// Keeps no recycled views for view type 0, so rows of that type are inflated fresh instead
		// of reused.
		listNotifications.getRecycledViewPool().setMaxRecycledViews(0, 0);
		listNotifications.setLayoutManager(new LinearLayoutManager(getContext()));
		// Starts the first load as soon as the list is set up; onResume issues the same request
		// again.
		performSecureWSTask("NOTIFICATION_LIST_FRAGMENT");
	}

	private void showNotifications() {
		refreshLayout.setRefreshing(true);
		// Rows come ordered by descending id, newest first. This same list is later filtered and
		// handed to the adapter, so its order is the display order.
		final List<Notification> notifications = (List<Notification>) Notification.listAll(Notification.class,"id DESC");

		List<Long> listAutenticacaoAplicativo = new ArrayList<>();
		List<Long> listAssinaturaAplicativo = new ArrayList<>();
		List<Long> listAssinaturaDriver = new ArrayList<>();
		// Each JSON message supplies typeNotification and idSolicitacao. Types other than the
		// three listed are skipped, and a message missing either key is logged and skipped.
		for (Notification notification : notifications) {
			try {
				String typeNotification = notification.getJSONMessage().getString("typeNotification");
				if ("assinatura_driver".equals(typeNotification)) {
					listAssinaturaDriver.add(notification.getJSONMessage().getLong("idSolicitacao"));
				} else if ("autenticacao_aplicativo".equals(typeNotification)) {
					listAutenticacaoAplicativo.add(notification.getJSONMessage().getLong("idSolicitacao"));
				} else if ("assinatura_aplicativo".equals(typeNotification)) {
					listAssinaturaAplicativo.add(notification.getJSONMessage().getLong("idSolicitacao"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Keyed by the same type strings. For example, a single driver signature for request 42
		// gives {"assinatura_driver": [42], "autenticacao_aplicativo": [],
		// "assinatura_aplicativo": []}; all three keys are present even when their lists are
		// empty.
		Map<String, List<Long>> ids = new HashMap<>();
		ids.put("assinatura_driver", listAssinaturaDriver);
		ids.put("autenticacao_aplicativo", listAutenticacaoAplicativo);
		ids.put("assinatura_aplicativo", listAssinaturaAplicativo);

		new ListNotificationStatusTask(getContext()) {
			@Override
			protected void onPreExecute() {
				refreshLayout.setRefreshing(true);
			}

			@Override
			protected void onPostExecute(final TaskResult<List<NotificationStatus>> result) {
				if (result.isSuccessful()) {
					for (final NotificationStatus notificationStatusRegistry : result.getResult()) {
						// A status entry removes its notification when it is expired or its status
						// is anything other than AGUARDANDO; pending, unexpired requests stay.
						if (notificationStatusRegistry.isExpirado() || (notificationStatusRegistry.getStatus() != NotificationStatus.Status.AGUARDANDO)) {
							try {
								// Iterables.find returns the first notification whose
								// idSolicitacao equals the status id, or throws
								// NoSuchElementException, which the empty catch swallows. So each
								// status entry removes at most one notification.
								Notification notificationToRemove = Iterables.find(notifications, new Predicate<Notification>() {
									@Override
									public boolean apply(@Nullable Notification input) {
										boolean remove = false;
										try {
											if (input.getJSONMessage().getLong("idSolicitacao") == notificationStatusRegistry.getId().longValue()) {
												remove = true;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										return remove;
									}
								});
								// Removed both from storage and from the in-memory list, so it
								// neither comes back on the next load nor shows in the adapter
								// built below.
								Notification.delete(notificationToRemove);
								notifications.remove(notificationToRemove);
							} catch (NoSuchElementException e) {
							}
						}
					}
					adapter = new NotificationsAdapter(getActivity(), notifications);
					listNotifications.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				// adapter stays null until a load succeeds, so a failed first load takes the else
				// branch and shows the list view. On a later failure, the previous adapter's count
				// decides.
				if (adapter != null && adapter.getItemCount() == 0) {
					listNotifications.setVisibility(View.GONE);
					emptyItem.setVisibility(View.VISIBLE);
				} else {
					listNotifications.setVisibility(View.VISIBLE);
					emptyItem.setVisibility(View.GONE);
				}
				showPrincipal();
				refreshLayout.setRefreshing(false);
			}
		}.execute(ids);
	}

	@Override
	protected void setUpBroadcastReceiver() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent intent) {
				final Results result = (Results) intent.getSerializableExtra("RESULT");
				switch (result) {
				case UPDATE_VERSION:
					showUpdate();
					break;
				case OK:
					showNotifications();
					break;
				default:
					final String message = context.getResources().getString(R.string.message_error_no_connection);
					showError(message);
					break;
				}
			}
		};
		// Matches only intents carrying the action string passed to performSecureWSTask; onResume
		// registers it before starting its request.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("NOTIFICATION_LIST_FRAGMENT"));
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpBroadcastReceiver();
		performSecureWSTask("NOTIFICATION_LIST_FRAGMENT");
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

}
