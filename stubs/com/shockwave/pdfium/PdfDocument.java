// Stand-in for pdfium-android's PdfDocument (native only, shrunk names): a document's info fields and outline.
package com.shockwave.pdfium;

import java.util.ArrayList;
import java.util.List;

public class PdfDocument {

    /** The document information: a() title ... h() modification date. */
    public static class Meta {
        String title = "";
        String author = "";
        String subject = "";
        String keywords = "";
        String creator = "";
        String producer = "";
        String creationDate = "";
        String modDate = "";

        public Meta() {
        }

        public Meta(String title, String author, String subject, String keywords, String creator,
                    String producer, String creationDate, String modDate) {
            this.title = title;
            this.author = author;
            this.subject = subject;
            this.keywords = keywords;
            this.creator = creator;
            this.producer = producer;
            this.creationDate = creationDate;
            this.modDate = modDate;
        }

        public String a() {
            return title;
        }

        public String b() {
            return author;
        }

        public String c() {
            return subject;
        }

        public String d() {
            return keywords;
        }

        public String e() {
            return creator;
        }

        public String f() {
            return producer;
        }

        public String g() {
            return creationDate;
        }

        public String h() {
            return modDate;
        }
    }

    /** An outline entry: a() children, b() has children, c() title, d() page index. */
    public static class Bookmark {
        final List<Bookmark> children = new ArrayList<>();
        String title = "";
        long pageIdx;

        public List<Bookmark> a() {
            return children;
        }

        public boolean b() {
            return !children.isEmpty();
        }

        public String c() {
            return title;
        }

        public long d() {
            return pageIdx;
        }
    }
}
