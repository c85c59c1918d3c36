/*
 * Turns an array of transfers into list rows, one row per element. Each row shows the transfer's
 * user name, date and time, and group name, each under a label read from string resources through
 * the stored Activity.
 */
package ar.com.lorvedex.cdirecto.classes;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ar.com.lorvedex.cdirecto.R;

public class TransfersArrayAdapter extends ArrayAdapter<Transfer> {
	private final Activity activity;
	private final Transfer[] transfers;

	public TransfersArrayAdapter(Activity activity, Transfer[] transfers) {

		super(activity.getApplicationContext(), R.layout.activity_reports_individual_report_item, transfers);
		this.activity = activity;
		this.transfers = transfers;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The row is read from the array kept by this adapter, so position must lie within that
		// array's bounds.
		Transfer transfer = transfers[position];

		LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.activity_transfers_individual_transfer_item, parent, false);

		//Rellenamos la informacion de la transferencia en la fila
		TextView tvTransferDetail = (TextView) rowView.findViewById(R.id.tvTransferDetail);
		// Builds three lines, each a resource label, a colon and the value; a label Group with
		// group name Sales gives the third line Group: Sales.
		tvTransferDetail.setText(String.format("%1$s: %2$s\n%3$s: %4$s\n%5$s: %6$s",
				activity.getString(R.string.short_username_label), transfer.getUserName(),
				activity.getString(R.string.short_date_time_label), transfer.getEvent_datetime(),
				activity.getString(R.string.short_to_group_label), transfer.getGroupName()));

		return rowView;
	}
}
