package u1;

/** Play services' RemoteCall: p(client, completion source) makes the call on the bound client. */
public interface RemoteCall {
    void p(Object client, Object completion);
}
