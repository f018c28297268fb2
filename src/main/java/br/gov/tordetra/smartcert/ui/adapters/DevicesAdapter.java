/*
 * Lists installs, each carrying a device, in a RecyclerView with a multi-selection keyed by
 * adapter position. It implements GenericActionModeAdapter so action-mode code can select, count
 * and fetch entries without knowing the item type. On each bind, the row whose device id equals
 * the id of SmartCert.device() is drawn in bold, and every other row is reset to normal. Selection
 * changes rebind all rows.
 */
package br.gov.tordetra.smartcert.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.Install;
import br.gov.tordetra.smartcert.ui.adapters.viewholders.DeviceViewHolder;

import java.util.ArrayList;
import java.util.List;

public class DevicesAdapter extends RecyclerView.Adapter<DeviceViewHolder> implements GenericActionModeAdapter<Install> {

	private Context context;
	private List<Install> devices;
	/**
	 * Keys are adapter positions and only true values are stored, so size() is the selected count.
	 */
	private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

	public DevicesAdapter(Context context, List<Install> devices) {
		this.context = context;
		this.devices = devices;
	}

	@Override
	public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new DeviceViewHolder(LayoutInflater.from(context).inflate(R.layout.viewholder_device_item, parent, false));
	}

	public void toggleSelection(int position) {
		// An absent key reads as false, so toggling an unselected row selects it.
		selectView(position, !mSelectedItemsIds.get(position));
	}

	@Override
	public void removeSelection() {
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	@Override
	public void selectView(int position, boolean value) {
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);
		notifyDataSetChanged();
	}

	@Override
	public Install getItem(int position) {
		return devices.get(position);
	}

	@Override
	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	@Override
	public List<Install> getSelectedItems() {
		List<Install> items = new ArrayList<Install>(mSelectedItemsIds.size());
		for (int i = 0; i < mSelectedItemsIds.size(); i++) {
			// keyAt yields ascending positions, so selected installs come back in list order, not
			// the order they were clicked.
			items.add(devices.get(mSelectedItemsIds.keyAt(i)));
		}

		return items;
	}

	@Override
	public void onBindViewHolder(DeviceViewHolder holder, int position) {
    	// The current device is fetched again on every bind, so the comparison below uses whatever
    	// SmartCert.device() returns at that moment.
    	Device currentDevice = SmartCert.device();
    	Device deviceInstalled = devices.get(position).device;
    	TextView lblName = holder.containerView.findViewById(R.id.txtName);
    	TextView lblDate = holder.containerView.findViewById(R.id.txtDate);

		// The entry of the device running the app is shown in bold
		if (currentDevice.getId().equals(deviceInstalled.getId())) {
            // Passing the existing typeface keeps its font family and only adds bold.
            lblName.setTypeface(lblName.getTypeface(), Typeface.BOLD);
			lblDate.setTypeface(lblDate.getTypeface(), Typeface.BOLD);
		} else {
            // Both branches must set a style because holders are recycled: a view bolded for the
            // current device would otherwise stay bold when reused for another install.
            lblName.setTypeface(null, Typeface.NORMAL);
			lblDate.setTypeface(null, Typeface.NORMAL);
		}

		// The selected state comes from the position set, with false for positions never stored.
		holder.select(context, mSelectedItemsIds.get(position));
		holder.bind(devices.get(position));
	}

	@Override
	public int getItemCount() {
		return devices.size();
	}
}
