/*
 * Binder interface that sends a list of upload elements and an int operation code to the import
 * service, following the AIDL stub/proxy pattern. Stub.asInterface turns an IBinder into this
 * interface. In the same process it returns the Stub itself; otherwise it wraps the binder in a
 * Proxy that marshals the arguments into a Parcel and transacts. On the service side, onTransact
 * checks the interface token, reads the list and the int in the same order, and calls startImport.
 * Remote exceptions come back through readException.
 */
package it.ixdevex.timcloud.mediaimport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import it.ixdevex.timcloud.uploader.UploadElem;

import java.util.List;

public interface IMediaImportService extends IInterface {

	abstract class Stub extends Binder implements IMediaImportService {
		private static final String DESCRIPTOR = "it.ixdevex.timcloud.mediaimport.IMediaImportService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IMediaImportService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// Finding a local implementation skips parceling entirely when caller and service
			// share a process.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IMediaImportService))) {
				return ((IMediaImportService) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the system's descriptor query with this interface's name.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_startImport: {
				// Rejects parcels whose token, written by writeInterfaceToken in the proxy, does
				// not match DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				List<UploadElem> _arg0;
				// The read order must match the proxy's write order: the typed list, then the int.
				_arg0 = data.createTypedArrayList(UploadElem.CREATOR);
				int _arg1;
				_arg1 = data.readInt();
				this.startImport(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMediaImportService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void startImport(List<UploadElem> _filelist, int operazione) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeTypedList(_filelist);
					_data.writeInt(operazione);
					// Flags 0 makes the call synchronous; it blocks until the service replies.
					mRemote.transact(Stub.TRANSACTION_startImport, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Codes below FIRST_CALL_TRANSACTION are reserved by the system, so user calls start
		 * there.
		 */
		static final int TRANSACTION_startImport = (IBinder.FIRST_CALL_TRANSACTION + 0);

	}

	void startImport(List<UploadElem> _filelist, int operazione) throws RemoteException;
}
