package ai.evroza.videochat;

/**
 * The outcome of a Facebook sign-in: the access token and the signed-in account.
 */
public class AccountKitResult {

    private final Token accessToken;
    private final Account account;

    public AccountKitResult(Token accessToken, Account account) {
        this.accessToken = accessToken;
        this.account = account;
    }

    public Token getAccessToken() {
        return accessToken;
    }

    public Account getAccount() {
        return account;
    }

    public static class Token {
        private final String token;
        private final String userId;

        public Token(String token, String userId) {
            this.token = token;
            this.userId = userId;
        }

        public String getToken() {
            return token;
        }

        public String getUserId() {
            return userId;
        }
    }

    public static class Account {
        private final String id;
        private final String name;

        public Account(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getUserId() {
            return id;
        }

        public String getUserName() {
            return name;
        }
    }
}
