// Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse API (the real Vault API is not served here).
package net.milkbowl.vault.economy;

/** The outcome of a deposit or withdrawal: the amount moved, the new balance, and success or why not. */
public final class EconomyResponse {

    /** Whether a transaction went through. */
    public enum ResponseType {
        SUCCESS, FAILURE
    }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }

    @Override
    public String toString() {
        return "EconomyResponse[" + type + ", amount=" + amount + ", balance=" + balance
                + (errorMessage == null || errorMessage.isEmpty() ? "" : ", " + errorMessage) + "]";
    }
}
