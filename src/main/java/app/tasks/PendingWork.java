package app.tasks;

/** A library work item (unidentified) that ServiceAdapter kind 26 holds as its target. */
public class PendingWork {
}
