/*
 * A test screen whose buttons each fire one contact or storage request and log the outcome.
 * onClick maps the view id to a helper. Most helpers queue a runnable on ThreadDispatcher that
 * reads the current LoginEntry, builds hids from fixed international numbers and calls one
 * ContactRequests method, then logs the result or the ApiException's status and response code.
 * runStorageTest writes one large string into the per-instance storage under four keys, and
 * benchmarkStorage times reading them back, so the write has to run first. A static counter
 * carries the value returned by each contact reset into the next.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.library.entry.LoginEntry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

@SuppressLint("InflateParams") 
public class TestFriendFragment extends BaseContainerFragment implements View.OnClickListener {
	/**
	 * Each fragment instance asks StorageInitializer for the store named test-storage, and
	 * runStorageTest and benchmarkStorage both use it.
	 */
	CachingPreferences storage = StorageInitializer.getStore("test-storage");

	@Override
	public String getPageName() {
		return "TestFriend";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.ff, null);
		
		layout.findViewById(R.id.j_).setOnClickListener(this);
		layout.findViewById(R.id.js).setOnClickListener(this);
		layout.findViewById(R.id.j8).setOnClickListener(this);
		layout.findViewById(R.id.h0).setOnClickListener(this);
		layout.findViewById(R.id.ho).setOnClickListener(this);
		layout.findViewById(R.id.i3).setOnClickListener(this);
		layout.findViewById(R.id.jr).setOnClickListener(this);
		layout.findViewById(R.id.jt).setOnClickListener(this);
		layout.findViewById(R.id.jw).setOnClickListener(this);
		layout.findViewById(R.id.i4).setOnClickListener(this);
		layout.findViewById(R.id.hn).setOnClickListener(this);
		layout.findViewById(R.id.j9).setOnClickListener(this);
		layout.findViewById(R.id.hx).setOnClickListener(this);
		layout.findViewById(R.id.j6).setOnClickListener(this);
		layout.findViewById(R.id.jm).setOnClickListener(this);
		layout.findViewById(R.id.i7).setOnClickListener(this);
		return layout;
	}

	@Override
	public void onClick(View v) {
		// A null view falls to -1, which matches no case.
		switch (v != null ? v.getId() : -1) {
			case R.id.h0:
				queryNumber();
				break;
			case R.id.ho:
				deleteNumber();
				break;
			case R.id.i3:
				getVersion();
				break;
			case R.id.jr:
				queryStatus();
				break;
			case R.id.jt:
				batchQuery();
				break;
			case R.id.jw:
				sendHello();
				break;
			case R.id.i4:
				fetchDetails();
				break;
			case R.id.hn:
				getAccountInfo();
				break;
			case R.id.j9:
				fetchSettings();
				break;
			case R.id.j_:
				doNothing();
				break;
			case R.id.js:
				resetContacts();
				break;
			case R.id.j8:
				sendGreeting();
				break;
			case R.id.hx:
				runStorageTest();
				break;
			case R.id.j6:
				benchmarkStorage();
				break;
			case R.id.jm:
				placeholder();
				break;
			case R.id.i7:
				logPidInfo(null);
		}
	}


	/**
	 * Runs on a new PriorityThread rather than the dispatcher. When pid_ is null, a lookup on a
	 * fixed id is made first, and the log line is still built from pid_. Any Throwable, not just
	 * ApiException, is caught and printed, so a failure only ends this thread.
	 */
	private void logPidInfo(final String pid_) {
		new PriorityThread(new Runnable() {

			@Override
			public void run() {
				ContactSource logger = getLogger();

				try {
					if (pid_ == null) {
						logger.getDisplayName("AAAH1ZHC750=");
					}
					FileLogger.debug("name: " + logger.getDisplayName(pid_) + " pid: " + PhoneNumberHelper.parseHid(pid_));
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

		}).start();
	}

	private void fetchSettings() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();

				try {

					// Passes null as the second argument and ignores the result, so only an error
					// is visible, through printStackTrace.
					ContactRequests.queryExistingContacts(entry, null);

				} catch (ApiException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void doNothing() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
	/**
	 * Static, so the value survives across fragment instances. Each resetContacts call sends the
	 * current value and replaces it with what updateContacts returns.
	 */
	private static int contactResetCount;
	
	private void resetContacts() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() { 
				// Builds ten hids to remove and ten to add. The removes run from +8617000000001 to
				// +8617000000010. The adds run from +8617000000051 to +8617000000060, that is
				// 17000000001 + 50 + i, so the two sets never overlap.
				String[] removes = new String[10];
				for (int i = 0; i < removes.length; ++i) {
					long number = 17000000001L + i;
					removes[i] = PhoneNumberHelper.internationalNumberToHid("+86" + String.valueOf(number));
					FileLogger.info("phone hid " + removes[i] + ", phone number " + number);
				}
				
				String[] adds = new String[10];
				for (int i = 0; i < adds.length; ++i) {
					long number = 17000000001L + 50 + i;
					adds[i] = PhoneNumberHelper.internationalNumberToHid("+86" + String.valueOf(number));
					FileLogger.info("phone hid " + adds[i] + ", phone number " + number);
				}
				
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				try {
					contactResetCount = ContactRequests.updateContacts(entry, contactResetCount, adds, removes);
					FileLogger.info("reset contacts " + contactResetCount);
				} catch (ApiException e) {
					// On failure the counter keeps its previous value, because the assignment
					// above never completes.
					FileLogger.info("error reason " + e.statusNo);
					e.printStackTrace();
				}
			}
		});
	}

	private void sendGreeting() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				String hid = PhoneNumberHelper.internationalNumberToHid("+8613012345678");
				// The source tag built here is sent with the request, and acceptFriendRequest's
				// result is turned into a readable name by InviteStatus.statusName before logging.
				String fcm = ContactCodes.InviteInfo.buildByJson("NumberSearch", null, null);
				try {
					FileLogger.info("response: " + ContactCodes.InviteStatus.statusName(
							ContactRequests.acceptFriendRequest(entry, hid, fcm, "Nice to see you!")));
				} catch (ApiException e) {
					FileLogger.info("error " + e.responseCode + ", " + e.statusNo);
				}
			}
		});
	}
	
	private void queryNumber() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				String hid = PhoneNumberHelper.internationalNumberToHid("+8613012345678");
				String source = ContactCodes.InviteInfo.buildByJson("NumberSearch", null, null);
				try {
					FileLogger.info("result " + ContactRequests.queryFriendRequest(entry, hid, source));
				} catch (ApiException e) {
					FileLogger.debug("error " + e.statusNo + ", response code " + e.responseCode);
				}
			}
		});
	}
	
	private void deleteNumber() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				String hid = PhoneNumberHelper.internationalNumberToHid("+8613012345678");
				try {
					FileLogger.info("delete " + ContactRequests.deleteContact(entry, hid));
				} catch (ApiException e) {
					FileLogger.debug("error " + e.statusNo + ", response code " + e.responseCode);
				}
			}
		});
	}
	
	private void getVersion() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				try {
					LinkedList result = new LinkedList();
					// String concatenation evaluates getContactList before it reads result, so the
					// logged list holds what the call added.
					FileLogger.info("version " + ContactRequests.getContactList(entry, result) + ", result " + result);
				} catch (ApiException e) {
					FileLogger.debug("error " + e.statusNo + ", response code " + e.responseCode);
				}
			}
		});
	}
	
	private void queryStatus() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				String hid = PhoneNumberHelper.internationalNumberToHid("+8613012345678");
				try {
					FileLogger.info("result: " + ContactRequests.updateBlacklist(entry, 1, false, new String[] {hid}));
				} catch (ApiException e) {
					FileLogger.debug("error " + e.statusNo + ", response code " + e.responseCode);
					e.printStackTrace();
				}
			}
		});
	}
	
	private void batchQuery() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				// Maps each hid to the note name to set for it. setNoteNames returns a
				// String-to-Boolean map, which is logged as the text null when none comes back.
				HashMap<String, String> hids = new HashMap<String, String>();
				hids.put(PhoneNumberHelper.internationalNumberToHid("+8613012345678"), "Hello");
				hids.put(PhoneNumberHelper.internationalNumberToHid("+8613800000001"), "world");
				try {
					Map<String, Boolean> map = ContactRequests.setNoteNames(entry, hids);
					FileLogger.info("map " + (map == null ? "null" : map.toString()));
				} catch (ApiException e) {
					FileLogger.debug("error " + e.statusNo + ", response code " + e.responseCode);
				}
			}
		});
	}
	
	private void sendHello() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				String fcm = ContactCodes.InviteInfo.buildByJson("NumberSearch", null, null);
				String hid = PhoneNumberHelper.internationalNumberToHid("+8613012345678");
				try {
					FileLogger.info("result " + ContactRequests.getContactFlag(entry, hid, "Hello world", fcm));
				} catch (ApiException e) {
					FileLogger.debug("error " + e.statusNo + ", response code " + e.responseCode);
				}
			}
		});
	}

	private void fetchDetails() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				String[] hids = new String[] {
					PhoneNumberHelper.internationalNumberToHid("+8613012345678"),
					PhoneNumberHelper.internationalNumberToHid("+8613800000001")
				};
				try {
					Map<String, ContactCodes.InviteInfo> details = ContactRequests.getContactDetails(entry, hids);
					// Only the number of returned details is logged, with 0 when the map is null.
					FileLogger.info("details = " + (details != null ? details.size() : 0));
				} catch (ApiException e) {
					FileLogger.debug("error " + e.statusNo + ", response code " + e.responseCode);
				}
			}
		});
	}

	private void getAccountInfo() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				try {
					// Calls deleteAllContacts for the logged-in user and logs what it returns.
					FileLogger.info("result " + ContactRequests.deleteAllContacts(entry));
				} catch (ApiException e) {
					FileLogger.debug("error " + e.statusNo + ", response code " + e.responseCode);
				}
			}
		});
	}

	void runStorageTest() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				// Builds one string from 5000 hids, for +8613800000001 through +8613800005000,
				// through PipeListUtils.appendUnique. It then stores that same content as a plain
				// string, a Serializable, a compressed value and raw bytes under test1 to test4.
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < 5000; ++i) {
					long number = 13800000001L + i;
					PipeListUtils.appendUnique(builder, PhoneNumberHelper.internationalNumberToHid("+86" + number));
				}
				String content = builder.toString();
				storage.putString("test1", content);
				storage.putSerializable("test2", (Serializable) content);
				storage.putCompressed("test3", content);
				storage.putBytes("test4", content.getBytes());
			}
		});
	}

	void benchmarkStorage() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				String temp;
				// Each of the 1000 rounds clears the cache, then times one read per key with
				// System.nanoTime. The four totals are divided by 1000, so each logged number is a
				// mean in nanoseconds: a total of 3,000,000 ns logs as 3000.
				long start = System.nanoTime();

				long time1 = 0, time2 = 0, time3 = 0, time4 = 0;
				for (int i = 0; i < 1000; ++i) {
					storage.clearCache();

					start = System.nanoTime();
					temp = (String) storage.getCompressed("test3", (Serializable) null);
					time1 += System.nanoTime() - start;

					start = System.nanoTime();
					temp = (String) storage.getSerializable("test2", (Serializable) null);
					time2 += System.nanoTime() - start;

					start = System.nanoTime();
					byte[] data = storage.getBytes("test4", (byte[]) null);
					// The byte-array timing also covers decoding the bytes back into a String with
					// the platform's default charset.
					String temp2 = data != null ? new String(data) : null;
					time3 += System.nanoTime() - start;

					start = System.nanoTime();
					storage.getString("test1", (String) null);
					time4 += System.nanoTime() - start;
				}
				// The log order differs from the timing order: serializable is time2, compressed
				// is time1, byte array is time3 and string is time4.
				FileLogger.info("seralizable " + (time2 / 1000) + ", compressed " + (time1 / 1000) 
						+ ", byte array " + (time3 / 1000) + ", string " + (time4 / 1000));
			}
		});
	}

	private ContactSource getLogger() {
		return null;
	}

	private void placeholder() {
	}
}
