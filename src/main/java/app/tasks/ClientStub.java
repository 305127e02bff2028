package app.tasks;

/** Holds the remote calls of one registration method. */
public final class ClientStub {

    public Object transport;
    public Object jobs;
}
