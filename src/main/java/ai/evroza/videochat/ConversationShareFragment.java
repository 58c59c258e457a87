package ai.evroza.videochat;

/**
 * The share-to-conversation page under the name its openers use; the page is ShareActivity.
 */
public class ConversationShareFragment extends ShareActivity {
}
