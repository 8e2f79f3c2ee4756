package com.bellavex.smsparking;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LocalisationInterface extends IInterface
{

	Location getLocation();

	//AIDL interface implementation - STUB
	public static abstract class Stub extends Binder implements
			LocalisationInterface
	{
		public Stub()
		{
			// This descriptor must equal the one the caller writes and the one checked in
			// onTransact.
			this.attachInterface(this,
					"com.bellavex.smsparking.LocalisationAidlInterface");
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException
		{
			// The reply layout for getLocation is the no-exception header, then 1 followed by the
			// Location parcel, or 0 when there is no location. The caller must read in this order.
			switch (code)
			{
			case FIRST_CALL_TRANSACTION:
			{
				data.enforceInterface(
						"com.bellavex.smsparking.LocalisationAidlInterface");

				Location location = getLocation();

				reply.writeNoException();
				if (location != null)
				{
					reply.writeInt(1);
					location.writeToParcel(reply,
							android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else
				{
					reply.writeInt(0);
				}
				return true;
			}
			case INTERFACE_TRANSACTION:
				reply.writeString(
						"com.bellavex.smsparking.LocalisationAidlInterface");
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

	}
}
