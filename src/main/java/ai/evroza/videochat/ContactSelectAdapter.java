package ai.evroza.videochat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The contacts offered in the invite dialog, each with a check box. All start selected; a tap on
 * a row toggles it.
 */
public class ContactSelectAdapter extends BaseAdapter implements View.OnClickListener {

    private final LayoutInflater inflater;
    private final List<String> hids;
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();

    public ContactSelectAdapter(Context context, String[] hids) {
        this.inflater = LayoutInflater.from(context);
        this.hids = hids == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(hids));
        selected.addAll(this.hids);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public List<String> getSelectedContacts() {
        return new ArrayList<>(selected);
    }

    @Override
    public int getCount() {
        return hids.size();
    }

    @Override
    public Object getItem(int position) {
        return hids.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contacts_select_row, parent, false);
            convertView.setOnClickListener(this);
        }
        String hid = hids.get(position);
        convertView.setTag(hid);
        ContactManager store = UserDataManager.getContactManager();
        ContactEntry contact = store == null ? null : store.getContactDirect(hid);
        ((TextView) convertView.findViewById(R.id.contacts_select_name))
                .setText(contact != null ? contact.getMaskedDisplayName() : PhoneNumberHelper.hidToInternationalNumber(hid));
        ((CheckBox) convertView.findViewById(R.id.contacts_select_check)).setChecked(selected.contains(hid));
        return convertView;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (!(tag instanceof String)) {
            return;
        }
        if (!selected.remove(tag)) {
            selected.add((String) tag);
        }
        notifyDataSetChanged();
    }
}
