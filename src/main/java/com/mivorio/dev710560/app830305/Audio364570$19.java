package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364570$19
    implements Runnable
{

    final Audio364570 owner;

    Audio364570$19(Audio364570 audio364570)
    {
        owner = audio364570;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
