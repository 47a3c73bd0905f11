package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364573$19
    implements Runnable
{ final Audio364573 owner;

    Audio364573$19(Audio364573 this$0)
    {
    	owner = this$0;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
