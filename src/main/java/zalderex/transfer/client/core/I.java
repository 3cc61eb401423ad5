package zalderex.transfer.client.core;

/**
 * Protocol listener: told of every command sent (B) and every reply received (A).
 */
public interface I {
    void A(String reply);
    void B(String command);
}
