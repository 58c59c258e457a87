package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * What web pages may ask of the app through DalvenoUiBindService (bound in the app's own
 * process, so the binder is always the local stub).
 */
public interface IUiBindService extends IInterface {

    boolean hasContact(String uid) throws RemoteException;

    int checkRegistered(String phone) throws RemoteException;

    long getLoginId() throws RemoteException;

    String getLine1Number() throws RemoteException;

    String getLoginNumber() throws RemoteException;

    String getCookie(String url) throws RemoteException;

    boolean isAllowedUid(String uid) throws RemoteException;

    String getFormattedPhone() throws RemoteException;

    int getContactCount() throws RemoteException;

    List<String> getThirdPartyUrls() throws RemoteException;

    int openUi(String url) throws RemoteException;

    boolean isLoginRequired() throws RemoteException;

    boolean trackEvent(String url, String paramsJSON) throws RemoteException;

    String getGenderLabel() throws RemoteException;

    String getAvatarDataUrl() throws RemoteException;

    String getWebConfig() throws RemoteException;

    boolean isOwnPhone(String phone) throws RemoteException;

    void setTransferCallback(ITransferCallback bridge) throws RemoteException;

    int handleTransferMessage(String mes) throws RemoteException;

    abstract class Stub extends Binder implements IUiBindService {
        private static final String DESCRIPTOR = "ai.evroza.videochat.IUiBindService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUiBindService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IUiBindService ? (IUiBindService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
