/*
 * Fills a RecyclerView from a list of notifications. One row layout is inflated per holder, and
 * each position's notification is handed to that holder's bind.
 */
package br.gov.tordetra.smartcert.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Notification;
import br.gov.tordetra.smartcert.ui.adapters.viewholders.NotificationViewHolder;

import java.util.List;

/**
 * Rows of stored notifications. Each row formats its own texts from the notification's JSON
 * message and opens the matching request screen when tapped.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationViewHolder> {

	private Context context;
	/**
	 * Kept by reference, so changes to the list appear only after the adapter is notified.
	 */
	private List<Notification> notifications;

	public NotificationsAdapter(Context context, List<Notification> notifications) {
		this.context = context;
		this.notifications = notifications;
	}

	@Override
	public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent is passed only so the row takes its layout params; RecyclerView attaches the
		// row itself.
		return new NotificationViewHolder(LayoutInflater.from(context).inflate(R.layout.viewholder_notification_item, parent, false));
	}

	@Override
	public void onBindViewHolder(NotificationViewHolder holder, int position) {
		holder.bind(context, notifications.get(position));
	}

	@Override
	public int getItemCount() {
		// An empty list gives no rows.
		return notifications.size();
	}
}
