/*
 * Passes the metadata loaded for one item to the owner, and on error codes -3 or -1 stores the
 * returned HTML in the owner; other error codes are ignored.
 */
package com.mivorio.dev661033.app997082;

final class ShoutcastLoadCallback implements MetadataTask.LoadCallback {

	final Audio554129 owner;
	final AudioItem item;

	ShoutcastLoadCallback(Audio554129 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final ShoutcastInfo result) {
		owner.metadataLoaded(item, result);
	}

	@Override
	public final void onError(final String html, final int error) {
		if (error == -3 || error == -1) {
			owner.lastBadHtml = html;
		}
	}
}
