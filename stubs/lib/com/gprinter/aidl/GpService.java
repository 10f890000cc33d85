// Stand-in for the printer SDK's AIDL interface GpService (not served by any registry): the calls
// the app makes on the bound printer service, with the usual Stub/asInterface binder shape.
package com.gprinter.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GpService extends IInterface {

    /** Opens the port of printer {@code printerId}; portType 4 is Bluetooth, deviceName its address. */
    int openPort(int printerId, int portType, String deviceName, int portNumber) throws RemoteException;

    void closePort(int printerId) throws RemoteException;

    /** One of GpCom.STATE_*. */
    int getPrinterConnectStatus(int printerId) throws RemoteException;

    /** 0: ESC (receipt) commands, 1: label commands. */
    int getPrinterCommandType(int printerId) throws RemoteException;

    /** Answers with an "action.device.real.status" broadcast carrying requestCode. */
    int queryPrinterStatus(int printerId, int timeout, int requestCode) throws RemoteException;

    /** Sends base64-encoded ESC/POS bytes. */
    int sendEscCommand(int printerId, String b64) throws RemoteException;

    /** Sends base64-encoded label (TSPL) bytes. */
    int sendLabelCommand(int printerId, String b64) throws RemoteException;

    abstract class Stub extends Binder implements GpService {
        static final String DESCRIPTOR = "com.gprinter.aidl.GpService";
        static final int OPEN_PORT = FIRST_CALL_TRANSACTION;
        static final int CLOSE_PORT = FIRST_CALL_TRANSACTION + 1;
        static final int CONNECT_STATUS = FIRST_CALL_TRANSACTION + 2;
        static final int COMMAND_TYPE = FIRST_CALL_TRANSACTION + 3;
        static final int QUERY_STATUS = FIRST_CALL_TRANSACTION + 4;
        static final int SEND_ESC = FIRST_CALL_TRANSACTION + 5;
        static final int SEND_LABEL = FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static GpService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof GpService) {
                return (GpService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < OPEN_PORT || code > SEND_LABEL) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int printerId = data.readInt();
            int result = 0;
            switch (code) {
                case OPEN_PORT:
                    result = openPort(printerId, data.readInt(), data.readString(), data.readInt());
                    break;
                case CLOSE_PORT:
                    // closePort returns nothing, yet the reply below still gets an int (0), and
                    // Proxy.call reads that int back and drops it. Code made by the AIDL tool
                    // writes only the no-exception marker for a void method, so on this call the
                    // stub's reply differs from the real interface's.
                    closePort(printerId);
                    break;
                case CONNECT_STATUS:
                    result = getPrinterConnectStatus(printerId);
                    break;
                case COMMAND_TYPE:
                    result = getPrinterCommandType(printerId);
                    break;
                case QUERY_STATUS:
                    result = queryPrinterStatus(printerId, data.readInt(), data.readInt());
                    break;
                case SEND_ESC:
                    result = sendEscCommand(printerId, data.readString());
                    break;
                default:
                    result = sendLabelCommand(printerId, data.readString());
                    break;
            }
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        /** Calls a service living in another process through its binder. */
        private static class Proxy implements GpService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** args: ints and Strings, written in order after the printer id. */
            private int call(int code, int printerId, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(printerId);
                    for (Object arg : args) {
                        if (arg instanceof Integer) {
                            data.writeInt((Integer) arg);
                        } else {
                            data.writeString((String) arg);
                        }
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int openPort(int printerId, int portType, String deviceName, int portNumber) throws RemoteException {
                return call(OPEN_PORT, printerId, portType, deviceName, portNumber);
            }

            @Override
            public void closePort(int printerId) throws RemoteException {
                // The int read back here only exists because this stub's onTransact writes one for
                // void calls too.
                call(CLOSE_PORT, printerId);
            }

            @Override
            public int getPrinterConnectStatus(int printerId) throws RemoteException {
                return call(CONNECT_STATUS, printerId);
            }

            @Override
            public int getPrinterCommandType(int printerId) throws RemoteException {
                return call(COMMAND_TYPE, printerId);
            }

            @Override
            public int queryPrinterStatus(int printerId, int timeout, int requestCode) throws RemoteException {
                return call(QUERY_STATUS, printerId, timeout, requestCode);
            }

            @Override
            public int sendEscCommand(int printerId, String b64) throws RemoteException {
                return call(SEND_ESC, printerId, b64);
            }

            @Override
            public int sendLabelCommand(int printerId, String b64) throws RemoteException {
                return call(SEND_LABEL, printerId, b64);
            }
        }
    }
}
