/*
 * Removes the owner's numbered dialog and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio364591 owner;

    TrackInfoErrorNotifier(Audio364591 _that) {
        owner = _that;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
