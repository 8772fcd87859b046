/*
 * Pairs a request id with a hash string; both are set once in the constructor and have getters
 * only.
 */
package restmodule.models;

public class NetMetaData {
    private final int requestId;
    private final String hashCode;

    public NetMetaData(int requestId, String hashCode) {
        this.requestId = requestId;
        this.hashCode = hashCode;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getHashCode() {
        return hashCode;
    }
}
