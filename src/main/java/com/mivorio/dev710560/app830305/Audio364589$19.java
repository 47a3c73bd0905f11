package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364589$19
    implements Runnable
{

    final Audio364589 outer;

    Audio364589$19(Audio364589 audio364589)
    {
        outer = audio364589;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG, so the message stays on screen longer.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
