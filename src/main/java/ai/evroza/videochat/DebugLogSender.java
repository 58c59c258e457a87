/*
 * Writes the app's log into a gzip file in the cache directory and tries to upload it at once.
 * When sending is deferred, the user is not logged in, or the upload fails, the file is renamed
 * into the private debug directory as a pending log. Any failure while writing deletes the partial
 * file and stops.
 */
package ai.evroza.videochat;

import android.content.Context;

import com.dalveno.library.entry.LoginEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.zip.GZIPOutputStream;

public class DebugLogSender
{

	public static void sendUrgentLog(Context context, String reason)
	{
		// Urgent logs always take the immediate-send path.
		sendLogFiles(context, reason, true, true);
	}

	private static void sendLogFiles(Context context, String reason, boolean isUrgentLog, boolean sendImmediatly)
	{
		if (context == null)
		{
			Logger.debug("sendLogFiles failed, context is null");
			return;
		}
		Logger.debug("prepare to send evroza ui log ... current: " + isUrgentLog);
		// The name embeds the reason, current time and version code, and the cache copy and the
		// pending copy share it.
		String fileName="urgent.debug."+reason+"."+TimeZoneInfo.formatNow()+".v"+AppInfo.getVersionCode()+".log.gz";
		File copyLogFile=new File(context.getCacheDir(),fileName);
		// Only a rename target; nothing is written here directly.
		File pendingLogFile=new File(context.getDir("debug", Context.MODE_PRIVATE),fileName);
		FileOutputStream copylogOut = null;
		OutputStream copylogOut2 = null;
		try
		{
			copylogOut=new FileOutputStream(copyLogFile);
			copylogOut2=new GZIPOutputStream(copylogOut);
			Logger.writeFileLog(isUrgentLog,copylogOut2);
			copylogOut2.flush();
		}
		catch (FileNotFoundException e)
		{
			// The finally block still runs after this return, closing whatever streams were
			// opened.
			copyLogFile.delete();
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			copyLogFile.delete();
			return;
		}
		finally
		{
			// Closing the gzip stream first writes its trailer before the file stream beneath it
			// is closed; the length check below runs only after both are closed.
			AppContext.closeQuietly(copylogOut2);
			AppContext.closeQuietly(copylogOut);
		}
		// A missing or empty file is neither uploaded nor kept as pending.
		if(copyLogFile.exists()&&copyLogFile.length()>0){
			Logger.info("copy log success. now send to server");
		}else{
			return;
		}
		if(sendImmediatly==false){
			copyLogFile.renameTo(pendingLogFile);
			return;
		}
		LoginEntry loginEntry=ServiceLocator.getAccountManager().getLoginEntry();
		if(loginEntry==null||loginEntry.isLoggedIn()==false){
			copyLogFile.renameTo(pendingLogFile);
			return;
		}

		// The token is authTs, an underscore and the last four digits of pid; for example, pid
		// 12345678 gives 5678.
		String uploadUrlString=HostConfig.getStatUrl("https://logs.example/")+"index.php?pkg=ai.evroza.videochat&tk="+((loginEntry!=null)?(loginEntry.authTs+"_"+(loginEntry.pid%10000)):"unknown");
		LinkedList<File> files=new LinkedList<File>();
		files.add(copyLogFile);
		LogUploader uploader=new LogUploader(uploadUrlString,files);
		boolean sent=false;
		try
		{
			sent=uploader.upload();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// An exception from upload leaves sent false, so the file still moves to the pending
			// directory.
			if(sent==false){
				Logger.error("upload debug log failed, move file to pending queue");
				copyLogFile.renameTo(pendingLogFile);
			}
		}
	}
}
