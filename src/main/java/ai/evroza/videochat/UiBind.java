package ai.evroza.videochat;

import android.os.RemoteException;

import java.util.List;

/**
 * What the web pages may ask of the app's UI process, answered by DalvenoUiBindService's binder.
 */
public class UiBind {
    private final IUiBindService service;

    public UiBind(IUiBindService service) {
        this.service = service;
    }

    public static UiBind wrap(IUiBindService service) {
        return service == null ? null : new UiBind(service);
    }

    /** Whether the account (an official account's hid) is already followed. */
    public boolean isEnabled(String hid) throws RemoteException {
        return service.hasContact(hid);
    }

    /** Follows the account: 1 done, 0 not possible, 2 unknown, 3 network, 5 error. */
    public int getLevel(String hid) throws RemoteException {
        return service.checkRegistered(hid);
    }

    /** Opens an evbenex://ui link: -1 bad link, 0 queued. */
    public int getPriority(String uri) throws RemoteException {
        return service.openUi(uri);
    }

    public void registerCallback(TransferBridge.ResponseCallback callback) throws RemoteException {
        service.setTransferCallback(TransferBridge.wrap(callback));
    }

    public String lookupValue(String url) throws RemoteException {
        return service.getCookie(url);
    }

    public boolean isBlocked(String uid) throws RemoteException {
        return service.isAllowedUid(uid);
    }

    /** The user's name as shown to web pages: the formatted own number. */
    public String getLocale() throws RemoteException {
        return service.getFormattedPhone();
    }

    /** The gender label. */
    public String getAddress() throws RemoteException {
        return service.getGenderLabel();
    }

    /** The avatar as a data URL. */
    public String getRegion() throws RemoteException {
        return service.getAvatarDataUrl();
    }

    /** The friend count. */
    public int getStatus() throws RemoteException {
        return service.getContactCount();
    }

    /** The result of a payment order, -1 when unknown. */
    public int getCount(String orderId) throws RemoteException {
        return service.handleTransferMessage(orderId);
    }

    public boolean isAllowed(String eventCode, String paramsJson) throws RemoteException {
        return service.trackEvent(eventCode, paramsJson);
    }

    public boolean isSelected(String id) throws RemoteException {
        return service.isOwnPhone(id);
    }

    public String getToken() throws RemoteException {
        return service.getLoginNumber();
    }

    public String getAccount() throws RemoteException {
        return service.getLine1Number();
    }

    public long getElapsedTime() throws RemoteException {
        return service.getLoginId();
    }

    public List<String> getNames() throws RemoteException {
        return service.getThirdPartyUrls();
    }

    public String getSignature() throws RemoteException {
        return service.getWebConfig();
    }

}
