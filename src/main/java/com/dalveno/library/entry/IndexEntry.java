/*
 * Holds a named index record with a priority, four string attributes and an ordered set of tags,
 * and saves it through Externalizable. The stream is the class name, a version int written as 1,
 * then name, priority, source, author, category and path, then the tag count and each tag.
 * readExternal reads them in that same order.
 */
package com.dalveno.library.entry;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedHashSet;

public class IndexEntry implements Externalizable {

    public String name = "";
    public final LinkedHashSet<String> tags = new LinkedHashSet<String>();
    public int priority;

    /**
     * Unlike name, these four start as null, and writeExternal hands them straight to writeUTF, so
     * they need values before an entry is written.
     */
    public String source;
    public String author;
    public String category;
    public String path;

    public IndexEntry() {
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        String className = objectInput.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }

        // check version
        int versionCode = objectInput.readInt();
        if (versionCode <= 0) {
            throw new RuntimeException("bad version code from stream: " + versionCode);
        }

        name = objectInput.readUTF();
        priority = objectInput.readInt();
        source = objectInput.readUTF();
        author = objectInput.readUTF();
        category = objectInput.readUTF();
        path = objectInput.readUTF();

        // Tags are added to whatever the set already holds rather than replacing it.
        synchronized (tags) {
            int len = objectInput.readInt();
            for (int i = 0; i < len; i++) {
                String tag;
                try {
                    // Tags are trimmed on read but not on write, so " a " comes back as "a". A
                    // read error stops the loop quietly and keeps the tags read so far.
                    tag = objectInput.readUTF().trim();
                } catch (IOException exception) {
                    break;
                }
                if (!TextUtils.isEmpty(tag)) {
                    tags.add(tag);
                }
            }
        }

    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(this.getClass().getName());
        objectOutput.writeInt(1);

        objectOutput.writeUTF(name);
        objectOutput.writeInt(priority);
        objectOutput.writeUTF(source);
        objectOutput.writeUTF(author);
        objectOutput.writeUTF(category);
        objectOutput.writeUTF(path);

        synchronized (tags) {
            // Removing empty and null tags first keeps the written count equal to the number of
            // strings that follow.
            tags.remove("");
            tags.remove(null);
            objectOutput.writeInt(tags.size());
            for (String s : tags) {
                objectOutput.writeUTF(s);
            }
        }
    }
}
