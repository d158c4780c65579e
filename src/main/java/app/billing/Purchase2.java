/*
 * Holds a purchase token that can only be made through Builder. setPurchaseToken stores the
 * string, and build creates a Purchase2 and copies the token in through the package-private
 * setToken, or throws IllegalArgumentException when the token is null. Both constructors are
 * package-private and are passed null by builder and build.
 */
package app.billing;

public final class Purchase2 {
    private String token;

    Purchase2(PurchaseAccess unused) {
    }

    public static Builder builder() {
        return new Builder(null);
    }

    static void setToken(Purchase2 purchase, String token) {
        purchase.token = token;
    }

    public String getToken() {
        return this.token;
    }

    public static final class Builder {
        private String token;

        public Purchase2 build() {
            String str = this.token;
            if (str != null) {
                Purchase2 purchase = new Purchase2(null);
                Purchase2.setToken(purchase, str);
                return purchase;
            }
            throw new IllegalArgumentException("Purchase token must be set");
        }

        Builder(BuilderAccess unused) {
        }

        public Builder setPurchaseToken(String str) {
            this.token = str;
            return this;
        }
    }
}
