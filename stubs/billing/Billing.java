// Stand-in for the app store's billing service, which is not rebuilt here. It always answers
// unpaid; only a test's own call to setPremiumForTest makes it answer paid.
package billing;

public final class Billing {
    private static boolean premium = false;

    private Billing() {
    }

    public static boolean isPremium() {
        return premium;
    }

    /** A purchase is never completed here, so the answer stays unpaid. */
    public static boolean purchase() {
        return premium;
    }

    public static void setPremiumForTest(boolean paid) {
        premium = paid;
    }
}
