// Stand-in for the Facebook SDK's Sharer: holds the share result type.
package com.facebook.share;

public class Sharer {
    public static class Result {
        public final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        @Override
        public String toString() {
            return "Result{postId=" + postId + "}";
        }
    }
}
