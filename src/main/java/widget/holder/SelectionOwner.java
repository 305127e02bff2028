package widget.holder;

/** Receives the state and position callbacks a SelectionObserver forwards. */
public interface SelectionOwner {
	void onSessionChanged(int state);

	void onDropped(int position);

	static void handleSessionChanged(SelectionOwner owner, int state) {
		owner.onSessionChanged(state);
	}

	static void handleDropped(SelectionOwner owner, int position) {
		owner.onDropped(position);
	}
}
