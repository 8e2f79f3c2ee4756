/*
 * Shows a single-choice dialog for the green or blue parking zone and writes the chosen zone code
 * into SMSActivity's parking zone field. The field's long-clickable flag carries the choice
 * between the list listener and the Insert button. It is cleared when the dialog is built, set
 * only when item 0 is checked, and read on Insert. Cancel puts the city spinner back to
 * SMSActivity.selectedCityPosition.
 */
package com.bellavex.smsparking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public final class ParkingZoneDialogFragment extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		CharSequence[] parkingZones = new CharSequence[] {getActivity().getResources().getString(R.string.green_parking_zone), getActivity().getResources().getString(R.string.blue_parking_zone)};
		// Clearing the flag matches the preselected item 1, so pressing Insert without touching
		// the list inserts the blue code.
		SMSActivity.parkingZoneEditText.setLongClickable(false);
		
		String selectMessage = getActivity().getResources().getString(R.string.choose_parking_zone);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(selectMessage);
		
		builder.setSingleChoiceItems(parkingZones, 1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// User checked "Green" item, true allows click
				if (which == 0)
				{
					SMSActivity.parkingZoneEditText.setLongClickable(true);
				}
				else
				{
					// False forbids click
					SMSActivity.parkingZoneEditText.setLongClickable(false);
				}
			}
		});
		
		builder.setPositiveButton(getActivity().getResources().getString(R.string.insert), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// parking zone code for the chosen zone
				String parkingZone;
				
				// if selected zone is Green use its code
				if (SMSActivity.parkingZoneEditText.isLongClickable())
				{
					// A set flag (item 0 checked) takes parkingZoneCodes[1], and a cleared flag
					// takes parkingZoneCodes[0].
					parkingZone = SMSActivity.parkingZoneCodes[1];
				}
				else
				{
					parkingZone = SMSActivity.parkingZoneCodes[0];
				}
				
				// set parking code determined depending on chosen parking zone
				SMSActivity.parkingZoneEditText.setText(parkingZone);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				SMSActivity.citySpinner.setSelection(SMSActivity.selectedCityPosition);
				dialog.cancel();
			}
		});
		
		return builder.create();
	}
}
