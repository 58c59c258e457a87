/*
 * Feeds a contact picker list with the user's contacts and groups. It supports a debounced search
 * that highlights matches, and optional check boxes. The constructor starts loadContacts on a
 * worker thread, which builds the row order (recent conversations first) and the ids to search,
 * then publishes both together on the main thread. getView recycles rows and binds the check state
 * at once, but loads each row's name, avatar and badge on a worker thread. search swaps the list
 * into search mode through searchMode, searchResults and searchPositions, which getCount,
 * getNameAt and bindRow all read. Checked names persist across rebinds in checkedNames.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactAdapter
  extends BaseAdapter
{
  final Activity activity;
  /**
   * Rows shown outside search mode: pinned recent peers first, then the other qualifying peers.
   */
  private String[] contactNames;
  /**
   * Ids given to the search index: main contacts without the reserved accounts, then groups. These
   * can differ from contactNames.
   */
  private String[] displayNames;
  private ForegroundColorSpan highlightSpan;
  LayoutInflater inflater;
  /**
   * The query whose results are currently shown, passed to highlightMatch for every search row.
   */
  private String matchedQuery;
  /**
   * Created once and reused, so that removeCallbacks can cancel a pending run before the next one
   * is posted.
   */
  private Runnable searchRunnable;
  private boolean searchMode = false;
  private List<String> searchResults = new ArrayList();
  /**
   * Maps each result id to the match type returned by searchContacts; bindRow reads it to pick how
   * the match is shown.
   */
  private Map<String, Integer> searchPositions = new HashMap();
  /**
   * Rows drawn with the alternate background when not searching.
   */
  private final ArrayList<String> pinnedNames = new ArrayList();
  private ArrayList<String> checkedNames = new ArrayList();
  private boolean showCheckbox = false;
  private SearchIndex searchIndex;
  /**
   * Latest normalized keyword. A finished search compares its own query with this to detect that
   * the user typed on.
   */
  private String searchKeyword;
  
  public ContactAdapter(Activity activity, boolean showCheckbox)
  {
    this.activity = activity;
    this.showCheckbox = showCheckbox;
    inflater = activity.getLayoutInflater();
    highlightSpan = new ForegroundColorSpan(this.activity.getResources().getColor(R.color.cz));
    loadContacts();
  }
  
  /**
   * Special accounts show their stored name, or null when no entry exists. Other ids show the
   * masked display name, or, without an entry, the international number derived from the hid. Any
   * purely numeric result is then masked.
   */
  private String getDisplayName(String hid, ContactEntry contact)
  {
    String name;
    if (ContactStore.isSpecialAccount(hid)) {
      if (contact == null) {
        name = null;
      } else {
        name = contact.getName();
      }
    } else if (contact == null) {
      name = String.valueOf(IdUtils.hidToInternationalNumber(hid));
    } else {
      name = contact.getMaskedDisplayName();
    }
    return name == null ? null : maskPhoneNumber(name);
  }
  
  private void loadContacts()
  {
    // Runs the list build off the main thread; only the final assignment happens on the main
    // thread.
    ThreadHelper.execute(new Runnable()
    {
      @Override
      public void run()
      {
        AccountListener chatManager = ServiceLocator.getChatManager();
        String[] peers;
        if (chatManager == null) {
          peers = new String[0];
        } else {
          peers = chatManager.listPeersExcluding(new String[] { ContactKeys.getSystemHid(), ContactKeys.getServiceHid(), ContactKeys.getNoticeHid(), ContactKeys.getAssistantHid(), ContactKeys.getTeamHid() });
        }
        // Recent conversations used only to decide which peers are pinned.
        ArrayList<String> topConversations = chatManager == null ? null : chatManager.getTopConversations();
        ContactStore contactStore = ServiceLocator.getContactManager();
        // Recent conversations that are still listed contacts go first
        final ArrayList<String> pinned = new ArrayList();
        for (String peer : peers)
        {
          // A special account qualifies only while it is in the groups list; any other peer
          // qualifies only while it is a main contact.
          if (topConversations.contains(peer)
              && (ContactStore.isSpecialAccount(peer)
                  ? contactStore != null && contactStore.isInGroupsList(peer)
                  : contactStore != null && contactStore.isMainContact(peer))) {
            pinned.add(peer);
          }
        }
        // Keeps the pinned peers from appearing twice.
        String[] others = ArrayUtils.removeStrings(peers, pinned);
        List<String> ordered = new ArrayList();
        for (String peer : pinned) {
          ordered.add(peer);
        }
        for (String peer : others)
        {
          if ((ContactStore.isSpecialAccount(peer)
                  ? contactStore != null && contactStore.isInGroupsList(peer)
                  : contactStore != null && contactStore.isMainContact(peer))
              && !ArrayUtils.isInMainList(peer)) {
            ordered.add(peer);
          }
        }
        final String[] contacts = new String[ordered.size()];
        ordered.toArray(contacts);
        ContactStore groupStore = ServiceLocator.getContactManager();
        String[] displays;
        if (groupStore != null)
        {
          // Main contacts without the reserved accounts, followed by the groups
          String[] mainContacts = groupStore.getGroupAccounts("contact.group.name.main_contact");
          // Each reserved hid is located and removed in turn, so the search never offers these
          // internal accounts.
          mainContacts = ArrayUtils.removeStringAt(mainContacts, ArrayUtils.indexOfString(mainContacts, ContactKeys.getHiddenContactHid()));
          mainContacts = ArrayUtils.removeStringAt(mainContacts, ArrayUtils.indexOfString(mainContacts, ContactKeys.getSystemHid()));
          mainContacts = ArrayUtils.removeStringAt(mainContacts, ArrayUtils.indexOfString(mainContacts, ContactKeys.getServiceHid()));
          mainContacts = ArrayUtils.removeStringAt(mainContacts, ArrayUtils.indexOfString(mainContacts, ContactKeys.getNoticeHid()));
          mainContacts = ArrayUtils.removeStringAt(mainContacts, ArrayUtils.indexOfString(mainContacts, ContactKeys.getTeamHid()));
          mainContacts = ArrayUtils.removeStringAt(mainContacts, ArrayUtils.indexOfString(mainContacts, ContactKeys.getAssistantHid()));
          String[] groups = groupStore.getGroupAccounts("contact.group.name.groups");
          int mainCount;
          if (mainContacts == null) {
            mainCount = 0;
          } else {
            mainCount = mainContacts.length;
          }
          int groupCount;
          if (groups == null) {
            groupCount = 0;
          } else {
            groupCount = groups.length;
          }
          // Concatenates main contacts and groups. For example, 4 contacts and 2 groups give 6
          // ids, with the groups at indexes 4 and 5.
          displays = new String[mainCount + groupCount];
          for (int index = 0; index < mainCount; index++) {
            displays[index] = mainContacts[index];
          }
          for (int index = 0; index < groupCount; index++) {
            displays[(mainCount + index)] = groups[index];
          }
        }
        else
        {
          // Without a contact store, the search falls back to the visible row ids.
          int count;
          if (contacts == null) {
            count = 0;
          } else {
            count = contacts.length;
          }
          displays = new String[count];
          for (int index = 0; index < count; index++) {
            displays[index] = contacts[index];
          }
        }
        final String[] displayList = displays;
        ThreadHelper.postToMain(new Runnable()
        {
          @Override
          public void run()
          {
            // Skips publishing into a closing activity. Assigning the fields together on the main
            // thread keeps getCount and getView consistent with each other.
            if ((activity != null) && (!activity.isFinishing()))
            {
              contactNames = contacts;
              pinnedNames.clear();
              pinnedNames.addAll(pinned);
              displayNames = displayList;
              // Keeps an already built index in step with the new ids; otherwise the index is
              // built from displayNames on the first search.
              if (searchIndex != null) {
                searchIndex.updateContactIds(displayNames);
              }
              notifyDataSetChanged();
            }
          }
        });
      }
    });
  }
  
  /**
   * Only strings of digits, optionally led by '+', are masked. Up to the last six characters are
   * replaced by "****" plus the last two. "+8613812345678" (14 chars) keeps 8 leading chars and
   * gives "+8613812****78". "12345" gives "****45". A string of two or fewer chars keeps all of
   * them after the stars.
   */
  private String maskPhoneNumber(String number)
  {
    if ((!TextUtils.isDigitsOnly(number)) && ((!number.startsWith("+")) || (!TextUtils.isDigitsOnly(number.substring(1))))) {
      return number;
    }
    int length = number.length();
    int tailStart = length - 2;
    int headEnd = 0;
    if (length <= 2) {
      tailStart = 0;
    }
    if (length > 6) {
      headEnd = length - 6;
    }
    return number.substring(0, headEnd) + "****" + number.substring(tailStart);
  }
  
  /**
   * Applied on the main thread once a row's info has loaded. It sets the name, the avatar (or the
   * default image) and the certification badge, then styles the row for search or normal mode.
   */
  public void bindRow(ViewHolder holder, ContactInfo info)
  {
    holder.nameText.setText(info.name);
    if (info.avatar != null) {
      holder.avatarView.setImageBitmap(info.avatar);
    } else {
      holder.avatarView.setImageResource(R.drawable.av2);
    }
    ContactEntry entry = info.entry;
    if (entry != null) {
      // The icon comes from the certified level; the badge is shown only when that level is above
      // zero.
      holder.badgeIcon.setImageResource(ArrayUtils.getOnlineIcon(entry.certified));
    }
    boolean certified;
    if ((info.entry != null) && (info.entry.certified > 0)) {
      certified = true;
    } else {
      certified = false;
    }
    if (certified) {
      holder.badgeIcon.setVisibility(View.VISIBLE);
    } else {
      holder.badgeIcon.setVisibility(View.GONE);
    }
    setVisibilityIfChanged(holder.arrowIcon, View.GONE);
    setVisibilityIfChanged(holder.extraText, View.GONE);
    // The check box is only ever made visible here, never hidden.
    if (showCheckbox) {
      setVisibilityIfChanged(holder.checkBox, View.VISIBLE);
    }
    if (searchMode)
    {
      holder.rootView.setBackgroundResource(R.drawable.h3);
      setVisibilityIfChanged(holder.matchText, View.VISIBLE);
      Integer position;
      int matchType;
      SpannableString highlighted;
      // The match type is looked up by the name the holder is bound to. With no index or no entry,
      // the row shows no highlight.
      if ((searchIndex != null) && (searchPositions != null) && ((position = searchPositions.get(holder.boundName)) != null))
      {
        matchType = position;
        highlighted = searchIndex.highlightMatch(activity, info.entry, matchedQuery, matchType, highlightSpan);
      }
      else
      {
        highlighted = null;
        matchType = -1;
      }
      if (highlighted != null)
      {
        // A name match replaces the title instead of using the second line
        if (5 == matchType)
        {
          holder.nameText.setText(highlighted);
          setVisibilityIfChanged(holder.matchText, View.GONE);
        }
        else
        {
          holder.matchText.setText(highlighted);
        }
      }
      else {
        setVisibilityIfChanged(holder.matchText, View.GONE);
      }
    }
    else
    {
      // Outside search, pinned peers get the h4 background to set them apart from the rest.
      if (pinnedNames.contains(holder.boundName)) {
        holder.rootView.setBackgroundResource(R.drawable.h4);
      } else {
        holder.rootView.setBackgroundResource(R.drawable.h3);
      }
      setVisibilityIfChanged(holder.matchText, View.GONE);
    }
  }
  
  public int getCheckedCount()
  {
    return checkedNames.size();
  }
  
  @Override
  public int getCount()
  {
    // In search mode only the matched ids are rows, so positions index into searchResults instead
    // of contactNames.
    if (searchMode) {
      return searchResults.size();
    }
    String[] names = contactNames;
    int count;
    if (names == null) {
      count = 0;
    } else {
      count = names.length;
    }
    return count;
  }
  
  @Override
  public Object getItem(int position)
  {
    return getNameAt(position);
  }
  
  @Override
  public long getItemId(int position)
  {
    return position;
  }
  
  /**
   * Out of range positions yield "" rather than null, so callers can still compare and look up the
   * value.
   */
  public String getNameAt(int position)
  {
    if (searchMode)
    {
      if ((position < 0) || (searchResults == null) || (position >= searchResults.size()) || (searchResults.isEmpty())) {
        return "";
      }
      return searchResults.get(position);
    }
    if ((position >= 0) && (contactNames != null) && (position < contactNames.length) && (contactNames.length != 0)) {
      return contactNames[position];
    }
    return "";
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder holder;
    if (convertView == null)
    {
      convertView = inflater.inflate(R.layout.s5, parent, false);
      holder = new ViewHolder();
      holder.bindViews(convertView);
      convertView.setTag(holder);
    }
    else
    {
      holder = (ViewHolder)convertView.getTag();
    }
    final String name = getNameAt(position);
    holder.boundName = name;
    // Set synchronously so that a recycled view never shows the previous row's check state while
    // the info loads.
    if ((checkedNames != null) && (checkedNames.contains(name))) {
      holder.checkBox.setChecked(true);
    } else {
      holder.checkBox.setChecked(false);
    }
    final ViewHolder boundHolder = holder;
    ThreadHelper.execute(new Runnable()
    {
      @Override
      public void run()
      {
        final ContactInfo info = loadContactInfo(name);
        ThreadHelper.postToMain(new Runnable()
        {
          @Override
          public void run()
          {
            Activity current = activity;
            // The holder may have been recycled for another row during the load. Binding only when
            // boundName still matches stops stale data from landing on the wrong row.
            if ((current != null) && (!current.isFinishing()) && name.equals(boundHolder.boundName)) {
              bindRow(boundHolder, info);
            }
          }
        });
      }
    });
    return convertView;
  }
  
  public boolean isSearchMode()
  {
    return searchMode;
  }
  
  /**
   * Called on a worker thread from getView. It gathers the entry, display name and rounded
   * thumbnail for one id.
   */
  public ContactInfo loadContactInfo(String hid)
  {
    ContactInfo info = new ContactInfo();
    ContactStore contactStore = ServiceLocator.getContactManager();
    ContactEntry contact = contactStore.getContact(hid);
    info.entry = contact;
    info.name = getDisplayName(hid, contact);
    info.avatar = contactStore.getRadiusThumb(hid);
    return info;
  }
  
  /**
   * The emptiness test uses the raw keyword, before normalization.
   */
  public void search(String keyword)
  {
    boolean empty = TextUtils.isEmpty(keyword);
    searchKeyword = SearchIndex.normalize(keyword);
    if (!empty)
    {
      if (searchRunnable == null) {
        searchRunnable = new Runnable()
        {
          @Override
          public void run()
          {
            // The index is built lazily on the internal handler's thread, on first use, from the
            // current displayNames.
            if (searchIndex == null)
            {
              searchIndex = new SearchIndex();
              searchIndex.updateContactIds(displayNames);
            }
            final String query = searchKeyword;
            // Asks for match types 1 to 7. The returned map keeps insertion order, which becomes
            // the row order.
            final LinkedHashMap<String, Integer> matches = searchIndex.searchContacts(query, new int[] { 1, 2, 3, 4, 5, 6, 7 });
            final List<String> results = new ArrayList();
            for (String id : matches.keySet())
            {
              // Ids for which IdUtils.isNumber803 is true never appear as search rows.
              if (!IdUtils.isNumber803(id)) {
                results.add(id);
              }
            }
            ThreadHelper.postToMain(new Runnable()
            {
              @Override
              public void run()
              {
                // The keyword was cleared while this search ran, so normal mode is restored
                // instead of showing stale results.
                if (TextUtils.isEmpty(searchKeyword))
                {
                  searchMode = false;
                  if (searchResults != null) {
                    searchResults.clear();
                  }
                  if (searchPositions != null) {
                    searchPositions.clear();
                  }
                  notifyDataSetChanged();
                }
                else if (searchKeyword.equals(query))
                {
                  matchedQuery = query;
                  searchResults = results;
                  searchPositions = matches;
                  searchMode = true;
                  notifyDataSetChanged();
                }
                else
                {
                  // The keyword changed while searching, search again
                  ThreadHelper.getInternalHandler().post(searchRunnable);
                }
              }
            });
          }
        };
      }
      // Debounce: each keystroke cancels the pending run and waits 300 ms again. Typing "abc"
      // quickly therefore searches only once, for "abc".
      ThreadHelper.getInternalHandler().removeCallbacks(searchRunnable);
      ThreadHelper.getInternalHandler().postDelayed(searchRunnable, 300L);
    }
    else
    {
      // Clearing cancels any pending search and leaves search mode at once, without waiting for
      // the handler.
      ThreadHelper.getInternalHandler().removeCallbacks(searchRunnable);
      searchMode = false;
      matchedQuery = null;
      if (searchResults != null) {
        searchResults.clear();
      }
      if (searchPositions != null) {
        searchPositions.clear();
      }
      notifyDataSetChanged();
    }
  }
  
  /**
   * A null list is ignored. Otherwise the contents are copied into the existing list, with no
   * redraw.
   */
  public void setCheckedNames(ArrayList<String> names)
  {
    if (names != null)
    {
      checkedNames.clear();
      checkedNames.addAll(names);
    }
  }
  
  /**
   * Skips absent views and avoids redundant visibility changes on every rebind.
   */
  private void setVisibilityIfChanged(View view, int visibility)
  {
    if ((view != null) && (view.getVisibility() != visibility)) {
      view.setVisibility(visibility);
    }
  }
  
  /**
   * Adds or removes the name, then redraws so the check boxes reflect the change.
   */
  public void toggleChecked(String name)
  {
    if (checkedNames.contains(name)) {
      checkedNames.remove(name);
    } else {
      checkedNames.add(name);
    }
    notifyDataSetChanged();
  }
  
  /**
   * Built on a worker thread by loadContactInfo and handed to bindRow on the main thread.
   */
  static class ContactInfo
  {
    ContactEntry entry;
    String name;
    Bitmap avatar;
  }
  
  public static class ViewHolder
  {
    public ImageView avatarView;
    public ImageView badgeIcon;
    View dividerView;
    public ImageView arrowIcon;
    public CheckBox checkBox;
    public boolean selected = false;
    /**
     * The name this recycled row currently shows; the async load in getView checks it before
     * binding.
     */
    public String boundName = null;
    public TextView extraText;
    public TextView matchText;
    public TextView nameText;
    View rootView;
    
    /**
     * Called once per inflated row. It caches the child views and sets the divider color.
     */
    public void bindViews(View view)
    {
      rootView = view;
      dividerView = view.findViewById(R.id.rc);
      dividerView.setBackgroundResource(R.color.hr);
      avatarView = ((ImageView)view.findViewById(R.id.xl));
      badgeIcon = ((ImageView)view.findViewById(R.id.a0m));
      nameText = ((TextView)view.findViewById(R.id.a91));
      matchText = ((TextView)view.findViewById(R.id.dv));
      extraText = ((TextView)view.findViewById(R.id.a1q));
      arrowIcon = ((ImageView)view.findViewById(R.id.z1));
      checkBox = ((CheckBox)view.findViewById(R.id.z4));
    }
  }
}
