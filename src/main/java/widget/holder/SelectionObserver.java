package widget.holder;

import app.upload.core.ServiceAdapter;

/**
 * Forwards both int callbacks to the owner it was created for.
 */
public final class SelectionObserver extends ServiceAdapter {

	public final SelectionOwner owner;

	public SelectionObserver(final SelectionOwner owner) {
		// Passes 18 and the owner upward; both callbacks reach the same owner.
		super(18, owner);
		this.owner = owner;
	}

	@Override
	public final void onSessionChanged(final int state) {
		SelectionOwner.handleSessionChanged(owner, state);
	}

	@Override
	public final void onDropped(final int position) {
		SelectionOwner.handleDropped(owner, position);
	}

}
