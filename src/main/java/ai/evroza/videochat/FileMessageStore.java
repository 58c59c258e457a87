/*
 * Builds file-transfer MessageEntry records and persists changes to them through the chat manager
 * obtained from ServiceLocator. Each method that persists returns false when no chat manager is
 * available. Messages move between subType 1 and 3: resetMessage only moves 3 to 1 and
 * cancelMessage only moves 1 to 3, so a repeated call is refused.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.FileMessageMetaEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;

import java.io.File;
import java.util.UUID;

class FileMessageStore {
	private MessageActions dispatcher = MessageActions.getInstance();

	FileMessageStore() {

	}

	MessageEntry createFileMessage(String peerUid, File file, String localFileName) {
		FileMessageMetaEntry fileMeta = this.newFileMeta(file, localFileName);
		return this.createMessage(peerUid, fileMeta);
	}

	/**
	 * peerUid goes into senderId, which saveMessage and deleteMessage pass as the first argument
	 * to addMessage and deleteMessage.
	 */
	MessageEntry createMessage(String peerUid, FileMessageMetaEntry fileMeta) {
		MessageEntry message = this.newMessageEntry();
		message.fileMeta = fileMeta;
		message.senderId = peerUid;

		return message;
	}

	boolean saveMessage(LoginEntry account, MessageEntry message) {
		AccountListener chatManager = ServiceLocator.getChatManager();
		message.senderHid = account.hid;

		return chatManager != null && chatManager.addMessage(message.senderId, message);
	}

	/**
	 * Refreshes the timestamp when the message returns to subType 1.
	 */
	boolean resetMessage(MessageEntry message) {
		if (message.subType != 3) {
			return false;
		}

		message.subType = 1;
		message.timestamp = System.currentTimeMillis();

		AccountListener chatManager = ServiceLocator.getChatManager();
		if (chatManager != null && chatManager.updateMessage(message)) {
			return true;
		}

		return false;
	}

	/**
	 * The missed-call notification for senderId is sent before persisting and whether or not the
	 * update succeeds.
	 */
	boolean cancelMessage(MessageEntry message) {
		if (message.subType != 1) {
			return false;
		}

		message.subType = 3;

		AccountListener chatManager = ServiceLocator.getChatManager();
		SessionNotifier.notifyMissedCall(message.senderId);

		return (chatManager != null && chatManager.updateMessage(message));
	}

	/**
	 * The message is submitted for sending through the dispatcher only after the new fid has been
	 * persisted.
	 */
	boolean setFileId(MessageEntry message, String nFileId) {
		if (message.fileMeta == null) {
			return false;
		}

		message.fileMeta.fid = nFileId;

		AccountListener chatManager = ServiceLocator.getChatManager();
		if (chatManager == null) {
			return false;
		}

		boolean updated = chatManager.updateMessage(message);
		if (!updated) {
			return false;
		}

		this.dispatcher.submitSend(false, chatManager, message, null, false);
		return true;
	}

	boolean setLocalPath(MessageEntry message, String originFilePath) {
		if (message.fileMeta == null) {
			return false;
		}

		message.fileMeta.path = originFilePath;
		AccountListener chatManager = ServiceLocator.getChatManager();
		return chatManager != null && chatManager.updateMessage(message);
	}

	boolean deleteMessage(MessageEntry message) {
		AccountListener chatManager = ServiceLocator.getChatManager();
		return chatManager != null && chatManager.deleteMessage(message.senderId, message.uuid);
	}

	/**
	 * New messages start with type 30, subType 1, the current time and a random uuid; the
	 * manager's resend, forward and download paths accept only type 30.
	 */
	private MessageEntry newMessageEntry() {
		MessageEntry message = new MessageEntry();

		message.timestamp = System.currentTimeMillis();
		message.uuid = UUID.randomUUID().toString();
		message.mimeType = "x-filetransfer/octet-stream";
		message.type = 30;
		message.subType = 1;

		return message;
	}

	/**
	 * url starts empty, and path holds the absolute source path that later uploads read.
	 */
	private FileMessageMetaEntry newFileMeta(File file, String localFileName) {
		FileMessageMetaEntry fileMeta = new FileMessageMetaEntry();

		fileMeta.size = file.length();
		fileMeta.url = "";
		fileMeta.filename = localFileName;
		fileMeta.origin = true;
		fileMeta.path = file.getAbsolutePath();

		return fileMeta;
	}
}
