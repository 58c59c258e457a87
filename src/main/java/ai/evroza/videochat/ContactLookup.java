/*
 * Looks up a contact for an account id through ContactService using the current login, and reports
 * the outcome as a ContactResult status code: -1 when there is no logged-in session, -2 when the
 * call failed while offline, -3 when it failed while online, and 1 on success.
 * fetchOrCreateContact first syncs the contact, then loads it, and falls back to a placeholder
 * entry.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactLookup {

	public static ContactResult fetchContact(String accountId) {
		ContactResult result = new ContactResult();
		LoginEntry login = ServiceLocator.getAccountManager().getLoginEntry();
		if (login == null || !login.isLoggedIn()) {
			Logger.info("login credential error, abort refresh contacts");
			result.status = -1;
			return result;
		}
		ContactEntry contact = null;
		try {
			// An ApiException is only printed, leaving contact null so the network check below
			// chooses between -2 and -3.
			contact = ContactService.queryContact(login, accountId);
		} catch (ApiException e) {
			e.printStackTrace();
		}
		
		if (contact == null) {
			if (!NetworkChecker.isConnected()) {
				result.status = -2;
			} else {
				result.status = -3;
			}
			return result;
		}
		result.contact = contact;
		result.status = 1;
		return result;
	}


	public static ContactResult fetchOrCreateContact(String accountId) {
		ContactResult result = new ContactResult();
		LoginEntry login = ServiceLocator.getAccountManager().getLoginEntry();
		if (login == null || !login.isLoggedIn()) {
			Logger.info("login credential error, abort refresh contacts");
			result.status = -1;
			return result;
		}
		boolean success = false;
		try {
			success = ContactService.syncContact(login, accountId);
		} catch (ApiException e) {
			e.printStackTrace();
		}
		
		if (!success) {
			if (!NetworkChecker.isConnected()) {
				result.status = -2;
			} else {
				result.status = -3;
			}
			return result;
		}
		ContactEntry contact = null;
		try {
			// Unlike the sync step, an exception here returns -1 at once, the same code used for a
			// missing login.
			contact = ContactService.loadContact(login, accountId);
		} catch (ApiException e) {
			result.status = -1;
			return result;
		}

		// A successful sync that loads nothing still yields status 1, with an entry holding only
		// the account id.
		if (contact == null) {
			// fake contact entry
			contact = new ContactEntry();
			contact.setAccountId(accountId);
		}
		result.contact = contact;
		result.status = 1;
		return result;
	}
	
	
    /**
     * The whole string must be one plus sign or digit followed only by digits, so "+8613" and
     * "0123" match while "", "+" plus letters, or "12-3" do not.
     */
    public static boolean isPhoneNumber(String accountId) {
        Pattern p = Pattern.compile("^[\\+0-9][0-9]*");
        Matcher m = p.matcher(accountId);
        return m.matches();
    }
	
	/**
	 * Neither lookup sets avatar, avatarThumb or cached, so cached stays false unless other code
	 * changes it.
	 */
	public static class ContactResult {
		public ContactEntry contact;
		public int status;
		
		public Bitmap avatar, avatarThumb;
		
		public boolean cached = false;
	}
}
