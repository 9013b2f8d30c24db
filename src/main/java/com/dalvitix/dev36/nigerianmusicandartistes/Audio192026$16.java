/*
 * Passes album search results for an AudioItem on to Audio192026 through access$2900. Errors with
 * code -3 or -1 store the returned HTML in audio.lastBadHtml, and other error codes are ignored.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio192026$16 implements HttpLoader.Listener {
	Audio192026$16 (final Audio192026 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AlbumSearchResults results) {
		Audio192026.access$2900(audio, item, results);
	}

	@Override
	public final void onError(String html, int code) {
	  if (code == -3
	      || code == -1)
	    audio.lastBadHtml = html;
	}

	final Audio192026 audio;

	final AudioItem item;
}
