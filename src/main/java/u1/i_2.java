package u1;

/** Play services' RemoteCall: p(client, completion source) makes the call on the bound client. */
public interface i_2 {
    void p(Object client, Object completion);
}
