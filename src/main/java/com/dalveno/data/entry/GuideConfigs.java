/*
 * Groups the guide items for one guide feature. parse turns a response string holding either one
 * JSON object or an array of objects into a list of GuideConfigItem. writeExternal and
 * readExternal store that list as a count followed by each item's own record. items stays null
 * instead of empty whenever nothing was parsed or stored.
 */
package com.dalveno.data.entry;

import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GuideConfigs extends FunctionBaseSubConfig {
    public ArrayList<GuideConfigItem> items;

    public static GuideConfigs parse(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        ArrayList<GuideConfigItem> guideConfigItems = new ArrayList<>(1);
        try {

            // nextValue reads the first JSON value, so a single object gives one item and an array
            // gives one per element, while a string or number adds nothing. A failure partway
            // through an array is logged, and the items before it are kept.
            Object json = new JSONTokener(response).nextValue();
            if (json instanceof JSONObject) {
                JSONObject jObj = (JSONObject) json;
                guideConfigItems.add(GuideConfigItem.fromJson(jObj));
            } else if (json instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) json;
                int size = jsonArray.length();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        JSONObject o = jsonArray.getJSONObject(i);
                        guideConfigItems.add(GuideConfigItem.fromJson(o));
                    }
                }
            }

        } catch (Exception e) {
            FileLogger.info("init emo rain config failed:" + e);
        }

        GuideConfigs result = new GuideConfigs();
        // A non-empty response always gives an instance, with items left null when no item was
        // collected.
        if(guideConfigItems.size() > 0) {
            result.items = guideConfigItems;
        }
        return result;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1);
        int size = items == null ? 0 : items.size();
        out.writeInt(size);

        if(size > 0) {
            for(GuideConfigItem item : items) {
                item.writeExternal(out);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }
        int internalVersion = in.readInt();
        if (internalVersion < 0 || internalVersion > 1) {
            throw new RuntimeException("bad version code from stream");
        }
        int size = in.readInt();
        // A count of 0 leaves items untouched, so it stays null on a new instance.
        if(size > 0) {
            this.items = new ArrayList<>(size);
            for(int i = 0; i < size; i++) {
                GuideConfigItem one = new GuideConfigItem();
                one.readExternal(in);
                this.items.add(one);
            }
        }
    }
}
