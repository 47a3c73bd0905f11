package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364601$19
    implements Runnable
{

    Audio364601$19(Audio364601 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Flag value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio364601 this$0;
}
